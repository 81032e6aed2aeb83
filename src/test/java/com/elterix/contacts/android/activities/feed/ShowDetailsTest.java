/*
 * Starts ShowDetails with origin, title, date and description extras and checks that the first
 * three appear as texts and the description appears in the HTML loaded into a web view. A second
 * start of the same intent with an empty description must load the no-stored-body text instead.
 */
package com.elterix.contacts.android.activities.feed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.elterix.contacts.R;

import standin.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ShowDetailsTest {
	@Test
	public void showsTheExtrasAndTheNoStoredBodyTextForAnEmptyDescription() throws Exception {
		AppDriver.grantPermissions();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowDetails.class)
				.putExtra("keyOrigin", "Carol Chen").putExtra("keyTitle", "Release plan")
				.putExtra("keyPubdate", "14 Dec, 2026").putExtra("keyDescription", "Here is the plan.");
		Activity screen = AppDriver.start(intent);

		List<String> texts = AppDriver.texts(screen);
		assertTrue(texts.toString(), texts.containsAll(List.of("Carol Chen", "Release plan", "14 Dec, 2026")));
		// data is the HTML string passed to loadDataWithBaseURL.
		String body = shadowOf((WebView) screen.findViewById(R.id.detailsdescription)).getLastLoadDataWithBaseURL().data;
		assertTrue(body, body.contains("Here is the plan."));

		// The intent is reused with only the description changed, and a new activity is started
		// from it.
		intent.putExtra("keyDescription", "");
		body = shadowOf((WebView) AppDriver.start(intent).findViewById(R.id.detailsdescription)).getLastLoadDataWithBaseURL().data;
		assertTrue(body, body.contains("No stored body for this message."));
	}
}
