package com.elterix.contacts.android.activities.social;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Plain holders for tweets read from the JSON the Twitter API returns.
 */
public class Twitter {

	/**
	 * Twitter's created_at format, e.g. "Wed Aug 27 13:08:45 +0000 2008".
	 */
	private static final String TWITTER_DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

	/**
	 * A tweet's author.
	 */
	public static class User {
		public String name;
		public String screenName;

		public User(String name, String screenName) {
			this.name = name;
			this.screenName = screenName;
		}

		/**
		 * The screen name, without the "@".
		 */
		@Override
		public String toString() {
			return screenName;
		}
	}

	/**
	 * One tweet: author, text and creation time. Any of them may be null when the JSON lacks it.
	 */
	public static class Status {
		public User user;
		public String text;
		public Date createdAt;

		public Status(User user, String text, Date createdAt) {
			this.user = user;
			this.text = text;
			this.createdAt = createdAt;
		}

		/**
		 * Parses a JSON array of tweets such as
		 * [{"text":"hi","created_at":"Wed Aug 27 13:08:45 +0000 2008","user":{"name":"Bob","screen_name":"bob"}}].
		 * A null or unparsable string gives an empty list; entries that are not objects are skipped.
		 */
		public static List<Status> getStatuses(String json) {
			List<Status> statuses = new ArrayList<Status>();
			if (json == null) {
				return statuses;
			}
			try {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					JSONObject tweet = array.optJSONObject(i);
					if (tweet == null) {
						continue;
					}
					User user = null;
					JSONObject jsonUser = tweet.optJSONObject("user");
					if (jsonUser != null) {
						user = new User(optString(jsonUser, "name"), optString(jsonUser, "screen_name"));
					}
					statuses.add(new Status(user, optString(tweet, "text"), parseDate(optString(tweet, "created_at"))));
				}
			} catch (JSONException e) {
				// not a JSON array: keep whatever was read so far (nothing)
			}
			return statuses;
		}
	}

	/**
	 * The string at key, or null when the key is missing or JSON null.
	 */
	private static String optString(JSONObject object, String key) {
		if (object.isNull(key)) {
			return null;
		}
		return object.optString(key, null);
	}

	/**
	 * Parses a created_at string; null or unparsable gives null.
	 */
	private static Date parseDate(String date) {
		if (date == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(TWITTER_DATE_FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
