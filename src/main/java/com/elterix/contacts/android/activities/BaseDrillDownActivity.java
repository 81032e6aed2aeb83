/*
 * Builds a list screen whose first row is a non-selectable header with a label/icon area and four
 * text lines. onCreate inflates and attaches that header and keeps references to its views, which
 * subclasses reach through the public getters to fill in. onContactClick opens a quick-action
 * popup for the ContactDTO stored as the tag of the clicked view's image child.
 */
package com.elterix.contacts.android.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.provider.ContactDTO;

/**
 * This is the base class for any elterix activity that uses an incremental / list drill down style.
 */
public class BaseDrillDownActivity extends ListActivity
{
	private ListView mListView;
	/**
	 * Replaced on each contact click; it holds the last popup built.
	 */
	private QuickAction quickAction;

	private LayoutInflater mInflater;
	private LinearLayout mHeaderLabelLayout;

	private RelativeLayout mHeaderLayout;
	private TextView mLineTop, mLineMiddlePrimary, mLineMiddleSecondary, mLineBottom;


	@Override
   protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drill_down_activity);

		mListView = getListView();
		mInflater = getLayoutInflater();

		// set the contact picture and the various text views
		mHeaderLayout = (RelativeLayout)mInflater.inflate(R.layout.drill_down_header, mListView, false);
		mHeaderLabelLayout = (LinearLayout) mHeaderLayout.findViewById(R.id.header_label_icon);
		mLineTop = (TextView) mHeaderLayout.findViewById(R.id.line_top);
		mLineMiddlePrimary = (TextView) mHeaderLayout.findViewById(R.id.line_middle_primary);
		mLineMiddleSecondary = (TextView) mHeaderLayout.findViewById(R.id.line_middle_secondary);
		// The header is added with no data and as not selectable. Subclasses should set their
		// adapter after calling this onCreate, since older Android versions require headers to be
		// added before setAdapter.
		mLineBottom = (TextView) mHeaderLayout.findViewById(R.id.line_bottom);

		// bind the layout to a particular header
		mListView.addHeaderView(mHeaderLayout,null,false);
	}

	/**
	 * Does nothing if the clicked view has no image child, or if that child has no tag. A tag that
	 * isn't a ContactDTO throws ClassCastException. The popup is shown only when it has at least
	 * one action.
	 */
	public void onContactClick(View v) {
		ImageView buttonView = (ImageView)v.findViewById(R.id.image);
		if (buttonView != null) {
			ContactDTO contact = (ContactDTO)buttonView.getTag();
			if (contact != null) {
				quickAction = new QuickAction(getApplication(), v, contact);
				if (quickAction.getNumActions() > 0) {
					quickAction.show();
				}
			}
		}
	}

	/**
	 * These setters only swap the stored reference. For example, setmHeaderLayout leaves the old
	 * header in the list.
	 */
	public ListView getmListView() {
		return mListView;
	}

	public void setmListView(ListView mListView) {
		this.mListView = mListView;
	}

	public LayoutInflater getmInflater() {
		return mInflater;
	}

	public void setmInflater(LayoutInflater mInflater) {
		this.mInflater = mInflater;
	}

	public QuickAction getmQuickAction() {
		return quickAction;
	}

	public void setmQuickAction(QuickAction mQuickAction) {
		this.quickAction = mQuickAction;
	}

	public TextView getmLineTop() {
		return mLineTop;
	}

	public void setmLineTop(TextView mLineTop) {
		this.mLineTop = mLineTop;
	}

	public TextView getmLineMiddlePrimary() {
		return mLineMiddlePrimary;
	}

	public void setmLineMiddlePrimary(TextView mLineMiddlePrimary) {
		this.mLineMiddlePrimary = mLineMiddlePrimary;
	}

	public TextView getmLineMiddleSecondary() {
		return mLineMiddleSecondary;
	}

	public void setmLineMiddleSecondary(TextView mLineMiddleSecondary) {
		this.mLineMiddleSecondary = mLineMiddleSecondary;
	}

	public TextView getmLineBottom() {
		return mLineBottom;
	}

	public void setmLineBottom(TextView mLineBottom) {
		this.mLineBottom = mLineBottom;
	}

	public LinearLayout getmHeaderLabelLayout() {
		return mHeaderLabelLayout;
	}

	public void setmHeaderLabelLayout(LinearLayout mHeaderLabelLayout) {
		this.mHeaderLabelLayout = mHeaderLabelLayout;
	}

	public RelativeLayout getmHeaderLayout() {
		return mHeaderLayout;
	}

	public void setmHeaderLayout(RelativeLayout mHeaderLayout) {
		this.mHeaderLayout = mHeaderLayout;
	}
}
