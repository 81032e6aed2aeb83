/*
 * Adds a link and a description string, each tagged with @Facebook, to the categorized named type,
 * with getters only.
 */
package com.elterix.contacts.android.activities.social.api.facebook.types;

import com.elterix.contacts.android.activities.social.api.facebook.Facebook;

public class Application extends CategorizedFacebookType {

    @Facebook
    private String link;

    @Facebook
    private String description;

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }
}
