package com.elterix.contacts.android.util;

import java.text.NumberFormat;
import java.util.Date;

/**
 * Formats numbers and times for display.
 */
public class FormatUtils {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/** The number with its digits grouped, e.g. 1,234. */
	public static String numberFormat(int number) {
		return NumberFormat.getIntegerInstance().format(number);
	}

	/** How long ago the date was, e.g. "5 minutes ago". */
	public static String getTrackableTime(Date date) {
		long ago = Math.max(0, System.currentTimeMillis() - date.getTime());
		if (ago < MINUTE) {
			return "just now";
		} else if (ago < HOUR) {
			return plural(ago / MINUTE, "minute");
		} else if (ago < DAY) {
			return plural(ago / HOUR, "hour");
		}
		return plural(ago / DAY, "day");
	}

	private static String plural(long count, String unit) {
		return count + " " + unit + (count == 1 ? "" : "s") + " ago";
	}
}
