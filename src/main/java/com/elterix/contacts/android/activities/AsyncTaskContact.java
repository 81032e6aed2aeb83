/*
 * Runs a first-run setup wizard as a series of pages in a ViewFlipper, covering email accounts,
 * social services, local-data permissions and then the contact download. Each page is inflated the
 * first time its stage is reached and appended to the flipper. Its child index is recorded in
 * viewToFlipperIndexMap, so stage constants and flipper indices differ. handleContinueButton picks
 * the next stage, and updateViewToNextStage builds and shows it. Two AsyncTasks run the network
 * work: CheckConnectedTokens refreshes account tokens before the first page. DownloadTask checks
 * contact and email-index counts, downloads contacts in batches, fetches photos and copies device
 * SMS into the local database. When DownloadTask finds nothing to show yet, the empty page
 * schedules another attempt through the Handler.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.widget.SearchWidgetBig;
import com.elterix.contacts.android.provider.LocalDataHelper;
import com.elterix.contacts.android.provider.SmsDTO;
import com.elterix.contacts.android.provider.device.DeviceSmsProvider;
import com.elterix.contacts.android.service.RequestStatus;
import com.elterix.contacts.android.service.SyncController;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.UIUtils;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;
import com.elterix.contacts.android.views.SocialLinearLayout;
import com.elterix.contacts.xobnicloud.auth.AuthenticationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This activity is used to display a horizontal sliding
 * set of screens with image gallery that is built at run
 * time (because there is variation depending on options).
 */
public class AsyncTaskContact extends Activity {
	/**
	 * Each mContinueBtn assignment points at the continue button of whichever page was built last,
	 * so onSetupComplete and later stages act on that page's button.
	 */
	protected Button _cancelButton;
	protected TextView _percentField;
	/**
	 * Delays in milliseconds: the wait after adding an email account, and the retry delay of the
	 * empty-contacts page.
	 */
	private static final long THIRTY_SECONDS = 30*1000L;
	private static final long SIXTY_SECONDS = 60*1000L;

	/**
	 * Set when a Gmail sign-in returns or the Outlook page is shown; DownloadTask compares it with
	 * the clock to hold off the bookmark fetch for thirty seconds.
	 */
	private long mEmailIndexStartTime;
	
	// Flipper
	private ViewFlipper mFlipper;
	/**
	 * Maps a stage constant to the flipper child index of its page, which depends on the order in
	 * which pages were first built.
	 */
	private HashMap<Integer, Integer> viewToFlipperIndexMap;
	/**
	 * Stage identifiers used by mSetupPosition and the switch statements; they are not flipper
	 * child indices.
	 */
	private static final int CHECKING_ACCOUNT_STATUS = 0;

	private static final int EMAIL_SETUP_INDEX = 1;
	private static final int OUTLOOK_SETUP_INDEX = 2;
	private static final int SOCIAL_SETUP_INDEX = 3;
	private static final int CONTACT_COUNT_CHECK_INDEX = 4;
	private static final int CONTACT_EMPTY_INDEX = 5;
	private static final int CONTACT_DOWNLOAD_INDEX = 6;
	private static final int LOCAL_DATA_PERMISSION = 7;
	private static final int ADD_ACCOUNTS_INDEX = 8;

	// Views
	// -- email
	private LinearLayout mSetupEmail;
	private LinearLayout mAccountListLayout;
	private LinearLayout mAddAccounts;
	private RelativeLayout mGmailOAuthButton;
	private RelativeLayout mGappsOAuthButton;
	
	// -- outlook
	private RelativeLayout mOutlookOAuthButton;

	// -- social
	private SocialLinearLayout mSetupSocial;

	// -- contact type count
	private LinearLayout mSetupContactCount;

	// -- k sync
	private LinearLayout mSetupDownloadingContacts;

	// -- no k sync
	private LinearLayout mSetupNoContacts;
	
	private LinearLayout mLocalData;
	
	private LinearLayout mSetupOutlook;
	
	// Values
	private int maxProgessBarValue = 100;

	/**
	 * Request codes passed to OAuth and social sign-on; onActivityResult tells them apart to
	 * decide which follow-up to run.
	 */
	private static int REQUEST_CODE = 2;
	private static int SOCIAL_REQUEST_CODE = 3;
	
	/**
	 * Value passed through publishProgress: the label and the bar's max and current value for one
	 * update.
	 */
	private static class ProgressHolder {
		String currentTaskName;
		int totalProgress;
		int elapsedProgress;
	}

	/**
	 * At most one download runs at a time: a new start cancels the previous task, and onDestroy
	 * cancels it.
	 */
	private DownloadTask mDownloadTask;

	private ProgressBar mProgress;

	private LayoutInflater mInflater = null;

	private ProgressBar mAddAccountProgressBar;

	// Position
	private int mSetupPosition = 0;

	private TextView add_account_button;

	/**
	 * One shared listener, attached to each page's continue button, so every continue press goes
	 * through handleContinueButton.
	 */
	private ContinueButtonListener mContinueButtonListener;

	private Button mContinueBtn;

	/**
	 * Passed as the task parameters to DownloadTask; the Gmail flag turns on the email-index
	 * checks and the thirty-second wait.
	 */
	private boolean mAddedOutlookThisSession = false;	
	
	private boolean mAddedGmailThisSession = false;	
	
	// Scheduler
	private Handler mCurrentHandler;
	/**
	 * Chooses sixty instead of thirty seconds in scheduleContactsDownload; the empty-contacts page
	 * sets it before scheduling.
	 */
	private boolean mIsDelayAMinuteForRefresh = false;
	/**
	 * Posted on mCurrentHandler for the delayed retry; re-entering the count-check stage starts a
	 * fresh DownloadTask.
	 */
	private Runnable mStartContactDownloadTask = new Runnable() {
		@Override
		public void run() {
			updateViewToNextStage(CONTACT_COUNT_CHECK_INDEX);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created on the main thread, so the delayed retry runnable runs on the UI thread and may
		// touch views.
		mCurrentHandler = new Handler();
		
		setContentView(R.layout.asynctaskcontact);
		mInflater = getLayoutInflater(); 

		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		_percentField = (TextView) findViewById(R.id.percent_field);

		mFlipper = (ViewFlipper)findViewById( R.id.progressFlipper );
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));


		// Empty at start; each stage's page adds its entry when first built in
		// updateViewForCurrentStep.
		viewToFlipperIndexMap=  new HashMap<Integer, Integer>();

		mProgress.setMax(maxProgessBarValue);
		mProgress.setProgress(1);	
		
		_percentField.setText("Getting started...");

		mContinueButtonListener = new ContinueButtonListener();
		
		mSetupPosition = 0;
		
		mFlipper.setDisplayedChild(mSetupPosition);
		// Token check runs before any page is chosen; its onPostExecute moves from the initial
		// status page to the email page.
		new CheckConnectedTokens().execute(true, true, false);

		// Page-view tracking failures are swallowed so they cannot stop setup.
		try{
			Elterix.getTraker().trackPageView("/AndroidClient/ContactDownload/");
			Elterix.getTraker().trackPageView("/AndroidClient/ContactDownload/" + AppInfo.getVersionNumber(getApplicationContext()));
		}catch(Exception ex){
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the running download and any pending retry so neither touches views after the
		// activity is gone.
		if(mDownloadTask != null) {
			mDownloadTask.cancel(true);
			mDownloadTask = null;
		}
		cancelScheduledContactsDownload();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Shared menu is built by UIUtils, then only the common group is left visible during
		// setup.
		boolean value = UIUtils.onCreateOptionsMenu(this, menu);
		
		menu.setGroupVisible(R.id.common_group, true);
		menu.setGroupVisible(R.id.update_group, false);
		menu.setGroupVisible(R.id.refresh_group, false);
		menu.setGroupVisible(R.id.reload_group, false);
		menu.setGroupVisible(R.id.native_addressbook__group, false);
		return value; 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return UIUtils.onOptionsItemSelected(this, item);
	}  

	/////////////////////////////////////////////////////////////////////
	//
	// Contacts Download
	//
	/////////////////////////////////////////////////////////////////////

	private void startContactsDownload() {
		// Cancelling with interrupt lets the old task stop at its next isCancelled check before
		// the replacement starts.
		if(mDownloadTask != null) {
			mDownloadTask.cancel(true);
		}
		mDownloadTask = new DownloadTask();
		mDownloadTask.execute(mAddedGmailThisSession, mAddedOutlookThisSession);
	}
	
	private void scheduleContactsDownload() {
		// The only shown caller, the empty-contacts page, sets mIsDelayAMinuteForRefresh first, so
		// retries from there wait sixty seconds.
		long delay = THIRTY_SECONDS;
		if(mIsDelayAMinuteForRefresh) {
			delay = SIXTY_SECONDS;
		}
		// Removing first keeps at most one retry pending, even when the empty page is shown
		// repeatedly.
		cancelScheduledContactsDownload();
		mCurrentHandler.postDelayed(mStartContactDownloadTask, delay);
	}
	
	private void cancelScheduledContactsDownload() {
		mCurrentHandler.removeCallbacks(mStartContactDownloadTask);
	}
	
	/**
	 * Do the required work to handle continue from intro screen of install
	 */
	private void onSetupComplete() {
		// Fills the bar to its max, because the max includes a hundred extra steps beyond the
		// contact count that the download never reports.
		_percentField.setText(getString(R.string.setup_finished));
		mProgress.setProgress(mProgress.getMax());
		mContinueBtn.setEnabled(true);
		mContinueBtn.setText(getString(R.string.generic_continue));

		// Turn continue button white
		mContinueBtn.setTextColor(Color.parseColor("#FFFFFF"));
	}

	/**
	 * Shows or hides the account loading indicator
	 * @param toShow  whether the indicator is shown
	 */
	private void showProgress(boolean toShow) {
		// Both views are null until the email page is built, and this runs from
		// CheckConnectedTokens before that page exists.
		if(toShow) {
			if(mAddAccountProgressBar !=null)
				mAddAccountProgressBar.setVisibility(View.VISIBLE);

			if(add_account_button != null)
				add_account_button.setText("Loading Accounts...");
		} else {
			if(mAddAccountProgressBar !=null)
				mAddAccountProgressBar.setVisibility(View.INVISIBLE);
			
			if(add_account_button != null)
				add_account_button.setText("Add another account...");
		}
	}

	/**
	 * The result is null when the empty-contacts page should show: no ranked contacts, too little
	 * email indexed, or the thirty-second wait. Otherwise it is the last service status.
	 */
	private class DownloadTask extends AsyncTask<Boolean, ProgressHolder, RequestStatus> {
		@Override
		protected void onProgressUpdate(ProgressHolder... bundle) {
			// An update with no holder is the signal from doInBackground that the real download is
			// starting, so the downloading page is shown.
			if(bundle.length > 0) {
				ProgressHolder currentProgress = bundle[0];
				_percentField.setText(currentProgress.currentTaskName);
				
				maxProgessBarValue = currentProgress.totalProgress;
				mProgress.setMax(maxProgessBarValue);
				mProgress.setProgress(currentProgress.elapsedProgress);
			} else {
				updateViewToNextStage(CONTACT_DOWNLOAD_INDEX);
			}
		}
		
		@Override
		protected void onPostExecute(RequestStatus result) {
			// AsyncTask does not call this after cancellation, so a cancelled task never changes
			// the page.
			if(result == null) { // incase there is no contact
				updateViewToNextStage(CONTACT_EMPTY_INDEX);
			} 
			else if (result.isSuccessful()){
				onSetupComplete();
			} else{
				UIUtils.showErrorMessageRedirectToWelcome(
						AsyncTaskContact.this, 
						getResources().getString(R.string.critical_error_title), 
						getResources().getString(R.string.critical_error_text),
						false);
			}
			SearchWidgetBig.updateAllWidgets(AsyncTaskContact.this);
		}

		@Override
		protected RequestStatus doInBackground(Boolean... params) {
			// Stays true only while every initDownload batch succeeds; it decides whether
			// postSetup is told the run succeeded.
			boolean success = true;
			RequestStatus result = null;
			
			AuthenticationService authService = new AuthenticationService();
			RequestStatus requestStatus = authService.getDatabaseVersion();
			// Each step runs only if the previous call succeeded and the task is not cancelled; a
			// failed status falls through to the final return and the error dialog.
			if(requestStatus.isSuccessful() && !isCancelled()){
				result = Elterix.sSyncController.checkIfUserHasContacts();
				if(result.isSuccessful() && !isCancelled()) {
					int totalContacts = result.getBundle().getInt("total_ranked");
					// Zero or negative ranked contacts gives a null result, which shows the empty
					// page and schedules a retry.
					if(totalContacts <= 0) {
						result = null;
					}
					else {	
						// First check for number of emails - if email check fails we will show 
						// empty lobby
						if(params[0] && !isCancelled()) {
							// Email checks run only when Gmail was added this session. A failed
							// status here returns null, so the user sees the empty page rather
							// than an error.
							result = Elterix.sSyncController.fetchMessageScanStatus();
							if(result.isSuccessful() && !isCancelled()) {
								int totalFetchedInbox = result.getBundle().getInt("inbox_emails");
								int totalIndexedInbox = result.getBundle().getInt("total_email_uploads");

								// Example: with 1000 inbox emails, 40 uploaded gives 50 < 40
								// false, so null is returned; 60 uploaded passes and the download
								// continues.
								if(totalIndexedInbox == 0) {
									return null;
								}
								if(totalIndexedInbox != totalFetchedInbox) {
									// Go on only once more than 5% of the inbox has been uploaded
									if(!(totalFetchedInbox*0.05 < totalIndexedInbox)){
										return null;
									}
								}
							} else {
								return null;
							}
						}
						
						// Wait at least 30 seconds after an email account was added before we fetch the bookmark
						if(params[0] && mEmailIndexStartTime + THIRTY_SECONDS >= System.currentTimeMillis()) {
							result = null;
						}
						else if(!isCancelled()) {
							// An empty progress array switches the UI to the downloading page
							// before the long work begins.
							publishProgress(new ProgressHolder[0]);
							result = Elterix.sSyncController.fetchRecentBookMark();
							int countContactKsynced = 0;
							int totalRankedContacts = 0;
							// If the bookmark fetch fails, the batch loop, photos and SMS are
							// skipped and the failed status is returned.
							if(result.isSuccessful() && !isCancelled())
							{
								try
								{
									Elterix.sSyncController.preSetup();
									// Each call passes the count downloaded so far as the starting
									// point. The loop ends when that count reaches the ranked
									// total, a batch fails, or the task is cancelled.
									do {
										result = Elterix.sSyncController.initDownload(countContactKsynced);
										if(result.isSuccessful()) {
											success &= true;

											Bundle bundle = result.getBundle();						
											totalRankedContacts = bundle.getInt("total_ranked");
											int syncCount = bundle.getInt("sync_downloaded_count");
											countContactKsynced = countContactKsynced + syncCount;

											ProgressHolder currentProgress = new ProgressHolder();
											currentProgress.elapsedProgress = countContactKsynced;
											// Example: with 400 ranked contacts the max is 500, so
											// after every contact is downloaded the bar is at 80%
											// until onSetupComplete fills it.
											currentProgress.totalProgress = totalRankedContacts + 100; // Add extra, as we do other stuff
											currentProgress.currentTaskName = getResources().getQuantityString(
													R.plurals.contact_download_progress, 
													countContactKsynced, 
													countContactKsynced);
											publishProgress(currentProgress);
										} else {
											success &= false;
										}
									} while(!isCancelled() && countContactKsynced < totalRankedContacts && success);
								}finally{
									// The finally block makes postSetup run even if a batch
									// throws, and it passes false for a failed or cancelled run.
									Elterix.sSyncController.postSetup(success && !isCancelled());
								}
							}
							// -- Thumb nails 
							if(!isCancelled() && result.isSuccessful()) 
							{
								// A photo-update failure is only logged; the batch picture
								// download and SMS copy still run.
								if(!Elterix.sSyncController.updateContactWithNetworkWithPhotos().isSuccessful()) {
									Log.e("Elterix","Couldn't download contact with network with pics "+result.getMessage());
								}

								ProgressHolder currentProgress1 = new ProgressHolder();
								currentProgress1.elapsedProgress = countContactKsynced;
								currentProgress1.totalProgress = totalRankedContacts + 100; // Add extra, as we do other stuff
								currentProgress1.currentTaskName = getResources().getString(R.string.picture_download_progress);
								publishProgress(currentProgress1);

								// Builds a key-to-bitmap map with null values for each contact id
								// and hands it to the pooled loader in one batch call.
								ElterixCloudPooledImageLoader loader = ElterixCloudPooledImageLoader.getInstance(AsyncTaskContact.this);
								List<String> contactIds = generateContactListToDownloadPics();
								HashMap<String, Bitmap> keyToBitmaps = new HashMap<String, Bitmap>();

								for(String id:contactIds) {
									keyToBitmaps.put(id, null);
								}

								BitmapFactory.Options options = new BitmapFactory.Options();
								// Supplies a fixed 16 KB decode buffer through the BitmapFactory
								// options.
								options.inTempStorage= new byte[16*1024]; // prevent OOM error,

								loader.generateBatchPic(keyToBitmaps,options, contactIds.size(), 12L);

								ProgressHolder currentProgress = new ProgressHolder();
								currentProgress.elapsedProgress = countContactKsynced;
								currentProgress.totalProgress = totalRankedContacts + 100; // Add extra, as we do other stuff
								currentProgress.currentTaskName = getResources().getString(R.string.scan_sms_progress);
								publishProgress(currentProgress);

								// Copy the device SMS messages into the local database
								DeviceSmsProvider smsProvider = new DeviceSmsProvider(AsyncTaskContact.this);
								// A null cursor skips the copy, and max stays 0, so the last-seen
								// sent date is left as it is.
								Cursor allSms = smsProvider.getAllSMSMessages(null);
								long max = 0;
								if(allSms != null) {
									// All SMS rows are inserted in one transaction; endTransaction
									// in the finally block runs even when a row fails.
									Elterix.sContactDatabase.beginTransaction();

									boolean update = false;
									try {
										// moveToFirst on an empty cursor leaves it after the last
										// row, so the loop body never runs and update stays false.
										allSms.moveToFirst();
										while(!allSms.isAfterLast()) {
											SmsDTO smsDto = SmsDTO.fromDeviceCursor(allSms);

											Elterix.sContactDatabase.createSms(
													smsDto.getThreadId(),
													smsDto.getAddress(),
													smsDto.getDate(),
													smsDto.getType(),
													smsDto.getBody());

											// Only sent messages (TYPE_SENT, 1) raise max. The
											// stored last-seen date is only ever moved forward.
											if(smsDto.getType() == SmsDTO.TYPE_SENT && smsDto.getDate() > max) {
												max = smsDto.getDate();
											}
											update = true;
											allSms.moveToNext();
										}
										// The transaction is marked successful only when at least
										// one row was inserted.
										if(update) {
											Elterix.sContactDatabase.setTransactionSuccessful();
										}
									} catch (Exception ex) {
										// On any failure max is reset, so the stored last-seen
										// sent date is not moved.
										max = 0;
									} finally {
										allSms.close();
										Elterix.sContactDatabase.endTransaction();
									}
								}
								// Moves the stored date only forward; a smaller max leaves it
								// unchanged.
								if(max > smsProvider.getLastSeenSentDate()) {
									smsProvider.setLastSeenSentDate(max);
								}
							}
						}
					}
				}
			}
			return result;
		}
	}

	/////////////////////////////////////////////////////////////////////
	//
	// Adding Accounts
	//
	/////////////////////////////////////////////////////////////////////
	private class CheckConnectedTokens extends AsyncTask<Boolean, Void, RequestStatus>{
		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected void onPostExecute(RequestStatus result) {
			showProgress(false);
			// At the initial status position, continue moves to the email page; on any other stage
			// the current page is rebuilt to show updated tokens.
			if(result.isSuccessful()){
				// Leave the initial screen, otherwise refresh the current one
				if(mSetupPosition == CHECKING_ACCOUNT_STATUS) {
					handleContinueButton();
				} else {
					updateViewToNextStage(mSetupPosition);
				}
			}else{
				UIUtils.showErrorMessageRedirectToWelcome(
						AsyncTaskContact.this, 
						getResources().getString(R.string.critical_error_title), 
						getResources().getString(R.string.critical_error_text),
						false);

			}
		}

		@Override
		protected RequestStatus doInBackground(Boolean... params) {
			RequestStatus result = null;
			// Refreshes connected tokens, then fetches the public id only if that succeeded; the
			// first failure is returned and leads to the error redirect.
			AuthenticationService authService = new AuthenticationService(null, null);

			result = authService.updateConnectedTokens(true);

			if(result.isSuccessful()){
				result = authService.getPublicId();
			}
			return result;
		}
	}

	/**
	 * Maps the current stage to the next one. Email goes to social, or straight to local-data
	 * permission when all three social tokens are non-null; social goes to local-data permission.
	 * Download finishes setup and opens the home screen. Add-accounts, the initial stage and any
	 * other go back to email.
	 */
	public void handleContinueButton() {
		int newPosition = -1;
		// State Machine based
		switch(mSetupPosition) {
		// Email Setup
		case EMAIL_SETUP_INDEX:
			// Skip the social screen when all social services are connected
			if(AppInfo.isTwitterTokenSet() != null && AppInfo.isLinkedinTokenSet() != null
					&& AppInfo.isFacebookTokenSet() != null) {
				newPosition = LOCAL_DATA_PERMISSION;
				break;
			}
			newPosition = SOCIAL_SETUP_INDEX;
			break;
		// Social Setup
		case SOCIAL_SETUP_INDEX:
			newPosition = LOCAL_DATA_PERMISSION;
			break;
		// Downloading Contact(s)
		case CONTACT_DOWNLOAD_INDEX:
			Elterix.updateAppState(Elterix.APPSTATE.NORMAL);
			HomeActivity.startHomeActivity(this);
			finish();
			break;
		// Every stage not listed, including CHECKING_ACCOUNT_STATUS, falls to the email page.
		case ADD_ACCOUNTS_INDEX:
		default: // When nothing set this to back
			newPosition = EMAIL_SETUP_INDEX;
			break;
		}
		if(newPosition != -1){
			updateViewToNextStage(newPosition);
		}
	}

    private class ContinueButtonListener implements View.OnClickListener{
        @Override
		public void onClick(View view) {
			handleContinueButton();
		}
    }

	/**
	 * Feeds the three-item gallery on the downloading page, pairing each image with a caption at
	 * the same position.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;
		private int widthPerImage;

		private Integer[] mImageIds = {
				R.drawable.indexing_screen_home,
				R.drawable.indexing_screen_profile,
				R.drawable.indexing_screen_widget,
		};
		private Integer[] mTextIds = {
				R.string.setup_indexing_screen_home_text,
				R.string.setup_indexing_screen_profile_text,
				R.string.setup_indexing_screen_widget_text,
		};

		public ImageAdapter(Context c) {
			mContext = c;
			TypedArray attr = mContext.obtainStyledAttributes(R.styleable.SetupGallery);
			mGalleryItemBackground = attr.getResourceId(0, 0);
			attr.recycle();
			float scale = getResources().getDisplayMetrics().density;
			int twoDIPinPixel = (int) (2*scale + 0.5f);
			
			Display display = getWindowManager().getDefaultDisplay();
			// Example: at density 1.5 the margin is (int)(3 + 0.5) = 3 px, so a 480 px wide
			// display gives 360 − 3 = 357 px per item.
			widthPerImage = ((int)(display.getWidth()*0.75)) -  twoDIPinPixel;
		}

		public int getCount() {
			return mImageIds.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Layout params are set only on freshly inflated views; recycled views keep theirs and
		 * only the image and text are rebound.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View returnView = convertView;
			if(returnView == null ) {
				LayoutInflater inflater = getLayoutInflater();
				returnView = inflater.inflate(R.layout.setup_index_image, null);
				
				Gallery.LayoutParams lp = new Gallery.LayoutParams(widthPerImage, Gallery.LayoutParams.FILL_PARENT);
				returnView.setLayoutParams(lp);
			}

			ImageView imageView = (ImageView) returnView.findViewById(R.id.setup_image);
			imageView.setImageResource(mImageIds[position]);

			TextView textView = (TextView) returnView.findViewById(R.id.setup_image_text);
			textView.setText(mTextIds[position]);
			return returnView;
		}
	}

	/**
	 * Collects the GUID of each contact returned by LocalDataHelper; an empty or null cursor gives
	 * an empty list.
	 */
	private List<String> generateContactListToDownloadPics() {
		List<String> guidToDownloadPics = new ArrayList<String>();
		Cursor contacts = null;
		try {
			contacts = LocalDataHelper.getContactWithPics(null, true, true, "24");
			if(contacts != null && contacts.moveToFirst()) {
				do {
					guidToDownloadPics.add(LocalDataHelper.getContactGuidFromCursor(contacts));
				} while(contacts.moveToNext());
			}
		} finally {
			if(contacts != null) {
				contacts.close();
			}
		}
		return guidToDownloadPics;
	}

	public static void startAsyncContactActivity(Activity srcActivity) {
		// CLEAR_TOP brings an existing instance back to the top instead of stacking another one.
		Intent refreshDataActivityIntent=new Intent(srcActivity,  AsyncTaskContact.class);              
		refreshDataActivityIntent.setAction(Intent.ACTION_MAIN); 
		refreshDataActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		srcActivity.startActivity(refreshDataActivityIntent);
	}

	/**
	 * Reacts only when the sign-on activity returns RESULT_CANCELED. The Gmail path records the
	 * start time and marks Gmail as added before re-checking tokens; the social path only
	 * re-checks tokens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gmail
		if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
			mEmailIndexStartTime = System.currentTimeMillis();
			mAddedGmailThisSession = true;
			new CheckConnectedTokens().execute(true, false);
		}
		// Social
		else if(requestCode == SOCIAL_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
			new CheckConnectedTokens().execute(false, true);
		}
	}

	/**
	 * Builds or refreshes the page for a stage and returns its flipper child index. The index
	 * comes from viewToFlipperIndexMap and is unboxed to int, so the stage must have a recorded
	 * entry.
	 */
	private int updateViewForCurrentStep(int newPosition) {
		mFlipper.getDisplayedChild();
		
		switch(newPosition) {
			case EMAIL_SETUP_INDEX: {
				if(mSetupEmail == null) {
					mSetupEmail 		 = (LinearLayout) mInflater.inflate(R.layout.setup_email, null);
					mAccountListLayout 	 = (LinearLayout)mSetupEmail.findViewById(R.id.accounts_list);

					// Add the footer for adding account
					{
						View  axis_bottom_layout = mInflater.inflate(R.layout.account_list_bottom, null);
						View add_account_button = axis_bottom_layout.findViewById(R.id.add_account_button);

						mAddAccountProgressBar = (ProgressBar)add_account_button.findViewById(R.id.account_status_progressbar);

						add_account_button.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								updateViewToNextStage(ADD_ACCOUNTS_INDEX);
							}
						});
						mAccountListLayout.addView(axis_bottom_layout);						
					}
					
					// Add the view to Flipper
					mFlipper.addView(mSetupEmail, mFlipper.getChildCount());

	            	// Add the Index
	            	viewToFlipperIndexMap.put(EMAIL_SETUP_INDEX, mFlipper.getChildCount() - 1);
				}

				mContinueBtn = (Button) mSetupEmail.findViewById(R.id.setup_email_continue);
				mContinueBtn.setOnClickListener(mContinueButtonListener);

				// The account list ends with the add-account footer, so the first getChildCount()
				// − 1 children are account rows.
				int i = 0, totBaseCount = mAccountListLayout.getChildCount();

				// The map is used as a to-do list: existing rows matching a device account remove
				// that entry, so only new accounts get new rows.
				Map<String, SyncController.UserAccount> mGmailAccounts = SyncController.initInstance((Elterix)getApplication()).getGmailAccountsOnDevice();

				// If we have existing accounts, let's remove the ones, which are already present on the screen.
				boolean isFirstAccount = false;
				// Existing rows mean the top-rounded background is already taken, so every new row
				// gets the square one.
				if(totBaseCount > 1) {
					isFirstAccount = true;
					for ( ; i < totBaseCount - 1; i++) {
						View currentChild = mAccountListLayout.getChildAt(i);
						String email = (String)currentChild.getTag();
						
						// Rows whose account is no longer on the device are left in place
						// unchanged.
						if (!mGmailAccounts.containsKey(email)) continue;
						
						SyncController.UserAccount acc = mGmailAccounts.remove(email);
						currentChild = bindViewWithUserAccount(currentChild, acc);
					}
				}

				// Now create the child's
				Iterator<SyncController.UserAccount> iter = mGmailAccounts.values().iterator();
                while(iter.hasNext()) {
                	View currentView = mInflater.inflate(R.layout.account_list_item, null);

                	SyncController.UserAccount acc = iter.next();

                	currentView = bindViewWithUserAccount(currentView, acc);

                	if(!isFirstAccount) {
                		currentView.setBackgroundResource(R.drawable.elterix_action_button_top_round);

                		isFirstAccount = true;
                	} else {
                		currentView.setBackgroundResource(R.drawable.elterix_action_button_square);
                	}
                	currentView.setTag(acc.mEmail);
                	// Inserts before the footer so the add-account row stays last.
                	mAccountListLayout.addView(currentView, mAccountListLayout.getChildCount() - 1);
                }
                mContinueBtn.setVisibility(View.VISIBLE);

				if((AppInfo.isUserSetupWithAccount() == true) || (mAddedOutlookThisSession == true)) {
					mContinueBtn.setEnabled(true);
					if(mAddedOutlookThisSession == true) {
						// The last child is the footer, whose outlook button is revealed once
						// Outlook was added this session.
						View axis_add_another_button =  mAccountListLayout.getChildAt(mAccountListLayout.getChildCount() - 1);
						axis_add_another_button.findViewById(R.id.outlook_button).setVisibility(View.VISIBLE);
					}
				}
				else {
					mContinueBtn.setEnabled(false);
				}
			}
			break;

			case OUTLOOK_SETUP_INDEX: {
				// Showing this page counts as adding Outlook: it sets the session flag and
				// restarts the thirty-second email wait.
				if(mSetupOutlook == null) {
					mSetupOutlook = (LinearLayout) mInflater.inflate(R.layout.setup_outlook, null);
					// Add the view to Flipper
					mFlipper.addView(mSetupOutlook, mFlipper.getChildCount());
					// Add the Index
	            	viewToFlipperIndexMap.put(OUTLOOK_SETUP_INDEX, mFlipper.getChildCount() - 1);
				}
				mContinueBtn = (Button) mSetupOutlook.findViewById(R.id.setup_outlook_continue);
				mContinueBtn.setOnClickListener(mContinueButtonListener);
				
				mEmailIndexStartTime = System.currentTimeMillis();
				mAddedOutlookThisSession = true;
				
				mContinueBtn.setEnabled(true);
				mContinueBtn.setVisibility(View.VISIBLE);
			}
			break;

			case SOCIAL_SETUP_INDEX: {
				if(mSetupSocial == null) {
					mSetupSocial = (SocialLinearLayout) mInflater.inflate(R.layout.setup_social, null);
					mSetupSocial.setupOnClickListeners(this, SOCIAL_REQUEST_CODE);
					// Add the view to Flipper
					mFlipper.addView(mSetupSocial, mFlipper.getChildCount());
					// Add the Index
	            	viewToFlipperIndexMap.put(SOCIAL_SETUP_INDEX, mFlipper.getChildCount() - 1);
				}

                mContinueBtn = (Button) mSetupSocial.findViewById(R.id.setup_social_continue);
    			mContinueBtn.setOnClickListener(mContinueButtonListener);

				mContinueBtn.setEnabled(true);
				mContinueBtn.setVisibility(View.VISIBLE);
				mSetupSocial.showConnectedServiceCheckMark();
			}
			break;
			// No break: after the count page is registered and the download is started, the case
			// falls through to build the downloading page too. The returned index is still the
			// count page's.
			case CONTACT_COUNT_CHECK_INDEX: {
				if(mSetupContactCount == null) {
               		mSetupContactCount = (LinearLayout) mInflater.inflate(R.layout.setup_contact_count, null);
					// Add the view to Flipper
					mFlipper.addView(mSetupContactCount, mFlipper.getChildCount());
					// Add the Index
	            	viewToFlipperIndexMap.put(CONTACT_COUNT_CHECK_INDEX, mFlipper.getChildCount() - 1);
	            	
	            	// Sized to the flipper's current width and height, so the page fills the
	            	// flipper's area.
	            	mSetupContactCount.setLayoutParams(new FrameLayout.LayoutParams(mFlipper.getWidth(), mFlipper.getHeight()));
				}
				
				// Start the Download
				startContactsDownload();
			}
			// falls through to set up the downloading screen
			case CONTACT_DOWNLOAD_INDEX: { // K Syncing
				if(mSetupDownloadingContacts == null) {
					mSetupDownloadingContacts = (LinearLayout) mInflater.inflate(R.layout.setup_downloading_contacts, null);

					Gallery g = (Gallery) mSetupDownloadingContacts.findViewById(R.id.setup_gallery);
					g.setAdapter(new ImageAdapter(this));

					mFlipper.addView(mSetupDownloadingContacts);
					// Add the Index
	            	viewToFlipperIndexMap.put(CONTACT_DOWNLOAD_INDEX, mFlipper.getChildCount() - 1);
				}

				mContinueBtn = (Button) mSetupDownloadingContacts.findViewById(R.id.setup_downloading_continue);
				mContinueBtn.setOnClickListener(mContinueButtonListener);

				mContinueBtn.setEnabled(false);
				mContinueBtn.setText(getString(R.string.setup_indexing));
				mContinueBtn.setVisibility(View.VISIBLE);
			}
			break;

			// No contacts in K sync
			case CONTACT_EMPTY_INDEX: {
				if(mSetupNoContacts == null){
					mSetupNoContacts = (LinearLayout) mInflater.inflate(R.layout.setup_no_contacts, null);
					Button btn = (Button)mSetupNoContacts.findViewById(R.id.refresh);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelScheduledContactsDownload();
							updateViewToNextStage(CONTACT_COUNT_CHECK_INDEX);
						}
					});

					btn = (Button)mSetupNoContacts.findViewById(R.id.add_account);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelScheduledContactsDownload();
							updateViewToNextStage(EMAIL_SETUP_INDEX);
						}
					});
					mFlipper.addView(mSetupNoContacts, mFlipper.getChildCount());
	            	
	            	// Add the Index
	            	viewToFlipperIndexMap.put(CONTACT_EMPTY_INDEX, mFlipper.getChildCount() - 1);
				}
				// After the first empty result every retry waits a minute.
				if(!mIsDelayAMinuteForRefresh){
					mIsDelayAMinuteForRefresh = true;
				}
				// Each time this page is shown, one retry is queued; both buttons cancel it before
				// moving on.
				scheduleContactsDownload();
			}
			break;
			
			case LOCAL_DATA_PERMISSION:
			{
				// Setup choices are saved only when this page's own button is pressed; that button
				// leads on to the contact count check.
				if (mLocalData==null){
					mLocalData = (LinearLayout) mInflater.inflate(R.layout.setup_local_data_permission, null, false);
					mFlipper.addView(mLocalData);
					viewToFlipperIndexMap.put(LOCAL_DATA_PERMISSION, mFlipper.getChildCount() - 1);
					
					Button continueBtn = (Button)mLocalData.findViewById(R.id.setup_local_data_continue);
					if(continueBtn != null)
					{
						continueBtn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								CheckBox callLog = (CheckBox)mLocalData.findViewById(R.id.setup_local_data_index_call_log);
								AppInfo.setLocalDataPermissionCallLog((callLog != null) ? callLog.isChecked() : false);
								                		                		
								CheckBox sms = (CheckBox)mLocalData.findViewById(R.id.setup_local_data_index_sms);
								AppInfo.setLocalDataPermissionSMS((sms != null) ? sms.isChecked() : false);

								CheckBox calendar = (CheckBox)mLocalData.findViewById(R.id.setup_local_data_index_calendar);
								AppInfo.setLocalDataPermissionCalendar((calendar != null) ? calendar.isChecked() : false);	

								updateViewToNextStage(CONTACT_COUNT_CHECK_INDEX);
							}
						});
					}
				}

				// mContinueBtn still points at the previous page's button here, so that button is
				// disabled and hidden.
				mContinueBtn.setEnabled(false);
				mContinueBtn.setVisibility(View.INVISIBLE);
			}
			break;
			// Back-style page; the shared continue listener sends it to the email page through the
			// default branch.
			case ADD_ACCOUNTS_INDEX:{
				// If objects are null create the view and add
				if( mAddAccounts == null){
					mAddAccounts = (LinearLayout) mInflater.inflate(R.layout.setup_add_accounts, null);
	            	mFlipper.addView(mAddAccounts, mFlipper.getChildCount());
					// Add the Index
	            	viewToFlipperIndexMap.put(ADD_ACCOUNTS_INDEX, mFlipper.getChildCount() - 1);
	            	
					// Add the OnClick Listeners
					mGmailOAuthButton = (RelativeLayout)mAddAccounts.findViewById(R.id.setup_gmail);
					mGappsOAuthButton = (RelativeLayout)mAddAccounts.findViewById(R.id.setup_gapps);
					// Opens Google OAuth and moves the wizard back to the email page at the same
					// time; the sign-on result arrives later in onActivityResult.
					View.OnClickListener googleButtonListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
		            		OAuthSignOnActivity.startOAuthSignOnActivity(AsyncTaskContact.this, 
		            				AppInfo.getGmailOauthWebUrl(), REQUEST_CODE);
		            		updateViewToNextStage(EMAIL_SETUP_INDEX);
						}
					};
					mGmailOAuthButton.setOnClickListener(googleButtonListener);
					mGappsOAuthButton.setOnClickListener(googleButtonListener);
					
					mOutlookOAuthButton = (RelativeLayout)mAddAccounts.findViewById(R.id.setup_outlook);
					mOutlookOAuthButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
		            		mAddedOutlookThisSession = true;
		            		updateViewToNextStage(OUTLOOK_SETUP_INDEX);
						}
					});
				}
            	// Relabelled as back; pressing it goes through handleContinueButton to the email
            	// page.
            	mContinueBtn = (Button) mAddAccounts.findViewById(R.id.setup_add_account_continue);
            	mContinueBtn.setOnClickListener(mContinueButtonListener);
				mContinueBtn.setText(getResources().getString(R.string.generic_back));
            	mContinueBtn.setEnabled(true);
			}
			break;
		}
		return viewToFlipperIndexMap.get(newPosition);
	}

	/**
	 * The stage is recorded before the switch, so handleContinueButton and token refreshes see the
	 * new stage even when the page is already displayed.
	 */
	private void updateViewToNextStage(int newPosition) {
        // Update the view for current step
        int newViewId = updateViewForCurrentStep(newPosition);

        mSetupPosition = newPosition;
        
        // If not showing the current
		if(newViewId != mFlipper.getDisplayedChild()) {

			// Switching children plays the push-left animations set in onCreate.
			mFlipper.setDisplayedChild( newViewId );
			Log.i("Elterix", "the total count is "+mFlipper.getChildCount());
		}
	}

	/**
	 * Fills an account row with the email and type and setup icons. Only accounts not yet set up
	 * get a click listener, and it starts Gmail OAuth with REQUEST_CODE.
	 */
	private View bindViewWithUserAccount(View currentView, SyncController.UserAccount acc) {
		TextView view = (TextView)currentView.findViewById(R.id.text1);
		view.setText(acc.mEmail);

		ImageView account_added_image = (ImageView)currentView.findViewById(R.id.account_status_image);
		ImageView account_type_image = (ImageView)currentView.findViewById(R.id.imageView1);

		if(acc.isGmail) {
			account_type_image.setImageResource(R.drawable.account_add_gmail);
		} else {
			account_type_image.setImageResource(R.drawable.history_icon_email);
		}

		if(acc.isSetup) {
			account_added_image.setImageResource(R.drawable.account_icon_added);
		} else {
			account_added_image.setImageResource(R.drawable.account_icon_empty);
    		// On a reused row the listener from an earlier binding stays attached even after the
    		// account is set up.
    		currentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
            		OAuthSignOnActivity.startOAuthSignOnActivity(AsyncTaskContact.this, 
            				AppInfo.getGmailOauthWebUrl(), REQUEST_CODE);
				}
			});
		}
		return currentView;
	}
}
