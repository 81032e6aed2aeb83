/*
 * Shows a hint pop up just under its anchor's left edge. A tap inside it closes it, and so does a
 * touch outside it, through CustomPopupWindow.
 */
package com.elterix.contacts.android.activities;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.elterix.contacts.R;

/**
 * Pop up hint shown once below the home screen's search box; a tap takes it down.
 */
public class CustomInfoBox extends CustomPopupWindow {

	public CustomInfoBox(View anchor) {
		super(anchor);
		LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.custom_info_box, null);
		root.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(root);
	}

	/**
	 * preShow must run first: it checks that the content view is set and makes the window wrap its
	 * content.
	 */
	public void show() {
		preShow();
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1] + anchor.getHeight());
	}
}
