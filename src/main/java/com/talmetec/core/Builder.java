/*
 * Collects settings and builds Analytics, storing the result as the shared instance that
 * getInstance returns, so build must run before getInstance; calling build again replaces that
 * instance.
 */
package com.talmetec.core;

import android.content.Context;

public class Builder {
	private Context context;
	private String appKey;
	private String secondaryKey;
	private boolean thirdPartyEnabled;
	private boolean optionOne;
	private boolean optionTwo;
	private boolean rethrowErrors;
	private int[] retentionDays;

	Builder(Context context)
	{
		this.context = context;
	}
	
	public Builder withOptions(boolean optionOne, boolean optionTwo)
	{
		// Setting options also switches on the third-party tracker.
		thirdPartyEnabled = true;
		this.optionOne = optionOne;
		this.optionTwo = optionTwo;
		return this;
	}
	
	public Builder withApiKey(String apiKey)
	{
		appKey = apiKey;
		return this;
	}
	
	public Analytics build()
	{
		// A null appKey leaves Flurry out of the listener list; a null retentionDays makes
		// RetentionTracker keep its default days.
		Analytics.instance = new Analytics(appKey, secondaryKey ,thirdPartyEnabled, context, retentionDays, rethrowErrors, optionOne, optionTwo);
		return Analytics.instance;
	}
}
