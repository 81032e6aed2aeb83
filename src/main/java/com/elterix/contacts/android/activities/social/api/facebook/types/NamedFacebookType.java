/*
 * Adds a name string tagged with @Facebook to FacebookType and exposes it through a getter only.
 */
package com.elterix.contacts.android.activities.social.api.facebook.types;

import com.elterix.contacts.android.activities.social.api.facebook.Facebook;

public class NamedFacebookType extends FacebookType {

    @Facebook
    private String name;

    public String getName() {
        return name;
    }
}
