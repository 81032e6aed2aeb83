package com.elterix.contacts.android.activities.updates;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.util.LogUtil;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom adapter for displaying facebook data (basic info about Name, Title,
 * Company, Connections, etc.)
 */
public class FacebookDataAdapter extends BaseAdapter {
    private FacebookDataStorage data;

    /**
     * Per instance, so it holds the activity only as long as this adapter does.
     */
    private LayoutInflater inflater = null;

    private ElterixCloudPooledImageLoader imageLoader;

    public FacebookDataAdapter(Activity activity, FacebookDataStorage store) {
        data = store;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ElterixCloudPooledImageLoader.getInstance(activity.getApplicationContext());
    }

    public int getCount() {
        return data.getSize();
    }

    /**
     * Returns the position itself; rows read their fields from the storage by index.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView and its tagged ViewHolder when one is given; otherwise inflates a new row
     * and tags it.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.updates_tab_facebook_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) vi.findViewById(R.id.name);
            holder.title = (TextView) vi.findViewById(R.id.title);
            holder.company = (TextView) vi.findViewById(R.id.company);
            holder.connections = (TextView) vi.findViewById(R.id.connections);
            holder.image = (ImageView) vi.findViewById(R.id.image);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        LogUtil.logMessage(this, "Facebook User Id: " + data.getUserId(position));
        LogUtil.logMessage(this, "Facebook User Id: " + data.getName(position));
        LogUtil.logMessage(this, "Facebook User Id: " + data.getImageURL(position));

        // Gathers the non-null fields in display order: name, title, company, friend count,
        // location, birthday.
        List<String> infos = new ArrayList<String>();
        String currentStr;
        currentStr = data.getName(position);
        if (currentStr != null) {
            infos.add(currentStr);
        }
        currentStr = data.getTitle(position);
        if (currentStr != null) {
            infos.add(currentStr);
        }
        currentStr = data.getCompany(position);
        if (currentStr != null) {
            infos.add(currentStr);
        }
        currentStr = data.getConnections(position);
        if (currentStr != null) {
            // The storage returns a decimal count here, "0" when there are no friends, so parseInt
            // gets digits. The count is added only when it is above zero.
            int total = Integer.parseInt(currentStr);
            if (total > 0) {
                infos.add(currentStr + " friends");
            }
        }
        currentStr = data.getLocation(position);
        if (currentStr != null) {
            infos.add(currentStr);
        }
        currentStr = data.getBirthday(position);
        if (currentStr != null) {
            infos.add("Birthday:" + currentStr);
        }
        List<TextView> allTextViews = new ArrayList<TextView>();
        allTextViews.add(holder.name);
        allTextViews.add(holder.title);
        allTextViews.add(holder.company);
        // Only the first three entries are shown, in the name, title and company views, in that
        // order. A missing field moves later ones up. For example, with no title and 12 friends,
        // the title view shows the company and the company view shows "12 friends". Views left
        // without an entry are emptied, so a recycled row keeps no earlier text.
        for (int i = 0; i < allTextViews.size(); i++) {
            allTextViews.get(i).setText(i < infos.size() ? infos.get(i) : "");
        }

        imageLoader.displayImageByUrl(data.getImageURL(position), holder.image, false, false);
        return vi;
    }

    public static class ViewHolder {
        public TextView name;
        public TextView title;
        public TextView company;
        public TextView connections;
        public ImageView image;
    }
}
