/*
 * A FacebookException subtype that only passes a message, and optionally a cause, on to its parent
 * constructors.
 */
package com.elterix.contacts.android.activities.social.api.facebook.exception;

public class FacebookJsonMappingException extends FacebookException {

    private static final long serialVersionUID = -8428052916537754622L;

    public FacebookJsonMappingException(String message) {
        super(message);
    }

    public FacebookJsonMappingException(String message, Throwable cause) {
        super(message, cause);
    }

}
