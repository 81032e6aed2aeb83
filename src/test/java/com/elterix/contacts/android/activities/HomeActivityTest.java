/*
 * Checks the home screen reached by launching the welcome activity once a user has been set up. It
 * covers the photo tile grid and its timed and shake-driven swaps, the search hint, the stats
 * ribbon, the calendar page, the hidden memory dialog and the options menu. home sets the user up,
 * stores the calendar answer and asserts that the launch landed on HomeActivity. Much of the
 * screen loads in the background, so many checks wait, and several advance the paused main looper
 * one second at a time so that timers fire. The remaining helpers read started classes and texts,
 * find a list row by its text, and fake a swipe.
 */
package com.elterix.contacts.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.addressbook.NativeAddressBookActivity;
import com.elterix.contacts.android.provider.ContactSearchProvider;
import com.elterix.contacts.android.provider.EventDTO;
import com.elterix.contacts.android.util.AppInfo;

import standin.AppDriver;
import standin.CloudStandIn;
import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Before
	public void setUp() throws Exception {
		AppDriver.cloud("stubs/cloud-data.json");
		DeviceStandIn.install("stubs/device-data.json");
	}

	private static Activity home(String email, String password, boolean calendar) throws Exception {
		AppDriver.setUpUser(email, password);
		// the answer to the wizard's question on the calendar
		AppInfo.setLocalDataPermissionCalendar(calendar);
		Activity home = AppDriver.launch(WelcomeActivity.class);
		// Once setUpUser has run, launching the welcome screen goes straight to home; any other
		// class fails the test here.
		assertEquals(HomeActivity.class, home.getClass());
		return home;
	}

	@Test
	public void tilesShowTheContactsPhotosThenOneContactWithItsNameAndOpenTheirSocialTab() throws Exception {
		Activity home = home("cora@contacts.example", "secret3", true);
		GridView grid = (GridView) home.findViewById(R.id.myGrid);
		assertTrue(AppDriver.waitFor(() -> grid.getChildCount() > 0, 30000));

		// cora's nine contacts, each with a photo
		assertEquals(9, grid.getChildCount());
		// Each tile's current view must already hold a drawable.
		for (int i = 0; i < grid.getChildCount(); i++) {
			ViewFlipper tile = (ViewFlipper) grid.getChildAt(i).findViewById(R.id.tile_flipper);
			assertNotNull(((ImageView) tile.getCurrentView()).getDrawable());
		}
		// A tile's R.id.ContactGuid tag holds its contact's guid, and the card it opens must carry
		// that guid.
		String guid = (String) grid.getChildAt(0).getTag(R.id.ContactGuid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertOpensSocialTab(home, guid);

		// On the timer the next set zooms into one contact: its photo over four tiles, its network
		// around it, and its name.
		TextView name = (TextView) home.findViewById(R.id.nameText2);
		// Each pass moves the main looper on by one second so the swap timer can fire, within a
		// limit of 60000 in all.
		assertTrue(AppDriver.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return name.isShown();
		}, 60000));
		assertEquals(12, grid.getChildCount());
		List<String> names = Arrays.asList("Kim Kent", "Lee Lane", "Max Moss", "Nia Noor", "Oli Orr", "Pia Park",
				"Quin Quay", "Rae Ross", "Sam Sorel");
		assertTrue(name.getText().toString(), names.contains(name.getText().toString()));
		((View) name.getParent()).performClick();
		// The names map to guids k1 to k9 in list order, so a name at index 3 expects k4.
		assertOpensSocialTab(home, "k" + (names.indexOf(name.getText().toString()) + 1));

		// Opened again, with the photos now known, the tiles go on past the first set.
		GridView again = (GridView) AppDriver.launch(WelcomeActivity.class).findViewById(R.id.myGrid);
		assertTrue(AppDriver.waitFor(() -> again.getChildCount() > 0, 30000));
		// Lists are compared by identity, so the wait ends as soon as getTileImages returns a
		// different list object.
		List<?> firstSet = ((HomeActivity.TileImageAdapter) again.getAdapter()).getTileImages();
		assertTrue(AppDriver.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return ((HomeActivity.TileImageAdapter) again.getAdapter()).getTileImages() != firstSet;
		}, 30000));
	}

	@Test
	public void tilesShowThePhotosOfContactsWithNoNetwork() throws Exception {
		// ann without her messages: some contacts have photos, none has a network
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud-data.json")), "UTF-8"));
		data.getJSONArray("users").getJSONObject(0).put("messages", new JSONArray());
		File file = File.createTempFile("cloud", ".json");
		Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
		AppDriver.cloud(file.getPath());
		GridView grid = (GridView) home("ann@contacts.example", "secret1", true).findViewById(R.id.myGrid);
		// The test passes as long as tiles still appear without any network.
		assertTrue(AppDriver.waitFor(() -> grid.getChildCount() > 0, 30000));
	}

	@Test
	public void tilesGoOnChangingWhenTheUserLeavesAndComesBackBeforeTheNextSwap() throws Exception {
		Activity home = home("cora@contacts.example", "secret3", true);
		GridView grid = (GridView) home.findViewById(R.id.myGrid);
		assertTrue(AppDriver.waitFor(() -> grid.getChildCount() > 0, 30000));
		HomeActivity.TileImageAdapter tiles = (HomeActivity.TileImageAdapter) grid.getAdapter();
		List<?> shown = tiles.getTileImages();
		// Pausing and resuming through the instrumentation mimics the user leaving the screen and
		// coming back.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
		// The next set comes at most one swap delay after the return.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertTrue(AppDriver.waitFor(() -> tiles.getTileImages() != shown, 30000));

		// A shake before the next swap shows a set at once, and the swaps go on after it.
		List<?> beforeShake = tiles.getTileImages();
		Thread.sleep(2000);
		// One accelerometer event with the values (0, 0, 16) is sent to every registered listener
		// as the shake.
		shadowOf((SensorManager) home.getSystemService(Context.SENSOR_SERVICE))
				.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 0, 16 }).build());
		assertTrue(AppDriver.waitFor(() -> tiles.getTileImages() != beforeShake, 30000));
		List<?> afterShake = tiles.getTileImages();
		// The timed swaps carry on after the shake.
		assertTrue(AppDriver.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return tiles.getTileImages() != afterShake;
		}, 30000));
	}

	/**
	 * The card must open on the social tab: its data is the provider URI with the guid appended,
	 * and TAB_VIEW_KEY names the tab.
	 */
	private static void assertOpensSocialTab(Activity home, String guid) {
		Intent card = shadowOf(home).getNextStartedActivity();
		assertEquals(ElterixContactView.class.getName(), card.getComponent().getClassName());
		assertEquals(ContactSearchProvider.CONTENT_URI + "/" + guid, card.getDataString());
		assertEquals("TAB_VIEW_SOCIAL", card.getStringExtra("TAB_VIEW_KEY"));
	}

	@Test
	public void searchHintAndRibbonShowTheDownloadedCounts() throws Exception {
		Activity home = home("ann@contacts.example", "secret1", true);
		// The hint shows the number of downloaded contacts.
		assertTrue(AppDriver.texts(home).contains("Search 6 contacts"));

		// Tapping the ribbon shows the stats, which count contacts, email addresses, phone numbers
		// and accounts, and list the account address.
		home.findViewById(R.id.ribbon).performClick();
		assertEquals("6", text(home, R.id.home_stats_contact_count));
		assertEquals("7", text(home, R.id.home_stats_email_address_count));
		assertEquals("4", text(home, R.id.home_stats_phone_number_count));
		assertEquals("1", text(home, R.id.home_stats_account_number_count));
		assertEquals("ann@contacts.example", text(home, R.id.home_stats_addresses));
	}

	@Test
	public void calendarPageListsTheWeekAndAnEventShowsItsParticipants() throws Exception {
		// Design critique lasts thirteen hours
		Uri instances = Uri.parse("content://com.android.calendar/instances");
		// In the calendar provider, moves the end of event 2's instance to 13 hours after its
		// begin, so the event's detail screen later shows "(13 hr)".
		Cursor design = RuntimeEnvironment.getApplication().getContentResolver().query(instances, new String[] {"begin"}, "event_id = 2", null, null);
		design.moveToFirst();
		ContentValues end = new ContentValues();
		end.put("end", design.getLong(0) + 13 * 3600000L);
		design.close();
		RuntimeEnvironment.getApplication().getContentResolver().update(instances, end, "event_id = 2", null);
		Activity home = home("ann@contacts.example", "secret1", true);
		// Swiping left brings up the calendar page, whose list then loads in the background.
		swipeLeft(home);
		ListView events = (ListView) home.findViewById(R.id.events_list);
		assertTrue(AppDriver.waitFor(() -> events.getAdapter() != null, 30000));

		List<String> texts = AppDriver.texts(home);
		// Rows are grouped under day headers, and one of the headers starts with "Tomorrow ".
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Tomorrow ")));
		assertTrue(texts.toString(), texts.contains("Release review"));
		List<String> week = new ArrayList<String>();
		// Only EventDTO items are events; the other items are headers. The week therefore reads as
		// three events in list order.
		for (int i = 0; i < events.getCount(); i++) {
			if (events.getItemAtPosition(i) instanceof EventDTO) {
				week.add(((EventDTO) events.getItemAtPosition(i)).getmEventName());
			}
		}
		assertEquals(Arrays.asList("Release review", "Design critique", "Team offsite"), week);
		// the week's last day has its header too, at the end of the list
		String lastDay = new SimpleDateFormat("MMM d, yyyy").format(new Date(System.currentTimeMillis() + 7 * 86400000L));
		// The last item is a View rather than an event: the header for the day seven days from
		// now, whose text ends with that date in parentheses.
		Object last = events.getItemAtPosition(events.getCount() - 1);
		assertTrue(last.toString(), last instanceof View
				&& ((TextView) ((View) last).findViewById(R.id.text)).getText().toString().endsWith("(" + lastDay + ")"));

		View row = rowWithText(events, R.id.event_name, "Release review");
		// Tapping an event opens DrillDownActivity for it.
		events.performItemClick(row, events.getPositionForView(row), 0);
		Activity event = AppDriver.follow(home);
		assertEquals(DrillDownActivity.class, event.getClass());
		texts = AppDriver.texts(event);
		// Only participants who are contacts are listed, so the outside address in the event is
		// absent.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Release review", "(1 hr)", "Room 4",
				"Participants", "Carol Chen   (HOST)", "Dave Diaz", "Go through the release checklist.")));
		assertFalse(texts.toString(), texts.contains("pat@elsewhere.example"));

		ListView participants = ((DrillDownActivity) event).getListView();
		// A participant row opens the card for its contact, c2 in this case.
		View dave = rowWithText(participants, R.id.text, "Dave Diaz");
		participants.performItemClick(dave, participants.getPositionForView(dave), 0);
		Intent card = shadowOf(event).getNextStartedActivity();
		assertEquals(ElterixContactView.class.getName(), card.getComponent().getClassName());
		assertEquals(ContactSearchProvider.CONTENT_URI + "/c2", card.getDataString());

		// The critique's length comes from the end edited at the start of the test.
		row = rowWithText(events, R.id.event_name, "Design critique");
		events.performItemClick(row, events.getPositionForView(row), 0);
		texts = AppDriver.texts(AppDriver.follow(home));
		assertTrue(texts.toString(), texts.contains("(13 hr)"));
	}

	@Test
	public void calendarIsNotReadWhenTheUserDeclinedIt() throws Exception {
		Activity home = home("bob@contacts.example", "secret2", false);
		swipeLeft(home);
		// With the calendar answer false, the page shows the empty message instead of events.
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(home).contains("No events in the next seven days."), 30000));
	}

	@Test
	public void searchBoxOpensTheSearch() throws Exception {
		Activity home = home("bob@contacts.example", "secret2", true);
		home.findViewById(R.id.search_box).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals(SearchableContact.class.getName(), search.getComponent().getClassName());
	}

	@Test
	public void firstRunHintShowsOverTheSearchBoxAndGoesAwayWhenTapped() throws Exception {
		Activity home = home("bob@contacts.example", "secret2", true);
		// After one second the first-run hint is showing, and the already-shown flag is set while
		// it is still on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(hint.isShowing());
		assertTrue(AppInfo.isSearchHintAlreadyShown());

		hint.getContentView().performClick();
		assertFalse(hint.isShowing());
	}

	@Test
	public void sevenLogoTapsShowTheMemoryDialog() throws Exception {
		Activity home = home("bob@contacts.example", "secret2", true);
		View logo = home.findViewById(R.id.home_logo);
		// Six taps show no dialog. The seventh opens one whose web view holds HTML that reports
		// the available memory.
		for (int i = 0; i < 6; i++) {
			logo.performClick();
		}
		assertNull(ShadowDialog.getLatestDialog());
		logo.performClick();
		AppDriver.idle();
		String html = shadowOf((android.webkit.WebView) ShadowDialog.getLatestDialog().findViewById(R.id.DialogWebView))
				.getLastLoadData().data;
		assertTrue(html, html.contains("Available memory"));
	}

	@Test
	public void noNetworkTipOpensTheSocialSetup() throws Exception {
		AppDriver.setUpUser("bob@contacts.example", "secret2");
		// The tile loader is held back so that the screen stays as it is while it loads.
		PausedExecutorService background = new PausedExecutorService();
		// Tasks handed to this executor run only if the test runs them, and shutdownNow drops them
		// at the end.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Activity home = AppDriver.launch(WelcomeActivity.class);
		View tip = home.findViewById(R.id.no_network);
		// While the tile loader is held, the no-network tip is visible, and tapping it starts the
		// social setup.
		assertEquals(View.VISIBLE, tip.getVisibility());
		tip.performClick();
		assertEquals(SetupSocialActivity.class.getName(), started(home));
		background.shutdownNow();
	}

	@Test
	public void optionsMenuItemsReachTheirScreens() throws Exception {
		// Kept so the test can hold its lock around the update.
		CloudStandIn cloud = AppDriver.cloud("stubs/cloud-data.json");
		Activity home = home("bob@contacts.example", "secret2", true);
		assertTrue(shadowOf(home).clickMenuItem(R.id.about));
		assertEquals(AboutUs.class.getName(), started(home));
		assertTrue(shadowOf(home).clickMenuItem(R.id.native_addressbook));
		assertEquals(NativeAddressBookActivity.class.getName(), started(home));
		assertTrue(shadowOf(home).clickMenuItem(R.id.search));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) home.getSystemService(Activity.NOTIFICATION_SERVICE));
		// Held, the stand-in answers nothing: the update can't yet cancel its notification.
		synchronized (cloud) {
			// While the lock is held the update has started and notification 1 is present.
			assertTrue(shadowOf(home).clickMenuItem(R.id.update));
			assertNotNull(notifications.getNotification(1));
		}
		// Once the lock is released the update completes and notification 1 is cancelled.
		assertTrue(AppDriver.waitFor(() -> notifications.getNotification(1) == null, 10000));
		// Logout sets the state to LOGIN and starts the welcome screen.
		assertTrue(shadowOf(home).clickMenuItem(R.id.logout));
		assertEquals(Elterix.APPSTATE.LOGIN, Elterix.getAppState());
		assertEquals(WelcomeActivity.class.getName(), started(home));

		// Reload returns to setup: the state becomes SETUP, the wizard is started and home
		// finishes.
		assertTrue(shadowOf(home).clickMenuItem(R.id.reload));
		assertEquals(Elterix.APPSTATE.SETUP, Elterix.getAppState());
		assertEquals(AsyncTaskContact.class.getName(), started(home));
		assertTrue(home.isFinishing());
	}

	/**
	 * Removes the next intent started by this activity and returns its class name; if none was
	 * started, the call fails with a NullPointerException.
	 */
	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Only children that are currently laid out are searched, so a row scrolled out of view is not
	 * found.
	 */
	private static View rowWithText(ListView list, int id, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView shown = (TextView) list.getChildAt(i).findViewById(id);
			if (shown != null && shown.getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** A finger swipe from right to left across the home pages. */
	private static void swipeLeft(Activity home) {
		View flipper = home.findViewById(R.id.home_flipper);
		long t = SystemClock.uptimeMillis();
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 200, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 40, 200, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 40, 200, 0));
	}
}
