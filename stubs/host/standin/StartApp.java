package standin;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

import com.elterix.contacts.android.activities.WelcomeActivity;

/**
 * The README's start command: brings up the cloud stand-in, creates the app as Android does,
 * launches WelcomeActivity, follows the activities it hands on to, prints the texts of the
 * screen that results and writes a PNG of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppDriver.cloud(System.getProperty("cloud.data", "stubs/cloud-data.json"));
		AppDriver.grantPermissions();
		Activity screen = AppDriver.launch(WelcomeActivity.class);
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		for (String text : AppDriver.texts(screen)) {
			System.out.println(text);
		}
		System.out.println("Picture: " + AppDriver.screenshot(screen, new File("target/screen.png")));
		AppDriver.stopCloud();
	}
}
