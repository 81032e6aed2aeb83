/*
 * A dialog that shows an optional title and one radio button per choice string, with the initial
 * index checked. OK only dismisses and leaves the checked button as the answer. The Cancel button,
 * Back and a touch outside restore the initial choice and set the cancelled flag. After the dialog
 * closes, callers read getSelectedChoice and isCanceled, and they can carry their own data through
 * the tag.
 */
package com.elterix.contacts.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elterix.contacts.R;

public class RadioChooserDialog extends AlertDialog {

	public RadioChooserDialog(Context context, String title, String[] choices, int initialSelection) {
		super(context);

		mTitle = title;
		mChoices = choices;
		mInitialSelection = initialSelection;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.radio_chooser_dialog);

		if ((null != mTitle) && mTitle.length() > 0)
		{
			TextView tv = (TextView)findViewById(R.id.title);

			if (null != tv)
			{
				tv.setText(mTitle);
			}
		}

		if (null != mChoices)
		{
			mRadioGroup = (RadioGroup)findViewById(R.id.radio_chooser_dialog_radio_group);

			if (null != mRadioGroup)
			{
				LayoutInflater layoutInflater = getLayoutInflater();

				for (String item : mChoices)
				{
					// Passing the group as parent with attachToRoot false gives the button the
					// group's layout params without adding it. Buttons are appended in array
					// order, so child index equals choice index, which selectChoice relies on.
					RadioButton rb = (RadioButton)layoutInflater.inflate(R.layout.radio_chooser_dialog_radio_button, mRadioGroup, false);

					if (null != rb)
					{
						rb.setText(item);

						mRadioGroup.addView(rb);
					}
				}

				// An out-of-range initial index, such as -1, or 3 with three choices, clears the
				// check, so the dialog opens with nothing selected.
				selectChoice(mInitialSelection);
			}
		}

		Button ok = (Button)findViewById(R.id.ok);
		if (null != ok)
		{
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// OK leaves mCanceled false and keeps whatever button the user checked.
					dismiss();
				}
			});
		}

		Button cancel = (Button)findViewById(R.id.cancel);
		if (null != cancel)
		{
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectChoice(mInitialSelection);

					mCanceled = true;

					cancel();
				}
			});
		}
	}

	private void selectChoice(int index)
	{
		// The index must name an existing child; with 3 buttons, index 5 falls to clearCheck and
		// leaves no selection.
		if ((null != mRadioGroup) && (index >= 0) && (index < mRadioGroup.getChildCount()))
		{
			RadioButton rb = (RadioButton)mRadioGroup.getChildAt(index);

			if (null != rb)
			{
				rb.setChecked(true);
			}
		}
		else if (null != mRadioGroup)
		{
			mRadioGroup.clearCheck();
		}
	}

	public String getSelectedChoice()
	{
		String result = null;

		if (null != mRadioGroup)
		{
			// This is -1 when nothing is checked, giving a null result; the result is also null if
			// onCreate has not run or no choices were given.
			int checkedId = mRadioGroup.getCheckedRadioButtonId();

			if (-1 != checkedId)
			{
				RadioButton rb = (RadioButton)findViewById(checkedId);

				if (null != rb)
				{
					// The button's text is returned, not its index, so duplicate choice strings
					// cannot be told apart.
					result = rb.getText().toString();
				}
			}
		}

		return result;
	}

	/**
	 * The dialog never reads the tag; it only holds the caller's object.
	 */
	public Object getTag()
	{
		return mTag;
	}

	public void setTag (Object tag)
	{
		mTag = tag;
	}

	public boolean isCanceled()
	{
		return mCanceled;
	}

	/**
	 * Back and a touch outside cancel the dialog too: the initial choice is restored and the
	 * dialog reports itself cancelled, as with the Cancel button.
	 */
	@Override
	public void cancel()
	{
		selectChoice(mInitialSelection);

		mCanceled = true;

		super.cancel();
	}

	private final String mTitle;
	private final String[] mChoices;
	private final int mInitialSelection;
	private RadioGroup mRadioGroup;
	private Object mTag = null;
	private boolean mCanceled = false;
}
