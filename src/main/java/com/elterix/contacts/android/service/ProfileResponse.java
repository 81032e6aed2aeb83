/*
 * Parses a profile response into a list of GenericProfileDTOs. Each root key names a profile
 * source; for linkedin, facebook, outlook, elterix, twitter and relhist, that key's array is
 * walked. Each entry with an "id" becomes a DTO tagged with the source name, carrying the fields
 * from that source's list that have a "value". For relhist, the "prose" value is a JSON array of
 * fragments joined into one string. The received count is then replaced by the number of profiles
 * parsed.
 */
package com.elterix.contacts.android.service;

import android.util.Log;

import com.elterix.contacts.android.provider.GenericProfileDTO;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileResponse extends ElterixResponse {

	// Raw names in the profiles
	public static final String[] LINKEDIN_INFO = new String[]{"x:Uid","x:Name","x:CompanyName","x:JobTitle","x:ImageUrl","x:Friends","x:Distance","x:CurrentLocationName","x:Industry","x:PublicSiteUrl","x:Profile"};

	public static final String[] FACEBOOK_INFO = new String[]{"x:Uid","x:Name","x:CompanyName","x:JobTitle","x:CurrentLocationName","x:Birthday","x:Friends"};

	public static final String[] OUTLOOK_INFO = new String[]{"x:CompanyName", "x:JobTitle"};

	public static final String[] ELTERIX_INFO = new String[]{"x:CompanyName", "x:JobTitle"};

	public static final String[] TWITTER_INFO = new String[]{"x:Uid","x:Name","x:ImageUrl","x:UserName","x:Feeds","x:FollowersCount","x:FriendsCount","x:StatusesCount"};

	public static final String[] PARSING_RELHIST_INFO = new String[]{"prose","sentMailHisto","rcvdMailHisto"};

	public final static String[] PROFILE_TYPE_KEYS = new String[]{"linkedin","facebook","twitter"};

    private List<GenericProfileDTO> mResults;

    /**
     * Parses after super so that getmObject() is populated. If the response was not valid JSON,
     * the object is null and the result list stays empty.
     */
    ProfileResponse(String responseString) {
		super(responseString);
		parseDataContent(getmObject());
    }

    public List<GenericProfileDTO> getResults() {
		return mResults;
    }

    @Override
	public void parseDataContent(JSONObject object) {

		// Recreated on each call, so getResults is non-null after construction; a null object
		// yields an empty list.
		mResults = new LinkedList<GenericProfileDTO>();

		if (object != null ) {
			try {
				Iterator<?> keys = object.keys();
				while( keys.hasNext() ) {
					// Profiles are appended grouped by source, in the order the keys are returned.
					String currentKey = (String) keys.next();

					// Only linkedin is matched ignoring case. The other sources need the exact
					// lowercase key, and unknown keys are skipped.
					if (currentKey.equalsIgnoreCase("linkedin")) {
						JSONArray genericProfileJSONArray = object.getJSONArray(currentKey);

						processEachProfileType(mResults, genericProfileJSONArray, LINKEDIN_INFO, currentKey);

					} else if (currentKey.equals("facebook")) {
						JSONArray genericProfileJSONArray = object.getJSONArray(currentKey);

						processEachProfileType(mResults, genericProfileJSONArray, FACEBOOK_INFO, currentKey);

					} else if (currentKey.equals("outlook")){
						JSONArray genericProfileJSONArray = object.getJSONArray(currentKey);

						processEachProfileType(mResults, genericProfileJSONArray, OUTLOOK_INFO, currentKey);

					} else if (currentKey.equals("elterix")){
						JSONArray genericProfileJSONArray = object.getJSONArray(currentKey);

						processEachProfileType(mResults, genericProfileJSONArray, ELTERIX_INFO, currentKey);

					} else if (currentKey.equals("twitter")){
						JSONArray genericProfileJSONArray = object.getJSONArray(currentKey);

						processEachProfileType(mResults, genericProfileJSONArray, TWITTER_INFO, currentKey);

					} else if (currentKey.equals("relhist")){
						JSONArray genericProfileJSONArray = object.getJSONArray(currentKey);

						processEachProfileType(mResults, genericProfileJSONArray, PARSING_RELHIST_INFO, currentKey);
					}
				}
			} catch (Exception e) {
				// Any exception ends the whole loop. Profiles already added stay in mResults, and
				// the remaining keys are not processed.
				Log.e("Elterix", e.toString());
			}

			// Replaces the "count" value read by the base constructor with the number of profiles
			// actually parsed. This happens only when the object was non-null.
			setTotalReceivedCount(mResults.size());
		}
	}

    /**
     * Entries without an "id" are dropped. An element that is not a JSON object throws, which
     * aborts the parse through the caller's catch.
     */
    private void processEachProfileType(List<GenericProfileDTO> allProfiles, JSONArray jsonArray, String[] infoArray, String profileType) throws JSONException {

	    JSONObject oneProfileObject;
	    GenericProfileDTO oneProfile;

	    for(int i=0, len=jsonArray.length(); i<len;i++){
	    	oneProfileObject = jsonArray.getJSONObject(i);

		    oneProfile = parseOneProfile(oneProfileObject, infoArray, profileType);

			if (oneProfile!=null) {
				allProfiles.add(oneProfile);
			}
	    }
    }

    /**
     * Returns null when the entry has no "id". Once it has one, "properties" must exist and be an
     * object, or a JSONException is thrown.
     */
    public GenericProfileDTO parseOneProfile(JSONObject object, String[] infoArray, String profileType )  throws JSONException
                                            {
        GenericProfileDTO oneProfile = null;

	    if (object.has("id")) {
		    oneProfile = new GenericProfileDTO(object.getString("id"), profileType);
		    JSONObject propertiesObject = object.getJSONObject("properties");

		    // The relhist branch loops over PARSING_RELHIST_INFO but names non-prose properties
		    // from infoArray. The caller passes that same array for relhist, so the names line up.
		    if (profileType.equals("relhist")) {
			    for (int infoCounter = 0; infoCounter < PARSING_RELHIST_INFO.length; infoCounter++) {
				    if (propertiesObject.has(PARSING_RELHIST_INFO[infoCounter])) {
					    JSONObject tempObject = propertiesObject.getJSONObject(PARSING_RELHIST_INFO[infoCounter]);
					    if (tempObject.has("value")) {
						    String value = tempObject.getString("value");
						    if (PARSING_RELHIST_INFO[infoCounter].equals("prose")) {
							    // The value is a string that holds a JSON array. Each element is
							    // either plain text or a JSON-encoded object; an object is
							    // replaced by its "name", or failing that its "smtp", or otherwise
							    // kept as raw text. For example, ["Hi ", "{\"name\":\"Team\"}"]
							    // becomes "Hi Team".
							    JSONArray textArray = new JSONArray(value);
								StringBuffer result = new StringBuffer();

							    for(int i=0; i<textArray.length(); i++) {
								    String currentText = textArray.getString(i);
								    try {
									    JSONObject objectCurrent = new JSONObject(currentText);

									    String possibleText = null;

									    if (objectCurrent.has("name")) {
										    possibleText = objectCurrent.getString("name");
									    }

									    // smtp is used only when there is no name.
									    if (objectCurrent.has("smtp") && possibleText == null) {
										    possibleText = objectCurrent.getString("smtp");
									    }

									    if (possibleText != null) {
										    currentText = possibleText;
									    }

								    } catch (JSONException e) {
									    // Plain text, not a JSON object: keep it as it is
								    }

								    result.append(currentText);
							    }

								// Fragments are joined with no separator.
								oneProfile.addProperty("prose", result.toString());
						    } else {
							    oneProfile.addProperty(infoArray[infoCounter], value);
						    }
					    }
				    }
			    }
		    } else {  // more generic code

			    // Each listed field is copied only if it is present and has a "value". It is
			    // stored under its raw key, for example "x:Name".
			    for (int infoCounter = 0; infoCounter < infoArray.length; infoCounter++) {
				    if (propertiesObject.has(infoArray[infoCounter])) {
					    JSONObject tempObject = propertiesObject.getJSONObject(infoArray[infoCounter]);
					    if (tempObject.has("value")) {
						    String value = tempObject.getString("value");
						    oneProfile.addProperty(infoArray[infoCounter], value);
					    }
				    }
			    }
		    }
	    }

		return oneProfile;
    }

}
