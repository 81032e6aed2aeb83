/*
 * Builds one ActionItem for each possible action when it is constructed, and inflates their rows
 * only in show. show also measures the pop up to choose its side, its horizontal position, the
 * arrow offset and the entry animation. A tap on a row dismisses the pop up and starts that row's
 * intent.
 */
package com.elterix.contacts.android.activities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.util.IntentUtil;

/**
 * Pop up of the actions that a contact's phones and emails allow: call and SMS for each phone
 * number, email for each address. It opens below its anchor, or above it when there is no room
 * below, with an arrow pointing at the anchor.
 */
public class QuickAction extends CustomPopupWindow {
	private final Context context;
	private final LayoutInflater inflater;
	private final View root;
	/**
	 * The container that show adds the action rows to.
	 */
	private final ViewGroup tracks;
	private final List<ActionItem> actionList = new ArrayList<ActionItem>();

	public QuickAction(Context context, View anchor, ContactDTO contact) {
		super(anchor);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.quickaction, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		setContentView(root);

		// Each phone gives two actions, call then SMS, and each email gives one, in that order; a
		// contact with two phones and one email gets five.
		for (HashMap<String, String> phone : contact.getPhoneNumbers()) {
			String number = phone.get("number");
			addAction(number, R.drawable.contact_phone_shadow, new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
			addAction(number, R.drawable.contact_sms_shadow, IntentUtil.createSmsComposeIntent(number));
		}
		for (String email : contact.getEmails()) {
			addAction(email, R.drawable.contact_email_shadow, IntentUtil.createSendToEmailIntent(email));
		}
	}

	private void addAction(String title, int iconId, final Intent intent) {
		Drawable icon = context.getResources().getDrawable(iconId);
		actionList.add(new ActionItem(title, icon, new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				// The context is the application, which starts activities only in a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}));
	}

	public int getNumActions() {
		return actionList.size();
	}

	public void show() {
		preShow();
		for (ActionItem action : actionList) {
			View item = inflater.inflate(R.layout.action_item, tracks, false);
			((ImageView) item.findViewById(R.id.icon)).setImageDrawable(action.getIcon());
			((TextView) item.findViewById(R.id.title)).setText(action.getTitle());
			item.setOnClickListener(action.getListener());
			tracks.addView(item);
		}

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());
		// Measured with both arrows still visible, only to test whether the pop up fits below the
		// anchor.
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		DisplayMetrics screen = context.getResources().getDisplayMetrics();

		// Below the anchor when it fits, else above it; the arrow on that side points at the
		// anchor's middle.
		boolean below = anchorRect.bottom + root.getMeasuredHeight() <= screen.heightPixels;
		View arrow = root.findViewById(below ? R.id.arrow_up : R.id.arrow_down);
		root.findViewById(below ? R.id.arrow_down : R.id.arrow_up).setVisibility(View.GONE);
		// Measured again after the unused arrow is hidden, so the width and height used next count
		// one arrow.
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Keeps the pop up on screen. With a 480 px screen, a 300 px pop up and an anchor at left
		// 250, xPos is min(250, 180) = 180. An 80 px wide anchor then has its middle at 290, so a
		// 20 px arrow gets leftMargin 290 - 180 - 10 = 100.
		int xPos = Math.max(0, Math.min(anchorRect.left, screen.widthPixels - root.getMeasuredWidth()));
		((LinearLayout.LayoutParams) arrow.getLayoutParams()).leftMargin =
				Math.max(0, anchorRect.centerX() - xPos - arrow.getMeasuredWidth() / 2);
		// Above the anchor, the pop up's bottom meets the anchor's top: an anchor top of 600 and a
		// pop up height of 200 give yPos 400.
		int yPos = below ? anchorRect.bottom : anchorRect.top - root.getMeasuredHeight();

		// The animation follows which third of the screen holds the anchor's middle. On a 480 px
		// screen, a middle below 160 picks left, above 320 picks right, and anything else picks
		// center.
		if (anchorRect.centerX() < screen.widthPixels / 3) {
			window.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
		} else if (anchorRect.centerX() > screen.widthPixels * 2 / 3) {
			window.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
		} else {
			window.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
}
