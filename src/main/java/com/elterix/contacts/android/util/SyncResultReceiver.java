/*
 * Relays results delivered to this ResultReceiver, running on the Handler passed in, to whichever
 * Receiver setReceiver last attached; clear detaches it so later results go nowhere.
 */
package com.elterix.contacts.android.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

public class SyncResultReceiver extends ResultReceiver {
	
	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}
	
	private Receiver mAttachedReceiver;

	public SyncResultReceiver(Handler handler) {
		super(handler);
	}
	
	public void setReceiver(Receiver receiver) {
		mAttachedReceiver = receiver;
	}
	
	public void clear() {
		mAttachedReceiver = null;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// With no receiver attached, before setReceiver or after clear, the result is only logged
		// and then dropped, not held for later.
		if (mAttachedReceiver != null) {
			mAttachedReceiver.onReceiveResult(resultCode, resultData);
		} else {
			Log.w("Elterix", "Ignoring result with the following code " + resultCode + ": " + resultData);
		}
	}
}
