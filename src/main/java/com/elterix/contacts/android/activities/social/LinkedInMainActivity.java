/*
 * Reads the contact's aggregated profile by the "elterix_guid" extra and fills three parts: the
 * name and photo, a summary list of one row bound with a SimpleAdapter, and a positions list
 * parsed from the profile JSON and shown by LinkedInJobDataAdapter. Only the first profile entry,
 * index 0, is used.
 */
package com.elterix.contacts.android.activities.social;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.updates.LinkedInDataStorage;
import com.elterix.contacts.android.activities.updates.LinkedInJobDataAdapter;
import com.elterix.contacts.android.activities.updates.Position;
import com.elterix.contacts.android.service.SyncController;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contact's LinkedIn profile, from the profile data the app holds: the summary and the
 * positions listed in the profile's "x:Profile" JSON
 * ({"positions":[{"title","company","summary","start","end"}]}, no "end" for the current one).
 */
public class LinkedInMainActivity extends Activity {
	/**
	 * Labels for degrees 1 to 3, indexed by the degree minus one.
	 */
	private static final int[] DISTANCE_LABELS = {R.string.first_connection, R.string.second_connection, R.string.third_connection};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.linkedin_bg);

		LinkedInDataStorage profile = new LinkedInDataStorage(SyncController.getAggregatedProfileById(getIntent().getStringExtra("elterix_guid")));

		String name = profile.getName(0);
		((TextView) findViewById(R.id.linkedin_contact_name)).setText(name != null ? name : getIntent().getStringExtra("elterix_user_name"));
		ElterixCloudPooledImageLoader.getInstance(getApplicationContext()).displayImageByUrl(profile.getImageURL(0),
				(ImageView) findViewById(R.id.linkedin_contact_preview_image), false, false);

		List<Map<String, String>> summary = new ArrayList<Map<String, String>>();
		// An empty profile leaves the summary list empty; otherwise the list gets exactly one row.
		if (profile.getSize() > 0) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", profile.getTitle(0));
			row.put("company", profile.getCompany(0));
			row.put("industry", profile.getIndustry(0));
			row.put("location", profile.getLocation(0));
			if (profile.getDistance(0) != null) {
				int degree = Integer.parseInt(profile.getDistance(0));
				// Degree 2 picks DISTANCE_LABELS[1], the second-connection label; 0, or 4 and
				// above, use the generic label.
				row.put("distance", getString(degree >= 1 && degree <= 3 ? DISTANCE_LABELS[degree - 1] : R.string.nth_connection));
			}
			int connections = Integer.parseInt(profile.getConnections(0));
			if (connections > 0) {
				// The plural form is chosen by the count, and the count is also formatted into the
				// text.
				row.put("connections", getResources().getQuantityString(R.plurals.linkedin_connection, connections, connections));
			}
			summary.add(row);
		}
		((ListView) findViewById(R.id.linkedinlist)).setAdapter(new SimpleAdapter(this, summary, R.layout.linkedin_item,
				new String[] {"title", "company", "industry", "location", "distance", "connections"},
				new int[] {R.id.title, R.id.company, R.id.type, R.id.location, R.id.distance, R.id.connections}));

		// Handed to LinkedInJobDataAdapter as filled; it stays empty when the profile JSON is
		// absent.
		Vector<Position> positions = new Vector<Position>();
		if (profile.getProfile() != null) {
			// A JSONException stops the parsing but keeps the positions read before it, for
			// example when a later entry is not an object.
			try {
				JSONArray all = new JSONObject(profile.getProfile()).getJSONArray("positions");
				for (int i = 0; i < all.length(); i++) {
					JSONObject one = all.getJSONObject(i);
					// A missing title, company or summary stays null. The range joins start and
					// end, so a start of "2008" with no end gives "2008 - Present", and no start
					// gives " - Present".
					positions.add(new Position(one.optString("title", null), one.optString("company", null),
							one.optString("summary", null), one.optString("start", "") + " - " + one.optString("end", "Present")));
				}
			} catch (JSONException e) {
				// no positions in the profile
			}
		}
		((ListView) findViewById(R.id.linkedinjoblist)).setAdapter(new LinkedInJobDataAdapter(this, new Handler(), positions));
	}
}
