package com.elterix.contacts.android.activities;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.View;

import com.elterix.contacts.android.provider.ContactDTO;

/**
 * Pop up of the actions that a contact's phones and emails allow.
 */
public class QuickAction extends CustomPopupWindow {
	private final Context context;
	private final List<ActionItem> actionList = new ArrayList<ActionItem>();

	public QuickAction(Context context, View anchor, ContactDTO contact) {
		super(anchor);
		this.context = context;
	}

	public int getNumActions() {
		return actionList.size();
	}

	public void show() {
	}
}
