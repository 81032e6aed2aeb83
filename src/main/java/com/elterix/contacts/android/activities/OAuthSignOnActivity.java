package com.elterix.contacts.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elterix.contacts.R;
import com.elterix.contacts.android.util.ElterixWebView;

/**
 * Shows a sign-in page of the cloud and returns to the caller when the page closes.
 */
public class OAuthSignOnActivity extends Activity {
	public static final String EXTRA_URL = "url";

	public static void startOAuthSignOnActivity(Activity activity, String url, int requestCode) {
		Intent intent = new Intent(activity, OAuthSignOnActivity.class);
		intent.putExtra(EXTRA_URL, url);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauthsignon);

		ElterixWebView webView = (ElterixWebView) findViewById(R.id.main_webview);
		// The page closes itself when the sign-in ends; the caller then gets RESULT_CANCELED,
		// the result every caller waits for.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				finish();
			}
		});
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
