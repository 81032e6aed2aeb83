/*
 * Shows one contact's communication history in a list: an optional prose-and-graph header, then
 * emails, SMS and calls merged by date. EmailLoadingTask fetches the contact's profile in the
 * background and publishes it first, so displayProse builds the header while the emails, SMS and
 * calls are still being read. The task then merges them through getMostRecent20PlusExtras and
 * hands the two resulting lists to displayEntries. CommunicationAdapter lays out its rows from
 * shared activity state (mProseSection, expandProse, isGraphDataAvailable), and a "show more" row
 * moves the held-back extras into the visible list.
 */
package com.elterix.contacts.android.activities.feed;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.EmailDrillDownActivity;
import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.provider.AggregatedGenericProfile;
import com.elterix.contacts.android.provider.CallDTO;
import com.elterix.contacts.android.provider.CallDTO.CallType;
import com.elterix.contacts.android.provider.CallProvider;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.GenericProfileDTO;
import com.elterix.contacts.android.provider.LocalDataHelper;
import com.elterix.contacts.android.provider.SmsDTO;
import com.elterix.contacts.android.provider.SmsProvider;
import com.elterix.contacts.android.service.RequestStatus;
import com.elterix.contacts.android.service.SyncController;
import com.elterix.contacts.android.service.ElterixCloudEmail;
import com.elterix.contacts.android.service.ElterixCloudEmail.EmailItem;
import com.elterix.contacts.android.util.AsyncTaskResultHolder;
import com.elterix.contacts.android.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailActivity extends ListActivity {
	
	/**
	 * Holds the only running loader; startDownloadingEmails and onDestroy cancel it before
	 * replacing or dropping it.
	 */
	private EmailLoadingTask mEmailLoader;
	private TextView mErrorTextView;
	private LinearLayout mLoadingSection;
	private TextView mLoadingTitle;
	/**
	 * Created lazily by createCommunicationAdapterIfNeeded, so it stays null until the prose
	 * header or the first entries arrive.
	 */
	private CommunicationAdapter mCommunicationAdapter = null;
	/**
	 * Intent extra keys the launching code uses to pass the contact GUID and name into this
	 * activity.
	 */
	public static String GUID_KEY = "GUID";
	public static String NAME_KEY = "NAME";
	public String contactGUID = null;
	public String contactNAME = null;
	private View mProseSection;
	private WebView myWebView;
	private TextView proseView;
	private ImageView expandCollapse;
	/**
	 * True while the prose header is expanded; flipProse toggles it, and MyHistoryAdapter reads it
	 * to show or hide its views.
	 */
	private boolean expandProse = true;
	private GenericProfileDTO mProfile;
	/**
	 * Set by displayProse when the histogram has a nonzero week; flipProse reads it so the graph
	 * is not re-shown when it has no data.
	 */
	boolean isGraphDataAvailable = false;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Must be requested before setContentView, because window features can't be added once
	    // content is set.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.feed_main);
  
        Intent i = getIntent();
        contactGUID = i.getStringExtra(GUID_KEY);
        contactNAME = i.getStringExtra(NAME_KEY);
        
        mLoadingTitle = (TextView)findViewById(R.id.progressTitle);
        mLoadingSection = (LinearLayout) findViewById(R.id.loadingSection);
        mErrorTextView = (TextView)findViewById(R.id.error_text);
        resetListAdapter();
        
        // Forwards list item clicks to the row's own click listener, which getEntryView installs
        // and which reads the entry from the row tag.
        getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				view.performClick();
			}
        	
        });
        
        // The first load is not forced; the refresh menu item passes true instead.
        startDownloadingEmails(false);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the background task first so its callbacks don't touch views after the activity
		// is gone.
		cancelDownload();
		setListAdapter(null);
		
		super.onDestroy();
	}
	
	private void cancelDownload() {
		if (mEmailLoader != null) {
			mEmailLoader.cancel(true);
			mEmailLoader = null;
		}
	}
	
	/**
	 * Clears the adapter's contents but keeps the adapter itself; on the first call from onCreate
	 * the adapter is still null, so nothing happens.
	 */
	private void resetListAdapter() {
		if (mCommunicationAdapter != null) {
			mCommunicationAdapter.clearAll();
		}
	}
	
	/**
	 * Restarts loading from scratch: any previous task is cancelled, existing rows and error text
	 * are cleared, and a new task receives force as its only parameter.
	 */
	private void startDownloadingEmails(boolean force) {
		cancelDownload();
		resetListAdapter();
		
		if (mErrorTextView != null) {
			mErrorTextView.setVisibility(View.GONE);
		}
		
		mEmailLoader = new EmailLoadingTask();
		mEmailLoader.execute(force);
	}
	
	private void preGetEmails() {
		mLoadingTitle.setText("Loading Relationship History...");
	}
	
	/**
	 * Runs on the loader's background thread; the shared RequestStatus records whether the fetch
	 * succeeded.
	 */
	private ElterixCloudEmail getEmails(boolean forceUpdate, RequestStatus requestStatus) {
		return SyncController.initInstance(
				(Elterix)getApplication()).fetchMessagesForContact(this.contactGUID,
				forceUpdate, requestStatus);
	}
	
	/**
	 * Immutable row model for one email, SMS or call, reduced to a display name, a one-line
	 * summary, a time in milliseconds and a type that picks the icon.
	 */
	private static class CommunicationEntry
	{
		public enum CommunicationType { EMAIL, GMAIL, SMS, CALL, CALL_INCOMING, CALL_OUTGOING, CALL_MISSED }
		
		private final String mName;
		private final String mSummary;
		private final long mDate;
		private final CommunicationType mType;
		private final String mGuid;
		
		public CommunicationEntry(EmailItem email) {
			mName = email.getOrigin();
			mSummary = email.getTitle();
			mDate = email.getDate().getTime();
			mType = CommunicationType.EMAIL;
			// Only EMAIL entries with a non-null GUID can be opened in the drill-down screen.
			mGuid = email.getGUID();
		}
		
		/**
		 * The caller picks the name, so sent messages can carry the user's own name instead of the
		 * contact's.
		 */
		public CommunicationEntry(SmsDTO sms, String contactName) {
			mName = contactName;
			mSummary = sms.getBody();
			mDate = sms.getDate();
			mType = CommunicationType.SMS;
			mGuid = sms.getId();
		}

		/**
		 * Missed calls show only the number. Other calls add the duration: 45 s gives "num - 45
		 * sec"; 125 s gives min 2, sec 5, "2 min, 5 sec"; 3725 s gives min 62, which is 60 or
		 * more, so it becomes hr 1, min 2, "1 hr, 2 min" and the seconds are dropped.
		 */
		public CommunicationEntry(CallDTO call, String contactName) {
			mName = contactName;
			if(call.getCallType() == CallType.MISSED) {
				mSummary = call.getNumber();
			}
			else if(call.getDuration() < 60) {
				mSummary = String.format("%s - %d sec", call.getNumber(), call.getDuration());
			}
			else { 
				int sec = (int)(call.getDuration()%60);
				int min = (int)(call.getDuration()/60);
				if(min < 60) {
					mSummary = String.format("%s - %d min, %d sec", call.getNumber(), min, sec);
				}
				else {
					int hr = min/60;
					min = min%60;
					mSummary = String.format("%s - %d hr, %d min", call.getNumber(), hr, min);
				}
			}
			mDate = call.getDate().getTime();
			switch(call.getCallType()) {
				case INCOMING:	mType = CommunicationType.CALL_INCOMING; break;
				case OUTGOING:	mType = CommunicationType.CALL_OUTGOING; break;
				case MISSED:	mType = CommunicationType.CALL_MISSED; break;
				default:		mType = CommunicationType.CALL; break;
			}
			// Calls have no GUID, so tapping a call row does nothing.
			mGuid = null;
		}
		
		public String getName() { return mName; }
		public String getSummary() { return mSummary; }
		public long getDate() { return mDate; }
		public CommunicationType getType() { return mType; }
		public String getGuid() {
			return mGuid;
		}
	}
	
	/**
	 * Files chosen entries into one of two categories.
	 * @param emails (Updates to remove chosen entries)
	 * @param smses (Updates to remove chosen entries)
	 * @param calls (Updates to remove chosen entries)
	 * @param mostRecent20 (Future display list.  Display by time.)
	 * @param extras (Hidden by default.  Display by time.)
	 */
	private void getMostRecent20PlusExtras(List<CommunicationEntry> emails, List<CommunicationEntry> smses, List<CommunicationEntry> calls, List<CommunicationEntry> mostRecent20, List<CommunicationEntry> extras)
	{
		// Merges the three lists by always taking the newest head, which assumes each input list
		// is already sorted newest first. A newer date must be strictly greater to win, so on
		// equal dates email beats SMS and SMS beats calls. For example, emails [10,5], SMS [8] and
		// calls [9] give 10, 9, 8, 5.
		while(mostRecent20.size()<20)
		{
			List<CommunicationEntry> holdingList = null;
			CommunicationEntry chosen = null;
			if(emails.size()>0) {
				chosen = emails.get(0);
				holdingList = emails;
			}
			if(smses.size()>0) {
				CommunicationEntry chkchosen = smses.get(0);
				if(chosen==null || (chkchosen.getDate()>chosen.getDate())) {
					chosen = chkchosen;
					holdingList = smses;
				}
			}
			if(calls.size()>0) {
				CommunicationEntry chkchosen = calls.get(0);
				if(chosen==null || (chkchosen.getDate()>chosen.getDate())) {
					chosen = chkchosen;
					holdingList = calls;
				}
			}
			
			// All three lists are empty, so fewer than 20 entries exist.
			if(chosen==null) break;
			mostRecent20.add(chosen);
			holdingList.remove(0);
		}
		
		// Only the SMS and calls left over after the first 20 go into extras, in the same
		// newest-first merge; any emails left over stay in the emails list and are never shown.
		while(smses.size()>0 || calls.size()>0) {
			List<CommunicationEntry> holdingList = null;
			CommunicationEntry chosen = null;
			if(smses.size()>0) {
				CommunicationEntry chkchosen = smses.get(0);
				if(chosen==null || (chkchosen.getDate()>chosen.getDate())) {
					chosen = chkchosen;
					holdingList = smses;
				}
			}
			if(calls.size()>0) {
				CommunicationEntry chkchosen = calls.get(0);
				if(chosen==null || (chkchosen.getDate()>chosen.getDate())) {
					chosen = chkchosen;
					holdingList = calls;
				}
			}
			
			if(chosen==null) break;
			extras.add(chosen);
			holdingList.remove(0);
		}
		
	}
	
	/**
	 * Both displayProse and displayEntries may be the first to need the adapter, so each calls
	 * this before touching it.
	 */
	private void createCommunicationAdapterIfNeeded() {
		if (mCommunicationAdapter == null) {
			mCommunicationAdapter = new CommunicationAdapter(null);
			setListAdapter(mCommunicationAdapter);
		}
	}
	
	/**
	 * The first batch becomes visible rows at once; extras only create the "show more" row until
	 * the user taps it.
	 */
	private void displayEntries(List<CommunicationEntry> mostRecent20, List<CommunicationEntry> extras) {
		createCommunicationAdapterIfNeeded();

		mCommunicationAdapter.appendEntries(mostRecent20);
		mCommunicationAdapter.setExtras(extras);
	}
	
	/**
	 * Bridge object exposed to the graph page's JavaScript as "graphProvider". It supplies weekly
	 * totals as JSON and, after rendering, triggers a delayed relayout of the list.
	 */
	private class GraphProvider {
		private final WebView mWebView;
		private final int[] mMessageCounts;
		private final BaseAdapter mParentAdapter;
		private final Handler mHandler;

		public GraphProvider(WebView webView, int[] messageCounts, BaseAdapter parentAdapter, Handler handler) {
			this.mWebView = webView;
			this.mMessageCounts = messageCounts;
			this.mParentAdapter = parentAdapter;
			this.mHandler = handler;
		}
		
		/**
		 * Calls the page-side graphDataAvailable() function, telling the page it can now request
		 * the data.
		 */
		public void jsIsReady() {
			mWebView.loadUrl("javascript:graphDataAvailable()");
		}
		
		/**
		 * Builds {"dataSet": [[1,c0],[2,c1],...], "maximumValue": {"x":..,"y":..}}, with x
		 * numbered from 1. Because the comparison is strict, ties keep the earliest peak: counts
		 * [0,4,4] give maximumValue {x:2,y:4}. All-zero counts leave it at {0,0}. A JSON exception
		 * makes the method return null.
		 */
		public JSONObject getGraphData() {
			JSONObject ret;
			try {
				ret = new JSONObject();
				
				JSONArray dataSet = new JSONArray();
				JSONObject maximumValue = new JSONObject();
				
				int maximumValueX = 0;
				int maximumValueY = 0;
				
				for(int i=0; i<mMessageCounts.length; i++) {
					JSONArray point = new JSONArray();
					point.put(i+1); point.put(mMessageCounts[i]);
					dataSet.put(point);
					
					if(mMessageCounts[i] > maximumValueY) {
						maximumValueX = i+1; maximumValueY = mMessageCounts[i];
					}
				}
				
				maximumValue.put("x", maximumValueX);
				maximumValue.put("y", maximumValueY);
				
				ret.put("dataSet", dataSet);
				ret.put("maximumValue", maximumValue);
			}
			catch(Exception ex) {
				ret = null;
			}
			
			return ret;
		}
		
		/**
		 * Waits 500 ms and then invalidates the header and notifies the adapter, so the list
		 * re-measures the header row after the WebView content has laid out.
		 */
		public void graphRendered() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					EmailActivity.this.mProseSection.invalidate();
					mParentAdapter.notifyDataSetChanged();
				}
			}, 500);
		}
	}
	
	private void displayProse() {
		String prose = null;
		// 52 weekly buckets; index 51 is the most recent week, and lower indices go back in time.
		int[] sentCount = new int[52];
		int[] totalCount = new int[52];
		int[] recvCount = new int[52];
		isGraphDataAvailable = false;
		if(mProfile!=null) {
			prose = mProfile.getProperty("prose");
			String sent = mProfile.getProperty("sentMailHisto");
			String recv = mProfile.getProperty("rcvdMailHisto");
			int highScore = 0;
			if(sent!=null) {
				// Each histogram is read as "counts@weeksAgo". For "3,5,2@4": startPoint = 52-4-1
				// = 47, so sentCount[47]=3 and sentCount[46]=5. The loop stops one short of the
				// last field, so the trailing "2" is not read.
				String[] dataAndWeek = sent.split("@");
				String[] dataPoints = dataAndWeek[0].split(",");
				int sentWeeksAgo = Integer.parseInt(dataAndWeek[1]);
				int startPoint = sentCount.length - sentWeeksAgo - 1;
				for(int i=0; i<dataPoints.length-1; i++) {
					sentCount[startPoint-i] = Integer.parseInt(dataPoints[i]);
				}
			}
			if(recv!=null) {
				String[] dataAndWeek = recv.split("@");
				String[] dataPoints = dataAndWeek[0].split(",");
				int recvWeeksAgo = Integer.parseInt(dataAndWeek[1]);
				int startPoint = recvCount.length - recvWeeksAgo - 1;
				for(int i=0; i<dataPoints.length-1; i++) {
					recvCount[startPoint-i] = Integer.parseInt(dataPoints[i]);
				}
			}
			// Sums sent and received counts per week; the peak ignores the last bucket (index 51),
			// so the graph appears only if some earlier week has traffic.
			for(int i=0; i<totalCount.length; i++) {
				totalCount[i] = recvCount[i] + sentCount[i];
				if(highScore<totalCount[i] && i!=totalCount.length-1) {
					highScore = totalCount[i];
				}
			}
			if(highScore>0) // There should be data to show.
			{
				isGraphDataAvailable = true;
			}
		}
		// Without prose no header is built at all, even when histogram data exists.
		if(prose!=null) {
			mProseSection = getLayoutInflater().inflate(R.layout.relhist_view, null);
			
        	myWebView = (WebView)mProseSection.findViewById(R.id.webview);
        	// JavaScript is enabled only when there is graph data, because the page needs it and
        	// the bridge to fetch the totals.
        	if(isGraphDataAvailable) {
        		WebSettings webSettings = myWebView.getSettings();
            	webSettings.setJavaScriptEnabled(true);		
                webSettings.setBuiltInZoomControls(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setDefaultZoom(ZoomDensity.FAR);
                webSettings.setSupportZoom(false);
                
        		createCommunicationAdapterIfNeeded();
        		GraphProvider graphProvider = new GraphProvider(
            			myWebView,
            			totalCount,
            			mCommunicationAdapter,
            			new Handler()
            			);
            	// Registers the bridge under the name the page script uses; it has to be
            	// registered before loadUrl so the page can find it.
            	myWebView.addJavascriptInterface(
            			graphProvider, 
            			"graphProvider" 
            			);
                
            	myWebView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {      		
                		super.onPageFinished(view, url);
                    }
                });
            	// Routes the page's console messages and alert() calls to logcat. Confirming the
            	// alert and returning true means no dialog is shown.
            	myWebView.setWebChromeClient(new WebChromeClient() {
            		@Override  
            		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            			Log.d("Elterix", message + " -- From line "
						                         + lineNumber + " of "
						                         + sourceID);
            		}
            		@Override
            		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            			Log.d("Elterix", message);
            			result.confirm();
            			return true;
            		}            
            	});

                myWebView.loadUrl("file:///android_asset/relhist.html");
        	} else {
        		// hide webview
                myWebView.setVisibility(View.GONE);
        	}
        	
        	proseView = (TextView)mProseSection.findViewById(R.id.feed_prose);
        	proseView.setText(prose);
    	
        	expandCollapse = (ImageView) mProseSection.findViewById(R.id.expand_collapse);
        	// Acts only on ACTION_UP, but returns true for every event so the touch sequence stays
        	// with the icon. After flipping, it notifies the adapter so the list re-measures the
        	// header's new height.
        	expandCollapse.setOnTouchListener(new View.OnTouchListener() {	

        		public boolean onTouch(View v, MotionEvent event) {
        			boolean handled = false;

        			switch(event.getAction()) {
        				case MotionEvent.ACTION_UP:
        					EmailActivity.this.flipProse(v);
        					handled = true;
        					break;
        			}

        			if (handled) {
                    	mProseSection.postInvalidate();
        				mCommunicationAdapter.notifyDataSetChanged();
        			}
        			return true;
        		}
        	});
        	
            TextView sectionTitle = (TextView) mProseSection.findViewById(R.id.text);
            sectionTitle.setText("Relationship History");
            
            // The adapter's getView returns mProseSection for the prose row, so this view must
            // stay in sync with the one passed to setProse here.
            createCommunicationAdapterIfNeeded();
            mCommunicationAdapter.setProse(mProseSection);
        }
	}
	
	/**
	 * Called after loading ends. With neither a header nor a profile, it reports a connection or
	 * server-busy error, noting when local SMS or call rows are still shown. If a profile or
	 * header did load, it shows a partial-data warning. On success with no profile and no rows, it
	 * shows the "no history" message.
	 */
	private void displayErrorIfApplicable(RequestStatus status)
	{
		boolean hasError = !status.isSuccessful();
		if(hasError) {
			UIUtils.handleSyncError(EmailActivity.this, status, false);
			if(mProseSection==null && mProfile==null) {
				String error = "Could not connect to Elterix";
				if(status.isServerBusyError()) {
					error = getString(R.string.server_busy_tab_error);
				}

				if ( (mCommunicationAdapter != null) && (mCommunicationAdapter.getCount() > 0) ) {
					displayError(error + " - Displaying local data only.");
				}
				else {
					displayError(error);
				}
			}
			else {
				displayError("Error retrieving information from Elterix - Some information may not be displayed.");
			}
		}
		else if (mProfile==null && (mCommunicationAdapter == null || mCommunicationAdapter.getCount() == 0)) {
			displayError("No history found - Contact likely only mentioned in the body of an email.");
		}
	}
	
	private void displayError(String error) {
		if (mErrorTextView != null) {
			mErrorTextView.setText(error);
			mErrorTextView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hides the update, reload and address-book menu groups from the shared menu, which leaves
	 * refresh and the common items.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		UIUtils.onCreateOptionsMenu(this, menu);
		menu.setGroupVisible(R.id.update_group, false);
		menu.setGroupVisible(R.id.reload_group, false);
		menu.setGroupVisible(R.id.native_addressbook__group, false);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
	     switch(item.getItemId())
	     {
			case R.id.refresh:
			{
				Log.i("Elterix", "User refresh Emails and Relationship history");
				// A forced reload re-fetches both the profile and the email feed.
				startDownloadingEmails(true);
				break;
			}
			default:
			{
			     UIUtils.onOptionsItemSelected(this, item);
				break;
			}
	     }
	     return true;
	}

	/**
	 * Progress carries the profile result so the header can appear before the slower email, SMS
	 * and call work finishes. The final result is a two-element array [mostRecent20, extras].
	 */
	public class EmailLoadingTask extends AsyncTask<Boolean, AsyncTaskResultHolder<GenericProfileDTO>, AsyncTaskResultHolder<Object[]>> {  
	    @Override
	    protected void onPostExecute(AsyncTaskResultHolder<Object[]> result)
	    {
	    	RequestStatus status = result.getRequestStatus();
	    	Object[] typedObjectArray = result.getPayload();
	    	// The payload is unpacked only when it has exactly the two lists doInBackground
	    	// builds; otherwise only the status is reported.
	    	if(typedObjectArray!=null && typedObjectArray.length==2) {
	    		List<CommunicationEntry> mostRecent20 = (List<CommunicationEntry>)typedObjectArray[0];
	    		List<CommunicationEntry> extras = (List<CommunicationEntry>)typedObjectArray[1];
	    		displayEntries(mostRecent20, extras);
	    	}
	    	
	        displayErrorIfApplicable(status);
	        mLoadingSection.setVisibility(View.GONE);
	    }
	    
	    @Override
	    protected void onPreExecute()
	    {
	    	mLoadingSection.setVisibility(View.VISIBLE);
	        // Turns off the title-bar spinner of the hosting parent activity and uses this
	        // screen's own loading section instead.
	        getParent().setProgressBarIndeterminateVisibility(false);
	        preGetEmails();
	    }
	    
		@Override
		protected void onProgressUpdate(AsyncTaskResultHolder<GenericProfileDTO>... values)
		{
			if(values.length>0) {
				AsyncTaskResultHolder<GenericProfileDTO> profileResult = values[0];
				RequestStatus profileRequest = profileResult.getRequestStatus();
				// A failed profile fetch leaves mProfile unchanged and builds no header, but the
				// title still moves on to the next phase.
				if(profileRequest.isSuccessful()) {
					mProfile = profileResult.getPayload();
					displayProse();
				}
			}
			
			mLoadingTitle.setText("Loading Recent Communication...");
		}
	    
	    @Override
	    protected AsyncTaskResultHolder<Object[]> doInBackground(Boolean... params) {
	        // One status object is passed to both the profile fetch and the email fetch and then
	        // returned, so onPostExecute sees what it holds after both calls.
	        RequestStatus status = new RequestStatus();
	        boolean isUpdate = false;
	        if(params.length>0) isUpdate = params[0];
	        
	        long start= System.currentTimeMillis();
			AggregatedGenericProfile profiles = SyncController.initInstance(
					(Elterix) EmailActivity.this.getApplication()).fetchGenericProfilesForContact(EmailActivity.this.contactGUID, isUpdate, status);
			long finish=System.currentTimeMillis();
			Log.i("Elterix", "EmailActivity - Time to fetch relationship history profile: " + (finish-start));
			
	        GenericProfileDTO profile = null;
			if (status.isSuccessful() && profiles!=null) {				
				profile = profiles.getProfileByType("relhist");
			}
			AsyncTaskResultHolder<GenericProfileDTO> profileResults = new AsyncTaskResultHolder<GenericProfileDTO>(status, profile);
			// Delivered to onProgressUpdate on the UI thread while this thread goes on fetching.
			publishProgress(profileResults);

			
			LinkedList<CommunicationEntry> emails = new LinkedList<CommunicationEntry>();
			LinkedList<CommunicationEntry> smses = new LinkedList<CommunicationEntry>();
			LinkedList<CommunicationEntry> calls = new LinkedList<CommunicationEntry>();
						
			start= System.currentTimeMillis();
			final ElterixCloudEmail emailFeed = EmailActivity.this.getEmails(isUpdate, status);
			finish=System.currentTimeMillis();
			Log.i("Elterix", "EmailActivity - Time to fetch email history: " + (finish-start));

			
			if (status.isSuccessful() &&
					emailFeed != null &&
					emailFeed.getList() != null &&
					emailFeed.getList().size() > 0) {
				for (EmailItem email : emailFeed.getList()) {
					emails.add(new CommunicationEntry(email));
				}
			}
			
			else if (!status.isSuccessful()) {
				Log.e("Elterix", "EmailActivity - Failed to fetch email history (result not successful)");
			}
			
			final ContactDTO currentContact = LocalDataHelper.getContactByGuid(EmailActivity.this, EmailActivity.this.contactGUID);
			final ContactDTO meContact = LocalDataHelper.getMeContact(EmailActivity.this);
			
			// SMS and calls are read only when the GUID matches a local contact; otherwise only
			// emails are shown.
			if (currentContact != null) {
				Cursor smsWithPerson = new SmsProvider(EmailActivity.this).getSmsesByContact(null, currentContact, 0, -1);
				if (smsWithPerson != null) {
					try {
						// On an empty cursor moveToFirst leaves it after the last row, so the loop
						// body never runs.
						smsWithPerson.moveToFirst();
						
						while (!smsWithPerson.isAfterLast()) {
							SmsDTO sms = SmsDTO.fromCursor(smsWithPerson);
							
							String name;
							// Sent SMS are labelled with the user's own contact name, or
							// "You" if there is no such contact.
							if (sms.getType() == SmsDTO.TYPE_SENT)
								name = (meContact != null) ? meContact.getName() : "You";
							else
								name = currentContact.getName();
							
							smses.add(new CommunicationEntry(sms, name));
							smsWithPerson.moveToNext();
						}
					} catch (Exception e) {
						// An exception stops the loop, but entries read before it are kept; the
						// cursor is closed in every case.
						Log.e("Elterix", "Error processing sms list", e);
					} finally {
						smsWithPerson.close();
					}
				}
			}
			// Every call row uses the contact's name, whatever the call's direction.
			if (currentContact != null) {
				Cursor callsWithPerson = new CallProvider(EmailActivity.this).getCallsWithContact(null, currentContact);
				if (callsWithPerson != null) {
					try {
						callsWithPerson.moveToFirst();
						
						while (!callsWithPerson.isAfterLast()) {
							CallDTO call = CallDTO.fromCursor(callsWithPerson);
							
							String name = currentContact.getName();
							
							calls.add(new CommunicationEntry(call, name));
							callsWithPerson.moveToNext();
						}
					} catch (Exception e) {
						Log.e("Elterix", "Error processing call history", e);
					} finally {
						callsWithPerson.close();
					}
				}
			}
			
			LinkedList<CommunicationEntry> mostRecent20 = new LinkedList<CommunicationEntry>();
			LinkedList<CommunicationEntry> extras = new LinkedList<CommunicationEntry>();
			
			// The lists are drained in place; the two output lists become the task's payload.
			getMostRecent20PlusExtras(emails, smses, calls, mostRecent20, extras);
			
	        return new AsyncTaskResultHolder<Object[]>(status, 
	        		new Object[]{mostRecent20, extras});
	    }
	}  
	
	/**
	 * Keeps a list of views and shows or hides each one on getView according to expandProse; it
	 * reports zero rows from getCount.
	 */
	public class MyHistoryAdapter extends BaseAdapter{
		List<View> allViews = new ArrayList<View>();
		public void addView(int index, View v){
			allViews.add(index, v);
		}
		public int getCount() {
			return 0;
		}
		
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View historyView = allViews.get(position);
			if(expandProse){
				historyView.setVisibility(View.VISIBLE);
			}
			else{
				historyView.setVisibility(View.GONE);
			}
			return historyView;
		}
		
	}
	/**
	 * Hides the graph and the prose when expanded. When collapsed, it shows the prose, and the
	 * graph only if isGraphDataAvailable; the icon is swapped to match. Callers must then have the
	 * list re-measure the header.
	 */
	public void flipProse(View v){
		if(expandProse){
			myWebView.setVisibility(View.GONE);
			proseView.setVisibility(View.GONE);
			expandCollapse.setImageResource(R.drawable.expander_ic_minimized);
		}
		else{
			if(isGraphDataAvailable) {
				myWebView.setVisibility(View.VISIBLE);
			}
			proseView.setVisibility(View.VISIBLE);
			expandCollapse.setImageResource(R.drawable.expander_ic_maximized);
		}
		expandProse = !expandProse;
	}
	
	/**
	 * Row layout: position 0 is the prose header when one is set, then one row per entry, then one
	 * "show more" row while extras are held. Example: a header, 20 entries and extras give 22
	 * rows; row 21 maps to entry index 20, which is past the end, so it becomes the "show more"
	 * row.
	 */
	private class CommunicationAdapter extends BaseAdapter {
		public static final int TYPE_SECTION_PROSE 			= 0;
		public static final int TYPE_SECTION_ENTRY 			= 1;
		public static final int TYPE_SECTION_SHOW_EXTRAS 	= 2;
		
		private View mProseView = null;
		private View mShowExtrasView = null;
		
		private ArrayList<CommunicationEntry> mEntries = null;
		private List<CommunicationEntry> mExtras = null;
		
		public CommunicationAdapter(List<CommunicationEntry> initialEntries) {
			if (initialEntries != null) {
				appendEntries(initialEntries);
			}
		}
		
		@Override
		public int getCount() {
			int ret = 0;
			if (mProseView != null) {
				ret++;
			}
			
			if (mEntries != null) {
				ret += mEntries.size();
			}
			
			if (mExtras != null) {
				ret++;
			}
			
			return ret;
		}

		/**
		 * Position 0 with no header falls through to the entry lookup. The "show more" row returns
		 * null.
		 */
		@Override
		public Object getItem(int position) {
			Object obj = null;
			
			switch (position) {
				case TYPE_SECTION_PROSE:
					if (mProseView != null) {
						obj = mProseView;
						break;
					}
				
				default:
					int entryIndex = position - getEntryOffset();
					if (mEntries != null && entryIndex < mEntries.size()) {
						obj = mEntries.get(entryIndex);
						break;
					}
			}
			
			return obj;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids can't tell rows apart.
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Uses the same fall-through as getItem. A position past the last entry becomes "show
			// more" only while extras are held; otherwise it is treated as an entry.
			switch (position) {
				case TYPE_SECTION_PROSE:
					if (mProseView != null) {
						return TYPE_SECTION_PROSE;
					}
				
				default:
					if ( (mExtras != null) &&
						 ((mEntries == null) || ((position - getEntryOffset()) >= mEntries.size())) ) {
						 
						return TYPE_SECTION_SHOW_EXTRAS;
					}
						
					return TYPE_SECTION_ENTRY;
			}
		}
		
		@Override
		public int getViewTypeCount() {
			// Must match the three TYPE_SECTION constants so the list recycles convertViews only
			// between rows of the same type.
			return 3;
		}

		/**
		 * The first call copies the list into an ArrayList; later calls append to it, so entries
		 * keep arrival order.
		 */
		public void appendEntries(List<CommunicationEntry> newEntries) {
			if (mEntries == null) {
				mEntries = new ArrayList<EmailActivity.CommunicationEntry>(newEntries);
			}
			else {
				mEntries.addAll(newEntries);
			}
			
			this.notifyDataSetChanged();
		}
		
		/**
		 * Null or empty extras are ignored, so no "show more" row appears, and a previously held
		 * extras list is not replaced.
		 */
		public void setExtras(List<CommunicationEntry> extras) {
			if ((extras != null) && (extras.size() > 0)) {
				mExtras = extras;
				this.notifyDataSetChanged();
			}
		}
		
		public void setProse(View proseView) {
			mProseView = proseView;
			this.notifyDataSetChanged();
		}
		
		/**
		 * Entries are cleared in place, so the ArrayList is reused when appendEntries is next
		 * called.
		 */
		public void clearAll() {
			mProseView = null;
			mExtras = null;
			
			if (mEntries != null) {
				mEntries.clear();
			}
			
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = null;
			
			switch (getItemViewType(position)) {
				case TYPE_SECTION_PROSE:
					// Uses the activity's mProseSection, which is the view displayProse passed to
					// setProse.
					ret = mProseSection;
					break;
					
				case TYPE_SECTION_ENTRY:
					ret = getEntryView(position - getEntryOffset(), convertView, parent);
					break;
					
				case TYPE_SECTION_SHOW_EXTRAS:
					ret = getShowExtrasView(parent);
					break;
			}
			
			return ret;
		}
		
		/**
		 * Number of rows before the first entry: 1 with a header, 0 without.
		 */
		private int getEntryOffset() {
			int ret = 0;
			if (mProseView != null) {
				ret++;
			}
			
			return ret;
		}
		
		private View getEntryView(int entryIndex, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// The click listener is attached only when a row is inflated. Recycled rows keep it,
			// and it reads the entry from the tag set on each bind, so it always acts on the row's
			// current entry.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.communication_entry_row, parent, false);
				view.setOnClickListener(new OnClickListener() {
					

					@Override
					public void onClick(View v) {
						CommunicationEntry entry = (CommunicationEntry)v.getTag();
						if(entry!=null) {
							switch(entry.getType()) {
							case EMAIL:
								if(entry.getGuid()!=null) {
									Intent i = new Intent(EmailActivity.this, EmailDrillDownActivity.class);
									Uri emailDrillDownUri = Uri.parse("email://" + EmailActivity.this.contactGUID + "/" + entry.getGuid());
									i.setData(emailDrillDownUri);
									startActivity(i);
								}
								break;
							default:
								break;
							}
						}
					}
				});
			}
			
			CommunicationEntry entry = mEntries.get(entryIndex);
			
			ImageView image = (ImageView)view.findViewById(R.id.communication_entry_icon);
			if (image != null) {
				switch (entry.getType()) {
				case EMAIL:
					image.setImageResource(R.drawable.history_icon_email);
					break;
				case GMAIL:
					image.setImageResource(R.drawable.history_icon_gmail);
					break;
				case SMS:
					image.setImageResource(R.drawable.history_icon_sms);
					break;
				case CALL:
					image.setImageResource(R.drawable.history_icon_call);
					break;
				case CALL_INCOMING:
					image.setImageResource(R.drawable.history_icon_call_incoming);
					break;
				case CALL_OUTGOING:
					image.setImageResource(R.drawable.history_icon_call_outgoing);
					break;
				case CALL_MISSED:
					image.setImageResource(R.drawable.history_icon_call_missed);
					break;
				}
			}
			
			TextView textView = (TextView)view.findViewById(R.id.communication_entry_row_name);
			if (textView != null) {
				textView.setText(entry.getName());
			}
			
			textView = (TextView)view.findViewById(R.id.communication_entry_row_summary);
			if (textView != null) {
				textView.setText(entry.getSummary());
			}
			
			textView = (TextView)view.findViewById(R.id.communication_entry_row_date);
			if (textView != null) {
				// "d MMM" gives day and short month without the year, e.g. "5 Mar".
				SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
				textView.setText(sdf.format(entry.getDate()));
			}
			
			view.setTag(entry);
			
			return view;
		}
		
		/**
		 * The row is inflated once and reused; the click listener reads mExtras when clicked, not
		 * when bound.
		 */
		private View getShowExtrasView(ViewGroup parent) {
			if (mShowExtrasView == null) {
				mShowExtrasView = getLayoutInflater().inflate(R.layout.communication_entry_row_show_more, parent, false);
				
				View showExtrasButton = mShowExtrasView.findViewById(R.id.communication_entry_row_show_more_button);
				showExtrasButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clear the extras reference and append them to the list.
						if (mExtras != null) {
							List<CommunicationEntry> extras = mExtras;
							// Nulling the extras before appending removes the "show more" row from
							// getCount, so the list gains the extras in its place.
							mExtras = null;
							appendEntries(extras);
						}
					}
				});
			}
			
			return mShowExtrasView;
		}
	}
}
