package com.elterix.contacts.android.activities.social.api.facebook.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the date strings the Graph API sends.
 */
public final class DateUtils {

    /**
     * The Graph API's long date format, e.g. "2010-06-23T19:07:43+0000".
     */
    public static final String FACEBOOK_LONG_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private DateUtils() {
    }

    /**
     * Parses a long-format date such as "2010-06-23T19:07:43+0000". Returns null for a null string
     * or one that does not parse.
     */
    public static Date toDateFromLongFormat(String date) {
        if (date == null) {
            return null;
        }
        // SimpleDateFormat is not thread-safe, so each call builds its own.
        SimpleDateFormat format = new SimpleDateFormat(FACEBOOK_LONG_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

}
