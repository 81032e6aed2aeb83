/*
 * Extends the categorized named type with one access token string, tagged
 * @Facebook("access_token") and exposed only through a getter.
 */
package com.elterix.contacts.android.activities.social.api.facebook.types;

import com.elterix.contacts.android.activities.social.api.facebook.Facebook;

public class Account extends CategorizedFacebookType {

    @Facebook("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
