/*
 * Builds a sign-in panel for three social services, each with a setup button, a progress
 * indicator, a check mark and an empty check mark. Once children are inflated, init looks up these
 * views and sets the instruction text. setupOnClickListeners must be called afterwards: each
 * button then hides its empty check, shows its progress indicator and starts the OAuth sign-on
 * activity with that service's URL. showConnectedServiceCheckMark hides every progress indicator
 * and, per service, either shows the check mark and disables the button or shows the empty check
 * and enables it.
 */
package com.elterix.contacts.android.views;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.OAuthSignOnActivity;
import com.elterix.contacts.android.util.AppInfo;

public class SocialLinearLayout extends LinearLayout{

	private LinearLayout mLinkedinProgressBar;
	private LinearLayout mTwitterProgressBar;
	private LinearLayout mFacebookProgressBar;

	private ImageView mLinkedInCheckBox;
	private ImageView mTwitterCheckBox;
	private ImageView mFacebookCheckBox;

	private ImageView mLinkedInEmptyCheckBox;
	private ImageView mTwitterEmptyCheckBox;
	private ImageView mFacebookEmptyCheckBox;

	private LinearLayout mLinkedInOAuthButton;
	private LinearLayout mFacebookOAuthButton;
	private LinearLayout mTwitterOAuthButton;

	public SocialLinearLayout(Context context) {
		super(context);
	}

	public SocialLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Children from XML exist only from this point. Until init runs, every view field is null, and
	 * both setupOnClickListeners and showConnectedServiceCheckMark would throw
	 * NullPointerException.
	 */
	@Override
	protected void onFinishInflate() {
		init();
	}

	/**
	 * Any id missing from the inflated layout leaves its field null. A missing instruction view
	 * throws on the next lines.
	 */
	public void init(){
		mLinkedinProgressBar = (LinearLayout)findViewById(R.id.linkedin_progressbarlayout);
		mTwitterProgressBar = (LinearLayout)findViewById(R.id.twitter_progressbarlayout);
		mFacebookProgressBar = (LinearLayout)findViewById(R.id.facebook_progressbarlayout);

		mLinkedInCheckBox = (ImageView)findViewById(R.id.linkedin_check);
		mTwitterCheckBox = (ImageView)findViewById(R.id.twitter_check);
		mFacebookCheckBox = (ImageView)findViewById(R.id.facebook_check);

		mLinkedInEmptyCheckBox = (ImageView)findViewById(R.id.linkedin_empty_check);
		mTwitterEmptyCheckBox = (ImageView)findViewById(R.id.twitter_empty_check);
		mFacebookEmptyCheckBox = (ImageView)findViewById(R.id.facebook_empty_check);

		mLinkedInOAuthButton = (LinearLayout)findViewById(R.id.setup_linkedin);
		mFacebookOAuthButton = (LinearLayout)findViewById(R.id.setup_facebook);
		mTwitterOAuthButton = (LinearLayout)findViewById(R.id.setup_twitter);

		TextView instructionText = (TextView)findViewById(R.id.social_instruction);
		// Html.fromHtml turns the b tag into bold styled text for the TextView.
		instructionText.setText(Html.fromHtml("<b>Sign in to Facebook, LinkedIn and Twitter</b> to find contacts, see photos and view updates."));
	}

	/**
	 * social_code is forwarded unchanged to every sign-on launch. The three listeners differ only
	 * in the URL they pass and the indicators they toggle.
	 */
	public void setupOnClickListeners(final Activity activity, final int social_code){
		//Setup OnClick Listeners for social buttons
		mLinkedInOAuthButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress indicator replaces the empty check. It stays visible until
				// showConnectedServiceCheckMark hides it.
				mLinkedInEmptyCheckBox.setVisibility(INVISIBLE);
				mLinkedinProgressBar.setVisibility(VISIBLE);

				OAuthSignOnActivity.startOAuthSignOnActivity(activity,
						AppInfo.getLinkedInOauthWebUrl(),social_code);
			}
		});

		mFacebookOAuthButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mFacebookEmptyCheckBox.setVisibility(INVISIBLE);
				mFacebookProgressBar.setVisibility(VISIBLE);

				OAuthSignOnActivity.startOAuthSignOnActivity(activity,
						AppInfo.getFacebookOauthWebUrl(),social_code);
			}
		});

		mTwitterOAuthButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTwitterEmptyCheckBox.setVisibility(INVISIBLE);
				mTwitterProgressBar.setVisibility(VISIBLE);

				OAuthSignOnActivity.startOAuthSignOnActivity(activity,
						AppInfo.getTwitterOauthWebUrl(),social_code);
			}
		});
	}

	/**
	 * Progress indicators are hidden first, so any sign-in still shown as in progress is cleared,
	 * whatever the token state.
	 */
	public void showConnectedServiceCheckMark(){
		mLinkedinProgressBar.setVisibility(INVISIBLE);
		mFacebookProgressBar.setVisibility(INVISIBLE);
		mTwitterProgressBar.setVisibility(INVISIBLE);

		// A non-null result from the token query counts as a set token.
		if(AppInfo.isLinkedinTokenSet()!=null){
			// Disabling the button blocks a second sign-on for a service whose token is already
			// set.
			mLinkedInOAuthButton.setEnabled(false);
			mLinkedInCheckBox.setVisibility(VISIBLE);
			mLinkedInEmptyCheckBox.setVisibility(INVISIBLE);
		}else{
			mLinkedInCheckBox.setVisibility(INVISIBLE);
			mLinkedInEmptyCheckBox.setVisibility(VISIBLE);
			mLinkedInOAuthButton.setEnabled(true);
		}

		if(AppInfo.isTwitterTokenSet()!=null){
			mTwitterOAuthButton.setEnabled(false);
			mTwitterCheckBox.setVisibility(VISIBLE);
			mTwitterEmptyCheckBox.setVisibility(INVISIBLE);
		}else{
			mTwitterCheckBox.setVisibility(INVISIBLE);
			mTwitterEmptyCheckBox.setVisibility(VISIBLE);
			mTwitterOAuthButton.setEnabled(true);
		}

		// Facebook follows the same rule; its calls are in a different order, but the final state
		// matches the other two services.
		if(AppInfo.isFacebookTokenSet()!=null){
			mFacebookOAuthButton.setEnabled(false);
			mFacebookCheckBox.setVisibility(VISIBLE);
			mFacebookEmptyCheckBox.setVisibility(INVISIBLE);
		}else{
			mFacebookOAuthButton.setEnabled(true);
			mFacebookCheckBox.setVisibility(INVISIBLE);
			mFacebookEmptyCheckBox.setVisibility(VISIBLE);
		}

	}

}
