/*
 * Base for parsed server responses. The constructor parses the string as JSON, reads the optional
 * bookmark, total-ranked-contacts-count and count keys, and keeps the root object. Subclasses then
 * pass getmObject() to their own parseDataContent in their constructors, after super has returned.
 * If the string is not valid JSON, the error is logged, mObject stays null and both counts stay 0.
 */
package com.elterix.contacts.android.service;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ElterixResponse {

	// All tags and keys at root level
	public static final String BOOKMARK_KEY = "bookmark";
	public static final String ROOT_LEVEL_KEY = "contacts-with-ranks";
	public static final String SCORE_ROOT_KEY = "ids-and-scores";
	public static final String UPDATE_ROOT_KEY = "contacts";

	public static final String COUNT_KEY = "count";
	public static final String TOTAL_RANK_COUNT = "total-ranked-contacts-count";
	

	private String bookmark;
	private String error;
	private int totalReceivedCount;
	private int totalExpectedCount;
	private JSONObject mObject;
	
	public abstract void parseDataContent(JSONObject object);	// Each response type parses its own data
	
	/**
	 * Parsing happens inside the constructor, before any subclass field initializers run. This is
	 * why subclasses call parseDataContent themselves only after super returns.
	 */
	ElterixResponse(String responseString) {
		processResponse(responseString);
	}
	
	private void processResponse(String resposeString) {

		JSONObject object;
		
		try {
			object = new JSONObject(resposeString);
			
			if (object.has(BOOKMARK_KEY)) {
	    		setBookmark(object.getString(BOOKMARK_KEY));
	    	}

			if (object.has(TOTAL_RANK_COUNT)) {
	    		setTotalExpectedCount(object.getInt(TOTAL_RANK_COUNT));
	    	}
			if (object.has(COUNT_KEY)) {
	    		setTotalReceivedCount(object.getInt(COUNT_KEY));
	    	}
			
			// Assigned only after all three optional reads succeed. A wrongly typed value, such as
			// a non-numeric "count", throws and leaves mObject null even though the JSON itself
			// parsed.
			mObject = object;
		} catch (JSONException e) {
            Log.e("Elterix", "Error in creating ElterixResponse " + e.toString());
		}
    }
		
	public String getBookmark() {
		return bookmark;
	}

	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public int getTotalReceivedCount() {
		return totalReceivedCount;
	}

	public void setTotalReceivedCount(int totalReceivedCount) {
		this.totalReceivedCount = totalReceivedCount;
	}

	public int getTotalExpectedCount() {
		return totalExpectedCount;
	}

	public void setTotalExpectedCount(int totalExpectedCount) {
		this.totalExpectedCount = totalExpectedCount;
	}
	
	protected JSONObject getmObject() {
		return mObject;
	}
}
