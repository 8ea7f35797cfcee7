/*
 * Tests the app's com.oblalio.colorfy.RemoteConfig singleton and the
 * com.talmetec.util.RemoteConfig beside it, which fetches a JSON config from a URL on a background
 * thread held in its fetcher field and keeps fetched values for a later instance. The tests that
 * fetch need a server answering MAIN_URL and its localized files; they call refresh, then poll the
 * getters until fetched values appear or ten seconds pass. setUp and tearDown restore the default
 * locale and null the static instances of the app's RemoteConfig and ContentManager, so each
 * test's init builds new ones.
 */
package com.talmetec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.colorfy.app.R;
import com.oblalio.colorfy.content.ContentManager;
import com.oblalio.colorfy.content.Gallery;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Needs the config stand-in: run through stubs/with-stand-ins.sh. Its files are in stubs/config/app.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    /**
     * The main, not localized, config file; the later tests read it through
     * com.talmetec.util.RemoteConfig directly.
     */
    private static final String MAIN_URL = "https://config.example/app/android_config.json";
    /**
     * The rating title that the main file serves for the app's version.
     */
    private static final String TITLE = "Having fun colouring?";

    private Context app;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Tests change the default locale, so it is saved here and put back in tearDown.
        locale = Locale.getDefault();
        // Nulls the static instances so that init builds a fresh RemoteConfig and ContentManager
        // for each test.
        clearSingletons();
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        clearSingletons();
    }

    @Test
    public void refreshAppliesVersionSectionsInOrderConvertsTypesAndKeepsValuesForNextStart() throws Exception {
        // US locale here; the French test shows that a French default locale picks a localized
        // file instead.
        Locale.setDefault(Locale.US);
        com.oblalio.colorfy.RemoteConfig.init(app);
        final com.oblalio.colorfy.RemoteConfig config = com.oblalio.colorfy.RemoteConfig.get();
        final String defaultTitle = app.getString(R.string.rate_popup_title);
        // Before any refresh the getters give defaults: the title from the app's string resources
        // and 2 displays.
        assertEquals(defaultTitle, config.getRatePopupTitle());
        assertEquals(2, config.getRateMaxDisplays());

        // refresh returns before the fetch ends, so the test polls until the title differs from
        // the default.
        config.refresh();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !config.getRatePopupTitle().equals(defaultTitle);
            }
        });
        // "1.0" wins over "0.9" though the file lists it first; "1.10" is above the app's 1.0
        assertEquals(TITLE, config.getRatePopupTitle());
        // Nothing from the 1.10 section is applied, since that version is above the app's.
        assertFalse(config.getSharingText().contains("1.10"));
        assertFalse(config.isTopazEnabled()); // set only by "0.9"
        assertEquals("Your paintings look great!\nWould you rate us?", config.getRatePopupMessage());
        // served as "3", "1,3,7,14", a comma string and JSON arrays
        assertEquals(3, config.getRateMaxDisplays());
        assertArrayEquals(new int[] {1, 3, 7, 14}, config.getRetentionNotificationDays());
        assertArrayEquals(new String[] {"facebook.katana", "instagram", "facebook.orca", "whatsapp", "pinterest",
                "com.twitter.android"}, config.getSharingPackageNames());
        assertArrayEquals(new String[] {"facebook", "instagram", "facebookmessenger", "whatsapp", "pinterest",
                "twitter"}, config.getSharingNetworkIds());
        // An empty entry keeps its place in the array instead of being dropped.
        assertEquals("", config.getSharingActivityNames()[0]);

        // next start: the stored values come back before any refresh, and the defaults put right
        // after construction do not wipe them
        clearSingletons();
        // init again, as on a new start, which reads back what the earlier refresh stored.
        com.oblalio.colorfy.RemoteConfig.init(app);
        com.oblalio.colorfy.RemoteConfig next = com.oblalio.colorfy.RemoteConfig.get();
        assertEquals(TITLE, next.getRatePopupTitle());
        assertArrayEquals(new int[] {1, 3, 7, 14}, next.getRetentionNotificationDays());
        // ContentManager builds its galleries from this config.
        ContentManager.init(app, next);
        List<String> names = new ArrayList<>();
        for (Gallery gallery : ContentManager.getInstance().getGalleries()) {
            names.add(gallery.getName() + ":" + gallery.getPaintings().size() + ":" + gallery.getShares());
            // Each gallery's first painting must resolve to a resource; get(0) requires every
            // gallery to have at least one painting.
            assertTrue(gallery.getPaintings().get(0).getResourceId() != 0);
        }
        // a free gallery, one that needs shares and a paid one, as in the bundled file
        assertEquals("[Shapes:2:0, Circles:2:1, Triangles:1:0]", names.toString());
    }

    @Test
    public void localizedFileWinsOnFrenchDeviceAndKeepsItsOwnStore() throws Exception {
        Locale.setDefault(Locale.FRENCH);
        com.oblalio.colorfy.RemoteConfig.init(app);
        final com.oblalio.colorfy.RemoteConfig config = com.oblalio.colorfy.RemoteConfig.get();
        config.refresh();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return config.getRatePopupTitle().equals("Vous aimez Colorfy ?") && config.getRateMaxDisplays() == 3;
            }
        });
        assertEquals("Noter", config.getRatePopupYesText());
        // not in the French file: the main value (here the default) shows
        assertEquals(app.getString(R.string.rate_popup_cancel), config.getRatePopupNoText());
        assertArrayEquals(new String[] {"Vos dessins vous attendent !", "Revenez colorier, on a gardé vos couleurs."},
                config.getRetentionNotificationMessages());

        // A config on the main URL reads the main store, which holds the main file's TITLE rather
        // than the French title; put only sets a default, and the stored value outranks it.
        RemoteConfig main = new RemoteConfig(app, MAIN_URL, 0);
        main.put("RatePopupTitle", "default");
        assertEquals(TITLE, main.get("RatePopupTitle"));
    }

    @Test
    public void refreshFetchesOnlyWhenTheLastGoodFetchIsOlderThanTheInterval() throws Exception {
        // Port 1 on localhost refuses the connection, so every fetch fails; 60000 ms is how old
        // the last good fetch must be before refresh fetches again.
        RemoteConfig down = new RemoteConfig(app, "https://localhost:1/app/android_config.json", 60000);
        down.put("RatePopupTitle", "Rate");
        down.refresh();
        // fetcher is the thread the last refresh started; each join waits at most ten seconds.
        Thread first = down.fetcher;
        first.join(10000);
        // A failed fetch leaves the default in place.
        assertEquals("Rate", down.get("RatePopupTitle"));
        down.refresh(); // nothing fetched yet: tries again
        assertNotSame(first, down.fetcher);
        down.fetcher.join(10000);

        RemoteConfig up = new RemoteConfig(app, MAIN_URL, 60000);
        up.put("RatePopupTitle", "Rate");
        up.refresh();
        Thread fetch = up.fetcher;
        fetch.join(10000);
        assertEquals(TITLE, up.get("RatePopupTitle"));
        // Within 60 s of a good fetch, refresh starts no thread, so fetcher is still the same one.
        up.refresh();
        assertSame(fetch, up.fetcher);
    }

    @Test
    public void versionsCompareAsNumbersAndUnknownKeysThrow() {
        // Versions compare segment by segment as numbers: 10 > 9 makes 1.10 the higher, and 2 < 10
        // puts 2.3 below 10.0, where string order would not.
        assertTrue(RemoteConfig.compareVersions("1.10", "1.9") > 0);
        assertTrue(RemoteConfig.compareVersions("1.9", "1.10") < 0);
        assertTrue(RemoteConfig.compareVersions("2.3", "10.0") < 0);
        // A missing segment counts as zero: 1.0.1 is above 1.0, and 1 equals 1.0.
        assertTrue(RemoteConfig.compareVersions("1.0.1", "1.0") > 0);
        assertEquals(0, RemoteConfig.compareVersions("1", "1.0"));

        RemoteConfig config = new RemoteConfig(app, MAIN_URL, 0);
        try {
            config.get("RatePopupTitle");
            fail("a key without a default must throw");
        } catch (AnalyticsException expected) {
        }
    }

    /**
     * Calls done every 50 ms and fails the test once ten seconds pass without it returning true.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("no config fetched; is the stand-in running (stubs/with-stand-ins.sh)?");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Finds by reflection each field whose type is its own declaring class and sets it to null;
     * set with a null target works only for static fields, so every such field must be static.
     */
    private static void clearSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {com.oblalio.colorfy.RemoteConfig.class, ContentManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
