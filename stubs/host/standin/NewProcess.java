package standin;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Stands in for Android starting the app in a new process: Robolectric creates a new Application
 * for each test but keeps the app's classes, so before each Application is created this clears
 * the app's process-wide singletons and caches, as a new process would have them, and, as Android does when
 * it starts the process of an app that targets SDK 12 or lower (this one targets 10), makes
 * AsyncTask.execute run tasks in parallel rather than one after another.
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
			Class.forName("com.elterix.contacts.android.util.ElterixCloudPooledImageLoader", true, app).getMethod("clearCache").invoke(null);
			Class<?> asyncTask = Class.forName("android.os.AsyncTask", true, app);
			asyncTask.getMethod("setDefaultExecutor", Executor.class).invoke(null, asyncTask.getField("THREAD_POOL_EXECUTOR").get(null));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
