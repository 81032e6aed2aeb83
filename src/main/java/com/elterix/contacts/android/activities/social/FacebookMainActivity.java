/*
 * Reads the contact's aggregated profile by the "elterix_guid" extra and fills the name, a short
 * details block, the friend count and the photo from the profile's first entry.
 */
package com.elterix.contacts.android.activities.social;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.updates.FacebookDataStorage;
import com.elterix.contacts.android.service.SyncController;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;

/**
 * The contact's Facebook profile, from the profile data the app holds.
 */
public class FacebookMainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_main);

		FacebookDataStorage profile = new FacebookDataStorage(SyncController.getAggregatedProfileById(getIntent().getStringExtra("elterix_guid")));

		// When the profile has no name, the "elterix_user_name" extra is shown instead.
		String name = profile.getName(0);
		((TextView) findViewById(R.id.facebook_contact_name)).setText(name != null ? name : getIntent().getStringExtra("elterix_user_name"));

		// Title, company, location and birthday, one a line, as far as the profile has them
		StringBuilder details = new StringBuilder();
		String[] lines = {profile.getTitle(0), profile.getCompany(0), profile.getLocation(0),
				profile.getBirthday(0) == null ? null : "Birthday: " + profile.getBirthday(0)};
		for (String line : lines) {
			if (line != null) {
				// A line break goes only between present lines, so a title and a location alone
				// give the title, a line break, then the location.
				details.append(details.length() > 0 ? "\n" : "").append(line);
			}
		}
		((TextView) findViewById(R.id.facebook_short_profile_view)).setText(details);

		String friends = profile.getConnections(0);
		// The count arrives as text and is shown only when it is above zero; otherwise the view
		// keeps its layout text.
		if (friends != null && Integer.parseInt(friends) > 0) {
			((TextView) findViewById(R.id.faceboom_common_connection_count)).setText(friends + " friends");
		}

		ElterixCloudPooledImageLoader.getInstance(getApplicationContext()).displayImageByUrl(profile.getImageURL(0),
				(ImageView) findViewById(R.id.facebook_contact_preview_image), false, false);
	}
}
