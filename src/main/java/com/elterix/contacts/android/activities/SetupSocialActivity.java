/*
 * Shows the social services screen, whose layout wires its own click handlers to start
 * sub-activities with request code 0, plus a back button that closes the screen. When such a
 * sub-activity returns RESULT_CANCELED, CheckConnectedTokens refreshes the connected tokens off
 * the main thread. It then either marks the connected services or passes the failing status to the
 * shared sync error handler. Page-view tracking in onCreate swallows any exception, so the screen
 * still opens.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elterix.contacts.R;
import com.elterix.contacts.android.service.RequestStatus;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.UIUtils;
import com.elterix.contacts.android.views.SocialLinearLayout;
import com.elterix.contacts.xobnicloud.auth.AuthenticationService;

public class SetupSocialActivity extends Activity {
	private static int SOCIAL_REQUEST_CODE = 0;
	private SocialLinearLayout mSocialLinearLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_setting_activity);
		
		mSocialLinearLayout = (SocialLinearLayout)
				findViewById(R.id.social_list);
		
		mSocialLinearLayout.setupOnClickListeners(
				this, SOCIAL_REQUEST_CODE);
		
		Button goBack = (Button)
				findViewById(R.id.go_back);
		
		goBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		try {
			Elterix.getTraker().trackPageView("/AndroidClient/SocialSetup/");
			Elterix.getTraker().trackPageView("/AndroidClient/SocialSetup/" +
					AppInfo.getVersionNumber(getApplicationContext()));
		} catch (Exception ex) {
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only cancelled results for the social request code trigger a refresh; the Boolean values
		// passed in are not read by doInBackground.
		if (requestCode == SOCIAL_REQUEST_CODE &&
				resultCode == Activity.RESULT_CANCELED) {
			new CheckConnectedTokens().execute(
					new Boolean[] { false, true });
		}
	}

	private class CheckConnectedTokens extends AsyncTask<Boolean, Void, RequestStatus> {
		@Override
		protected void onPostExecute(RequestStatus result) {
			// Runs on the main thread, so the layout can be updated directly.
			if (result.isSuccessful()) {
				mSocialLinearLayout.showConnectedServiceCheckMark();
			} else {
				UIUtils.handleSyncError(SetupSocialActivity.this, result, true);
			}
		}

		@Override
		protected RequestStatus doInBackground(Boolean... params) {
			return new AuthenticationService(null, null).updateConnectedTokens(true);
		}
	}
}
