package com.elterix.contacts.android.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elterix.contacts.android.activities.multicompose.ActivityChooserDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class IntentUtil {

	/**
	 * The class holds only static helpers and cannot be instantiated.
	 */
	private IntentUtil(){}
	
	private static final String MAIL_TO = "mailto:";
	
	/**
	 * Creates an ACTION_SENDTO intent for a specified email address.
	 * @param	emailAddress	The email address to send to.
	 * @return	An Intent prepped to send to SendTo.
	 */
	public static Intent createSendToEmailIntent(String emailAddress) {
		Intent msg = new Intent(Intent.ACTION_SENDTO);
		msg.setData(Uri.parse(MAIL_TO + emailAddress));
		return msg;
	}	
	
	/**
	 * Create an email intent without URI. Note that this intent does not
	 * provide obvious means to send SMS, but it is a more general intent.
	 * Creates an ACTION_SEND intent for a specified email address. 
	 * 
	 * @param	emailAddress	The email address to send to.
	 * @return	An Intent prepped to send to SendTo.
	 */
	public static Intent createSendEmailIntent(String emailAddress) {
		final Intent msg = new Intent(Intent.ACTION_SEND);
		// The MIME type limits the candidates to apps that accept that type. EXTRA_EMAIL takes a
		// String[], so the single address is wrapped in a one-element array.
		msg.setType("message/rfc822");
		msg.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
		return msg;
	}	
	
	/**
	 * Returns an ActivityChooserDialog for the supplied intents. The ActivityChooserDialog
	 * identifies all intents that can handle both supplied options. When an activity is
	 * chosen, intent1 is started.
	 * @param pm 				Use the PackageManager from the originating Activity. If
	 * 							created from a service, the Activity PackageManager may
	 * 							be null or incorrect.
	 * @param xobnifyUrl		Currently unused.
	 */
	public static ActivityChooserDialog createActivityChooser(final Context originalActivity, 
																final PackageManager pm, final String xobnifyUrl,
																final Intent intent1,
																final Intent intent2,								   
																final HashSet<String> excludeList,
																final int resultLimit) {
		// Both intents go to ResolverListCreator, together with resultLimit, to build the list of
		// candidate activities.
		final List<Intent> listOfInputIntents = new ArrayList<Intent>();
		listOfInputIntents.add(intent1);
		listOfInputIntents.add(intent2);
		final ActivityChooserDialog.ResolverListCreator listCreatorIntersect =
				new ActivityChooserDialog.ResolverListCreator(listOfInputIntents, resultLimit);
		final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				final ActivityChooserDialog chooserDialog = (ActivityChooserDialog) dialog;
				// If the dialog is cancelled or nothing is chosen, no activity is started.
				if (!chooserDialog.isCanceled()) {
					final ResolveInfo resInfo = chooserDialog.getResult();
					if (resInfo != null) {
						final ActivityInfo activityInfo = resInfo.activityInfo;
						final Intent composeMailIntent = chooserDialog.getIntent();
						composeMailIntent.setClassName(activityInfo.packageName, activityInfo.name);
						final String type = intent1.getType();
						// The type is copied only when intent1 has one, so a null type never
						// clears an existing one.
						if (type != null) {
							composeMailIntent.setType(type);
						}
						originalActivity.startActivity(intent1);
					}
				}
			}
		};
		final ActivityChooserDialog mailChooserDialog = new ActivityChooserDialog(originalActivity, intent1, 
				listCreatorIntersect, excludeList, pm);
		mailChooserDialog.setOnDismissListener(dismissListener);
		return mailChooserDialog;
		
	}
	
	/**
	 * Create an SMS Composer intent
	 */
	public static Intent createSmsComposeIntent(String phoneNumber) {
        StringBuilder smsUriBuilder = new StringBuilder();
        smsUriBuilder.append("smsto:").append(phoneNumber);
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsUriBuilder.toString()));
		// The number is appended to the smsto: scheme as given. The compose_mode extra is passed
		// as true.
		smsIntent.putExtra("compose_mode", true);
		return smsIntent;
	}
	
}
