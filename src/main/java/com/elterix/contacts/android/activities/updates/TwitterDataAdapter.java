/*
 * Supplies the single row of the Twitter section on the updates screen, showing the contact's
 * name, latest tweet, its age and profile picture. The constructor parses the feed string once,
 * and getView only ever reads the first status from it. The row count, the fallback name and the
 * picture URL all come from TwitterDataStorage.
 */
package com.elterix.contacts.android.activities.updates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.social.Twitter;
import com.elterix.contacts.android.util.FormatUtils;
import com.elterix.contacts.android.util.LogUtil;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;

import java.util.List;

public class TwitterDataAdapter extends BaseAdapter {

	/**
	 * getSize on this storage is 0 or 1, so the list shows at most one row.
	 */
	private TwitterDataStorage data = null;
	/**
	 * Per instance, so it holds the activity only as long as this adapter does.
	 */
	private LayoutInflater inflater=null;
	private ElterixCloudPooledImageLoader imageLoader; 
	/**
	 * Stays null when no feed string was given or parsing threw a NullPointerException; every use
	 * in getView checks for that.
	 */
	List<Twitter.Status> twitterFeed = null;

	public TwitterDataAdapter(Activity activity, TwitterDataStorage inData, String feeds) {
		data = inData;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ElterixCloudPooledImageLoader.getInstance(activity.getApplicationContext());

		if(null != feeds) {
			try {
				twitterFeed=Twitter.Status.getStatuses(feeds);
			} catch(NullPointerException npe) {
				// A failed parse is logged and leaves twitterFeed null, so the row still renders
				// from the stored profile.
				LogUtil.logMessage(this, npe.getMessage());
			}
		}
	}

	public int getCount() {
		return data.getSize();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View vi = convertView;
		// A fresh row is inflated and its child views are cached in a ViewHolder tag. A recycled
		// row reuses that holder, so any view not reset below keeps its old text.
		if(convertView == null) {
			vi = inflater.inflate(R.layout.updates_tab_twitter_item, null);

			holder = new ViewHolder();
			holder.name = (TextView) vi.findViewById(R.id.name);
			holder.recent_update = (TextView) vi.findViewById(R.id.twitter_recent_message);
			holder.recent_update_timestamp = (TextView) vi.findViewById(R.id.twitter_recent_update_time);
			holder.twitter_image = (ImageView) vi.findViewById(R.id.twitter_image);
			vi.setTag(holder);
            } else {
		holder = (ViewHolder)vi.getTag();
		}

		if((null != twitterFeed) && (twitterFeed.size() > 0) && (null != twitterFeed.get(0).user)) {
			holder.name.setText(twitterFeed.get(0).user.name);
		} else {
			holder.name.setText(data.getName(position));
		}

		// A first status without an author leaves the message view as it was.
		if((null != twitterFeed) && (twitterFeed.size() > 0) && (null != twitterFeed.get(0).text) && (null != twitterFeed.get(0).user)) {
			// If user.toString() gives "ann" and the text is "hi", this sets "@ann hi" as
			// spannable text so that a style can be attached to its first characters.
			holder.recent_update.setText("@"+twitterFeed.get(0).user.toString()+" " + twitterFeed.get(0).text,TextView.BufferType.SPANNABLE);
			Spannable str = (Spannable) holder.recent_update.getText();

			// show the "@user" prefix in bold
			str.setSpan(new StyleSpan(Typeface.BOLD),0,("@"+twitterFeed.get(0).user.toString()).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}

		// The timestamp only changes when the first status has a creation time; otherwise a
		// recycled row keeps its previous time.
		if((null != twitterFeed) && (twitterFeed.size() > 0) && (null != twitterFeed.get(0)) && (null != twitterFeed.get(0).createdAt)) {
			holder.recent_update_timestamp.setText(FormatUtils.getTrackableTime(twitterFeed.get(0).createdAt));
		}

		// The picture comes from the stored profile, not from the status author, and is requested
		// again on every bind.
		imageLoader.displayImageByUrl(data.getImageURL(position), holder.twitter_image, false, false);

                return vi;
	}

	public static class ViewHolder {
		public TextView name;
		public TextView recent_update;
		public TextView recent_update_timestamp;
		public ImageView twitter_image;
	}

}
