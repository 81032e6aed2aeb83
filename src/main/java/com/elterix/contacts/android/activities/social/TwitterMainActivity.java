package com.elterix.contacts.android.activities.social;

import android.app.Activity;
import android.os.Bundle;

/**
 * The contact's Twitter profile, from the profile data the app holds.
 */
public class TwitterMainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
