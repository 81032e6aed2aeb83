package standin;

import java.util.List;
import java.util.Map;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for a system content provider of the device (see DeviceStandIn): its rows live in an
 * in-memory SQLite database, a table per first path segment of the URI ("root" for none), and
 * queries, inserts, updates and deletes run there with the caller's selection and sort order.
 * Changes notify the URI's observers.
 */
public class TableProvider extends ContentProvider {
	protected SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		return true;
	}

	/** The table that a URI names. */
	protected String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.isEmpty() ? "root" : segments.get(0);
	}

	/** Adds a row of the data file, creating the table and its columns as needed. */
	void add(String table, Map<String, Object> row) {
		String name = table.isEmpty() ? "root" : table;
		db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		ContentValues values = new ContentValues();
		for (Map.Entry<String, Object> value : row.entrySet()) {
			Object v = value.getValue();
			ensureColumn(name, value.getKey(), v);
			if (v instanceof Number) {
				values.put(value.getKey(), ((Number) v).longValue());
			} else if (v != null) {
				values.put(value.getKey(), v.toString());
			}
		}
		db.insert(name, null, values);
	}

	/** Adds the column if the table lacks it, numeric when its first value is a number. */
	private void ensureColumn(String table, String column, Object sample) {
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			while (c.moveToNext()) {
				if (c.getString(1).equals(column)) {
					return;
				}
			}
		} finally {
			c.close();
		}
		db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + (sample instanceof Number ? " INTEGER" : ""));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		if (projection != null) {
			for (String column : projection) {
				if (column.matches("\\w+")) {
					ensureColumn(table, column, null);
				}
			}
		}
		Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
		for (String column : values.keySet()) {
			ensureColumn(table, column, values.get(column));
		}
		long id = db.insert(table, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update(table(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(table(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** The contacts provider (com.android.contacts): its data/phones, data/emails and data/postals are tables of their own. */
	public static class Contacts extends TableProvider {
		@Override
		protected String table(Uri uri) {
			List<String> segments = uri.getPathSegments();
			return segments.size() > 1 && segments.get(0).equals("data") ? segments.get(1) : super.table(uri);
		}
	}
}
