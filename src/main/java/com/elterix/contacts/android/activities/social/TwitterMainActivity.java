/*
 * Fills the header from the intent's string extras and lists the tweets parsed from the "x:Feeds"
 * extra. Each row shows the author, the text and how long ago the tweet was posted.
 */
package com.elterix.contacts.android.activities.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.util.FormatUtils;

/**
 * The contact's Twitter profile, from the extras the Social tab puts: the counts and the
 * statuses of "x:Feeds" with their ages.
 */
public class TwitterMainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_main);

		// The counts are shown as the strings the extras hold, without parsing.
		Intent intent = getIntent();
		((TextView) findViewById(R.id.twitter_short_profile_view)).setText(intent.getStringExtra("elterix_user_name") + " @" + intent.getStringExtra("twitter_user_name"));
		((TextView) findViewById(R.id.twitter_status_count)).setText(intent.getStringExtra("x:StatusesCount"));
		((TextView) findViewById(R.id.twitter_following_count)).setText(intent.getStringExtra("x:FriendsCount"));
		((TextView) findViewById(R.id.twitter_follower_count)).setText(intent.getStringExtra("x:FollowersCount"));

		((ListView) findViewById(android.R.id.list)).setAdapter(new ArrayAdapter<Twitter.Status>(this, R.layout.twitter_item,
				Twitter.Status.getStatuses(intent.getStringExtra("x:Feeds"))) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when the list offers one and inflates only for new rows.
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.twitter_item, parent, false);
				// The author shows as the name, then "@" and the screen name from User.toString,
				// as in "Bob @bob". A tweet without an author or a date leaves that field empty.
				Twitter.Status status = getItem(position);
				((TextView) row.findViewById(R.id.twitter_from_user_name)).setText(status.user == null ? null : status.user.name + " @" + status.user);
				((TextView) row.findViewById(R.id.twitter_messsage)).setText(status.text);
				((TextView) row.findViewById(R.id.twitter_update_time)).setText(status.createdAt == null ? null : FormatUtils.getTrackableTime(status.createdAt));
				return row;
			}
		});
	}
}
