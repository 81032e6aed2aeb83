package com.elterix.contacts.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elterix.contacts.android.activities.Elterix;

/**
 *
 * This class is used within Elterix for all broadcasting/matching/receiving
 * custom intents e.g. to be broadcast when contact data changes.
 *
 */
public class ElterixBroadCastReceiver extends BroadcastReceiver {
    /**
     * Also the only action in SYNC_ERROR_FILTER; renaming it changes what that filter matches.
     */
    public static final String SYNC_ERROR = "com.elterix.contacts.android.sync.error";
    /**
     * Add static actions for matching on this intent
     */
    public static final String SESSION_REFRESHED =
    		"com.elterix.contacts.android.contacts.session_refreshed";
    
    /**
     * These actions must match exactly between sender and receiver; they are plain strings with no
     * compile-time link.
     */
    public static final String CONTACT_PROFILE_CHANGED = "com.elterix.contacts.android.contact_profile_changed";
    public static final String CONTACT_DATA_CHANGED =
        "com.elterix.contacts.android.contact_data_changed";

    public static final String CONTACT_PICTURE_CHANGED = "com.elterix.contacts.android.contact_picture_changed";    
    
    // intent to indicate syncing failed
    public static final IntentFilter SYNC_ERROR_FILTER = 
    		new IntentFilter(SYNC_ERROR);
        
    public static final String CONTACT_VIEW = "com.elterix.contacts.android.contact_view";
    public static final String CONTACT_GUID = "guid";

  	/**
  	 * SYNC_ERROR sets the ERROR state; the charger being connected or removed schedules or
  	 * cancels the contact update. getAction() is dereferenced directly, so intents delivered
  	 * here must carry an action.
  	 */
  	@Override
  	public void onReceive(Context context, Intent intent) {

        /**
         * Handle the sync error here
         */
      	
      	if(intent.getAction().equals(SYNC_ERROR)) {
      		// Sets ERROR only; no UI is shown from here.
      		Elterix.updateAppState(Elterix.APPSTATE.ERROR);
      	} else if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) || intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
      		Elterix.handlePhoneBeingCharged(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED));
      	}
  	}
    	
}
