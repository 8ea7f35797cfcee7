package com.talmetec.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builder.build() stores each new instance in the static field, replacing any earlier one.
 */
public class Analytics {

	private List<AnalyticsListener> listeners = new ArrayList<AnalyticsListener>();
	private RetentionTracker retention;
	private DeviceClassReporter deviceClassReporter;
	private boolean rethrowErrors;
	private SharedPreferences prefs;

	static Analytics instance;
	
	/**
	 * The third-party tracker is added before Flurry, so it always receives each call first. The
	 * retention and device-class trackers hold this instance but log nothing until startSession
	 * runs.
	 */
	Analytics(String flurryApiKey, String clientId, boolean useThirdParty, Context ctx, int[] retentionDays, boolean rethrowErrors, boolean optional1, boolean optional2) {
				
		if (useThirdParty)
			listeners.add(new ThirdPartyTracker(optional1, optional2));
		
		if (flurryApiKey != null)
			listeners.add(new FlurryTracker(flurryApiKey));

		this.prefs = ctx.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
		retention = new RetentionTracker(ctx, this, retentionDays);
		deviceClassReporter = new DeviceClassReporter(ctx, this);
		this.rethrowErrors = rethrowErrors;
	}
	
	public static Builder builder(Context ctx) {
		return new Builder(ctx);
	}
	
	
	/**
	 * Get the shared instance of analytics
	 * @return the shared analytics instance
	 */
	public static Analytics getInstance() {
		// Throws until Builder.build() has been called.
		if (instance != null) {
			return instance;
		}
		else {
			throw new IllegalArgumentException("you must call init() first");	
		}
	}
	
	
	/**
	 * Starts a new session
	 * @param activity a reference to the activity that just started
	 */
	public void startSession(Activity activity)
	{
		// Listeners start before the retention and device-class reports so those events reach open
		// sessions; FlurryTracker rejects events otherwise.
		for (AnalyticsListener listener: listeners)
		{
			listener.startSession(activity);
		}
		retention.reportRetention();
		deviceClassReporter.reportDeviceClass();
	}
	
	/**
	 * Ends the current session
	 * @param activity a reference to the activity that just stopped
	 */
	public void endSession(Activity activity)
	{
		for (AnalyticsListener listener: listeners)
		{
			listener.endSession(activity);
		}
	}
	
	/**
	 * Logs an event
	 * @param eventName the name of the event you wish to log
	 */
	public void logEvent(String eventName)
	{
		// An IllegalStateException ends the loop, so later listeners miss the event; it propagates
		// only when rethrowErrors is set.
		try {
			for (AnalyticsListener listener: listeners)
			{
				listener.logEvent(eventName);
			}
		}
        catch (IllegalStateException ex) {
            if (rethrowErrors) {
                throw ex;
            }
        }
	}
	
	/**
	 * logs an event with parameters
	 * 
	 * @param eventName the name of the event you wish to log
	 * @param params the parameters sent with the event
	 */
	public boolean logEvent(String eventName, Map<String,String> params) {
        // Same error handling as logEvent(String); false when a listener threw.
        try {
		for (AnalyticsListener listener: listeners)
		{
			listener.logEvent(eventName, params);
		}
        }
        catch (IllegalStateException ex) {
            if (rethrowErrors) {
                throw ex;
            }
            return false;
        }
        return true;
	}
	
	/**
	 * returns true if this event was logged now, otherwise false if it was already logged on a previous run 
	 */
	public boolean logEventOnce(String eventName)
	{
		return logEventOnce(eventName, null);
	}
	
	/**
	 * returns true if this event was logged now, otherwise false if it was already logged on a previous run 
	 */
	public boolean logEventOnce(String eventName, Map<String,String> params)
	{
		boolean isFirstEvent = false;
		// The key is the event name itself, in the "Analytics" prefs file. The flag is written
		// only when logEvent reports success, so a listener's exception, thrown or swallowed,
		// leaves the event unmarked and retried on the next call.
		if (!prefs.getBoolean(eventName, false) && logEvent(eventName, params))
		{
			// if we got here without an exception, esp our tracker didn't throw a runtime exception, then assume the event was successful
			prefs.edit().putBoolean(eventName, true).commit();
			isFirstEvent = true;
		}
		
		return isFirstEvent;
	}
}
