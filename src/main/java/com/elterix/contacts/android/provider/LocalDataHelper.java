/*
 * Static helpers over the ContactDatabaseAdapter singleton: each one gets the adapter with
 * getInstance(context), runs a contact query, and either returns the Cursor or reads it into
 * ContactDTO objects. Methods that take an Activity and return a Cursor pass any non-null result
 * to startManagingCursor, so the activity controls that cursor's lifecycle. Methods that return
 * DTOs close their own cursor in a finally block. The remaining helpers read the guid and _id of
 * the current row, copy a row into a MatrixCursor, and pick random contact guids from a cursor
 * without repeating a row.
 */
package com.elterix.contacts.android.provider;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;

import com.elterix.contacts.android.util.AppInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class LocalDataHelper
{
    /**
     * PHONE_NUMBER_KEY has the same text as the "number" key that SmsProvider reads from each map
     * in ContactDTO.getPhoneNumbers().
     */
    public static final String ID_KEY = "id";
    public static final String PHONE_NUMBER_KEY = "number";
    public static final String PHONE_TYPE_KEY = "type";
    public static final String SMTP_KEY = "smtp";
    public static final String SOURCE_KEY = "source";

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private LocalDataHelper()
    {
    }

    /**
     * Forwards to the adapter returned by getInstance; pair each registration with
     * unregisterContentObserver below, which reaches the adapter the same way.
     */
    public static void registerContentObserver(Activity activity, ContentObserver observer)
    {
        ContactDatabaseAdapter.getInstance(activity).registerContentObserver(observer);
    }

    public static void unregisterContentObserver(Activity activity, ContentObserver observer)
    {
        ContactDatabaseAdapter.getInstance(activity).unregisterContentObserver(observer);
    }

    /**
     * Reads the current row only and returns null when the cursor has no guid column (index -1) or
     * the stored value is SQL NULL.
     */
    public static String getContactGuidFromCursor(Cursor c)
    {
        String result = null;
        int guidIndex = c.getColumnIndex("guid");

        if(guidIndex > -1 && c != null && c.isNull(guidIndex) == false)
        {
            result = c.getString(guidIndex);
        }
        return result;
    }
    
    /**
     * Same lookup as the guid reader, but for the _id column; getRandomContactsInRange uses this
     * row id to tell rows apart.
     */
    public static String getContactRowIdFromCursor(Cursor c)
    {
        String result = null;
        int rowIdIndex = c.getColumnIndex("_id");

        if(rowIdIndex > -1 && c != null && c.isNull(rowIdIndex) == false)
        {
            result = c.getString(rowIdIndex);
        }
        return result;
    }

    /**
     * Appends one row to newCursor, built from the current row of currentCursor. Values go in
     * currentCursor's column order, so newCursor must have been created with columns in that same
     * order or the values land under the wrong names.
     */
    public static void createCursorFromContactList(MatrixCursor newCursor, Cursor currentCursor)
    {
        MatrixCursor.RowBuilder builder = newCursor.newRow();

        String[] cols = currentCursor.getColumnNames();
        for(String col : cols)
        {
            int columnIndex = currentCursor.getColumnIndex(col);

            if(columnIndex > -1)
            {
                // The score column is copied as a double so it stays numeric in the new row; every
                // other column is copied as a string.
                if(col.equals("score"))
                {
                    builder.add(currentCursor.getDouble(columnIndex));
                }
                else
                {
                    builder.add(currentCursor.getString(columnIndex));
                }
            }
        }
    }

    public static void insertContactDTO(Context context, ContactDTO contactDTO)
    {
        throw new UnsupportedOperationException();
    }

    public static void insertContactDTOList(Context context, List<ContactDTO> contactDTO)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Limit and offset pass through unchanged as strings, with null for excluded guids and the
     * adapter's mColumnMap as the column mapping.
     */
    public static Cursor searchContactData(Context context, String[] projection, String selection, String limit, String offset)
    {
        ContactDatabaseAdapter dbAdapter = ContactDatabaseAdapter.getInstance(context);
        
        return dbAdapter.getContactMatches(
        		selection, 
        		ContactDatabaseAdapter.mColumnMap, 
        		projection, 
        		limit, 
        		offset, 
        		null);
    }

    public static Cursor searchAndManageContactData(Activity activity, String[] projection, String selection, String limit, String offset)
    {
        // Same query as searchContactData, but a non-null result is handed to the activity to
        // manage.
        Cursor cursor = searchContactData(activity, projection, selection, limit, offset);

        if(cursor != null && activity != null)
        {
            activity.startManagingCursor(cursor);
        }

        return cursor;
    }
    
    public static Cursor searchContactDataExcludingGuids(Context context, String[] projection, String selection, int resultLimit, int resultOffset, String[] excludedGuids)
    {
        ContactDatabaseAdapter dbAdapter = ContactDatabaseAdapter.getInstance(context);
        
        // Only positive limit and offset values are turned into strings, and anything else is
        // passed as null: for example, resultLimit 20 becomes "20", while 0 or -1 becomes null.
        return dbAdapter.getContactMatches(
        		selection, 
        		ContactDatabaseAdapter.mColumnMap, 
        		projection, 
        		(resultLimit > 0) ? "" + resultLimit : null, 
        		(resultOffset > 0) ? "" + resultOffset : null, 
            	excludedGuids);
        
    }
    
    public static Cursor searchContactDataExcludingGuidsAndManageCursor(Activity activity, String[] projection, String selection, int resultLimit, int resultOffset, String[] excludedGuids)
    {
    	 Cursor cursor = searchContactDataExcludingGuids(activity, projection, selection, resultLimit, resultOffset, excludedGuids);

        if(cursor != null && activity != null)
        {
            activity.startManagingCursor(cursor);
        }

        return cursor;
    }
    

	/**
	 * Looks up contacts by a list of guids using mColumnMap. getContactListByIdsForPics runs the
	 * same lookup with mPicColumnMap.
	 */
	public static Cursor getContactListByIds(Activity activity, List<String> contactGuids)
    {
        Cursor cursor =
                ContactDatabaseAdapter.getInstance(activity).getContactListByGuid(
                contactGuids,
                ContactDatabaseAdapter.mColumnMap, null);

        if(cursor != null && activity != null)
        {
            activity.startManagingCursor(cursor);
        }

        return cursor;
    }

    public static Cursor getContactListByIdsForPics(Activity activity, List<String> contactGuids)
    {
        Cursor cursor = ContactDatabaseAdapter.getInstance(activity).getContactListByGuid(contactGuids, ContactDatabaseAdapter.mPicColumnMap, null);
        if(cursor != null && activity != null)
        {
            activity.startManagingCursor(cursor);
        }

        return cursor;
    }

    /**
     * Forwards the hasPic, includeUnknown and limit arguments to the adapter together with
     * mPicColumnMap.
     */
    public static Cursor getContactWithPics(Activity activity, boolean hasPic, boolean includeUnknown, String limit)
    {
        Cursor cursor =
                ContactDatabaseAdapter.getInstance(activity).getContactWithPics(ContactDatabaseAdapter.mPicColumnMap, null, hasPic, includeUnknown, limit);

        if(cursor != null && activity != null)
        {
            activity.startManagingCursor(cursor);
        }

        return cursor;
    }

    public static Cursor getContactWithUnknownPics(Activity activity)
    {
        Cursor cursor = ContactDatabaseAdapter.getInstance(activity).getContactWithUnknownPics(ContactDatabaseAdapter.mPicColumnMap, null);
        if(cursor != null && activity != null)
        {
            activity.startManagingCursor(cursor);
        }

        return cursor;
    }

    public static int getContactCount(Activity activity)
    {
        return ContactDatabaseAdapter.getInstance(activity).getContactCount();
    }

    public static void markContactHasPic(Context context, String contactGuid, boolean hasPic)
    {
        ContactDatabaseAdapter.getInstance(context).markContactHasPic(contactGuid, hasPic);
    }

    /**
     * Returns null without querying when the list is null or empty; otherwise it copies the list
     * into an array and uses the array overload.
     */
    public static Cursor getContactListBySmtpAddress(Context context, List<String> smtpAddresses)
    {
        Cursor contacts = null;

        if(smtpAddresses != null && smtpAddresses.size() > 0)
        {
            String[] addressList = new String[smtpAddresses.size()];

            smtpAddresses.toArray(addressList);

            contacts = getContactListBySmtpAddress(context, addressList);
        }

        return contacts;
    }

    public static Cursor getContactListBySmtpAddress(Context context, String[] smtpAddresses)
    {
        Cursor result = null;
        // A null context yields null instead of a query.
        if(context != null)
        {
            result = ContactDatabaseAdapter.getInstance(context).getContactListBySmtpAddress(smtpAddresses, ContactDatabaseAdapter.mColumnMap, null);
        }
        return result;
    }

    /**
     * Reads every row into a ContactDTO in cursor order. The result is an empty list when the
     * adapter returns no cursor, and the cursor is closed even if fromCursor throws.
     */
    public static List<ContactDTO> getContactListByBaseRowId(Activity activity, List<String> contactRowIds)
    {
        List<ContactDTO> contactDTO = new ArrayList<ContactDTO>();
        Cursor contactListCursor = null;

        try
        {
            contactListCursor =
                ContactDatabaseAdapter.getInstance(activity).getContactListByRowId(
                    contactRowIds,
                    ContactDatabaseAdapter.mPicColumnMapWithname,
                    null);

            if (contactListCursor != null)
            {
                contactListCursor.moveToFirst();

                // moveToFirst on an empty cursor leaves it after the last row, so the loop body
                // never runs and no DTO is built.
                while (contactListCursor.isAfterLast() == false)
                {
                    ContactDTO contact = ContactDTO.fromCursor(contactListCursor);

                    contactDTO.add(contact);

                    contactListCursor.moveToNext();
                }
            }
        }
        finally
        {
            if(contactListCursor != null)
            {
                contactListCursor.close();
            }
        }
        return contactDTO;
    }

    public static ContactDTO getMeContact(Context context)
    {
        ContactDTO result = null;
        // AppInfo.getUserAccounts gives a comma-separated list of the user's accounts, which is
        // split and matched against contact smtp addresses.
        String selfAccountName = AppInfo.getUserAccounts();

        if(selfAccountName != null && selfAccountName.length() > 0)
        {
            String[] smtpAddresses = selfAccountName.split(",");

            if (smtpAddresses != null && smtpAddresses.length > 0)
            {
                for (int i = 0; i < smtpAddresses.length; i++)
                {
                    // Trimming removes the space left after each comma: for example, "a, b" splits
                    // into "a" and " b", and the second becomes "b" so it can match a stored
                    // address.
                    smtpAddresses[i] = smtpAddresses[i].trim();
                }

                Cursor cursor = null;

                try
                {
                    cursor =
                        ContactDatabaseAdapter.getInstance(context).getContactListBySmtpAddress(
                                smtpAddresses,
                                ContactDatabaseAdapter.mColumnMap,
                                null);

                    if (cursor != null)
                    {
                        cursor.moveToFirst();

                        // Only the first matching row is used, even when several accounts match
                        // contacts.
                        if (cursor.isAfterLast() == false)
                        {
                            result = ContactDTO.fromCursor(cursor);
                        }
                    }
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the first row for the guid as a DTO, or null when there is no cursor or no row. The
     * cursor is always closed.
     */
    public static ContactDTO getContactByGuid(Context context, String contactGUID)
    {
        Cursor cursor = null;
        ContactDTO dto = null;

        try
        {
            cursor =
                ContactDatabaseAdapter.getInstance(context).getContactByGuid(
                    contactGUID,
                    ContactDatabaseAdapter.mColumnMap,
                    null);

            if (cursor != null)
            {
                cursor.moveToFirst();

                if (cursor.isAfterLast() == false)
                {
                    dto = ContactDTO.fromCursor(cursor);
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return dto;
    }

    public static ContactDTO getContactBySmtp(Context context, String smtp)
    {
        ContactDTO dto = null;

        if(context != null && smtp != null && smtp.length() > 0)
        {
            Cursor cursor = null;

            // The query runs outside the try block, so only errors raised while reading the row
            // are caught below.
            cursor = getContactListBySmtpAddress(context,  new String[] { smtp });

            try
            {
                if (cursor != null)
                {
                    cursor.moveToFirst();

                    if (cursor.isAfterLast() == false)
                    {
                        dto = ContactDTO.fromCursor(cursor);
                    }
                }
            }
            catch (Exception ex)
            {
                // A failure while reading the row is logged and turned into a null result instead
                // of being thrown.
                Log.e("Elterix", "Exception fetching contact by smtp", ex);

                dto = null;
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        return dto;
    }

    /**
     * Same first-row-or-null pattern as getContactByGuid, using the adapter's rank query.
     */
    public static ContactDTO getContactByRank(Context context, int rank)
    {
        Cursor cursor = null;
        ContactDTO dto = null;

        try
        {
            cursor =
                ContactDatabaseAdapter.getInstance(context).getContactByRank(rank);

            if (cursor != null)
            {
                cursor.moveToFirst();

                if (cursor.isAfterLast() == false)
                {
                    dto = ContactDTO.fromCursor(cursor);
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return dto;
    }

	/**
	 * Returns up to result_count guids taken from randomly chosen rows of c. No row id is picked
	 * twice, and none already in already_considered is picked. When the cursor is null, closed, or
	 * has no more rows than already_considered holds, the result is an empty list.
	 */
	public static List<String> getRandomContactsInRange(
    		int startPosition, 
    		int endPosition, 
    		int result_count,
    		Random randomGenerator, 
    		HashSet<String> already_considered,
    		Cursor c) 
	{
		List<String> results = new ArrayList<String>();
		int pickCount = 0;
		HashSet<String> itemsAlradyConsidered = new HashSet<String>();
		String currentContactRowId = null;
		String currentGuid = null;
		int randRowCount = 0;
		
		// Random positions are drawn from 0 up to randRowCount - 1: for example, startPosition 5
		// and endPosition 15 give positions 0 to 9.
		randRowCount = endPosition - startPosition;

		if(c != null && c.isClosed() == false && c.getCount() > already_considered.size())
		{
			// Caps the picks at the rows not yet considered: for example, 10 rows with 3 already
			// considered allow 7 picks, so result_count 5 yields 5 and result_count 10 yields 7.
			pickCount = Math.min(c.getCount() - already_considered.size(), result_count);
			
			for(int i = 0; i < pickCount; i++)
			{
				// Redraws until the row id is in neither the caller's already_considered set nor
				// the ids picked during this call. already_considered is only read here, never
				// changed.
				do 
				{
					int randInt = randomGenerator.nextInt(randRowCount);
					
					if(c.moveToPosition(randInt) == false)
					{
						break;
					}
					
					currentContactRowId = getContactRowIdFromCursor(c);
					currentGuid = getContactGuidFromCursor(c);
					
				} while(already_considered.contains(currentContactRowId) ||
						itemsAlradyConsidered.contains(currentContactRowId)); 
				
				itemsAlradyConsidered.add(currentContactRowId);
				
				// Uniqueness is checked on the _id row id, while the value returned to the caller
				// is that row's guid.
				results.add(currentGuid);
			}	
		}
		
		return results;		
    }
}
