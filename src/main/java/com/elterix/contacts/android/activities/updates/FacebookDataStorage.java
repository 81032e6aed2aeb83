/*
 * Wraps the single "facebook" profile of an aggregated profile and reads its x: properties on
 * demand. Every getter ignores its position argument and returns null when no such profile is
 * held. getSize reports 1 or 0 to match, so an adapter shows at most one row. Friends are counted
 * from the keys of a JSON object. The picture address is built from the Uid rather than read from
 * a stored URL.
 */
package com.elterix.contacts.android.activities.updates;

import android.util.Log;

import com.elterix.contacts.android.provider.AggregatedGenericProfile;
import com.elterix.contacts.android.provider.GenericProfileDTO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FacebookDataStorage reads and stores Facebook data for a given Elterix profile
 * (Linked profiles).
 */
public class FacebookDataStorage {
    private GenericProfileDTO oneProfile;

    public FacebookDataStorage(AggregatedGenericProfile contactProfile) {
        // With a null aggregated profile, oneProfile stays null and every getter below returns
        // null, while getSize returns 0.
        if (contactProfile != null) {
            Log.i("++++++++++++++++++++++++++++++++++++", "contactProfile is nulllll");
            oneProfile = contactProfile.getProfileByType("facebook");
        }

    }

    public String getName(int position) {
        return (oneProfile == null ? null : oneProfile
                .getProperty("x:Name"));
    }

    public String getTitle(int position) {
        return (oneProfile == null ? null : oneProfile
                .getProperty("x:JobTitle"));
    }

    public String getCompany(int position) {
        return (oneProfile == null ? null : oneProfile
                .getProperty("x:CompanyName"));
    }

    public String getBirthday(int position) {
        return (oneProfile == null ? null : oneProfile
                .getProperty("x:Birthday"));
    }

    public String getLocation(int position) {
        return (oneProfile == null ? null : oneProfile
                .getProperty("x:CurrentLocationName"));
    }

    /**
     * Returns null without a profile. Returns "0" when x:Friends is missing or is not a JSON
     * object. Otherwise it returns the number of keys as a string; for example, {"a":1,"b":2}
     * gives "2". FacebookDataAdapter feeds this to Integer.parseInt, so it must stay numeric or
     * null.
     */
    public String getConnections(int position) {
        if (oneProfile == null)
            return null;
        else {
            String friendsStr = oneProfile.getProperty("x:Friends");
            String totalConnection = "0";
            if (friendsStr != null) {
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(friendsStr);
                    // names() is null for an empty object
                    JSONArray allFriends = jsonObj.names();
                    int count = allFriends == null ? 0 : allFriends.length();
                    totalConnection = Integer.toString(count);
                } catch (JSONException e) {

                }
            }
            return totalConnection;
        }
    }

    public String getPublicSiteURL(int position) {
        return (oneProfile == null ? null : oneProfile
                .getProperty("x:PublicSiteUrl"));
    }

    public String getImageURL(int position) {
        return (oneProfile == null ? null : "http://graph.facebook.com/"
                + oneProfile.getProperty("x:Uid") + "/picture");
    }

    public String getUserId(int position) {
        return (oneProfile == null ? null : oneProfile
                .getProperty("x:Uid"));
    }

    public int getSize() {
        return oneProfile != null ? 1 : 0;
    }

}
