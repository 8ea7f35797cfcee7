/*
 * Checks three app rules under Robolectric, each test first building an AppDriver so the activity,
 * preferences and singletons are in place. The rules are the rate prompt's display count kept in
 * AppPreferences, the three recent pencil colours held by the NavigationState singleton and their
 * trip through a parcelled Bundle, and gallery unlocking by share count or by a one-time grant
 * preference. Each test writes preferences directly, calls the rule, and then reads back the state
 * the rule changed.
 */
package com.oblalio.colorfy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;

import com.oblalio.colorfy.content.ContentManager;
import com.oblalio.colorfy.content.Gallery;
import com.oblalio.colorfy.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the screens rest on: when the rate prompt is due, the pencils' colour history, and
 * when a gallery unlocks.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    /**
     * Robolectric's application, used as the Context for every preference read and write below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void ratePromptShowsOncePerPaintedCountUpToItsLimitAndNeverAfterAnAnswer() throws Exception {
        AppDriver driver = new AppDriver();
        // counts "1,4": the prompt is due when the paintings pass a count not reached at the last one
        int[][] paintedThenShown = {{0, 0}, {1, 1}, {1, 1}, {3, 1}, {4, 2}, {9, 2}};
        for (int[] step : paintedThenShown) {
            AppPreferences.setPaintedDrawingsWithMoreThan10Regions(step[0], app);
            RatePrompt.showRatePromptIfNeeded(false, driver.activity);
            assertEquals("after " + step[0] + " paintings", step[1], AppPreferences.getRatingDisplayed(app));
        }
        // With the first argument true, repeated calls raise the count only up to the RemoteConfig
        // limit; the two extra calls check that it stops there.
        int limit = RemoteConfig.get().getRateMaxDisplays();
        for (int i = 0; i < limit + 2; i++) {
            RatePrompt.showRatePromptIfNeeded(true, driver.activity);
        }
        assertEquals(limit, AppPreferences.getRatingDisplayed(app));

        // The count is reset to 0 before the answer is marked, so the last assertion shows that no
        // display happened at all after an answer.
        AppPreferences.setRatingDisplayed(0, app);
        AppPreferences.setRatingAnswered(true, app);
        RatePrompt.showRatePromptIfNeeded(true, driver.activity);
        assertEquals(0, AppPreferences.getRatingDisplayed(app));
    }

    @Test
    public void pencilsKeepTheLastThreeColoursAcrossARestart() throws Exception {
        new AppDriver();
        NavigationState state = NavigationState.getInstance();
        // An existing colour is moved to the front rather than added twice. Adding a to a,b,c
        // leaves a,b,c, and then adding b gives b,a,c.
        int a = state.getColor(0), b = state.getColor(1), c = state.getColor(2);
        state.addColor(a);
        state.addColor(b);
        assertArrayEquals(new int[] {b, a, c}, colours(state));
        // A new colour pushes the oldest one, c, out, keeping three.
        state.addColor(Color.RED);
        assertArrayEquals(new int[] {Color.RED, b, a}, colours(state));

        Bundle saved = new Bundle();
        state.saveState(saved);
        // Writing the Bundle to a Parcel and reading it back checks that the colours survive real
        // serialization, not just an in-memory Bundle.
        Parcel parcel = Parcel.obtain(); // as the system keeps it
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Resetting first proves that the values checked next come from the restored Bundle.
        state.resetColors();
        state.restoreState(Bundle.CREATOR.createFromParcel(parcel));
        assertArrayEquals(new int[] {Color.RED, b, a}, colours(state));
        // An empty Bundle brings back the starting colours a, b, c, and index 3, past the three
        // pencils, reads as 0.
        state.restoreState(new Bundle());
        assertArrayEquals(new int[] {a, b, c}, colours(state));
        assertEquals(0, state.getColor(3));
    }

    /**
     * Reads the three pencil slots in order, front first.
     */
    private static int[] colours(NavigationState state) {
        return new int[] {state.getColor(0), state.getColor(1), state.getColor(2)};
    }

    @Test
    public void galleriesUnlockByEnoughSharesOrAGrantButAPaidOneNotBySharing() throws Exception {
        new AppDriver();
        // Index 1 is a gallery opened by shares and index 2 a paid one, as the assertions below
        // rely on.
        Gallery shared = ContentManager.getInstance().getGalleries().get(1);
        Gallery paid = ContentManager.getInstance().getGalleries().get(2);
        // One share short of the gallery's threshold must not unlock it.
        AppPreferences.setSharingProcessesInitialized(shared.getShares() - 1, app);
        assertFalse(shared.tryUnlock(app));
        AppPreferences.setSharingProcessesInitialized(shared.getShares() + 5, app);
        // Even with shares well past the threshold, the paid gallery stays locked.
        assertFalse(paid.tryUnlock(app));
        assertTrue(shared.tryUnlock(app));
        // Unlocking the gallery also unlocks its paintings.
        assertTrue(shared.getPaintings().get(1).isUnlocked(app));

        // a grant unlocks once, and the gallery stays unlocked through its paintings
        AppPreferences.setBooleanPreference("galleryObtainedpremium", true, app);
        // The grant key is "galleryObtained" followed by the gallery id. tryUnlock consumes the
        // grant, so consuming it again returns false.
        assertTrue(paid.tryUnlock(app));
        assertFalse(AppPreferences.consumeGalleryObtained("premium", app));
        assertTrue(paid.getPaintings().get(0).isUnlocked(app));
    }
}
