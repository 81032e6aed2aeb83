package com.elterix.contacts.android.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;

import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.provider.AggregatedGenericProfile;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.xobnicloud.ElterixCloud;
import com.elterix.contacts.xobnicloud.objects.V3Contact;
import com.elterix.contacts.xobnicloud.objects.V3ContactEdit;

/**
 * Keeps the app's data in step with the Elterix cloud: the contact download of the setup, the
 * incremental updates, and each contact's network, profiles and messages.
 */
public class SyncController {

	private static SyncController sInstance;

	private final Elterix mApp;
	private final ElterixCloud mElterixCloud = new ElterixCloud();

	/** A Google account of the device and whether the user set it up with the cloud. */
	public static class UserAccount {
		public String mEmail;
		public boolean isGmail;
		public boolean isSetup;
	}

	private SyncController(Elterix app) {
		mApp = app;
	}

	public static synchronized SyncController initInstance(Elterix app) {
		if (sInstance == null) {
			sInstance = new SyncController(app);
		}
		return sInstance;
	}

	public static void clearCache() {
	}

	public static AggregatedGenericProfile getAggregatedProfileById(String guid) {
		return null;
	}

	public RequestStatus checkIfUserHasContacts() {
		return new RequestStatus();
	}

	public RequestStatus fetchMessageScanStatus() {
		return new RequestStatus();
	}

	public RequestStatus fetchRecentBookMark() {
		return new RequestStatus();
	}

	public void preSetup() {
	}

	public RequestStatus initDownload(int offset) {
		return new RequestStatus();
	}

	public void postSetup(boolean success) {
	}

	public RequestStatus updateContactWithNetworkWithPhotos() {
		return new RequestStatus();
	}

	public Cursor fetchContactNetworkWithPics(String limit) {
		return null;
	}

	public ElterixCloudNetwork fetchNetworkForContact(String guid, boolean forceUpdate, int limit, RequestStatus status) {
		return null;
	}

	public AggregatedGenericProfile fetchGenericProfilesForContact(String guid, boolean forceUpdate, RequestStatus status) {
		return null;
	}

	public ElterixCloudEmail fetchMessagesForContact(String guid, boolean forceUpdate, RequestStatus status) {
		return null;
	}

	public List<String> fetchAutoSuggestForAddresses(List<String> smtpAddresses, RequestStatus status) {
		return null;
	}

	public ElterixCloudContact getElterixCloudContactFromCache(String guid) {
		return null;
	}

	public V3Contact getV3Contact(String guid) {
		return null;
	}

	public RequestStatus postV3ContactEdit(V3ContactEdit edit) {
		return new RequestStatus();
	}

	public boolean hasRunningOrImmediatelyPendingJobs() throws Exception {
		return false;
	}

	public void fetchContactUpdatesAsync() {
	}

	public void fetchContactUpdatesAsyncNotifyWhenFinished(Semaphore lock) {
		lock.release();
	}

	public boolean getLastContactFetchSuccessful() {
		return false;
	}

	public void cancelContactUpdate() {
	}

	/**
	 * The device's Google accounts by email, in the device's order, each marked set up when the
	 * cloud reported it as a connected Gmail account (AppInfo's comma separated is_gmail_set).
	 */
	public Map<String, UserAccount> getGmailAccountsOnDevice() {
		String gmailTokenSet = AppInfo.getGmailTokenSet();
		List<String> setUp = Arrays.asList(gmailTokenSet == null ? new String[0] : gmailTokenSet.split(","));
		Map<String, UserAccount> accounts = new LinkedHashMap<String, UserAccount>();
		for (Account account : AccountManager.get(mApp).getAccountsByType("com.google")) {
			UserAccount userAccount = new UserAccount();
			userAccount.mEmail = account.name;
			userAccount.isGmail = account.name.endsWith("@gmail.com") || account.name.endsWith("@googlemail.com");
			userAccount.isSetup = setUp.contains(account.name);
			accounts.put(account.name, userAccount);
		}
		return accounts;
	}
}
