// Stand-in for the bug-report SDK's remote log (com.bugreport.log.RemoteLog): only the member the
// app calls; it writes what it is given to the Android log instead of sending it.
package com.bugreport.log;

import android.util.Log;

public final class RemoteLog {

    private RemoteLog() {
    }

    public static void log(int level, String tag, String message) {
        Log.w(tag, "RemoteLog level " + level + ": " + message);
    }
}
