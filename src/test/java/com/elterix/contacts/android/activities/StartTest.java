/*
 * With permissions granted and nobody signed in, launching WelcomeActivity must end on
 * LoginActivity with app state LOGIN, showing both the sign-in and create-account texts.
 */
package com.elterix.contacts.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import standin.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void freshInstallStartsOnTheLoginScreen() throws Exception {
		AppDriver.grantPermissions();
		Activity screen = AppDriver.launch(WelcomeActivity.class);

		// launch returns the screen in front, so Welcome must have passed control on to login.
		assertEquals(LoginActivity.class, screen.getClass());
		assertEquals(Elterix.APPSTATE.LOGIN, Elterix.getAppState());
		List<String> texts = AppDriver.texts(screen);
		assertTrue(texts.toString(), texts.contains("Sign in"));
		assertTrue(texts.toString(), texts.contains("Create an account"));
	}
}
