package com.elterix.contacts.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.elterix.contacts.R;

import standin.AppDriver;
import standin.DeviceStandIn;

/** A crash is written to the crash log, and About's "Send log" mails it to support. */
@RunWith(RobolectricTestRunner.class)
public class SendLogActivityTest {
	/**
	 * Written only by the handler from installPreviousHandler and read by the first test; it stays
	 * null until an uncaught exception reaches that handler, so if the crash never got there the
	 * getMessage call would throw.
	 */
	private static Throwable sReachedPrevious;

	/**
	 * Runs once before any test, so this handler is the default one when the app starts and the
	 * crash below is expected to end up here.
	 */
	@BeforeClass
	public static void installPreviousHandler() {
		// The handler that was there before the app's (the platform's, on a device).
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> sReachedPrevious = e);
	}

	@Test
	public void crashIsWrittenAndSendLogMailsItToSupport() throws Exception {
		AppDriver.grantPermissions();
		DeviceStandIn.installMailApp();
		// The exception is thrown on its own thread so that it goes uncaught to the default
		// handlers instead of failing the test.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("forced crash");
		});
		crash.start();
		// The handler runs on the crashing thread before it ends, so join guarantees the field is
		// set before it is read.
		crash.join();
		assertEquals("forced crash", sReachedPrevious.getMessage());

		Activity login = AppDriver.launch(WelcomeActivity.class);
		// About is reached only through the login screen's menu; the next line takes the screen
		// that this click started.
		shadowOf(login).clickMenuItem(R.id.aboutUsInLogin);
		Activity about = AppDriver.follow(login);
		// The kernel's build number follows its compiler part, which may hold brackets of its own.
		String build = new Scanner(new File("/proc/version")).findInLine("#\\d+");
		String kernel = ((TextView) about.findViewById(R.id.kernelVersion)).getText().toString();
		// The number must sit between a space and a newline in the shown text; for example, a
		// version line holding "#42" requires " #42\n".
		assertTrue(kernel, kernel.contains(" " + build + "\n"));

		// Without external storage the log and the crash go in the message's text.
		assertTrue(sendLog(about).getStringExtra(Intent.EXTRA_TEXT).contains("forced crash"));

		// The same About screen is reused, so sendLog taps the button a second time, now on the
		// path that attaches a zip.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent mail = sendLog(about);
		assertArrayEquals(new String[] { AboutUs.ANDROID_SUPPORT_EMAIL }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Each entry's whole content is read into a name-to-text map so the files can be checked
		// by name; try-with-resources closes the zip even if an assertion fails.
		Map<String, String> zip = new HashMap<String, String>();
		try (ZipFile file = new ZipFile(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()))) {
			for (ZipEntry entry : java.util.Collections.list(file.entries())) {
				zip.put(entry.getName(), new String(file.getInputStream(entry).readAllBytes()));
			}
		}
		// The crash trace is expected in exception.log and the app's own log, with the server
		// name, in elterix.log.
		assertTrue(zip.get("exception.log").contains("IllegalStateException: forced crash"));
		assertTrue(zip.get("elterix.log").contains("Server: contacts.example"));
	}

	@Test
	public void sendLogKeepsTheDataThatItsCallerGives() throws Exception {
		AppDriver.grantPermissions();
		DeviceStandIn.installMailApp();
		Uri data = Uri.parse("content://com.example.mail/drafts/1");
		// The action and data extras stand in for what a calling screen would pass instead of the
		// About button's defaults.
		Activity sendLog = AppDriver.start(new Intent(SendLogActivity.ACTION_SEND_LOG)
				.putExtra(SendLogActivity.EXTRA_SEND_INTENT_ACTION, Intent.ACTION_SEND)
				.putExtra(SendLogActivity.EXTRA_DATA, data));
		// Waits up to 10000 ms for the activity to finish, which it does only after starting the
		// mail intent.
		assertTrue(AppDriver.waitFor(sendLog::isFinishing, 10000));
		// The started intent must carry the exact Uri given in EXTRA_DATA.
		assertEquals(data, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
	}

	/** Taps "Send log" and returns what the chooser started in the mail app. */
	private static Intent sendLog(Activity about) {
		// The click only records an intent with Robolectric, so the send-log activity has to be
		// started by hand from that intent.
		about.findViewById(R.id.sendLogButton).performClick();
		Activity sendLog = AppDriver.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(AppDriver.waitFor(sendLog::isFinishing, 10000));
		// getNextStartedActivity removes intents from the queue in order, so after the send-log
		// intent was taken above this returns the one it started.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(DeviceStandIn.MAIL_PACKAGE, mail.getComponent().getPackageName());
		return mail;
	}
}
