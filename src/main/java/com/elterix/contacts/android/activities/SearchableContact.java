/*
 * Shows a searchable contact list whose rows are loaded in pages of 200 by a background task that
 * calls LocalDataHelper.searchAndManageContactData with the search box text and a row limit. The
 * adapters nest as EfficientContactAdapter inside LazyLoadCursorAdapter inside
 * InsertableAdapterExtender. The lazy layer appends a loading row that, when drawn, asks for one
 * more page, and the outer layer adds group header rows that are shown only while the box is
 * empty. Each edit in the box runs the contact adapter's filter, and each finished load swaps in
 * the new cursor. mPrevCount, shared by the text watcher, the loader and the loading row, decides
 * whether another page is worth asking for.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.ContactSearchProvider;
import com.elterix.contacts.android.provider.LocalDataHelper;
import com.elterix.contacts.android.util.AdapterWrapper;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.FormatUtils;
import com.elterix.contacts.android.util.InsertableAdapterExtender;
import com.elterix.contacts.android.util.SyncResultReceiver;
import com.elterix.contacts.android.util.UIUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also acts as a SyncResultReceiver.Receiver, although results it receives are ignored.
 */
public class SearchableContact extends Activity implements SyncResultReceiver.Receiver {

    private ListView mListView;
    /**
     * Innermost adapter; it holds the cursor and supplies the Filter used by the text watcher.
     */
    private EfficientContactAdapter mContactAdapter;
    private LazyLoadCursorAdapter mLazyLoadCursorAdapter;
    /**
     * Outermost adapter and the one set on the list, so list positions include the inserted header
     * rows.
     */
    private InsertableAdapterExtender mListAdapter;
    String[] from = new String[] { "icon", "name", "title", "email", "phone" };
    /**
     * View ids handed to EfficientContactAdapter, which is built with a null column list.
     */
    int[] to = new int[] {R.id.image, R.id.text, R.id.title};
    /**
     * Taken from the contact adapter in showResults, which every handleIntent path calls from
     * onCreate before onResume adds the text watcher that uses it.
     */
    private Filter mFilter;
    
    private final ContactSearchFilterListener mFilterListener;
    /**
     * Row count of the last cursor that filled a whole number of pages. It is 0 after a reset and
     * is the base for the next limit, e.g. 200 gives 400.
     */
    private int mPrevCount;
    private QuickAction mQuickAction;
    private Handler mHandler;
    
    /**
     * -1 means no saved position; saveListPosition sets it and restoreListPosition consumes it
     * once.
     */
    private int mSavedItemPosition;
    private int mSavedItemTop;
    private EditText searchText;

    private LinearLayout noResultLinearLayout;
    private TextView noResultTextView;
    /**
     * Page size: both the first load's limit and the step added for each further page.
     */
    private static final int sNumPerLoad = 200;

    private ContactOnItemClickListener mClickListener;

	private SearchTextWatcher mSearchTextWatcher;

	/** Set in onDestroy, so that a load finishing afterwards closes its cursor. */
	private boolean mDestroyed = false;

    public SearchableContact() {
        mFilterListener = new ContactSearchFilterListener();
        mHandler = new Handler();
        mPrevCount = 0;
        mSavedItemPosition = -1;
        mSavedItemTop = 0;
        mSearchTextWatcher = new SearchTextWatcher();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_tab);
        searchText = (EditText) findViewById(R.id.editTextSearch);
        searchText.setVisibility(View.VISIBLE);
        noResultTextView = (TextView) findViewById(R.id.no_result);
        mListView = (ListView) findViewById(R.id.list);
        noResultLinearLayout = (LinearLayout) findViewById(R.id.no_result_section);
        
        mSyncResultReceiver = new SyncResultReceiver(mHandler);
        mSyncResultReceiver.setReceiver(this);

        mClickListener = new ContactOnItemClickListener(this);

        // Typed keys with no other handler start a local search.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        
        mContactAdapter = new EfficientContactAdapter(this, mHandler, R.layout.result, null, to, true);
        mLazyLoadCursorAdapter = new LazyLoadCursorAdapter(mContactAdapter);
        mListAdapter = new InsertableAdapterExtender(mLazyLoadCursorAdapter);
        // Needs mListAdapter to exist, so it must follow the adapter chain built above.
        addGroupHeaders();
        
        handleIntent(getIntent());
    }
    
    /**
     * Inserts four header rows. Each position is the number passed to the header string plus the
     * headers already before it, e.g. 10 + 1 = 11, 40 + 2 = 42 and 100 + 3 = 103, so 10, 30 and 60
     * contact rows sit between them.
     */
    private void addGroupHeaders()
    {
        LayoutInflater inflater = getLayoutInflater();
        View groupHeaderView =
            inflater.inflate(R.layout.contact_row_group_header, mListView, false);
        TextView text = (TextView) groupHeaderView.findViewById(R.id.text);
        if (null != text)
        {
            text.setText(getString(R.string.contact_group_header, 10));
        }
        
        mListAdapter.insertView(0, groupHeaderView);
        
        groupHeaderView =
            inflater.inflate(R.layout.contact_row_group_header, mListView, false);
        text = (TextView) groupHeaderView.findViewById(R.id.text);
        if (null != text)
        {
            text.setText(getString(R.string.contact_group_header, 40));
        }
        
        mListAdapter.insertView(11, groupHeaderView);
        
        groupHeaderView =
            inflater.inflate(R.layout.contact_row_group_header, mListView, false);
        text = (TextView) groupHeaderView.findViewById(R.id.text);
        if (null != text)
        {
            text.setText(getString(R.string.contact_group_header, 100));
        }
        
        mListAdapter.insertView(42, groupHeaderView);
        
        groupHeaderView =
            inflater.inflate(R.layout.contact_row_group_header, mListView, false);
        text = (TextView) groupHeaderView.findViewById(R.id.text);
        if (null != text)
        {
            text.setText(getString(R.string.contact_group_header_everyone_else));
        }
        
        mListAdapter.insertView(103, groupHeaderView);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Sends the user to the welcome screen and finishes when the app state was flagged as
        // changed or is not NORMAL.
        if (Elterix.getAppStateChangedNotification() || !Elterix.getAppState().equals(Elterix.APPSTATE.NORMAL)){
        	UIUtils.redirectToWelcomeActivity(this);
    		finish();
        }
        if (Elterix.getIsDebug()){
   		 Log.i("Elterix","on resume is called");
       }
        // Added here and removed in onPause, so handleIntent's setText during onCreate does not
        // start a filter on top of showResults' own load.
        searchText.addTextChangedListener(mSearchTextWatcher);
        restoreListPosition();
        System.gc();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        if (mQuickAction != null) {
            mQuickAction.dismiss();
        }
        searchText.removeTextChangedListener(mSearchTextWatcher);
        System.gc();
    }

    @Override
    protected void onDestroy() {
        // Set first; onPostExecute checks it on the main thread and closes any cursor that arrives
        // later.
        mDestroyed = true;
        if (mContactAdapter != null) {
            // Detaches the cursor from the adapter before the list drops the adapter.
            mContactAdapter.changeCursor(null);
            mContactAdapter.onClose();
        }

        if (mListView != null) {
            mListView.setAdapter(null);
        }
        mClickListener = null;
        super.onDestroy();
        System.gc();
    }
    
    /**
     * VIEW opens the detail screen for the intent's data and then loads the default list. SEARCH
     * copies the query into the box with the caret at its end and loads it, and any other action
     * loads the default list.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Handle a clicked search result
            Uri uri = intent.getData();
            contactClicked(0, uri);
            showResults(null);
        }
        else
        {
        	Log.i("Elterix","Handle intent called");
	        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	            String query = intent.getStringExtra(SearchManager.QUERY);
	            if (query != null && query.length() > 0){
		            searchText.setText(query);
		            searchText.setSelection(query.length());
	            }
	            updateGroupHeaderVisibility(); // set once before query text change causes it
	            showResults(query);
	        } else {
	            showResults(null);
	        }
        
	        // hide the soft keyboard
	        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        // Hides the soft keyboard for every action except VIEW.
	        mgr.hideSoftInputFromWindow(searchText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	
		}
    }

    /**
     * Headers number rows by rank in the full list, so they are included only when the box is
     * empty or null.
     */
    private void updateGroupHeaderVisibility()
    {
        Editable text = searchText.getText();
        mListAdapter.setIncludeInsertedItems(
                null == text || 0 == text.length());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean value = UIUtils.onCreateOptionsMenu(this,menu);
        // The shared menu's refresh group is hidden on this screen.
        menu.setGroupVisible(R.id.refresh_group, false);
        return value;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return UIUtils.onOptionsItemSelected(this, item);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
    
    /**
     * The load reads its query from the search box in onPreExecute, so callers must fill the box
     * first, as handleIntent does for SEARCH.
     */
    private void showResults(String query) {        
        // A new search starts counting pages from zero, so a first result of exactly 200 rows
        // counts as a full page.
        mPrevCount = 0;
        searchText.setHint(getString(R.string.search_in_progress));
        mFilter = mContactAdapter.getFilter();
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(mClickListener);
        // The first page asks for at most 200 rows.
        new LoadCursorAsyncTask().execute(sNumPerLoad);
    }
    
    /**
     * Main-thread end of every load. It restores the count hint, hands the cursor and the current
     * box text to the adapter, and decides whether the loading row stays.
     */
    public void onCursorLoadResult(Cursor cursor) {
        String searchBoxHint = String.format(getString(R.string.search_contact_hint),
                FormatUtils.numberFormat(AppInfo.getUserContactCount()));
        searchText.setHint(searchBoxHint);
        
        if (null != cursor) {
            mContactAdapter.changeSearchQuery(getCurrentQuery());
            mContactAdapter.changeCursor(cursor);
            // The list may still be hidden behind an earlier search's no-results message.
            flipResultPane(true);
            int newCount = cursor.getCount();        
            // More rows may exist only when the count grew and fills whole pages. With mPrevCount
            // 0, 200 rows keeps loading and sets it to 200, a later 400 keeps loading, and 350
            // stops. A repeat of 200 also stops, which ends the loads when the total is an exact
            // multiple of 200.
            if (newCount != mPrevCount && 0 == (newCount % sNumPerLoad)) {
            	if (Elterix.getIsDebug()){
           		 Log.i("Elterix","-----newCount is "+newCount+" and oldCount is "+mPrevCount);
            	}
                mLazyLoadCursorAdapter.setKeepLoading(true);
                mPrevCount = newCount;
            } else {
            	if (Elterix.getIsDebug()){
            		Log.i("Elterix","-----newCount is "+newCount+" and oldCount is "+mPrevCount);
            	}
                mLazyLoadCursorAdapter.setKeepLoading(false);
            }
        } else {
            // A null cursor is reported to the user as no results for the box text.
            flipResultPane(false);
        }
    }
    
    /**
     * The id is not used; only the URI goes to ElterixContactView.
     */
    public void contactClicked(long id, Uri data) {
        Intent viewContactIntent = new Intent(this, ElterixContactView.class);
        viewContactIntent.setData(data);
        startActivity(viewContactIntent);
    }

    /**
     * Reads the ContactDTO stored on the row's image under the R.id.SearchableContact tag key. The
     * popup is kept in mQuickAction so onPause can dismiss it, and it is shown only when it has
     * actions.
     */
    public void onContactClick(View v) {
        ImageView buttonView = (ImageView)v.findViewById(R.id.image);
        if (buttonView != null) {
            ContactDTO contact = (ContactDTO)buttonView.getTag(R.id.SearchableContact);
            mQuickAction = new QuickAction(getApplication(), v, contact);
            if (mQuickAction.getNumActions() > 0) {
                mQuickAction.show();
            }
        }
    }

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
	}
	
	private SyncResultReceiver mSyncResultReceiver;
    
    /**
     * Prefers the selected row while the list is selected; otherwise it saves the first visible
     * row and its top offset, so a partly scrolled row is restored at the same pixel offset.
     */
    private void saveListPosition() {
        mSavedItemPosition = mListView.getSelectedItemPosition();
        if (mSavedItemPosition >= 0 && mListView.isSelected()) {
            mSavedItemTop = mListView.getSelectedView().getTop();
        } else {
            mSavedItemPosition = mListView.getFirstVisiblePosition();
            if (mSavedItemPosition >= 0) {
                mSavedItemTop = 0;
                View topChild = mListView.getChildAt(0);
                if (topChild != null) {
                    mSavedItemTop = topChild.getTop();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Restores only while the saved row still exists in the current list, then clears the
        // saved values so it happens once.
        if (mSavedItemPosition >= 0 && mSavedItemPosition < mListView.getCount()) {
            mListView.setSelectionFromTop(mSavedItemPosition, mSavedItemTop);
            mSavedItemPosition = -1;
            mSavedItemTop = 0;
        }
    }
    
    /**
     * Run after each filter, so a new result set starts at the top rather than at an old offset.
     */
    private void resetListPosition() {
        mSavedItemPosition = -1;
        mSavedItemTop = 0;
        mListView.setSelectionAfterHeaderView();
    }
    
    protected String getCurrentQuery() {
        CharSequence q = searchText.getText();
        // A null box text becomes "*".
        return null == q ? "*" : q.toString();
    }
    
    private void flipResultPane(boolean hasResults) {
    	
        if (hasResults) {
            mListView.setVisibility(View.VISIBLE);
            noResultLinearLayout.setVisibility(View.GONE);

        } else {
        	noResultTextView.setText(getString(R.string.no_results, searchText.getText().toString()));
            mListView.setVisibility(View.GONE);
            noResultLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every edit resets mPrevCount and filters on the whole box text; ContactSearchFilterListener
     * handles the outcome.
     */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        	if (Elterix.getIsDebug()){
      		 Log.i("Elterix","Resetting prevCount to 0");
        	}
            mPrevCount = 0;
            mFilter.filter(searchText.getText(), mFilterListener);
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
    
    /*
     * Loads the contact cursor in the background. Started from showResults and again from the
     * adapter's getView function to load more rows.
     */
    private class LoadCursorAsyncTask extends AsyncTask<Integer, Void, Cursor> {
		/** The query, read from the search box on the main thread when the load starts. */
		private String mQuery;

		@Override
		protected void onPreExecute() {
			mQuery = getCurrentQuery();
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// After onDestroy no list shows the cursor and nothing else would close it.
			if (mDestroyed) {
				if (null != result) {
					result.close();
				}
				return;
			}
			// Only a live activity receives the cursor.
			onCursorLoadResult(result);
		}

		@Override
		protected Cursor doInBackground(Integer... arg0) {
			// The row limit travels as a string, e.g. 200 becomes "200" on the first load and
			// "400" on the next page.
			return LocalDataHelper.searchAndManageContactData(SearchableContact.this, null, mQuery, arg0[0].toString(),null);
		}
    	
    }
    
    /**
     * Runs when a filter completes. With zero rows it clears the cursor, shows the no-results pane
     * and drops the loading row. Otherwise it shows the list and turns loading on when the count
     * fills whole pages, e.g. 200 or 400. In both cases it then sets the header visibility and
     * scrolls to the top.
     */
    private class ContactSearchFilterListener implements Filter.FilterListener {
        @Override
        public void onFilterComplete(int count) {
            if (count == 0) {
                mContactAdapter.changeCursor(null);
                flipResultPane(false);
                if (Elterix.getIsDebug()){
          		 Log.i("Elterix","---- Count is 0, setting loading to false");
            	}
                mLazyLoadCursorAdapter.setKeepLoading(false);
                
            } else {
                flipResultPane(true);
                if (Elterix.getIsDebug()){
                  		 Log.i("Elterix","---- Count is not  0, setting loading to false");
                } 
              if((count % sNumPerLoad) == 0) {
                  mLazyLoadCursorAdapter.setKeepLoading(true);
                }
            }
            updateGroupHeaderVisibility();
            resetListPosition();
        }
    }
    
    /**
     * Static, holding the activity only weakly, so the listener set on the list does not keep a
     * destroyed activity reachable.
     */
    private static class ContactOnItemClickListener implements AdapterView.OnItemClickListener {
      private WeakReference<SearchableContact> mActivity;
      public ContactOnItemClickListener(SearchableContact activity) {
          mActivity = new WeakReference<SearchableContact>(activity);
      }
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          EfficientContactAdapter.ViewHolder viewHolder = (EfficientContactAdapter.ViewHolder)view.getTag();
          if (null != viewHolder) {
              // The row's ViewHolder guid is appended to the search provider's content URI to name
              // the contact.
              Uri data = Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, viewHolder.guid);
              mActivity.get().contactClicked(id, data);
          }
      }
    }
    
    /**
     * Adds one trailing loading row while more pages may exist; drawing that row starts the next
     * load.
     */
    private class LazyLoadCursorAdapter extends AdapterWrapper {
        private View pendingView = null;
        /** The load the pending row started; the row starts no other until it has finished. */
        private LoadCursorAsyncTask pendingLoad = null;
        
        /**
         * Starts true; onCursorLoadResult and the filter listener switch it on each result.
         */
        private AtomicBoolean keepLoading = new AtomicBoolean(true);

        public LazyLoadCursorAdapter(ListAdapter wrapped) {
            super(wrapped);
        }
                
        public void setKeepLoading(boolean keepLoadingIt) {
        	Log.i("Elterix","----------set keep loading to "+keepLoadingIt);
        	keepLoading.set(keepLoadingIt);
        }
        
        @Override
        public int getCount() {
            // With loading on, 200 rows report 201. An empty list reports 0, so it never shows a
            // lone loading row.
            return (keepLoading.get() && super.getCount() > 0 ?
                    super.getCount() + 1 : super.getCount());
        }
        
        @Override
        public int getItemViewType(int position) {
            int wrappedCount = getWrappedAdapter().getCount();
            // -1 is AdapterView's ignored view type, so the list does not recycle the loading row
            // into content rows or the other way round.
            return (position == wrappedCount ? -1 : super.getItemViewType(position));
        }
        
        @Override
        public int getViewTypeCount() {
            // Reserves a type for the loading row on top of the wrapped adapter's types.
            return super.getViewTypeCount() + 1;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            // The wrapped count is one past the last real row, i.e. the appended loading row.
            if (position == super.getCount() && keepLoading.get()) {
                if (null == pendingView) {
                    // Inflated once and reused; it shows only its loading section and hides the
                    // regular row.
                    pendingView = getLayoutInflater().inflate(R.layout.result, null);
                    LinearLayout showHide = (LinearLayout) pendingView.findViewById(R.id.loading_more);
                    showHide.setVisibility(View.VISIBLE);
                    showHide = (LinearLayout) pendingView.findViewById(R.id.regular_row);
                    showHide.setVisibility(View.GONE);
                }
                // Asks for one page more than the rows already loaded, e.g. 200 loaded gives a
                // limit of 400; onCursorLoadResult then swaps in the larger cursor. The row is drawn
                // again on layout passes, which must not load the same page twice.
                if (null == pendingLoad || AsyncTask.Status.FINISHED == pendingLoad.getStatus()) {
                    pendingLoad = new LoadCursorAsyncTask();
                    pendingLoad.execute(mPrevCount+sNumPerLoad);
                }
                if (convertView != null) {
                    // The shared loading row takes the tag of the recycled view passed in.
                    pendingView.setTag(convertView.getTag());
                }
                result = pendingView;
            } else {
                // Every real row is drawn by the wrapped adapters.
                result = super.getView(position, convertView, parent);
            }
            return result;
        }
    }

}
