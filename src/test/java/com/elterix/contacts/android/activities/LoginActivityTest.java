/*
 * Drives the login screen through its flows against cloud data loaded from a JSON file. Each test
 * starts from WelcomeActivity with permissions granted, types into fields, clicks, then checks the
 * shown text, the app state and the next started activity. Steps that need a server reply are
 * checked through AppDriver.waitFor with a ten-second limit, while checks made without the server
 * are asserted right after the click. The helpers at the bottom keep this sequence short, and
 * click calls AppDriver.idle after every press.
 */
package com.elterix.contacts.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.UIUtils;

import standin.AppDriver;
import standin.CloudStandIn;

/** Sign in, sign out, forgotten password, new account and server choice, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Read back by the tests, as passwordResets and users; createAccount replaces it when it loads
	 * the standard data a second time.
	 */
	private CloudStandIn cloud;
	/**
	 * The activity launched in setUp; every test uses it as the login screen.
	 */
	private Activity login;

	@Before
	public void setUp() throws Exception {
		// The cloud data is loaded first, so the activity launched below starts with it in place.
		cloud = AppDriver.cloud("stubs/cloud-data.json");
		AppDriver.grantPermissions();
		login = AppDriver.launch(WelcomeActivity.class);
	}

	@After
	public void tearDown() {
		// Runs after every test, including createAccount, which loads cloud data again partway
		// through.
		AppDriver.stopCloud();
	}

	@Test
	public void signInShowsAboutThenLogoutReturnsToLogin() {
		signIn(login, "ann@contacts.example", "secret1");
		// The stored login is read only after signIn has waited for the screen to finish.
		assertEquals("ann@contacts.example", AppInfo.getUserLogin());

		// Menu choices on both screens go through UIUtils.onOptionsItemSelected, and
		// AppDriver.follow opens the activity that choice started.
		UIUtils.onOptionsItemSelected(login, new RoboMenuItem(R.id.about));
		Activity about = AppDriver.follow(login);
		assertEquals("ann@contacts.example", text(about, R.id.userName));
		// With no domain picked, serverConfig shows contacts.example; the hidden picker test shows
		// it follows the picked domain.
		assertEquals("contacts.example", text(about, R.id.serverConfig));

		// Logout has to undo both records the sign-in set: the APPSTATE and AppInfo's logged-in
		// flag.
		UIUtils.onOptionsItemSelected(about, new RoboMenuItem(R.id.logout));
		assertEquals(LoginActivity.class, AppDriver.follow(about).getClass());
		assertEquals(Elterix.APPSTATE.LOGIN, Elterix.getAppState());
		assertFalse(AppInfo.isUserLoggedIn());
	}

	@Test
	public void emptyFieldsAndWrongPasswordGetTheirMessages() {
		// Empty fields are rejected without the server, so the message is checked at once; the
		// wrong password needs a reply and is awaited.
		click(login, R.id.login_button);
		assertTrue(shows(login, "Please enter valid email address and password"));
		type(login, R.id.login_user_email, "ann@contacts.example");
		type(login, R.id.login_user_password, "wrong");
		click(login, R.id.login_button);
		assertTrue(AppDriver.waitFor(() -> shows(login, login.getString(R.string.login_credentials_problem)), 10000));
		// A failed sign-in leaves the state at LOGIN instead of moving it to SETUP.
		assertEquals(Elterix.APPSTATE.LOGIN, Elterix.getAppState());
	}

	@Test
	public void forgottenPassword() {
		click(login, R.id.forgot_password);
		Activity reset = AppDriver.follow(login);
		// An unknown address gets password_error, and only the known address that follows is
		// recorded, so passwordResets holds exactly one entry.
		type(reset, R.id.emailAddress, "nobody@contacts.example");
		click(reset, R.id.ok);
		assertTrue(AppDriver.waitFor(() -> shows(reset, reset.getString(R.string.password_error)), 10000));
		type(reset, R.id.emailAddress, "ann@contacts.example");
		click(reset, R.id.ok);
		assertTrue(AppDriver.waitFor(() -> shows(reset, "An email to reset your password has been sent."), 10000));
		assertEquals(Arrays.asList("ann@contacts.example"), cloud.passwordResets);
		// Dismissing the confirmation dialog must close the reset screen.
		clickOk();
		assertTrue(reset.isFinishing());
	}

	@Test
	public void createAccount() throws Exception {
		// With a temporary data file holding waiting_list_status 0 and no users, the
		// create-account button answers with login_product_unavailable.
		File closed = File.createTempFile("closed", ".json");
		Files.writeString(closed.toPath(), "{\"waiting_list_status\": 0, \"users\": []}");
		AppDriver.cloud(closed.getPath());
		click(login, R.id.create_account_button);
		assertTrue(AppDriver.waitFor(() -> shows(login, login.getString(R.string.login_product_unavailable)), 10000));

		// After the standard data is reloaded, the same button opens the form, and that start is
		// awaited because it follows a server reply.
		cloud = AppDriver.cloud("stubs/cloud-data.json");
		click(login, R.id.create_account_button);
		assertTrue(AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
		Activity form = AppDriver.follow(login);
		type(form, R.id.username, "Cy Cole");
		type(form, R.id.emailAddress, "ann@contacts.example");
		type(form, R.id.password, "secret9");
		type(form, R.id.password2, "secret8");
		click(form, R.id.createAccount);
		// Mismatched passwords are caught in the form itself, so no wait is needed.
		assertTrue(shows(form, form.getString(R.string.create_account_same_password)));
		type(form, R.id.password2, "secret9");
		click(form, R.id.createAccount);
		assertTrue(AppDriver.waitFor(() -> shows(form, form.getString(R.string.create_account_exists)), 10000));
		type(form, R.id.emailAddress, "cy@contacts.example");
		click(form, R.id.createAccount);
		// shows compares whole texts, so the trailing space in the success message has to be
		// matched too.
		assertTrue(AppDriver.waitFor(() -> shows(form, "Account has been successfully created. "), 10000));

		clickOk();
		// The started activity carries the new password as an extra, and starting it must end
		// signed in, just as a normal sign-in does.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("secret9", next.getStringExtra("password"));
		signedIn(AppDriver.start(next));
		// The name typed into the form is what the cloud stored for the new user.
		assertEquals("Cy Cole", cloud.users.get("cy@contacts.example").get("name"));
	}

	@Test
	public void hiddenDomainPickerStoresTheDomainThatAboutShows() {
		// Five taps on the logo open the hidden domain picker, and item 0 is the domain asserted
		// below.
		for (int i = 0; i < 5; i++) {
			click(login, R.id.home_logo);
		}
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(picker).clickOnItem(0);
		AppDriver.idle();
		assertEquals("xobniedge.com", AppInfo.getElterixDomain());

		// The About item in the login screen's own menu must show the picked domain as well.
		shadowOf(login).clickMenuItem(R.id.aboutUsInLogin);
		assertEquals("xobniedge.com", text(AppDriver.follow(login), R.id.serverConfig));

		// No such host here: the sign-in ends on an error, not a crash.
		type(login, R.id.login_user_email, "ann@contacts.example");
		type(login, R.id.login_user_password, "secret1");
		click(login, R.id.login_button);
		assertTrue(AppDriver.waitFor(() -> shows(login, login.getString(R.string.generic_error_text)), 10000));
	}

	/**
	 * Because it waits through signedIn, callers can read the signed-in state as soon as it
	 * returns.
	 */
	private static void signIn(Activity login, String email, String password) {
		type(login, R.id.login_user_email, email);
		type(login, R.id.login_user_password, password);
		click(login, R.id.login_button);
		signedIn(login);
	}

	/** The login screen signed in and handed on to the setup wizard. */
	private static void signedIn(Activity login) {
		// The state and the started activity are read only after the login screen is finishing,
		// once the sign-in has completed.
		assertTrue(AppDriver.waitFor(login::isFinishing, 10000));
		assertEquals(Elterix.APPSTATE.SETUP, Elterix.getAppState());
		// getNextStartedActivity also removes the intent it returns from the shadow's record.
		assertEquals(AsyncTaskContact.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The AppDriver.idle call after the press lets the work the click posted run before callers
	 * assert.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		AppDriver.idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Matches a whole text among those that AppDriver.texts returns for the activity, not a part
	 * of one.
	 */
	private static boolean shows(Activity activity, String text) {
		return AppDriver.texts(activity).contains(text);
	}

	/**
	 * The confirmation dialogs in these flows are dismissed through their neutral button.
	 */
	private static void clickOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppDriver.idle();
	}
}
