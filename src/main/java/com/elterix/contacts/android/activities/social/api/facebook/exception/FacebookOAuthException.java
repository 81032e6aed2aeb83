/*
 * A FacebookGraphException subtype whose constructor also calls
 * AuthenticationService.facebookNotifyExpiration() every time an instance is built. Any exception
 * from that call is logged and swallowed, so creating the exception never fails because of the
 * notification.
 */
package com.elterix.contacts.android.activities.social.api.facebook.exception;

import android.util.Log;

import com.elterix.contacts.xobnicloud.auth.AuthenticationService;

public class FacebookOAuthException extends FacebookGraphException {

    private static final long serialVersionUID = 1051064542879228995L;

    public FacebookOAuthException(String errorType, String errorMessage) {
        super(errorType, errorMessage);
        try {
            // any request failed due to OAuth, we will notify the token expiration
            AuthenticationService.facebookNotifyExpiration();
        } catch (Exception e) {
            Log.e("Elterix", "Request to remove oauth token failed" + e.toString());
        }
    }
}
