/*
 * Builds the per-contact updates screen with one section each for LinkedIn, Facebook and Twitter.
 * onCreate reads the contact GUID and name from the launching intent, wires the views and starts a
 * LoadingTask. The task refreshes the connected-service tokens and fetches the aggregated profile
 * off the main thread; on success it stores the result in mOneProfile and calls updateViews. Each
 * display method picks one of three states for its section: a sign-in prompt when the service has
 * no token, a no-profile message when the profile lacks that service, or a one-row list whose
 * click opens the service's detail activity. The refresh menu item and the sign-on result can
 * restart the load.
 */
package com.elterix.contacts.android.activities.updates;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.OAuthSignOnActivity;
import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.activities.social.FacebookMainActivity;
import com.elterix.contacts.android.activities.social.LinkedInMainActivity;
import com.elterix.contacts.android.activities.social.TwitterMainActivity;
import com.elterix.contacts.android.provider.AggregatedGenericProfile;
import com.elterix.contacts.android.service.RequestStatus;
import com.elterix.contacts.android.service.SyncController;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.AsyncTaskResultHolder;
import com.elterix.contacts.android.util.LogUtil;
import com.elterix.contacts.android.util.UIUtils;
import com.elterix.contacts.xobnicloud.auth.AuthenticationService;

/**
 * Displays the top level page for the updates.  This page shows
 * the linked in updates, the facebook and the twitter information.
 * 
 */

public class UpdatesMainActivity extends Activity {
	/**
	 * One request code is shared by all three sign-on launches, so onActivityResult cannot tell
	 * which service returned.
	 */
	private static int REQUEST_CODE = 1;
	private String contactGUID = null;
	/**
	 * Both extra keys are read in onCreate; a missing extra leaves the matching field null.
	 */
	public static String GUID_KEY = "GUID";
	public String contactNAME = null;
	public static String NAME_KEY = "NAME";
        TextView mActivityLabel;
        /**
         * At most one load is kept here: startGenericProfileTask cancels the current one before
         * replacing it.
         */
        private LoadingTask mLoadingTask;
	
	// Android tab items used to disply the updates information from different sources
         ProgressBar mProgressbar;
	ListView listLinkedIn;
	LinkedInDataAdapter adapterLinkedIn = null;
	LinkedInDataStorage storageLinkedIn = null;
	TextView linkedInAddMessage;
	TextView linkedinProfileView;
	LinearLayout noProfileLinkedInLayout;
	LinearLayout addLinkedInLayout;

	ListView listFacebook;
	FacebookDataAdapter adapterFacebook = null;
	FacebookDataStorage storageFacebook = null;
	TextView facebookAddMessage;
	TextView facebookProfileView;
	LinearLayout noProfileFacebookLayout;
	LinearLayout addFacebookLayout;

	ListView listTwitter;
	TwitterDataAdapter adapterTwitter = null;
	TwitterDataStorage storageTwitter = null;
	TextView twitterAddMessage;
	TextView twitterProfileView;
	LinearLayout noProfileTwitterLayout;
	LinearLayout addTwitterLayout;

        LinearLayout loadingLayout = null;

        /**
         * Holds the last profile delivered by a successful load. It is null before that, or when
         * no service token was set; each section then shows either the sign-in prompt or the
         * no-profile message.
         */
        AggregatedGenericProfile mOneProfile = null;

        /**
         * Runs on the LoadingTask's background thread and blocks while SyncController fetches the
         * contact's profiles. forceUpdate is passed through, and the elapsed milliseconds are
         * logged.
         */
        public AggregatedGenericProfile readGenericProfile(boolean forceUpdate, RequestStatus requestStatus) {
		long startTime = System.currentTimeMillis();
                AggregatedGenericProfile theProfile = SyncController.initInstance((Elterix)getApplication()).fetchGenericProfilesForContact(contactGUID, forceUpdate, requestStatus);

		long endTime = System.currentTimeMillis();
		Log.i("Elterix", "UpdatesMainActivity - Time to fetch aggregate profile: " + (endTime-startTime));

		return theProfile;
	}

        /**
         * The token check comes first, so a signed-out LinkedIn section shows the sign-in prompt
         * even if the profile holds LinkedIn data. Only when a token exists is a storage built
         * from mOneProfile.
         */
        public void displayLinkedinGenericProfile() {
	        if(AppInfo.isLinkedinTokenSet() == null) {
			addLinkedInLayout.setVisibility(View.VISIBLE);
			noProfileLinkedInLayout.setVisibility(View.GONE);
			listLinkedIn.setVisibility(View.GONE);
		} else {
			addLinkedInLayout.setVisibility(View.GONE);
			storageLinkedIn = new LinkedInDataStorage(mOneProfile);
			if(storageLinkedIn.getSize() > 0) {
				adapterLinkedIn = new LinkedInDataAdapter(this, storageLinkedIn);
				listLinkedIn.setAdapter(adapterLinkedIn);
				listLinkedIn.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parentView, View childView, int position, long id) {
						LogUtil.logMessage(this, "Facebook listview button clicked");
						// Passes only the contact GUID and name; no LinkedIn user id is sent.
						Intent linkedinFeedIntent = new Intent().setClass(getApplicationContext(), LinkedInMainActivity.class);
						linkedinFeedIntent.putExtra("elterix_guid", contactGUID);
						linkedinFeedIntent.putExtra("elterix_guid", contactGUID);
						linkedinFeedIntent.putExtra("elterix_user_name", contactNAME);
						startActivity(linkedinFeedIntent);
						}

						public void onNothingSelected(AdapterView parentView) {

						}
					}
				);

				listLinkedIn.setVisibility(View.VISIBLE);
				noProfileLinkedInLayout.setVisibility(View.GONE);
			} else {
				listLinkedIn.setVisibility(View.GONE);
				noProfileLinkedInLayout.setVisibility(View.VISIBLE);
			}
		}
	}	

	public void displayFacebookGenericProfile() {
	        if(AppInfo.isFacebookTokenSet() == null) {
			addFacebookLayout.setVisibility(View.VISIBLE);
			noProfileFacebookLayout.setVisibility(View.GONE);
			listFacebook.setVisibility(View.GONE);
		} else {
			addFacebookLayout.setVisibility(View.GONE);
			storageFacebook = new FacebookDataStorage(mOneProfile);
			if(storageFacebook.getSize() > 0) {
				adapterFacebook = new FacebookDataAdapter(this, storageFacebook);
				listFacebook.setAdapter(adapterFacebook);
				listFacebook.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parentView, View childView, int position, long id) {
						LogUtil.logMessage(this, "Facebook listview button clicked");
						Intent facebookFeedIntent = new Intent().setClass(getApplicationContext(), FacebookMainActivity.class);
						// storageFacebook is read when the row is tapped, so it reflects the
						// storage from the most recent redraw.
						facebookFeedIntent.putExtra("facebook_user_id", storageFacebook.getUserId(0));
						facebookFeedIntent.putExtra("elterix_guid", contactGUID);
						facebookFeedIntent.putExtra("elterix_user_name", contactNAME);
						startActivity(facebookFeedIntent);
						}

						public void onNothingSelected(AdapterView parentView) {

						}
					}
				);
				noProfileFacebookLayout.setVisibility(View.GONE);
				listFacebook.setVisibility(View.VISIBLE);
			} else {
				noProfileFacebookLayout.setVisibility(View.VISIBLE);
				listFacebook.setVisibility(View.GONE);
			}
		}
        }

	public void displayTwitterGenericProfile() {
	        if(AppInfo.isTwitterTokenSet() == null) {
			addTwitterLayout.setVisibility(View.VISIBLE);
		        noProfileTwitterLayout.setVisibility(View.GONE);
			listTwitter.setVisibility(View.GONE);
		} else {
			addTwitterLayout.setVisibility(View.GONE);
			// A fresh storage on each redraw picks up the profile loaded last; with a null profile
			// its size is 0 and the no-profile message shows.
			storageTwitter = new TwitterDataStorage(mOneProfile);
			if(storageTwitter.getSize() > 0) {
				if(Elterix.getIsDebug()) {
					LogUtil.logMessage(this, storageTwitter.getFeeds(1));
				}
				// The feed string is handed to the adapter, which parses it for the row's latest
				// tweet. The index argument has no effect on which property is returned.
				adapterTwitter = new TwitterDataAdapter(this, storageTwitter, storageTwitter.getFeeds(1));
				listTwitter.setAdapter(adapterTwitter);
				listTwitter.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parentView, View childView, int position, long id) {
						LogUtil.logMessage(this, "Twitter listview button clicked");
						Intent twitterFeedIntent = new Intent().setClass(getApplicationContext(), TwitterMainActivity.class);
						twitterFeedIntent.putExtra("twitter_user_id", storageTwitter.getUserId(0));
						twitterFeedIntent.putExtra("twitter_user_name", storageTwitter.getUserName(0));
						twitterFeedIntent.putExtra("elterix_guid", contactGUID);
						twitterFeedIntent.putExtra("elterix_user_name", contactNAME);
						// The feed and count extras reuse the profile's "x:" property names as
						// keys and pass the raw strings, which may be null.
						twitterFeedIntent.putExtra("x:Feeds", storageTwitter.getFeeds(1));
						twitterFeedIntent.putExtra("x:FollowersCount", storageTwitter.getFollowersCount(1));
						twitterFeedIntent.putExtra("x:FriendsCount", storageTwitter.getFollowingCount(1));
						twitterFeedIntent.putExtra("x:StatusesCount", storageTwitter.getStatusCount(1));
						startActivity(twitterFeedIntent);
						}

						public void onNothingSelected(AdapterView parentView) {

						}
					}
				);
				noProfileTwitterLayout.setVisibility(View.GONE);
				listTwitter.setVisibility(View.VISIBLE);
			} else {
				noProfileTwitterLayout.setVisibility(View.VISIBLE);
				listTwitter.setVisibility(View.GONE);
			}
		}
        }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updates_tab_main);

		Intent intent = getIntent();
		contactGUID = intent.getStringExtra(GUID_KEY);
		contactNAME = intent.getStringExtra(NAME_KEY);
		
		// All views are looked up before any listener or task starts, because the LoadingTask
		// callbacks use them.
		loadingLayout = (LinearLayout) findViewById(R.id.home_updates_panel_loading);	
                mActivityLabel = (TextView) findViewById(R.id.feedpubdate);
                mProgressbar = (ProgressBar)findViewById(R.id.profile_progressbar);
		listLinkedIn = (ListView) findViewById(R.id.linkedin_list);	
		listFacebook = (ListView) findViewById(R.id.facebook_list);	
		listTwitter = (ListView) findViewById(R.id.twitter_list);	

		noProfileLinkedInLayout = (LinearLayout) findViewById(R.id.linkedin_no_profile);
		noProfileFacebookLayout = (LinearLayout) findViewById(R.id.facebook_no_profile);		
		noProfileTwitterLayout = (LinearLayout) findViewById(R.id.twitter_no_profile);		

	        linkedInAddMessage = (TextView) findViewById(R.id.linkedin_add_text);
		addLinkedInLayout = (LinearLayout) findViewById(R.id.connect_message_view_linkedin);
		// Tapping the prompt starts OAuth sign-on for LinkedIn, and its result comes back through
		// onActivityResult under REQUEST_CODE.
		addLinkedInLayout.setOnClickListener(
			new View.OnClickListener() {
                                public void onClick(View v) {
					OAuthSignOnActivity.startOAuthSignOnActivity(UpdatesMainActivity.this, AppInfo.getLinkedInOauthWebUrl(), REQUEST_CODE);
	                        }
                        }
		);
		linkedInAddMessage.setText("Log in to LinkedIn to see more information about " + contactNAME);

		facebookAddMessage = (TextView) findViewById(R.id.facebook_add_text);
		addFacebookLayout = (LinearLayout) findViewById(R.id.connect_megsage_view_facebook);
		addFacebookLayout.setOnClickListener(
			new View.OnClickListener() {
                                public void onClick(View v) {
					OAuthSignOnActivity.startOAuthSignOnActivity(UpdatesMainActivity.this, AppInfo.getFacebookOauthWebUrl(), REQUEST_CODE);
	                        }
                        }
		);
		facebookAddMessage.setText("Log in to Facebook to see more information about " + contactNAME);

                twitterAddMessage = (TextView) findViewById(R.id.twitter_add_text);
		addTwitterLayout = (LinearLayout) findViewById(R.id.connect_message_view_twitter);
		addTwitterLayout.setOnClickListener(
			new View.OnClickListener() {
                               public void onClick(View v) {
				       OAuthSignOnActivity.startOAuthSignOnActivity(UpdatesMainActivity.this, AppInfo.getTwitterOauthWebUrl(), REQUEST_CODE);
	                        }
                        }
		);
		twitterAddMessage.setText("Log in to Twitter to see more information about " + contactNAME);
            
                // Passes false, so tokens and profiles are fetched without forcing an update.
                startGenericProfileTask(false);
	}

        /**
         * cancel(true) may interrupt the background thread. A cancelled AsyncTask skips
         * onPostExecute, so an abandoned load never redraws the sections.
         */
        private void cancelDownload() {
                if(mLoadingTask != null) {
                        mLoadingTask.cancel(true);
                        mLoadingTask = null;
                }
        }

        private void startGenericProfileTask(boolean userForceUpdate) {
                cancelDownload();
                mLoadingTask = new LoadingTask();
                mLoadingTask.execute(userForceUpdate);
        }

	@Override
	public void onDestroy() {
                // Cancelling before teardown keeps a late result from touching this activity's
                // views.
                cancelDownload();
		if(listLinkedIn != null) {
			listLinkedIn.setAdapter(null);
		}
	   super.onDestroy();
	}

	public void openLinkedInURL(String inURL) {
		// A null URL is ignored; otherwise the URL opens in whichever app handles ACTION_VIEW for
		// it.
		if(null != inURL) {
			Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(inURL) );                       
			startActivity( browse );
		}
	}

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
		UIUtils.onCreateOptionsMenu(this, menu);      
		// The shared menu from UIUtils is built first, and then these three groups are hidden for
		// this screen.
		menu.setGroupVisible(R.id.update_group, false);      
		menu.setGroupVisible(R.id.reload_group, false);      
		menu.setGroupVisible(R.id.native_addressbook__group, false);      
		return true;
        }

	@Override
        public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

                case R.id.refresh:
                        Log.i("Elterix", "User refresh Profiles");
                        // Refresh forces both the token update and the profile fetch.
                        startGenericProfileTask(true);
                        break;
                default:
                        UIUtils.onOptionsItemSelected(this, item);
                        break;
                }
                // Returns true for every item, including the ones UIUtils handles.
                return true;
        }

	@Override 
        protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
                // The sections redraw with the profile already held, so a new token shows that
                // section's list or no-profile state at once. A forced reload follows only when
                // sign-on returns RESULT_CANCELED.
                updateViews(); 
		super.onActivityResult(requestCode, resultCode, data);       
		if(requestCode == REQUEST_CODE)  {
			if (resultCode == Activity.RESULT_CANCELED) {
				startGenericProfileTask(true);
			}
		}
        }

        /**
         * Redraws all three sections from mOneProfile and the current tokens.
         */
        private void updateViews() {
                displayLinkedinGenericProfile();
                displayFacebookGenericProfile();
                displayTwitterGenericProfile();
        }

        /**
         * The argument is the force-update flag. The result pairs the request status with the
         * profile, which stays null if the token update failed or no service is connected.
         */
        public class LoadingTask extends AsyncTask<Boolean, Void, AsyncTaskResultHolder<AggregatedGenericProfile>> {
                @Override
                protected void onPostExecute(final AsyncTaskResultHolder<AggregatedGenericProfile> resultHolder) {
                        RequestStatus result = resultHolder.getRequestStatus();
                        if(result.isSuccessful()) {
                                loadingLayout.setVisibility(View.GONE);
                                // A successful load with no connected service stores null, and
                                // updateViews then shows the sign-in prompt in each section.
                                mOneProfile = resultHolder.getPayload();
                                updateViews();
                        } else {
                                // On failure the loading panel stays visible, with the spinner
                                // hidden and the label replaced by the error text from UIUtils.
                                mProgressbar.setVisibility(View.GONE);
                                String errorString = UIUtils.handleSyncError(UpdatesMainActivity.this, result, false);
                                mActivityLabel.setText(errorString);
			}
               }

               @Override
               protected void onPreExecute() {
                        mActivityLabel.setText(getString(R.string.loading_profiles));
			loadingLayout.setVisibility(View.VISIBLE);
                        mProgressbar.setVisibility(View.VISIBLE);
                        // Turns off the parent activity's own indeterminate progress indicator
                        // while this screen shows its loading panel.
                        getParent().setProgressBarIndeterminateVisibility(false);
               }
               @Override
               protected AsyncTaskResultHolder<AggregatedGenericProfile> doInBackground(Boolean... params) {
                        AuthenticationService authServ = new AuthenticationService();
                        RequestStatus status = authServ.updateConnectedTokens(params[0]);

			AggregatedGenericProfile theProfile = null;
			// Profiles are fetched only if the token update succeeded and at least one service is
			// connected. Otherwise only the status is returned, with a null profile.
			if( status.isSuccessful() && ((AppInfo.isLinkedinTokenSet() != null) || (AppInfo.isFacebookTokenSet() != null) || (AppInfo.isTwitterTokenSet() != null)) ) {
				theProfile = readGenericProfile(params[0], status);
			}
                        return new AsyncTaskResultHolder<AggregatedGenericProfile>(status, theProfile);
                }
	}
}
