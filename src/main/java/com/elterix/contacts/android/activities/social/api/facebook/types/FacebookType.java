package com.elterix.contacts.android.activities.social.api.facebook.types;

/**
 * Base of every Graph API type; NamedFacebookType, Video and Comment build on it.
 */
public class FacebookType {

    public FacebookType() {
    }

}
