package com.elterix.contacts.android.provider;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import com.elterix.contacts.android.util.AppInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Provide retrieval service for getting call log information
 *
 */
public class CallProvider {
    private final Context mContext;

    public CallProvider(Context context){
        mContext = context;
    }

    /**
     * Retrieves all the calls in the call log.
     * 
     * @param Activity managingActivity
     * @return Cursor pointing to all call log entries
     */
    public Cursor getAllCalls(Activity managingActivity) {
        // No selection, so every call log row; null when the permission is absent or the query
        // throws.
        return query(managingActivity, Calls.CONTENT_URI,null,null,null,null);
    }

    /**
     * Retrieve the calls associated with a particular contact (looked up by GUID).
     * @param Activity managingActivity, to manage the cursor created.
     * @param contactGuid guid of the contact we wish to retrieve the calls for.
     * @return Cursor pointing to call log entries for a specific contact, ordered
     * most recent first.
     */
    public Cursor getCallsWithContact(Activity managingActivity, String contactGuid){
        ContactDTO contact = null;

        ContactDatabaseAdapter adapter = ContactDatabaseAdapter.getInstance(mContext);
        Cursor contactCursor = adapter.getContactByGuid(contactGuid, ContactDatabaseAdapter.mColumnMap, null);
        
        if(contactCursor != null){
            try{ 
                //Transform the cursor to an actual DTO.....
                contactCursor.moveToFirst();
                // Any exception while reading the row is treated as contact not found.
                contact = ContactDTO.fromCursor(contactCursor);
            } catch (Exception e){
                contact = null;
            } finally {
                // The DTO keeps only strings read from the row, so the cursor is closed on every
                // path before the call query runs.
                contactCursor.close();
            }
        }
        
        
        return contact != null ? getCallsWithContact(managingActivity,contact) : null;
    }

    /**
     * Retrieve the calls associated with a particular contact.
     * @param Activity mangingActivity, to manage the cursor created.
     * @param contact the contact who's calls we're trying to retrieve
     * @return Cursor pointing to call log entries for a specific contact, ordered
     * most recent first.
     */
    public Cursor getCallsWithContact(Activity managingActivity, ContactDTO contact){

        String[] phoneNumbers = null;

        if (contact != null){
            //extract phone numbers from contact
            List<HashMap<String,String>> phoneNumberList = contact.getPhoneNumbers();
            if(phoneNumberList !=null && phoneNumberList.size() > 0){
                phoneNumbers = new String[phoneNumberList.size()];
                for (int i = 0; i < phoneNumbers.length; i++){
                    phoneNumbers[i] = phoneNumberList.get(i).get("number");
                }
            }
        }

        // Returns null rather than calling getCallsWithPhoneNumbers with no numbers, which would
        // return every call.
        return phoneNumbers != null && phoneNumbers.length > 0 ? getCallsWithPhoneNumbers(managingActivity,phoneNumbers) : null;
    }

    /**
     * Retrieve calls with a present phone number.
     * 
     * @param Activity managingActivity, used to manage the cursor being ceated.
     * @param phoneNumbers String array of phone numbers we want to get the calls for.
     * @return Cursor containing the call logs for those phone numbers, ordered most
     * recent first.
     */
    public Cursor getCallsWithPhoneNumbers(Activity managingActivity, String[] phoneNumbers) {
        // One "number LIKE ?" per number, joined with or; two numbers give "number LIKE ? or
        // number LIKE ?". A null or empty array leaves the where clause null, so every call
        // matches.
        StringBuilder whereClause = null;

        if(phoneNumbers != null && phoneNumbers.length > 0){
            whereClause = new StringBuilder();

            for(int i = 0 ; i < phoneNumbers.length; i++){
                if(i > 0)
                    whereClause.append(" or ");

                whereClause.append(CallLog.Calls.NUMBER).append(" LIKE ?");

                // Scrubs the caller's array in place. A leading % wildcard lets each clause match
                // stored numbers that end in the scrubbed form, such as "+15551234567" for
                // "5551234567".
                phoneNumbers[i] = "%" + getScrubbedNumber(phoneNumbers[i]);
            }
        }

        return query(managingActivity,Calls.CONTENT_URI,
                null,//Specific columns
                whereClause != null ? whereClause.toString() : null,
                        phoneNumbers,
                        CallLog.Calls.DEFAULT_SORT_ORDER);//SORT ORDER
    }

    /**
     * Perform a query
     * @param managingActivity This argument will be used as part of a startManagingCursor
     * call if it is non-null, otherwise no managing of the cursor will be done outside of this method
     * @param callUri
     * @param columns
     * @param where
     * @param whereArgs
     * @param sortOrder
     * @return Cursor for querying.
     */
    private Cursor query(Activity  managingActivity,Uri callUri,
            String[] columns,String where,String[] whereArgs,String sortOrder){
        Cursor callLog = null;
        
        // Without call log permission nothing is queried and null is returned.
        if(AppInfo.hasLocalDataPermissionCallLog()){
            ContentResolver provider = mContext.getContentResolver();

            try{    
                callLog = provider.query(callUri, columns, where,whereArgs, sortOrder);
            } catch (Exception e){
                // Any query failure also gives null, so every caller must null-check.
                callLog = null;
            }


            if(managingActivity != null && callLog != null){
                // Ties the cursor's lifecycle to the activity; with a null activity the caller
                // must close it.
                managingActivity.startManagingCursor(callLog);
            }
        }
        return callLog;
    }

    private String getScrubbedNumber(String number){
        // Strips parentheses, whitespace, hyphens and plus signs: "+1 (555) 123-4567" becomes
        // "15551234567". A null number throws NullPointerException.
        return number.replaceAll("[\\(\\)\\s\\-\\+]*", "");
    }
}
