package com.elterix.contacts.android.activities;

import android.app.IntentService;
import android.content.Intent;

/**
 * Records the day's use of the app on its daily alarm.
 */
public class TrackingService extends IntentService {
	public TrackingService() {
		super("TrackingService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Elterix.getTraker().trackPageView("/AndroidClient/DailyUse/");
	}
}
