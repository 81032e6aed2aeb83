package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Analytics tracker library (no registry serves it): it logs what it
 * is given.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void start(String accountId, Context context) {
		Log.i("Analytics", "start " + accountId);
	}

	public void trackPageView(String page) {
		Log.i("Analytics", "page view " + page);
	}

	public void dispatch() {
		Log.i("Analytics", "dispatch");
	}
}
