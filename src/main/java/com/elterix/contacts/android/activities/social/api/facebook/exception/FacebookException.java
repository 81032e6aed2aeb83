package com.elterix.contacts.android.activities.social.api.facebook.exception;

/**
 * Base of the Facebook API exceptions. Unchecked, so callers need not declare it.
 */
public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }

}
