/*
 * Wraps a PopupWindow tied to an anchor view for its subclasses, which call setContentView and
 * then show the window through preShow and their own showAtLocation call. A touch outside the
 * shown window dismisses it.
 */
package com.elterix.contacts.android.activities;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of the app's pop up windows: a PopupWindow anchored to a view that closes when touched
 * outside.
 */
public class CustomPopupWindow {
	protected final View anchor;
	protected final PopupWindow window;
	private View root;

	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
		// ACTION_OUTSIDE reaches this interceptor because preShow makes the window outside
		// touchable; other events pass on unconsumed.
		window.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					window.dismiss();
					return true;
				}
				return false;
			}
		});
	}

	protected void preShow() {
		if (root == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		// A transparent background; PopupWindow needs a background set for outside touches to
		// close it.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(root);
	}

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	public void dismiss() {
		window.dismiss();
	}
}
