/*
 * Declares one method that turns an error code, type and message into a FacebookException.
 */
package com.elterix.contacts.android.activities.social.api.facebook.exception;

public interface FacebookExceptionMapper {

    public FacebookException exceptionForTypeAndMessage(Integer errorCode, String errorType,
            String errorMessage);

}
