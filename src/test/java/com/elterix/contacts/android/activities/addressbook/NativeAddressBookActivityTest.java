package com.elterix.contacts.android.activities.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.CloudStandIn.list;
import static standin.CloudStandIn.map;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.xobnicloud.auth.AuthenticationService;

import standin.AppDriver;
import standin.CloudStandIn;
import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class NativeAddressBookActivityTest {
	/**
	 * Both alert texts must match a whole shown text, because alertShows uses List.contains and
	 * not a substring search.
	 */
	private static final String SUCCESS = "Addressbook upload to Elterix Cloud completed successfully. Please update contacts";
	private static final String FAILURE = "Addressbook upload to Elterix Cloud failed. Please try later";
	/**
	 * Set in setUp; tests read its users map to see what the app uploaded.
	 */
	private CloudStandIn cloud;

	@Before
	public void setUp() throws Exception {
		cloud = AppDriver.cloud("stubs/cloud-data.json");
		AppDriver.grantPermissions();
		DeviceStandIn.install("stubs/device-data.json");
	}

	private Activity open() {
		Activity screen = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), NativeAddressBookActivity.class));
		// The count stays empty until the address book has been read, so a non-empty count marks
		// the point from which all three counts can be trusted; the wait is capped at 5000 ms.
		assertTrue(AppDriver.waitFor(() -> ((TextView) screen.findViewById(R.id.addressbook_contact_count)).length() > 0, 5000));
		return screen;
	}

	private boolean alertShows(Activity screen, String message) {
		// Polls the screen's texts for up to 10000 ms and returns false if the message never
		// appears.
		return AppDriver.waitFor(() -> AppDriver.texts(screen).contains(message), 10000);
	}

	@Test
	public void showsTheCountsOfTheDeviceAddressBook() {
		Activity screen = open();

		// The counts agree with the upload test: Ivy Irwin's two numbers make 2 phones, Jack
		// Jones's address makes 1 email, and Kim Kent has neither.
		assertEquals("3", ((TextView) screen.findViewById(R.id.addressbook_contact_count)).getText().toString());
		assertEquals("2", ((TextView) screen.findViewById(R.id.addressbook_phone_count)).getText().toString());
		assertEquals("1", ((TextView) screen.findViewById(R.id.addressbook_email_count)).getText().toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void syncUploadsTheContactsForTheUser() {
		// The user signs in before the screen opens, so the upload lands under this user's entry.
		assertTrue(new AuthenticationService("ann@contacts.example", "secret1").authenticate().isSuccessful());
		Activity screen = open();

		screen.findViewById(R.id.syncButton).performClick();

		assertTrue(AppDriver.texts(screen).toString(), alertShows(screen, SUCCESS));
		// Phones are sent as tel: and emails as smtp: ids with their type, local_id is the device
		// row id, and a contact with no endpoints is still uploaded with an empty list.
		assertEquals(list(
				map("name", "Ivy Irwin", "local_id", "1", "endpoints", list(
						map("id", "tel:5550201", "type", "mobile"), map("id", "tel:5550202", "type", "work"))),
				map("name", "Jack Jones", "local_id", "2", "endpoints", list(
						map("id", "smtp:jack@jones.example", "type", "home"))),
				map("name", "Kim Kent", "local_id", "3", "endpoints", list())),
				cloud.users.get("ann@contacts.example").get("uploaded_contacts"));
		// Besides its local id, each contact carries the time of its upload.
		Map<String, Object> book = (Map<String, Object>) cloud.users.get("ann@contacts.example").get("uploaded_book");
		// Every contact in the uploaded book must have a local_update value.
		for (Map<String, Object> contact : (List<Map<String, Object>>) book.get("contacts")) {
			assertNotNull(contact.toString(), contact.get("local_update"));
		}
	}

	@Test
	public void syncUploadsNamesBeyondLatin1Whole() {
		ContentValues name = new ContentValues();
		// The added character lies outside Latin-1, so a lossy encoding on the way would change
		// the name.
		name.put(ContactsContract.Contacts.DISPLAY_NAME, "Kim Kent \u91d1");
		// Row _id 3 is Kim Kent, uploaded with local_id "3".
		RuntimeEnvironment.getApplication().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, name, "_id = 3", null);
		assertTrue(new AuthenticationService("ann@contacts.example", "secret1").authenticate().isSuccessful());
		Activity screen = open();

		screen.findViewById(R.id.syncButton).performClick();

		assertTrue(AppDriver.texts(screen).toString(), alertShows(screen, SUCCESS));
		List<?> uploaded = (List<?>) cloud.users.get("ann@contacts.example").get("uploaded_contacts");
		// Index 2 is Kim Kent, the third contact in upload order.
		assertEquals("Kim Kent \u91d1", ((Map<?, ?>) uploaded.get(2)).get("name"));
	}

	@Test
	public void syncShowsTheFailureAlertWhenTheCloudRefusesOrIsDown() {
		// No user has signed in yet, so this first sync has no session and must fail.
		Activity screen = open();
		screen.findViewById(R.id.syncButton).performClick();
		assertTrue("no session", alertShows(screen, FAILURE));

		assertTrue(new AuthenticationService("ann@contacts.example", "secret1").authenticate().isSuccessful());
		// The user is now signed in but the cloud is stopped, so the failure comes from the cloud
		// being unreachable; a new screen is opened for this second try.
		AppDriver.stopCloud();
		screen = open();
		screen.findViewById(R.id.syncButton).performClick();
		assertTrue("cloud down", alertShows(screen, FAILURE));
	}
}
