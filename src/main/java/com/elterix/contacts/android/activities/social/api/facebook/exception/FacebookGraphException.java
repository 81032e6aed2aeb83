package com.elterix.contacts.android.activities.social.api.facebook.exception;

/**
 * An error response from the Graph API. The message names the error type and the error message,
 * e.g. "Received Facebook error response of type OAuthException: Invalid token".
 */
public class FacebookGraphException extends FacebookException {

    private static final long serialVersionUID = 1L;

    public FacebookGraphException(String errorType, String errorMessage) {
        super("Received Facebook error response of type " + errorType + ": " + errorMessage);
    }

}
