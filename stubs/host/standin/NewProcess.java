package standin;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Stands in for Android starting the app in a new process: Robolectric creates a new Application
 * for each test but keeps the app's classes, so before each Application is created this clears
 * the app's process-wide singletons, as a new process would have them.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {
	private static final String[][] SINGLETONS = {
			{ "com.elterix.contacts.android.service.SyncController", "sInstance" },
			{ "com.elterix.contacts.android.provider.ContactDatabaseAdapter", "selfInstance" },
			{ "com.elterix.contacts.android.util.ElterixCloudPooledImageLoader", "sInstance" } };

	@Override
	public void onSetupApplicationState() {
		try {
			ClassLoader app = Thread.currentThread().getContextClassLoader();
			for (String[] singleton : SINGLETONS) {
				Field field = Class.forName(singleton[0], true, app).getDeclaredField(singleton[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
			Class.forName("com.elterix.contacts.android.service.SyncController", true, app).getMethod("clearCache").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
