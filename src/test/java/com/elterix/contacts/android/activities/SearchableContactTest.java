/*
 * Tests the contact search screen and the content provider behind it. The tests cover searches
 * started by ACTION_SEARCH intents, queries typed into the search box, suggestions queried the way
 * the search framework does, inserts, updates and batches through the ContentResolver, quick
 * actions on a result's picture, and paged loading of a long list. setUp signs the user in before
 * each test. The helpers read the list back as "name: detail" strings, taken only from rows tagged
 * with an EfficientContactAdapter.ViewHolder, so headers and the loading row are left out. type
 * waits up to three seconds for the rows shown to change.
 */
package com.elterix.contacts.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.provider.ContactSearchProvider;

import standin.AppDriver;
import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class SearchableContactTest {
	/**
	 * The Android XML namespace, needed to read the android: attributes of the searchable
	 * configuration.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	/**
	 * Used for resources, the content resolver and the shadow's record of started activities.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void queriesByNameEmailAndPhoneDigitsListTheMatchingContacts() {
		// With no query given, the whole list is shown.
		Activity screen = search(null);
		assertTrue(AppDriver.waitFor(() -> rows(screen).size() > 0, 10000));
		assertEquals("Search 6 contacts", ((EditText) screen.findViewById(R.id.editTextSearch)).getHint().toString());
		// The text at index 2 on the screen is the Top 10 header.
		assertEquals("Top 10", AppDriver.texts(screen).get(2));
		assertEquals("Carol Chen: carol@acme.example", rows(screen).get(0));
		// The "Top 10" header and the 6 contacts, with no "loading more" row after them.
		assertEquals(7, ((ListView) screen.findViewById(R.id.list)).getCount());

		// The detail line depends on the query: "Che" shows Carol's second address, which contains
		// it, "0104" shows Frank's phone number, and "tel:5550104" shows his email.
		assertEquals("[Carol Chen: carol.chen@mail.example]", type(screen, "Che"));
		assertEquals("[Frank Fox: frank@fox.example]", type(screen, "tel:5550104"));
		assertEquals("[Dave Diaz: dave@globex.example]", type(screen, "dave@globex.example"));
		assertEquals("[Frank Fox: 5550104]", type(screen, "0104"));
		// type gives up after three seconds even when nothing has changed, so the no-match message
		// is awaited separately.
		type(screen, "zzz");
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(screen).contains("No contacts match \"zzz\""), 10000));
	}

	@Test
	public void suggestionsComeFromTheProviderAndOpenTheCard() throws Exception {
		// The suggestion authority, selection and intent data are all read from R.xml.searchable,
		// so the test uses the values the search framework would use.
		XmlResourceParser searchable = app.getResources().getXml(R.xml.searchable);
		// Moves the parser forward to the searchable element before any attribute is read.
		while (!"searchable".equals(searchable.getName())) {
			searchable.next();
		}
		Uri suggest = Uri.parse("content://" + searchable.getAttributeValue(ANDROID, "searchSuggestAuthority")
				+ "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		// "Gr" is passed as the selection argument and matches only Grace Green.
		Cursor c = app.getContentResolver().query(suggest, null,
				searchable.getAttributeValue(ANDROID, "searchSuggestSelection"), new String[] {"Gr"}, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Grace Green", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// This guid is later appended to the configured intent data to rebuild the URI of a picked
		// suggestion.
		String guid = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));

		// As the search framework does to refresh a suggestion kept as a shortcut.
		Cursor shortcut = app.getContentResolver().query(Uri.parse("content://" + ContactSearchProvider.AUTHORITY + "/"
				+ SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/"
				+ c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID))), null, null, null, null);
		// The shortcut id from the suggestion row must return the same contact when queried under
		// SUGGEST_URI_PATH_SHORTCUT.
		assertTrue(shortcut != null && shortcut.moveToFirst());
		assertEquals("Grace Green", shortcut.getString(shortcut.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));

		// As the search dialog does for a picked suggestion.
		Uri data = Uri.parse(searchable.getAttributeValue(ANDROID, "searchSuggestIntentData") + "/" + guid);
		// A VIEW intent is expected to make SearchableContact start ElterixContactView at the
		// provider URI ending in c5.
		AppDriver.start(new Intent(Intent.ACTION_VIEW, data).setClass(app, SearchableContact.class));
		Intent card = shadowOf(app).getNextStartedActivity();
		assertEquals(ElterixContactView.class.getName(), card.getComponent().getClassName());
		assertEquals(Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, "c5"), card.getData());
	}

	@Test
	public void aContactInsertedOrUpdatedThroughTheProviderIsFoundAtItsUri() throws Exception {
		// The URI that insert returns is used below for both the update and the query.
		Uri added = app.getContentResolver().insert(ContactSearchProvider.CONTENT_URI,
				ContactSearchProvider.createContentValues("Hal Hill", "Buyer", null, "hal@hill.example", "c20", 1));
		ContentValues title = new ContentValues();
		title.put("title", "Chief buyer");
		// An update of one column through the item URI counts exactly one row, and the query
		// afterwards shows the new title with the name unchanged.
		assertEquals(1, app.getContentResolver().update(added, title, null, null));
		Cursor c = app.getContentResolver().query(added, null, null, null, null);
		assertTrue(c != null && c.moveToFirst());
		assertEquals("Hal Hill: Chief buyer", c.getString(c.getColumnIndex("name")) + ": " + c.getString(c.getColumnIndex("title")));

		// An update at the guid URI of a contact not yet stored adds it under that guid.
		Uri ida = Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, "c21");
		assertEquals(1, app.getContentResolver().update(ida,
				ContactSearchProvider.createContentValues("Ida Irons", null, null, null, "c21", 1), null, null));
		// The row added under c21 can then be queried at that same URI.
		assertTrue(app.getContentResolver().query(ida, null, null, null, null) != null);

		// A batch whose step fails reports the failure to its caller.
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		// The update at the guid URI counts one row, so withExpectedCount(2) makes the step fail,
		// and applyBatch must throw OperationApplicationException.
		batch.add(ContentProviderOperation.newUpdate(ida).withValue("title", "Lead").withExpectedCount(2).build());
		try {
			app.getContentResolver().applyBatch(ContactSearchProvider.AUTHORITY, batch);
			// This line is reached only if no exception came back to the caller.
			fail("the failed batch was reported as applied");
		} catch (OperationApplicationException expected) {
		}
	}

	@Test
	public void aResultOpensItsCardAndItsPictureTheQuickActions() {
		// A query given in the intent shows only Carol's row.
		Activity screen = search("Carol");
		assertTrue(AppDriver.waitFor(() -> rows(screen).size() == 1, 10000));
		ListView list = (ListView) screen.findViewById(R.id.list);
		View row = rowOf(list, "Carol Chen");
		// performItemClick passes the row and its position, as a tap would, and the card has to
		// open at the URI ending in c1.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent card = shadowOf(app).getNextStartedActivity();
		assertEquals(ElterixContactView.class.getName(), card.getComponent().getClassName());
		assertEquals(Uri.withAppendedPath(ContactSearchProvider.CONTENT_URI, "c1"), card.getData());

		// The quick actions must be listed in this order: a call and a text to her phone, then one
		// email per address.
		row.findViewById(R.id.image).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		String[] expected = {"android.intent.action.CALL tel:5550101", "android.intent.action.SENDTO smsto:5550101",
				"android.intent.action.SENDTO mailto:carol@acme.example",
				"android.intent.action.SENDTO mailto:carol.chen@mail.example"};
		assertEquals(expected.length, tracks.getChildCount());
		for (int i = 0; i < expected.length; i++) {
			View action = tracks.getChildAt(i);
			String shown = ((TextView) action.findViewById(R.id.title)).getText().toString();
			// Each title is the text after a colon of its expected intent, for example 5550101 for
			// the call, and each click must start that very action and data.
			assertTrue(shown, expected[i].endsWith(":" + shown));
			action.performClick();
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(expected[i], started.getAction() + " " + started.getData());
		}
		// Once the actions have been used, the popup is no longer showing.
		assertFalse(popup.isShowing());
	}

	@Test
	public void aNewSearchAfterOneThatMatchedNothingShowsItsResults() {
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(app, SearchableContact.class);
		// The controller is kept so that the same activity instance can receive a second intent.
		ActivityController<SearchableContact> controller = Robolectric.buildActivity(SearchableContact.class, intent).setup();
		Activity screen = controller.get();
		type(screen, "zzz");
		assertTrue(AppDriver.waitFor(() -> AppDriver.texts(screen).contains("No contacts match \"zzz\""), 10000));

		// As Android delivers a new intent: the activity is paused first.
		controller.pause().newIntent(new Intent(intent).putExtra(SearchManager.QUERY, "Carol")).resume();
		// The second query has to refill the list that was showing the no-match message.
		assertTrue(AppDriver.waitFor(() -> rows(screen).size() == 1, 10000));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theLoadingRowDrawnTwiceLoadsEachPageOnceAndThenTheRest() throws Exception {
		CloudStandIn cloud = AppDriver.cloud("stubs/cloud-data.json");
		List<Map<String, Object>> contacts = (List<Map<String, Object>>) cloud.users.get("ann@contacts.example").get("contacts");
		// Adds Nell contacts until the data holds 450, so the list needs more than one page.
		for (int i = contacts.size(); i < 450; i++) {
			contacts.add(CloudStandIn.map("id", "n" + i, "name", "Nell " + i, "score", 1, "phones", CloudStandIn.list(),
					"emails", CloudStandIn.list("nell" + i + "@mail.example"), "updated", 1765000000000L));
		}
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		Activity screen = search(null);
		ListAdapter list = ((ListView) screen.findViewById(R.id.list)).getAdapter();
		// 200 contacts, the four group headers and the "loading more" row.
		assertTrue(AppDriver.waitFor(() -> list.getCount() == 205, 10000));

		// As two layout passes do, the loading row is drawn twice before its page arrives.
		list.getView(204, null, null);
		// Drawing it a second time must not ask for the same page again; a count of 405 means
		// exactly one more page of 200 arrived.
		list.getView(204, null, null);
		assertTrue(AppDriver.waitFor(() -> list.getCount() == 405, 10000));
		// Drawing the new loading row fetches the last 50 contacts, and 450 contacts plus the four
		// headers, with no loading row after them, make 454.
		list.getView(404, null, null);
		assertTrue(AppDriver.waitFor(() -> list.getCount() == 454, 10000));
	}

	private Activity search(String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(app, SearchableContact.class);
		// A null query starts the search without SearchManager.QUERY.
		return AppDriver.start(query == null ? intent : intent.putExtra(SearchManager.QUERY, query));
	}

	/** Types the query into the search box and returns the rows once the list shows its results. */
	private String type(Activity screen, String query) {
		((EditText) screen.findViewById(R.id.editTextSearch)).setText(query);
		// The rows are saved before the wait so it can see the change; if none comes within three
		// seconds, the unchanged rows are returned.
		List<String> before = rows(screen);
		AppDriver.waitFor(() -> !rows(screen).equals(before), 3000);
		return rows(screen).toString();
	}

	/** "name: detail line" of each contact row that the list shows. */
	private static List<String> rows(Activity screen) {
		List<String> rows = new ArrayList<String>();
		ListView list = (ListView) screen.findViewById(R.id.list);
		// A list that is not shown yields an empty result.
		for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Only rows tagged with a ViewHolder are read as contacts; other rows, such as the
			// headers, are skipped.
			if (row.getTag() instanceof EfficientContactAdapter.ViewHolder) {
				rows.add(((TextView) row.findViewById(R.id.text)).getText() + ": "
						+ ((TextView) row.findViewById(R.id.title)).getText());
			}
		}
		return rows;
	}

	/**
	 * Returns the first shown row whose text view holds the name, and fails the test if there is
	 * none.
	 */
	private static View rowOf(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.text);
			if (text != null && name.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " is not listed");
	}
}
