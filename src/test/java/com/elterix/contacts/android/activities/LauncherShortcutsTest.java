/*
 * Checks the launcher shortcut flow from both ends: an ACTION_CREATE_SHORTCUT request must answer
 * RESULT_OK with the app's name and icon resource, and the intent packed inside that answer must
 * itself start WelcomeActivity.
 */
package com.elterix.contacts.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;

import standin.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class LauncherShortcutsTest {
	@Test
	public void createShortcutAnswersWithAShortcutThatStartsWelcomeActivity() throws Exception {
		AppDriver.grantPermissions();
		// setPackage limits the request to this app's own activities, so the result read below
		// comes from its picker.
		Activity picker = AppDriver.start(new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage("com.elterix.contacts"));

		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("Elterix Contacts", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.elterix.contacts:drawable/homeicon", icon.resourceName);

		// Starting the packed intent, as a launcher would, proves the shortcut leads to the
		// welcome screen.
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		Activity started = AppDriver.start(shortcut);
		assertEquals(WelcomeActivity.class, started.getClass());
	}
}
