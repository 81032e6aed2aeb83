/*
 * Shows a full name in a popup tied to an anchor view: the constructor inflates the name layout
 * and sets it as the content, and show places the popup at the anchor's left edge, halfway down
 * it.
 */
package com.elterix.contacts.android.activities;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elterix.contacts.R;

/**
 * Pop up window: full name.
 */
public class NamePopUp extends CustomPopupWindow{

	private final View root;
	private final Context context;
	private final LayoutInflater inflater;
	
	public NamePopUp(View anchor, String name) {
		super(anchor);
		context=anchor.getContext();
		inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.name_popup, null);
		TextView nameView = (TextView)root.findViewById(R.id.nameText);
		nameView.setText(name);
		setContentView(root);
	}

	public void show() {
		preShow();

		int xPos, yPos;

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Bottom plus half the negative height lands halfway down the anchor: an anchor from 100
		// to 140 on screen gives 140 + (-40)/2 = 120.
		yPos = anchorRect.bottom + (anchorRect.top-anchorRect.bottom)/2;
		xPos = anchorRect.left ;
		
		window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

}
