/*
 * Wraps the single "linkedin" profile of an aggregated profile and reads its x: properties on each
 * call. Every getter returns null when that profile is absent, and the position arguments are
 * ignored. getSize is 1 or 0 to match. Connections are counted as the length of a JSON array, not
 * the keys of an object as in the Facebook storage.
 */
package com.elterix.contacts.android.activities.updates;

import android.util.Log;

import com.elterix.contacts.android.provider.AggregatedGenericProfile;
import com.elterix.contacts.android.provider.GenericProfileDTO;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * LinkedInDataStorage reads and stores LinkedIn data for a given Elterix profile
 * (Linked profiles).
 */
public class LinkedInDataStorage {
    private GenericProfileDTO oneProfile;

    public LinkedInDataStorage(AggregatedGenericProfile profile) {
        // With a null profile, oneProfile stays null, so the storage acts as empty.
        if (profile != null) {
            oneProfile = profile.getProfileByType("linkedin");
        }
    }

    public String getName(int position) {
        return (oneProfile == null ? null : oneProfile.getProperty("x:Name"));
    }

    public String getTitle(int position) {
        return (oneProfile == null ? null : oneProfile
                .getProperty("x:JobTitle"));
    }

    public String getCompany(int position) {
        return (oneProfile == null ? null : oneProfile
                .getProperty("x:CompanyName"));
    }

    /**
     * Returns null without a profile. Returns "0" when x:Friends is missing, or when it is not a
     * JSON array, which is also logged. Otherwise it returns the array length as a string; for
     * example, a three-element array gives "3", which LinkedInDataAdapter parses back into an int.
     */
    public String getConnections(int position) {
        String totalConnection;
        if (oneProfile == null) {
            totalConnection = null;
        } else {
            String friendsStr = oneProfile.getProperty("x:Friends");
            totalConnection = "0";
            if (friendsStr != null) {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(friendsStr);
                    totalConnection = Integer.toString(jsonArray.length());
                } catch (JSONException e) {
                    Log.e("Elterix", "No friends data for linkedin");
                }
            }
        }
        return totalConnection;
    }

    public String getPublicSiteURL(int position) {
        return (oneProfile == null ? null : oneProfile
                .getProperty("x:PublicSiteUrl"));
    }

    /**
     * The image address is a stored property handed as is to the image loader, rather than being
     * built from an id.
     */
    public String getImageURL(int position) {
        return (oneProfile == null ? null :  oneProfile.getProperty("x:ImageUrl"));
    }

    public int getSize() {
        return oneProfile != null ? 1 : 0;
    }

    public String getIndustry(int position) {
        return (oneProfile == null ? null : oneProfile.getProperty("x:Industry"));
    }
    
    public String getProfile() {
        return (oneProfile == null ? null : oneProfile.getProperty("x:Profile"));
    }

    public String getLocation(int position) {
        return (oneProfile == null ? null : oneProfile
                .getProperty("x:CurrentLocationName"));
    }

    public String getDistance(int position) {
        return (oneProfile == null ? null : oneProfile
                .getProperty("x:Distance"));
    }
}
