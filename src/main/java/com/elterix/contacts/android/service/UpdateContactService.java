/*
 * Background IntentService that acts only when the app state is NORMAL. In that case it posts an
 * updates-in-progress notification that opens WelcomeActivity, then starts an asynchronous
 * contact-update fetch through SyncController; in any other state the intent is ignored.
 * IntentService runs onHandleIntent on a worker thread, one intent at a time.
 */
package com.elterix.contacts.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.WelcomeActivity;
import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.util.UIUtils;

public class UpdateContactService extends IntentService {

	private static final String sName = UpdateContactService.class.getName();

	public UpdateContactService() {
		super(sName);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (Elterix.getAppState().equals(Elterix.APPSTATE.NORMAL))
		{
			Log.i("Elterix", "Update Contact Service about to run");

			// Using SYNC_NOTIFICATION_ID replaces any earlier notification posted with that id.
			UIUtils.createNotification(getApplicationContext(), UIUtils.SYNC_NOTIFICATION_ID,
					getString(R.string.updates_in_progress_status),
					getString(R.string.updates_in_progress_title),
					getString(R.string.updates_in_progress_text),
					new Intent(getApplicationContext(), WelcomeActivity.class)
					);

			// The cast requires the application object to be an Elterix. Since the fetch is
			// asynchronous, this method returns without waiting for it.
			SyncController.initInstance( (Elterix) this.getApplication() ).fetchContactUpdatesAsync();
		}
	}

}
