/*
 * A FacebookGraphException subtype that adds nothing and passes the error type and message to its
 * parent.
 */
package com.elterix.contacts.android.activities.social.api.facebook.exception;

public class FacebookQueryParseException extends FacebookGraphException {

    private static final long serialVersionUID = 9191262331432482077L;

    public FacebookQueryParseException(String errorType, String errorMessage) {
        super(errorType, errorMessage);
    }
}
