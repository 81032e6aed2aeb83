/*
 * Tests the small and big search widgets through Robolectric's widget manager. The small widget
 * shows the contact count and opens the home, search and multi-compose screens. The big widget
 * shows a sign-in error until a user exists, then shows a contact card and steps through the
 * contacts with its arrows. click and step both run pending work before reading results, and the
 * views are re-read from the manager after each update because an update replaces them.
 */
package com.elterix.contacts.android.activities.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.activities.ElterixContactView;
import com.elterix.contacts.android.activities.HomeActivity;
import com.elterix.contacts.android.activities.MultiComposeActivity;
import com.elterix.contacts.android.activities.SearchableContact;
import com.elterix.contacts.android.provider.ContactSearchProvider;

import standin.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class SearchWidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each test gets its own instance, so the shadow belongs to the current test's application.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** Clicks the view and returns the intent of the activity that it started. */
	private Intent click(View widget, int id) {
		widget.findViewById(id).performClick();
		// Runs the pending work the click queued, so the started activity has been recorded before
		// it is read.
		AppDriver.idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void smallWidgetShowsTheContactCountAndOpensTheAppsScreens() throws Exception {
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		// createWidget returns the widget id; getViewFor gives the views as the app last applied
		// them.
		View widget = widgets.getViewFor(widgets.createWidget(SearchWidgetSmall.class, R.layout.search_widget));

		// Six contacts, the same six the big widget steps through.
		assertEquals("Search 6 contacts", text(widget, R.id.search_widget_text));
		assertEquals(HomeActivity.class.getName(), click(widget, R.id.searchbox_widget_icon).getComponent().getClassName());
		assertEquals(SearchableContact.class.getName(), click(widget, R.id.searchbox_widget_img).getComponent().getClassName());
		assertEquals(MultiComposeActivity.class.getName(), click(widget, R.id.search_widget_multi_compose).getComponent().getClassName());
	}

	@Test
	public void bigWidgetShowsTheErrorTextBeforeTheDownloadThenStepsThroughTheContacts() throws Exception {
		AppDriver.grantPermissions();
		int id = widgets.createWidget(SearchWidgetBig.class, R.layout.search_widget_big);
		View widget = widgets.getViewFor(id);
		// Only permissions are granted and no user exists, so the big widget shows its error text
		// and hides the card.
		assertEquals("Sign in to Elterix to see your contacts.", text(widget, R.id.search_widget_error_text));
		assertEquals(View.GONE, widget.findViewById(R.id.search_widget_contact_card).getVisibility());

		AppDriver.setUpUser("ann@contacts.example", "secret1");
		// The update runs after sign-in and the views are fetched again, because the earlier
		// reference shows the old state.
		SearchWidgetBig.updateAllWidgets(app);
		AppDriver.idle();
		widget = widgets.getViewFor(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.search_widget_contact_card).getVisibility());
		assertEquals("Carol Chen", text(widget, R.id.search_widget_contact_card_name));
		assertEquals("CTO, Acme", text(widget, R.id.search_widget_contact_card_title));
		Intent card = click(widget, R.id.search_widget_contact_card);
		assertEquals(ElterixContactView.class.getName(), card.getComponent().getClassName());
		// The card opens the contact view on the provider Uri followed by the guid.
		assertEquals(ContactSearchProvider.CONTENT_URI + "/c1", card.getDataString());

		// Stepping left from the first contact wraps to the last, Hank Hill, whose guid is c6.
		widget = step(id, R.id.search_widget_scroll_left);
		assertEquals("Hank Hill", text(widget, R.id.search_widget_contact_card_name));
		Intent compose = click(widget, R.id.search_widget_multi_compose);
		assertEquals(MultiComposeActivity.class.getName(), compose.getComponent().getClassName());
		assertEquals(ContactSearchProvider.CONTENT_URI + "/c6", compose.getDataString());
		// Multi-compose is opened with the contact's Uri and its email address as the first
		// recipient.
		assertEquals("hank@strickland.example", compose.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Rebuilt from the arrow's update alone, as on a rotation, the search box still opens the search.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertEquals(SearchableContact.class.getName(), click(widgets.getViewFor(id), R.id.searchbox_widget_img).getComponent().getClassName());
		// Six steps right from Hank Hill wrap to Carol Chen and come back to Hank Hill, showing
		// the full ring of six in order.
		for (String name : new String[] { "Carol Chen", "Dave Diaz", "Erin Evans", "Frank Fox", "Grace Green", "Hank Hill" }) {
			assertEquals(name, text(step(id, R.id.search_widget_scroll_right), R.id.search_widget_contact_card_name));
		}
	}

	/** Clicks the big widget's arrow and returns the widget as the update left it. */
	private View step(int id, int arrow) {
		widgets.getViewFor(id).findViewById(arrow).performClick();
		AppDriver.idle();
		// The arrow's update replaces the views, so they are read again from the manager.
		return widgets.getViewFor(id);
	}
}
