/*
 * Reads the device contacts provider to show contact, phone and email counts, and uploads the
 * contacts to the cloud service. onCreate immediately starts NativeAddressBookScanningTask. Its
 * background step counts non-deleted raw contacts and their phone and email rows into three
 * instance counters, and its onPostExecute writes them to the text views. The sync button starts
 * PostAddressBookTask, which builds an ElterixNativeAddressBook through getContactInfo, posts its
 * contact blob, and shows a success or failure alert. The two query helpers for phones and emails
 * append display entries to a list the caller supplies.
 */
package com.elterix.contacts.android.activities.addressbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.util.AbstractWebServiceV3;
import com.elterix.contacts.android.util.FormatUtils;
import com.elterix.contacts.android.util.UIUtils;
import com.elterix.contacts.xobnicloud.NativeAddressBookService;

import java.util.List;

import org.json.JSONException;

public class NativeAddressBookActivity extends Activity {

	/**
	 * Written by the scanning task's background thread and read in its onPostExecute on the UI
	 * thread.
	 */
	private int contactCounter = 0;
	private int phoneCounter = 0;
	private int emailCounter = 0;
	public TextView contactCountText, phoneCountText, emailCountText;
	private Button syncButton;
	private String contactBlob;
	private ElterixNativeAddressBook elterixAddressBook = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.native_addressbook_activity);
		
		contactCountText = (TextView)findViewById(R.id.addressbook_contact_count);
    	phoneCountText = (TextView)findViewById(R.id.addressbook_phone_count);
    	emailCountText = (TextView)findViewById(R.id.addressbook_email_count);
    	
    	syncButton = (Button) findViewById(R.id.syncButton);
		// Each tap creates a new upload task, because an AsyncTask instance can execute only once.
		syncButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				try {
					
					new PostAddressBookTask().execute();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// The scan starts as soon as the screen is created, and the progress dialog covers it.
		new NativeAddressBookScanningTask().execute();
	}

	
	/**
	 * Builds the address book and discards it; any exception is only printed.
	 */
	public void initStructure()
	{
		try {
			
			getContactInfo();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void queryAllRawContacts() {
		// Run query
		
		contactCounter = 0;
		phoneCounter = 0;
		emailCounter = 0;
		
		
		String[] aQueryProjection = new String[] {
		ContactsContract.RawContacts.CONTACT_ID,
		ContactsContract.RawContacts.DELETED
		};

		// Iterates raw contacts rather than aggregated contacts. Each non-deleted raw contact adds
		// one to contactCounter and runs getContactStats for its contact id. A contact aggregated
		// from two raw contacts therefore counts twice, and so do its phones and emails.
		Cursor rawContacts = getContentResolver().query(
		ContactsContract.RawContacts.CONTENT_URI,
		aQueryProjection,
		null, // all rows
		null, // no selection args
		null // no sorting
		);

		int contactIdColumnIndex = rawContacts
		.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
		int deletedColumnIndex = rawContacts
		.getColumnIndex(ContactsContract.RawContacts.DELETED);

		// Iterate
		
		
		if (rawContacts.moveToFirst()) {
		
			while (rawContacts.isAfterLast() == false) {
		
				int contactId = rawContacts.getInt(contactIdColumnIndex);
				// DELETED equal to 1 marks a raw contact awaiting deletion, and such rows are
				// skipped.
				boolean deleted = (rawContacts.getInt(deletedColumnIndex)==1) ? true : false;
		
				// Consume
		
				if (!deleted) {
					contactCounter++;
					getContactStats(contactId);
				}
		
				rawContacts.moveToNext();
				}
			}

		
		
			System.out.println(")))))))))))))))))))))))))))))))))))))))"+contactCounter);
			System.out.println(")))))))))))))))))))))))))))))))))))))))"+phoneCounter);
			System.out.println(")))))))))))))))))))))))))))))))))))))))"+emailCounter);
			
			rawContacts.close();
		}
	
	
	
	/**
	 * Appends one entry per phone row for the contact, holding the number, the label resource for
	 * its type, and the phone kind string. A contact with no phones adds nothing.
	 */
	public void queryAllPhoneNumbersForContact(int contactId, List<ListViewEntry> content) {
		// Run query

		String[] aQueryProjection = new String[] {
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.TYPE,
			};

			// Run query
			Cursor phone = getContentResolver().query(
			ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
			aQueryProjection,
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
			new String[] { String.valueOf(contactId) },
			null
			);

			if (phone != null) {
			// Get column indizes
			if (phone.moveToFirst()) {
				int contactNumberColumnIndex = phone
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				int contactTypeColumnIndex = phone
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

				// Iterate
				while (phone.isAfterLast() == false) {
				String number = phone.getString(contactNumberColumnIndex);
				int type = phone.getInt(contactTypeColumnIndex);

				content.add(new ListViewEntry(number, ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type),R.string.type_phone));
				phone.moveToNext();
				}
			}

		phone.close();
			}
	}
	
	/**
	 * Same pattern as the phone helper, using Email.DATA for the address and tagging entries with
	 * the email kind string.
	 */
	public void queryAllEmailAddressesForContact(int contactId, List<ListViewEntry> content) {
		// Run query
		String[] aQueryProjection = new String[] {
		ContactsContract.CommonDataKinds.Email.DATA,
		ContactsContract.CommonDataKinds.Email.TYPE,
		};

		Cursor email = getContentResolver().query(
		ContactsContract.CommonDataKinds.Email.CONTENT_URI,
		aQueryProjection,
		ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
		new String[] { String.valueOf(contactId) }, null);

		if (email != null) {
			// Get column indizes
			if (email.moveToFirst()) {
				int contactEmailColumnIndex = email
				.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				int contactTypeColumnIndex = email
				.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);

				// Iterate
				while (email.isAfterLast() == false) {

				String address = email.getString(contactEmailColumnIndex);
				int type = email.getInt(contactTypeColumnIndex);
				content.add(new ListViewEntry(address,ContactsContract.CommonDataKinds.Email.getTypeLabelResource(type),R.string.type_email));
				email.moveToNext();
				}
			}

			email.close();
		}
	}
	
	
	
	/**
	 * Builds one ElterixContact per row of the aggregated Contacts table, holding its id, display
	 * name, timestamp, phones and emails. Postal columns are read, but their values are not
	 * stored.
	 */
	public ElterixNativeAddressBook getContactInfo() throws JSONException{
		ElterixNativeAddressBook addressBook  = new ElterixNativeAddressBook("android");
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null); 
        while (cursor.moveToNext()) 
        { 
        	ElterixContact elterixContact = new ElterixContact();
        	// Time in units of 100 ms.
        	elterixContact.setLocalUpdate(""+(System.currentTimeMillis() / 100));
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            elterixContact.setLocalId(contactId);
            
            String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
            elterixContact.setName(name);
            
                // Get all phone numbers.
                String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)); 
                // Only the provider value "1" counts as having phones; any other string becomes
                // false and skips the phone query.
                hasPhone = hasPhone.equalsIgnoreCase("1") ? "true" : "false";
                if (Boolean.parseBoolean(hasPhone)) 
                { 
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID  + " = " + contactId ,null, null); 
                    while (phones != null && phones.moveToNext()) 
                    { 
                        String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String phoneNumberType;
                        // Only home, mobile and work keep their names; every other phone type, for
                        // example fax, becomes "others".
                        switch (type) { 
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: 
                        	phoneNumberType = "home"; 
                            break; 
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: 
                        	phoneNumberType = "mobile"; 
                            break; 
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: 
                        	phoneNumberType = "work";
                            break; 
                        default:
                        	phoneNumberType = "others";
                        } 
                        
                        elterixContact.AddPhone(phoneNumber, phoneNumberType);
                    } 
                    
                    phones.close();
                }
                
                // Get all email.
                
                Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID  + " = " + contactId, null, null);
                if (emails != null) {
	                while (emails.moveToNext()) 
	                {                                        
	                    String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	                    emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));
	                    // Email.TYPE is the DATA2 column, so this reads the email type integer.
	                    int type = emails.getInt(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));
	                    String emailAddressType;
	                    // Only home and work keep their names; every other email type becomes
	                    // "others".
	                    switch (type) { 
	                    case ContactsContract.CommonDataKinds.Email.TYPE_HOME: 
	                    	emailAddressType = "home"; 
	                        break; 
	                    case ContactsContract.CommonDataKinds.Email.TYPE_WORK: 
	                    	emailAddressType = "work"; 
	                        break;
	                    default: 
	                    	emailAddressType = "others"; 
	                        break;
	                    }
	                    
	                    elterixContact.AddEmail(emailAddress, emailAddressType);
	                } 
	                emails.close();
                }
                
                emails.close();
                	
                // Get all address details
                
                Cursor address = getContentResolver().query(StructuredPostal.CONTENT_URI,null, StructuredPostal.CONTACT_ID + " = " + contactId, null, null);
                if (address != null) {
                	while (address.moveToNext()) 
	                {
	                	// Each postal field is read and its value dropped, so no address reaches
	                	// the contact.
	                	address.getString(address.getColumnIndex(StructuredPostal.POBOX));
	                	address.getString(address.getColumnIndex(StructuredPostal.STREET));
	                	address.getString(address.getColumnIndex(StructuredPostal.CITY));
	                	address.getString(address.getColumnIndex(StructuredPostal.REGION));
	                	address.getString(address.getColumnIndex(StructuredPostal.POSTCODE));
	                	address.getString(address.getColumnIndex(StructuredPostal.COUNTRY));
	                	address.getString(address.getColumnIndex(StructuredPostal.TYPE));
	                
	                }
                	address.close();
                	// The contact joins the address book only inside this branch, that is, only
                	// when the postal query returned a cursor.
                	addressBook.addContact(elterixContact);
                }
                address.close();
                
                
            } 
            
       cursor.close(); 
        
       return addressBook;
    }	
	
	
	
	
	
	/**
	 * Adds the contact's phone-row and email-row counts to the shared counters, but only when the
	 * contact id matches a row in the Contacts table.
	 */
	private void getContactStats(int contactId) {
		// Run query
		
		String[] aQueryProjection = new String[] {
			ContactsContract.Contacts.DISPLAY_NAME, // v5+
			ContactsContract.Contacts.PHOTO_ID,  //v5+	
			};
		
		// Run query
		Cursor contact = getContentResolver().query(
		ContactsContract.Contacts.CONTENT_URI,
		aQueryProjection,
		ContactsContract.Contacts._ID + "=?",
		new String[] { String.valueOf(contactId) },
		null
		);

		if (contact.moveToFirst()) {
			
			

		Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID  + " = " + contactId ,null, null); 
		
		if (phones != null) {
		while (phones.moveToNext()) 
        { 
			phoneCounter++;
        } 
		}
		
		phones.close();
		
		
		Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID  + " = " + contactId, null, null);
		if (emails != null) {
        while (emails.moveToNext()) 
        {                                        
			emailCounter++;
        } 
		}	                
		emails.close();
		
		contact.close();
		}
		contact.close();
	}
	
	
	
	
	
	private class NativeAddressBookScanningTask extends AsyncTask<String, Void, Void> {
		
		/**
		 * Created together with the task, which onCreate constructs on the UI thread.
		 */
		private ProgressDialog dialog = new ProgressDialog(NativeAddressBookActivity.this);
		
		private String error = null;


		
		protected void onPreExecute() {
			dialog.setMessage("Scanning Phone Address Book");
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			
			try {
				queryAllRawContacts();
			} catch(Exception e) {
				System.out.println(e);
				e.printStackTrace();
				error = e.getMessage();
				// Cancelling from the background step makes AsyncTask call onCancelled instead of
				// onPostExecute, so the counters are not displayed. onCancelled only dismisses the
				// dialog.
				this.cancel(true);
			} 
			return null;
		}

		@Override
		protected void onCancelled() {
			dialog.dismiss();
		}

		
		protected void onPostExecute(Void unused) {
			
			// Addressbook counters
			contactCountText.setText(FormatUtils.numberFormat(contactCounter));
			phoneCountText.setText(FormatUtils.numberFormat(phoneCounter));
			emailCountText.setText(FormatUtils.numberFormat(emailCounter));
	    	
			
			dialog.dismiss();
			if (error != null) {
			}
		}
	}
	
	
	
	
	private class PostAddressBookTask extends AsyncTask<String, Void, Void> {

		private ProgressDialog dialog = new ProgressDialog(NativeAddressBookActivity.this);

		private String error = null;
	
		/**
		 * Stays null when the background step throws, which leads onPostExecute to the failure
		 * alert.
		 */
		AbstractWebServiceV3.WebResult result = null;
	
		protected void onPreExecute() {
			dialog.setMessage("Uploading Contacts to Elterix Cloud");
			dialog.show();
		}
	
		@Override
		protected Void doInBackground(String... params) {
			try {
				// getContactInfo runs every provider query here on the background thread, keeping
				// them off the UI thread.
				ElterixNativeAddressBook nativeAddressBook  = getContactInfo();
				System.out.println(nativeAddressBook.getContactBlob());
				
				NativeAddressBookService nativeAddressBookService = new NativeAddressBookService();
				result = nativeAddressBookService.postAddressBook(nativeAddressBook.getContactBlob());
				
				
			} catch (Exception e) {
				System.out.println(e.getMessage());
			    error = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			dialog.dismiss();

			// Success needs a non-null result that reports success. An exception or an
			// unsuccessful response both show the failure alert.
			if (result != null && result.isSuccessful()) {
				UIUtils.showAlertMessage(NativeAddressBookActivity.this, "Addressbook upload", "Addressbook upload to Elterix Cloud completed successfully. Please update contacts",true);
			} else {
				UIUtils.showAlertMessage(NativeAddressBookActivity.this, "Addressbook upload", "Addressbook upload to Elterix Cloud failed. Please try later",true);
			}
			
		}
	}	

		
}
