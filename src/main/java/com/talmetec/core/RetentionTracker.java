/*
 * Reports return-rate events on chosen day counts since first launch. The first-launch time is
 * kept under "a" in a package-named prefs file, and each day has a "c_<day>" flag that is loaded
 * into pendingDays at construction; reportRetention, run at every session start, logs and marks
 * the day that matches today.
 */
package com.talmetec.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;

class RetentionTracker
{
    private SharedPreferences prefs;
    private Analytics analytics;
    /**
     * Kept when the caller passes null; a non-null array replaces it whole.
     */
    private int[] dayThresholds =  new int[] {0,1,2,3,4,5,7,10,14,21,28,35,42}; //Standard return rate days
    private long firstLaunchTime;
    private SparseBooleanArray pendingDays = new SparseBooleanArray();

    public RetentionTracker(Context context, Analytics analytics, int[] dayThresholds)
    {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }
        if (analytics == null) {
            throw new IllegalArgumentException("Analytics cannot be null!");
        }

        String recordFileName = context.getPackageName() + ".retention";
        this.prefs = context.getSharedPreferences(recordFileName, Context.MODE_PRIVATE);

        this.analytics = analytics;

        if(dayThresholds != null){
            this.dayThresholds = dayThresholds;
        }

        // -1 means no time is stored, so this is the first run.
        this.firstLaunchTime = this.prefs.getLong("a", -1);

        // Should only be first run
        if(this.firstLaunchTime == -1){
            this.recordFirstLaunch();
        }

        // Caches each day's flag so reportRetention needs no prefs reads.
        for (int day : this.dayThresholds) {
            pendingDays.put(day, isDayPending(day));
        }
    }

    private void recordFirstLaunch()
    {
        this.firstLaunchTime = System.currentTimeMillis();
        this.prefs.edit().putLong("a", this.firstLaunchTime).commit();
    }


    public void reportRetention() {
        if (this.firstLaunchTime <= 0 || this.dayThresholds == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        // Normalize for 12 hour grace period, and round to the nearest day.
        long twelveHours = 12 * DateUtils.HOUR_IN_MILLIS;
        // Adding twelve hours rounds to the nearest day: 1.6 days after first launch becomes 2.1
        // and floors to day 2, while 1.4 days becomes 1.9, day 1.
        long oneDay = 2 * twelveHours;
        currentTime += twelveHours;

        int currentDay = (int)Math.floor((currentTime-this.firstLaunchTime)/oneDay);

        // Log the events that are due today and not yet reported
        for (int threshold : this.dayThresholds) {
            // If we're on it, log
            if (threshold == currentDay && pendingDays.get(threshold))
        	{
                // Day 0 logs EVENT_RETURN_RATE_DAY_INIT, day 7 logs EVENT_RETURN_RATE_DAY_7.
                this.logRetentionEvent((threshold == 0) ? "INIT" : threshold + "");
                // Clears the day both on disk and in pendingDays, so a later session on the same
                // day logs nothing.
                this.markDayReported(threshold);
            }
        }
    }

    private boolean isDayPending(int day)
    {
        return !this.prefs.getBoolean("c_" + Integer.toString(day), false);
    }

    private void logRetentionEvent(String group) {
        this.analytics.logEventOnce("EVENT_RETURN_RATE_DAY_" + group);
    }

    private void markDayReported(int day){
        this.prefs.edit().putBoolean("c_" + Integer.toString(day), true).commit();
        this.pendingDays.put(day, false);
    }
}
