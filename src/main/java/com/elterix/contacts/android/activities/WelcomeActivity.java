/*
 * Routes the user by the stored app state and then closes itself. The setup state starts contact
 * loading, the sync or normal state opens HomeActivity, and any other state clears user data,
 * switches the state to LOGIN and opens the login screen.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WelcomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		this.handleIntent(intent);
		finish();
	}

	private void handleIntent(Intent intent) {

		Elterix.setAppStateChangedNotification(false);
		Elterix.APPSTATE currentState = Elterix.getAppState();
		switch (currentState) {
		case SETUP:
			AsyncTaskContact.startAsyncContactActivity(this);
			break;
		case SYNC:
		case NORMAL:
			Intent browseContacts = new Intent(this, HomeActivity.class);
			startActivity(browseContacts);
			break;

		default:
			Elterix.resetUserData();
			Elterix.onUserLogin(this);
			Elterix.updateAppState(Elterix.APPSTATE.LOGIN);
			LoginActivity.startLoginActivity(WelcomeActivity.this);
			break;
		}
		finish();
	}
}
