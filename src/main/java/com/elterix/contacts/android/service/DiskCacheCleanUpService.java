package com.elterix.contacts.android.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * Removes the cached picture files when its alarm fires.
 */
public class DiskCacheCleanUpService extends IntentService {
	public DiskCacheCleanUpService() {
		super("DiskCacheCleanUpService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
