/*
 * Presents the sign-in screen and drives the login and account-creation flows. onCreate builds the
 * form, then either forwards straight to HomeActivity when the application already reports itself
 * ready, or stays and, if the launching intent carries both an email and a password extra, fills
 * the fields and presses the login button itself. The login button checks that both fields have
 * text and runs LoginTask, which authenticates off the UI thread and on success records the login
 * and hands over to the contact download activity. The create-account button runs
 * CheckWaitingListTask instead. Both tasks share the loginDialog field, which onDestroy dismisses.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elterix.contacts.R;
import com.elterix.contacts.android.service.RequestStatus;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.LogUtil;
import com.elterix.contacts.android.util.UIUtils;
import com.elterix.contacts.xobnicloud.auth.AuthenticationService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The activity handles the user login.
 */

public class LoginActivity extends Activity {

	/**
	 * Application object cast in onCreate and used there only to check whether setup is already
	 * done.
	 */
	private Elterix application;

	/* UI controls */
	public EditText ttfPassword;
	public EditText ttfUserid;
	public Button btnLogin;
	public ImageView logoImage;
	public Spinner domainSpinner;
	/**
	 * While true, the next onItemSelected call is only recorded and not acted on; the listener
	 * clears it after every call, so only the first selection callback skips the domain switch.
	 */
	public boolean menuInit=true;

	/**
	 * Static, so the hidden tap sequence on the logo carries across instances of this activity; it
	 * counts taps that each come within 3000 ms of the previous one.
	 */
	static public int logo_click_counter = 0;
	/**
	 * Time in milliseconds of the most recent logo tap; every branch of the logo listener updates
	 * it, so gaps are measured between consecutive taps.
	 */
	static public long logo_click_timestamp = 0;
	
	/**
	 * Progress dialog of whichever task is running: each task's onPreExecute replaces it and its
	 * onPostExecute dismisses it.
	 */
	ProgressDialog loginDialog;

	/**
	 * This method is called when the activity is created.
	 * 
	 * @param icicle
	 *            Mode data passed to the activity on creation.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The form is built first so the view fields exist when the extras path below fills them
		// and clicks the button.
		createInputForm();

		application = (Elterix) getApplication();
		if (application.isAppReady()) {

			// The app is already set up, so login is skipped; finishing means Back does not return
			// to this screen.
			Intent mainIntent = new Intent(this, HomeActivity.class);
			mainIntent.setAction("android.intent.action.MAIN");
			startActivity(mainIntent);
			finish();
			return;

		}

		try {
			// Copies the default image into private storage as template.png once, since raw2file
			// skips the copy when the file exists; any failure is ignored so the screen still
			// opens.
			raw2file(this, R.drawable.default_image, "template.png");
		} catch (Exception e) {
		}

		// TODO: remove the constant string
		Log.d("test", "The content URI is"
				+ ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI);

		try {
			// Tracks the page twice, once plain and once with the version number appended;
			// tracking errors are swallowed.
			Elterix.getTraker().trackPageView("/AndroidClient/Login/");
			Elterix.getTraker().trackPageView("/AndroidClient/Login/"+AppInfo.getVersionNumber(getApplicationContext()));
		} catch (Exception ex) {
		}

		Bundle params = getIntent().getExtras();

		// set userid and password from params if present
		if (getIntent() != null && params != null) {
			String userid = params.getString("email");
			String pwd = params.getString("password");

			System.out.println("------------------------" + userid);

			// Auto-login needs both extras; performClick runs the same empty-field check and
			// LoginTask as a manual tap.
			if (userid != null && pwd != null) {
				ttfUserid.setText(userid);
				ttfPassword.setText(pwd);
				btnLogin.performClick();
			}
		}
	}

	/**
	 * Called when the activity is destroyed. We use this here to make sure that
	 * any modal dialogs are cancelled since there may be a network action
	 * pending.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dismissing here keeps the dialog from outliving the window while a task is still
		// running.
		if (loginDialog != null && loginDialog.isShowing()){
			loginDialog.dismiss();
		}
	}

	/**
	 * Creates the login screen in the UI
	 */
	private void createInputForm() {
		// Create the main layout of the login screen.
		setContentView(R.layout.login_layout);
		// Create caption
		TextView lblUserid = new TextView(this);

		lblUserid.setText(getResources().getString(R.string.label_login_field));

		lblUserid.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = 225;

		lblUserid.setLayoutParams(params);
		logoImage = (ImageView) findViewById(R.id.home_logo);
		logoImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				LogUtil.logMessage(this, "Image home button clicked");

				// A tap 3000 ms or more after the previous one restarts the count at zero; quicker
				// taps add one, and a quick tap once the count has reached 3 opens the domain
				// spinner and resets. Trace: taps half a second apart give counts 0, 1, 2, 3, and
				// the fifth tap opens the spinner.
				if (System.currentTimeMillis() - LoginActivity.logo_click_timestamp >= 3000) {

					LoginActivity.logo_click_timestamp = System.currentTimeMillis();
					LoginActivity.logo_click_counter = 0;

				} else if (System.currentTimeMillis() - LoginActivity.logo_click_timestamp < 3000
						&& LoginActivity.logo_click_counter >= 3) {

					domainSpinner.performClick();
					LoginActivity.logo_click_timestamp = System.currentTimeMillis();
					LoginActivity.logo_click_counter = 0;
				} else {
					LoginActivity.logo_click_timestamp = System.currentTimeMillis();
					LoginActivity.logo_click_counter++;
				}
			}
		});

		domainSpinner = (Spinner) findViewById(R.id.spinner);
		// Each entry pairs a display label with a key; onItemSelected maps the key to a stored
		// domain.
		final DomainSelectionData[] items = new DomainSelectionData[] {
				new DomainSelectionData("ElterixEdge", "edge"),
				new DomainSelectionData("Elterix QA", "qa"),
				new DomainSelectionData("Elterix Production", "prod") };
		ArrayAdapter<DomainSelectionData> adapter = new ArrayAdapter<DomainSelectionData>(
				this, android.R.layout.simple_spinner_item, items);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		domainSpinner.setAdapter(adapter);

		// Index 2 makes the third entry, key prod, the initial choice.
		domainSpinner.setSelection(2);
		domainSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, android.view.View v,
					int position, long id) {
				// Looks the entry up by position, so this array must stay in the same order as the
				// adapter's items.
				DomainSelectionData d = items[position];

				if (!menuInit) {

					// Each known key stores its own domain through AppInfo and tells the user with
					// a dialog; any other key changes nothing.
					if (d.value.equals("prod")) {
						AppInfo.storeElterixDomain("elterix.com");
						alertMessage("Elterix Cloud", "Switching to Production..");
					}
					if (d.value.equals("edge")) {
						AppInfo.storeElterixDomain("xobniedge.com");
						alertMessage("Elterix Cloud", "Switching to Edge..");
					}
					if (d.value.equals("qa")) {
						AppInfo.storeElterixDomain("xobniqa.com");
						alertMessage("Elterix Cloud", "Switching to QA..");
					}
				}
				menuInit = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// Create the different fields
		ttfUserid = (EditText) findViewById(R.id.login_user_email);
		ttfPassword = (EditText) findViewById(R.id.login_user_password);
		
		btnLogin = (Button) findViewById(R.id.login_button);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userid = ttfUserid.getText().toString();
				String pwd = ttfPassword.getText().toString();

				// An empty field gets an alert icon on its right edge and the user gets an error
				// dialog, and no task is started; the text watcher below removes each icon once
				// its field has text.
				if (userid == null || userid.length() <= 0 || pwd == null
						|| pwd.length() <= 0) {

					// field can't be emtpy message
					Drawable myImage = getResources().getDrawable(
							R.drawable.alert_icon);
					// Compound drawables are drawn only with explicit bounds, here 30 by 30
					// pixels.
					myImage.setBounds(0, 0, 30, 30);

					if (userid == null || userid.length() == 0)
						ttfUserid.setCompoundDrawables(null, null, myImage, null);

					if (pwd == null || pwd.length() == 0) {
						ttfPassword.setCompoundDrawables(null, null, myImage, null);
						ttfPassword.invalidate();
					}

					UIUtils.showAlertMessage(
							LoginActivity.this,
							"Error",
							"Please enter valid email address and password", true,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					return;
				}

				// The credentials are not passed in; LoginTask reads them from the fields itself.
				new LoginTask().execute();
				Log.i("Elterix", "Login button was pressed");
			}

		});

		TextView textForgotPassword = (TextView) findViewById(R.id.forgot_password);

		textForgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(LoginActivity.this,
						PasswordResetActivity.class);

				startActivity(myIntent);

			}

		});

		// One watcher serves both fields and checks both on every change, clearing the alert icon
		// from whichever field now holds text.
		TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (ttfUserid.getText() != null && ttfUserid.getText().length() > 0) {
					ttfUserid.setCompoundDrawables(null, null, null, null);
				}

				if (ttfPassword.getText() != null
						&& ttfPassword.getText().length() > 0) {
					ttfPassword.setCompoundDrawables(null, null, null, null);
				}
			}
		};

		ttfUserid.addTextChangedListener(fieldValidatorTextWatcher);
		ttfPassword.addTextChangedListener(fieldValidatorTextWatcher);

		Button btnCreateAccount = (Button) findViewById(R.id.create_account_button);

		btnCreateAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Account creation is gated by a server check rather than opening the form
				// directly.
				new CheckWaitingListTask().execute();
			}
		});
	}

	/**
	 * Copies a raw resource into the files directory under fileName unless a file of that name is
	 * already there; errors go to the caller.
	 */
	private void raw2file(Context context, int resId, String fileName)
			throws Exception {

		String filePath = context.getFilesDir().getAbsolutePath() + "/" + fileName;
		if (!new File(filePath).exists()) {
			InputStream inputStream = context.getResources().openRawResource(resId);
			in2file(context, inputStream, fileName);
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns 0 or less, then closes both streams; on any
	 * failure it closes whichever streams exist and rethrows.
	 */
	private void in2file(Context context, InputStream in, String fileName)
			throws Exception {
		byte[] buffer = new byte[1024];
		OutputStream out = null;
		try {

			out = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);

			while (true) {
				int length = in.read(buffer);
				if (length <= 0)
					break;

				out.write(buffer, 0, length);
			}

			out.close();
			in.close();

		} catch (Exception exception) {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e2) {
			}
			throw exception;
		}
	}

	/**
	 * This overload ignores its arguments and only starts AsyncTaskContact.
	 */
	public void getContactsFromElterixOne(String sessionToken, String dbVersion,
			int numberOfContacts) {

		Intent intent = new Intent(this, AsyncTaskContact.class);
		this.startActivity(intent);

	}

	/**
	 * Called after a successful login: marks the app as in setup, starts the contact download
	 * activity, and finishes so login leaves the back stack.
	 */
	public void getContactsFromElterixOne() {
		// Change state of the application
		Elterix.updateAppState(Elterix.APPSTATE.SETUP);

		// Launch AsyncTaskContactActivity
		AsyncTaskContact.startAsyncContactActivity(this);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the domain menu; its items are handled through UIUtils in
		// onOptionsItemSelected.
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.elterix_domain_menu, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items UIUtils handles are consumed here; all others fall through to the default
		// handling.
		if (UIUtils.onOptionsItemSelected(this, item)){
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Display the message
	 * 
	 */
	protected void alertMessage(String title, String alertMessage) {
		// Cancelable dialog whose single button only closes it.
		AlertDialog.Builder popupMessage = new AlertDialog.Builder(this);
		popupMessage.setMessage(alertMessage).setTitle(title).setCancelable(true)
				.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();

	}
	
	/**
	 * Opens a new login screen on top of the caller, which is not finished.
	 */
	public static void startLoginActivity(Activity fromActivity) {
		Intent loginIntent = new Intent(fromActivity, LoginActivity.class);
		fromActivity.startActivity(loginIntent);
	}

	/**
	 * Asks the server whether new accounts may be created, showing the shared progress dialog
	 * while it waits.
	 */
	public class CheckWaitingListTask extends
	AsyncTask<Void, Void, RequestStatus> {
		@Override
		protected void onPreExecute() {
			loginDialog = ProgressDialog.show(LoginActivity.this,
					LoginActivity.this.getString(R.string.login_dialog_title),
					LoginActivity.this.getString(R.string.waitinglist_dialog_text),
					true);
		}
		
		@Override
		protected RequestStatus doInBackground(Void... params) {
			AuthenticationService authService = new AuthenticationService();
			return authService.checkWaitingListStatus();
		}
		
		@Override
		protected void onPostExecute(RequestStatus result){
			if (loginDialog.isShowing()) {
				loginDialog.dismiss();
			}
			
			// A failed request shows the shared login error message, and neither outcome below
			// runs.
			if (!result.isSuccessful()) {
				UIUtils.CreateLoginErrorMessage(LoginActivity.this, result);
			} else {
				// A message of "1" allows account creation
				if (result.getMessage().equals("1")){
					Intent createAccountIntent = new Intent(LoginActivity.this,
							CreateAccountActivity.class);
					LoginActivity.this.startActivity(createAccountIntent);
				} else {
					// Any other message from a successful request means account creation is not
					// offered, shown as an error.
					UIUtils.showAlertMessage(
							LoginActivity.this,
							LoginActivity.this.getString(R.string.error_title),
							LoginActivity.this.getString(R.string.login_product_unavailable),
							true);
				}
			}
		}
	}

	/**
	 * Authenticates the entered credentials off the UI thread, then routes to setup or to an error
	 * message.
	 */
	public class LoginTask extends AsyncTask<Void, Void, RequestStatus> {

		@Override
		protected void onPostExecute(RequestStatus result) {
			if (loginDialog.isShowing()) {
				loginDialog.dismiss();
			}
			
			if (result.isSuccessful()) {
				Toast.makeText(LoginActivity.this, R.string.login_successful, Toast.LENGTH_SHORT)
						.show();
				
				 // The login is recorded before getContactsFromElterixOne finishes this activity.
				 Elterix.onUserLogin(LoginActivity.this);
				 getContactsFromElterixOne();
			} else {
				UIUtils.CreateLoginErrorMessage(LoginActivity.this,
						result);
			}
		}

		@Override
		protected void onPreExecute() {
			loginDialog = ProgressDialog.show(LoginActivity.this,
					LoginActivity.this.getString(R.string.login_dialog_title),
					LoginActivity.this.getString(R.string.login_dialog_text),
					true);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected RequestStatus doInBackground(Void... arg0) {

			// A new service is built for each attempt from the current field contents.
			AuthenticationService authService = new AuthenticationService(
					ttfUserid.getText().toString(),
					ttfPassword.getText().toString());
			RequestStatus result = authService.authenticate();
			return result;
		}

	}
}
