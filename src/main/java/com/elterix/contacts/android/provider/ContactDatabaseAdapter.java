/*
 * Stores contacts, their email addresses, per-contact network counts and SMS messages in one
 * SQLite database, and serves them as cursors. A single shared instance wraps a private
 * SQLiteOpenHelper subclass that creates the four tables and, on a version increase, drops and
 * recreates them. Most contact reads go through queryContactSearch, which applies a
 * caller-supplied projection map, sorts by score descending, and returns null instead of an empty
 * cursor. getContactMatches first turns a free-text query into one of several LIKE selections.
 * Writes go straight to the writable database; callers group them with the transaction methods and
 * then call notifyDataChanged, because no write here dispatches a change to registered observers.
 */
package com.elterix.contacts.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import com.elterix.contacts.android.activities.Elterix;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactDatabaseAdapter {

	private static final String DATABASE_NAME = "elterix";
	private static final String FTS_VIRTUAL_SEARCH_TABLE = "contactsearch";
	private static final String CONTACT_WITH_NETWORK_PICS_TABLE = "contactwithnetworkpics";
	private static final String SMS_TABLE = "sms";
	private static final String EMAIL_ADDRESS_TABLE = "smtp";
	/**
	 * Raising this number makes the helper run onUpgrade on the next open, which drops all four
	 * tables.
	 */
	private static final int DATABASE_VERSION = 4;
	
	/**
	 * Public keys are the names callers use in ContentValues and projection maps. Each one matches
	 * its column name except KEY_ROW_ID "_id", which maps to SQLite's implicit rowid.
	 */
	public static final String KEY_NAME = "name";
	public static final String KEY_TITLE = "title";
	public static final String KEY_ICON = "icon";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_EMAIL_SCORE = "email_score";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_GUID="guid";
	public static final String KEY_CONTACT_SCORE="score";
	public static final String KEY_HAS_PIC = "haspic";
	public static final String KEY_ROW_ID = "_id";
	public static final String KEY_DATE = "date";
	public static final String KEY_TYPE = "type";
	public static final String KEY_BODY = "body";
	public static final String KEY_CONVERSATION_ID = "conversation_id";
	public static final String KEY_CONTACT_GUID = "contact_guid";
	public static final String KEY_COUNT ="count";
	
	
	/**
	 * Column names used when building SQL. COLUMN_ROW_ID names SQLite's implicit rowid, not a
	 * declared column.
	 */
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_TITLE = "title";
	private static final String COLUMN_ICON = "icon";
	private static final String COLUMN_EMAIL = "email";
	private static final String COLUMN_EMAIL_SCORE = "email_score";
	private static final String COLUMN_PHONE = "phone";
	private static final String COLUMN_GUID="guid";
	private static final String COLUMN_SCORE="score";
	private static final String COLUMN_HAS_PIC = "haspic";
	private static final String COLUMN_ROW_ID = "rowid";
	private static final String COLUMN_DATE = "date";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_BODY = "body";
	private static final String COLUMN_CONVERSATION_ID = "conversation_id";
	private static final String COLUMN_CONTACT_GUID = "contact_guid";
	private static final String COLUMN_COUNT = "count";
	
	/**
	 * Public-key-to-column lookup used only by ProjectionBuilder. KEY_CONTACT_GUID and KEY_COUNT
	 * are not in it, so ProjectionBuilder drops any alias that asks for them.
	 */
	private static final HashMap<String, String> PublicToPrivateKeyMapping = buildKeyMap();
	
	/**
	 * Every queryContactSearch call uses this sort, so the highest-scored contacts come first and
	 * limit/offset paging counts down from the top score.
	 */
	private static final String ORDER_BY_SCORE_DESC = COLUMN_SCORE + " DESC";
	    
    /**
     * Ready-made projection maps for SQLiteQueryBuilder, each mapping a public key to "column AS
     * alias". rowid is aliased to _id, so cursors carry the _id column that Android cursor
     * adapters require.
     */
    public static final HashMap<String, String> mColumnMap = buildColumnMap();
    public static final HashMap<String, String> mPicColumnMap = buildPicsColumnMap();
    public static final HashMap<String, String> mPicColumnMapWithname = buildPicsWithNameColumnMap();
    
    /**
     * Maps for the network-pics table and for its join with the contact table. The join map yields
     * only the contact table's rowid, as _id.
     */
    public static final HashMap<String, String> mContactNetworkColumnMap = buildContactNetworkColumnMap();
    public static final HashMap<String, String> mContactNetworkJoinColumnMap = buildContactNetworkJoinColumnMap();
    
    private static ContactDatabaseAdapter selfInstance;
    
	private final ContactOpenHelper mDatabaseOpenHelper;
	/**
	 * Observers registered through registerContentObserver hear only what notifyDataChanged
	 * dispatches.
	 */
	private ContentObservable mContentObservable = new ContentObservable();
	
	private ContactDatabaseAdapter(Context context) {
		mDatabaseOpenHelper = new ContactOpenHelper(context);
	}
	
	/**
	 * Returns the one shared adapter, creating it on the first call under a class lock. The second
	 * null check inside the lock stops two threads that both saw null from each building a helper.
	 * The context from the first call is kept, and later calls' contexts are ignored.
	 */
	public static ContactDatabaseAdapter getInstance(Context context)
    {
        if(selfInstance == null)
            synchronized(ContactDatabaseAdapter.class)
            {
                if(selfInstance == null)
                {
                    selfInstance = new ContactDatabaseAdapter(context);
                }
            }
        return selfInstance;
    }
	
	public void registerContentObserver(ContentObserver observer)
    {
        mContentObservable.registerObserver(observer);
    }
	
	public void unregisterContentObserver(ContentObserver observer)
    {
        mContentObservable.unregisterObserver(observer);
    }
	
	/**
	 * Returns every contact except the one with this guid, highest score first, optionally capped
	 * by limit. Rows whose guid is NULL also drop out, because "!=" against NULL is not true in
	 * SQL. Returns null when nothing matches.
	 */
	public Cursor getNetworkForContact(String guid, Map<String, String> projection, String[] columns, String limit) {
		String selection = COLUMN_GUID + " != ?";
		String[] selectionArgs = new String[]{guid};
		return queryContactSearch(selection, selectionArgs, projection, columns, limit, null);
	}
	
	/**
	 * The three transaction methods act on the same writable database. Call beginTransaction, do
	 * the writes, call setTransactionSuccessful, then call endTransaction, usually in a finally
	 * block. Ending without the success call rolls the writes back.
	 */
	public void beginTransaction() {
		mDatabaseOpenHelper.getWritableDatabase().beginTransaction();
	}
	
	public void setTransactionSuccessful() {
		mDatabaseOpenHelper.getWritableDatabase().setTransactionSuccessful();
	}
	
	public void endTransaction() {
		mDatabaseOpenHelper.getWritableDatabase().endTransaction();
	}
	
	/**
	 * Tells every registered observer that the data changed, with selfChange set to true. None of
	 * the write methods call this, so callers must call it after their writes.
	 */
	public void notifyDataChanged() {
		mContentObservable.dispatchChange(true);
	}
	
	private static HashMap<String, String> buildKeyMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(KEY_NAME, COLUMN_NAME);
		map.put(KEY_TITLE, COLUMN_TITLE);
		map.put(KEY_ICON, COLUMN_ICON);
		map.put(KEY_EMAIL, COLUMN_EMAIL);
		map.put(KEY_EMAIL_SCORE, COLUMN_EMAIL_SCORE);
		map.put(KEY_PHONE, COLUMN_PHONE);
		map.put(KEY_GUID, COLUMN_GUID);
		map.put(KEY_CONTACT_SCORE, COLUMN_SCORE);
		map.put(KEY_HAS_PIC, COLUMN_HAS_PIC);
		map.put(KEY_ROW_ID, COLUMN_ROW_ID);
		map.put(KEY_DATE, COLUMN_DATE);
		map.put(KEY_TYPE, COLUMN_TYPE);
		map.put(KEY_BODY, COLUMN_BODY);
		map.put(KEY_CONVERSATION_ID, COLUMN_CONVERSATION_ID);
		
		return map;
	}
	
	private static HashMap<String, String> buildContactNetworkColumnMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(KEY_CONTACT_GUID, COLUMN_CONTACT_GUID + " AS " + COLUMN_CONTACT_GUID);
	    map.put(KEY_COUNT, COLUMN_COUNT + " AS " + COLUMN_COUNT);
	    return map;
	}
	
	private static HashMap<String, String> buildContactNetworkJoinColumnMap() {
		HashMap<String, String> map = new HashMap<String, String>();
	    map.put(BaseColumns._ID, FTS_VIRTUAL_SEARCH_TABLE + "." + COLUMN_ROW_ID + " AS " +
	            BaseColumns._ID);
	    return map;
	}
	
    private static HashMap<String, String> buildColumnMap() {
    	HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_NAME, COLUMN_NAME + " AS " + COLUMN_NAME);
        map.put(KEY_TITLE, COLUMN_TITLE + " AS " + COLUMN_TITLE);
        map.put(KEY_ICON, COLUMN_ICON + " AS " + COLUMN_ICON);
        map.put(KEY_EMAIL, COLUMN_EMAIL + " AS " + COLUMN_EMAIL);
        map.put(KEY_EMAIL_SCORE, COLUMN_EMAIL_SCORE + " AS " + COLUMN_EMAIL_SCORE);
        map.put(KEY_PHONE, COLUMN_PHONE + " AS " + COLUMN_PHONE);
        map.put(KEY_GUID, COLUMN_GUID + " AS " + COLUMN_GUID);
        map.put(KEY_CONTACT_SCORE, COLUMN_SCORE + " AS " + COLUMN_SCORE);
        map.put(KEY_HAS_PIC, COLUMN_HAS_PIC + " AS " + COLUMN_HAS_PIC);
        map.put(KEY_ROW_ID, COLUMN_ROW_ID + " AS " + BaseColumns._ID);
        return map;
    }
    
    private static HashMap<String, String> buildPicsColumnMap() {
    	HashMap<String, String> map = new HashMap<String, String>();
       
        map.put(KEY_GUID, COLUMN_GUID + " AS " + COLUMN_GUID);
        map.put(KEY_HAS_PIC, COLUMN_HAS_PIC + " AS " + COLUMN_HAS_PIC);
        map.put(KEY_ROW_ID, COLUMN_ROW_ID + " AS " + BaseColumns._ID);
        return map;
    }
    
private static HashMap<String, String> buildPicsWithNameColumnMap() {
    	
    	HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_NAME, COLUMN_NAME + " AS " + COLUMN_NAME);
        map.put(KEY_GUID, COLUMN_GUID + " AS " + COLUMN_GUID);
        map.put(KEY_HAS_PIC, COLUMN_HAS_PIC + " AS " + COLUMN_HAS_PIC);
        map.put(KEY_ROW_ID, COLUMN_ROW_ID + " AS " + BaseColumns._ID);
        return map;
    }
    
    /**
     * Turns a map of client alias to public key into a projection map of client alias to "column
     * AS alias", so cursors come back with the client's own column names. Example: {"displayName"
     * -> "name"} gives {"displayName" -> "name AS displayName"}. An entry whose public key is not
     * in PublicToPrivateKeyMapping, such as "count", is dropped without error.
     */
    public static Map<String, String>  ProjectionBuilder(Map<String, String> clientToPublicKeyMap)
    {
    	Map<String, String> resultMap = new HashMap<String, String>();
    	
       Set<String> publicKeys = clientToPublicKeyMap.keySet();
       Iterator<String> iter = publicKeys.iterator();
       while(iter.hasNext())
       {
    	   String currentKey = iter.next();
    	   String wantedKey = clientToPublicKeyMap.get(currentKey);
    	   if(PublicToPrivateKeyMapping.containsKey(wantedKey))
    		   
    	   {
    		   String newValue = PublicToPrivateKeyMapping.get(wantedKey);
    		   resultMap.put(currentKey, (newValue + " AS " + currentKey));
    	   }
       }
       
       return resultMap;
    }
    
	/**
	 * Returns one contact by SQLite rowid, with the cursor already on its row, or null if there is
	 * no such row.
	 */
	public Cursor getContactByRowId(String rowId, Map<String, String> projection, String[] columns) {
		String selection = COLUMN_ROW_ID + " = ?";
		String[] selectionArgs = new String[]{rowId};
		return queryContactSearch(selection, selectionArgs, projection, columns, null, null);
	}
	
	/**
	 * Builds "rowid = ? or rowid = ? ..." with one placeholder per id and binds the ids in list
	 * order, so two ids give two ORed equality tests. A null or empty list returns null without
	 * querying.
	 */
	public Cursor getContactListByRowId(List<String> ids, Map<String,String> projection, String[] columns) {
		Cursor c = null;
		if (ids!=null && ids.size()!=0) {
			StringBuffer selection = new StringBuffer();
			boolean delimNeeded = false;
			for (int i=0; i<ids.size(); i++) {
				if (!delimNeeded) {
					delimNeeded = true;
				} else {
					selection.append(" or ");
				}
				selection.append(COLUMN_ROW_ID + " = ?");
			}
			
			String[] selectionArgs = new String[ids.size()];
			ids.toArray(selectionArgs);
			c = queryContactSearch(selection.toString(), selectionArgs, projection, columns, null, null);
		}
		return c;
	}
	
	public Cursor getContactByGuid(String guid, Map<String, String> projection, String[] columns) {
		String selection = COLUMN_GUID + " = ?";
		String[] selectionArgs = new String[]{guid};
		return queryContactSearch(selection, selectionArgs, projection, columns, null, null);
	}
	
	/**
	 * Works like getContactListByRowId but tests the guid primary key; a null or empty list again
	 * returns null.
	 */
	public Cursor getContactListByGuid(List<String> guids, Map<String, String> projection, String[] columns) {
		Cursor c = null;
		if (guids!=null && guids.size()!=0) {
			StringBuffer selection = new StringBuffer();
			boolean delimNeeded = false;
			for (int i=0; i<guids.size(); i++) {
				if (!delimNeeded) {
					delimNeeded = true;
				} else {
					selection.append(" or ");
				}
				selection.append(COLUMN_GUID + " = ?");
			}
			
			String[] selectionArgs = new String[guids.size()];
			guids.toArray(selectionArgs);
			c = queryContactSearch(selection.toString(), selectionArgs, projection, columns, null, null);
		}
		return c;
	}
	
	/**
	 * Finds contacts that own any of the given addresses through the smtp table. Two addresses
	 * give "guid IN (SELECT guid FROM smtp WHERE email IN (?,?))", with the array itself as the
	 * bind arguments. A null or empty array returns null.
	 */
	public Cursor getContactListBySmtpAddress(String[] smtpAddresses, Map<String, String> projection, String[] columns) {
		Cursor cursor = null;
		
		if (smtpAddresses != null && smtpAddresses.length != 0) {
			StringBuilder smtpCSV = new StringBuilder();
			boolean delimNeeded = false;
			for (String smtpAddress : smtpAddresses) {
				if (delimNeeded) {
					smtpCSV.append(',');
				} else {
					delimNeeded = true;
				}
				
				smtpCSV.append("?");
			}
			
			String selection = COLUMN_GUID + " IN (SELECT " + COLUMN_GUID + " FROM " + EMAIL_ADDRESS_TABLE + 
							   " WHERE " + COLUMN_EMAIL + " IN (" + smtpCSV.toString() + "))";
			
			cursor = queryContactSearch(selection, smtpAddresses, projection, columns, null, null);
		}
		
		return cursor;
	}

	/**
	 * When hasPic is true it binds the text "\"1\"", otherwise "\"-1\"". These are the same quoted
	 * strings that markContactHasPic stores, so the quoting must stay identical in both places or
	 * no rows will match.
	 */
	public Cursor getContactWithPics(Map<String, String> projection, String[] columns, boolean hasPic, boolean includeUnknown, String limit) {
		String hasPicStr = COLUMN_HAS_PIC + " = ?";
		if (includeUnknown) {
			hasPicStr += " or " + COLUMN_HAS_PIC + " = \"0\"";
		}
		String[] selectionArgs = null;
		if (hasPic)
			selectionArgs = new String[]{"\"1\""};
		else
			selectionArgs = new String[]{"\"-1\""};
			
		return queryContactSearch(hasPicStr, selectionArgs, projection, columns, limit, null);
	}
	
	public Cursor getContactWithUnknownPics(Map<String, String> projection, String[] columns) {
		String hasPicStr = COLUMN_HAS_PIC + " = ?";
		String[] selectionArgs = new String[]{"0"};
		
		return queryContactSearch(hasPicStr, selectionArgs, projection, columns, null, null);
	}
	
	/**
	 * Builds "(guid IS NOT ? AND guid IS NOT ?)" with one placeholder per guid, and the caller
	 * binds the guids in order. Null or empty input gives an empty string. IS NOT keeps rows whose
	 * guid is NULL, which "!=" would drop.
	 */
	private String getExcludeGuidSelectionString(String[] excludeGuids) {
		StringBuilder selectionBuilder = new StringBuilder();
		
		if (excludeGuids != null && excludeGuids.length > 0) {
			selectionBuilder.append("(");
		
			boolean delimNeeded = false;
			for (int i = 0; i < excludeGuids.length; i++) {
				if (delimNeeded) {
					selectionBuilder.append(" AND ");
				} else {
					delimNeeded = true;
				}
				selectionBuilder.append(COLUMN_GUID + " IS NOT ?");
			}
			selectionBuilder.append(')');
		}
		
		return selectionBuilder.toString();
	} 
	
	/**
	 * Picks a selection from the shape of the trimmed query, testing in this order: null or "*"
	 * lists all rows; "@..." matches inside email; "guid:..." matches inside guid; "tel:..."
	 * matches a phone pattern; all digits match inside phone; anything else gets a prefix or
	 * word-start match on email, title and name. excludeGuids is applied only in the list-all and
	 * free-text branches. limit and offset page the score-sorted result, and null is returned when
	 * nothing matches.
	 */
	public Cursor getContactMatches(String query, Map<String, String> projection, String[] columns, String limit, String offset, String[] excludeGuids) {
		String selection = null;
		String[] selectionArgs = null;
		
		// Trimming first means " * " also lists everything.
		if (query != null) {
			query = query.trim();
			if (query.equals("*"))
				query = null;
		}
		
		Cursor c = null;
		if (query == null) {
			// With no query and no exclusions, selection and args stay null, so every row is
			// returned.
			if (excludeGuids != null && excludeGuids.length > 0) { 
				selection = getExcludeGuidSelectionString(excludeGuids);
				
				selectionArgs = excludeGuids;
			}
			
			c = queryContactSearch(selection, selectionArgs, projection, columns, limit, offset);
		} else {
			// Example: "@acme" binds "%@acme%", so the @ stays part of the pattern.
			if (query.startsWith("@")) {
				selection = COLUMN_EMAIL + " LIKE ?";
				String emailQuery = "%" + query + "%";
				selectionArgs = new String[]{emailQuery};
				c = queryContactSearch(selection, selectionArgs, projection, columns, limit, offset);
			}
			else if (query.startsWith("guid:")) {
				String temp = query;
				String[] tempStrArray = query.split(":");
				if (tempStrArray.length == 2 && tempStrArray[1] != null && tempStrArray[1].length() > 0) {
					temp = tempStrArray[1];
				}
				selection = COLUMN_GUID + " LIKE ?";
				query = "%" + temp + "%";
				selectionArgs = new String[]{query};
				c = queryContactSearch(selection, selectionArgs, projection, columns, limit, offset);				
			}	
			else if (query.startsWith("tel:")) {
				String phoneSearchString = null;
				
				String temp = query;
				String[] tempStrArray = query.split(":");
				if (tempStrArray.length == 2 && tempStrArray[1] != null && tempStrArray[1].length() > 0) {
					temp = tempStrArray[1];
				}
				
				// Match the last ten digits in groups of 3-3-4, allowing anything between the groups
				if (temp.length() >= 10) {
					// Example: "tel:5550104477" gives area "555", exchange "010" and line "4477",
					// bound as "%555%010%4477%", which also matches a stored "(555) 010-4477".
					String lineNumber = temp.substring(temp.length() - 4, temp.length());
					String exchange = temp.substring(temp.length() - 7, temp.length()-4);
					String areaCode = temp.substring(temp.length() - 10, temp.length() - 7);
					phoneSearchString = areaCode + "%" + exchange + "%" + lineNumber;
					System.out.println(phoneSearchString);
				} else {
					// A shorter number is searched whole: "tel:5550104" as "%5550104%".
					phoneSearchString = temp;
				}
				
				selection = "phone LIKE ?";
				query = "%" + phoneSearchString + "%";
				selectionArgs = new String[]{query};
				
				c = queryContactSearch(selection, selectionArgs, projection, columns, limit, offset);
			}
			else if (query.matches("[0-9]+")) {
				// Digits match anywhere in the stored numbers: "0101" finds "5550101".
				selection = "phone LIKE ?";
				selectionArgs = new String[]{"%" + query + "%"};
				c = queryContactSearch(selection, selectionArgs, projection, columns, limit, offset);
			}
			else {
				// Example: "ann" binds "ann%", "%,ann%", "%@ann%", "ann%", "% ann%", "ann%", "%
				// ann%". So email matches at the start, after a comma or after an @, and title and
				// name match at the start or at any word after a space.
				String emailQueryPrimary = query + "%";
				String emailQuerySecondary = "%," + query + "%";
				String emailQueryTertiary = "%@" + query + "%";
				String titleQuery = query + "%";
				String titleQuerySecondary = "% " + query + "%";
				String nameQuery = query + "%";
				String nameQuerySecondary = "% " + query + "%";
				
				// Must equal the number of placeholders in sQuerySelection, since the patterns
				// fill indexes 0 to 6.
				int totalFields = 7;
				selection = sQuerySelection;
				
				// In the SQL, the exclusion placeholders come after the seven pattern
				// placeholders, so their values go from index 7 onward. With two excluded guids
				// the array has nine slots.
				if (excludeGuids != null && excludeGuids.length > 0) {
					selection = "(" + selection + ") AND " + getExcludeGuidSelectionString(excludeGuids);
					selectionArgs = new String[totalFields + excludeGuids.length];
					
					for (int i = 0; i < excludeGuids.length; i++) {
						selectionArgs[i + totalFields] = excludeGuids[i];
					}
				} else {
					selectionArgs = new String[totalFields];
				}
				
				selectionArgs[0] = emailQueryPrimary; 
				selectionArgs[1] = emailQuerySecondary; 
				selectionArgs[2] = emailQueryTertiary; 
				selectionArgs[3] = titleQuery; 
				selectionArgs[4] = titleQuerySecondary; 
				selectionArgs[5] = nameQuery; 
				selectionArgs[6] = nameQuerySecondary;
	
				c = queryContactSearch(selection, selectionArgs, projection, columns, limit, offset);
			}
		}
		
		return c;
	}
	
	/**
	 * Searches for the query inside email, without trimming. Null or "*" returns every contact,
	 * and as with the other reads, null comes back when nothing matches.
	 */
	public Cursor getDescMatches(String query, Map<String, String> projection, String[] columns) {
		String selection = COLUMN_EMAIL + " LIKE ?";
		String[] selectionArgs = null;
		
		Cursor cursor = null;
		
		if (query == null || query.equals("*")) {
			cursor = queryContactSearch(null, selectionArgs, projection, columns, null, null);
		} else {
			String emailQuery = "%" + query + "%";
			selectionArgs = new String[]{emailQuery};
			
			cursor = queryContactSearch(selection, selectionArgs, projection, columns, null, null);
		}
		
		return cursor;
	}

	/**
	 * Shared read path against the contact table. When columns is null, SQLiteQueryBuilder selects
	 * every value of the projection map. Results are ordered by score descending, and the cursor
	 * comes back already on its first row, or null when the query gives no cursor or no rows.
	 */
	private Cursor queryContactSearch(String selection, String[] selectionArgs, Map<String, String> projection, String[] columns, String limit, String offset) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(FTS_VIRTUAL_SEARCH_TABLE);
		builder.setProjectionMap(projection);
		
		Cursor cursor = null;
		try {
			String s = limit;
			// SQLite reads "LIMIT a,b" as offset a and count b, so offset "4" with limit "10"
			// gives "4,10": ten rows starting after the fourth. An offset without a limit is
			// ignored.
			if (offset != null && limit != null)
				s = offset + "," + limit;
			cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(),
								   columns, selection, selectionArgs, null, null, ORDER_BY_SCORE_DESC,
								   s);
			if (cursor == null) {
				return null;
			} else if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "error in managed query  " + e.toString());
		}
		
		return cursor;
	}
	
	private long createPhoneNumber(ContentValues values) {
		return -1;
	}

	public void savePhoneNumberListIntoDatabase(List<ContentValues> contacts) {
	    for(ContentValues contact : contacts) {
	    	createPhoneNumber(contact);
	    }
	 }
	
	public void updatePhoneNumberList(List<ContentValues> contacts) {
		int rowUpdated;
		for(ContentValues contact : contacts) {
			String guid = contact.getAsString(KEY_GUID);
			rowUpdated = updateContactSearchIndexByGuid(guid,contact);
			if (rowUpdated == 0)
			{
				contact.put(KEY_GUID, guid);
				createPhoneNumber(contact);
			}
			if(Elterix.getIsDebug())
				Log.d("Elterix", "Total rows updated:" + rowUpdated);
		}
	}
	
	public void deletePhoneNumberList(List<String> guids)
	{
		    
	}
	
	public int updatePhoneNumber(String whereClause, String[] whereArgs, ContentValues values) {
		return 0;
	}
	
	public int updateContactSearchIndexByRowId(long rowId, ContentValues values) {
		return updatePhoneNumber(KEY_ROW_ID + " = " + rowId, null, values);
	}
	
	public int updateContactSearchIndexByGuid(String guid, ContentValues values) {
		values.remove(KEY_GUID);
		return updatePhoneNumber(KEY_GUID + " = '" + guid + "'", null, values);
	}

	public long createContact(ContentValues values) {
		// Returns the new rowid, or -1 if the insert fails, for example on a guid that is already
		// stored, since guid is the primary key.
		long rowId = mDatabaseOpenHelper.getWritableDatabase().insert(FTS_VIRTUAL_SEARCH_TABLE, null, values);
		return rowId;
	}
	
	 public void saveContactListIntoDatabase(List<ContentValues> contacts) {
	    for(ContentValues contact : contacts) {
	    	createContact(contact);
	    }
	 }
	
	/**
	 * Upserts by guid: it updates first and inserts only when no row matched. updateContactByGuid
	 * removes guid from the values so the update does not rewrite the key, which is why guid is
	 * put back before the insert.
	 */
	public void updateContactList(List<ContentValues> contacts) {
		int rowUpdated;
		for(ContentValues contact : contacts) {
			String guid = contact.getAsString(KEY_GUID);
			rowUpdated = updateContactByGuid(guid,contact);
			if (rowUpdated == 0)
			{
				contact.put(KEY_GUID, guid);
				createContact(contact);
			}
			if(Elterix.getIsDebug())
				Log.d("Elterix", "Total rows updated:" + rowUpdated);
		}
	}
	
	public void deleteContactList(List<String> guids)
	{
		// Runs one delete per guid, binding the guid as the argument; an empty list deletes
		// nothing.
		for(String stringGuid : guids)
		{
			mDatabaseOpenHelper.getWritableDatabase().delete(FTS_VIRTUAL_SEARCH_TABLE, KEY_GUID + "=?", new String[]{stringGuid});
		}
	}
	
	public int updateContact(String whereClause, String[] whereArgs, ContentValues values) {
		// Returns the number of rows changed; whereArgs fill the "?" marks in whereClause in
		// order.
		return mDatabaseOpenHelper.getWritableDatabase().update(FTS_VIRTUAL_SEARCH_TABLE, values, whereClause, whereArgs);
	}
	
	public int updateContactByRowId(long rowId, ContentValues values) {
		// rowId is a long, so concatenating it gives a numeric clause such as "rowid = 42".
		return updateContact(COLUMN_ROW_ID + " = " + rowId, null, values);
	}
	
	public int updateContactByGuid(String guid, ContentValues values) {
		// Removes guid from the caller's own ContentValues before the update, so the caller sees
		// the change.
		values.remove(KEY_GUID);
		return updateContact(KEY_GUID + " = ?", new String[]{guid}, values);
	}
	/*  --- Contacts database updates done above this line ---  */
	
	public void saveEmailAddressList(List<ContentValues> emailAddressesAndGuids) {
	    // email is the smtp table's primary key, so inserting an address that is already present
	    // fails for that entry and returns -1, and the loop continues with the rest.
	    for (ContentValues emailAddressAndGuid : emailAddressesAndGuids) {
	    	createEmailAddress(emailAddressAndGuid);
	    }
	}
	
	private long createEmailAddress(ContentValues emailAddressAndGuid) {
		long rowID=mDatabaseOpenHelper.getWritableDatabase().insert(EMAIL_ADDRESS_TABLE, null, emailAddressAndGuid);
		return rowID;
	}
	
	/**
	 * Moves each address to the given guid if it is already stored, and otherwise inserts the
	 * whole values. Because email is the primary key, each address points at one contact at most.
	 */
	public void updateEmailAddresses(List<ContentValues> emailAddressAndGuids) {
	    for (ContentValues emailAddressAndGuid : emailAddressAndGuids) {
	    	String emailAddress = emailAddressAndGuid.getAsString(KEY_EMAIL);
	    	int affectedRowCount = updateEmailAddress(emailAddress, emailAddressAndGuid.getAsString(KEY_GUID));
	    	if(affectedRowCount == 0) {
	    		createEmailAddress(emailAddressAndGuid);
	    	}
	    }
	}
	
	private int updateEmailAddress(String emailAddress, String guid) {
		ContentValues updatedValues = new ContentValues();
		updatedValues.put(KEY_GUID, guid);
		String[] whereArgs={emailAddress};
		return mDatabaseOpenHelper.getWritableDatabase().update(EMAIL_ADDRESS_TABLE, updatedValues, KEY_EMAIL + "=?", whereArgs);
	}
	
	public void deleteEmailAddressesForGuids(List<String> guidsToDelete) {
		for(String stringGuid : guidsToDelete) {
			mDatabaseOpenHelper.getWritableDatabase().delete(EMAIL_ADDRESS_TABLE, KEY_GUID + "=?", new String[]{stringGuid});
		}
	}

	/**
	 * Stores haspic as the quoted text "\"1\"" or "\"-1\"", the same strings getContactWithPics
	 * binds. Returns the number of rows updated, which is 0 for an unknown guid.
	 */
	public int markContactHasPic(String guid, boolean hasPic) {
		ContentValues updateValues = new ContentValues();
		if (hasPic) {
			updateValues.put(KEY_HAS_PIC, "\"1\"");
		} else {
			updateValues.put(KEY_HAS_PIC, "\"-1\"");
		}
		
		return updateContact(KEY_GUID + " = ?", new String[]{guid}, updateValues);
	}
	
	/**
	 * Counts by fetching every contact through getContactMatches("*") and reading getCount. An
	 * empty table returns a null cursor, which gives 0. The finally block closes the cursor even
	 * if getCount throws.
	 */
	public int getContactCount() {
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = getContactMatches("*", mColumnMap, null, null, null, null);	
			if (cursor != null)
				count = cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Rank is 1-based over score order: rank 3 passes limit "1" and offset "2", giving "2,1", the
	 * row with the third-highest score.
	 */
	public Cursor getContactByRank(int rank) {
		return getContactMatches("*", mColumnMap, null, "1", (rank-1) + "", null);
	}
	
	
	/* Contact Network with Network pics */
	
	public long createContactNetworkWithPics(ContentValues values) {
		// contact_guid is the table's primary key, so a second insert for the same contact fails
		// and returns -1.
		long rowId = mDatabaseOpenHelper.getWritableDatabase().insert(CONTACT_WITH_NETWORK_PICS_TABLE, null, values);
		return rowId;
	}
	
	 public void saveContactNetworkWithPicsListIntoDatabase(List<ContentValues> contacts) {
	    for(ContentValues contact : contacts) {
	    	createContactNetworkWithPics(contact);
	    }
	 }
	
	/**
	 * Uses the same upsert pattern as updateContactList, keyed on contact_guid instead of guid.
	 */
	public void updateContactNetworkWithPicList(List<ContentValues> contacts) {
		int rowUpdated;
		for(ContentValues contact : contacts) {
			String guid = contact.getAsString(KEY_CONTACT_GUID);
			rowUpdated = updateContactNetworkWithPicsByGuid(guid,contact);
			if (rowUpdated == 0)
			{
				contact.put(KEY_CONTACT_GUID, guid);
				createContactNetworkWithPics(contact);
			}
			if(Elterix.getIsDebug())
				Log.d("Elterix", "Total rows updated:" + rowUpdated);
		}
	}
	
	public void deleteContactWithNetworkPicsList(List<String> guids)
	{
		for(String stringGuid : guids)
		{
			mDatabaseOpenHelper.getWritableDatabase().delete(CONTACT_WITH_NETWORK_PICS_TABLE, KEY_CONTACT_GUID + "=?", new String[]{stringGuid});
		}
	}
	
	public int updateContactNetworkWithPics(String whereClause, String[] whereArgs, ContentValues values) {
		return mDatabaseOpenHelper.getWritableDatabase().update(CONTACT_WITH_NETWORK_PICS_TABLE, values, whereClause, whereArgs);
	}
	
	public int updateContactNetworkWithPicsByRowId(long rowId, ContentValues values) {
		return updateContactNetworkWithPics(COLUMN_ROW_ID + " = " + rowId, null, values);
	}
	
	public int updateContactNetworkWithPicsByGuid(String guid, ContentValues values) {
		values.remove(KEY_CONTACT_GUID);
		return updateContactNetworkWithPics(KEY_CONTACT_GUID + " = ?", new String[]{guid}, values);
	}
	
	/**
	 * Joins contacts to network rows where guid equals contact_guid. With null columns and the
	 * join projection map, the cursor holds only the contact table's rowid as _id, in no set
	 * order, and limit caps the row count. Returns null when no row joins.
	 */
	public Cursor getContactNetworkWithNetworkPicList(String limit)
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		String contactJoinContactNetworkWithPics = FTS_VIRTUAL_SEARCH_TABLE +
		 " INNER JOIN " +  CONTACT_WITH_NETWORK_PICS_TABLE + " ON (" +
		 FTS_VIRTUAL_SEARCH_TABLE + "." + COLUMN_GUID +" = " +
		 CONTACT_WITH_NETWORK_PICS_TABLE + "." + COLUMN_CONTACT_GUID + ")"; 
		
		builder.setTables(contactJoinContactNetworkWithPics);
		builder.setProjectionMap(mContactNetworkJoinColumnMap);
		
		Cursor cursor = null;
		try {
			cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(),
								   null, null, null, null, null, null,
								   limit);
			if (cursor == null) {
				return null;
			} else if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "error in managed query  " + e.toString());
		}
		
		return cursor;
	}
	
	
	
	/* SMS Methods */
	public void createSms(String conversationId, String phone, long date, int type, String body)
	{
		// Inserts one SMS row, storing date and type as numbers in their NUMERIC columns; the
		// insert result is not returned.
		ContentValues smsValues = new ContentValues();
		smsValues.put(KEY_CONVERSATION_ID, conversationId);
		smsValues.put(KEY_PHONE, phone);
		smsValues.put(KEY_DATE, Long.valueOf(date));
		smsValues.put(KEY_TYPE, Integer.valueOf(type));
		smsValues.put(KEY_BODY, body);
		
		mDatabaseOpenHelper.getWritableDatabase().insert(SMS_TABLE, null, smsValues);
	}
	
	public Cursor getSmses(String whereClause, String[] whereArgs, String orderBy, String limit)
	{
		// Plain query on the sms table: null columns return every column, and unlike the contact
		// reads, an empty result comes back as an empty cursor rather than null.
		return mDatabaseOpenHelper.getReadableDatabase().query(SMS_TABLE, null,
							   whereClause, whereArgs, null, null,
							   orderBy,
							   limit);
	}
	
	

	/**
	 * Owns the schema: it creates the four tables on first open and recreates them on any upgrade.
	 */
	private static class ContactOpenHelper extends SQLiteOpenHelper {

		/**
		 * Kept from the constructor and from onCreate so that dropAllTablesData can delete rows
		 * without reopening the database.
		 */
		private SQLiteDatabase mDatabase;
		
		/**
		 * guid is the primary key. Only score declares a type (NUMERIC), so the other columns keep
		 * whatever type each value was given. haspic takes its default when a row is inserted
		 * without it.
		 */
		private static final String FTS_TABLE_CREATE =
			"CREATE TABLE " + FTS_VIRTUAL_SEARCH_TABLE +"("
			+ KEY_GUID
			+ " PRIMARY KEY UNIQUE, "
			+ KEY_NAME
			+ ", " + KEY_TITLE
			+ ", " + KEY_ICON
			+ ", " + KEY_EMAIL
			+ ", " + KEY_EMAIL_SCORE
			+ ", " + KEY_PHONE
			+ ", " + KEY_CONTACT_SCORE
			+ " NUMERIC" 
			+ ", " + KEY_HAS_PIC
			+ " DEFAULT \"0\""
			+ ");";
		
		/**
		 * Holds one row per contact_guid with a numeric count; getContactNetworkWithNetworkPicList
		 * joins it to contacts on guid.
		 */
		private static final String CONTACT_NETWORK_PICS_TABLE_CREATE = 
			"CREATE TABLE " + CONTACT_WITH_NETWORK_PICS_TABLE + "("
			+ KEY_CONTACT_GUID
			+ " TEXT PRIMARY KEY UNIQUE, "
			+ KEY_COUNT
			+ " NUMERIC"
			+ ");";
		
		/**
		 * Has no key, so each createSms call adds a new row, even for identical messages.
		 */
		private static final String SMS_TABLE_CREATE = 
			"CREATE TABLE " + SMS_TABLE + "("
			+ KEY_PHONE
			+ " TEXT, "
			+ KEY_DATE
			+ " NUMERIC, "
			+ KEY_TYPE
			+ " NUMERIC, "
			+ KEY_CONVERSATION_ID
			+ " TEXT, "
			+ KEY_BODY
			+ " TEXT"
			+ ");";
		
		/**
		 * Stores each address once, pointing at one contact guid; getContactListBySmtpAddress
		 * reads it in a subquery.
		 */
		private static final String EMAIL_ADDRESS_TABLE_CREATE = 
			"CREATE TABLE " + EMAIL_ADDRESS_TABLE + "("
			+ KEY_EMAIL
			+ " TEXT PRIMARY KEY UNIQUE, "
			+ KEY_GUID
			+ " TEXT"
			+ ");";
		
		ContactOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			// Opening the database here runs onCreate or onUpgrade during construction, which is
			// inside the first getInstance call.
			mDatabase = getWritableDatabase();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			mDatabase=db;
			mDatabase.execSQL(FTS_TABLE_CREATE);
			mDatabase.execSQL(CONTACT_NETWORK_PICS_TABLE_CREATE);
			mDatabase.execSQL(SMS_TABLE_CREATE);
			mDatabase.execSQL(EMAIL_ADDRESS_TABLE_CREATE);
		}
		
		/**
		 * Deletes every row but keeps the tables, clearing contacts, email addresses and SMS in
		 * that order. The network-pics table is left as it is. The contact and SMS counts are
		 * logged.
		 */
		public void dropAllTablesData()
		{
			int totalRowsDeleted = mDatabase.delete(FTS_VIRTUAL_SEARCH_TABLE, null, null);
			Log.i("Elterix", "Total deleted contacts " + totalRowsDeleted);
			mDatabase.delete(EMAIL_ADDRESS_TABLE, null, null);
			totalRowsDeleted = mDatabase.delete(SMS_TABLE, null, null);
			Log.i("Elterix", "Total deleted SMS messages " + totalRowsDeleted);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Elterix", "Upgrading database from version " + oldVersion + " to "
	                + newVersion + ", which will destroy all old data");
	        db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_SEARCH_TABLE);
	        db.execSQL("DROP TABLE IF EXISTS " + CONTACT_WITH_NETWORK_PICS_TABLE);
	        db.execSQL("DROP TABLE IF EXISTS " + SMS_TABLE);
	        db.execSQL("DROP TABLE IF EXISTS " + EMAIL_ADDRESS_TABLE);
	        onCreate(db);
		}
		
	}
	
    /**
     * Returns true only when the first character is an ASCII digit from 0 to 9; null or empty
     * input gives false.
     */
    private final static boolean isStartsWithNumber(String str) {
    	boolean result = false;
    	
    	if (str != null && str.length() != 0) {
    		char firstChar = str.charAt(0);
    		if (firstChar >= '0' && firstChar <= '9') {
    			result = true;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Has seven placeholders in a fixed order: three on email, two on title, two on name. The
     * free-text branch of getContactMatches binds them by position, so any change here must be
     * mirrored there.
     */
    private static final String sQuerySelection = 
		"email LIKE ?"
		+ " or " + "email LIKE ?"
		+ " or " + "email LIKE ?"
		+ " or " + "title LIKE ?"
		+ " or " + "title LIKE ?"
		+ " or " + "name LIKE ?"
		+ " or " + "name LIKE ?";
    
    /**
     * Clears the data through the helper's kept connection; registered observers are not notified.
     */
    public void dropContactData()
    {
    	mDatabaseOpenHelper.dropAllTablesData();
    }
}
