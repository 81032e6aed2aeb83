/*
 * Drives the setup wizard that follows sign-in through Robolectric. It checks the account list,
 * the sign-on screen the list starts, and each later setup screen down to the home screen. Before
 * each test, setUp loads the cloud and device data from the stubs files and grants permissions.
 * Each test then calls signIn, which types into the login screen and follows the started activity
 * to the wizard. The static helpers read views as a person would: click refuses hidden or disabled
 * views, row finds an account row by its tag, and image reports which drawable resource an
 * ImageView was built from.
 */
package com.elterix.contacts.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.provider.ContactDatabaseAdapter;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.ElterixWebView;

import standin.AppDriver;
import standin.CloudStandIn;
import standin.DeviceStandIn;
import standin.WebPages;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskContactTest {
	/**
	 * Kept so a test can change a user's cloud entry before signing in, as the second test does
	 * with the connected list.
	 */
	private CloudStandIn cloud;

	@Before
	public void setUp() throws Exception {
		// Every test starts from the stub files: cloud users come from cloud-data.json and the
		// device's accounts and data from device-data.json.
		cloud = AppDriver.cloud("stubs/cloud-data.json");
		DeviceStandIn.install("stubs/device-data.json");
		AppDriver.grantPermissions();
	}

	@Test
	public void listsTheDeviceAccountsAndConnectsThemThroughSignInPages() throws Exception {
		AsyncTaskContact wizard = signIn("ann@contacts.example", "secret1");
		// Before any connection, the device's own account row shows the add icon and the typed
		// address shows the email icon with an empty status. Continue stays disabled while no row
		// is connected.
		assertEquals(R.drawable.account_add_gmail, image(row(wizard, "ann.archer@gmail.com"), R.id.imageView1));
		assertEquals(R.drawable.history_icon_email, image(row(wizard, "ann@contacts.example"), R.id.imageView1));
		assertEquals(R.drawable.account_icon_empty, image(row(wizard, "ann@contacts.example"), R.id.account_status_image));
		assertFalse(wizard.findViewById(R.id.setup_email_continue).isEnabled());

		// Tapping the unconnected row starts sign-on. nextStarted also asserts the class, and the
		// intent is then started so its web view can be inspected.
		click(row(wizard, "ann@contacts.example"));
		Activity signOn = AppDriver.start(nextStarted(OAuthSignOnActivity.class));
		ElterixWebView page = (ElterixWebView) signOn.findViewById(R.id.main_webview);
		assertEquals(AppInfo.getGmailOauthWebUrl(), shadowOf(page).getLastLoadedUrl());
		// Once the page has loaded, the sign-on screen finishes with RESULT_CANCELED as its own
		// code. The row's status changes only after WebPages.returnResult hands the sign-on over
		// to the wizard.
		WebPages.load(page);
		assertTrue(signOn.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(signOn).getResultCode());

		WebPages.returnResult(signOn, wizard);
		// The status changes asynchronously, so it is polled with a limit of 20000. Only the
		// connected row turns to added, and that one connection is enough to enable Continue.
		assertTrue(AppDriver.waitFor(() -> image(row(wizard, "ann@contacts.example"), R.id.account_status_image)
				== R.drawable.account_icon_added, 20000));
		assertEquals(R.drawable.account_icon_empty, image(row(wizard, "ann.archer@gmail.com"), R.id.account_status_image));
		assertTrue(wizard.findViewById(R.id.setup_email_continue).isEnabled());

		click(wizard.findViewById(R.id.add_account_button));
		// The add-account screen replaces the list, and its continue button reads Back here.
		assertEquals("Back", ((Button) wizard.findViewById(R.id.setup_add_account_continue)).getText().toString());
		click(wizard.findViewById(R.id.setup_gapps));
		// The Gmail option starts sign-on with the OAuth URL as the EXTRA_URL extra. The wizard is
		// back on the account list without any result being returned.
		assertEquals(AppInfo.getGmailOauthWebUrl(), nextStarted(OAuthSignOnActivity.class).getStringExtra(OAuthSignOnActivity.EXTRA_URL));
		assertTrue(shown(wizard, R.id.setup_email_continue));
		click(wizard.findViewById(R.id.add_account_button));
		click(wizard.findViewById(R.id.setup_outlook));
		// The Outlook choice has its own continue step, which leads to the screen holding
		// outlook_button.
		click(wizard.findViewById(R.id.setup_outlook_continue));
		assertTrue(shown(wizard, R.id.outlook_button));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void newUserGoesThroughEveryScreenToTheHomeScreenWithContactsAndSms() throws Exception {
		// Ann connected her Gmail on the web before, and has not connected Twitter yet.
		List<Object> connected = (List<Object>) cloud.users.get("ann@contacts.example").get("connected");
		// The entry is changed in place, before signIn, so the account list is built from the
		// edited data.
		connected.add("gmail:ann@contacts.example");
		connected.remove("twitter");
		AsyncTaskContact wizard = signIn("ann@contacts.example", "secret1");
		// Because the connection is already in the cloud, the row shows added at once and Continue
		// can be tapped with no sign-on.
		assertEquals(R.drawable.account_icon_added, image(row(wizard, "ann@contacts.example"), R.id.account_status_image));
		click(wizard.findViewById(R.id.setup_email_continue));

		// On the social screen, the linkedin check shows as connected and Twitter as empty, which
		// follows the removal from the connected list.
		assertTrue(shown(wizard, R.id.linkedin_check) && shown(wizard, R.id.twitter_empty_check));
		// Connecting Twitter takes the same sign-on round trip as the first test, and the check
		// then turns on asynchronously.
		click(wizard.findViewById(R.id.setup_twitter));
		Activity signOn = AppDriver.start(nextStarted(OAuthSignOnActivity.class));
		WebPages.load((ElterixWebView) signOn.findViewById(R.id.main_webview));
		WebPages.returnResult(signOn, wizard);
		assertTrue(AppDriver.waitFor(() -> shown(wizard, R.id.twitter_check), 20000));
		click(wizard.findViewById(R.id.setup_social_continue));

		// The call log and calendar options are tapped while SMS is left alone. Afterwards their
		// AppInfo flags read false and the SMS flag true.
		click(wizard.findViewById(R.id.setup_local_data_index_call_log));
		click(wizard.findViewById(R.id.setup_local_data_index_calendar));
		click(wizard.findViewById(R.id.setup_local_data_continue));
		assertFalse(AppInfo.hasLocalDataPermissionCallLog() || AppInfo.hasLocalDataPermissionCalendar());
		assertTrue(AppInfo.hasLocalDataPermissionSMS());

		Button done = (Button) wizard.findViewById(R.id.setup_downloading_continue);
		// The download takes longest of all the waits, so its limit is 60000 before Done must be
		// both shown and enabled. Its background colour and white text are then checked.
		assertTrue(AppDriver.waitFor(() -> done.isShown() && done.isEnabled(), 60000));
		assertEquals(0xff1a4f9c, ((ColorDrawable) done.getBackground().getCurrent()).getColor());
		assertEquals(Color.WHITE, done.getCurrentTextColor());
		assertTrue(AppDriver.texts(wizard).contains(wizard.getString(R.string.setup_finished)));
		// Reads every contact that matches "*" and appends each guid followed by one space. Six
		// downloaded contacts in cursor order therefore give "c1 c2 c3 c4 c5 c6 ".
		Cursor contacts = Elterix.sContactDatabase.getContactMatches("*", ContactDatabaseAdapter.mColumnMap, null, null, null, null);
		StringBuilder guids = new StringBuilder();
		for (contacts.moveToFirst(); !contacts.isAfterLast(); contacts.moveToNext()) {
			guids.append(contacts.getString(contacts.getColumnIndex("guid"))).append(' ');
		}
		assertEquals("c1 c2 c3 c4 c5 c6 ", guids.toString());
		// Sorted by "date DESC", the first of the three stored messages is the newest, and that is
		// the body checked.
		Cursor sms = Elterix.sContactDatabase.getSmses(null, null, "date DESC", null);
		assertEquals(3, sms.getCount());
		sms.moveToFirst();
		assertEquals("See you soon", sms.getString(sms.getColumnIndex("body")));

		// Done sets the app state to NORMAL, starts the home screen and finishes the wizard, in
		// that order of checks.
		click(done);
		assertEquals(Elterix.APPSTATE.NORMAL, Elterix.getAppState());
		nextStarted(HomeActivity.class);
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void userWithoutContactsSeesTheNoContactsScreen() throws Exception {
		// This user has no contacts. Connecting Outlook and passing every screen without choosing
		// anything ends on the screen holding refresh and add_account rather than Done.
		AsyncTaskContact wizard = signIn("bob@contacts.example", "secret2");
		click(wizard.findViewById(R.id.add_account_button));
		click(wizard.findViewById(R.id.setup_outlook));
		click(wizard.findViewById(R.id.setup_outlook_continue));
		click(wizard.findViewById(R.id.setup_email_continue));
		click(wizard.findViewById(R.id.setup_social_continue));
		click(wizard.findViewById(R.id.setup_local_data_continue));
		assertTrue(AppDriver.waitFor(() -> shown(wizard, R.id.refresh), 20000));
		assertTrue(shown(wizard, R.id.add_account));

		// Refresh downloads again and, with still no contacts, returns to the same screen.
		click(wizard.findViewById(R.id.refresh));
		assertTrue(AppDriver.waitFor(() -> shown(wizard, R.id.refresh), 20000));
		// add_account leads back to the email account list.
		click(wizard.findViewById(R.id.add_account));
		assertTrue(shown(wizard, R.id.setup_email_continue));
	}

	/** Signs in on the login screen and returns the wizard once it shows the email accounts. */
	static AsyncTaskContact signIn(String email, String password) {
		// Launching the welcome screen gives the login activity. Sign-in completes asynchronously,
		// so the test waits until some activity is queued to start.
		Activity login = AppDriver.launch(WelcomeActivity.class);
		((EditText) login.findViewById(R.id.login_user_email)).setText(email);
		((EditText) login.findViewById(R.id.login_user_password)).setText(password);
		click(login.findViewById(R.id.login_button));
		assertTrue(AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000));
		// The activity that follow returns is cast to the wizard, so a login that leads elsewhere
		// fails here.
		AsyncTaskContact wizard = (AsyncTaskContact) AppDriver.follow(login);
		assertTrue(AppDriver.waitFor(() -> shown(wizard, R.id.setup_email_continue), 20000));
		return wizard;
	}

	/**
	 * Removes the next started intent from the application's queue and asserts that it targets the
	 * given class. If nothing was started, getNextStartedActivity returns null and the call fails
	 * with a NullPointerException.
	 */
	static Intent nextStarted(Class<? extends Activity> activity) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Returns false both for an id missing from the current layout and for a view that is hidden
	 * itself or sits under a hidden parent.
	 */
	static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.isShown();
	}

	/** Taps the view as a person can: only when it is shown and enabled. */
	static void click(View view) {
		// Failing here instead of clicking anyway keeps a test from reaching a screen through a
		// tap no user could make.
		assertTrue(view.isShown() && view.isEnabled());
		view.performClick();
		AppDriver.idle();
	}

	/**
	 * Each account row is tagged with its email. The first match is returned, and a missing row
	 * fails with the address in the message.
	 */
	static View row(Activity wizard, String email) {
		ViewGroup accounts = (ViewGroup) wizard.findViewById(R.id.accounts_list);
		for (int i = 0; i < accounts.getChildCount(); i++) {
			if (email.equals(accounts.getChildAt(i).getTag())) {
				return accounts.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + email);
	}

	/**
	 * Uses the drawable's shadow to get the resource id it was created from, so icons are compared
	 * as R.drawable ids rather than by their pixels.
	 */
	static int image(View view, int id) {
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
