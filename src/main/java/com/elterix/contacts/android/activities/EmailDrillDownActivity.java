/*
 * Shows one email from a contact's message feed, together with the people on it who exist as local
 * contacts. The intent URI carries the contact GUID as its host and the email GUID as its path.
 * onCreate fetches that contact's messages through SyncController and finds the matching item. It
 * fills the subject line and the day header, then builds the participant list from the sender, To
 * and Cc fields. RecipientAdapter draws each participant row and stores the contact GUID and
 * ContactDTO on the row's views, and onListItemClick and onContactClick read those tags back to
 * open a contact view or a QuickAction.
 */
package com.elterix.contacts.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.ContactSearchProvider;
import com.elterix.contacts.android.provider.LocalDataHelper;
import com.elterix.contacts.android.service.RequestStatus;
import com.elterix.contacts.android.service.SyncController;
import com.elterix.contacts.android.service.ElterixCloudEmail;
import com.elterix.contacts.android.util.InsertableAdapterExtender;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class EmailDrillDownActivity extends BaseDrillDownActivity {
	
    /**
     * One participant row: a matched local contact, the name and address as written in the email,
     * and the role they had in it. mContact is never null here, because onCreate only builds a
     * Recipient after a non-null contact lookup, so getGuid can call it directly.
     */
    private static class Recipient {
    	
    	private final ContactDTO mContact;
    	private final ElterixCloudEmail.NameAndSmtp mNameAndSmtp;
    	private final RecipientType mType;
    	
    	public Recipient(ContactDTO contact, ElterixCloudEmail.NameAndSmtp nameAndSmtp, RecipientType type) {
    		mContact = contact;
    		mNameAndSmtp = nameAndSmtp;
    		mType = type;
    	}
    	
    	public String getName() {
    		return mNameAndSmtp != null ? mNameAndSmtp.getName() : null;
    	}

    	public String getSmtp() {
    		return mNameAndSmtp != null ? mNameAndSmtp.getSmtp() : null;
    	}

    	public String getGuid() {
    		return mContact.getGuid();
    	}
    	
    	public ContactDTO getContact() {
    		return mContact;
    	}
    	
    	public RecipientType getType() {
    		return mType;
    	}
    	
    	public enum RecipientType {
    		TO, CC, FROM
    	}
    }	
    
    /**
     * Caches a row's child views so recycled rows skip findViewById; guid is the contact GUID that
     * onListItemClick uses to open the contact.
     */
    private static class ResultViewHolder {
		TextView name;
		ImageView image;
		TextView email;
		String guid;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
    	
    	Intent intent = getIntent();
		
        Uri uri = intent.getData();
        String contactGuid = uri.getHost();
        String emailGuid = uri.getPath();
        // Uri.getPath keeps the leading slash, so a URI path of "/abc" becomes "abc" before it is
        // compared with the item GUIDs.
        if (emailGuid.startsWith("/")) {
        	emailGuid = emailGuid.substring(1);
        }
        
        String subject;
        long beginTime;
        
        RequestStatus requestStatus = new RequestStatus();
        
        ElterixCloudEmail emailFeed = SyncController.initInstance((Elterix)getApplication()).fetchMessagesForContact(contactGuid, false, requestStatus);
		ElterixCloudEmail.EmailItem email = null;
        if (emailFeed != null) {
            // Linear scan of the contact's feed; the first item whose GUID matches wins.
            for(ElterixCloudEmail.EmailItem emailItem : emailFeed.getList()){
            	if (emailGuid.equals(emailItem.getGUID())) {
            		email = emailItem;
            		break;
            	}
            }
        }
        
        // With no feed or no matching email, the method returns right after super.onCreate,
        // leaving the title, header and list unset.
        if (email == null) {
        	return;
        } else {
        	subject = email.getTitle();

    		// A null or zero-length subject falls back to the placeholder text.
    		if (subject == null || subject.length() == 0) {
    			subject = "(No Subject)";
    		}
  		
    		getmLineTop().setText(subject);
        	beginTime = email.getDateLong();
        	
	        Calendar todayCal = Calendar.getInstance();
	        int todayDate = todayCal.get(Calendar.DAY_OF_MONTH);
	        int todayMonth = todayCal.get(Calendar.MONTH);
	        int todayYear = todayCal.get(Calendar.YEAR);
	        
	        Calendar entryCal = Calendar.getInstance();
	        entryCal.setTimeInMillis(beginTime);
	        
	        SimpleDateFormat formatter = new SimpleDateFormat("EEE");
    	    View header = getLayoutInflater().inflate(R.layout.calendar_drilldown_header, getmHeaderLabelLayout(), true);
    	    TextView headerSmall = (TextView) header.findViewById(R.id.header_label_small);
    	    TextView headerBig = (TextView) header.findViewById(R.id.header_label_big);
    	    // Day, month and year must all match, since the day of month alone would also match
    	    // the same date in another month. A same-day email shows "Today"; otherwise the
    	    // pattern "EEE" gives the short weekday name.
    	    if (entryCal.get(Calendar.DAY_OF_MONTH) == todayDate && entryCal.get(Calendar.MONTH) == todayMonth && todayYear == entryCal.get(Calendar.YEAR)) {
    	    	headerSmall.setText("Today");
    	    } else {
    	    	headerSmall.setText(formatter.format(entryCal.getTime()));
    	    }

    	    // The same formatter is reused with pattern "d", so the big label shows the unpadded
    	    // day of month, for example 7 rather than 07.
    	    formatter.applyPattern("d");
    	    headerBig.setText(formatter.format(entryCal.getTime()));
    		
    	    // Row order is sender first, then To, then Cc. Addresses with no matching local
    	    // contact are left out, and an address that appears in several fields produces one row
    	    // per field.
    	    List<Recipient> emailRecipients = new LinkedList<Recipient>();
    	    
    	    ElterixCloudEmail.NameAndSmtp sender = email.getSender();
    	    
    	    // A sender without an SMTP address is skipped, because the local lookup is done by
    	    // address.
    	    if (sender != null && sender.getSmtp() != null) {
    	    	ContactDTO contactBySmtp = LocalDataHelper.getContactBySmtp(this, sender.getSmtp());
			
				if (contactBySmtp != null) {
					emailRecipients.add(new Recipient(contactBySmtp, sender, Recipient.RecipientType.FROM));
				}
    	    }
    	    
    	    if (email.getToRecipients() != null) {
    	    	for (ElterixCloudEmail.NameAndSmtp recipient : email.getToRecipients()) {
    	    		ContactDTO contactBySmtp = LocalDataHelper.getContactBySmtp(this, recipient.getSmtp());
    			
    	    		if (contactBySmtp != null) {
    	    			emailRecipients.add(new Recipient(contactBySmtp, recipient, Recipient.RecipientType.TO));
    	    		}
    	    	}
    	    }
    	    
    	    if (email.getCcRecipients() != null) {	    	    
    	    	for (ElterixCloudEmail.NameAndSmtp recipient : email.getCcRecipients()) {
    	    		ContactDTO contactBySmtp = LocalDataHelper.getContactBySmtp(this, recipient.getSmtp());
    	    		
    	    		if (contactBySmtp != null) {
    	    			emailRecipients.add(new Recipient(contactBySmtp, recipient, Recipient.RecipientType.CC));
    	    		}	
    	    	}
    	    }
	
    		// The list view gets the InsertableAdapterExtender wrapper rather than
    		// RecipientAdapter itself.
    		RecipientAdapter adapter = new RecipientAdapter(this, R.layout.result, emailRecipients);
    		InsertableAdapterExtender theRealAdapter = new InsertableAdapterExtender(adapter);
    		ListView listView = getListView();
    	
    		View headerView = createDaysHeaderView("Participants");
    		// The header is passed as non-selectable, so its position in the list never reaches
    		// onListItemClick. It is added before setListAdapter, which older platform versions
    		// require.
    		listView.addHeaderView(headerView, null, false);
    		setListAdapter(theRealAdapter);
        }   
    }
    
	private View createDaysHeaderView(String dayStr) {
		// Inflated against the list view for its layout parameters but not attached, because the
		// list attaches header views itself.
		View view = getLayoutInflater().inflate(R.layout.calendar_row_header, getListView(), false);
	    TextView txt = (TextView) view.findViewById(R.id.text); 
	    txt.setText(dayStr);
	    return view;
	 }
    
    
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Only participant rows are clickable, and getView tags each of them with a
		// ResultViewHolder, so the cast holds. Using the tag avoids any position arithmetic around
		// the header row.
		ResultViewHolder viewHolder = (ResultViewHolder)v.getTag();
		Uri uri = Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, viewHolder.guid);
		Intent intent = new Intent(this, ElterixContactView.class);
		intent.setData(uri);
		startActivity(intent);
	}

    @Override
	public void onContactClick(View v) {
    	// The ContactDTO comes from the image tag that getView sets. The QuickAction is shown only
    	// when it offers at least one action.
    	ImageView imageView = (ImageView)v.findViewById(R.id.image);

    	if (imageView != null) {
	    	ContactDTO contact = (ContactDTO)imageView.getTag();
	        if (contact != null)
	        {
	            QuickAction qa = new QuickAction(this.getApplication(), v, contact);
	            
	            if (qa.getNumActions() > 0) {
	            	qa.show();
	            }
	        } 
    	}
	}

	private class RecipientAdapter extends ArrayAdapter<Recipient> {

		/**
		 * Shared loader obtained once per adapter and used by every row to fetch contact images by
		 * GUID.
		 */
		public ElterixCloudPooledImageLoader imageLoader;
		
		public RecipientAdapter(Context context, int textViewResourceId, List<Recipient> objects) {
			super(context, textViewResourceId, objects);
			imageLoader = ElterixCloudPooledImageLoader.getInstance(context);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			ResultViewHolder viewHolder = null;
			
			// A new row is inflated only when no recycled view is given. The endpoints indicator
			// is made INVISIBLE rather than GONE, so it still takes up its space in the row.
			if (view == null) {
				LayoutInflater vi = getLayoutInflater();
				view = vi.inflate(R.layout.result, null);
				viewHolder = new ResultViewHolder();
				viewHolder.name = (TextView)view.findViewById(R.id.text);
				viewHolder.email = (TextView) view.findViewById(R.id.title);
		        viewHolder.image = (ImageView) view.findViewById(R.id.image);
		        LinearLayout endpoints_indicator = (LinearLayout) view.findViewById(R.id.endpoints_indicator);
		        endpoints_indicator.setVisibility(View.INVISIBLE);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ResultViewHolder)convertView.getTag();
			}

			Recipient recipient = getItem(position);
			if (recipient != null) {

	        	CharSequence name = recipient.getName();
	        	
	        	// The sender's name gets a grey "(SENDER)" suffix; TextUtils.concat keeps the HTML
	        	// colour span in the result.
	        	if (recipient.getType() == Recipient.RecipientType.FROM) {
	        		name = TextUtils.concat(name, "   ", Html.fromHtml("<font color=#aaaaaa>(SENDER)</font>"));
	        	}
	        	
				viewHolder.name.setText(name);
				viewHolder.email.setText(recipient.getSmtp());
				this.imageLoader.displayImageByContactId(recipient.getGuid(), viewHolder.image, false, false);

				// Both tags are refreshed on every bind, because a recycled row may still hold
				// another participant's values.
				viewHolder.guid = recipient.getGuid();
				viewHolder.image.setTag(recipient.getContact());
				
			} else {
				Log.e("Elterix", "Empty contact");
			}
			
			return view;
		}
			
	}
	
}
