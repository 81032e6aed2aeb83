/*
 * Gathers the device log by running logcat in a background task and offers it to the user through
 * an app chooser. onCreate builds the outgoing send Intent either from the extras of an
 * ACTION_SEND_LOG request or from defaults. collectAndSendLog then turns the format, buffer and
 * filter fields into logcat arguments for CollectLogTask. The task shows a progress dialog, reads
 * the logcat output, trims it and adds the extra info line at the top. In onPostExecute it either
 * attaches a zip of log files on external storage or puts the text into the Intent, then shows the
 * chooser. The progress dialog and the running task are shared fields that the cancel and pause
 * paths tear down together.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.elterix.contacts.android.activities.multicompose.ActivityChooserDialog;
import com.elterix.contacts.android.activities.social.Utils;
import com.elterix.contacts.android.util.Compress;
import com.elterix.contacts.android.util.IntentUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// This Activity collects log and sends it
public class SendLogActivity extends Activity {
	private static final String sTag = "LOG";

	// Intent action which can be used by applications to retreive logs
	public static final String ACTION_SEND_LOG = "com.xtralogic.logcollector.intent.action.SEND_LOG";

	// extra used to specifiy the intent to invoke in order to send the log
	public static final String EXTRA_SEND_INTENT_ACTION = "com.xtralogic.logcollector.intent.extra.SEND_INTENT_ACTION";
	public static final String EXTRA_ADDITIONAL_INFO = "com.xtralogic.logcollector.intent.extra.ADDITIONAL_INFO";
	public static final String EXTRA_FILTER_SPECS = "com.xtralogic.logcollector.intent.extra.FILTER_SPECS";
	public static final String EXTRA_FORMAT = "com.xtralogic.logcollector.intent.extra.FORMAT";
	public static final String EXTRA_BUFFER = "com.xtralogic.logcollector.intent.extra.BUFFER";
	public static final String EXTRA_DATA = "com.xtralogic.logcollector.intent.extra.DATA";
	public static final String EXTRA_SHOW_UI = "com.xtralogic.logcollector.intent.extra.SHOW_UI";

	// System line separator
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	private static final int sRequestCode = 0x0;

	/**
	 * Upper bound, in characters, on the logcat text kept; onPostExecute drops the oldest
	 * characters beyond it.
	 */
	final int MAX_LOG_MESSAGE_LENGTH = 100000;

	public static final String TAG = "com.xtralogic.android.logcollector";

	/**
	 * Text placed as the first line of the log; it defaults to the device model when no
	 * ACTION_SEND_LOG request supplies it.
	 */
	private String mAdditonalInfo;

	/**
	 * Extra logcat arguments appended after the format and buffer options; null adds none.
	 */
	private String[] mFilterSpecs;

	/**
	 * Value for logcat's -v output format option; null leaves the option out.
	 */
	private String mFormat;

	/**
	 * Value for logcat's -b buffer option; null leaves the option out.
	 */
	private String mBuffer;

	/**
	 * Intent the chooser finally launches; it is always set before collectAndSendLog runs, since
	 * the only early exit finishes without collecting.
	 */
	private Intent mSendIntent;

	private CollectLogTask mCollectLogTask;

	private ProgressDialog mProgressDialog;

	private AlertDialog mMainDialog;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		// Starts as null so the fallback below can tell whether an ACTION_SEND_LOG request filled
		// it.
		mSendIntent = null;

		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_SEND_LOG.equals(action)) {
				String sendIntentAction = intent
						.getStringExtra(EXTRA_SEND_INTENT_ACTION);
				// Without a send action there is no Intent to build, so the activity ends before
				// collecting anything.
				if (sendIntentAction == null) {
					Log.e(sTag,
							"Quiting, EXTRA_SEND_INTENT_ACTION is not supplied");
					finish();
					return;
				}

				// Data URI and the email, CC, BCC and subject extras are copied only when the
				// caller supplied them.
				mSendIntent = new Intent(sendIntentAction);
				Uri data = intent.getParcelableExtra(EXTRA_DATA);
				if (data != null) {
					mSendIntent.setData(data);
				}

				String[] sendIntentEmail = intent
						.getStringArrayExtra(Intent.EXTRA_EMAIL);
				if (sendIntentEmail != null) {
					mSendIntent.putExtra(Intent.EXTRA_EMAIL, sendIntentEmail);
				}

				String[] sendIntentCC = intent
						.getStringArrayExtra(Intent.EXTRA_CC);
				if (sendIntentCC != null) {
					mSendIntent.putExtra(Intent.EXTRA_CC, sendIntentCC);
				}

				String[] sendIntentBcc = intent
						.getStringArrayExtra(Intent.EXTRA_BCC);
				if (sendIntentBcc != null) {
					mSendIntent.putExtra(Intent.EXTRA_BCC, sendIntentBcc);
				}

				String sendIntentSubject = intent
						.getStringExtra(Intent.EXTRA_SUBJECT);
				if (sendIntentSubject != null) {
					mSendIntent.putExtra(Intent.EXTRA_SUBJECT,
							sendIntentSubject);
				}

				mAdditonalInfo = intent.getStringExtra(EXTRA_ADDITIONAL_INFO);
				mFilterSpecs = intent.getStringArrayExtra(EXTRA_FILTER_SPECS);
				mFormat = intent.getStringExtra(EXTRA_FORMAT);
				mBuffer = intent.getStringExtra(EXTRA_BUFFER);

				// setDataAndType is used because setType alone would clear the data URI set above;
				// this keeps the URI while allowing any MIME type.
				mSendIntent.setDataAndType(mSendIntent.getData(), "*/*");
			}
		}

		// Any other launch (no intent, or a different action) falls back to a generic ACTION_SEND
		// with a default subject, the device model as extra info and the time log format.
		if (mSendIntent == null) {
			mSendIntent = new Intent(Intent.ACTION_SEND);
			mSendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Log file");
			mSendIntent.setType("*/*");

			mAdditonalInfo = Build.MODEL;
			mFormat = "time";
		}

		collectAndSendLog();
	}

	/**
	 * Builds the argument list in a fixed order of format, buffer, then filters; for example
	 * format "time" with no buffer or filters gives [-v, time], and the task later prepends logcat
	 * -d.
	 */
	void collectAndSendLog() {
		ArrayList<String> commandLine = new ArrayList<String>();

		if (mFormat != null) {
			commandLine.add("-v");
			commandLine.add(mFormat);
		}
		if (mBuffer != null) {
			commandLine.add("-b");
			commandLine.add(mBuffer);
		}
		if (mFilterSpecs != null) {
			for (String filterSpec : mFilterSpecs) {
				commandLine.add(filterSpec);
			}
		}
		// The task reference is kept so cancellCollectTask can stop it when the activity pauses or
		// the spinner is cancelled.
		mCollectLogTask = (CollectLogTask) new CollectLogTask().execute(commandLine);
	}

	/**
	 * This method displays an Alert dialog to the user and then terminates
	 * the Activity.
	 */
	void showErrorDialog(String message) {
		new AlertDialog.Builder(this).setTitle("Elterix")
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				})
				.show();
	}

	void dismissMainDialog() {
		if (mMainDialog != null && mMainDialog.isShowing()) {
			mMainDialog.dismiss();
			mMainDialog = null;
		}
	}

	/**
	 * Cancelling the spinner also cancels the collect task and closes the activity, so the user
	 * can back out of a slow logcat run.
	 */
	void showProgressDialog(String message) {

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				cancellCollectTask();
				finish();
			}
		});
		mProgressDialog.show();
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Only a task that is still RUNNING is cancelled and cleared; a finished task is left alone.
	 */
	void cancellCollectTask() {
		if (mCollectLogTask != null
				&& mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCollectLogTask.cancel(true);
			mCollectLogTask = null;
		}
	}

	/**
	 * Leaving the screen stops collection and drops the spinner; a cancelled AsyncTask does not
	 * reach onPostExecute, so no chooser appears.
	 */
	@Override
	protected void onPause() {
		cancellCollectTask();
		dismissProgressDialog();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	// This AsyncTask collects the log in the background
	private class CollectLogTask extends
			AsyncTask<ArrayList<String>, Void, StringBuilder> {

		@Override
		protected void onPreExecute() {
			showProgressDialog("Collecting Log...");
		}

		/**
		 * logcat -d dumps the current log and exits, so readLine reaches end of stream, and each
		 * line is rejoined with the system separator.
		 */
		@Override
		protected StringBuilder doInBackground(ArrayList<String>... args) {

			StringBuilder log = new StringBuilder();

			try {
				ArrayList<String> commandLine = new ArrayList<String>();
				commandLine.add("logcat");
				commandLine.add("-d");

				// Only the first argument list is used; none means plain logcat -d.
				ArrayList<String> arguments = ((args != null && args.length > 0) ? args[0]
						: null);
				if (arguments != null) {
					commandLine.addAll(arguments);
				}

				Process process = Runtime.getRuntime().exec(
						commandLine.toArray(new String[0]));
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));

				String line;
				while ((line = bufferedReader.readLine()) != null) {

					log.append(line);
					log.append(LINE_SEPARATOR);
				}
			} catch (IOException e) {
				Log.e(sTag, "CollectLogTask.doInBackground failed", e);
			} catch (OutOfMemoryError e) {
				// After an OutOfMemoryError the lines read so far are still returned below.
				System.gc();
				android.util.Log.e("Log", "Out of memory encounted in SendLog.");
			}
			return log;
		}

		@Override
		protected void onPostExecute(StringBuilder log) {
			// send email with attachment
			if (log != null) {
				// if the log is too long, then only keep the last
				// MAX_LOG_MESSAGE_LENGTH characters
				int startOffset = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
				// For example, 150000 characters give startOffset 50000, so the first 50000 are
				// deleted and the last 100000 kept.
				if (startOffset > 0) {
					log.delete(0, startOffset);
				}

				// add additional user specified info to the log
				if (mAdditonalInfo != null) {
					// The separator is inserted at 0 first and the info after it, so the info ends
					// up ahead of the separator as the first line.
					log.insert(0, LINE_SEPARATOR);
					log.insert(0, mAdditonalInfo);
				}
				
				File f = new File(Elterix.getsStackTraceFileName());
				try {
					boolean created = false;
					if (Elterix.checkExternalStorage()) {
						try {
							File outfile = null;
							// When a stack trace file exists, exception.log on external storage is
							// prepared from it and listed first in the zip.
							if (f.exists())
							{
								File outfile1 = new File(Environment
										.getExternalStorageDirectory() + "/exception.log"); 
								FileInputStream is = new FileInputStream(f);
								OutputStream os = new FileOutputStream(outfile1); 
								if (!outfile1.createNewFile())
									Utils.CopyStream(is,os);
								is.close();
								os.close();
								outfile = outfile1;
							}
							// The trimmed log is written to elterix.log using the platform default
							// charset.
							File outfile2 = new File(Environment.getExternalStorageDirectory() + "/elterix.log");
							OutputStream os = new FileOutputStream(outfile2);
							os.write(log.toString().getBytes());
							os.close();
							
							// Either two paths (exception.log, then elterix.log) or elterix.log
							// alone.
							String[] inputFile;
							if (outfile != null)
							{
								inputFile = new String[2];
								inputFile[0] = outfile.getAbsolutePath();
								inputFile[1] = outfile2.getAbsolutePath();
							}
							else
							{
								inputFile = new String[1];
								inputFile[0] = outfile2.getAbsolutePath();
							}
							File zipfile = new File(Environment.getExternalStorageDirectory() + "/log.zip");
							// Only a successful zip sets created and attaches the archive as
							// EXTRA_STREAM.
							if (Compress.zip(inputFile, zipfile.getAbsolutePath()))
							{
								Uri U = Uri.fromFile(zipfile);
								mSendIntent.putExtra(Intent.EXTRA_STREAM, U);
								created = true;
							}
							
						} catch (IOException e) {

						}
					}
					// Fallback when storage is unavailable, an IOException occurred or zipping
					// failed: the log and any stack trace text go inline as EXTRA_TEXT.
					if (!created) {
						StringBuffer sb = new StringBuffer("Log:");
						sb.append(LINE_SEPARATOR);
						sb.append(log);
						sb.append(LINE_SEPARATOR);
						sb.append("Exception");
						sb.append(LINE_SEPARATOR);
						if (f.exists()) {	
							BufferedReader in = new BufferedReader(
									new InputStreamReader(new FileInputStream(f)));
							String tmp;
							StringBuffer sb1 = new StringBuffer();
							while ((tmp = in
									.readLine()) != null) {
								sb1.append(tmp);
								sb1.append(LINE_SEPARATOR);
							}
							in.close();
							sb.append(sb1.toString());
						}
						mSendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
					}

				} catch (IOException e) {
					Log.e("Elterix", "Error in creating log " + e.toString());
				}

				// The send Intent and an email Intent are both handed to the chooser's list
				// creator, and MultiComposeActivity is excluded from the listing.
				List<Intent> intersectingIntents = new ArrayList<Intent>();
				intersectingIntents.add(mSendIntent);
				// check if we can handle an email intent
				intersectingIntents.add(IntentUtil.createSendToEmailIntent("support@mail.example"));
				final ActivityChooserDialog.ResolverListCreator listCreatorIntersect =
						new ActivityChooserDialog.ResolverListCreator(intersectingIntents, 1);
				
				
				HashSet<String> excludeListingSet = new HashSet<String>();
				excludeListingSet.add(MultiComposeActivity.class.getName());
				final ActivityChooserDialog dialog = new ActivityChooserDialog(SendLogActivity.this, mSendIntent, listCreatorIntersect, excludeListingSet, getPackageManager());
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						final ActivityChooserDialog actDialog = (ActivityChooserDialog) dialogInterface;
						// Only a dismissal that is not a cancel with a chosen entry launches
						// anything; the chosen component is set on the dialog's intent and
						// started, then this activity finishes.
						if (!actDialog.isCanceled()) {
    						ResolveInfo info = actDialog.getResult();
    						if (info != null) {
        						ActivityInfo activityInfo = info.activityInfo;
        						Intent intent = actDialog.getIntent();
        						intent.setClassName(activityInfo.packageName, activityInfo.name);    						
        						startActivity(intent);
        						finish();
    						}
						}
					};
				});
				// The spinner is closed just before the chooser appears, so the two dialogs are
				// not shown together.
				dismissProgressDialog();
				dialog.show();
			} else {
				dismissProgressDialog();
				showErrorDialog("Can't send log");
			}

		}

	}
}
