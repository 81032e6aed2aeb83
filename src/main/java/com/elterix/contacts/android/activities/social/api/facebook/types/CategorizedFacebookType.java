/*
 * Adds a category string tagged with @Facebook on top of the named type, exposed through a getter.
 */
package com.elterix.contacts.android.activities.social.api.facebook.types;

import com.elterix.contacts.android.activities.social.api.facebook.Facebook;

public class CategorizedFacebookType extends NamedFacebookType {

    @Facebook
    private String category;

    public String getCategory() {
        return category;
    }
}
