package com.elterix.contacts.android.activities.social.api.facebook.json;

/**
 * A raw JSON object kept as is, such as one entry of Insight's values.
 */
public class JsonObject {

    public JsonObject() {
    }

}
