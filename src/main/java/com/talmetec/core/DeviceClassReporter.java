/*
 * Logs one "DeviceClass N" event per install, with N from DeviceClassifier, on an AsyncTask
 * started from Analytics.startSession; a "cs" flag in a package-named prefs file records that it
 * was sent.
 */
package com.talmetec.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

class DeviceClassReporter {

    Context context;
    Analytics analytics;
    private SharedPreferences prefs;

    public DeviceClassReporter(Context context, Analytics analytics) {
        this.context = context.getApplicationContext();
        this.analytics = analytics;
        prefs = context.getSharedPreferences(context.getPackageName() + ".dyc", Context.MODE_PRIVATE);
    }

    public void reportDeviceClass() {
        // The flag is checked on the calling thread, before the task starts.
        if (needsReport()) {
            new AsyncTask<Void, Void, Void>()
            {
                protected Void doInBackground(Void... params) {
                    int deviceClass = DeviceClassifier.getDeviceClass(context);
                    try
                    {
                        analytics.logEvent(String.format("DeviceClass %d", deviceClass));
                        // Reached only if logEvent returns; with rethrowErrors off, logEvent
                        // swallows a listener's IllegalStateException, so the flag is set even
                        // then.
                        markReported();
                    } catch (Exception e) {
                        // if it fails it won't be marked as sent so we can send it
                        // next time.
                    }
                    return null;
                }
            }.execute();
        }
    }

    final void markReported() {
        prefs.edit().putBoolean("cs", true).commit();
    }

    private boolean needsReport() {
        return !prefs.getBoolean("cs", false);
    }
}
