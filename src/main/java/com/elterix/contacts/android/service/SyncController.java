/*
 * Keeps the local contact database and an in-memory per-contact cache in step with the cloud. A
 * full download runs as preSetup, which clears the contacts, the saved offset and the cache, then
 * initDownload page by page with the offset advancing by each page's received count, then
 * postSetup(true) to recount. Updates run on a background thread that asks for changes since the
 * stored bookmark, applies deletions and upserts in one transaction, and only then stores the new
 * bookmark. Network, profiles and messages of a contact are fetched on demand into a static map
 * keyed by guid. Most calls report through a RequestStatus whose success flag is lowered when the
 * reply cannot be parsed.
 */
package com.elterix.contacts.android.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.activities.widget.SearchWidgetBig;
import com.elterix.contacts.android.provider.AggregatedGenericProfile;
import com.elterix.contacts.android.provider.ContactDatabaseAdapter;
import com.elterix.contacts.android.provider.GenericProfileDTO;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.ElterixBroadCastReceiver;
import com.elterix.contacts.android.util.UIUtils;
import com.elterix.contacts.xobnicloud.ElterixCloud;
import com.elterix.contacts.xobnicloud.objects.Job;
import com.elterix.contacts.xobnicloud.objects.JobsStatusResponse;
import com.elterix.contacts.xobnicloud.objects.V3Contact;
import com.elterix.contacts.xobnicloud.objects.V3ContactEdit;
import com.elterix.contacts.xobnicloud.objects.V3ContactEdits;
import com.elterix.contacts.xobnicloud.objects.V3ContactResponse;

/**
 * Keeps the app's data in step with the Elterix cloud: the contact download of the setup, the
 * incremental updates, and each contact's network, profiles and messages, which it caches.
 */
public class SyncController {

	/**
	 * Contacts asked for per download page; it goes into the count parameter of each initDownload
	 * request.
	 */
	private static final int PAGE_SIZE = 100;
	private static SyncController sInstance;
	/**
	 * Per-guid network, profiles and messages, created lazily by cachedContact and filled by the
	 * fetch methods; static, so every caller sees the same entries until clearCache or preSetup
	 * empties it.
	 */
	private static final Map<String, ElterixCloudContact> sCache = new ConcurrentHashMap<String, ElterixCloudContact>();

	private final Elterix mApp;
	private final ElterixCloud mElterixCloud = new ElterixCloud();
	/** Reads and writes the V3 contact objects; keys they do not name are skipped. */
	private final ObjectMapper mV3Mapper = new ObjectMapper()
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	/**
	 * The thread most recently started by fetchContactUpdatesAsyncNotifyWhenFinished; it is the
	 * only one that cancelContactUpdate interrupts.
	 */
	private Thread mUpdateThread;
	/**
	 * Volatile because the update thread writes it and other threads read it through
	 * getLastContactFetchSuccessful.
	 */
	private volatile boolean mLastContactFetchSuccessful;

	/** A Google account of the device and whether the user set it up with the cloud. */
	public static class UserAccount {
		public String mEmail;
		public boolean isGmail;
		public boolean isSetup;
	}

	/**
	 * A page of contacts: "contacts-with-ranks" of the download or "contacts" of an update, each
	 * contact as the rows of the contact and email address tables.
	 */
	static class ContactListResponse extends ElterixResponse {
		/**
		 * One row per contact that is not marked deleted, ready for the contact table.
		 */
		final List<ContentValues> contacts = new ArrayList<ContentValues>();
		/**
		 * One row per address of those contacts, pairing the address with the contact's guid, so
		 * an address can be looked up back to its contact.
		 */
		final List<ContentValues> emailAddresses = new ArrayList<ContentValues>();
		/**
		 * Guids of entries with is_deleted true; such entries get no rows in the two lists above.
		 */
		final List<String> deletedGuids = new ArrayList<String>();

		ContactListResponse(String responseString) {
			super(responseString);
			// Parses the JSON object the base class holds, so the three lists are filled before
			// the constructor returns.
			parseDataContent(getmObject());
		}

		@Override
		public void parseDataContent(JSONObject object) {
			if (object == null) {
				return;
			}
			// The download's key is tried first, the update's key second; when neither array is
			// present no contacts are read and the received count below is 0.
			JSONArray list = object.optJSONArray(ROOT_LEVEL_KEY);
			if (list == null) {
				list = object.optJSONArray(UPDATE_ROOT_KEY);
			}
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject contact = list.optJSONObject(i);
				String guid = contact.optString("id");
				// A deleted entry contributes only its guid and skips all field parsing.
				if (contact.optBoolean("is_deleted")) {
					deletedGuids.add(guid);
					continue;
				}
				ContentValues values = new ContentValues();
				values.put(ContactDatabaseAdapter.KEY_GUID, guid);
				values.put(ContactDatabaseAdapter.KEY_NAME, contact.optString("name"));
				// Position and company joined by ", ", a JSON null counting as empty: "Manager"
				// and "Sales" give "Manager, Sales", while a null position and "Sales" give
				// "Sales".
				values.put(ContactDatabaseAdapter.KEY_TITLE, join(", ", contact.isNull("position") ? "" : contact.optString("position"),
						contact.isNull("company") ? "" : contact.optString("company")));
				// A missing score is stored as 0.
				values.put(ContactDatabaseAdapter.KEY_CONTACT_SCORE, contact.optDouble("score", 0));
				StringBuilder phones = new StringBuilder();
				JSONArray phoneList = contact.optJSONArray("phone");
				for (int p = 0; phoneList != null && p < phoneList.length(); p++) {
					JSONObject phone = phoneList.optJSONObject(p);
					// Phones are flattened into one comma list of number and type pairs, e.g. two
					// phones give "555,mobile,556,work"; contactsChanged halves the item count to
					// get the number of phones.
					phones.append(phones.length() > 0 ? "," : "").append(phone.optString("number")).append(',').append(phone.optString("type"));
				}
				values.put(ContactDatabaseAdapter.KEY_PHONE, phones.toString());
				JSONArray smtps = contact.optJSONArray("smtp");
				JSONArray scores = contact.optJSONArray("smtp_scores");
				StringBuilder emails = new StringBuilder();
				StringBuilder emailScores = new StringBuilder();
				for (int e = 0; smtps != null && e < smtps.length(); e++) {
					emails.append(e > 0 ? "," : "").append(smtps.optString(e));
					// Scores line up with addresses by index, and a missing array or entry gives
					// 0, so two addresses with scores [0.5] store "0.5,0.0".
					emailScores.append(e > 0 ? "," : "").append(scores != null ? scores.optDouble(e, 0) : 0);
					ContentValues emailAddress = new ContentValues();
					emailAddress.put(ContactDatabaseAdapter.KEY_EMAIL, smtps.optString(e));
					emailAddress.put(ContactDatabaseAdapter.KEY_GUID, guid);
					emailAddresses.add(emailAddress);
				}
				values.put(ContactDatabaseAdapter.KEY_EMAIL, emails.toString());
				values.put(ContactDatabaseAdapter.KEY_EMAIL_SCORE, emailScores.toString());
				// has_photo defaults to true, so only an explicit false writes KEY_HAS_PIC;
				// otherwise the column is left out of the row.
				if (!contact.optBoolean("has_photo", true)) {
					values.put(ContactDatabaseAdapter.KEY_HAS_PIC, "\"-1\"");
				}
				contacts.add(values);
			}
			// Deleted entries are counted too, so the download offset moves past them as well as
			// past the stored contacts.
			setTotalReceivedCount(contacts.size() + deletedGuids.size());
		}

		/**
		 * Puts the separator in only when both parts are non-empty, so no stray ", " appears at
		 * either end.
		 */
		private static String join(String separator, String first, String second) {
			if (first.length() == 0 || second.length() == 0) {
				return first + second;
			}
			return first + separator + second;
		}
	}

	private SyncController(Elterix app) {
		mApp = app;
	}

	/**
	 * Lazily created singleton; synchronized so two first calls cannot create two instances. Later
	 * calls return the first instance and ignore their argument.
	 */
	public static synchronized SyncController initInstance(Elterix app) {
		if (sInstance == null) {
			sInstance = new SyncController(app);
		}
		return sInstance;
	}

	public static void clearCache() {
		sCache.clear();
	}

	/**
	 * Null when the guid was never cached or its profiles were never loaded.
	 */
	public static AggregatedGenericProfile getAggregatedProfileById(String guid) {
		ElterixCloudContact contact = sCache.get(guid);
		return contact != null ? contact.getProfile() : null;
	}

	/**
	 * Get-or-create, so the fetch methods always have an entry to store results on.
	 */
	private static ElterixCloudContact cachedContact(String guid) {
		ElterixCloudContact contact = sCache.get(guid);
		if (contact == null) {
			contact = new ElterixCloudContact();
			sCache.put(guid, contact);
		}
		return contact;
	}

	/** The status of a cloud call, with the reply parsed as JSON into the bundle by the caller. */
	private RequestStatus status(ElterixCloud.CloudResult result) {
		// Each status gets its own empty bundle, which the callers fill with the values parsed
		// from the reply.
		RequestStatus status = new RequestStatus().onComplete(result);
		status.setBundle(new Bundle());
		return status;
	}

	public RequestStatus checkIfUserHasContacts() {
		RequestStatus status = status(mElterixCloud.get("/v1/contacts/count"));
		if (status.isSuccessful()) {
			// The count reply goes through the contact-list parser so that the expected total is
			// read by its base class.
			ContactListResponse response = new ContactListResponse(status.getMessage());
			status.getBundle().putInt("total_ranked", response.getTotalExpectedCount());
		}
		return status;
	}

	public RequestStatus fetchMessageScanStatus() {
		RequestStatus status = status(mElterixCloud.getUrl(AppInfo.getMessageScanStatusUrl()));
		if (status.isSuccessful()) {
			try {
				// A non-JSON reply or a missing key marks the status failed; inbox_emails may
				// already be in the bundle when the second key is missing.
				JSONObject scan = new JSONObject(status.getMessage());
				status.getBundle().putInt("inbox_emails", scan.getInt("inbox_emails"));
				status.getBundle().putInt("total_email_uploads", scan.getInt("total_email_uploads"));
			} catch (JSONException e) {
				status.setIsSuccessful(false);
			}
		}
		return status;
	}

	public RequestStatus fetchRecentBookMark() {
		RequestStatus status = status(mElterixCloud.get("/v1/contacts/recent"));
		if (status.isSuccessful()) {
			// The bookmark stored here is where the next fetchContactUpdates starts from.
			AppInfo.storeContactBookmark(new RecentContactResponse(status.getMessage()).getBookmark());
		}
		return status;
	}

	/** Clears the contacts before the download's pages come in. */
	public void preSetup() {
		Elterix.sContactDatabase.dropContactData();
		// Reset so a download begins again from the first page.
		AppInfo.setRankedContactOffset(0);
		clearCache();
	}

	public RequestStatus initDownload(int offset) {
		RequestStatus status = status(mElterixCloud.get("/v1/contacts?offset=" + offset + "&count=" + PAGE_SIZE));
		if (status.isSuccessful()) {
			ContactListResponse response = new ContactListResponse(status.getMessage());
			ContactDatabaseAdapter db = Elterix.sContactDatabase;
			// Contacts and addresses of a page go in one transaction, so the page lands whole or
			// not at all; endTransaction in finally rolls back when setTransactionSuccessful was
			// not reached.
			db.beginTransaction();
			try {
				db.saveContactListIntoDatabase(response.contacts);
				db.saveEmailAddressList(response.emailAddresses);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Saved only after the commit, so a resumed download continues from here: offset 200
			// with 100 entries received stores 300.
			AppInfo.setRankedContactOffset(offset + response.getTotalReceivedCount());
			status.getBundle().putInt("total_ranked", response.getTotalExpectedCount());
			status.getBundle().putInt("sync_downloaded_count", response.getTotalReceivedCount());
		}
		return status;
	}

	/** After a whole download, stores the counts and time that the screens read. */
	public void postSetup(boolean success) {
		// A failed download leaves the stored counts and update time as they were.
		if (success) {
			contactsChanged();
		}
	}

	/**
	 * Recounts contacts, addresses and phones over every row, stores them with the current time,
	 * then tells database listeners and the search widgets.
	 */
	private void contactsChanged() {
		int contacts = 0;
		int emails = 0;
		int phones = 0;
		Cursor cursor = Elterix.sContactDatabase.getContactMatches("*", ContactDatabaseAdapter.mColumnMap, null, null, null, null);
		if (cursor != null) {
			contacts = cursor.getCount();
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				emails += count(cursor.getString(cursor.getColumnIndex(ContactDatabaseAdapter.KEY_EMAIL)));
				// Each phone is two comma items, number and type, so "555,mobile,556,work" gives 4
				// / 2 = 2 phones.
				phones += count(cursor.getString(cursor.getColumnIndex(ContactDatabaseAdapter.KEY_PHONE))) / 2;
			}
			cursor.close();
		}
		AppInfo.storeUserContactCount(contacts);
		AppInfo.storeUserEmailAddressCount(emails);
		AppInfo.storeUserPhoneNumberCount(phones);
		AppInfo.setLastContactUpdateTime(System.currentTimeMillis());
		Elterix.notifyDatabaseChange();
		SearchWidgetBig.updateAllWidgets(mApp);
	}

	private static int count(String csv) {
		// Null or empty counts as 0; "a,b" gives 2.
		return csv == null || csv.length() == 0 ? 0 : csv.split(",").length;
	}

	public RequestStatus updateContactWithNetworkWithPhotos() {
		RequestStatus status = status(mElterixCloud.get("/v1/contacts/networkpics"));
		if (status.isSuccessful()) {
			try {
				JSONArray list = new JSONObject(status.getMessage()).getJSONArray(ElterixResponse.UPDATE_ROOT_KEY);
				List<ContentValues> rows = new ArrayList<ContentValues>();
				for (int i = 0; i < list.length(); i++) {
					ContentValues row = new ContentValues();
					// Each entry needs both keys; a missing one throws, marks the status failed
					// and writes nothing, because the database update comes only after the whole
					// loop.
					row.put(ContactDatabaseAdapter.KEY_CONTACT_GUID, list.getJSONObject(i).getString(ContactDatabaseAdapter.KEY_CONTACT_GUID));
					row.put(ContactDatabaseAdapter.KEY_COUNT, list.getJSONObject(i).getInt(ContactDatabaseAdapter.KEY_COUNT));
					rows.add(row);
				}
				Elterix.sContactDatabase.updateContactNetworkWithPicList(rows);
			} catch (JSONException e) {
				status.setIsSuccessful(false);
			}
		}
		return status;
	}

	public Cursor fetchContactNetworkWithPics(String limit) {
		return Elterix.sContactDatabase.getContactNetworkWithNetworkPicList(limit);
	}

	/**
	 * Returns the cached network unless forceUpdate is set; on a failed request or parse it
	 * returns the previous network, which may be null, and fills the caller's status.
	 */
	public ElterixCloudNetwork fetchNetworkForContact(String guid, boolean forceUpdate, int limit, RequestStatus status) {
		ElterixCloudContact contact = cachedContact(guid);
		if (contact.getNetwork() != null && !forceUpdate) {
			status.setIsSuccessful(true);
			return contact.getNetwork();
		}
		status.onComplete(mElterixCloud.get("/v1/contacts/" + Uri.encode(guid) + "/network?limit=" + limit));
		if (!status.isSuccessful()) {
			return contact.getNetwork();
		}
		// Built into a new object and stored only after a complete parse, so a bad reply never
		// replaces a good cached network.
		ElterixCloudNetwork network = new ElterixCloudNetwork(guid);
		try {
			JSONArray list = new JSONObject(status.getMessage()).getJSONArray(ElterixResponse.SCORE_ROOT_KEY);
			for (int i = 0; i < list.length(); i++) {
				network.addContactNetwork(list.getJSONObject(i).getString("id"), list.getJSONObject(i).getDouble("score"));
			}
		} catch (JSONException e) {
			status.setIsSuccessful(false);
			return contact.getNetwork();
		}
		contact.setNetwork(network);
		return network;
	}

	/**
	 * Profiles from the reply are added through addProfile onto the cached contact rather than
	 * into a new object; the result may be null when none were ever loaded.
	 */
	public AggregatedGenericProfile fetchGenericProfilesForContact(String guid, boolean forceUpdate, RequestStatus status) {
		ElterixCloudContact contact = cachedContact(guid);
		if (contact.getProfile() != null && !forceUpdate) {
			status.setIsSuccessful(true);
			return contact.getProfile();
		}
		status.onComplete(mElterixCloud.get("/v1/contacts/" + Uri.encode(guid) + "/profiles"));
		if (status.isSuccessful()) {
			for (GenericProfileDTO profile : new ProfileResponse(status.getMessage()).getResults()) {
				contact.addProfile(profile);
			}
		}
		return contact.getProfile();
	}

	public ElterixCloudEmail fetchMessagesForContact(String guid, boolean forceUpdate, RequestStatus status) {
		ElterixCloudContact contact = cachedContact(guid);
		if (contact.getEmail() != null && !forceUpdate) {
			status.setIsSuccessful(true);
			return contact.getEmail();
		}
		status.onComplete(mElterixCloud.get("/v1/contacts/" + Uri.encode(guid) + "/messages"));
		if (!status.isSuccessful()) {
			return contact.getEmail();
		}
		// Same pattern as the network: a complete parse replaces the cached messages, any failure
		// keeps the old ones.
		ElterixCloudEmail email = new ElterixCloudEmail(guid);
		try {
			JSONArray list = new JSONObject(status.getMessage()).getJSONArray("messages");
			for (int i = 0; i < list.length(); i++) {
				JSONObject message = list.getJSONObject(i);
				ElterixCloudEmail.EmailItem item = new ElterixCloudEmail.EmailItem();
				item.setGUID(message.getString("guid"));
				item.setTitle(message.optString("title"));
				item.setDescription(message.optString("description"));
				item.setOrigin(message.optString("origin"));
				// Date is epoch milliseconds; a missing date or sender throws and rejects the
				// whole reply, while to and cc are optional.
				item.setDate(new Date(message.getLong("date")));
				item.setDateLong(message.getLong("date"));
				item.setSender(nameAndSmtp(message.getJSONObject("sender")));
				item.setToRecipients(namesAndSmtps(message.optJSONArray("to")));
				item.setCcRecipients(namesAndSmtps(message.optJSONArray("cc")));
				email.addItem(item);
			}
		} catch (JSONException e) {
			status.setIsSuccessful(false);
			return contact.getEmail();
		}
		contact.setEmail(email);
		return email;
	}

	private static ElterixCloudEmail.NameAndSmtp nameAndSmtp(JSONObject person) {
		// Missing name or smtp become empty strings.
		return new ElterixCloudEmail.NameAndSmtp(person.optString("name"), person.optString("smtp"));
	}

	private static List<ElterixCloudEmail.NameAndSmtp> namesAndSmtps(JSONArray people) {
		List<ElterixCloudEmail.NameAndSmtp> list = new ArrayList<ElterixCloudEmail.NameAndSmtp>();
		// A missing array gives an empty list.
		for (int i = 0; people != null && i < people.length(); i++) {
			list.add(nameAndSmtp(people.optJSONObject(i)));
		}
		return list;
	}

	public List<String> fetchAutoSuggestForAddresses(List<String> smtpAddresses, RequestStatus status) {
		List<String> suggestions = new ArrayList<String>();
		JSONObject request = new JSONObject();
		try {
			// Body is {"smtp":[...]}; if building it fails, an empty list is returned without
			// touching the status.
			request.put("smtp", new JSONArray(smtpAddresses));
		} catch (JSONException e) {
			return suggestions;
		}
		status.onComplete(mElterixCloud.postJson("/v1/autosuggest", request.toString()));
		if (status.isSuccessful()) {
			try {
				// A parse failure marks the status failed, and any suggestions read before it stay
				// in the returned list.
				JSONArray list = new JSONObject(status.getMessage()).getJSONArray("suggestions");
				for (int i = 0; i < list.length(); i++) {
					suggestions.add(list.getString(i));
				}
			} catch (JSONException e) {
				status.setIsSuccessful(false);
			}
		}
		return suggestions;
	}

	public ElterixCloudContact getElterixCloudContactFromCache(String guid) {
		return sCache.get(guid);
	}

	/** The contact as the cloud holds it, or null when it could not be had. */
	public V3Contact getV3Contact(String guid) {
		// Null on a failed request, a reply with no contacts, or any parse exception; only the
		// first contact is returned.
		ElterixCloud.CloudResult result = mElterixCloud.get("/v3/contact/" + Uri.encode(guid));
		if (result.isSuccessful()) {
			try {
				V3ContactResponse response = mV3Mapper.readValue(result.getMessage(), V3ContactResponse.class);
				if (response.getContacts() != null && response.getContacts().length > 0) {
					V3Contact contact = response.getContacts()[0];
					if (contact.getEndpoints() == null) {
						// Null endpoints become an empty array, so callers can loop over them
						// without a null check.
						contact.setEndpoints(new V3Contact.Endpoint[0]);
					}
					return contact;
				}
			} catch (Exception e) {
				Log.e("Elterix", "V3 contact: " + e);
			}
		}
		return null;
	}

	/** Posts the user's edit of a contact; the cloud applies it as a job. */
	public RequestStatus postV3ContactEdit(V3ContactEdit edit) {
		RequestStatus status = new RequestStatus();
		try {
			// The single edit is wrapped in a one-element array. When serialising throws, the
			// exception text becomes the status message and onComplete is never called.
			String json = mV3Mapper.writeValueAsString(new V3ContactEdits(new V3ContactEdit[] { edit }));
			status.onComplete(mElterixCloud.postJson("/v3/contact/edit", json));
		} catch (Exception e) {
			status.setMessage(e.toString());
		}
		return status;
	}

	/**
	 * Whether the cloud is running a job of the user's or has one pending that is due now.
	 * Throws when the jobs' status could not be had.
	 */
	public boolean hasRunningOrImmediatelyPendingJobs() throws Exception {
		ElterixCloud.CloudResult result = mElterixCloud.get("/v3/jobs");
		if (!result.isSuccessful()) {
			throw new Exception("jobs status: " + result.getMessage());
		}
		JobsStatusResponse response = mV3Mapper.readValue(result.getMessage(), JobsStatusResponse.class);
		if (response.getJobs() != null) {
			long now = System.currentTimeMillis();
			// Any running job answers true, as does a pending one with no scheduled time or one at
			// or before now; scheduled times are parsed as epoch milliseconds, so a job set 1000
			// ms ahead is not due yet, and a non-numeric time throws.
			for (Job job : response.getJobs().values()) {
				if ("running".equals(job.getStatus())) {
					return true;
				}
				if ("pending".equals(job.getStatus())
						&& (job.getScheduledTime() == null || Long.parseLong(job.getScheduledTime()) <= now)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Fetches the contacts added, changed and deleted since the stored bookmark, in the
	 * background, and brings them into the app's database.
	 */
	public void fetchContactUpdatesAsync() {
		// No semaphore, so nothing is released when it ends.
		fetchContactUpdatesAsyncNotifyWhenFinished(null);
	}

	/**
	 * Synchronized with cancelContactUpdate over mUpdateThread. The finally clears the sync
	 * notification and releases the semaphore even when the fetch throws, so a thread waiting on
	 * it is not left blocked.
	 */
	public synchronized void fetchContactUpdatesAsyncNotifyWhenFinished(final Semaphore lock) {
		mUpdateThread = new Thread("ContactUpdate") {
			@Override
			public void run() {
				try {
					// Written before the semaphore is released, so a waiter sees this run's
					// result; if the fetch throws, the previous value stays.
					mLastContactFetchSuccessful = fetchContactUpdates(this);
				} finally {
					((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(UIUtils.SYNC_NOTIFICATION_ID);
					if (lock != null) {
						lock.release();
					}
				}
			}
		};
		mUpdateThread.start();
	}

	private boolean fetchContactUpdates(Thread thread) {
		RequestStatus status = status(mElterixCloud.get("/v1/contacts/updates?bookmark=" + Uri.encode(AppInfo.getContactBookmark())));
		if (!status.isSuccessful()) {
			Log.e("Elterix", "Contact update failed: " + status.getMessage());
			// Only a failed request broadcasts an error; an interrupt or a missing bookmark below
			// returns false quietly.
			mApp.sendBroadcast(new Intent(ElterixBroadCastReceiver.SYNC_ERROR));
			return false;
		}
		ContactListResponse response = new ContactListResponse(status.getMessage());
		// The interrupt flag is checked only here, after the download; a missing bookmark also
		// stops the update so a null is never stored as the bookmark.
		if (thread.isInterrupted() || response.getBookmark() == null) {
			return false;
		}
		ContactDatabaseAdapter db = Elterix.sContactDatabase;
		db.beginTransaction();
		try {
			// Deletions come first, then the address rows of every updated contact are removed
			// before the new ones are written, so addresses dropped on the server vanish locally.
			db.deleteContactList(response.deletedGuids);
			db.deleteEmailAddressesForGuids(response.deletedGuids);
			List<String> updatedGuids = new ArrayList<String>();
			for (ContentValues contact : response.contacts) {
				updatedGuids.add(contact.getAsString(ContactDatabaseAdapter.KEY_GUID));
			}
			db.deleteEmailAddressesForGuids(updatedGuids);
			db.updateContactList(response.contacts);
			db.updateEmailAddresses(response.emailAddresses);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Stored only after the commit; if the transaction throws, the old bookmark stays and the
		// next update asks for the same changes again.
		AppInfo.storeContactBookmark(response.getBookmark());
		contactsChanged();
		return true;
	}

	public boolean getLastContactFetchSuccessful() {
		return mLastContactFetchSuccessful;
	}

	public synchronized void cancelContactUpdate() {
		if (mUpdateThread != null) {
			// Only sets the flag, which fetchContactUpdates reads once after the download.
			mUpdateThread.interrupt();
		}
	}

	/**
	 * The device's Google accounts by email, in the device's order, each marked set up when the
	 * cloud reported it as a connected Gmail account (AppInfo's comma separated is_gmail_set).
	 */
	public Map<String, UserAccount> getGmailAccountsOnDevice() {
		String gmailTokenSet = AppInfo.getGmailTokenSet();
		// A null setting means no account is marked set up; entries must match account names
		// exactly.
		List<String> setUp = Arrays.asList(gmailTokenSet == null ? new String[0] : gmailTokenSet.split(","));
		Map<String, UserAccount> accounts = new LinkedHashMap<String, UserAccount>();
		// LinkedHashMap keeps the AccountManager order; an account name seen twice keeps the later
		// entry.
		for (Account account : AccountManager.get(mApp).getAccountsByType("com.google")) {
			UserAccount userAccount = new UserAccount();
			userAccount.mEmail = account.name;
			// Gmail is judged only by the address's domain suffix.
			userAccount.isGmail = account.name.endsWith("@gmail.com") || account.name.endsWith("@googlemail.com");
			userAccount.isSetup = setUp.contains(account.name);
			accounts.put(account.name, userAccount);
		}
		return accounts;
	}
}
