package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Asks for the account's email and requests a password reset for it.
 */
public class PasswordResetActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
