/*
 * Forwards sessions and events to the Flurry SDK, tracking whether a session is open so that
 * events sent outside one throw IllegalStateException, which Analytics catches or rethrows.
 */
package com.talmetec.core;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

import java.util.Map;

class FlurryTracker implements AnalyticsListener {

	private String apiKey;
	private boolean sessionStarted;
	
	public FlurryTracker(String apiKey)
	{
		this.apiKey = apiKey;
		sessionStarted = false;
	}
	
	@Override
	public void startSession(Activity activity) {
		// HTTPS is set before every session start.
		FlurryAgent.setUseHttps(true);
		FlurryAgent.onStartSession(activity, apiKey);
		sessionStarted = true;
		
	}

	@Override
	public void endSession(Activity activity) {
		FlurryAgent.onEndSession(activity);
		sessionStarted = false;
	}

	@Override
	public void logEvent(String eventName) {
		// Throwing here makes logEventOnce leave the event unmarked, so it is retried on a later
		// call.
		if (!sessionStarted)
			throw new IllegalStateException("you must call startSession first");
		
		FlurryAgent.logEvent(eventName);
	}

	@Override
	public void logEvent(String eventName, Map<String, String> params) {
		if (!sessionStarted)
			throw new IllegalStateException("you must call startSession first");
		
		FlurryAgent.logEvent(eventName, params);
	}
}
