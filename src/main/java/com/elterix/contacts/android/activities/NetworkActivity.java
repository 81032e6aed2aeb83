/*
 * Lists the contacts a given contact is frequently emailed with. onCreate reads the contact's guid
 * from the intent and starts DownloadNetworkTask, which asks SyncController for up to 50 related
 * contacts, loads those guids from local storage and copies the rows into a new cursor in the
 * server's order. onPostExecute then shows the list or a status message in the title label. Only
 * one task is kept at a time, since starting one cancels the previous, and the refresh item
 * restarts it with a forced server lookup. Tapping a row opens the contact view for that row's
 * guid.
 */
package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.provider.ContactSearchProvider;
import com.elterix.contacts.android.provider.LocalDataHelper;
import com.elterix.contacts.android.service.RequestStatus;
import com.elterix.contacts.android.service.SyncController;
import com.elterix.contacts.android.service.ElterixCloudNetwork;
import com.elterix.contacts.android.util.AsyncTaskResultHolder;
import com.elterix.contacts.android.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetworkActivity extends Activity {
    /**
     * Intent extra key under which the contact guid is passed to this activity.
     */
    public static String GUID_KEY;

    private TextView label;
    private ProgressBar messageLoadingDialog;

    private String mGuid;
    private ListView mNetworkList;
    private EfficientContactAdapter mContactAdapter;
    private DownloadNetworkTask mDownloadTask = null;
    /**
     * Created with the activity, so it is bound to the UI thread; it is handed to the adapter.
     */
    private Handler mHandler = new Handler();

    String[] from = new String[]{"icon", "name", "title", "email"};

    /**
     * View ids the adapter fills for each row.
     */
    int[] to = new int[]{R.id.image, R.id.text, R.id.title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.networklayout);
        
        Intent intent = getIntent();

        this.label = (TextView) this.findViewById(R.id.network_title);
        this.messageLoadingDialog = (ProgressBar) NetworkActivity.this.findViewById(R.id
                .network_progressbar);
        this.mNetworkList = (ListView) NetworkActivity.this.findViewById(R.id.networklist);

        this.mGuid = intent.getStringExtra(GUID_KEY);
       
        // The first load passes false; only the refresh item passes true to force a server lookup.
        startDownloadingContact(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Cancel any asynchronous tasks
        if (this.isFinishing()) {
            if (this.mDownloadTask != null) {
                this.mDownloadTask.cancel(true);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.mDownloadTask != null) {
            this.mDownloadTask.cancel(true);
        }
        // Lets the adapter close what it holds, then detaches it from the list.
        if (this.mContactAdapter != null) {
            this.mContactAdapter.onClose();
        }
        this.mNetworkList.setAdapter(null);
    }
    
    private void displayNetworkForContact(Cursor cursor) {
        if (cursor != null) {
            this.mContactAdapter =
                    new EfficientContactAdapter(this, mHandler, R.layout.result, cursor, to,
                            false);

            this.mNetworkList.setAdapter(mContactAdapter);

            // Clicking a result opens the contact view
            this.mNetworkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each row's tag holds its ViewHolder, whose guid becomes the last path
                    // segment of the contact URI.
                    EfficientContactAdapter.ViewHolder viewHolder =
                            (EfficientContactAdapter.ViewHolder) view.getTag();
                    Uri data =
                            Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, viewHolder.guid);
                    Intent viewContactIntent =
                            new Intent(NetworkActivity.this, ElterixContactView.class);
                    viewContactIntent.setData(data);
                    startActivity(viewContactIntent);
                }
            });
        }
    }

    /**
     * Cancels the running task and drops the reference, so a new task can take its place.
     */
    private void cancelDownload() {
        if (this.mDownloadTask != null) {
            this.mDownloadTask.cancel(true);
            this.mDownloadTask = null;
        }
    }

    private void startDownloadingContact(boolean forceServerLookup) {
        cancelDownload();
        this.mDownloadTask = new DownloadNetworkTask();
        this.mDownloadTask.execute(forceServerLookup);
    }

    public void onContactClick(View v) {
    }

    /**
     * Reuses the shared menu but hides the update, reload and address-book groups.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        UIUtils.onCreateOptionsMenu(this, menu);

        menu.setGroupVisible(R.id.update_group, false);
        menu.setGroupVisible(R.id.reload_group, false);
        menu.setGroupVisible(R.id.native_addressbook__group, false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:

                Log.i("Elterix", "User refresh network");

                // Restarts the download with a forced server lookup, cancelling any download in
                // progress.
                startDownloadingContact(true);
                break;

            default:
                // Other items go to the shared handler; true is returned either way.
                UIUtils.onOptionsItemSelected(this, item);
        }
        return true;
    }

    /**
     * Download the network for the contact
     */
    private class DownloadNetworkTask extends
            AsyncTask<Boolean, RequestStatus, AsyncTaskResultHolder<Cursor>> {

        @Override
        protected AsyncTaskResultHolder<Cursor> doInBackground(Boolean... paramsBoolean) {
           // status is filled in by the controller, and the local lookup below runs only if it
           // reports success and a network came back.
           SyncController syncController = SyncController.initInstance((Elterix)getApplication());
            RequestStatus status = new RequestStatus();
            ElterixCloudNetwork network =
                    syncController.fetchNetworkForContact(mGuid, paramsBoolean[0], 50, status);
            Cursor singleCursor = null;
            if (status.isSuccessful() && network != null) {
                // Guids are gathered in the order the server returned them.
                List<String> guids = new ArrayList<String>();
                for (ElterixCloudNetwork.ContactNetwork relatedContact : network.getAllNetworks()) {
                    guids.add(relatedContact.guid);
                }
                Cursor searchCursor = null;
                try {
                    searchCursor = LocalDataHelper.getContactListByIds(null, guids);
                    if (searchCursor != null) {

                        //Store the guid to position with in the cursor in a hash map
                        //It will be used to ensure results from the server are ordered 
                        //based on the score
                        HashMap<String, Integer> guidPositionPair =
                                new HashMap<String, Integer>();
                        // Maps each local row's guid to its cursor position; rows without a guid
                        // cannot be matched and are left out.
                        for(searchCursor.moveToFirst(); !searchCursor.isAfterLast(); searchCursor.moveToNext())
                        {
                            String guid = LocalDataHelper.getContactGuidFromCursor(searchCursor);
                            if (guid != null)
                            {
                                guidPositionPair.put(guid, searchCursor.getPosition());
                            }
                        }
                
                        MatrixCursor tempCursor = new MatrixCursor(searchCursor.getColumnNames());
                        // Walks the server's guids in order and copies each matching local row, so
                        // the output follows the server's order; j counts copied rows and ends the
                        // loop once it reaches the local row count. Example: server order C, A, B
                        // with local rows A, B, C gives rows C, A, B, and a guid with no local row
                        // is skipped.
                        for (int i = 0, j = 0; i < guids.size() && j < searchCursor.getCount(); i++) {

                            String guid;
                            guid = guids.get(i);
                            
                            if (guidPositionPair.containsKey(guid)){
                                int pos = guidPositionPair.get(guid);
                                searchCursor.moveToPosition(pos);
                                LocalDataHelper.createCursorFromContactList(tempCursor, searchCursor);
                                j++;
                            }
                        }
                    
                        singleCursor = tempCursor;
                    }
                } finally {
                    if (searchCursor != null) {
                        searchCursor.close();
                    }
                } 
            }
            // The cursor is null on failure or when no network came back, but is an empty
            // MatrixCursor when none of the guids exist locally, which onPostExecute shows as an
            // empty list under the usual title.
            return new AsyncTaskResultHolder<Cursor>(status, singleCursor);
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress bar and a loading title, both replaced in onPostExecute.
            NetworkActivity.this.messageLoadingDialog.setVisibility(View.VISIBLE);
            NetworkActivity.this.label.setText("Loading ...");
        }

        @Override
        protected void onPostExecute(AsyncTaskResultHolder<Cursor> holder) {
            RequestStatus status = holder.getRequestStatus();
            NetworkActivity.this.messageLoadingDialog.setVisibility(View.GONE);
            // Success with a null payload is shown as the no-contacts message.
            if (status.isSuccessful()) {

                // Did we get contacts remotely?
                Cursor cursor = holder.getPayload();
                if (cursor != null) {
                    NetworkActivity.this.label.setText(R.string.frequently_emailed_with);
                    displayNetworkForContact(cursor);

                } else {

                    // No contacts found. Show appropriate message
                    NetworkActivity.this.label.setText(R.string.no_network_contacts);
                }

            } else {

                // Populate the main screen with info on the error condition
                String errorString = UIUtils.handleSyncError(NetworkActivity.this, status, false);
                NetworkActivity.this.label.setText(errorString);
            }
        }
    }
}
