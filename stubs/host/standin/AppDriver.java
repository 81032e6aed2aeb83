package standin;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.service.SyncController;
import com.elterix.contacts.xobnicloud.auth.AuthenticationService;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Stand-in for the Android host's part in running the app under Robolectric: it starts the cloud
 * stand-in, grants the manifest's permissions as an install does for the app's target, launches
 * activities and follows the ones they start, as the system would, and reads a screen's texts
 * and picture.
 */
public class AppDriver {
	private static CloudStandIn sCloud;
	/** The Application of the test that started the cloud stand-in. */
	private static Object sCloudApp;

	/** The cloud stand-in, restarted with the data file; its sessions stay signed in. */
	public static synchronized CloudStandIn cloud(String dataFile) throws Exception {
		CloudStandIn cloud = new CloudStandIn(dataFile);
		if (sCloud != null) {
			sCloud.stop();
			cloud.sessions.putAll(sCloud.sessions);
		}
		sCloud = cloud.start(keystore());
		sCloudApp = RuntimeEnvironment.getApplication();
		return sCloud;
	}

	public static synchronized void stopCloud() {
		if (sCloud != null) {
			sCloud.stop();
		}
	}

	/**
	 * Signs the user in through the app's AuthenticationService and downloads their contacts as
	 * the setup wizard does, leaving the app in state NORMAL. Starts the cloud stand-in afresh
	 * with stubs/cloud-data.json unless this test started it and it still runs.
	 */
	public static void setUpUser(String email, String password) throws Exception {
		if (sCloudApp != RuntimeEnvironment.getApplication() || !sCloud.isRunning()) {
			cloud("stubs/cloud-data.json");
		}
		grantPermissions();
		AuthenticationService auth = new AuthenticationService(email, password);
		if (!auth.authenticate().isSuccessful()) {
			throw new IllegalStateException("sign in failed for " + email);
		}
		Elterix.onUserLogin(RuntimeEnvironment.getApplication());
		Elterix.updateAppState(Elterix.APPSTATE.SETUP);
		auth.updateConnectedTokens(true);
		auth.getPublicId();
		SyncController sync = Elterix.sSyncController;
		int total = sync.checkIfUserHasContacts().getBundle().getInt("total_ranked");
		sync.fetchRecentBookMark();
		sync.preSetup();
		int downloaded = 0;
		while (downloaded < total) {
			downloaded += sync.initDownload(downloaded).getBundle().getInt("sync_downloaded_count");
		}
		sync.postSetup(true);
		sync.updateContactWithNetworkWithPhotos();
		Elterix.updateAppState(Elterix.APPSTATE.NORMAL);
	}


	static String keystore() {
		return System.getProperty("javax.net.ssl.trustStore", "target/stub-keystore.jks");
	}

	/** Grants what the manifest asks for, as an install for target SDK 10 does. */
	public static void grantPermissions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
	}

	/** Launches the app from the launcher and follows the activities it hands on to. */
	public static Activity launch(Class<? extends Activity> launcher) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), launcher.getName());
		return follow(start(intent));
	}

	/** Creates, starts and resumes the activity that the intent names or resolves to. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
			if (name == null) {
				ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
				name = info.activityInfo.name;
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(name), intent).setup();
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Starts the activity of a TabActivity's tab as the host does (Robolectric's TabHost only
	 * records the tabs): the tab's intent, with the TabActivity as its parent.
	 */
	@SuppressWarnings("unchecked")
	public static Activity tab(TabActivity host, String tag) {
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host.getTabHost()).getSpecByTag(tag));
		Intent intent = spec.getContentAsIntent();
		try {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
			shadowOf(controller.get()).setParent(host);
			controller.setup();
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Starts each activity that was asked for until none is, and returns the last one. */
	public static Activity follow(Activity current) {
		idle();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			current = start(next);
		}
		return current;
	}

	/** Runs the main looper's tasks and waits, up to the timeout, for the condition. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the visible views of the activity and of the dialog it shows, in order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
			if (shown != null && shown.length() > 0) {
				texts.add(shown.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
