/*
 * Concatenates several adapters into one list, each section preceded by its header view. Each
 * section takes its header plus its adapter's count, so getItem, getItemViewType and getView
 * subtract that size from the position until it falls inside a section. View type 0 is the header,
 * and each section's own types are shifted past those of all earlier sections.
 */
package com.elterix.contacts.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

// A class that dynamically add section headers and separate
// list views.
public class SeparatedListAdapter extends BaseAdapter {
	static public final int TYPE_SECTION_HEADER = 0;
	public final ArrayList<Adapter> sections;
	public final ArrayList<View> headers;

	public SeparatedListAdapter() {
		sections = new ArrayList<Adapter>();
		headers = new ArrayList<View>();
	}

	/**
	 * Both lists are prepended in step, so the newest section shows first and headers.get(i) stays
	 * paired with sections.get(i).
	 */
	public void addSection(View header, Adapter adapter) {
		headers.add(0, header);
		sections.add(0, adapter);
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		int sectionnum = 0;
		// Example: sections of 3 and 2 items put headers at 0 and 4 and items at 1 to 3 and 5 to
		// 6; position 5 drops to 1 after the first section's size 4, giving the second section's
		// item 0.
		for (Adapter section : this.sections) {
			int size = section.getCount() + 1;
			if (position == 0) {
				return (headers.get(sectionnum));
			}
			if (position < size) {
				return section.getItem(position - 1);
			}
			position -= size;
			sectionnum++;
		}
		return null;
	}

	public void notifyChanges() {
		super.notifyDataSetChanged();
	}

	public int getCount() {
		int total = 0;
		for (Adapter adapter : this.sections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : this.sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	public int getItemViewType(int position) {
		// Starts at 1 because 0 is the header type; if the first section has 2 types, the second
		// section's types begin at 3.
		int type = 1;
		for (Adapter adapter : this.sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return (TYPE_SECTION_HEADER);
			}
			if (position < size) {
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return Adapter.IGNORE_ITEM_VIEW_TYPE;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isEnabled(int position) {
		// Header rows report type 0 and so cannot be selected.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Adapter adapter : this.sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return (headers.get(sectionnum));
			}
			if (position < size) {
				return (adapter.getView(position - 1, convertView, parent));
			}
			position -= size;
			sectionnum++;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
}
