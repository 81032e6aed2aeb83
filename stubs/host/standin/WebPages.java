package standin;

import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Stand-in for the web engine of the device's WebView, which under Robolectric loads no page: it
 * requests the page that a web view was asked to load, as the engine would, and runs the one
 * script of the cloud's sign-in pages, the call of the app's bridge window.XOBNIHTML.close().
 * Also hands a finished activity's result back to the activity that started it, as the system does.
 */
public class WebPages {
	/** Loads the web view's page and returns it. */
	public static String load(WebView view) throws Exception {
		String page;
		try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if (page.contains("window.XOBNIHTML.close()")) {
			Object bridge = shadowOf(view).getJavascriptInterface("XOBNIHTML");
			Method close = bridge.getClass().getMethod("close");
			close.setAccessible(true);
			close.invoke(bridge);
		}
		AppDriver.idle();
		return page;
	}

	/** Delivers the result of the finished activity to its caller. */
	public static void returnResult(Activity finished, Activity caller) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		AppDriver.idle();
	}
}
