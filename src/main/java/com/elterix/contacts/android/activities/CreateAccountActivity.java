/*
 * Runs a sign-up form: it checks the entered fields, then creates the account on a background
 * thread and reports the result. The button click validates username, email and passwords in a
 * fixed order and shows the first error; only when all pass does it start AccountCreateTask. That
 * task shows a progress dialog and sends the current field values to AuthenticationService. It
 * then either offers LoginActivity with the email and password, or maps the returned message to an
 * error text.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.service.RequestStatus;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.UIUtils;
import com.elterix.contacts.xobnicloud.auth.AuthenticationService;

public class CreateAccountActivity extends Activity {
  private Button createAccount;
  private EditText email;
  private EditText password;
  private EditText username;
  private EditText password2;
  private TextView textTOS;
  private CheckBox marketingBox;
  /**
   * Shorter passwords are rejected: 4 characters fails, 5 passes.
   */
  private static final int MIN_PASSWORD_LENGTH = 5;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.create_account_layout);

    createAccount = (Button) findViewById(R.id.createAccount);
    username = (EditText) findViewById(R.id.username);
    email = (EditText) findViewById(R.id.emailAddress);
    password = (EditText) findViewById(R.id.password);
    password2 = (EditText) findViewById(R.id.password2);
    textTOS = (TextView) findViewById(R.id.TOS);
    marketingBox = (CheckBox) findViewById(R.id.marketing_checkbox);

    // Both the terms and privacy links are built from the web URL; LinkMovementMethod makes the
    // HTML anchors clickable.
    String TOS = "By clicking 'Continue', you agree to Elterix's <a href=\"" +
    		AppInfo.getElterixWebUrl() + "/legal/tos\">Terms of Service</a> and <a href=\"" +
    		AppInfo.getElterixWebUrl() + "/legal/privacy\">Privacy Policy.</a>";
    textTOS.setText(Html.fromHtml(TOS));
    textTOS.setMovementMethod(LinkMovementMethod.getInstance());

    createAccount.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.i(getClass().getSimpleName(), "CreateAccount button was pressed");
        // Checks run in this order and stop at the first failure. Username and email are only
        // checked for being non-empty, so any email text passes. Equality is checked after length,
        // so a short, mismatched pair reports the length error.
        if (username.getText().length() == 0) {
          UIUtils.showAlertMessage(CreateAccountActivity.this,
              getString(R.string.error_title),
              getString(R.string.create_account_name_null),
              true);
        } else if (email.getText().length() == 0) {
          UIUtils.showAlertMessage(CreateAccountActivity.this,
              getString(R.string.error_title),
              getString(R.string.create_account_email_null),
              true);
        } else if (password.getText().toString().length() < MIN_PASSWORD_LENGTH) {
          UIUtils.showAlertMessage(CreateAccountActivity.this,
              getString(R.string.error_title),
              getString(R.string.create_account_min_password),
              true);
        } else if (!password.getText().toString().equals(password2.getText().toString())) {
          UIUtils.showAlertMessage(CreateAccountActivity.this,
              getString(R.string.error_title),
              getString(R.string.create_account_same_password),
              true);
        } else {
          // A new task is made on each click, since an AsyncTask instance can execute only once.
          new AccountCreateTask().execute();
        }
      }
    });
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = new MenuInflater(this);
      inflater.inflate(R.menu.about_menu, menu);
      return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
  	// UIUtils gets the first chance; super handles the item only when UIUtils returns false.
  	return UIUtils.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
  }



  /**
   * The OK listener is empty; the dialog still closes, because its buttons dismiss it.
   */
  protected void alertMessage(String title, String alertMessage) {
    new AlertDialog.Builder(this).setMessage(alertMessage)
        .setTitle(title)
        .setCancelable(true)
        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        })
        .show();
  }

  /**
   * A class to make asynchronous call to server to create account requests. You must not do network calls on the UI
   * thread in android. You must extend AsyncTask to interface with the UI thread.
   */
  private class AccountCreateTask extends AsyncTask<String, Void, RequestStatus> {
    /**
     * Created along with the task, on the UI thread where execute is called.
     */
    private ProgressDialog Dialog = new ProgressDialog(CreateAccountActivity.this);

    protected void onPreExecute() {
      // update the UI to indicate progress
      //
      // The Dialog will be destroyed by the UI thread when the
      // background thread completes
      Dialog.setMessage("Creating your Elterix account");
      Dialog.show();

    }

    /**
     * args is unused. The values come from the form fields when the task runs.
     */
    protected RequestStatus doInBackground(final String... args) {
      AuthenticationService authService = new AuthenticationService();
      RequestStatus status = authService.requestAccountCreation(email.getText().toString(), password.getText()
          .toString(), username.getText().toString(), marketingBox.isChecked());
      return status;
    }

    protected void onPostExecute(RequestStatus result) {
      // The dialog is dismissed before branching, so it closes on both outcomes.
      Dialog.dismiss();
      if (result.isSuccessful()) {
          UIUtils.showAlertMessage(CreateAccountActivity.this, "Account creation", "Account has been successfully created. " ,
                    true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // LoginActivity opens only when the user taps the success alert's button, carrying
              // the entered email and password as extras.
              Intent intent = new Intent(CreateAccountActivity.this, LoginActivity.class);
              intent.putExtra("email", email.getText().toString());
              intent.putExtra("password", password.getText().toString());
              CreateAccountActivity.this.startActivity(intent);
            }
          });
      } else {
        // Only "critical" and "exists" get specific texts; any other message, including an empty
        // one, shows the general error.
        String errorTxt = result.getMessage();
        if(errorTxt.equals("critical")) {
          errorTxt = getString(R.string.create_account_critical);
        } else if(errorTxt.equals("exists")) {
          errorTxt = getString(R.string.create_account_exists);
        } else {
          errorTxt = getString(R.string.create_account_general);
        }
        UIUtils.showAlertMessage(CreateAccountActivity.this, getString(R.string.error_title), errorTxt, true);
      }
    }
  }
}
