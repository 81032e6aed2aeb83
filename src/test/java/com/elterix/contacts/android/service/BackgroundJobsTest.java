/*
 * Checks the app's background jobs under Robolectric: the charger-driven contact update, its
 * failure when the cloud is down, the setup state after an older data version, the SMS copy, the
 * picture-cache clean-up and its alarm, and daily-use tracking. The tests share the app's static
 * state in Elterix and AppInfo with the code under test. Services are built with Robolectric and
 * their onHandleIntent is called directly on the test thread. AppDriver.idle or AppDriver.waitFor
 * then runs the main looper's queued work, so that broadcasts and posted results have landed
 * before each assertion.
 */
package com.elterix.contacts.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.activities.LoginActivity;
import com.elterix.contacts.android.activities.WelcomeActivity;
import com.elterix.contacts.android.activities.TrackingService;
import com.elterix.contacts.android.provider.ContactDatabaseAdapter;
import com.elterix.contacts.android.service.device.DeviceSmsObserverService;
import com.elterix.contacts.android.util.AppInfo;

import standin.AppDriver;
import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	/**
	 * Robolectric's application, which the tests cast to Elterix to call onCreate again, so the
	 * manifest's application class must be Elterix.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Lists every contact's name from the app's database, each followed by ';', in the cursor's
	 * order; the expected strings in the tests depend on that order and on the trailing ';'.
	 */
	private String names() {
		Cursor c = Elterix.sContactDatabase.getContactMatches("*", ContactDatabaseAdapter.mColumnMap, null, null, null, null);
		StringBuilder names = new StringBuilder();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			names.append(c.getString(c.getColumnIndex("name"))).append(';');
		}
		return names.toString();
	}

	@Test
	public void chargerSchedulesTheUpdateWhoseAlarmBringsTheChanges() throws Exception {
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Counted first because setUpUser may already have scheduled alarms; the test then checks
		// only that the charger adds one alarm and that unplugging removes it.
		int before = alarms.getScheduledAlarms().size();
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		AppDriver.idle();
		assertEquals(before + 1, alarms.getScheduledAlarms().size());
		Intent update = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Keeps the last alarm whose saved intent starts UpdateContactService; alarms without
			// a component are skipped, and update stays null if none matches.
			update = intent.getComponent() != null && intent.getComponent().getClassName().equals(UpdateContactService.class.getName()) ? intent : update;
		}
		assertNotNull(update);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		AppDriver.idle();
		assertEquals(before, alarms.getScheduledAlarms().size());

		// Restarts the cloud server with changed data; AppDriver carries the signed-in sessions
		// over, so the app's session from setUpUser is still accepted.
		AppDriver.cloud("src/test/resources/cloud-data-updated.json");
		// Runs the update with the intent the alarm would have sent, synchronously on the test
		// thread instead of waiting for the alarm to fire.
		Robolectric.buildIntentService(UpdateContactService.class, update).create().get().onHandleIntent(update);
		// The bookmark is stored just after the new rows are written.
		assertTrue(AppDriver.waitFor(() -> "1766000000000".equals(AppInfo.getContactBookmark()), 10000));
		assertEquals("Carol Chen-Park;Dave Diaz;Erin Evans;Frank Fox;Grace Green;Ivy Irwin;", names());
		assertEquals(6, AppInfo.getUserContactCount());
	}

	@Test
	public void updateWithTheCloudUnreachableLeavesTheAppInError() throws Exception {
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		// With the servers stopped, every request from the fetch fails, which should move the app
		// to ERROR within the 20-second wait.
		AppDriver.stopCloud();
		Elterix.sSyncController.fetchContactUpdatesAsync();
		assertTrue(AppDriver.waitFor(() -> Elterix.getAppState() == Elterix.APPSTATE.ERROR, 20000));
		assertFalse(Elterix.sSyncController.getLastContactFetchSuccessful());
		// AppDriver.launch follows each activity that WelcomeActivity and its successors start, so
		// this checks that the error state ends on the login screen.
		assertEquals(LoginActivity.class, AppDriver.launch(WelcomeActivity.class).getClass());
	}

	@Test
	public void olderDataVersionStartsInSetup() {
		// Builds a signed-in, NORMAL state whose stored data version is one behind the current
		// one, then reruns the application's start-up on it.
		AppInfo.storeSessionKey("session");
		Elterix.updateAppState(Elterix.APPSTATE.NORMAL);
		AppInfo.setCurrentDataVersion(Elterix.CURRENT_DATA_VERSION - 1);
		((Elterix) app).onCreate();
		assertEquals(Elterix.APPSTATE.SETUP, Elterix.getAppState());
	}

	@Test
	public void sentSmsIsCopiedOnlyWhenAllowed() throws Exception {
		DeviceStandIn.install("stubs/device-data.json");
		Robolectric.buildService(DeviceSmsObserverService.class).create();
		ContentValues sms = new ContentValues();
		sms.put("address", "5550104");
		sms.put("body", "Running late");
		sms.put("date", System.currentTimeMillis());
		// Type 2 is Android's sent-message type; the insert should be noticed by the observer
		// service created above.
		sms.put("type", 2);
		sms.put("thread_id", 2);
		app.getContentResolver().insert(Uri.parse("content://sms/"), sms);
		AppDriver.idle();
		// With the SMS permission not yet set in AppInfo, nothing is copied. The second message
		// has a different body, so the count below covers only that message.
		assertEquals(0, Elterix.sContactDatabase.getSmses("body = ?", new String[] { "Running late" }, null, null).getCount());

		AppInfo.setLocalDataPermissionSMS(true);
		sms.put("body", "Here now");
		app.getContentResolver().insert(Uri.parse("content://sms/"), sms);
		AppDriver.idle();
		assertEquals(1, Elterix.sContactDatabase.getSmses("body = ?", new String[] { "Here now" }, null, null).getCount());
	}

	@Test
	public void cleanUpEmptiesThePictureCacheAndTrackingReachesAnalytics() throws Exception {
		File picture = new File(Elterix.getContactTempDirectory(), "c1");
		assertTrue(picture.createNewFile());
		// The clean-up service is run with a null intent, so its work must not depend on the
		// intent.
		Robolectric.buildIntentService(DiskCacheCleanUpService.class).create().get().onHandleIntent(null);
		assertFalse(picture.exists());
		// The cached file is removed but the directory itself is kept.
		assertTrue(Elterix.getContactTempDirectory().isDirectory());
		// Started on a device that has been up for days, the clean-up still comes a day later.
		ShadowSystemClock.advanceBy(Duration.ofDays(3));
		((Elterix) app).onCreate();
		ShadowAlarmManager.ScheduledAlarm cleanUp = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			cleanUp = intent.getComponent() != null && intent.getComponent().getClassName().equals(DiskCacheCleanUpService.class.getName()) ? alarm : cleanUp;
		}
		// The expected delay is measured against the clock that matches the alarm's type: the wall
		// clock for RTC_WAKEUP, otherwise the time since boot.
		long now = cleanUp.type == AlarmManager.RTC_WAKEUP ? ShadowSystemClock.currentTimeMillis() : SystemClock.elapsedRealtime();
		// One day plus 15 seconds: 86,400,000 + 15,000 = 86,415,000 ms after now, even though the
		// clock was moved on three days before onCreate.
		assertEquals(24 * 60 * 60 * 1000 + 15 * 1000, cleanUp.triggerAtTime - now);

		Robolectric.buildIntentService(TrackingService.class).create().get().onHandleIntent(null);
		AppDriver.idle();
		// The GoogleAnalyticsTracker on the test classpath logs each trackPageView as "page view "
		// plus the page under tag Analytics, so this checks that the tracking service tracked
		// /AndroidClient/DailyUse/.
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("page view /AndroidClient/DailyUse/")));
	}
}
