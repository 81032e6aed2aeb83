/*
 * Sends the typed email address to AuthenticationService off the main thread and reports the
 * outcome in a dialog. Only a successful request closes the screen, and only after the user
 * acknowledges the dialog.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elterix.contacts.R;
import com.elterix.contacts.android.util.UIUtils;
import com.elterix.contacts.xobnicloud.auth.AuthenticationService;

/**
 * Asks for the account's email and requests a password reset for it.
 */
public class PasswordResetActivity extends Activity {

	private EditText ttfEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_layout);

		ttfEmail = (EditText) findViewById(R.id.emailAddress);
		Button btnReset = (Button) findViewById(R.id.ok);
		btnReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap starts a new task with the text as it stands at that moment, so two
				// taps send two requests.
				new PasswordResetTask().execute(ttfEmail.getText().toString());
			}
		});
	}

	private class PasswordResetTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... email) {
			try {
				// Runs on a background thread; onPostExecute gets this value back on the UI
				// thread.
				return AuthenticationService.requestPasswordReset(email[0]);
			} catch (Exception e) {
				// Any exception, from the network or elsewhere, counts as failure and shows the
				// same error dialog as a refused request.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Back to the login screen once the user has read the message.
				UIUtils.showAlertMessage(PasswordResetActivity.this, "Password reset",
						"An email to reset your password has been sent.", true,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
			} else {
				// On failure the screen stays open, so the email can be corrected and sent again.
				UIUtils.showAlertMessage(PasswordResetActivity.this,
						getString(R.string.error_title),
						getString(R.string.password_error), true);
			}
		}
	}
}
