package com.elterix.contacts.android.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * An adapter that hands every call on to the adapter it wraps, and passes on that adapter's
 * data set changes. Subclasses override what they change.
 */
public class AdapterWrapper extends BaseAdapter {
	private final ListAdapter wrapped;

	public AdapterWrapper(ListAdapter wrapped) {
		this.wrapped = wrapped;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	public int getCount() {
		return wrapped.getCount();
	}

	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return wrapped.getView(position, convertView, parent);
	}
}
