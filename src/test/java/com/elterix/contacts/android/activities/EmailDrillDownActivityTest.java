package com.elterix.contacts.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.elterix.contacts.R;

import standin.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class EmailDrillDownActivityTest {
	@Test
	public void showsTheSubjectAndTheParticipantsThatAreContactsEachOpeningItsCardAndPictureItsQuickActions() throws Exception {
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		Activity screen = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), EmailDrillDownActivity.class)
				.setData(Uri.parse("email://c1/m1")));

		List<String> texts = AppDriver.texts(screen);
		// The sent day is worked out from now minus 53 hours, so the expected day of the month
		// tracks the current time instead of a fixed date.
		Calendar sent = Calendar.getInstance();
		sent.setTimeInMillis(System.currentTimeMillis() - 53 * 3600000L);
		assertTrue(texts.toString(), texts.containsAll(List.of("Release plan", "" + sent.get(Calendar.DAY_OF_MONTH))));
		// Checks everything from the Participants header to the end: each contact's name followed
		// by an address, with the sender tagged.
		assertEquals(List.of("Participants", "Carol Chen   (SENDER)", "carol@acme.example", "Grace Green", "grace@acme.example",
				"Dave Diaz", "dave@globex.example"), texts.subList(texts.indexOf("Participants"), texts.size()));
		ListView list = ((ListActivity) screen).getListView();
		// Child 3 and item 3 are the same row. Its image opens the popup, while the row itself
		// opens the card for c5.
		list.getChildAt(3).findViewById(R.id.image).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		shadowOf(list).performItemClick(3);
		Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ElterixContactView.class.getName(), card.getComponent().getClassName());
		assertEquals("content://com.elterix.contacts.android.provider.ContactSearchProvider/dictionary/c5", card.getDataString());

		texts = AppDriver.texts(AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), EmailDrillDownActivity.class)
				.setData(Uri.parse("email://c1/m5"))));
		// Message m5 shows the no-subject placeholder, and its participant address is the
		// contact's second one.
		assertTrue(texts.toString(), texts.contains("(No Subject)"));
		assertTrue(texts.toString(), texts.contains("carol.chen@mail.example"));
	}
}
