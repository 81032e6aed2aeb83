/*
 * Pulls the "twitter" profile out of an aggregated contact profile and exposes its properties as
 * strings under "x:" keys. With no aggregated profile, or no twitter entry in it, every getter
 * returns null and getSize returns 0. Otherwise getSize is 1, and each getter returns that one
 * profile's property whatever index is passed.
 */
package com.elterix.contacts.android.activities.updates;

import android.util.Log;

import com.elterix.contacts.android.provider.AggregatedGenericProfile;
import com.elterix.contacts.android.provider.GenericProfileDTO;
import com.elterix.contacts.android.util.LogUtil;

public class TwitterDataStorage {
	/**
	 * Null when the contact has no twitter profile; every method checks it before reading.
	 */
	private GenericProfileDTO oneProfile = null;
	
	public TwitterDataStorage(AggregatedGenericProfile contactProfile) {
            if (null != contactProfile) {
		Log.i("++++++++++++++++++++++++++++++++++++","contactProfile is nulllll");
		oneProfile = contactProfile.getProfileByType("twitter");
            }
        }

        public String getName(int index) {
		return ((null == oneProfile)? null : (oneProfile.getProperty("x:Name")));
        }

	public String getTitle(int index) {
		return ((null == oneProfile)? null : (oneProfile.getProperty("x:JobTitle")));
	}

	public String getCompany(int index) {
		return ((null == oneProfile)? null : (oneProfile.getProperty("x:CompanyName")));
	}	

	public String getPublicSiteURL(int index) {
		return ((null == oneProfile)? null : (oneProfile.getProperty("x:PublicSiteUrl")));
	}	

	public String getImageURL(int index) {
		return ((null == oneProfile)? null : (oneProfile.getProperty("x:ImageUrl")));
	}

	public String getUserId(int index) {
		return ((null == oneProfile)? null : (oneProfile.getProperty("x:Uid")));
	}

	public String getUserName(int index) {
		return ((null == oneProfile)? null : (oneProfile.getProperty("x:UserName")));
	}

	public String getFeeds(int index) {
		return ((null == oneProfile)? null : (oneProfile.getProperty("x:Feeds")));
	}

	public String getFollowersCount(int index) {
		return ((null == oneProfile)? null : (oneProfile.getProperty("x:FollowersCount")));
	}	

	public String getFollowingCount(int index) {
		// Read from the "x:FriendsCount" key, which holds the number of accounts this user
		// follows.
		return ((null == oneProfile)? null : (oneProfile.getProperty("x:FriendsCount")));
	}	

	public String getStatusCount(int index) {
		return ((null == oneProfile)? null : (oneProfile.getProperty("x:StatusesCount")));
	}	

        /**
         * Gives 0 or 1, since at most one profile is held; the adapter uses this as its row count.
         */
        public int getSize() {
		int count = 0;
		if(null != oneProfile) {
			LogUtil.logMessage(this, "Count of twitter adapter is non-zero");
			count = 1;
		}
                return count;
        }
}
