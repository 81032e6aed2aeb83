package com.elterix.contacts.android.activities.social.api.facebook.json;

/**
 * Allows arbitrary objects to be directly serialized.
 */
public interface JsonString {

    /**
     * Returns a JSON representation of the instance.
     * 
     * @return the string
     */
    public String toJsonString();

}
