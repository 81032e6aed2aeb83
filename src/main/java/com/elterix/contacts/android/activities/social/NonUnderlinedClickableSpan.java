package com.elterix.contacts.android.activities.social;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.widget.TextView;

/**
 * A clickable span drawn without an underline. It keeps two views, so a subclass's onClick can
 * switch between them (e.g. a shortened and a full text).
 */
public abstract class NonUnderlinedClickableSpan extends ClickableSpan {

	public TextView firstView;
	public TextView secondView;

	public NonUnderlinedClickableSpan(TextView first, TextView second) {
		firstView = first;
		secondView = second;
	}

	/**
	 * Draws as a normal link (link colour) but with the underline turned off.
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
