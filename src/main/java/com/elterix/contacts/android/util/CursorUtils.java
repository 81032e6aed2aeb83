package com.elterix.contacts.android.util;

import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * This class retrieves data from a Cursor and returns either a property off of it, or
 * a default value in the event of the column not being present. 
 *
 */
public class CursorUtils {

	/**
	 * Intersect a set of cursors down to a single cursor. This is a utility wrapper
	 * for the variant of intersect that only accepts two cursors at time. 
	 */
	public static Cursor intersect(Cursor[] cursors) {
		// An empty array gives null rather than an empty cursor. A single cursor is returned as it
		// is, neither intersected nor closed.
		if (cursors.length < 1) {
			return null;
		} else if (cursors.length == 1) {
			return cursors[0];
		} else {
			Cursor c = cursors[0];
			// Folds left: ((c0 ∩ c1) ∩ c2) and so on. The merge adds rows in ascending id order,
			// so each intermediate result stays sorted for the next round. Each round closes both
			// of its inputs.
			for (int ii = 1; ii < cursors.length; ii++) {
				c = intersect(c, cursors[ii]);
			}
			return c;
		}
	}
	
	/**
	 * Intersect two cursors into a cursor containing the common elements between them.
	 * 
	 * WARNING WARNING WARNING!
	 * 
	 * This function only works if the input cursors are sorted by their id fields.
	 * 
	 * WARNING WARNING WARNING!
	 * 
	 * Both input cursors are closed when done.
	 * 
	 * @param c1
	 * @param c2
	 * @return a Cursor with columns contact_id and display_name that contains
	 *         the intersection of c1 and c2.
	 * 
	 */
	public static Cursor intersect(Cursor c1, Cursor c2) {
		// 1 - Make some declarations 
		final int CONTACTID = 0;
		final int DISPLAYNAME = 1;
		// Columns are read by position, not by name. Every input cursor must hold the contact id
		// at column 0 and the display name at column 1.
		final String[] proj = new String[]{"contact_id",
				                           "display_name"};
		
		// 2 - Create a new Cursor to hold the intersection of the two 
		// input cursors.
		MatrixCursor result = new MatrixCursor(proj);
		
		// 3 - Reach into the input cursors and pull out their contact ids.
		// The contact ids are used to determine matching. 
		c1.moveToFirst();
		// This is a merge walk over two lists sorted in ascending id order. The side with the
		// smaller id advances. Example: ids 1,3,5 and 3,4,5 give 3,5. An empty input ends the loop
		// at once and yields an empty result.
		c2.moveToFirst();
		while ((!c1.isAfterLast()) && (!c2.isAfterLast())) {
			long contactId1 = c1.getLong(CONTACTID);
			long contactId2 = c2.getLong(CONTACTID);
			// A duplicate id on one side matches only once per partner row. For example, 3,3
			// against 3 gives a single row.
			if (contactId1 == contactId2) {
				// The display name is always taken from c1.
				result.addRow(new Object[]{contactId1, c1.getString(DISPLAYNAME)});
				c1.moveToNext();
				c2.moveToNext();
			} else if (contactId1 < contactId2) {
				c1.moveToNext();
			} else if (contactId1 > contactId2) {
				c2.moveToNext();
			}	
		}
		// The inputs are closed only when the loop finishes normally. If an exception is thrown in
		// the loop, both stay open.
		c1.close();
		c2.close();
		return result;
	}
	
	public static String getStringFromCursorOrDefault(Cursor cursor, String key, String defaultVal) {
		int colIndex = cursor.getColumnIndex(key);
		return getStringFromCursorOrDefault(cursor, colIndex, defaultVal);
	}
	
	/**
	 * Utility function that fetches a string from the cursor, falling back to a default
	 * when the column is not present. 
	 * @param cursor			The cursor to fetch from
	 * @param colIndex			The index of the column to fetch
	 * @param defaultVal		The default value to substitute when the column index is -1
	 * @return					The column value or the default
	 */
	public static String getStringFromCursorOrDefault(Cursor cursor, int colIndex, String defaultVal) {
		// Only a missing column, which getColumnIndex reports as -1, selects the default. A
		// present column holding NULL is still read through the cursor.
		if (colIndex > -1) {
			return cursor.getString(colIndex);
		} else {
			return defaultVal; 
		}
	}
	
	public static double getDoubleFromCursorOrDefault(Cursor cursor, String key, double defaultVal) {
		int colIndex = cursor.getColumnIndex(key);
		return getDoubleFromCursorOrDefault(cursor, colIndex, defaultVal);
	}
	
	public static double getDoubleFromCursorOrDefault(Cursor cursor, int colIndex, double defaultVal) {
		if (colIndex > -1) {
			return cursor.getDouble(colIndex);
		} else {
			return defaultVal;
		}
	}
	
	public static int getIntFromCursorOrDefault(Cursor cursor, String key, int defaultVal) {
		int colIndex = cursor.getColumnIndex(key);
		return getIntFromCursorOrDefault(cursor, colIndex, defaultVal);
	}
	
	/**
	 * Utility function that fetches an int from the cursor, falling back to a default
	 * when the column is not present. 
	 * @param cursor			The cursor to fetch from
	 * @param colIndex			The index of the column to fetch
	 * @param defaultVal		The default value to substitute when the column index is -1
	 * @return					The column value or the default
	 */
	public static int getIntFromCursorOrDefault(Cursor cursor, int colIndex, int defaultVal) {
		if (colIndex > -1) {
			return cursor.getInt(colIndex);
		} else {
			return defaultVal; 
		}
	}
	
	public static long getLongFromCursorOrDefault(Cursor cursor, String key, long defaultVal) {
		int colIndex = cursor.getColumnIndex(key);
		return getLongFromCursorOrDefault(cursor, colIndex, defaultVal);
	}
	
	/**
	 * Utility function that fetches a long from the cursor, falling back to a default
	 * when the column is not present. 
	 * @param cursor			The cursor to fetch from
	 * @param colIndex			The index of the column to fetch
	 * @param defaultVal		The default value to substitute when the column index is -1
	 * @return					The column value or the default
	 */
	public static long getLongFromCursorOrDefault(Cursor cursor, int colIndex, long defaultVal) {
		if (colIndex > -1) {
			return cursor.getLong(colIndex);
		} else {
			return defaultVal; 
		}
	}
	
	/**
	 * Utility function that fetches a boolean from the cursor, falling back to a default
	 * when the column is not present. 
	 * @param cursor			The cursor to fetch from
	 * @param key				The name of the column to fetch
	 * @param defaultVal		The default value to substitute when the column is missing
	 * @return					The column value or the default
	 */
	public static boolean getBooleanFromCursorOrDefault(Cursor cursor, String key, boolean defaultVal) {
		int colIndex = cursor.getColumnIndex(key);
		return getBooleanFromCursorOrDefault(cursor, colIndex, defaultVal);
	}
	
	/**
	 * Utility function that fetches a boolean (stored as an int, non-zero meaning true)
	 * from the cursor, falling back to a default when the column is not present. 
	 * @param cursor			The cursor to fetch from
	 * @param colIndex			The index of the column to fetch
	 * @param defaultVal		The default value to substitute when the column index is -1
	 * @return					The column value or the default
	 */
	public static boolean getBooleanFromCursorOrDefault(Cursor cursor, int colIndex, boolean defaultVal) {
		// The default is mapped to 1 or 0 so it can go through the int path. Any non-zero stored
		// value reads as true, so 2 gives true.
		int val = getIntFromCursorOrDefault(cursor, colIndex, defaultVal ? 1 : 0);
		return val != 0;
	}
}
