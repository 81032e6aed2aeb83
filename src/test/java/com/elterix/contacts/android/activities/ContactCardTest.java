/*
 * Opens contact cards for guids in the stub cloud data and checks the header, the details tab, and
 * the common tab that lists the people shared with the card's contact. card builds a view intent
 * from ContactSearchProvider.CONTENT_URI with the guid appended and starts it. nextStarted removes
 * and returns the next intent queued by the application. Each test signs the same user in with
 * AppDriver.setUpUser before opening a card.
 */
package com.elterix.contacts.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.provider.ContactSearchProvider;

import standin.AppDriver;
import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactCardTest {
	/**
	 * Kept so the common-tab test can empty the user's messages and then stop the service partway
	 * through.
	 */
	private CloudStandIn cloud;

	/** Each test has the stand-in's own data. */
	@Before
	public void freshCloud() throws Exception {
		cloud = AppDriver.cloud("stubs/cloud-data.json");
	}

	private static TabActivity card(String guid) {
		return (TabActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ElterixContactView.class)
				.setData(Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, guid)));
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void headerShowsNameAndPhotoWhichOpensTheQuickActions() throws Exception {
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		TabActivity card = card("c1");

		assertTrue(AppDriver.texts(card).contains("Carol Chen"));
		ImageView photo = (ImageView) card.findViewById(R.id.contact_image);
		// The photo arrives after the card has opened, so the test waits for the drawable to
		// become a bitmap.
		assertTrue(AppDriver.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable, 10000));
		card.findViewById(R.id.contact_image_layout).performClick();
		// Tapping the photo area opens the quick actions, which show as a popup window.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// c4 has no position or company.
		assertEquals("", ((TextView) card("c4").findViewById(R.id.contact_title)).getText().toString());
	}

	@Test
	public void detailsTabListsPhonesAndEmailsThatCallTextMailAndEdit() throws Exception {
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		// tab switches a fresh card to the details tab and returns the activity that shows it.
		Activity details = AppDriver.tab(card("c1"), ElterixContactView.TAB_VIEW_DETAILS);

		List<String> texts = AppDriver.texts(details);
		// The message carries every text found, so a failure shows what the tab actually held.
		assertTrue(texts.toString(), texts.containsAll(List.of("5550101", "mobile", "carol@acme.example", "carol.chen@mail.example")));
		// The phone row places a call with ACTION_CALL and a tel: URI. The SMS row starts an
		// intent whose data ends in the same number.
		details.findViewById(R.id.contact_info_phone_layout).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550101", call.getDataString());
		details.findViewById(R.id.contact_info_phone_sms_layout).performClick();
		assertTrue(nextStarted().getDataString().endsWith("5550101"));
		shadowOf(details).clickMenuItem(R.id.edit_contact);
		Intent edit = nextStarted();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("guid://c1", edit.getDataString());
	}

	@Test
	public void commonTabListsTheSharedPeopleInTheCloudsOrderAndOpensTheirCards() throws Exception {
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		Activity common = AppDriver.tab(card("c1"), ElterixContactView.TAB_VIEW_COMMON);
		TextView label = (TextView) common.findViewById(R.id.network_title);
		ListView list = (ListView) common.findViewById(R.id.networklist);

		// The list is filled only after a cloud fetch, so the test waits for an adapter before
		// reading the label.
		assertTrue(AppDriver.waitFor(() -> list.getAdapter() != null, 10000));
		assertEquals("Frequently emailed with", label.getText().toString());
		// Two people are in common, in the order the cloud returns them. Rows 0 and 1 are built
		// through the adapter and checked by name.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Grace Green", ((TextView) first.findViewById(R.id.text)).getText().toString());
		assertEquals("Dave Diaz", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text)).getText().toString());
		list.performItemClick(first, 0, 0);
		// Tapping the first row opens that person's card, and the card URI ends in that person's
		// guid.
		assertEquals("c5", nextStarted().getData().getLastPathSegment());

		// Refresh asks the cloud again: without the messages there is no one in common
		((List<?>) cloud.users.get("ann@contacts.example").get("messages")).clear();
		// The same menu item serves both refreshes, and each one waits for the label to change.
		shadowOf(common).clickMenuItem(R.id.refresh);
		assertTrue(AppDriver.waitFor(() -> label.getText().toString().equals("No common contacts"), 10000));

		// A failed fetch shows the app's message
		cloud.stop();
		shadowOf(common).clickMenuItem(R.id.refresh);
		assertTrue(AppDriver.waitFor(() -> label.getText().toString().startsWith("The network is not available"), 10000));
	}
}
