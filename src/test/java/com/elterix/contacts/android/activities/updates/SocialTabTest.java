package com.elterix.contacts.android.activities.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.ElterixContactView;
import com.elterix.contacts.android.provider.ContactSearchProvider;

import standin.AppDriver;
import standin.CloudStandIn;
import standin.WebPages;

@RunWith(RobolectricTestRunner.class)
public class SocialTabTest {
	/**
	 * Tests change its users map before signing in and opening the tab.
	 */
	private CloudStandIn cloud;

	/** Each test has the stand-in's own data. */
	@Before
	public void freshCloud() throws Exception {
		cloud = AppDriver.cloud("stubs/cloud-data.json");
	}

	private static Activity socialTab(String guid) {
		Activity social = AppDriver.tab((TabActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ElterixContactView.class)
				.setData(Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, guid))), ElterixContactView.TAB_VIEW_SOCIAL);
		// Waits up to 10000 ms for the loading panel to become GONE.
		AppDriver.waitFor(() -> social.findViewById(R.id.home_updates_panel_loading).getVisibility() == View.GONE, 10000);
		return social;
	}

	/** Taps the one summary row of a network's list and opens the screen it asks for. */
	private static List<String> openRow(Activity social, int listId) {
		ListView list = (ListView) social.findViewById(listId);
		// Builds row 0's view and clicks position 0 with id 0, as a tap on the first row would.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return AppDriver.texts(AppDriver.follow(social));
	}

	private static boolean shown(Activity activity, int id) {
		// Only VISIBLE counts; both INVISIBLE and GONE give false.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	@Config(qualifiers = "h640dp")
	public void socialTabShowsASummaryPerNetworkAndEachOpensItsScreen() throws Exception {
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		Activity social = socialTab("c1");

		List<String> texts = AppDriver.texts(social);
		// Each network's summary: the LinkedIn job, company and connection count, the Facebook
		// birthday, and the newest tweet with its handle.
		assertTrue(texts.toString(), texts.containsAll(List.of("CTO", "Acme", "3 connections", "Birthday:March 3", "@carolc Shipping the new release today")));
		// Tweet times are relative, such as "3 hours ago", so they are matched by pattern instead
		// of by exact text.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d+ (minute|hour|day)s? ago")));

		List<String> linkedin = openRow(social, R.id.linkedin_list);
		assertTrue(linkedin.toString(), linkedin.containsAll(List.of("Carol Chen", "Software", "Springfield", "1st degree connection",
				"3 connections", "CTO", "2021 - Present", "Engineer", "Initech", "2015 - 2021")));
		List<String> facebook = openRow(social, R.id.facebook_list);
		assertTrue(facebook.toString(), facebook.containsAll(List.of("Carol Chen", "Birthday: March 3")));
		List<String> twitter = openRow(social, R.id.twitter_list);
		assertTrue(twitter.toString(), twitter.containsAll(List.of("Carol Chen @carolc", "2", "80", "120", "Shipping the new release today", "Coffee first")));
		// Both tweets show their own relative time.
		assertEquals(2, twitter.stream().filter(t -> t.matches("\\d+ (minute|hour|day)s? ago")).count());
	}

	@Test
	@Config(qualifiers = "h640dp")
	@SuppressWarnings("unchecked")
	public void aTweetWithoutAuthorStillShowsItsRowAndAJobWithoutCompanyShowsNone() throws Exception {
		// The first contact of the user's stub data, whose profiles map is keyed by network name.
		Map<String, Map<String, Object>> profiles = (Map<String, Map<String, Object>>) ((List<Map<String, Object>>) cloud.users
				.get("ann@contacts.example").get("contacts")).get(0).get("profiles");
		// The only tweet has text but no author field.
		profiles.get("twitter").put("x:Feeds", "[{\"text\":\"Shipping the new release today\"}]");
		// The second position has no company field, unlike the first with "Acme".
		profiles.get("linkedin").put("x:Profile", "{\"positions\":[{\"title\":\"CTO\",\"company\":\"Acme\",\"start\":\"2021\"},"
				+ "{\"title\":\"Intern\",\"start\":\"2014\",\"end\":\"2015\"}]}");
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		Activity social = socialTab("c1");

		ListView twitter = (ListView) social.findViewById(R.id.twitter_list);
		// Without an author the row still shows the contact's name.
		assertEquals("Carol Chen", ((TextView) twitter.getChildAt(0).findViewById(R.id.name)).getText().toString());
		ListView list = (ListView) social.findViewById(R.id.linkedin_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ListView jobs = (ListView) AppDriver.follow(social).findViewById(R.id.linkedinjoblist);
		// the list hands the first job's row back for the second job
		View row = jobs.getAdapter().getView(1, jobs.getAdapter().getView(0, null, jobs), jobs);
		assertEquals("Intern", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// The recycled row held "Acme", so an empty company shows the field is cleared and not
		// left over.
		assertEquals("", ((TextView) row.findViewById(R.id.company)).getText().toString());
	}

	@Test
	public void aContactWithoutANetworkShowsItsNoProfilePanel() throws Exception {
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		// Contact c2 has LinkedIn in the stub data but no Facebook or Twitter profile.
		Activity social = socialTab("c2");

		assertTrue(shown(social, R.id.linkedin_list));
		assertTrue(shown(social, R.id.facebook_no_profile));
		assertTrue(shown(social, R.id.twitter_no_profile));
		assertTrue(AppDriver.texts(social).contains("No Twitter profile found."));
	}

	@Test
	public void anUnconnectedNetworkOffersItsSignInAndReloadsOnReturn() throws Exception {
		((List<?>) cloud.users.get("ann@contacts.example").get("connected")).remove("twitter");
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		Activity social = socialTab("c1");

		// With twitter removed from the user's connected networks, its panel shows a connect
		// message instead of the list.
		assertTrue(shown(social, R.id.connect_message_view_twitter));
		assertTrue(AppDriver.texts(social).contains("Log in to Twitter to see more information about Carol Chen"));
		social.findViewById(R.id.connect_message_view_twitter).performClick();
		// The sign-on screen is started for a result, so returnResult can deliver its outcome back
		// to the social tab.
		Activity signOn = AppDriver.start(shadowOf(social).getNextStartedActivityForResult().intent);
		WebView page = (WebView) signOn.findViewById(R.id.main_webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/account/socialdata/twitter.php"));
		WebPages.load(page);
		WebPages.returnResult(signOn, social);
		// Once the result comes back, the tab reloads and shows the Twitter list within 10000 ms.
		assertTrue(AppDriver.waitFor(() -> shown(social, R.id.twitter_list), 10000));
	}
}
