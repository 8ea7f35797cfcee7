// Stand-in for the third-party analytics SDK (com.thirdparty.tracker.ThirdPartyAnalytics): only
// the members that com.talmetec.core.ThirdPartyTracker calls; each writes what it is given to the
// Android log.
package com.thirdparty.tracker;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public final class ThirdPartyAnalytics {

    private static final String TAG = "ThirdPartyAnalytics";

    private ThirdPartyAnalytics() {
    }

    public static void init(Activity activity, boolean optionOne, boolean optionTwo) {
        Log.i(TAG, "init " + activity.getClass().getName() + " " + optionOne + " " + optionTwo);
    }

    public static void startSession() {
        Log.i(TAG, "startSession");
    }

    public static void endSession() {
        Log.i(TAG, "endSession");
    }

    public static void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        Log.i(TAG, "logEvent " + eventName + " " + params);
    }
}
