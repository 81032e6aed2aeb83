package standin;

import java.util.List;

import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the device's SMS provider (authority "sms", filled by DeviceStandIn):
 * content://sms/ holds the messages, newest first unless the caller sorts;
 * content://sms/conversations has a row per thread (thread_id, msg_count, snippet = the newest
 * body, date) and content://sms/conversations/THREAD_ID that thread's messages.
 */
public class SmsProvider extends TableProvider {
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> segments = uri.getPathSegments();
		String order = sortOrder != null ? sortOrder : "date DESC";
		if (segments.isEmpty() || !segments.get(0).equals("conversations")) {
			return super.query(uri, projection, selection, selectionArgs, order);
		}
		if (segments.size() > 1) {
			String[] args = new String[1 + (selectionArgs != null ? selectionArgs.length : 0)];
			args[0] = segments.get(1);
			if (selectionArgs != null) {
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			}
			return super.query(Uri.parse("content://sms/"), projection,
					"thread_id = ?" + (selection != null ? " AND (" + selection + ")" : ""), args, order);
		}
		Cursor c = db.query("(SELECT thread_id, COUNT(*) AS msg_count, body AS snippet, MAX(date) AS date"
				+ " FROM root GROUP BY thread_id)", projection, selection, selectionArgs, null, null, order);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
}
