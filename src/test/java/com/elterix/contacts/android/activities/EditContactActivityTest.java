package com.elterix.contacts.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.provider.ContactDTO;
import com.elterix.contacts.android.provider.LocalDataHelper;

import standin.AppDriver;
import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class EditContactActivityTest {

	private Activity openEditor(String guid) {
		Activity edit = AppDriver.start(new Intent(Intent.ACTION_EDIT, Uri.parse("guid://" + guid)));
		assertTrue(AppDriver.waitFor(() -> edit.findViewById(R.id.edit_contact_layout).getVisibility() == View.VISIBLE, 10000));
		return edit;
	}

	/**
	 * Rows are children of the phone or email list in display order, with row 0 first.
	 */
	private static String endpoint(ViewGroup list, int row) {
		return ((EditText) list.getChildAt(row).findViewById(R.id.edit_contact_row_endpoint)).getText().toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void savedEditReachesTheCloudTheDatabaseAndSearch() throws Exception {
		CloudStandIn cloud = AppDriver.cloud("stubs/cloud-data.json");
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		Activity edit = openEditor("c1");
		EditText name = (EditText) edit.findViewById(R.id.edit_contact_name_edit);
		ViewGroup phones = (ViewGroup) edit.findViewById(R.id.edit_contact_phone_number_list);
		ViewGroup emails = (ViewGroup) edit.findViewById(R.id.edit_contact_email_address_list);
		assertEquals("Carol Chen", name.getText().toString());
		assertEquals("5550101", endpoint(phones, 0));
		// Each phone row has its own type button, which opens a chooser dialog; the first number
		// starts as mobile.
		Button type = (Button) phones.getChildAt(0).findViewById(R.id.edit_contact_row_type);
		assertEquals("mobile", type.getText().toString());
		assertEquals(2, emails.getChildCount());
		assertEquals("carol.chen@mail.example", endpoint(emails, 1));

		name.setText("Caroline Chen");
		type.performClick();
		AppDriver.idle();
		// Choosing the third radio button and then OK sets the type to office.
		RadioGroup types = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radio_chooser_dialog_radio_group);
		types.getChildAt(2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		AppDriver.idle();
		assertEquals("office", type.getText().toString());
		// A choice left with the back key is not taken.
		type.performClick();
		AppDriver.idle();
		((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radio_chooser_dialog_radio_group)).getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();
		AppDriver.idle();
		assertEquals("office", type.getText().toString());
		// A newly added phone row starts as mobile.
		edit.findViewById(R.id.edit_contact_add_phone_number).performClick();
		assertEquals("mobile", ((Button) phones.getChildAt(1).findViewById(R.id.edit_contact_row_type)).getText().toString());
		((EditText) phones.getChildAt(1).findViewById(R.id.edit_contact_row_endpoint)).setText("5550199");
		// Removing the second email row leaves only the first address.
		emails.getChildAt(1).findViewById(R.id.edit_contact_row_remove).performClick();
		edit.findViewById(R.id.edit_contact_save_changes).performClick();
		// Saving is asynchronous, and the editor finishing is the sign that it is done; the limit
		// is 30000.
		assertTrue(AppDriver.waitFor(edit::isFinishing, 30000));

		// Scans the user's cloud contacts for id c1, with the last match winning. If none matches,
		// held stays null and the next line fails with a NullPointerException.
		Map<String, Object> held = null;
		for (Map<String, Object> contact : (List<Map<String, Object>>) cloud.users.get("ann@contacts.example").get("contacts")) {
			held = contact.get("id").equals("c1") ? contact : held;
		}
		assertEquals("Caroline Chen", held.get("name"));
		// Phones are compared as sets, so their stored order doesn't matter: the first number is
		// now typed office and the added one mobile.
		assertEquals(new HashSet<Object>(Arrays.asList(CloudStandIn.map("number", "5550101", "type", "office"),
				CloudStandIn.map("number", "5550199", "type", "mobile"))), new HashSet<Object>((List<Object>) held.get("phones")));
		assertEquals("[carol@acme.example]", held.get("emails").toString());

		// The local copy holds the same edit: the new name, one email and two phones.
		ContactDTO stored = LocalDataHelper.getContactByGuid(RuntimeEnvironment.getApplication(), "c1");
		assertEquals("Caroline Chen", stored.getName());
		assertEquals("[carol@acme.example]", stored.getEmails().toString());
		assertEquals(2, stored.getPhoneNumbers().size());
		// Searching for the new first name finds the renamed contact, which shows that the search
		// data was updated as well.
		Activity search = AppDriver.start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Caroline")
				.setClass(RuntimeEnvironment.getApplication(), SearchableContact.class));
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(search).contains("Caroline Chen"), 10000));
	}

	@Test
	public void editPostedWhileTheCloudIsUnreachableEndsOnTheErrorPage() throws Exception {
		AppDriver.cloud("stubs/cloud-data.json");
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		Activity edit = openEditor("c2");
		((EditText) edit.findViewById(R.id.edit_contact_name_edit)).setText("David Diaz");
		// With the cloud stopped the save fails, and the editor shows its error layout instead of
		// finishing.
		AppDriver.stopCloud();
		try {
			edit.findViewById(R.id.edit_contact_save_changes).performClick();
			assertTrue(AppDriver.waitFor(() -> edit.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE, 30000));
		} finally {
			// Runs whether or not the wait passed.
			AppDriver.cloud("stubs/cloud-data.json");
		}
		// The error text is the app's own could-not-save string, and the editor stays open so the
		// edit is not lost.
		assertEquals(edit.getString(R.string.edit_contact_error_could_not_save),
				((TextView) edit.findViewById(R.id.error_text)).getText().toString());
		assertFalse(edit.isFinishing());
	}
}
