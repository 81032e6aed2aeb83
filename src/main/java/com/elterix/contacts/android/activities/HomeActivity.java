/*
 * Runs the home screen as two pages in a FlingableViewFlipper: a grid of contact photo tiles that
 * keeps swapping in new batches, and a list of the coming week's calendar events grouped under day
 * headers. RefreshTilesTask pulls tile batches from SmartContactsLoader on a background thread and
 * puts them into a small bounded queue. mStartRefreshTilesTask runs on the main Handler, takes one
 * batch, hands it to TileImageAdapter and reschedules itself through startViewFlipping; shaking
 * the device forces an early swap. handleViewChange starts the work for the page being shown and
 * pauses the other page. When the activity is destroyed, the guids of the shown tiles are saved so
 * that the next launch can start from them.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elterix.contacts.R;
import com.elterix.contacts.android.provider.CalendarProvider;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.ContactSearchProvider;
import com.elterix.contacts.android.provider.EventDTO;
import com.elterix.contacts.android.provider.LocalDataHelper;
import com.elterix.contacts.android.provider.device.DeviceCalendarProvider;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.AsyncTaskResultHolder;
import com.elterix.contacts.android.util.FormatUtils;
import com.elterix.contacts.android.util.InsertableAdapterExtender;
import com.elterix.contacts.android.util.LogUtil;
import com.elterix.contacts.android.util.SmartContactsLoader;
import com.elterix.contacts.android.util.SmartContactsLoader.TileImageInfoContainer;
import com.elterix.contacts.android.util.UIUtils;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;
import com.elterix.contacts.xobnicloud.auth.AuthenticationService;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the new and improved home page, which shows for image and upcoming events
 * 
 * 
 */
public class HomeActivity extends Activity {
	/**
	 * Minimum gap in milliseconds between scheduled tile swaps; startViewFlipping uses it both as
	 * the post delay and as the guard window.
	 */
	private static final long TILES_DELAY = 8000L;
	/**
	 * Set in onCreate before the grid can ask for views; TileImageAdapter.getView inflates new
	 * tiles with it.
	 */
	private static LayoutInflater mInflater;
	/**
	 * Cleared when the memory dialog opens and set again when its OK button is pressed.
	 */
	boolean memFlag=true;
	private AlertDialog.Builder builder;
	/**
	 * Calendar list position to scroll to once events are loaded; restoreListPosition applies it a
	 * single time and then resets it to INVALID_POSITION.
	 */
	int mSavedItemPosition = AdapterView.INVALID_POSITION;
	int mSavedItemTop = 0;
	private ContactOnItemClickListener mClickListener;
	/**
	 * Static, so the quick-tap count on the logo survives across instances of this activity.
	 */
	private static long logo_click_timestamp = 0;
	private static int logo_click_counter = 0;
	private TileImageAdapter mImageAdapter;
	private GridView mGridView;
	private ScrollView progressLayout;
	/**
	 * Side length of one square tile in pixels: a quarter of the display width minus 2dp. For
	 * example, a 480px display at density 1.5 gives 480/4 - 3 = 117.
	 */
	private int widthPerImage = 0;
	private InsertableAdapterExtender mInsertableAdapterExtender;
	/**
	 * Holds at most four batches. The producer's put blocks while four are waiting, and the main
	 * thread's poll returns null instead of blocking when the queue is empty.
	 */
	private BlockingQueue<List<TileImageInfoContainer>> imagesToDisplayQueue = 
		new LinkedBlockingQueue<List<TileImageInfoContainer>>(4);
	private DeviceCalendarProvider mCalendarAccess;
	private ListView mCalendarListView;
	private ScrollView mCalendarProgressLayout;
	private ScrollView mNoEventsView;
	/**
	 * Wraps the guids shown in the previous session; it is passed to the first RefreshTilesTask as
	 * its starting set.
	 */
	private ContactIdsToLoad contactIdsToDisplay;
	private ScrollView mNoNetworkTip;
	private ScrollView mNoPictureTextView;
	/**
	 * Swaps in one queued batch. When a batch is present, the grid is shown, the placeholders are
	 * hidden and the next swap is booked TILES_DELAY later. When the queue is empty, it marks the
	 * next arriving batch for immediate display.
	 */
	private Runnable mStartRefreshTilesTask = new Runnable() {
		public void run() {
			List<TileImageInfoContainer> newImageSet = imagesToDisplayQueue.poll();
			if (newImageSet != null && newImageSet.size() > 0) {
				mGridView.setVisibility(GridView.VISIBLE);
				progressLayout.setVisibility(ScrollView.GONE);
				mNoPictureTextView.setVisibility(ScrollView.GONE);
				mNoNetworkTip.setVisibility(ScrollView.GONE);
				
				// The flag shortens the flip delays in TileImageAdapter.getView after a shake.
				mImageAdapter.changeImages(newImageSet, flipImmediately);
				flipImmediately = false;
				// Leaving immediate mode makes the startViewFlipping call below post a delayed
				// swap instead of an instant one.
				shouldDisplayImmediately.set(false);
				// No run is pending now (a shake removed the scheduled one), so the next is
				// scheduled whenever the last one was.
				mLastTimeScheduledForRefresh = 0L;
				startViewFlipping();
			} else {
				// RefreshTilesTask.onProgressUpdate calls startViewFlipping, which then swaps as
				// soon as the next batch is published rather than waiting up to TILES_DELAY.
				shouldDisplayImmediately.set(true);
				if (flipImmediately) {
					// A shake that finds nothing new in the queue gets the shake animation as
					// feedback.
					mGridView.startAnimation(shake);
					flipImmediately = false;
				}
		        
			}
		}
	};
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted to it
	 * (tile swaps, flips, the name label and the info box) runs on the UI thread.
	 */
	final Handler handle = new Handler();
	private Animation shake;
	
	
	
	private FlingableViewFlipper mFlingFlipper;
	private LinearLayout mStatsLayout;
	/**
	 * True while the stats panel is visible; each ribbon click flips it.
	 */
	boolean stats=false;
	/**
	 * Set by the accelerometer listener and consumed, then cleared, by mStartRefreshTilesTask.
	 */
	private boolean flipImmediately = false;
	
	private ShowCustomInfoBox mShowCustomInfoBox;
	
    
	
	/*
	 * for shaking
	 */
	
	private SensorManager mSensorManager;
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	/**
	 * Time of the last accepted shake; starting at -1 lets the first shake pass the one-second
	 * gate.
	 */
	private long lastUpdate = -1;
	/**
	 * Stays set after the load completes, so the events are read only once until
	 * stopCalenderLoading clears it when page 0 is shown.
	 */
	private LoadCalenderTask mLoadCalendarTask = null;
	/**
	 * Page indicator dots for the flipper
	 */
	LinearLayout mHomeViewIndicator;
	/**
	 * The two dot bitmaps are decoded once in onCreate and shared by every indicator dot.
	 */
	private Bitmap mInactiveDot;
	private Bitmap mActiveDot;
	private CalenderEventAdapter sourceAdapter;
	
	/**
	 * Wires the views, listeners and accelerometer. No loading starts here; onResume calls
	 * handleViewChange for the current page, and that call starts the tile or calendar work.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.home_search);
        
        
    	// Guids saved by onDestroy of an earlier instance let the tiles start with the contacts
    	// shown last time.
    	List<String> previousIds = AppInfo.getPreviouslyDisplayedContacts();
    	contactIdsToDisplay = new ContactIdsToLoad(previousIds);
    	
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        
		mClickListener = new ContactOnItemClickListener(this);
        
        ImageView logoImage = (ImageView) findViewById(R.id.home_logo);
        logoImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.logMessage(this, "Image home button clicked");
				// A tap 5 s or more after the previous tap restarts the count at 0, and each
				// quicker tap adds one. Once the count has reached 5, the next quick tap shows the
				// memory dialog. Starting from rest, that is the seventh tap, each made within 5 s
				// of the one before.
				if(System.currentTimeMillis()-logo_click_timestamp >= 5000){
					logo_click_timestamp = System.currentTimeMillis();
					logo_click_counter = 0;
				}
				else if((System.currentTimeMillis()-logo_click_timestamp < 5000) && (logo_click_counter >= 5) ){
				displayMemoryUsage();
				logo_click_timestamp = System.currentTimeMillis();
				logo_click_counter = 0;
		        }
				else{
					logo_click_timestamp = System.currentTimeMillis();
					logo_click_counter++;
				}
			}
		});
        
        // clicking the ribbon toggles the stats panel
        
        ImageButton mainButton = (ImageButton) findViewById(R.id.ribbon);
        // The stats panel lives in a ViewStub that can be inflated only once, so the inflated
        // layout is kept in mStatsLayout. Its figures are refreshed on every click before the
        // visibility toggles.
        mainButton.setOnClickListener(new OnClickListener() {
        	
        	public void onClick(View v) {
        		try{
        			
					if(mStatsLayout == null) {
						mStatsLayout = (LinearLayout) ((ViewStub) findViewById(R.id.home_panel_stub)).inflate();
					}
					String account;
					String userAccount = AppInfo.getUserAccounts();
					if(userAccount != null) {
						String split[];
						split = userAccount.split(",");
						Integer numberAccount = 0;
						numberAccount = split.length;
						account = numberAccount.toString();
					} else {
						account = "0";
						userAccount = "";
						DelayedUserInfoTask task = new DelayedUserInfoTask();
						task.execute();
					}
					((TextView) findViewById(R.id.home_stats_addresses)).setText(userAccount);
					((TextView) findViewById(R.id.home_stats_account_number_count)).setText(account);
				    ((TextView) findViewById(R.id.home_stats_contact_count)).setText(
                        FormatUtils.numberFormat(AppInfo.getUserContactCount()));
                    ((TextView) findViewById(R.id.home_stats_email_address_count)).setText(
                        FormatUtils.numberFormat(AppInfo.getUserEmailAddressCount()));
                    ((TextView) findViewById(R.id.home_stats_phone_number_count)).setText(
                        FormatUtils.numberFormat(AppInfo.getUserPhoneNumberCount()));
					
					
					if(stats == true){
						mStatsLayout.setVisibility(ScrollView.GONE);
						stats=false;
					}
					
					else{
						mStatsLayout.setVisibility(ScrollView.VISIBLE);
						stats=true;
					}
					
				}
        	    catch (Exception e) {
				 LogUtil.logMessage(this, e.getMessage());
			    }
        	}
		});
        
        
        mInflater = getLayoutInflater();
        
        TextView searchBoxHint = (TextView) this.findViewById(R.id.search_box_text);
        if (searchBoxHint != null) {
        	// The search hint is a format string filled with the formatted contact count.
        	searchBoxHint.setText(String.format(
                getString(R.string.search_contact_hint),
                FormatUtils.numberFormat(AppInfo.getUserContactCount())));
        }

		// 2dp is converted to pixels and rounded. At density 2.0, (4 + 0.5) truncates to 4, so a
		// 720px-wide display gives 180 - 4 = 176px tiles.
		float scale = getResources().getDisplayMetrics().density;
		int twoDIPinPixel = (int) ((2 * scale) + 0.5f);
		Display display = getWindowManager().getDefaultDisplay();
		widthPerImage = display.getWidth()/4 - twoDIPinPixel;
		
		mNoNetworkTip = (ScrollView) this.findViewById(R.id.no_network);
		// Tapping the no-network tip opens SetupSocialActivity.
		mNoNetworkTip.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent startSetupSocialActivity = new Intent(HomeActivity.this, SetupSocialActivity.class);
				HomeActivity.this.startActivity(startSetupSocialActivity);				
			}			
		});
		
		mNoPictureTextView = (ScrollView)this.findViewById(R.id.no_pictures); 
		
    	mGridView = (GridView) findViewById(R.id.myGrid);
        mGridView.setColumnWidth(widthPerImage);
        
        // The adapter constructor looks up rel_layout and attaches the name label to it, so it
        // must run after setContentView.
        mImageAdapter = new TileImageAdapter();
        mGridView.setAdapter(mImageAdapter);        
        mGridView.setOnItemClickListener(mClickListener);
        
        progressLayout = (ScrollView) findViewById(R.id.progress);
        
        // for shaking 
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // onPause unregisters this listener and onResume registers it again.
        mSensorManager.registerListener(mSensorListener,
            mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL);
        // Both readings start at gravity, so the first sample produces a delta near zero instead
        // of a spike.
        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;
        
        
        // The first batch that arrives is shown at once instead of after TILES_DELAY.
        shouldDisplayImmediately.set(true);
        // now for the calender section
        
        mCalendarProgressLayout = (ScrollView) findViewById(R.id.calendar_progress); 
        mCalendarListView = (ListView) findViewById(R.id.events_list);
        mCalendarListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				EventDTO event = (EventDTO) parent.getItemAtPosition(position);
				Intent intent = new Intent(HomeActivity.this, DrillDownActivity.class);
				Uri uri = Uri.parse("event" + "://" + event.getmEventId());
				intent.setData(uri);
				HomeActivity.this.startActivity(intent);
			}
        });
        
        mNoEventsView = (ScrollView)findViewById(R.id.calendar_no_events); 
        
        mCalendarAccess = new DeviceCalendarProvider(getContentResolver());
        mFlingFlipper = (FlingableViewFlipper) findViewById(R.id.home_flipper);
        // Page changes from flinging go through handleViewChange, the same path that onResume
        // uses.
        mFlingFlipper.setOnViewChangeListener(new HomeActivityFlipperViewChangeListener());
        
    	// GA tracker
    	try {
		    // Any exception from page-view tracking is swallowed, so onCreate carries on.
		    Elterix.getTraker().trackPageView("/AndroidClient/Home/");
		    Elterix.getTraker().trackPageView("/AndroidClient/Home/" + AppInfo.getVersionNumber(getApplicationContext()));
    	} catch (Exception e) {}
    	
        
        mActiveDot = BitmapFactory.decodeResource(getResources(), R.drawable.home_carousel_dot_s);
        mInactiveDot = BitmapFactory.decodeResource(getResources(), R.drawable.home_carousel_dot_a);
        mHomeViewIndicator = (LinearLayout) findViewById(R.id.home_view_indicator);
        // Dynamically adding pagination indicator dots to the home page.
        int totalPages = mFlingFlipper.getChildCount();
        for (int i = 0; i < totalPages; i++) {
        	ImageView imageView = new ImageView(this);
        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(30,30);
        	imageView.setLayoutParams(layoutParams);
        	mHomeViewIndicator.addView(imageView);
        }
        
	}
	
    /**
     * Method to handle the cleanup when view change to a different page
     * 
     * @param nextChildIndex
     */
    private void handleViewChange(int nextChildIndex) {
    	// Page 0 holds the tiles: swaps are re-enabled, a loader task is started if none exists, a
    	// swap is scheduled and any calendar load is cancelled. Page 1 pauses the swaps and loads
    	// events once. RefreshTilesTask keeps producing while page 1 is shown; once four batches
    	// are queued, its put blocks. Other indexes only move the dots.
    	if(nextChildIndex == 0) {
    		isOkayToShowPics.set(true);
			startImageDownloadIfNecessary();
			startViewFlipping();
    		stopCalenderLoading();    		
    	} else if(nextChildIndex == 1) {
    		stopImageLoading();
    		loadCalenderEventsIfNecessary();
    	}
    	updateIndicator(nextChildIndex);
    }
    
    // update the presence of indicator dots to represent the current view
    private void updateIndicator(int activeChildIndex) {
    	// Exactly one dot, the one matching the active index, gets the active bitmap.
    	for (int i=0; i<mHomeViewIndicator.getChildCount(); i++) {
    		ImageView imageView = (ImageView) mHomeViewIndicator.getChildAt(i);
    		if(i == activeChildIndex) {
    			imageView.setImageBitmap(mActiveDot);
    		} else {
    			imageView.setImageBitmap(mInactiveDot);
    		}
    	}
    }
    
	/**
	 * If the app state changed or is not NORMAL, the user is sent to the welcome screen and this
	 * activity finishes without restarting any loading.
	 */
	protected void onResume() {
		super.onResume();
        if (Elterix.getAppStateChangedNotification() || !Elterix.getAppState().equals(Elterix.APPSTATE.NORMAL)){
        	UIUtils.redirectToWelcomeActivity(this);
        	finish();
        }
        else {
        	
        	// Loading is restarted for whichever page is showing, since onPause stopped the tile
        	// swaps.
        	handleViewChange(mFlingFlipper.getDisplayedChild());
        	View searchBox = findViewById(R.id.search_box);
        	// The search hint is shown only until AppInfo records it as shown. It appears after 1
        	// s, and the second runnable dismisses it at 7.5 s if it is still up.
        	final CustomInfoBox customBox = new CustomInfoBox(searchBox);
        	if (!AppInfo.isSearchHintAlreadyShown()) {
				mShowCustomInfoBox = new ShowCustomInfoBox (customBox);
				// show it after 1 second
        		handle.postDelayed(mShowCustomInfoBox, 1000);
        		
				// stop showing after 7500ms
				handle.postDelayed(new Runnable() {
					public void run() {
						if (customBox.window.isShowing())
							customBox.dismiss();
					}
        		}, 7500);
        		
			}
        	// The soft keyboard is hidden only when a view holds focus, because the window token
        	// comes from that view.
        	final InputMethodManager mgr = (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);
			if(getCurrentFocus()!=null) {
				mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			}   	
            // Pairs with the unregister call in onPause.
            mSensorManager.registerListener(mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);		
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pending hint is removed only when the activity is finishing; otherwise
		// ShowCustomInfoBox checks isFinishing itself when it runs.
		if (mShowCustomInfoBox != null && isFinishing())
			handle.removeCallbacks(mShowCustomInfoBox);
		stopImageLoading();
		mSensorManager.unregisterListener(mSensorListener);
	}
	
	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the background thread, so a blocked put or the one-second sleep
		// throws InterruptedException, the loop ends and the finally block frees the loader.
		if(mRefreshTilesTask != null) {
			mRefreshTilesTask.cancel(true);
			mRefreshTilesTask = null;
		}
		

		// The list is null when the adapter never received a batch; in that case nothing is
		// stored.
		List<String> uniqueIds = getCurrentlyDisplayedContactIds();
		if (uniqueIds != null) {
			AppInfo.storePreviouslyDisplayedContacts(uniqueIds);
		}
		super.onDestroy();
	}
	
   /**
    * Opens SearchableContact with ACTION_SEARCH and no URI.
    */
   public void onSearchClick(View v) {
	  Intent searchIntent = new Intent(Intent.ACTION_SEARCH, null, this,
	                SearchableContact.class);
	   startActivity(searchIntent);
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the shared menu, then hides the refresh, native address book and reload groups on
        // this screen.
        boolean value = UIUtils.onCreateOptionsMenu(this, menu);
        menu.setGroupVisible(R.id.refresh_group, false);
        menu.setGroupVisible(R.id.native_addressbook__group, false);
        menu.setGroupVisible(R.id.reload_group, false);
        return value;
   }

   @Override
    public boolean onOptionsItemSelected (MenuItem item) {
	   return UIUtils.onOptionsItemSelected(this, item);
   }


   /**
    * With FLAG_ACTIVITY_CLEAR_TOP, an existing HomeActivity in the task is brought to the top and
    * the activities above it are closed, instead of a new instance being stacked on them.
    */
   public static void startHomeActivity(Activity fromActivity) {
       Intent intent = new Intent(fromActivity, HomeActivity.class);
       intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       fromActivity.startActivity(intent);
   }
   
   /**
    * Both the grid's item click and the floating name label end here, opening the contact view on
    * its social tab.
    */
   public void contactClicked(Uri data) {
	   Intent viewContactIntent = new Intent(this, ElterixContactView.class);
       viewContactIntent.setAction(Intent.ACTION_VIEW);
       viewContactIntent.putExtra("TAB_VIEW_KEY", "TAB_VIEW_SOCIAL");
       viewContactIntent.setData(data);
       startActivity(viewContactIntent);
   }
   
   /**
    * Builds an HTML report of memory use for this package through MemoryInformation and shows it
    * in a WebView inside an alert dialog.
    */
   public void displayMemoryUsage(){
		this.memFlag=false;
		ActivityManager aManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInformation meminfo = new MemoryInformation(aManager);
		String alertText=meminfo.getAppInfo("com.elterix.contacts");
		LayoutInflater li = LayoutInflater.from(this);
		View DialogLayout = li.inflate(R.layout.alertbox,null);
		WebView wv = (WebView)DialogLayout.findViewById(R.id.DialogWebView);
		wv.loadData(alertText,"text/html","utf-8");
		
		 builder = new AlertDialog.Builder(this);
		 builder.setView(DialogLayout);
		 builder.setPositiveButton("OK",
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                    	memFlag=true;
		                         dialog.cancel();
		                    }
		                })
		            .show();
	    }
   
   
	private class HomeActivityFlipperViewChangeListener implements FlingableViewFlipper.FlipperViewChangeListener {
		@Override
		public void onViewChange(int nextChildView) {
			handleViewChange(nextChildView);
		}		
	}
	
	/**
	 * A single instance is reused; changeGuid points it at whichever tile's name the floating
	 * label currently shows.
	 */
	private class NameOnClickListener implements OnClickListener {
		private String mGuid;
		
		NameOnClickListener(String guid) {
			changeGuid(guid);
		}
		
		public void changeGuid(String guid) {
			mGuid = guid;
		}
		
		@Override
		public void onClick(View v) {
			Uri data = Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, mGuid);
			Log.i("ElterixTest", "On click guid: " + mGuid);
			contactClicked(data);
		}		
	}
	
	/**
	 * Each grid cell holds a ViewFlipper with two ImageViews. A new batch is drawn on the hidden
	 * side, and the previous batch's image at the same position stays on the visible side, so the
	 * flip animates from old to new. A single shared label floats over one tile to show its name.
	 */
	public class TileImageAdapter extends BaseAdapter {		
		/**
		 * Flip delays in milliseconds; the randomized additions are in getView.
		 */
		private static final long MIN_FLIP_DELAY = 300L;
		private static final long NORMAL_SELECTED_DELAY = 100;
		private List<TileImageInfoContainer> mImages;
		private List<TileImageInfoContainer> mOldImages;
		private NameOnClickListener mNameOnClickListener;
		private boolean isFlipImmediately = false;
		private RelativeLayout nameFloater;
		private TextView nameView;
		private LinearLayout theViewToAttach;
		/**
		 * Reused buffer for the screen location of nameFloater.
		 */
		int[] containerCorner = new int[2];

        /**
         * Adds the shared name label to rel_layout, starts it hidden and creates the list that
         * holds the previous batch.
         */
        public TileImageAdapter() {
        	nameFloater = (RelativeLayout) findViewById(R.id.rel_layout); 	
			theViewToAttach = (LinearLayout) getLayoutInflater().inflate(R.layout.name_layout, null);
			nameFloater.addView(theViewToAttach);			
			theViewToAttach.setVisibility(ImageView.GONE);
			nameView = (TextView)theViewToAttach.findViewById(R.id.nameText2);
			mOldImages = new ArrayList<TileImageInfoContainer>();
        }

        /**
         * The outgoing list is copied into mOldImages before mImages is replaced, so getView can
         * still put each old bitmap on the back side. The name label is hidden, and
         * notifyDataSetChanged rebinds every visible cell.
         */
        public void changeImages(List<TileImageInfoContainer> images, boolean flipImmediately) {
        	mOldImages.clear();
        	if (mImages != null) {
        		mOldImages.addAll(mImages);
        	}
        	mImages = images;
        	dimissDialogIfNecessary();
        	isFlipImmediately = flipImmediately;
        	this.notifyDataSetChanged();
        }
        
        public List<TileImageInfoContainer> getTileImages() {
        	return mImages;
        }

        public int getCount() {
            return mImages == null ? 0 : mImages.size();
        }

        /**
         * Returns the position rather than the container; the item click listener reads the guid
         * from the view tag instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // create or reuse the tile view for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
    		// nextDisplayChild picks the side that receives the new bitmap. It stays 0 for new
    		// views, and for recycled views it becomes whichever side is hidden.
    		LinearLayout oneLayout;
    		int nextDisplayChild = 0;
    		ViewFlipper viewFlipper;
    		ImageView imageView1;
    		ImageView imageView2;
    		ImageView displayImageToReplace;
    		ImageView oldImageToKeep;
    		boolean needToFlip = false;
            // A new tile is built with every layer sized to widthPerImage. It shows side 0
            // directly with no flip. The background is light for even positions and dark for odd
            // ones, and it is set only here, so recycled views keep the shade they were created
            // with.
            if (convertView == null) {
                oneLayout = (LinearLayout) mInflater.inflate(R.layout.tile_image, null);
                oneLayout.setLayoutParams(new AbsListView.LayoutParams(widthPerImage, widthPerImage));
                FrameLayout oneFrame = (FrameLayout) oneLayout.findViewById(R.id.tile_frame);
                oneFrame.setLayoutParams(new LinearLayout.LayoutParams(widthPerImage, widthPerImage));
                ImageView borderTop = (ImageView) oneLayout.findViewById(R.id.tile_front);
                borderTop.setLayoutParams(new FrameLayout.LayoutParams(widthPerImage, widthPerImage));
                borderTop.setAdjustViewBounds(false);
                borderTop.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewFlipper = (ViewFlipper) oneLayout.findViewById(R.id.tile_flipper);
                viewFlipper.setLayoutParams(new FrameLayout.LayoutParams(widthPerImage, widthPerImage));
                viewFlipper.setInAnimation(HomeActivity.this, R.anim.grow_from_middle);
                viewFlipper.setOutAnimation(HomeActivity.this, R.anim.shrink_to_middle);
                
                imageView1 = new ImageView(HomeActivity.this);
                imageView1.setLayoutParams(new FrameLayout.LayoutParams(widthPerImage, widthPerImage));
                imageView1.setAdjustViewBounds(false);
                imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView2 = new ImageView(HomeActivity.this);
                imageView2.setLayoutParams(new FrameLayout.LayoutParams(widthPerImage, widthPerImage));
                imageView2.setAdjustViewBounds(false);
                imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                viewFlipper.addView(imageView1);
                viewFlipper.addView(imageView2);
                
                ImageView backView = (ImageView) oneFrame.findViewById(R.id.tile_bg);
                backView.setLayoutParams(new FrameLayout.LayoutParams(widthPerImage, widthPerImage));
                backView.setAdjustViewBounds(false);
                backView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (position%2 == 0) {
                	backView.setImageResource(R.drawable.tile_light);
                } else {
                	backView.setImageResource(R.drawable.tile_dark);
                }
                
            } else {
            	// A recycled tile is flipped. If side 0 is showing, the new bitmap goes into
            	// imageView2 and the flipper turns to index 1. If side 1 is showing, the bitmap
            	// goes into imageView1 and the flipper turns back to 0.
            	oneLayout = (LinearLayout) convertView;
            	viewFlipper = (ViewFlipper) oneLayout.findViewById(R.id.tile_flipper);
            	imageView1 = (ImageView) viewFlipper.getChildAt(0);
            	imageView2 = (ImageView) viewFlipper.getChildAt(1);
            	if (viewFlipper.getDisplayedChild() == 0) {
            		nextDisplayChild = 1;
            	}
            	needToFlip = true;                	
            }
            
			if (nextDisplayChild == 1) {
				displayImageToReplace = imageView2;
				oldImageToKeep = imageView1;
			} else {
				displayImageToReplace = imageView1;
				oldImageToKeep = imageView2;
			}
            // mImages is non-null here, because getCount returns 0 until the first batch arrives.
            TileImageInfoContainer imageContainer = mImages.get(position);
            Bitmap currentBitmap = imageContainer.getmBitmap();
            String guid = imageContainer.getmGuid();
            // With a null bitmap, the side keeps whatever it showed before and the tag keeps the
            // earlier guid.
            if(currentBitmap != null)
            {            
                // With 117px tiles, a 100px-wide bitmap is center-cropped; a 200px-wide one uses
                // CENTER_INSIDE so the whole picture fits.
                if (currentBitmap.getWidth() <= widthPerImage) {
                	// don't scale up the image
                	displayImageToReplace.setScaleType(ImageView.ScaleType.CENTER_CROP);                	
                } else {
                	// scale it down to show it all
                	displayImageToReplace.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                displayImageToReplace.setImageBitmap(currentBitmap);
                // ContactOnItemClickListener reads this tag to open the contact.
                oneLayout.setTag(R.id.ContactGuid, guid);
            }
            
            // keep the previous image on the other side of the flipper
            if (position < mOldImages.size()) {
                Bitmap oldBitmap = mOldImages.get(position).getmBitmap();
            	oldImageToKeep.setImageBitmap(oldBitmap);
        	} else {
        		oldImageToKeep.setImageBitmap(null);
        	}
            
            // The random delays stagger the flips into a wave. Normally, selected tiles flip after
            // 100–249 ms and others after 300–1049 ms. After a shake, selected tiles flip at once
            // because their delay stays 0, and others flip within 0–299 ms.
            if (needToFlip) {
            	final ViewFlipper theFlipper = viewFlipper;
            	final int nextDisplayChildIndex = nextDisplayChild;
            	Random rand = new Random();
            	long selectedImageFlipDelay = 0L;
            	long regularImageFlipDelay = 0L;
            	if (!isFlipImmediately) {
            		selectedImageFlipDelay = NORMAL_SELECTED_DELAY + rand.nextInt(150);
            		regularImageFlipDelay = MIN_FLIP_DELAY + rand.nextInt(750);
            	} else {
            		regularImageFlipDelay = rand.nextInt((int)MIN_FLIP_DELAY);
            	}
            	
            	long flipDelay = imageContainer.isSelected()?selectedImageFlipDelay:regularImageFlipDelay;
            	// The flipper and target index are captured when the runnable is posted, so the
            	// flip goes to that view even if the grid rebinds in the meantime.
            	handle.postDelayed(new Runnable() {
					public void run() {
						theFlipper.setDisplayedChild(nextDisplayChildIndex);
					}
            	}, flipDelay);
            }
            

			// There is only one label, so among tiles bound with isShowName, the last one bound
			// owns the text and the click target.
			if(imageContainer.isShowName()) {				
				nameView.setText(imageContainer.getName());
				if (mNameOnClickListener == null) {
					mNameOnClickListener = new NameOnClickListener(guid);
					theViewToAttach.setOnClickListener(mNameOnClickListener);
				} else {
					mNameOnClickListener.changeGuid(guid);
				}
				final LinearLayout anchor = oneLayout;
				handle.postDelayed(new Runnable() {
					public void run() {						
						// Margins are relative to nameFloater. With nameFloater at screen (0, 100)
						// and a 117px tile at (120, 400), yPos = 517 + (-117/2) = 459, so
						// leftMargin is 120 and topMargin is 359, placing the label at the tile's
						// vertical middle.
						nameFloater.getLocationOnScreen(containerCorner);
						int[] location = new int[2];
						anchor.getLocationOnScreen(location);
						// get the anchor view
						final Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
						// recompute the y value for the display region
						int yPos = anchorRect.bottom + ((anchorRect.top - anchorRect.bottom) / 2);
						// update parameters of the dialogview to be displayed... to reflect the updated layout params which requires updated coordinates
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
						params.leftMargin = location[0] - containerCorner[0];
						params.topMargin= yPos - containerCorner[1];						
						// set the final parameters of the dialogview to be shown
						theViewToAttach.setLayoutParams(params);
						Log.i("Elterix", "Show name for " + nameView.getText());
						theViewToAttach.setVisibility(ImageView.VISIBLE);
						nameFloater.setVisibility(ImageView.VISIBLE);
					}
            	}, 750);
			}
            
            return oneLayout;
        }
        
        /**
         * Called on every batch change, so a name never stays over a tile whose image was
         * replaced.
         */
        private void dimissDialogIfNecessary() {
        	Log.i("Elterix", "Dismissing dialog");
        	if (nameFloater != null) {
        		nameFloater.setVisibility(RelativeLayout.INVISIBLE);
        	}
			if (theViewToAttach != null) {
				theViewToAttach.setVisibility(LinearLayout.GONE);
			}
		}
    }
	
	/**
	 * Carries the starting guid list into RefreshTilesTask.execute.
	 */
	private static class ContactIdsToLoad {
		private List<String> mAllIdsToLoad;
		ContactIdsToLoad(List<String> allIds) {
			mAllIdsToLoad = allIds;
		}
		
		List<String> getIds() {
			return mAllIdsToLoad;
		}
	}
	
	/**
	 * Produces tile batches: each non-empty batch from SmartContactsLoader is queued, then
	 * published so the UI thread can schedule a swap.
	 */
	private class RefreshTilesTask extends AsyncTask<ContactIdsToLoad, List<TileImageInfoContainer>, Boolean> {		
		private SmartContactsLoader mSmartContactsLoader;

		@Override
		protected Boolean doInBackground(ContactIdsToLoad... allIds) {
			
			// The loader is created on the background thread with the adapter and the tile size in
			// pixels.
			mSmartContactsLoader = new SmartContactsLoader(HomeActivity.this, mImageAdapter, 12, widthPerImage);
			boolean initSuccess = mSmartContactsLoader.init(allIds[0].getIds());
			try {
				while (!isCancelled() && initSuccess) {					
					// Each batch is copied into its own ArrayList before it is queued.
					List<TileImageInfoContainer> results = new ArrayList<TileImageInfoContainer>(mSmartContactsLoader.getNextList());
					if (results.size() > 0) {
						// Blocks while four batches are waiting, which limits how far the producer
						// runs ahead of the swaps.
						imagesToDisplayQueue.put(results);
						if (Elterix.getIsDebug()) {
							for (TileImageInfoContainer guid : results) {
								Log.i("Elterix", "Returned ids " + guid.getmGuid() + guid.getName());
							}
							Log.i("Elterix", "The size of the tile image display queue is " + imagesToDisplayQueue.size());
						}
						publishProgress(results);
						// Waits one second between batches; cancel(true) interrupts this sleep.
						Thread.sleep(1000);
					} else {
						// An empty batch re-initializes the loader with no id list. If that fails,
						// the loop ends and the task returns false.
						initSuccess = mSmartContactsLoader.init(null);				
					}
				}
			} catch (InterruptedException e) {
				Log.i("Elterix", "Stop fetching images for tiles display " + e.toString());
			} finally {
				mSmartContactsLoader.freeResources();
			}
			// After a cancel, AsyncTask skips onPostExecute, so mRefreshTilesTask is cleared there
			// only when the loop ends on its own.
			return initSuccess;
		}
		
		@Override
        protected void onProgressUpdate(List<TileImageInfoContainer>... results) {
			// In immediate mode (the last poll found the queue empty), this swaps at once;
			// otherwise a delayed swap is booked if none is pending in the window.
			if (results != null) {
				startViewFlipping();
			}
        }
		
		@Override
        protected void onPostExecute(Boolean result) {
			
			// The loader could not start, so the no-pictures message replaces the grid.
			if(!result) {
				 mNoPictureTextView.setVisibility(ScrollView.VISIBLE);
				 mNoNetworkTip.setVisibility(ScrollView.GONE);
				 progressLayout.setVisibility(ScrollView.GONE);
				 mGridView.setVisibility(GridView.INVISIBLE);
			}
			// Clearing the field lets startImageDownloadIfNecessary start a new task the next time
			// page 0 is shown.
			mRefreshTilesTask = null;
        }
		
		@Override
        protected void onPreExecute() {
			// The spinner shows only while the grid has no tiles; otherwise the current tiles stay
			// on screen during loading.
			if(mGridView.getChildCount() == 0){
				progressLayout.setVisibility(ScrollView.VISIBLE);
			} else {
				progressLayout.setVisibility(ScrollView.GONE);
			}
        }
		
	}

	private RefreshTilesTask mRefreshTilesTask = null;
	/**
	 * True when the next swap should run at once. It starts true, is set by a shake or by an empty
	 * poll, and is cleared after a successful swap.
	 */
	private AtomicBoolean shouldDisplayImmediately = new AtomicBoolean(true);
	/**
	 * False while the tile page is hidden or the activity is paused; startViewFlipping does
	 * nothing then.
	 */
	private AtomicBoolean isOkayToShowPics = new AtomicBoolean(true);
	/**
	 * When the last delayed swap was posted; 0 means none is pending, so the next call may post
	 * one.
	 */
	private long mLastTimeScheduledForRefresh = 0L;
	
	/**
	 * Repeated calls, one per published batch every second, must not keep pushing the swap back.
	 * In delayed mode, a swap posted at t=0 for t=8000 ignores the calls at t=1000…7000. At
	 * t=8000, the swap resets the timestamp and books the next swap for t=16000.
	 */
	private void startViewFlipping() {
		if (isOkayToShowPics.get()) {
			if (shouldDisplayImmediately.get()) {
				// Any pending delayed swap is replaced by one that runs on the next handler turn.
				handle.removeCallbacks(mStartRefreshTilesTask);
				handle.postDelayed(mStartRefreshTilesTask, 0);
			} else {
				if (System.currentTimeMillis() - mLastTimeScheduledForRefresh >= TILES_DELAY) {
					mLastTimeScheduledForRefresh = System.currentTimeMillis();
					handle.removeCallbacks(mStartRefreshTilesTask);
					handle.postDelayed(mStartRefreshTilesTask, TILES_DELAY);					
				}
			}
		}
	}
	
	/**
	 * Removes duplicate guids with a HashSet, so the saved order is not the display order. Returns
	 * null when the adapter never received images.
	 */
	private List<String> getCurrentlyDisplayedContactIds() {
		List<TileImageInfoContainer> currentlyDispledImages = mImageAdapter.getTileImages();
		HashSet<String> uniqueIds = new HashSet<String>();
		ArrayList<String> list = null;
		if (currentlyDispledImages != null) {
			for(TileImageInfoContainer oneContainer : currentlyDispledImages) {
				if (!uniqueIds.contains(oneContainer.getmGuid())) {
					uniqueIds.add(oneContainer.getmGuid());
				}
			}
			list = new ArrayList<String>(uniqueIds);
		}
		return list;
	}
	
	/**
	 * Starts a loader only if none is running, then chooses what shows: the grid if it already has
	 * children; otherwise the spinner when a social network is set up, or the no-network tip when
	 * none is.
	 */
	private void startImageDownloadIfNecessary() {
		if(mRefreshTilesTask == null) {
			mRefreshTilesTask = new RefreshTilesTask();
			mRefreshTilesTask.execute(contactIdsToDisplay);
		}
		if (mGridView.getChildCount() > 0) {
			mGridView.setVisibility(GridView.VISIBLE);
			progressLayout.setVisibility(ScrollView.GONE);
			mNoNetworkTip.setVisibility(ScrollView.GONE);
			mNoPictureTextView.setVisibility(ScrollView.GONE);
		} else {
			mGridView.setVisibility(GridView.INVISIBLE);
			mNoPictureTextView.setVisibility(ScrollView.GONE);
			if (AppInfo.checkIfUserHasAnySocialNetworkSetup()) {
				progressLayout.setVisibility(ScrollView.VISIBLE);
				mNoNetworkTip.setVisibility(ScrollView.GONE);
			} else {
				progressLayout.setVisibility(ScrollView.GONE);
				mNoNetworkTip.setVisibility(ScrollView.VISIBLE);				
			}			
		}
		
	}
	
	/**
	 * cancel(true) interrupts the background read; clearing the field lets the next visit to page
	 * 1 load again.
	 */
	private void stopCalenderLoading() {
		if(mLoadCalendarTask != null) {
			mLoadCalendarTask.cancel(true);
			mLoadCalendarTask = null;
		}
	}
	private void stopImageLoading() {
		// Swaps stay blocked until handleViewChange shows page 0 again, which then schedules the
		// next one afresh.
		isOkayToShowPics.set(false);
		handle.removeCallbacks(mStartRefreshTilesTask);
		// Reset to 0 so that the first startViewFlipping call after the pause is not blocked by
		// the TILES_DELAY guard.
		mLastTimeScheduledForRefresh = 0L;
	}

	
    
	/**
	 * Loads the calendar events if necessary
	 */
	private void loadCalenderEventsIfNecessary () {
		// Only one load runs at a time; once it has finished, the field stays set and the events
		// are not read again until page 0 clears it.
		if(mLoadCalendarTask == null) {
			mLoadCalendarTask = new LoadCalenderTask();
			mLoadCalendarTask.execute(mCalendarAccess);			
		}
	}
	
	/**
	 * Applies the saved position only when it lies within the list, then clears it so it is used
	 * once. A saved 3 in a list of 10 scrolls row 3 to the top.
	 */
	private void restoreListPosition() {
		if(mSavedItemPosition >= 0 && 
			mSavedItemPosition < mCalendarListView.getCount()) {
				mCalendarListView.setSelectionFromTop(mSavedItemPosition, mSavedItemTop);			
			mSavedItemPosition = AdapterView.INVALID_POSITION;
			mSavedItemTop = 0;			
		}
	}
	
	/**
	 * Reads the week's events in the background, matches attendee addresses to local contacts,
	 * then builds the list with InsertableAdapterExtender, inserting a header for each day
	 * boundary.
	 */
	private class LoadCalenderTask extends AsyncTask<DeviceCalendarProvider, Void, AsyncTaskResultHolder<List<EventDTO>>> {		
		@Override
        protected void onPreExecute() {
            // The spinner shows only for an empty list, so a reload does not hide events that are
            // already shown.
            int count = mCalendarListView.getChildCount();
			if(count == 0) {
				mCalendarProgressLayout.setVisibility(ScrollView.VISIBLE);
				mNoEventsView.setVisibility(ScrollView.GONE);
			} else {
				mCalendarProgressLayout.setVisibility(ScrollView.GONE);
				mNoEventsView.setVisibility(ScrollView.GONE);
			}
        }
                
		@Override
        protected void onPostExecute(AsyncTaskResultHolder<List<EventDTO>> result) {
			List<EventDTO> allEvents = result.getPayload();
			
			
			// Events are expected in start order, since headers are inserted by comparing each
			// event with the day boundaries in sequence.
			if(allEvents.size() > 0) {
				sourceAdapter = new CalenderEventAdapter(HomeActivity.this, R.layout.home_calendar, allEvents);
		        mInsertableAdapterExtender = new InsertableAdapterExtender(sourceAdapter);
				mCalendarListView.setAdapter(mInsertableAdapterExtender);
				mCalendarListView.setVisibility(ListView.VISIBLE);
				mNoEventsView.setVisibility(ScrollView.GONE);
				Calendar today = Calendar.getInstance();
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);
				// Builds the boundaries: today's midnight, then the next seven midnights
				// 86,400,000 ms apart, eight entries in all.
				List<Long> sevenDays = new LinkedList<Long>();
				// add today
				sevenDays.add(today.getTimeInMillis());
				// add the start of each of the next seven days
				for (int i=1; i<8; i++) {
					Long nextDay = sevenDays.get(i-1) + (86400 * 1000L);
					sevenDays.add(nextDay);
				}
				// Inserting the current time at index 1 gives nine boundaries, read by
				// createDaysHeaderView as earlier today, today, tomorrow, and then the later days.
				sevenDays.add(1, System.currentTimeMillis());
				int days = 0;
				int events = 0;
				int currentPosition = 0;
				boolean needNoEvents = false;
				mSavedItemPosition = 0;
				// Merges boundaries and events. An event that starts after the current boundary
				// causes that boundary's header to be inserted; otherwise the event takes the next
				// position, under the last header. For example, at 10:00, with A at 14:00 today
				// and B at 09:00 two days later, the list becomes: Today, A, Tomorrow, No events,
				// the header for the day after, B, then the remaining headers.
				do {
					Long currentDate = sevenDays.get(days);
					EventDTO currentEvent = allEvents.get(events);
					// if the current event is within this time range, then display the event
					// else pull a group header view to insert in there
					if (currentEvent.getmBegin() > currentDate) {
						// needNoEvents is still true only if the previous step inserted a header
						// with no event under it, so a placeholder row is added before the next
						// header.
						if (needNoEvents) {
							View noEvents = getLayoutInflater().inflate(R.layout.home_calendar_item,null);
							
							TextView timeView = (TextView) noEvents.findViewById(R.id.event_time);
							timeView.setVisibility(View.INVISIBLE);
							TextView amPmView = (TextView) noEvents.findViewById(R.id.event_am_pm);
							amPmView.setVisibility(View.INVISIBLE);
							TextView titleView = (TextView) noEvents.findViewById(R.id.event_name);
							titleView.setText("No events");
							
							LinearLayout imageLayouts = (LinearLayout) noEvents.findViewById(R.id.attendees);
							imageLayouts.setVisibility(LinearLayout.GONE);
							mInsertableAdapterExtender.insertView(currentPosition, noEvents);
							currentPosition++;
						}
						
						boolean shouldInsert = true;
						// The earlier-today header is skipped when no event falls between midnight
						// and now.
						if (days == 0 && currentEvent.getmBegin() > sevenDays.get(1)) {
							shouldInsert = false;
						}
						if (shouldInsert) {      
							View groupHeaderView = createDaysHeaderView(new Date(sevenDays.get(days)), days);
							mInsertableAdapterExtender.insertView(currentPosition, groupHeaderView);
							if (days == 1) {
								// The Today header's position is remembered so the list opens
								// scrolled to it.
								mSavedItemPosition = currentPosition;
							}
							needNoEvents = true;
							currentPosition++;
						}						
						days++;
					} else {
						needNoEvents = false;
						events++;
						currentPosition++;
					}					
				} while(days < sevenDays.size() && events < allEvents.size());
				
				// Boundaries not reached by any event get their headers appended at the end, with
				// no "No events" rows.
				for(int i=days; i < sevenDays.size(); i++) {
					View groupHeaderView = createDaysHeaderView(new Date(sevenDays.get(i)), i);
					mInsertableAdapterExtender.insertView(currentPosition, groupHeaderView);
					currentPosition++;
				}
			} else {
				mCalendarListView.setVisibility(ListView.GONE);
				mNoEventsView.setVisibility(ScrollView.VISIBLE);
			}
			
			mCalendarProgressLayout.setVisibility(ScrollView.GONE);			
			// The list opens with the Today header at the top edge; if no event follows the
			// current time, it stays at the top row.
			mSavedItemTop = 0;
			restoreListPosition();
        }

		/**
		 * Month abbreviation, day and year in the default locale.
		 */
		private SimpleDateFormat dayFormat = new SimpleDateFormat ("MMM d, yyyy");
		
		/**
		 * Date.getDay counts from 0 for Sunday and indexes the name array. Indexes 0, 1 and 2 get
		 * the earlier-today, today and tomorrow prefixes; later headers show only the weekday and
		 * date. The header is inflated against the list without attaching, so the list's layout
		 * params apply.
		 */
		private View createDaysHeaderView(Date currentDay, int days) {
			String[] dayOfWeekList = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
			String dayOfWeek = dayOfWeekList[currentDay.getDay()];
			
			View groupHeaderView = getLayoutInflater().inflate(R.layout.calendar_row_header, mCalendarListView, false);
			TextView text = (TextView) groupHeaderView.findViewById(R.id.text);
			StringBuffer dayStr = new StringBuffer();
			if (days == 0) {
				dayStr.append(getResources().getString(R.string.calendar_earlier_today) + " ");
			} else if (days == 1) {
				dayStr.append(getResources().getString(R.string.calendar_today) + " ");
			} else if (days == 2) {
				dayStr.append(getResources().getString(R.string.calendar_tomorrow) + " ");
			}
			dayStr.append(dayOfWeek + " (" + dayFormat.format(currentDay) + ")");
			text.setText(dayStr.toString());
			return groupHeaderView;
		}
		
		/**
		 * Fetches events from now through one week, attaches matching contacts and the user's own
		 * contact to each event that has attendee addresses, and passes the list to
		 * CalendarProvider.updateEvents before returning it.
		 */
		@Override
        protected AsyncTaskResultHolder<List<EventDTO>> doInBackground(DeviceCalendarProvider... params) {
			// Do background work here
			List<EventDTO> allEvents = params[0].getEventsNowToFuture(DateUtils.WEEK_IN_MILLIS);

			ContactDTO meContact = LocalDataHelper.getMeContact(getApplicationContext());
			
			for(EventDTO oneEvent : allEvents) {
				List<String> attendeesEmails = oneEvent.getAttendeesEmail();
				List<ContactDTO> attendeesAsContacts = new LinkedList<ContactDTO>();
				if(attendeesEmails.size() > 0) {
					String[] allEmails = new String[attendeesEmails.size()];
					attendeesEmails.toArray(allEmails);
					Cursor contactCursor = null;
					// The finally block closes the cursor even if reading a row or updating the
					// event throws.
					try {
						contactCursor = LocalDataHelper.getContactListBySmtpAddress(HomeActivity.this, attendeesEmails);
						if (contactCursor != null && contactCursor.moveToFirst()) {
							do {
								attendeesAsContacts.add(ContactDTO.fromCursor(contactCursor));
							} while (contactCursor.moveToNext());
						}
						oneEvent.updateEventWithContacts(attendeesAsContacts, meContact);
					} finally {
						if (contactCursor != null) {
							contactCursor.close();			
						}
					}
				}
			}
			
			new CalendarProvider().updateEvents(allEvents);
			
			return new AsyncTaskResultHolder<List<EventDTO>>(null, allEvents);
        }
	}

	
	/**
	 * A class that encapusuates the logic of showing the custom info box
	 * 
	 *
	 */
	private class ShowCustomInfoBox implements Runnable {
		private CustomInfoBox customBox;
		
		ShowCustomInfoBox(CustomInfoBox customBox) {
			this.customBox = customBox;
		}
		
		public void run() {
			if (!isFinishing()) {
				// don't show the popup on a finishing activity
				customBox.show();
				AppInfo.markSearchHintAlreadyShown();
			}
		}		
	}
	
	private final SensorEventListener mSensorListener = new SensorEventListener() {
		// Uses the magnitude of the acceleration vector, so the direction of the shake does not
		// matter.
		public void onSensorChanged(SensorEvent se) {
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
			float delta = mAccelCurrent - mAccelLast;
			// Each step keeps 90% of the previous value and adds the new change. At rest the
			// magnitude stays near 9.81 and mAccel decays toward 0; a jolt from 9.8 to 16 adds
			// about 6.2 and crosses the threshold.
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			long curTime = System.currentTimeMillis();
			// only allow one update every 1 second
			if ((curTime - lastUpdate) > 1000) {
				// A shake forces an immediate swap; startViewFlipping ignores it while the tile
				// page is hidden.
				if (mAccel > 5) {
					lastUpdate = curTime;
					flipImmediately = true;
					shouldDisplayImmediately.set(true);
					startViewFlipping();
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Refreshes connected account tokens and the public id in the background; failures are
	 * swallowed and nothing updates the UI when the task ends.
	 */
	public class DelayedUserInfoTask extends AsyncTask<Void, Void, Void> {
	@Override
	    protected void onPreExecute() {
	    }
	
	@Override
	    protected void onProgressUpdate(Void... values) {
	    	// do nothing
	    }
	    
	@Override
	    protected void onPostExecute(Void result) {
	    	// do nothing
	    }

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			AuthenticationService authService = new AuthenticationService();
			// update the tokenized accounts
			authService.updateConnectedTokens(true);
			authService.getPublicId();
		} catch (Exception e) {
			// this is a quiet task
	    }
		return null;
	  }
	}
/**
 * Holds the activity only through a WeakReference. The guid comes from the tag that
 * TileImageAdapter.getView set on the tapped tile.
 */
private static class ContactOnItemClickListener implements OnItemClickListener {
		
		private WeakReference<HomeActivity> mView;
		public ContactOnItemClickListener(HomeActivity view) {
			mView = new WeakReference<HomeActivity>(view);
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String guid = (String) view.getTag(R.id.ContactGuid);
			Uri data = Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, guid);
			mView.get().contactClicked(data);
		}		
	}

	/**
	 * Renders one event per row with its start time, AM/PM marker, title and up to three attendee
	 * photos, which the pooled image loader fetches.
	 */
	private class CalenderEventAdapter extends ArrayAdapter<EventDTO> {
		public ElterixCloudPooledImageLoader imageLoader;
		public CalenderEventAdapter(Context context,  int textViewResourceId, List<EventDTO> objects) {
			super(context, textViewResourceId, objects);
			imageLoader = ElterixCloudPooledImageLoader.getInstance(context);
		}
		/**
		 * In the default locale, an event starting at 14:05 shows "2:05" with the PM marker.
		 */
		private SimpleDateFormat am_pm_formater = new SimpleDateFormat("a");
		private SimpleDateFormat time_formater = new SimpleDateFormat("h:mm");
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			EventViewHolder eventViewHolder;
			// New rows cache their child views in an EventViewHolder tag; recycled rows reuse it.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.home_calendar_item,null);
				
				eventViewHolder = new EventViewHolder();
				eventViewHolder.timeView = (TextView) row.findViewById(R.id.event_time);
				eventViewHolder.amPmView = (TextView) row.findViewById(R.id.event_am_pm);
				eventViewHolder.titleView = (TextView) row.findViewById(R.id.event_name);
				ImageView imageOne = (ImageView) row.findViewById(R.id.attendee1);
				ImageView imageTwo = (ImageView) row.findViewById(R.id.attendee2);
				ImageView imageThree = (ImageView) row.findViewById(R.id.attendee3);
				RelativeLayout layoutOne = (RelativeLayout) row.findViewById(R.id.imagelayout1);
				RelativeLayout layoutTwo = (RelativeLayout) row.findViewById(R.id.imagelayout2);
				RelativeLayout layoutThree = (RelativeLayout) row.findViewById(R.id.imagelayout3);
				eventViewHolder.allImageLayouts.add(layoutOne);
				eventViewHolder.allImageLayouts.add(layoutTwo);
				eventViewHolder.allImageLayouts.add(layoutThree);
				eventViewHolder.imageLayouts = (LinearLayout) row.findViewById(R.id.attendees);
				eventViewHolder.allImageViews.add(imageOne);
				eventViewHolder.allImageViews.add(imageTwo);
				eventViewHolder.allImageViews.add(imageThree);				
				row.setTag(eventViewHolder);				
			} else {
				eventViewHolder = (EventViewHolder)convertView.getTag();
			}
			
			// insert the element into the row
			EventDTO currentEvent = getItem(position);
			
			eventViewHolder.titleView.setText(currentEvent.getmEventName());
			Calendar startDate = Calendar.getInstance();
			startDate.setTimeInMillis(Long.valueOf(currentEvent.getmBegin()));
			String timeStr = time_formater.format(startDate.getTime());
			eventViewHolder.timeView.setText(timeStr);

			String am_pm_marker = am_pm_formater.format(startDate.getTime());
			eventViewHolder.amPmView.setText(am_pm_marker);
			
			List<ContactDTO> attendeesGuids = currentEvent.getAttendeesContacts(false);
			
			boolean atLeastOneContactHasPicture = false;
			
			// Only attendees with a picture take a slot, filled in order until three are used.
			// With attendees [no picture, picture, picture, picture], slots 0–2 get attendees 1–3
			// and the loop breaks when slot 3 would be needed.
			if (attendeesGuids.size() > 0) {
				// displays the contact image for everyone; max 3
				int max = Math.max(attendeesGuids.size(), eventViewHolder.allImageViews.size());
				int imageIndex = 0;
				int attendeeIndex = 0;

				for(int i=0; i<max; i++) {
					if (attendeeIndex < attendeesGuids.size() && imageIndex < eventViewHolder.allImageViews.size()) {
						ContactDTO contact = attendeesGuids.get(attendeeIndex);
						if (contact.getHasPicture()) {
							eventViewHolder.allImageLayouts.get(imageIndex).setVisibility(View.VISIBLE);
							imageLoader.displayImageByContactId(contact.getGuid(), eventViewHolder.allImageViews.get(imageIndex), false, false);
							atLeastOneContactHasPicture = true;
							
							imageIndex++;
							if (imageIndex == eventViewHolder.allImageViews.size()) {
								break;
							}
						}
						attendeeIndex++;
						continue;
					} else if (imageIndex < eventViewHolder.allImageViews.size()) {
						eventViewHolder.allImageLayouts.get(imageIndex).setVisibility(View.GONE);
						imageIndex++;
					}
					break;
				}
				
				// Recycled rows may still show slots from an earlier event, so every slot that was
				// not filled is hidden.
				for (int i=imageIndex; i < eventViewHolder.allImageLayouts.size(); i++) {
					eventViewHolder.allImageLayouts.get(i).setVisibility(View.GONE);
				}			
			}
			
			// The whole attendee strip is hidden unless at least one photo was placed, including
			// when the event has no attendees.
			if (atLeastOneContactHasPicture) {
				eventViewHolder.imageLayouts.setVisibility(LinearLayout.VISIBLE);				
			} else {
				eventViewHolder.imageLayouts.setVisibility(LinearLayout.GONE);				
			}
			
			return row;
		}
		
		/**
		 * The two lists hold the three photo slots and their containers in the same order, so one
		 * index addresses both.
		 */
		private class EventViewHolder {
			TextView timeView;
			TextView amPmView;
			TextView titleView;
			List<ImageView> allImageViews = new LinkedList<ImageView>(); 
			List<RelativeLayout> allImageLayouts = new LinkedList<RelativeLayout>();
			LinearLayout imageLayouts;
		}
	}
	
	
	
}
