/*
 * Copies sent SMS into the app's database as they appear. onCreate registers an observer on the
 * SMS provider; on every change it reads sent messages dated after the stored last-seen date,
 * writes each one, and moves the stored date to the newest copied. onDestroy unregisters the
 * observer.
 */
package com.elterix.contacts.android.service.device;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.provider.SmsDTO;
import com.elterix.contacts.android.provider.device.DeviceSmsProvider;

/**
 * Watches the device's SMS and copies the messages sent since the last one seen into the app's
 * database. DeviceSmsProvider reads nothing unless the user allowed SMS.
 */
public class DeviceSmsObserverService extends Service {
	private ContentObserver mObserver;

	@Override
	public void onCreate() {
		super.onCreate();
		// The Handler takes the looper of the thread running onCreate, so onChange and the copying
		// run on that thread.
		mObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				copySentMessages();
			}
		};
		// true also covers the provider's descendant URIs, so a change under any SMS path triggers
		// a copy.
		getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, mObserver);
	}

	private void copySentMessages() {
		DeviceSmsProvider provider = new DeviceSmsProvider(this);
		long lastSeen = provider.getLastSeenSentDate();
		Cursor sent = provider.getSentSmsMessagesSince(null, lastSeen);
		if (sent == null) {
			return;
		}
		for (sent.moveToFirst(); !sent.isAfterLast(); sent.moveToNext()) {
			SmsDTO sms = SmsDTO.fromDeviceCursor(sent);
			Elterix.sContactDatabase.createSms(sms.getThreadId(), sms.getAddress(), sms.getDate(), sms.getType(), sms.getBody());
			// Keeping the maximum means an out-of-order cursor cannot move the stored date
			// backwards.
			lastSeen = Math.max(lastSeen, sms.getDate());
		}
		sent.close();
		// Stored only after every message is written, so messages are read again if the loop
		// throws.
		provider.setLastSeenSentDate(lastSeen);
		Elterix.notifyDatabaseChange();
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null refuses binding, so the service runs only when started.
		return null;
	}
}
