/*
 * Holds one contact's network, email and aggregated profile data, and notifies registered
 * ContentObservers whenever any of them changes. Each setter and addProfile stores the new value
 * first and then calls dispatchChange(true), so an observer that reads the contact in its callback
 * sees the update. Getters return the current values, which are null until set.
 */
package com.elterix.contacts.android.service;

import android.database.ContentObservable;
import android.database.ContentObserver;

import com.elterix.contacts.android.provider.AggregatedGenericProfile;
import com.elterix.contacts.android.provider.GenericProfileDTO;

/**
 * Contains all the Elterix data for a single contact.
 */
public class ElterixCloudContact {
	private ElterixCloudNetwork mNetwork;
	private ElterixCloudEmail mEmail;
	private AggregatedGenericProfile aggregatedProfile;
	private ContentObservable mObservable = new ContentObservable();

	public ElterixCloudNetwork getNetwork() {
		return mNetwork;
	}

	public void setNetwork(ElterixCloudNetwork network) {
		mNetwork = network;
		mObservable.dispatchChange(true);
	}

	public ElterixCloudEmail getEmail() {
		return mEmail;
	}

	public void setEmail(ElterixCloudEmail email) {
		mEmail = email;
		mObservable.dispatchChange(true);
	}

	public AggregatedGenericProfile getProfile() {
		return aggregatedProfile;
	}

	/**
	 * The aggregate is created lazily on the first call, so getProfile returns null until at least
	 * one profile has been added. Later calls merge into that same aggregate.
	 */
	public void addProfile(GenericProfileDTO profile) {
		if(aggregatedProfile == null) {
			aggregatedProfile = new AggregatedGenericProfile();
		}
		aggregatedProfile.addProfile(profile);
		mObservable.dispatchChange(true);
	}
	
	public void registerContentObserver(ContentObserver contentObserver) {
		mObservable.registerObserver(contentObserver);
	}
	
	public void unregisterContentObserver(ContentObserver contentObserver) {
		mObservable.unregisterObserver(contentObserver);
	}
}
