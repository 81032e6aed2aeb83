package com.elterix.contacts.android.provider;

import java.util.HashMap;

/**
 * One profile of a contact on one network: its id, its type ("linkedin", "facebook",
 * "twitter", "relhist", ...) and its properties by key.
 */
public class GenericProfileDTO {
	private final String mId;
	private final String mProfileType;
	private final long mTimeStamp;
	private final HashMap<String, String> mProperties = new HashMap<String, String>();

	public GenericProfileDTO(String id, String profileType) {
		mId = id;
		mProfileType = profileType;
		mTimeStamp = System.currentTimeMillis();
	}

	public String getProfileType() {
		return mProfileType;
	}

	public String getProperty(String key) {
		return mProperties.get(key);
	}

	public void addProperty(String key, String value) {
		mProperties.put(key, value);
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}
}
