package com.elterix.contacts.android.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Wraps a source adapter and places extra views at fixed positions of the combined list.
 * mSortedPositions is kept ascending because getOffsetPosition relies on that order.
 */
public class InsertableAdapterExtender extends BaseAdapter {
	private final BaseAdapter mSourceAdapter;
	private final List<Integer> mSortedPositions;
	private final Map<Integer, View> mInsertedViews;
	private final int TYPE_INSERTED;
	private boolean mIncludeInsertedItems = true;
	
	/**
	 * Create an InsertableAdapterExtender. This takes another 
	 * adapter as the source of its data and adds data where the 
	 * user specified. NOTE, re-implementing an adapter impacts
	 * performance but if used prudently, meets the need at hand.
	 * 
	 * @param adapter			Input: the original adapter that 
	 * 							provides the basic data. 
	 */
	public InsertableAdapterExtender(final BaseAdapter adapter) {
		mInsertedViews = new HashMap<Integer, View>();
		mSortedPositions = new LinkedList<Integer>();
		mSourceAdapter = adapter;
		// Inserted views get the type just past the source's last type, so the source's types
		// 0..n-1 stay unchanged. This is computed once, in the constructor.
		TYPE_INSERTED = (mSourceAdapter != null) ? mSourceAdapter.getViewTypeCount() : 0;
		if (adapter != null) {
			adapter.registerDataSetObserver(new DataSetObserver() {

				@Override
				public void onChanged() {
					InsertableAdapterExtender.this.notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					InsertableAdapterExtender.this.notifyDataSetInvalidated();
				}
			});
		}
	}
	
	/**
	 * Insert a view into a specified position. This method supports
	 * inserting the same view more than once or inserting one view 
	 * over another.
	 * 
	 * @param position				The position to insert at
	 * @param view					The view to insert
	 */
	public void insertView(int position, View view) {
		// Inserting again at the same position replaces the view without recording the position
		// twice.
		if(!mInsertedViews.containsKey(position)) {
			mSortedPositions.add(position);
			Collections.sort(mSortedPositions);
		}
		mInsertedViews.put(position, view);
		if(mIncludeInsertedItems) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		int count = (mSourceAdapter != null) ? mSourceAdapter.getCount() : 0;
		if(mIncludeInsertedItems) {
			// An inserted position counts only if it lies within the count so far or right at its
			// end. Example: 5 source items with inserts at 2 and 5: 2 <= 5 gives 6, then 5 <= 6
			// gives 7, and a further insert at 7 (a footer) gives 8.
			for(int ii : mSortedPositions) {
				if(ii <= count) {
					count++;
				}
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		if(mIncludeInsertedItems && mInsertedViews.containsKey(position)) {
			return mInsertedViews.get(position);
		} else {
			return mSourceAdapter.getItem(getOffsetPosition(position));
		}
	}

	@Override
	public boolean isEnabled(int position) {
		if(mIncludeInsertedItems && mInsertedViews.containsKey(position)) {
			// An inserted view is enabled only if it is clickable.
			return mInsertedViews.get(position).isClickable();
		} else {
			return mSourceAdapter.isEnabled(getOffsetPosition(position));
		}
	}
	
	private int getOffsetPosition(int position) {
		int offset = 0;
		if(mIncludeInsertedItems) {
			for(int ii : mSortedPositions) {
				// Counts the inserted positions that come before this one. Example: inserts at 1
				// and 3, so position 4 maps to source item 2.
				if(ii < position) {
					offset++;
				} else {
					break;
				}
			}
		}
		
		return position - offset;
	}

	@Override
	public long getItemId(int position) {
		//TODO: Find a good way to determine ID
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_INSERTED + 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		if(mIncludeInsertedItems && mInsertedViews.containsKey(position)) {
			return TYPE_INSERTED;
		} else {
			return mSourceAdapter.getItemViewType(getOffsetPosition(position));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(mIncludeInsertedItems && mInsertedViews.containsKey(position)) {
			return mInsertedViews.get(position);
		} else {
			return mSourceAdapter.getView(getOffsetPosition(position), convertView, parent);
		}
	}
	
	/**
	 * Set whether the inserted views should appear as part
	 * of the list.
	 * @param includeInserted		If true, the items are displayed
	 * 								in the same view.
	 */
	public void setIncludeInsertedItems(boolean includeInserted) {
		// When this is false, inserted views are ignored and positions map straight to the source
		// adapter.
		mIncludeInsertedItems = includeInserted;
		this.notifyDataSetChanged();
	}
}
