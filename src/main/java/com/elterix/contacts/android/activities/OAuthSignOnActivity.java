package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows a sign-in page of the cloud and returns to the caller when the page closes.
 */
public class OAuthSignOnActivity extends Activity {
	public static final String EXTRA_URL = "url";

	public static void startOAuthSignOnActivity(Activity activity, String url, int requestCode) {
		Intent intent = new Intent(activity, OAuthSignOnActivity.class);
		intent.putExtra(EXTRA_URL, url);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
