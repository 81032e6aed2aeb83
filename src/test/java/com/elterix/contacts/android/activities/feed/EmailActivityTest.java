/*
 * Tests a contact card's relationship-history tab, which merges cloud emails with device calls and
 * texts. setUp installs the device stub and signs in a user, then ticks the SMS and call-log
 * permissions. It also copies every device text into Elterix.sContactDatabase, so the history sees
 * them as it would after the wizard. historyTab opens the card for a guid, switches to the history
 * tab and waits for a known email subject, which shows the cloud fetch is done. The tests cover
 * newest-first order, paging after 20 entries, numbers stored with a country code, a failed fetch
 * followed by a refresh, and the graph's weekly email counts.
 */
package com.elterix.contacts.android.activities.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.webkit.WebView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.activities.ElterixContactView;
import com.elterix.contacts.android.provider.ContactSearchProvider;
import com.elterix.contacts.android.provider.SmsDTO;
import com.elterix.contacts.android.provider.device.DeviceSmsProvider;
import com.elterix.contacts.android.util.AppInfo;

import standin.AppDriver;
import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class EmailActivityTest {
	@Before
	public void setUp() throws Exception {
		DeviceStandIn.install("stubs/device-data.json");
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		// The wizard's local-data step with every box ticked, and its copy of the device's texts.
		AppInfo.setLocalDataPermissionSMS(true);
		AppInfo.setLocalDataPermissionCallLog(true);
		// Each device text is read through the app's own provider and converted with SmsDTO before
		// being stored; the cursor is closed once every row is copied.
		Cursor sms = new DeviceSmsProvider(RuntimeEnvironment.getApplication()).getAllSMSMessages(null);
		for (sms.moveToFirst(); !sms.isAfterLast(); sms.moveToNext()) {
			SmsDTO dto = SmsDTO.fromDeviceCursor(sms);
			Elterix.sContactDatabase.createSms(dto.getThreadId(), dto.getAddress(), dto.getDate(), dto.getType(), dto.getBody());
		}
		sms.close();
	}

	private static Activity historyTab(String guid) {
		Activity card = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ElterixContactView.class)
				.setData(Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, guid)));
		Activity history = AppDriver.tab((TabActivity) card, ElterixContactView.TAB_VIEW_HISTORY);
		// "Design review" is a cloud email, so its appearance means the fetch has finished; the
		// wait is capped at 60000 ms.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(history).contains("Design review"), 60000));
		return history;
	}

	@Test
	public void showsTheProseAndTheEmailsTextsAndCallsNewestFirst() {
		List<String> texts = AppDriver.texts(historyTab("c1"));

		assertTrue(texts.toString(), texts.contains("You and Carol Chen have 5 emails together."));
		// Only texts from the heading on are kept, leaving out whatever the tab shows above its
		// list.
		texts = texts.subList(texts.indexOf("Relationship History"), texts.size());
		// Joins the texts with "|" and drops each "|<digits> <word>" piece that ends at a "|" or
		// at the end, such as "|2 hours", so that times which change between runs are left out; a
		// call line like "5550101 - 2 min, 0 sec" stays, because its digits are followed by " -".
		String rows = String.join("|", texts).replaceAll("\\|\\d+ \\w+(?=\\||$)", "");
		// Entries run newest first, each as a name then its subject, text or call line, with "You"
		// for sent texts.
		assertEquals("Relationship History|You and Carol Chen have 5 emails together."
				+ "|Carol Chen|5550101 - 2 min, 0 sec|You|See you soon|Carol Chen|On my way"
				+ "|Ann Archer|Re: Release plan|Carol Chen|Release plan|Carol Chen|5550101 - 5 min, 0 sec"
				+ "|Grace Green|Design review|Dave Diaz|Quote|Ann Archer", rows);
	}

	@Test
	public void showMoreRevealsTheRestAfterTheNewest20() {
		// Adds 15 incoming calls from 5550101, dated 60 to 74 days ago, each lasting as many
		// seconds as its age in days.
		for (int day = 60; day < 75; day++) {
			ContentValues call = new ContentValues();
			call.put(CallLog.Calls.NUMBER, "5550101");
			call.put(CallLog.Calls.DATE, System.currentTimeMillis() - day * 86400000L);
			call.put(CallLog.Calls.DURATION, day);
			call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
			RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		}
		Activity history = historyTab("c1");
		// One header row, the newest 20 entries and one show-more row; the full list holds 24
		// entries, so 4 are hidden.
		assertEquals(1 + 20 + 1, ((EmailActivity) history).getListAdapter().getCount());
		// The added calls are the oldest entries, so the hidden four are days 71 to 74; day 70's
		// 70-second call shows as 1 min, 10 sec.
		assertTrue(AppDriver.texts(history).contains("5550101 - 1 min, 10 sec"));

		history.findViewById(R.id.communication_entry_row_show_more_button).performClick();
		// Runs the pending work the click queued so the adapter holds the full list before it is
		// counted.
		AppDriver.idle();
		assertEquals(1 + 24, ((EmailActivity) history).getListAdapter().getCount());
		List<String> texts = AppDriver.texts(history);
		// Day 73's call, 73 seconds, appears only after Show more.
		assertTrue(texts.toString(), texts.contains("5550101 - 1 min, 13 sec"));
	}

	@Test
	public void callsAndTextsStoredWithTheCountryCodeAreListed() {
		ContentValues call = new ContentValues();
		// The number carries the +1 country code, while the contact's device number is the bare
		// 5550101.
		call.put(CallLog.Calls.NUMBER, "+15550101");
		call.put(CallLog.Calls.DATE, System.currentTimeMillis() - 3600000L);
		call.put(CallLog.Calls.DURATION, 60);
		call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		// The text is stored directly in the app's database, the same way setUp copies device
		// texts.
		Elterix.sContactDatabase.createSms("1", "+15550101", System.currentTimeMillis() - 7200000L, SmsDTO.TYPE_RECEIVED, "Landed");

		List<String> texts = AppDriver.texts(historyTab("c1"));
		// The entry shows the number as stored, with the country code, but is still matched to the
		// contact.
		assertTrue(texts.toString(), texts.contains("+15550101 - 1 min, 0 sec"));
		assertTrue(texts.toString(), texts.contains("Landed"));
	}

	@Test
	public void aFailedFetchShowsTheAppsMessageWithTheLocalEntriesAndRefreshLoadsAgain() throws Exception {
		// The cloud is stopped before the card opens, so the history fetch fails.
		AppDriver.stopCloud();
		Activity card = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ElterixContactView.class)
				.setData(Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, "c1")));
		Activity history = AppDriver.tab((TabActivity) card, ElterixContactView.TAB_VIEW_HISTORY);
		String error = "Could not connect to Elterix - Displaying local data only.";
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(history).contains(error), 60000));
		// Even after the failure, device texts such as "See you soon" are listed.
		assertTrue(AppDriver.texts(history).contains("See you soon"));

		AppDriver.cloud("stubs/cloud-data.json");
		// With the cloud back, the refresh menu item must load the emails and clear the error
		// text.
		shadowOf(history).clickMenuItem(R.id.refresh);
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(history).contains("Design review"), 60000));
		assertFalse(AppDriver.texts(history).contains(error));
	}

	@Test
	public void theGraphPageIsLoadedAndGetsTheWeeklyCountsOfTheEmails() throws Exception {
		WebView graph = (WebView) historyTab("c1").findViewById(R.id.webview);

		// The graph is a bundled asset page; its data comes from the object registered under the
		// JavaScript name "graphProvider".
		assertEquals("file:///android_asset/relhist.html", shadowOf(graph).getLastLoadedUrl());
		Object provider = shadowOf(graph).getJavascriptInterface("graphProvider");
		// getGraphData is called by reflection, as the page's script would call it; setAccessible
		// lets the call through even if the object's class is not public.
		Method getGraphData = provider.getClass().getMethod("getGraphData");
		getGraphData.setAccessible(true);
		JSONObject data = (JSONObject) getGraphData.invoke(provider);
		JSONArray points = data.getJSONArray("dataSet");
		int total = 0;
		int highest = 0;
		// Each point is an array whose index 1 holds that week's count; the loop sums the counts
		// and tracks the highest.
		for (int i = 0; i < points.length(); i++) {
			total += points.getJSONArray(i).getInt(1);
			highest = Math.max(highest, points.getJSONArray(i).getInt(1));
		}
		// 52 weekly points whose counts add up to the 5 emails named in the prose, with
		// maximumValue.y equal to the largest weekly count.
		assertEquals(52, points.length());
		assertEquals(5, total);
		assertEquals(highest, data.getJSONObject("maximumValue").getInt("y"));
	}
}
