package com.elterix.contacts.android.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.provider.AggregatedGenericProfile;
import com.elterix.contacts.xobnicloud.ElterixCloud;
import com.elterix.contacts.xobnicloud.objects.Job;
import com.elterix.contacts.xobnicloud.objects.JobsStatusResponse;
import com.elterix.contacts.xobnicloud.objects.V3Contact;
import com.elterix.contacts.xobnicloud.objects.V3ContactEdit;
import com.elterix.contacts.xobnicloud.objects.V3ContactEdits;
import com.elterix.contacts.xobnicloud.objects.V3ContactResponse;

/**
 * Keeps the app's data in step with the Elterix cloud: the contact download of the setup, the
 * incremental updates, and each contact's network, profiles and messages.
 */
public class SyncController {

	private static SyncController sInstance;

	private final Elterix mApp;
	private final ElterixCloud mElterixCloud = new ElterixCloud();
	/** Reads and writes the V3 contact objects; keys they do not name are skipped. */
	private final ObjectMapper mV3Mapper = new ObjectMapper()
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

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

	/** The contact as the cloud holds it, or null when it could not be had. */
	public V3Contact getV3Contact(String guid) {
		ElterixCloud.CloudResult result = mElterixCloud.get("/v3/contact/" + Uri.encode(guid));
		if (result.isSuccessful()) {
			try {
				V3ContactResponse response = mV3Mapper.readValue(result.getMessage(), V3ContactResponse.class);
				if (response.getContacts() != null && response.getContacts().length > 0) {
					V3Contact contact = response.getContacts()[0];
					if (contact.getEndpoints() == null) {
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

	public Map<String, UserAccount> getGmailAccountsOnDevice() {
		return new HashMap<String, UserAccount>();
	}
}
