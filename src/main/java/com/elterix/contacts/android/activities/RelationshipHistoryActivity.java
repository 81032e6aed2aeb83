/*
 * Shows one contact's phone numbers and email addresses as tappable rows, and gives each email row
 * a strength icon scaled from that email's score. onCreate finds the views, reads the contact from
 * the intent's data URI through a managed cursor, registers a content observer and builds the
 * rows. On each change the observer queries the same URI again and rebuilds the rows. A phone row
 * starts a call, its SMS area opens a message composer, and an email row opens a chooser. If there
 * are no phones or emails, a placeholder section is shown, with a facebook id when the aggregated
 * profile has one.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.provider.AggregatedGenericProfile;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.GenericProfileDTO;
import com.elterix.contacts.android.service.SyncController;
import com.elterix.contacts.android.util.IntentUtil;
import com.elterix.contacts.android.util.LogUtil;
import com.elterix.contacts.android.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelationshipHistoryActivity extends Activity
{
	public static final int CHART_GAP_BOTTOM = 20;
	public static final int CHART_GAP_TOP = 25;

	private LayoutInflater inflater;
	
	/**
	 * The managed cursor the current mContact was read from; the observer replaces it on each
	 * change.
	 */
	private Cursor mCursor = null;
	private ContactDTO mContact = null;
	private Uri mContactUri = null;
	private String mGuid = null;	
	private LinearLayout mEmailSection, mPhoneSection, mNoContactDetailsSection;
	private LinearLayout mEmailView, mPhoneView;
	private TextView mSocialDetailsText;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so no callback reaches a destroyed
	 * activity.
	 */
	private MyContentObserver mContentObserver;

	private static final String sEmailImageKey = "email";
	private static final String sPhoneCallKey = "phone";
	private static final String sSmsKey = "sms";
	/**
	 * Static, so all instances share it; onCreate puts the same three keys each time, which
	 * overwrites entries rather than adding more.
	 */
	private static final Map<String, Integer> sKeyToImageMapping = new HashMap<String, Integer>();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.relhist);
		mPhoneSection = (LinearLayout) this.findViewById(R.id.phoneSection);
		mEmailSection = (LinearLayout) this.findViewById(R.id.emailSection);
		mNoContactDetailsSection = (LinearLayout) this.findViewById(R.id.noContactSection);
		mPhoneView = (LinearLayout) this.findViewById(R.id.phone_list);
		mEmailView = (LinearLayout) this.findViewById(R.id.email_list);
		mSocialDetailsText = (TextView) this.findViewById(R.id.social_details);
		
		sKeyToImageMapping.put(sEmailImageKey, R.drawable.android_email_32);
		sKeyToImageMapping.put(sPhoneCallKey, R.drawable.android_phone_32);
		sKeyToImageMapping.put(sSmsKey, R.drawable.android_messages_32);
		
		// With no data URI, mContact stays null and populateContactData only hides both sections.
		mContactUri = getIntent().getData();
		if(mContactUri!=null)
		{
			// Get the real contact DTO, which will contain all the information we need.
			mCursor = managedQuery(mContactUri, null, null, null, null);
			if (mCursor!=null)
			{
				mContact = ContactDTO.fromCursor(mCursor);
			}
		}
		
		// The no-argument Handler binds to the main thread's looper here, so onChange runs on the
		// UI thread, where it can rebuild views.
		mContentObserver = new MyContentObserver( new Handler() );
		Elterix.registerContentObserver(mContentObserver);

		// Must run after the views are looked up, because populateContactData writes into them.
		showData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mContentObserver!=null)
			Elterix.unregisterContentObserver(mContentObserver);
		mContact = null;
		mCursor = null;
	}
	
	/**
	 * An inner, non-static class, so onChange can read and replace the activity's cursor and
	 * contact fields.
	 */
	class MyContentObserver extends ContentObserver{

		Handler currentHandler;
		
		public MyContentObserver(Handler h) {
			super(h);
			currentHandler = h;
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// The contact is re-read from the same URI so the rebuilt rows show current data. If
			// the query returns null, the previous contact is kept. The previous cursor is
			// closed first, since the contact was already copied out of it.
			if(mContactUri!=null)
			{
				if (mCursor!=null)
				{
					// The activity stops managing the cursor before it is closed, so it no longer
					// tracks a cursor that is already closed.
					stopManagingCursor(mCursor);
					mCursor.close();
				}
				mCursor = managedQuery(mContactUri, null, null, null, null);
				if (mCursor!=null)
				{
					mContact = ContactDTO.fromCursor(mCursor);
				}				
			}
			populateContactData();
		}
	}
	
	protected void showData() {
		// The inflater must be set before populateContactData, which inflates every row with it.
		inflater =(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		populateContactData();
	}

	private void populateContactData()
	{
		// Rows are cleared and both sections hidden first because this runs again on every content
		// change. Without this, each change would append a duplicate set of rows, and a section
		// left with no rows would still show its header.
		mPhoneView.removeAllViews();
		mEmailView.removeAllViews();
		mPhoneSection.setVisibility(View.GONE);
		mEmailSection.setVisibility(View.GONE);
		if (mContact!=null)
		{
			// Saved so the profile lookup below can find this contact's aggregated profile.
			mGuid = mContact.getGuid();
			
			boolean hasContactDetails = false;
			
			if (mContact.getPhoneNumbers()!=null&&mContact.getPhoneNumbers().size()>0)
			{						
				// Phone numbers
				for(int i=0;i<mContact.getPhoneNumbers().size();i++)
				{
					hasContactDetails = true;
					// Each entry is a map read by the keys "number" and "type".
					HashMap<String, String> oneNumber = mContact.getPhoneNumbers().get(i);
					
					View vi=inflater.inflate(R.layout.contact_info_row_phone, null);

					LinearLayout phoneLayout = (LinearLayout) vi.findViewById(R.id.contact_info_phone_layout);
					
					final String phoneNumber = oneNumber.get("number");
					String phoneType = oneNumber.get("type");
										
					TextView phoneNumberText = (TextView)vi.findViewById(R.id.contact_info_row_phone_number);
					phoneNumberText.setText(phoneNumber);
					TextView typeText = (TextView)vi.findViewById(R.id.contact_info_row_phone_type);
					typeText.setText(phoneType.toLowerCase());

					ImageView smsImageView = (ImageView)vi.findViewById(R.id.contact_info_row_phone_sms_icon);
					// The number is stored on the icon so sendSms(View) can read it back from the
					// view's tag.
					smsImageView.setTag(phoneNumber);
					
					RelativeLayout smsLayout = (RelativeLayout) vi.findViewById(R.id.contact_info_phone_sms_layout);
					// The SMS area and the whole row get separate listeners, so a tap on the SMS
					// area sends a message instead of calling; both capture the final phoneNumber.
					smsLayout.setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							sendSms(phoneNumber);
						}
					});
					
					phoneLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							makeAPhoneCall(phoneNumber);
						}
					});
					
					mPhoneView.addView(vi);
				}
				mPhoneSection.setVisibility(View.VISIBLE);
			}
			
			// Lookup the email address signal strengths
			List<Integer> emailSignalStrengths = getEmailAddressSignalStrengths();

			if (mContact.getEmails()!=null&&mContact.getEmails().size()>0)
			{
				// Email addresses
				for(int i=0;i<mContact.getEmails().size();i++)
				{
					hasContactDetails = true;
					View vi=inflater.inflate(R.layout.contact_info_row_email, null);
					final String emailAddress =mContact.getEmails().get(i);
					((TextView)vi.findViewById(R.id.contact_info_row_email_address)).setText(emailAddress);
					// If there are fewer scores than emails, the extra rows keep the layout's
					// default icon and the gap is logged.
					if (emailSignalStrengths.size() > i) {
						// Set the signal strength icon
						ImageView signalStrengthImage = (ImageView)vi.findViewById(R.id.contact_info_row_email_signal_strength);
						signalStrengthImage.setImageResource(getResourceIdForSignalStrength(emailSignalStrengths.get(i)));
					}
					else {
						LogUtil.logMessage(RelationshipHistoryActivity.class, "ERROR: Could not find signal strength for email address number " + i);
					}
					
					vi.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							composeAnEmail(emailAddress);
						}
					});
					
					mEmailView.addView(vi);
				}
				mEmailSection.setVisibility(View.VISIBLE);
			}
			
			if(!hasContactDetails){
				mNoContactDetailsSection.setVisibility(View.VISIBLE);
				// If no aggregated profile is found, mSocialDetailsText keeps whatever visibility
				// it had before.
				AggregatedGenericProfile theProfile = SyncController.getAggregatedProfileById(mGuid);
				if(theProfile!=null){
					GenericProfileDTO facebookProfile = theProfile.getProfileByType("facebook");
					if(facebookProfile!=null){
						String socialIdStr = facebookProfile.getProperty("x:Uid");
						mSocialDetailsText.setText("facebook: " + socialIdStr);
						mSocialDetailsText.setVisibility(View.VISIBLE);
					}else{
						mSocialDetailsText.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				mNoContactDetailsSection.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns one level per score, in the same order. Example: scores [0.5, 2.0, 1.0] give max
	 * 2.0, so the levels are 2, 8 and 4.
	 */
	private List<Integer> getEmailAddressSignalStrengths() {
		// Normalize the scores against the highest one (at least 1.0) onto a 0..8 scale
		List<Float> emailScores = mContact.getEmailScores();
		// Starting at 1.0 stops low scores from being stretched: a single score of 0.2 gives level
		// 1, not 8.
		Float maxScore = 1.0f;
		for (Float score : emailScores) {
			maxScore = Math.max(maxScore, score);
		}
		
		List<Integer> signalStrengths = new ArrayList<Integer>();
		
		for (Float score : emailScores) {
			// The cast truncates, so 0.99 of the max gives 7.92 and then 7; only a score equal to
			// the max reaches 8. A negative score gives a negative level, which falls to the
			// default case below.
			int strength = (int)((score / maxScore) * 8.0f);
			signalStrengths.add(strength);
		}
		
		return signalStrengths;
	}

	/**
	 * Maps levels 0 to 8 to their drawables; any other value is logged and shown as level 0.
	 */
	private int getResourceIdForSignalStrength(int signalStrength) {
		int resourceId;
		
		switch (signalStrength) {
		case 0:
			resourceId = R.drawable.relationship_strength_0;
			break;
			
		case 1:
			resourceId = R.drawable.relationship_strength_1;
			break;
			
		case 2:
			resourceId = R.drawable.relationship_strength_2;
			break;
			
		case 3:
			resourceId = R.drawable.relationship_strength_3;
			break;
			
		case 4:
			resourceId = R.drawable.relationship_strength_4;
			break;
				
		case 5:
			resourceId = R.drawable.relationship_strength_5;
			break;
			
		case 6:
			resourceId = R.drawable.relationship_strength_6;
			break;		
			
		case 7:
			resourceId = R.drawable.relationship_strength_7;
			break;
			
		case 8:
			resourceId = R.drawable.relationship_strength_8;
			break;
			
		default:
			LogUtil.logMessage(RelationshipHistoryActivity.class, "Invalid signal strength: " + signalStrength);
			resourceId = R.drawable.relationship_strength_0;
			break;
		}
		
		return resourceId;
	}
	
	/**
	 * ACTION_CALL dials at once instead of opening the dialer. A failure to start it, such as a
	 * missing permission or no handler, is logged and does not crash the activity.
	 */
	public void makeAPhoneCall(String number){
		try {
	            Intent intent = new Intent(Intent.ACTION_CALL);
	            intent.setData(Uri.parse("tel:"+number));
	            startActivity(intent);
	    } catch (Exception e) {
	            Log.e("Elterix", "Failed to invoke call", e);
	    }
	}
	
	public void composeAnEmail(String emailAddress){
		// Both a send-to intent and a send intent for the address are given to the chooser, so the
		// user can pick among apps that handle either form.
		Intent sendToIntent = IntentUtil.createSendToEmailIntent(emailAddress);
		Intent sendIntent = IntentUtil.createSendEmailIntent(emailAddress);
		IntentUtil.createActivityChooser(this, getPackageManager(), emailAddress, sendToIntent, sendIntent, null, 2).show();
	}
	
	/**
	 * Reads the number from the tag set on the SMS icon and opens an sms: URI with ACTION_VIEW.
	 */
	public void sendSms(View v){
		String number = (String) v.getTag();
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);			
		sendIntent.setData(Uri.parse("sms:"+number));
		startActivity(sendIntent);
	}
	
	/**
	 * Called from the SMS listener on each phone row.
	 */
	public void sendSms(String phoneNumber) {
		startActivity(IntentUtil.createSmsComposeIntent(phoneNumber));
	}
	
	/**
	 * Option menu handling
	 */
	
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
	   	// The shared menu is built first; the group visibility below then tailors it to this
	   	// screen.
	   	UIUtils.onCreateOptionsMenu(this, menu);

		// Don't need the Refresh button
		menu.setGroupVisible(R.id.refresh_group, false);
		menu.setGroupVisible(R.id.reload_group, false);
		menu.setGroupVisible(R.id.edit_group, true);
		menu.setGroupVisible(R.id.common_group, true);
		menu.setGroupVisible(R.id.update_group, true);
		
		menu.setGroupVisible(R.id.native_addressbook__group, false);		
	   	
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean consumed = false;
	   	if (item.getItemId()==R.id.edit_contact){
	    	Uri uri = Uri.parse("guid://" + mContact.getGuid());
	   		Intent editIntent = new Intent(Intent.ACTION_EDIT, uri);
	   		startActivity(editIntent);
	   		consumed = true;
	    }
	   	else {
	   	    // Every item except edit is passed on to the shared menu handler, which decides
	   	    // whether it was consumed.
	   	    consumed = UIUtils.onOptionsItemSelected(this, item);
	   	}
	   	return consumed;
	}

}
