/*
 * Queries the device SMS content provider for conversations and messages. Messages can be filtered
 * by a contact's phone numbers, or by sent type and date. Every query passes through query, which
 * returns null when SMS permission is missing or the provider throws, and can hand the cursor to
 * an Activity to manage. Contacts come from ContactDatabaseAdapter, and their numbers feed the
 * LIKE selection built in getSMSMessagesWithPhoneNumbers. The last seen sent date is stored and
 * read through AppInfo.
 */
package com.elterix.contacts.android.provider.device;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.ContactDatabaseAdapter;
import com.elterix.contacts.android.util.AppInfo;

import java.util.HashMap;
import java.util.List;

public class DeviceSmsProvider {

    /**
     * Values of the type column; getSentSmsMessagesSince filters on the sent value.
     */
    public static final int MESSAGE_TYPE_RECEIVED = 1;
    public static final int MESSAGE_TYPE_SENT = 2;

    /**
     * Column names of the SMS provider's rows, used in the selections built below.
     */
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_BODY = "body";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PERSON = "person";
    public static final String COLUMN_PROTOCOL = "protocol";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_SUBJECT = "subject";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_THREAD_ID = "thread_id";
    public static final String COLUMN_SEEN = "seen";

    /**
     * Used on every query to get a resolver, and to reach the contact database.
     */
    private final Context mContext;

    public DeviceSmsProvider(Context context) {
        this.mContext = context;
    }

    /**
     * With a null managingActivity the cursor is unmanaged, and the caller must close it.
     */
    public Cursor getAllSMSConversations(Activity managingActivity) {
        Uri target = Uri.parse("content://sms/conversations/");
        return query(managingActivity, target, null, null, null, null);
    }

    public Cursor getSmsConversation(Activity managingActivity, String threadID) {
        // threadID is appended to the path as given.
        Uri target = Uri.parse("content://sms/conversations/" + threadID);
        return query(managingActivity, target, null, null, null, null);
    }

    /**
     * A null number array means no selection, so every message is returned.
     */
    public Cursor getAllSMSMessages(Activity managingActivity) {
        return getSMSMessagesWithPhoneNumbers(managingActivity, null);
    }

    /**
     * Loads the contact by GUID and converts the first row. Any exception during conversion yields
     * null, and a null contact yields a null cursor.
     */
    public Cursor getSMSMessagesWithContact(Activity managingActivity, String contactGuid) {
        ContactDTO contact = null;
        Cursor contactCursor = ContactDatabaseAdapter
                .getInstance(this.mContext)
                .getContactByGuid(contactGuid, ContactDatabaseAdapter.mColumnMap, null);
        if (contactCursor != null) {
            try {
                contactCursor.moveToFirst();
                contact = ContactDTO.fromCursor(contactCursor);
            } catch (Exception e) {
                contact = null;
            } finally {
                contactCursor.close();
            }
        }
        return contact != null ? getSMSMessagesWithContact(managingActivity, contact) : null;
    }

    /**
     * Collects each phone map's "number" value into a fresh array. Returns null when the contact
     * is null or has no numbers.
     */
    public Cursor getSMSMessagesWithContact(Activity managingActivity, ContactDTO contact) {
        String[] phoneNumbers = null;
        if (contact != null) {
            List<HashMap<String, String>> phoneNumberList = contact.getPhoneNumbers();
            if (phoneNumberList != null && phoneNumberList.size() > 0) {
                // A new array is built here, so the in-place scrubbing that follows rewrites this
                // array and not the contact's maps.
                phoneNumbers = new String[phoneNumberList.size()];
                for (int i = 0; i < phoneNumbers.length; i++) {
                    phoneNumbers[i] = phoneNumberList.get(i).get("number");
                }
            }
        }
        return phoneNumbers!= null && phoneNumbers.length > 0
                ? getSMSMessagesWithPhoneNumbers(managingActivity, phoneNumbers)
                : null;
    }

    /**
     * Builds "address LIKE ? or address LIKE ? ..." with one placeholder per number. The caller's
     * array is overwritten with scrubbed numbers after a % wildcard, e.g. "(555) 123-4567" becomes
     * "%5551234567", which also matches a stored "+15551234567".
     */
    public Cursor getSMSMessagesWithPhoneNumbers(Activity managingActivity, String[] phoneNumbers) {
        Uri target = Uri.parse("content://sms/");
        String selection = null;
        StringBuilder selectionBuilder = null;
        // For null or empty input the selection stays null and the array is passed through
        // unchanged as the arguments.
        if (phoneNumbers != null && phoneNumbers.length > 0) {
            selectionBuilder = new StringBuilder();
            // TODO: use a better query
            for (int i = 0; i < phoneNumbers.length; i++) {
                if (i > 0) {
                    selectionBuilder.append(" or ");
                }
                // One placeholder per array slot, so the selection arguments line up by index.
                selectionBuilder.append(COLUMN_ADDRESS).append(" LIKE ?");

                // The numbers are scrubbed in place and used as the selection arguments.
                phoneNumbers[i] = "%" + getScrubbedNumber(phoneNumbers[i]);
            }
        }
        selection = selectionBuilder != null ? selectionBuilder.toString() : null;
        return query(managingActivity, target, null, selection, phoneNumbers, null);
    }

    /**
     * Returns sent messages, newer than startingWithDate when that is positive. For 1000, the
     * selection is "date > ? AND type = ?" with {"1000","2"}; for 0 it is "type = ?" with {"2"}.
     */
    public Cursor getSentSmsMessagesSince(Activity activity, long startingWithDate) {
        Uri target = Uri.parse("content://sms/");

        String selection = "";
        String[] selectionArgs;
        if (startingWithDate > 0) {
            selection = selection + COLUMN_DATE+ " > ? AND ";
            selectionArgs = new String[2];
            selectionArgs[0] = "" + startingWithDate;
        } else {
            selectionArgs = new String[1];
        }
        selection = selection + COLUMN_TYPE + " = ?";
        // The type argument always takes the last slot, whichever array size was chosen.
        selectionArgs[selectionArgs.length - 1] = MESSAGE_TYPE_SENT + "";
        return query(activity, target, null, selection, selectionArgs, null);
    }

    public void setLastSeenSentDate(long date) {
        AppInfo.setLastSeenSentSmsDate(date);
    }

    public long getLastSeenSentDate() {
        return AppInfo.getLastSeenSentSmsDate();
    }

    /**
     * Permission is checked before any resolver call. Any query exception becomes null.
     */
    private Cursor query(Activity managingActivity, Uri uri, String[] projection, String selection,
                                 String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        if (!AppInfo.hasLocalDataPermissionSMS()) return null;
        ContentResolver contentResolver = this.mContext.getContentResolver();
        try {
            c = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception ex) {
            c = null;
        }
        if (managingActivity != null && c != null) {
            // The Activity then manages the cursor along its lifecycle, so callers that pass one
            // should not close the cursor themselves.
            managingActivity.startManagingCursor(c);
        }
        return c;
    }

    /**
     * Returns the number, but without parens, dashes, spaces and +s
     * @param number the phone number to scrub
     * @return the scrubbed number
     */
    private String getScrubbedNumber(String number) {
        // We currently scrub out: open/close parens, dashes, plus signs, spaces.
        String scrubbedNumber = number.replaceAll("[\\(\\)\\s\\-\\+]*", "");
        // Removes parentheses, whitespace, dashes and plus signs only, so "+1 (555) 123-4567"
        // becomes "15551234567". Dots and letters are kept.
        return scrubbedNumber;
    }
}
