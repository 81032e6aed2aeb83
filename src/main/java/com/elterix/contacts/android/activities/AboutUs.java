/*
 * Shows a screen of device, network and account details and lets the user send a filtered log with
 * those details attached. onCreate gathers each value once from app settings, Build constants,
 * /proc/version, the telephony service and the active network, keeps it in a field and shows it in
 * its own TextView. The send button calls sendLogFile, which builds an intent to SendLogActivity.
 * That intent's extra text comes from generateUserDetailInfo, which reads the same fields, so the
 * text only reflects what onCreate collected.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.util.AppInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutUs extends Activity {
	/**
	 * Each of these fields is set once in onCreate and read again by generateUserDetailInfo when
	 * the log text is built.
	 */
	private String userName;
	private String appVersion;
	private String deviceModel;
	private String osVersion;
	private String carrierName;
	private String radioType;
	private String kernelVersion;
	private String connectionState;
	private String serverVersion;

	/**
	 * The only recipient placed in EXTRA_EMAIL by sendLogFile.
	 */
	public static final String ANDROID_SUPPORT_EMAIL = "support@contacts.example";

	@Override
   protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);

		final TextView userNameView = (TextView)findViewById(R.id.userName);
		userName = AppInfo.getUserLogin();
		userNameView.setText(userName);

		final TextView versionView = (TextView)findViewById(R.id.appVersion);
		appVersion = AppInfo.getVersionNumber(this);
		versionView.setText(appVersion);

		final TextView deviceModelView = (TextView)findViewById(R.id.deviceModel);
		deviceModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
		deviceModelView.setText(deviceModel);

		final TextView osVersionView = (TextView)findViewById(R.id.osVersion);
		osVersion = android.os.Build.VERSION.RELEASE;
		osVersionView.setText(osVersion);

		final TextView kernelVersionView = (TextView)findViewById(R.id.kernelVersion);
        // Returns "Unavailable" rather than throwing when the file can't be read or parsed.
        kernelVersion = getFormattedKernelVersion();
		kernelVersionView.setText(kernelVersion);

		final TextView serverVersionView = (TextView)findViewById(R.id.serverConfig);
		serverVersion = AppInfo.getElterixDomain();
		serverVersionView.setText(serverVersion);

		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		final TextView carrierNameView = (TextView)findViewById(R.id.carrierName);
		carrierName = telManager.getNetworkOperatorName();
		carrierNameView.setText(carrierName);

		//get the telephony mode
		final TextView networkTypeView = (TextView)findViewById(R.id.radioType);
		int radioTypeId = telManager.getPhoneType();
		radioType = getRadioTypeString(radioTypeId);
		networkTypeView.setText(radioType);

		final TextView connectionStateView = (TextView)findViewById(R.id.connectionState);
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		String networkType;
      String netSubType;

		// With no active network, or one that isn't available, only the no-network string is
		// shown. Otherwise the text is the type name, a space, the subtype name and the connected
		// or not-connected string in parentheses. For example, a connected mobile network with
		// subtype HSPA gives "MOBILE HSPA (" + network_connected + ")".
		if (info != null && info.isAvailable()) {
		  networkType = info.getTypeName();
		  netSubType = info.getSubtypeName();
      connectionState = networkType;
      connectionState += " " + netSubType;
		  if (info.isConnected())
		    connectionState += " (" + getString(R.string.network_connected) + ")";
		  else
		    connectionState += " (" + getString(R.string.network_not_connected) + ")";
		} else
			connectionState = getString(R.string.no_network_available);
		connectionStateView.setText(connectionState);

		// The listener is set only after every field above is filled, so generateUserDetailInfo
		// runs only once they hold values.
		Button button = (Button) findViewById(R.id.sendLogButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  sendLogFile();
			}
		});
	}

	/**
	 * Extracts the full text of /proc/version and formats it conveniently.
	 */
  private static String getFormattedKernelVersion() {
      try {
          // A 256-character buffer is used, and only the first line of the file is read.
          BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);

          final String procVersionStr;
          try {
              procVersionStr = reader.readLine();
          } finally {
              // The reader is closed before parsing, even when readLine throws; that IOException
              // then reaches the catch below.
              reader.close();
          }

          // Format: Linux version 2.6.24-g154192e (android-build@apa22.mtv.corp.google.com) (gcc version 4.2.1 (CSDG VERSION 4.2-4.2q2) (Android)) #1 PREEMPT Fri Apr 9 12:07:55 PDT 2010

          final Pattern p = Pattern.compile(
                  "\\w+\\s+" + /* Ignore: Linux */
                  "\\w+\\s+" + /* Ignore: version */
                  "([^\\s]+)\\s+" + /* group 1: 2.6.24-g154192e */
                  "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
                  "\\((?:[^()]|\\([^)]*\\))+\\)\\s+" + /* Ignore: (gcc ..), with any (..) inside it */
                  "([^\\s]+)\\s+" + /* group 3: #1 */
                  "(?:PREEMPT\\s+)?" + /* Ignore: PREEMPT (optional) */
                  "(.+)"); /* group 4: date */

          final Matcher m = p.matcher(procVersionStr);

          String s;

          if (!m.matches()) {
              Log.e("Elterix", "Regex did not match on /proc/version: " + procVersionStr);
              s = "Unavailable";
          } else if (m.groupCount() < 4) {
              Log.e("Elterix", "Regex match on /proc/version only returned " + m.groupCount()
                      + " groups");
              s = "Unavailable";
          } else {
              // The output has three lines: the version, then the builder and build number, then
              // the rest of the line. For example: "3.4.0-abc", then "builder@host #1", then the
              // date text.
              s = (new StringBuilder(m.group(1)).append("\n") // 2.6.22-omap1
                      .append(m.group(2)).append(" ") // xxxxxx@xxxxx.constant
                      .append(m.group(3)).append("\n") // #1
                      .append(m.group(4))).toString(); // Thu Jun 28 11:02:39 PDT 2007
          }

          return s;
      } catch (IOException e) {
          Log.e("Elterix", "IO Exception when getting kernel version for Device Info screen",
                  e);

          return "Unavailable";
      }
  }

  /**
   * Sends the log file using the XTRA Logcollector service to the Android team's email address.
   */
	private void sendLogFile (){
		// The extras below tell the log-collector activity which send action to use, the
		// recipient, extra text, subject, log format and filters.
		Intent i = new Intent(this, SendLogActivity.class);
		i.setAction("com.xtralogic.logcollector.intent.action.SEND_LOG");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("com.xtralogic.logcollector.intent.extra.SEND_INTENT_ACTION", Intent.ACTION_SEND);

		String[] recipients = { ANDROID_SUPPORT_EMAIL };
		i.putExtra(Intent.EXTRA_EMAIL, recipients);

		i.putExtra("com.xtralogic.logcollector.intent.extra.ADDITIONAL_INFO", generateUserDetailInfo());

		i.putExtra(Intent.EXTRA_SUBJECT,"Elterix Android Feedback - {{tags:android feedback}}");

		// Asks for the "time" logcat format, so each entry carries a timestamp.
		i.putExtra("com.xtralogic.logcollector.intent.extra.FORMAT", "time");

		// Logcat filters: AndroidRuntime errors and every level of the "Elterix" tag used by Log
		// calls here are kept. "*:S" silences all other tags.
		String[] filterSpecs = { "AndroidRuntime:E", "Elterix:V", "*:S"};
		i.putExtra("com.xtralogic.logcollector.intent.extra.FILTER_SPECS",filterSpecs);

		startActivity(i);
	}

  /**
   * This is used to generate additional info which the user may optionally wish to
   * send along with the log.  The support team will find this helpful for diagnostics.
   */
	private String generateUserDetailInfo() {
		// Each line is "Label: value". A field that is still null prints as "null", for example
		// "Username: null".
		StringBuffer additionalBuffer = new StringBuffer();
		additionalBuffer.append("Username: " + userName + "\n");
		additionalBuffer.append("Server: " + serverVersion + "\n");
		additionalBuffer.append("App Version: " + appVersion + "\n");
		additionalBuffer.append("Device: " + deviceModel + "\n");
		additionalBuffer.append("OS Version: " + osVersion + "\n");
		additionalBuffer.append("Kernel Version: " + kernelVersion + "\n");
		additionalBuffer.append("Carrier: " + carrierName + "\n");
		additionalBuffer.append("RadioType: " + radioType + "\n");
		additionalBuffer.append("ConnectionType: " + connectionState + "\n");

		return additionalBuffer.toString();
	}

	/**
	 * PHONE_TYPE_NONE, SIP and any other id all fall through to "Unknown".
	 */
	private static String getRadioTypeString(int radioTypeId) {
		switch (radioTypeId) {
		case TelephonyManager.PHONE_TYPE_GSM: return "GSM";
		case TelephonyManager.PHONE_TYPE_CDMA: return "CDMA";
		default: return "Unknown";
		}
	}

}
