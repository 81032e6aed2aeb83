package com.elterix.contacts.android.service.device;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Watches the device's SMS and copies the newly sent messages into the app's database.
 */
public class DeviceSmsObserverService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
