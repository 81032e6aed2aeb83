package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar), installed by
 * DeviceStandIn with the tables of the data file: "calendars", "instances" (one row per occurrence
 * of an event: event_id, title, begin, end, allDay, organizer, eventLocation, description) and
 * "attendees" (event_id, attendeeName, attendeeEmail, ...). As on the device, each instance gets
 * the startDay (Julian day) and startMinute of its begin in local time, and
 * instances/when/<begin>/<end> lists the instances that overlap that span.
 */
public class CalendarTableProvider extends TableProvider {
	private static final long DAY = 86400000L;
	private static final long JULIAN_DAY_OF_EPOCH = 2440588L;

	@Override
	void add(String table, Map<String, Object> row) {
		if (table.equals("instances")) {
			long begin = ((Number) row.get("begin")).longValue();
			long local = begin + TimeZone.getDefault().getOffset(begin);
			row.put("startDay", Math.floorDiv(local, DAY) + JULIAN_DAY_OF_EPOCH);
			row.put("startMinute", Math.floorMod(local, DAY) / 60000L);
		}
		super.add(table, row);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() == 4 && segments.get(0).equals("instances") && segments.get(1).equals("when")) {
			List<String> args = new ArrayList<String>(Arrays.asList(segments.get(3), segments.get(2)));
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
			selection = "begin <= CAST(? AS INTEGER) AND end >= CAST(? AS INTEGER)"
					+ (selection == null ? "" : " AND (" + selection + ")");
			selectionArgs = args.toArray(new String[args.size()]);
		}
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
