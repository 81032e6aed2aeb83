/*
 * Tests the compose screen for several recipients, from finding contacts to sending. Contacts are
 * found through the search box or offered as suggestions, and each pick becomes a chip. The
 * finished message must leave as an ACTION_SEND intent aimed at the mail app installed on the
 * device. row polls a view group until one of its children shows a given text, and sent presses
 * next and returns the intent that was started. Further tests cover a share arriving from another
 * app, sending with no app able to take the message, and a recycled list row.
 */
package com.elterix.contacts.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elterix.contacts.R;

import standin.AppDriver;
import standin.CloudStandIn;
import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MultiComposeActivityTest {

	/** The row of the view group whose text view with the given id shows the text, once it is shown. */
	private static View row(ViewGroup list, int textId, String text) {
		// A one-element array lets the lambda record the row, since a lambda can only read
		// effectively final locals.
		View[] found = new View[1];
		AppDriver.waitFor(() -> {
			// Every child is checked and later matches overwrite earlier ones, so with duplicates
			// the lowest matching row is returned.
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView shown = (TextView) list.getChildAt(i).findViewById(textId);
				if (shown != null && text.equals(shown.getText().toString())) {
					found[0] = list.getChildAt(i);
				}
			}
			return found[0] != null;
		}, 10000);
		// If no row shows the text within the limit, the test fails with that text as its message.
		assertNotNull(text, found[0]);
		return found[0];
	}

	/**
	 * The compose screen must be finishing after next is pressed; otherwise the test fails here,
	 * before the started intent is read.
	 */
	private static Intent sent(Activity compose) {
		compose.findViewById(R.id.navigation_bar_next).performClick();
		AppDriver.idle();
		assertTrue(compose.isFinishing());
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void contactsFoundByTypingOneInCcAndASuggestionAreSentThroughTheChooser() throws Exception {
		AppDriver.cloud("stubs/cloud-data.json");
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		// installMailApp gives the send an activity to resolve to, whose component is asserted
		// after sending.
		DeviceStandIn.installMailApp();
		Activity compose = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), MultiComposeActivity.class));
		EditText search = (EditText) compose.findViewById(R.id.multi_compose_search_box);
		ViewGroup list = (ViewGroup) compose.findViewById(R.id.multi_compose_list);
		// The hint counts the six contacts that the loaded data holds for this user.
		assertEquals("Search 6 contacts", search.getHint().toString());

		// Each typed prefix narrows the list until the wanted row shows, and clicking it adds a
		// chip, so two picks give two chips.
		search.setText("car");
		row(list, R.id.multi_compose_contact_row_name, "Carol Chen").performClick();
		search.setText("dav");
		row(list, R.id.multi_compose_contact_row_name, "Dave Diaz").performClick();
		ViewGroup chips = (ViewGroup) compose.findViewById(R.id.multi_compose_multiple_contacts_layout);
		assertEquals(2, chips.getChildCount());

		chips.getChildAt(1).performClick();
		AppDriver.idle();
		Dialog addressee = ShadowDialog.getLatestDialog();
		assertEquals("Dave Diaz", ((TextView) addressee.findViewById(R.id.multi_compose_addressee_dialog_name)).getText().toString());
		ViewGroup addresses = (ViewGroup) addressee.findViewById(R.id.multi_compose_addressee_dialog_email_list);
		row(addresses, R.id.multi_compose_addressee_dialog_email_row_email, "dave@globex.example")
				.findViewById(R.id.multi_compose_addressee_dialog_email_row_button).performClick();
		addressee.findViewById(R.id.multi_compose_addressee_dialog_ok_button).performClick();
		AppDriver.idle();

		// Once these picks are made, the list turns to suggestions under the FREQUENTLY EMAILED
		// WITH... header, with Grace Green as the only entry, and picking her makes a third chip.
		View suggested = row(list, R.id.multi_compose_contact_row_name, "Grace Green");
		assertEquals("FREQUENTLY EMAILED WITH...", ((TextView) compose.findViewById(R.id.multi_compose_list_header)).getText().toString());
		assertEquals(1, ((ListView) list).getAdapter().getCount());
		suggested.performClick();
		assertEquals(3, chips.getChildCount());

		// Carol and Grace must be in EXTRA_EMAIL, compared as sets so their order does not matter,
		// and Dave alone in EXTRA_CC.
		Intent message = sent(compose);
		assertEquals(Intent.ACTION_SEND, message.getAction());
		assertEquals(new ComponentName(DeviceStandIn.MAIL_PACKAGE, DeviceStandIn.MailApp.class.getName()), message.getComponent());
		assertEquals(new HashSet<String>(Arrays.asList("carol@acme.example", "grace@acme.example")),
				new HashSet<String>(Arrays.asList(message.getStringArrayExtra(Intent.EXTRA_EMAIL))));
		assertArrayEquals(new String[] { "dave@globex.example" }, message.getStringArrayExtra(Intent.EXTRA_CC));
	}

	@Test
	public void aShareFromAnotherAppArrivesPreFilled() throws Exception {
		AppDriver.cloud("stubs/cloud-data.json");
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		DeviceStandIn.installMailApp();
		Uri photo = Uri.parse("content://media/external/images/media/1");
		// The share carries a JPEG stream, one address, a subject and text, and each must reach
		// the mail app unchanged except the text.
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo)
				.putExtra(Intent.EXTRA_EMAIL, new String[] { "erin@initech.example" })
				.putExtra(Intent.EXTRA_SUBJECT, "Notes").putExtra(Intent.EXTRA_TEXT, "See the notes.");
		Activity compose = AppDriver.start(share);
		assertEquals(MultiComposeActivity.class, compose.getClass());
		// The shared address is matched to a stored contact and shown as one described recipient,
		// not as chips.
		assertEquals("Erin Evans (Engineer, Initech)",
				((TextView) compose.findViewById(R.id.multi_compose_single_contact_description)).getText().toString());

		Intent message = sent(compose);
		assertEquals(new ComponentName(DeviceStandIn.MAIL_PACKAGE, DeviceStandIn.MailApp.class.getName()), message.getComponent());
		assertArrayEquals(new String[] { "erin@initech.example" }, message.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Notes", message.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text gets a blank line and the app's signature string added after it.
		assertEquals("See the notes.\n\n" + compose.getString(R.string.multicompose_signature), message.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("image/jpeg", message.getType());
		assertEquals(photo, message.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void withNoAppToSendWithTheChooserClosesAndTheMessageStays() throws Exception {
		// No cloud data is loaded and no mail app is installed here, so the send has nowhere to
		// go.
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		Activity compose = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), MultiComposeActivity.class));
		compose.findViewById(R.id.navigation_bar_next).performClick();
		AppDriver.idle();
		// The latest dialog must already be closed, and the compose screen stays open so the
		// message is kept.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(compose.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aRowRecycledForAContactWithNoEmailKeepsNothingOfTheContactBefore() throws Exception {
		CloudStandIn cloud = AppDriver.cloud("stubs/cloud-data.json");
		List<Map<String, Object>> contacts = (List<Map<String, Object>>) cloud.users.get("ann@contacts.example").get("contacts");
		// The contact at index 3 of the data loses all its emails before the user is set up.
		contacts.get(3).put("emails", CloudStandIn.list());
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		Activity compose = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), MultiComposeActivity.class));
		ListView list = (ListView) compose.findViewById(R.id.multi_compose_list);
		View carol = row(list, R.id.multi_compose_contact_row_name, "Carol Chen");

		// As the list does on a scroll, Carol's row is handed back to show Frank, who has no email.
		View frank = list.getAdapter().getView(3, carol, list);
		// The details line must be empty rather than keep the address Carol's row showed.
		assertEquals("Frank Fox", ((TextView) frank.findViewById(R.id.multi_compose_contact_row_name)).getText().toString());
		assertEquals("", ((TextView) frank.findViewById(R.id.multi_compose_contact_row_details)).getText().toString());
		// Clicking a contact with no address must add no chip.
		frank.performClick();
		AppDriver.idle();
		assertEquals(0, ((ViewGroup) compose.findViewById(R.id.multi_compose_multiple_contacts_layout)).getChildCount());
	}
}
