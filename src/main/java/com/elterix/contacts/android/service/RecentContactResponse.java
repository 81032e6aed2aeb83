/*
 * Extracts recent contact ids by collecting the keys of the root "contacts" object into a list;
 * the values are ignored.
 */
package com.elterix.contacts.android.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentContactResponse extends ElterixResponse {

	private static final String ROOT_KEY = "contacts";
    /**
     * Field initializers run after super returns and before the explicit parse call, so the list
     * exists when parsing fills it.
     */
    private List<String> results = new ArrayList<String>();

    RecentContactResponse(String responseString) {
		super(responseString);
		parseDataContent(getmObject());
    }

    @Override
	public void parseDataContent(JSONObject object) {
		// Invalid JSON, a missing "contacts" key or a non-object value leaves the list empty; a
		// type error is logged.
		if (object != null && object.has(ROOT_KEY)) {
			try {
				JSONObject allContacts = object.getJSONObject(ROOT_KEY);

				Iterator<String> iter = allContacts.keys();
				while( iter.hasNext() ) {
					String currentKey = iter.next();
					results.add(currentKey);
				}
			} catch (JSONException e) {
				Log.e("Elterix", e.toString());
			}
		}
	}

    public List<String> getRecentContactIds() {
    	return results;
    }
}
