package com.elterix.contacts.android.activities;

import android.graphics.drawable.Drawable;
import android.view.View.OnClickListener;

/**
 * One action of a QuickAction pop up: its title, icon and what a tap does.
 */
public class ActionItem {
	private String title;
	private Drawable icon;
	private OnClickListener listener;

	public ActionItem(String title, Drawable icon, OnClickListener listener) {
		this.title = title;
		this.icon = icon;
		this.listener = listener;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public OnClickListener getListener() {
		return listener;
	}
}
