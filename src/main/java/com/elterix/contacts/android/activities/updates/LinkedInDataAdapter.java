/*
 * Binds LinkedInDataStorage to a list row showing name, title, company, a pluralized connection
 * count and an image loaded by URL. getCount follows the storage size, which is 0 or 1, and
 * getItem and getItemId just return the position. Rows are recycled through a ViewHolder kept in
 * the view's tag, so each getView call sets or hides every field it uses.
 */
package com.elterix.contacts.android.activities.updates;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;

/**
 * Custom adapter for displaying LinkedIn data (basic info about Name, Title,
 * Company, Connections, etc.)
 */
public class LinkedInDataAdapter extends BaseAdapter {
    private LinkedInDataStorage data;

    /**
     * Static, so all instances share one inflater, and each new adapter replaces it with the
     * inflater from its own activity.
     */
    private static LayoutInflater inflater = null;
    private ElterixCloudPooledImageLoader imageLoader;
    private Resources mRes;

    public LinkedInDataAdapter(Activity activity, LinkedInDataStorage store) {
        data = store;
        // Resources are kept for the plural lookup of the connection label in getView.
        mRes = activity.getResources();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ElterixCloudPooledImageLoader.getInstance(activity.getApplicationContext());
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
        View vi = convertView;
        ViewHolder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.updates_tab_linkedin_item, null);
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
        // If there is no profile, these getters return null, and TextView treats null as empty
        // text, so a recycled row is cleared.
        holder.name.setText(data.getName(position));
        holder.title.setText(data.getTitle(position));
        holder.company.setText(data.getCompany(position));
        // The count stays 0 when getConnections returns null because there is no profile.
        // Otherwise the string is the decimal count produced by the storage.
        int totalConnection = 0;

        String connectionNum = data.getConnections(position);
        if (connectionNum != null) {
            totalConnection = Integer.parseInt(connectionNum);
        }

        // A count of zero hides the view with GONE so it takes no space. For example, 3 selects
        // the quantity-3 plural form and is also passed as its format argument, and the view is
        // made visible again in case a recycled row hid it.
        if (totalConnection > 0) {
            holder.connections.setVisibility(View.VISIBLE);
            holder.connections.setText(mRes.getQuantityString(R.plurals.linkedin_connection, totalConnection,totalConnection));
        } else {
            holder.connections.setVisibility(View.GONE);
        }
        // Called on every bind, so a recycled row's image is replaced by the current profile's
        // URL.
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
