package com.google.android.apps.analytics;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Analytics tracker library (no registry serves it): it logs what it
 * is given and keeps the page views it has not yet dispatched.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	private String accountId;
	private final List<String> pending = new ArrayList<String>();
	private final List<String> dispatched = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public synchronized void start(String accountId, Context context) {
		this.accountId = accountId;
		Log.i("Analytics", "start " + accountId);
	}

	public synchronized void trackPageView(String page) {
		Log.i("Analytics", "page view " + page + " for " + accountId);
		pending.add(page);
	}

	public synchronized boolean dispatch() {
		Log.i("Analytics", "dispatch " + pending);
		dispatched.addAll(pending);
		pending.clear();
		return true;
	}

	/** The page views dispatched so far. */
	public synchronized List<String> getDispatched() {
		return new ArrayList<String>(dispatched);
	}
}
