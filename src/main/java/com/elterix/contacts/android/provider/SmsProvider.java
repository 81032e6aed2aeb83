package com.elterix.contacts.android.provider;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.elterix.contacts.android.activities.Elterix;

import java.util.HashMap;
import java.util.List;

/**
 * Queries SMSes from the app's database, always ordered newest first.
 */
public class SmsProvider {
	private static final String sOrderByMostRecentFirst = "date DESC";
	private final ContactDatabaseAdapter mDatabase;
	
	public SmsProvider(Context context) {
		mContext = context;
		// The database comes from Elterix.sContactDatabase as it is at construction. Contact lookups
		// go through getInstance(mContext) instead.
		mDatabase = Elterix.sContactDatabase;
	}

	/**
	 * @param date Only content <b>after</b> date is queried.
	 * @param maxResults Limits the result set.  0 means unlimited.
	 */
	public Cursor getAllSmses(Activity managingActivity, long date, int maxResults) {
		String selection = null;
		String[] selectionArgs = null;
		// A date of 0 or less means no date filter. The date is bound as an argument, not
		// concatenated into the SQL.
		if (0 < date) {
			selection = "date > ?";
			selectionArgs = new String[]{""+date};
		}
	
		// Query all SMSes.
		Cursor cursor = mDatabase.getSmses(
				selection,
				selectionArgs,
				sOrderByMostRecentFirst,
				(0 < maxResults ? ("" + maxResults) : null));
		
		// Associate a life cycle with the SMS cursor.
		return manageCursor(cursor, managingActivity);
	}
	
	private final Context mContext;
	/**
	 * @param date Only content <b>after</b> date is queried.
	 * @param maxResults Limits the result set.  0 means unlimited.
	 */
	public Cursor getSmsesByContact(Activity managingActivity, String contactGuid, long date, int maxResults) {
		 // Retrieve the phones associated with a contact.
		Cursor contactCursor = ContactDatabaseAdapter.getInstance(mContext).getContactByGuid(contactGuid, ContactDatabaseAdapter.mColumnMap, null);

		ContactDTO dto = null;

		// Any exception while reading the contact yields null, and the cursor is closed either
		// way.
		if(contactCursor != null){
			try {
				contactCursor.moveToFirst();
				dto = ContactDTO.fromCursor(contactCursor);
			}catch(Exception e){
				dto = null;
			}
			finally{
				contactCursor.close();
			}		
		}

		return (dto == null) ? null : getSmsesByContact(managingActivity, dto, date, maxResults);
	}
	
	/**
	 * @param date Only content <b>after</b> date is queried.
	 * @param maxResults Limits the result set.  0 means unlimited.
	 */
	public Cursor getSmsesByContact(Activity managingActivity, ContactDTO dto, long date, int maxResults) {
		// Takes each phone map's "number" entry, the same key as LocalDataHelper.PHONE_NUMBER_KEY.
		// If the contact has no phones the result is null and no query runs.
		String[] phoneNumbers = null;
		if (null != dto) {
			List<HashMap<String, String>> contactPhoneNumberList = dto.getPhoneNumbers();
			if (null != contactPhoneNumberList && 0 < contactPhoneNumberList.size()) {
				phoneNumbers = new String[contactPhoneNumberList.size()];
				for (int i=0; i<phoneNumbers.length; ++i) {
					phoneNumbers[i] = contactPhoneNumberList.get(i).get("number");
				}
			}
		}
		
		return (null == phoneNumbers || 0 == phoneNumbers.length) ?
						null : 
							getSmsesByPhoneNumbers(managingActivity, phoneNumbers, date, maxResults);
	}
	
	/**
	 * @return A {@link Cursor} containing {@link SmsDTO}.
	 * @see SmsDTO#fromCursor(Cursor)
	 * @see SmsProvider#getAllSmses(Activity, long, int)
	 * @param date Only content <b>after</b> date is queried.
	 * @param maxResults Limits the result set.  0 means unlimited.
	 */
	public Cursor getSmsesByPhoneNumbers(Activity managingActivity, String[] phoneNumbers, long date, int maxResults) {
		Cursor result = null;
		
		// Two numbers with date 1000 give "(phone LIKE ? OR phone LIKE ?) AND date > ?" with args
		// [n1, n2, "1000"]. Placeholders bind in order, so the date argument must come last.
		if (null != phoneNumbers && 0 < phoneNumbers.length) {
			StringBuilder selection = new StringBuilder();
			selection.append('(');
			boolean comma = false;
			 // Construct the query string - will take the form of: phone LIKE ? OR phone LIKE ?
			for (int i=0; i<phoneNumbers.length; ++i) {
				if (comma) {
					selection.append(" OR ");
				} else {
					comma = true;
				}
				selection.append("phone LIKE ?");
			}
			selection.append(')');
			
			// Construct the selection args from the phone numbers, optionally appending date.
			String[] selectionArgs;
			if (0 < date) {
				selection.append(" AND date > ?");
				selectionArgs = new String[phoneNumbers.length + 1];
				selectionArgs[selectionArgs.length-1] = ""+date;
			} else {
				selectionArgs = new String[phoneNumbers.length];
			}
			// A leading % lets each LIKE match stored numbers that end in the scrubbed number, such as
			// "+15551234567" for "5551234567".
			for (int i=0; i<phoneNumbers.length; ++i) {
				selectionArgs[i] = "%" + getScrubbedNumber(phoneNumbers[i]);
			}
	
			// Query by phone numbers.
			Cursor cursor = mDatabase.getSmses(
					selection.toString(),
					selectionArgs, 
					sOrderByMostRecentFirst, 
					(0 < maxResults ? ("" + maxResults) : null));
			
			// Associate a life cycle with the SMS cursor.
			result = manageCursor(cursor, managingActivity);
		}
		
		return result;
	}
	
	/**
	 * With a null activity the cursor is returned unmanaged and the caller must close it.
	 */
	private Cursor manageCursor(Cursor cursor, Activity managingActivity) {
		// Associate a life cycle with the SMS cursor.
		if ((null != cursor) && (null != managingActivity)) {
			managingActivity.startManagingCursor(cursor);
		}
		
		return cursor;
	}
	
	/**
	 * Strips parentheses, whitespace, hyphens and plus signs, then one leading 1. For example "+1
	 * (555) 123-4567" becomes "15551234567" and then "5551234567". phoneNumber must be non-null.
	 */
	private String getScrubbedNumber(String phoneNumber) {
	    String result = phoneNumber.replaceAll("[\\(\\)\\s\\-\\+]*", "");
		 
		if (result.startsWith("1")) {
	       result = result.substring(1);
	    }
		
		return result;	
	}
}
