/*
 * Collects profiles in a map keyed by network type string and answers property lookups across
 * them. A property comes either from one named type or from walking PROFILE_FALLBACK_SEQUENCE in
 * order and taking the first non-null value. The same sequence decides whether the set counts as
 * complete, and the oldest profile timestamp is derived from the map.
 */
package com.elterix.contacts.android.provider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AggregatedGenericProfile {
    /**
     * Order matters: earlier types win in getPrefferedValueByKey, and all five must be present for
     * hasCompleteProfiles to return true.
     */
    public static final String[] PROFILE_FALLBACK_SEQUENCE = {
            "facebook", "linkedin", "twitter", "elterix", "outlook"};


    HashMap<String, GenericProfileDTO> mAllProfiles = new HashMap<String, GenericProfileDTO>();

    public void addProfiles(List<GenericProfileDTO> profiles) {
        for (GenericProfileDTO profile : profiles) {
            addProfile(profile);
        }
    }

    public void addProfile(GenericProfileDTO profile) {
        // A later profile of the same type replaces the earlier one.
        mAllProfiles.put(profile.getProfileType(), profile);
    }

    public void addProfiles(HashMap<String, GenericProfileDTO> profiles) {
        // Keys come from the given map as they stand, not from each profile's own type.
        mAllProfiles.putAll(profiles);
    }

    public String getPrefferedValueByKey(String key) {
        String result = null;

        for (int i = 0 ; i < PROFILE_FALLBACK_SEQUENCE.length; i++){
            GenericProfileDTO profile = mAllProfiles.get(PROFILE_FALLBACK_SEQUENCE[i]);
            if (profile != null) {
                result = profile.getProperty(key);
                if (result != null) {
                    break;
                }
            }
        }

        return result;
    }

    public long getOldestTimeStamp(){
        Set<Map.Entry<String, GenericProfileDTO>> set = mAllProfiles.entrySet();
        Iterator<Map.Entry<String, GenericProfileDTO>> iter = set.iterator();

        // Starting from the current time means an empty map returns now, and a timestamp later
        // than now is never chosen.
        long youngest = System.currentTimeMillis();

        while (iter.hasNext()) {
            GenericProfileDTO profile = iter.next().getValue();
            if(profile.getTimeStamp() < youngest)
                youngest = profile.getTimeStamp();
        }

        return youngest;
    }

    public boolean hasCompleteProfiles(){
        boolean isAllProfilesPresent = true;

        for (int i = 0 ; i < PROFILE_FALLBACK_SEQUENCE.length; i++){
            if(!mAllProfiles.containsKey(PROFILE_FALLBACK_SEQUENCE[i])){
                isAllProfilesPresent = false;
                break;
            }
        }

        return isAllProfilesPresent;
    }

    public String getValueByKey(String type, String key) {
        GenericProfileDTO profile = mAllProfiles.get(type);
        String result = null;

        if (profile != null) {
            result = profile.getProperty(key);
        }

        return result;
    }

    public GenericProfileDTO getProfileByType(String type) {
        return mAllProfiles.get(type);
    }

    public HashMap<String, GenericProfileDTO> getAllProfiles() {
        // Returns the live map, so changes made through it change this aggregate.
        return mAllProfiles;
    }


}
