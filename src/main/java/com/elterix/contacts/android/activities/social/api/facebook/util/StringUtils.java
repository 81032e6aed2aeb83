package com.elterix.contacts.android.activities.social.api.facebook.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Returns only the digits of the string, in order: "(555) 123-4567" gives "5551234567". A null
     * string gives "", so the result is never null.
     */
    public static String getOnlyNumerics(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

}
