/*
 * Displays one contact in a tabbed screen. onCreate queries the intent's data URI, builds a
 * contact from the cursor, fills the header (name, title, rank badge) and the photo, then adds
 * four tabs, each launching its own activity with the contact's URI or guid. One content observer
 * is registered with the local data helper and, when the contact exists in the cloud cache, with
 * the cloud contact as well. On any change it requeries the URI and rebuilds only the header. Rank
 * badges come from a static guid-to-drawable map shared by every instance, rebuilt when it is
 * empty or more than one minute old. onDestroy unregisters the observer and drops the contact
 * references.
 */
package com.elterix.contacts.android.activities;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.feed.EmailActivity;
import com.elterix.contacts.android.activities.updates.UpdatesMainActivity;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.LocalDataHelper;
import com.elterix.contacts.android.service.ElterixCloudContact;
import com.elterix.contacts.android.util.UIUtils;
import com.elterix.contacts.android.util.ElterixCloudPooledImageLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ElterixContactView extends TabActivity {

    /**
     * Intent extra naming the tab to open first. Only the four tag constants below are honoured,
     * and any other value falls back to the Details tab.
     */
    public static final String TAB_VIEW_KEY = "TAB_VIEW_KEY";
    public static final String TAB_VIEW_COMMON = "TAB_VIEW_COMMON";
    public static final String TAB_VIEW_DETAILS = "TAB_VIEW_DETAILS";
    public static final String TAB_VIEW_SOCIAL = "TAB_VIEW_SOCIAL";
    public static final String TAB_VIEW_HISTORY = "TAB_VIEW_HISTORY";

	private ContactDTO mContact;
	private ElterixCloudContact mCloudContact;
    List<ActionItem> allActionItem = new ArrayList<ActionItem>(3);
    private Resources res;
    private QuickAction mQuickAction;
	public ElterixCloudPooledImageLoader imageLoader;
    private Handler mHandler = new Handler();
    private Cursor mCursor = null;
    private Uri mCurrentUri = null;
    public static long CONTACT_ID;
    private MyContentObserver mContentObserver;
    /**
     * Read from the extras in onCreate and consumed by selectTab once all tabs exist.
     */
    private String _initialTabKey = null;

    

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elterix_contact_view_tab);
		imageLoader = ElterixCloudPooledImageLoader.getInstance(this);
		Uri uri = getIntent().getData();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			_initialTabKey = extras.getString(TAB_VIEW_KEY);
		}
		if (uri != null) {
			// managedQuery ties the cursor to the activity lifecycle. The URI is kept in
			// mCurrentUri so the observer can run the same query again.
			mCursor = managedQuery(uri, null, null, null, null);
            mCurrentUri = uri;
            if (mCursor != null) {
            	mContact = ContactDTO.fromCursor(mCursor);
            	if (mContact != null) {
                	mCloudContact = Elterix.sSyncController.getElterixCloudContactFromCache(mContact.getGuid());
            		Log.i("Elterix", "Viewing contact: "+mContact.getGuid());
            	}
            }
		}
        // With no URI or a null cursor the activity finishes before building any UI.
        // mContentObserver then stays null, so onDestroy skips unregistering.
        if (mCursor==null) {
            finish();
        }
        else {
            res = getResources();
	        	        	
	        showAllData();

	        // quickaction
	        View layout = findViewById(R.id.contact_image_layout);
	        
	        layout.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// A fresh QuickAction is built on every tap from the current mContact, so it
					// reflects header refreshes. It is shown only when it has at least one action,
					// and onPause dismisses it.
					mQuickAction = new QuickAction(getApplication(), v, mContact);
                    if (mQuickAction.getNumActions()>0) {
                        mQuickAction.show();
                    }
				}
			});
	        
	        // The observer is bound to mHandler, which is created on the UI thread, so onChange
	        // runs there and may touch views.
	        mContentObserver = new MyContentObserver(mHandler);
            if (mCloudContact != null) {
                mCloudContact.registerContentObserver(mContentObserver);
            }
            LocalDataHelper.registerContentObserver(this, mContentObserver);
        }        
	}

    @Override
    protected void onResume() {
        super.onResume();
        // When an app-state change notification is pending or the state is not NORMAL, the user is
        // sent to the welcome screen and this screen closes.
        if (Elterix.getAppStateChangedNotification() == true || (!Elterix.getAppState().equals(Elterix.APPSTATE.NORMAL))) {
            UIUtils.redirectToWelcomeActivity(this);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mQuickAction != null) {
            mQuickAction.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mContentObserver is non-null only when onCreate got past the cursor check, which is also
        // the only path that registered it.
        if (mContentObserver != null) {
            LocalDataHelper.unregisterContentObserver(this, mContentObserver);
            if (mCloudContact != null) {
                mCloudContact.unregisterContentObserver(mContentObserver);
            }
        }
        mContact = null;
        mCloudContact = null;
    }

    private void showAllData() {

    	// Order matters: the header and image read mContact, and the tab setup comes last because
    	// it selects the initial tab.
    	constructScreenHeader();
        constructContactImage();
        initializeForTabUI();
    }

	private void constructScreenHeader() {
        // When a getter returns null, the view keeps whatever text the layout gives it.
        if (getName() != null) {
            TextView nameView = (TextView)findViewById(R.id.contact_name);
            nameView.setText(getName());
        }
        if (getContactTitle() != null) {
            TextView titleView = (TextView)findViewById(R.id.contact_title);
            titleView.setText(getContactTitle());
        }
        initializeRankBadge();
	}

    /**
     * Cache window of 60 * 1000 = 60000 ms.
     */
    private static final int TIME_TO_CACHE_TOP_CONTACTS = 60 * 1000; //milliseconds - cache for 1 min
    /**
     * Static, so one ranking serves every instance of this screen until the window expires.
     */
    private final static Map<String, Integer> sGuidToBadgeResourceMap = new HashMap<String, Integer>();
    private static long sGuidToBadgeResourceMapLastUpdated = -1;
    private static void ensureGuidToBadgeResourceUpToDate(Context context) {
        Calendar c = Calendar.getInstance();
        long currentTime = c.getTimeInMillis();
        // Rebuilds when the map is empty or stale. For example, last update at 1,000,000 ms and
        // now 1,061,000 ms gives 61000 > 60000, so it rebuilds. A map left empty after a rebuild
        // forces another rebuild on the next call.
        if ((sGuidToBadgeResourceMap.size() == 0) || (currentTime - sGuidToBadgeResourceMapLastUpdated) > TIME_TO_CACHE_TOP_CONTACTS) {

            sGuidToBadgeResourceMap.clear();

            Cursor c1 = LocalDataHelper.searchContactData(
                                context,
                                 new String[] {"guid"},
                                 null,
                                 "40",
                                 null);
            if(c1 != null) {
                try {
                    c1.moveToFirst();
                    String guid;
                    int i = 0;
                    while(!c1.isAfterLast()) {
                        guid = LocalDataHelper.getContactGuidFromCursor(c1);
                        // Ranking follows row order: rows 0–9 get the top-10 badge and every later
                        // row gets the top-40 badge.
                        if (i < 10) {
                            sGuidToBadgeResourceMap.put(guid, R.drawable.bizcard_rank_top10);
                        }
                        else { // we have 10 <= i < 40
                            sGuidToBadgeResourceMap.put(guid, R.drawable.bizcard_rank_top40);
                        }
                        i++;
                        c1.moveToNext(); // Iterate
                    }
                } catch(Exception e) {
                    // Any failure during iteration empties the map, so no partial ranking
                    // survives. The "me" entry below is still added.
                    sGuidToBadgeResourceMap.clear();
                } finally {
                    c1.close();
                }
            }

            // Put after the ranking, so the user's own guid shows the "me" badge even if it also
            // ranked.
            ContactDTO me = LocalDataHelper.getMeContact(context);
            if (me!=null && me.getGuid()!=null) {
                sGuidToBadgeResourceMap.put(me.getGuid(), R.drawable.bizcard_rank_me);
            }
            // The timestamp is set even when the query returned null, so no retry happens inside
            // the window unless the map is empty.
            sGuidToBadgeResourceMapLastUpdated = currentTime;
        }

    }

    private static int getBadgeResourceForGuid(String guid, Context context) {
        // -1 means no badge. initializeRankBadge then leaves the badge view as the layout defines
        // it.
        int result = -1;
        ensureGuidToBadgeResourceUpToDate(context);
        if (sGuidToBadgeResourceMap.containsKey(guid)) {
            result = sGuidToBadgeResourceMap.get(guid);
        }
        return result;
    }

    private void initializeRankBadge() {
        int resourceId = getBadgeResourceForGuid(mContact.getGuid(), this);
        if (resourceId != -1) {
            ImageView badge = (ImageView)findViewById(R.id.contact_rank_badge);
            if (badge != null) {
                badge.setImageResource(resourceId);
                badge.setVisibility(ImageView.VISIBLE);
            }
        }
    }

	private void constructContactImage() {
		 ImageView imgView = (ImageView)findViewById(R.id.contact_image);
		 // The photo is looked up by the contact's guid.
		 imageLoader.displayImageByContactId(getContactID(), imgView, true, false);
	}
	
	public String getName() {
		return mContact.getName();
	}
	
	/**
	 * Each email entry is a map whose "smtp" key holds the address. An index at or past the list
	 * size returns null.
	 */
	public String getEmail(int index) {
		
		List<?> allEmails = mContact.getEmails();
		String s = null;
		if (allEmails.size() > index) {
			
			@SuppressWarnings("unchecked")
            HashMap<String, String> oneEmail = (HashMap<String, String>) allEmails.get(index);
			String theEmailStr = oneEmail.get("smtp");
			Log.d("Test", theEmailStr);
			
			s = oneEmail.get("smtp");
		}
		
		return s;
	}
	
	public String getPhoto() {
		return mContact.getGuid() + ".png";
		
	}
	
	public String getContactTitle() {
		return mContact.getTitle();
	}	

	/**
	 * The whole response body is buffered in memory and a stream over that buffer is returned. Any
	 * exception prints a trace and returns null, so callers must handle null.
	 */
	public static InputStream getInputStreamFromUrl(String url) {
	    InputStream content = null;
	    try {
	        HttpGet httpGet = new HttpGet(url);
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpResponse response = httpclient.execute(httpGet);
	        HttpEntity entity = response.getEntity();
	        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
	        content = bufHttpEntity.getContent();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return content;
	}
	
	private String getContactID() {
		return mContact.getGuid();
	}	
		
	private void initializeForTabUI() {
		// Clears existing tab indicators before the four tabs are added.
		getTabWidget().removeAllViews();
		TabHost tabHost = getTabHost();	// The activity TabHost
		TabHost.TabSpec spec;	// Reusable TabSpec for each tab
		Intent intent;	// Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab 

        // Details
		intent = new Intent().setClass(this, RelationshipHistoryActivity.class);
        // The Details tab receives the contact URI, while the other three receive the guid (and
        // the name, for Social and History) as extras.
        intent.setData(mCurrentUri);

		spec = tabHost.newTabSpec(TAB_VIEW_DETAILS).setIndicator("Details", res.getDrawable(R.layout.ic_tab)).setContent(intent);	
		tabHost.addTab(spec);
		
		// Social
		intent = new Intent().setClass(getApplicationContext(), UpdatesMainActivity.class);
		intent.putExtra(UpdatesMainActivity.GUID_KEY, getContactID());
        intent.putExtra(UpdatesMainActivity.NAME_KEY, getName());
		spec = tabHost.newTabSpec(TAB_VIEW_SOCIAL).setIndicator("Social", res.getDrawable(R.layout.ic_tab_social)).setContent(intent);
		tabHost.addTab(spec);


		// History 
		intent = new Intent().setClass(getApplicationContext(), EmailActivity.class);
		intent.putExtra(EmailActivity.GUID_KEY,getContactID());
        intent.putExtra(EmailActivity.NAME_KEY, getName());
		spec = tabHost.newTabSpec(TAB_VIEW_HISTORY).setIndicator("History", res.getDrawable(R.layout.ic_tab_history)).setContent(intent);
		tabHost.addTab(spec);
		
		// Common
		intent = new Intent().setClass(getApplicationContext(), NetworkActivity.class);
		intent.putExtra(NetworkActivity.GUID_KEY, getContactID());
		spec = tabHost.newTabSpec(TAB_VIEW_COMMON).setIndicator("Common", res.getDrawable(R.layout.ic_tab_network)).setContent(intent);
		tabHost.addTab(spec);
		
        // Must run after every addTab, because selecting by tag only finds tags that have already
        // been added.
        selectTab(_initialTabKey);
	}

    private void selectTab(String tabKey) {
        // Whitelist of the four known tags; null or any other key selects Details.
        if (tabKey!=null && (
             tabKey.equals(TAB_VIEW_COMMON) ||
             tabKey.equals(TAB_VIEW_SOCIAL) ||
             tabKey.equals(TAB_VIEW_DETAILS) ||
             tabKey.equals(TAB_VIEW_HISTORY))) {
            getTabHost().setCurrentTabByTag(tabKey);
        } else {
            getTabHost().setCurrentTabByTag(TAB_VIEW_DETAILS); //Details tab should be the default
        }
    }

    class MyContentObserver extends ContentObserver {
        Handler currentHandler;

        public MyContentObserver(Handler h) {
            super(h);
            currentHandler = h;
        }

        /**
         * Returning true also reports changes this process triggers itself.
         */
        public boolean deliverSelfNotifications() {
            return true;
        }

        public void onChange(boolean selfChange) {
            // A null mCursor means creation found no contact, so no requery is attempted. The
            // previous cursor is closed first; mContact was already copied out of it.
            if (mCursor != null) {
                stopManagingCursor(mCursor);
                mCursor.close();
                // The new cursor replaces the closed one, and only the header is rebuilt. The tabs
                // and photo keep the data they were created with.
                mCursor = managedQuery(mCurrentUri, null, null, null, null);
                if (mCursor != null) {
                    mContact = ContactDTO.fromCursor(mCursor);
                    constructScreenHeader();
                    // Tells other activities that contact data changed after the header refresh.
                    Elterix.dispatchNotificatonForInterActivityObserver(true);
                }
            }
        }
    }

}
