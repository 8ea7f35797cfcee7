/*
 * Checks that Analytics passes sessions and events to both Flurry and the third-party tracker. The
 * SDK classes under stubs write each call to the Android log, and the tests read those messages
 * back per tag through Robolectric's ShadowLog, so assertions compare exact text such as "logEvent
 * Paint". setUp fixes device memory at 1 GiB so the device-class event has a known value. The
 * retention test seeds the retention preferences with an earlier first start.
 */
package com.talmetec.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Context app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the device-class report runs in the caller's thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2^30 bytes, 1 GiB of total memory; with this the tests expect the device class to be
        // logged as 20.
        memory.totalMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    @Test
    public void sessionsAndEventsReachBothTrackers() {
        // withOptions(true, false) reaches the third party's init as its two flags, seen below as
        // "init ... true false".
        Analytics analytics = Analytics.builder(app).withApiKey("KEY").withOptions(true, false).build();
        assertSame(analytics, Analytics.getInstance());

        analytics.startSession(activity);
        analytics.logEvent("Paint");
        analytics.logEvent("Share", Collections.singletonMap("network", "facebook"));
        // logEventOnce reports whether it logged: true the first time for a name, false after
        // that, and the second call sends nothing to either tracker.
        assertTrue(analytics.logEventOnce("Tutorial"));
        assertFalse(analytics.logEventOnce("Tutorial"));
        // Ending and restarting the session checks what a second start repeats: both trackers see
        // a new start, but init and the device class are not sent again.
        analytics.endSession(activity);
        analytics.startSession(activity);

        String name = activity.getClass().getName();
        List<String> flurry = logs("FlurryAgent");
        List<String> third = logs("ThirdPartyAnalytics");
        // setUseHttps must be Flurry's first call, ahead of onStartSession.
        assertEquals("setUseHttps true", flurry.get(0));
        assertEquals("onStartSession " + name + " KEY", flurry.get(1));
        assertEquals("init " + name + " true false", third.get(0));
        assertEquals(1, Collections.frequency(third, "init " + name + " true false"));
        assertEquals(2, Collections.frequency(third, "startSession"));
        for (List<String> log : List.of(flurry, third)) {
            assertTrue(log.contains("logEvent Paint"));
            assertTrue(log.contains("logEvent Share {network=facebook}"));
            // the first day's retention event, and the device class once, not again at the second start
            assertEquals(1, Collections.frequency(log, "logEvent EVENT_RETURN_RATE_DAY_INIT null"));
            assertEquals(1, Collections.frequency(log, "logEvent Tutorial null"));
            // Counted by prefix, so any parameter text after the class value, such as " null",
            // still matches.
            assertEquals(1, count(log, "logEvent DeviceClass 20"));
        }
        assertTrue(flurry.contains("onEndSession " + name));
        assertTrue(third.contains("endSession"));
    }

    @Test
    public void eventBeforeTheSessionReachesOnlyTheThirdParty() {
        Analytics analytics = Analytics.builder(app).withApiKey("KEY").withOptions(false, false).build();
        analytics.logEvent("Early"); // Flurry refuses it; the error is not passed on
        assertTrue(logs("ThirdPartyAnalytics").contains("logEvent Early"));
        assertFalse(logs("FlurryAgent").contains("logEvent Early"));
    }

    @Test
    public void retentionEventForTheRoundedDayOnly() {
        // 2 days 13 hours after the first start rounds to day 3
        app.getSharedPreferences(app.getPackageName() + ".retention", Context.MODE_PRIVATE).edit()
                .putLong("a", System.currentTimeMillis() - 61 * HOUR).commit();
        // Built without withOptions; the third-party log is expected to stay empty with this
        // configuration.
        Analytics analytics = Analytics.builder(app).withApiKey("KEY").build();
        analytics.startSession(activity);
        // A second start on the same day must not log the retention event again.
        analytics.startSession(activity);

        List<String> flurry = logs("FlurryAgent");
        assertEquals(1, Collections.frequency(flurry, "logEvent EVENT_RETURN_RATE_DAY_3 null"));
        // The prefix count shows that no other day's retention event, such as DAY_INIT, was logged
        // beside day 3.
        assertEquals(1, count(flurry, "logEvent EVENT_RETURN_RATE_DAY_"));
        assertTrue(logs("ThirdPartyAnalytics").isEmpty());
    }

    /**
     * The messages Robolectric captured for one tag, in the order they were logged; the SDK
     * classes in stubs log under their own class names.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Number of messages that start with prefix, for checks where the text after a known start
     * need not match.
     */
    private static int count(List<String> log, String prefix) {
        int n = 0;
        for (String message : log) {
            if (message.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }
}
