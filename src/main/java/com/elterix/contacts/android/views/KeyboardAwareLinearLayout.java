package com.elterix.contacts.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.HashSet;

//TODO: Better, less hacky and more robust method for IME keyboard visiblity tracking

/**
 *
 * A LinearLayout that listens to certain cues in order to determine the visibility state of
 * the IME keyboard.
 * Whenever onLayout or drawableStateChanged is called, the view's height is compared with the
 * display height; if the view is noticeably shorter than the display, the keyboard is
 * considered visible and listeners are notified of any change.
 *
 */
public class KeyboardAwareLinearLayout extends LinearLayout {

	public KeyboardAwareLinearLayout(Context context) {
		super(context);
	}

	public KeyboardAwareLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean getSoftKeyboardVisible() {
		return mSoftKeyboardVisible;
	}

	/**
	 * Backed by a HashSet, so adding the same listener twice registers it once, and notification
	 * order is unspecified.
	 */
	public void addSoftKeyboardVisibleChangedListener(SoftKeyboardVisibleChangedListener listener) {
		mKeyboardVisibleChangedListeners.add(listener);
	}

	/**
	 * Removing a listener that was never added does nothing.
	 */
	public void removeSoftKeyboardVisibleChangedListener(SoftKeyboardVisibleChangedListener listener) {
		if (mKeyboardVisibleChangedListeners.contains(listener)) {
			mKeyboardVisibleChangedListeners.remove(listener);
		}
	}

	/**
	 * This override and onLayout both re-run the height check, so visibility is re-evaluated on
	 * every layout pass and drawable state change.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		updateSoftKeyboardVisible();

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateSoftKeyboardVisible();
	}

	/** Logs the view's height, measured height, visible and hit rectangle heights and the
	*  display height.
	*
	*  Use callee to identify the place from where this method is called.
	**/
	private void logMeasurements (String callee) {
		int height = getHeight();
		int measuredHeight = getMeasuredHeight();

		Rect visibleRect = new Rect();
		this.getGlobalVisibleRect(visibleRect);

		Rect hitRect = new Rect();
		this.getHitRect(hitRect);

		int displayHeight = -1;
		WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);

		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			displayHeight = display.getHeight();
		}
		Log.i("Elterix", "callee: " + callee + " height: " + height + " measuredHeight: " + measuredHeight
				+ " visible rect height: " + visibleRect.height() + " hit rect height:" + hitRect.height()
				+ " display height: " + displayHeight);
	}

	/**
	 * Height difference between view and display tolerated before the keyboard is considered visible
	 */
	static private final int sMaxNotificationBarHeight = 38;


	private boolean mSoftKeyboardVisible = false;
	//Display height, cached after the first successful read; -1 until then
	private int mDisplayHeight = -1;
	private final HashSet<SoftKeyboardVisibleChangedListener>
				mKeyboardVisibleChangedListeners = new HashSet<SoftKeyboardVisibleChangedListener>();

	//Updates the mSoftKeyboardVisible flag upon every change in layout/state
	private void updateSoftKeyboardVisible () {

		int height = getHeight();
		int displayHeight = getDisplayHeight();

		boolean previousValue = mSoftKeyboardVisible;

		// A -1 reading counts as hidden. Otherwise the keyboard counts as visible only when the
		// view is more than 38 pixels shorter than the display. With a 480 display, a 442 view is
		// hidden (442 + 38 = 480) and a 400 view is visible.
		if (height == -1 || displayHeight == -1) {
			mSoftKeyboardVisible = false;
		} else if (height + sMaxNotificationBarHeight < displayHeight) {
			mSoftKeyboardVisible = true;
		} else {
			mSoftKeyboardVisible = false;
		}

		// Listeners are told only when the flag flips. Posting defers the calls to the UI thread
		// until the current layout or state callback returns.
		if (mSoftKeyboardVisible != previousValue && mKeyboardVisibleChangedListeners.size() > 0) {
			post(new Runnable() {
				public void run() {
					for (SoftKeyboardVisibleChangedListener listener : mKeyboardVisibleChangedListeners) {
						listener.OnSoftKeyboardVisibleChanged(mSoftKeyboardVisible);
					}
				}
			});
		}
	}

	//Gets the INTERNAL Display Height as reported by the WindowManager
	private int getDisplayHeight () {

		// Caches the first successful read. While the window manager or display is unavailable it
		// returns -1 and tries again on the next call.
		if (mDisplayHeight == -1) {
			WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				Display display = wm.getDefaultDisplay();
				if (display != null) {
					mDisplayHeight = display.getHeight();
				}
			}
		}

		return mDisplayHeight;
	}


	public static abstract class SoftKeyboardVisibleChangedListener {
		protected abstract void OnSoftKeyboardVisibleChanged(boolean softKeyboardVisible);
	}
}
