/*
 * Extends the named type with a period, a description and a list of JsonObject values. The list
 * starts empty rather than null. getValues returns that same list, not a copy or a read-only view,
 * so callers can change it.
 */
package com.elterix.contacts.android.activities.social.api.facebook.types;

import com.elterix.contacts.android.activities.social.api.facebook.Facebook;
import com.elterix.contacts.android.activities.social.api.facebook.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Insight extends NamedFacebookType {

    @Facebook
    private String period;

    @Facebook
    private List<JsonObject> values = new ArrayList<JsonObject>();

    @Facebook
    private String description;

    public String getPeriod() {
        return period;
    }

    public String getDescription() {
        return description;
    }

    public List<JsonObject> getValues() {
        return values;
    }

}
