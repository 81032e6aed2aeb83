package com.elterix.contacts.android.activities.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.elterix.contacts.R;

import standin.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class SearchWidgetTest {
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void bigWidgetBeforeLoginShowsItsErrorText() throws Exception {
		AppDriver.grantPermissions();
		View widget = widgets.getViewFor(widgets.createWidget(SearchWidgetBig.class, R.layout.search_widget_big));

		assertEquals("Sign in to Elterix to see your contacts.", text(widget, R.id.search_widget_error_text));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.search_widget_error_layout).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.search_widget_contact_card).getVisibility());
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.search_widget_scroll_right).getVisibility());
	}
}
