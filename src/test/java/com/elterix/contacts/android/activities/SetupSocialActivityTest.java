/*
 * Drives the social-setup screen through connecting Twitter. A cloud user is signed in first so
 * the screen has a session. Tapping Twitter's setup starts the OAuth sign-on activity on the
 * Twitter sign-in URL, an HTTP-auth challenge there must open a password field, and the page's
 * result is handed back to the setup screen. Afterwards Twitter must show as checked with its
 * button disabled, while LinkedIn and Facebook stay unchecked. The click, nextStarted and shown
 * helpers are shared from AsyncTaskContactTest.
 */
package com.elterix.contacts.android.activities;

import static com.elterix.contacts.android.activities.AsyncTaskContactTest.click;
import static com.elterix.contacts.android.activities.AsyncTaskContactTest.nextStarted;
import static com.elterix.contacts.android.activities.AsyncTaskContactTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elterix.contacts.R;
import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.ElterixWebView;
import com.elterix.contacts.xobnicloud.auth.AuthenticationService;

import standin.AppDriver;
import standin.WebPages;

@RunWith(RobolectricTestRunner.class)
public class SetupSocialActivityTest {
	@Test
	public void connectsANetworkThroughItsSignInPageAndChecksIt() throws Exception {
		AppDriver.cloud("stubs/cloud-data.json");
		// Without an authenticated user the screen has no account to connect the network to.
		assertTrue(new AuthenticationService("bob@contacts.example", "secret2").authenticate().isSuccessful());
		Activity social = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), SetupSocialActivity.class));
		// Before any connection a network shows its empty check and hides the filled one.
		assertTrue(shown(social, R.id.twitter_empty_check) && !shown(social, R.id.twitter_check));

		click(social.findViewById(R.id.setup_twitter));
		// The progress layout shows while the sign-on runs and must be gone once it is done.
		assertTrue(shown(social, R.id.twitter_progressbarlayout));
		Activity signOn = AppDriver.start(nextStarted(OAuthSignOnActivity.class));
		ElterixWebView page = (ElterixWebView) signOn.findViewById(R.id.main_webview);
		assertEquals(AppInfo.getTwitterOauthWebUrl(), shadowOf(page).getLastLoadedUrl());
		// A page behind HTTP authentication asks for the password in a password field.
		shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, null, "www.contacts.example", "cloud");
		// Child 1 of the dialog's view group is taken to be the password field, so a change in the
		// dialog's field order breaks this cast.
		EditText password = (EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
		WebPages.load(page);
		// The sign-on activity's result goes back to the setup screen, which then checks the
		// connection.
		WebPages.returnResult(signOn, social);

		// Waits up to 20000 ms for the filled check, since the check against the cloud is not
		// immediate.
		assertTrue(AppDriver.waitFor(() -> shown(social, R.id.twitter_check), 20000));
		assertFalse(shown(social, R.id.twitter_progressbarlayout) || shown(social, R.id.twitter_empty_check));
		// A connected network's setup button is disabled while the other networks keep their empty
		// checks.
		assertFalse(social.findViewById(R.id.setup_twitter).isEnabled());
		assertTrue(shown(social, R.id.linkedin_empty_check) && shown(social, R.id.facebook_empty_check));

		click(social.findViewById(R.id.go_back));
		assertTrue(social.isFinishing());
	}
}
