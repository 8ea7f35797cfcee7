/*
 * Forwards sessions and events to ThirdPartyAnalytics, initializing the SDK once with the two
 * options and the activity passed to the first startSession.
 */
package com.talmetec.core;

import android.app.Activity;

import com.thirdparty.tracker.ThirdPartyAnalytics;

import java.util.Map;

public class ThirdPartyTracker implements AnalyticsListener {

	private boolean optionOne;
	private boolean optionTwo;
	private boolean initialized = false;
	
	public ThirdPartyTracker(boolean optional1, boolean optional2) {

		optionOne = optional1;
		optionTwo = optional2;
	}
	
	@Override
	public void startSession(Activity activity) {
		// The flag belongs to this tracker, so a tracker from a later build runs init again.
		if (!initialized) {
			ThirdPartyAnalytics.init(activity, optionOne, optionTwo);
			initialized = true;
		}

        ThirdPartyAnalytics.startSession();
	}

	@Override
	public void endSession(Activity activity) {
        ThirdPartyAnalytics.endSession();
	}

	/**
	 * Unlike FlurryTracker, events pass on without checking that a session is open.
	 */
	@Override
	public void logEvent(String eventName) {
		ThirdPartyAnalytics.logEvent(eventName);
	}

	@Override
	public void logEvent(String eventName, Map<String, String> params) {
		ThirdPartyAnalytics.logEvent(eventName, params);
	}

	
}
