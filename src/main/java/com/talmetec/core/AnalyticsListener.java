/*
 * Tracker contract; Analytics forwards each session start, session end and event to every
 * listener.
 */
package com.talmetec.core;

import android.app.Activity;

import java.util.Map;

interface AnalyticsListener {
	
	void startSession(Activity activity);
	
	void logEvent(String event);
	
	void logEvent(String event, Map<String,String> params);
	
	void endSession(Activity activity);
	
}
