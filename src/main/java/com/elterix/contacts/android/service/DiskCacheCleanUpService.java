package com.elterix.contacts.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.elterix.contacts.android.activities.Elterix;

/**
 * Removes the cached picture files when its alarm fires.
 */
public class DiskCacheCleanUpService extends IntentService {
	public DiskCacheCleanUpService() {
		super("DiskCacheCleanUpService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		((Elterix) getApplication()).clearDiskCacheData();
	}
}
