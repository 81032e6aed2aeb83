/*
 * Wraps a WebView so that its own web view client and chrome client stay installed for the view's
 * whole life, while any client a caller sets is kept only as a forwarding target. Each constructor
 * runs setup, which turns on JavaScript and zoom, enables cookies, installs the two inner clients
 * through the superclass setters and exposes a small JavaScript bridge. Most callbacks first log
 * through showLog, then go to the forward client if one is set, and otherwise to the default
 * WebViewClient or WebChromeClient behaviour. On matching auth pages, a script injected after load
 * ties every input's click to the bridge, which closes the window through the chrome client.
 */
package com.elterix.contacts.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elterix.contacts.android.activities.Elterix;

/**
 * A special wrapper for webView.
 */
public class ElterixWebView extends WebView {

    // Reference to the chrome client for this webview
    private ElterixWebChromeClient mChromeClient;
    // Reference to the webview client for this webview
    private ElterixWebViewClient mWebViewClient;

    // Constructors
    public ElterixWebView(Context context) {
        // Every constructor ends in setup, so both inner clients exist before any overridden
        // setter or callback below can use them.
        super(context);
        setup();
    }

    public ElterixWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ElterixWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    @Override
    public void setWebChromeClient(WebChromeClient c) {
        // Does not replace the installed client: c only becomes the forward target, and passing
        // null makes forwarded callbacks fall back to the default WebChromeClient behaviour.
        // Relies on setup having created mChromeClient.
        mChromeClient.setElterixWebChromeClient(c);
    }

    @Override
    public void setWebViewClient(WebViewClient c) {
        // Same pattern as the chrome client: c is stored as the forward target, and the inner
        // client keeps receiving every callback first.
        mWebViewClient.setElterixWebViewClient(c);
    }

    private void setup() {
        // Setup default webview settings
        WebSettings webSettings = getSettings();
        // JavaScript must stay on, because the script injected in onPageFinished and the XOBNIHTML
        // bridge both run as page JavaScript.
        webSettings.setJavaScriptEnabled(true);
        // Lets page script open windows without a user gesture; those requests reach
        // onCreateWindow in the inner chrome client and are passed on from there.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSettings.setSupportZoom(true);

        // Setup cookie manager.
        CookieSyncManager.createInstance(getContext());
        // CookieManager is a process-wide singleton, so accepting cookies here applies to every
        // WebView in the app, not only this one; the sync manager is created first for this view's
        // context.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        // Setup web view client and web chrome client
        mChromeClient = new ElterixWebChromeClient();
        mWebViewClient = new ElterixWebViewClient(getContext());
        // Installed through super so the overridden setters above, which only store forward
        // targets, are bypassed; these two inner clients then stay in place, and the public
        // setters can never swap them out.
        super.setWebChromeClient(mChromeClient);
        super.setWebViewClient(mWebViewClient);

        // Setup Java Script interface
        addJavascriptInterface(new MyJavaScriptInterface(this), "XOBNIHTML");
    }

    /**
     * Bridge object exposed to page script as window.XOBNIHTML. Its close method routes through
     * the inner chrome client, so a forward client's onCloseWindow sees the request, or the
     * default runs if no forward client is set.
     */
    private class MyJavaScriptInterface {
        private WebView mWebView;

        public MyJavaScriptInterface(WebView webview) {
            mWebView = webview;
        }

        public void close() {
            mChromeClient.onCloseWindow(mWebView);
        }
    }

    /**
     * Inner web view client. mForwardWebViewClient starts null, and while it stays null each
     * callback falls back to the WebViewClient default, except URL loading and HTTP auth, which
     * this class handles itself.
     */
    private class ElterixWebViewClient extends WebViewClient {

        /**
         * Context given at construction; used only to build the HTTP auth dialog and its fields.
         */
        private Context mContext;
        private WebViewClient mForwardWebViewClient;

        public ElterixWebViewClient(Context context) {
            mContext = context;
        }

        public void setElterixWebViewClient(WebViewClient c) {
            mForwardWebViewClient = c;
        }

        private Context getContext() {
            return mContext;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean returnVal = false;

            // A forward client's answer decides alone; the scheme check below never runs while one
            // is set.
            if (mForwardWebViewClient != null) {
                returnVal = mForwardWebViewClient.shouldOverrideUrlLoading(view, url);
            } else if (!Uri.parse(url).getScheme().contains("http")
                    && !Uri.parse(url).getScheme().contains("file")) {
                // Reached when the scheme contains neither "http" nor "file", e.g. "mailto:a@b"
                // with scheme "mailto"; returning false leaves that load to the WebView. The test
                // is a substring match, so "https" counts as http.
                returnVal = false;
            } else {
                // For schemes such as "http", "https" or "file", the URL is loaded into this same
                // view and true marks the navigation as handled, so the link opens here instead of
                // being passed on.
                view.loadUrl(url);
                returnVal = true;
            }

            return returnVal;
        }

        @Override
        public void onPageStarted(WebView view,
                String url,
                Bitmap favicon) {
        	String logTxt = "Page Started " + url + ElterixWebView.this.getContentHeight();
			Log.i("Elterix", logTxt);
			showLog(logTxt);
                // Forwarding comes after logging, so the log line and debug toast appear even when
                // a forward client handles the event.
                if (mForwardWebViewClient != null) {
                    mForwardWebViewClient.onPageStarted(view, url, favicon);
                } else {
                    super.onPageStarted(view, url, favicon);
                }
        }

        @Override
        public void onLoadResource(WebView view,
                String url) {
        	String logTxt = "Loading resource " + url + ElterixWebView.this.getContentHeight();
			Log.i("Elterix", logTxt);
			showLog(logTxt);
                if (mForwardWebViewClient != null) {
                    mForwardWebViewClient.onLoadResource(view, url);
                } else {
                    super.onLoadResource(view, url);
                }
        }

        @Override
        public void onPageFinished(WebView view,
                String url) {
        	String logTxt = "Finished " + url + " height "+ ElterixWebView.this.getContentHeight();
			Log.i("Elterix", logTxt);
			showLog(logTxt);

            // On social auth pages: make every input close the window through the XOBNIHTML interface.
            if ((url.contains("account/socialdata") && url.contains("auth.php"))
                    || url.contains("handler.php?oauth_verifier=")) {
                // Runs after load finishes so the inputs already exist in the DOM; each input's
                // onclick is replaced, and a click calls the bridge's close. The URL must contain
                // both "account/socialdata" and "auth.php", or contain
                // "handler.php?oauth_verifier="; a URL with only "auth.php" does not match.
                view.loadUrl("javascript:(function() { var x = document.getElementsByTagName('input'); for (var i = 0; i < x.length; i++) { x[i].onclick = function(){window.XOBNIHTML.close();}}})()");
            }

                // Injection happens before forwarding, and the forward client still receives
                // onPageFinished for every page, matched or not.
                if (mForwardWebViewClient != null) {
                    mForwardWebViewClient.onPageFinished(view, url);
                } else {
                    super.onPageFinished(view, url);
                }
        }

        @Override
        public void onReceivedError(WebView view,
                int errorCode,
                String description,
                String failingUrl) {
        	String logTxt = "error:"+description+" url "+failingUrl;
			Log.i("Elterix", logTxt);
			showLog(logTxt);
                // Errors are logged with description and failing URL only; the error code is
                // passed on but not logged.
                if (mForwardWebViewClient != null) {
                    mForwardWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                final HttpAuthHandler handler,
                String host,
                String realm) {

        	// todo: move this into strings.xml, make strings available for localization, etc
        	String logTxt = "Auth handler"+host+" url "+realm;
			Log.i("Elterix", logTxt);
			showLog(logTxt);
                // With a forward client set, the credentials prompt below is skipped and that
                // client is left to proceed or cancel the handler.
                if (mForwardWebViewClient != null) {
                    mForwardWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
                } else {
                    // Show an alert that asks for username and password.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                    // Dialog is built on mContext, the view's context from construction; the
                    // handler stays pending until the user picks Ok or Cancel.
                    alert.setTitle("Authentication needed");
                    alert.setMessage("Please provide your credentials");

                    // Layout holding the username and password fields
                    LinearLayout layout = new LinearLayout(getContext());
                    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    layout.setOrientation(LinearLayout.VERTICAL);

                    // Fields are declared final because the Ok listener reads them after this
                    // method has returned.
                    final EditText usernameInput = new EditText(getContext());
                    usernameInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    usernameInput.setHint("Username");
                    layout.addView(usernameInput);

                    final EditText passwordInput = new EditText(getContext());
                    passwordInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    passwordInput.setHint("Password");
                    // Masks typed characters as a password field.
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    layout.addView(passwordInput);

                    alert.setView(layout);

                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String name = usernameInput.getText().toString();
                            String pass = passwordInput.getText().toString();
                            // Both values are trimmed, so " bob " is sent as "bob"; empty fields
                            // are still passed on as empty strings.
                            handler.proceed(name.trim(), pass.trim());
                        }
                    });

                    // Cancel calls handler.cancel, so no credentials are sent for this request.
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancelled.
                            handler.cancel();
                        }
                    });

                    alert.show();
                }
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        	// Logs the continue message's string form; the cancel message is not logged.
        	String logTxt = "Too many redirects:"+continueMsg.toString();
			Log.i("Elterix", logTxt);
			showLog(logTxt);
                if (mForwardWebViewClient != null) {
                    mForwardWebViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
                } else {
                    super.onTooManyRedirects(view, cancelMsg, continueMsg);
                }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // This and the following history, resubmission, scale and key callbacks only
                // forward or fall back, with no logging.
                if (mForwardWebViewClient != null) {
                    mForwardWebViewClient.doUpdateVisitedHistory(view, url, isReload);
                } else {
                    super.doUpdateVisitedHistory(view, url, isReload);
                }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                if (mForwardWebViewClient != null) {
                    mForwardWebViewClient.onFormResubmission(view, dontResend, resend);
                } else {
                    super.onFormResubmission(view, dontResend, resend);
                }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
                if (mForwardWebViewClient != null) {
                    mForwardWebViewClient.onScaleChanged(view, oldScale, newScale);
                } else {
                    super.onScaleChanged(view, oldScale, newScale);
                }
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                if (mForwardWebViewClient != null) {
                    mForwardWebViewClient.onUnhandledKeyEvent(view, event);
                } else {
                    super.onUnhandledKeyEvent(view, event);
                }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                // Returns the forward client's decision when set, otherwise the default's, so key
                // handling is never decided by this class.
                if (mForwardWebViewClient != null) {
                    return mForwardWebViewClient.shouldOverrideKeyEvent(view, event);
                } else {
                    return super.shouldOverrideKeyEvent(view, event);
                }
        }
    }

    /**
     * Inner chrome client. Most callbacks go to either the forward client or the default, but
     * onConsoleMessage and onReceivedTitle call both.
     */
    private class ElterixWebChromeClient extends WebChromeClient {

        private WebChromeClient mForwardWebChromeClient;

        public void setElterixWebChromeClient(WebChromeClient c) {
            mForwardWebChromeClient = c;
        }

        @Override
        public void onConsoleMessage(String message,
                int lineNumber,
                String sourceID) {
        	// Logged only through showLog, so it toasts while Elterix.getIsDebug() is true and
        	// always goes to logcat.
        	String logTxt = "Message:"+message+" From line "+lineNumber+" of "+sourceID;
			showLog(logTxt);

            // Forward call if we have a forward client
            if (mForwardWebChromeClient != null) {
                mForwardWebChromeClient.onConsoleMessage(message, lineNumber, sourceID);
            }

            // The default runs even after forwarding, unlike most callbacks here.
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        // Forward calls to other chrome clients
        @Override
        public Bitmap getDefaultVideoPoster() {
            // Callbacks with return values pass the forward client's result back unchanged, or the
            // default's when none is set.
            return mForwardWebChromeClient != null ? mForwardWebChromeClient.getDefaultVideoPoster()
                    : super.getDefaultVideoPoster();
        }

        @Override
        public View getVideoLoadingProgressView() {
            return mForwardWebChromeClient != null ? mForwardWebChromeClient.getVideoLoadingProgressView()
                    : super.getVideoLoadingProgressView();
        }

        @Override
        public void getVisitedHistory(ValueCallback<String[]> callback) {
            if (mForwardWebChromeClient != null) {
                mForwardWebChromeClient.getVisitedHistory(callback);
            } else {
                super.getVisitedHistory(callback);
            }
        }

        @Override
        public boolean onCreateWindow(WebView view,
                boolean dialog,
                boolean userGesture,
                Message resultMsg) {
            // Whether a new window is made is left entirely to the forward client or the default;
            // setup's window setting only lets script requests reach here.
            return mForwardWebChromeClient != null ? mForwardWebChromeClient.onCreateWindow(view, dialog, userGesture, resultMsg)
                    : super.onCreateWindow(view, dialog, userGesture, resultMsg);
        }

        @Override
        public void onExceededDatabaseQuota(String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            if (mForwardWebChromeClient != null) {
                // Quota requests are passed on with every argument unchanged, including the
                // updater the handler must call.
                mForwardWebChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
            } else {
                super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (mForwardWebChromeClient != null) {
                mForwardWebChromeClient.onGeolocationPermissionsHidePrompt();
            } else {
                super.onGeolocationPermissionsHidePrompt();
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            if (mForwardWebChromeClient != null) {
                mForwardWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
            } else {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }

        @Override
        public void onHideCustomView() {
            if (mForwardWebChromeClient != null) {
                mForwardWebChromeClient.onHideCustomView();
            } else {
                super.onHideCustomView();
            }
        }

        @Override
        public boolean onJsAlert(WebView view,
                String url,
                String message,
                JsResult result) {
            // Only message and URL are logged; the alert's JsResult is resolved by whichever
            // client handles it.
            String logTxt = "JS Message:" + message + " from " + url;
			showLog(logTxt);

			return mForwardWebChromeClient != null ? mForwardWebChromeClient.onJsAlert(view, url, message, result)
					: super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			// Passed on without logging, unlike alert, confirm and prompt.
			return mForwardWebChromeClient != null ? mForwardWebChromeClient.onJsBeforeUnload(view, url, message, result)
					: super.onJsBeforeUnload(view, url, message, result);
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			String logTxt = "JS Confirm"+message+" from "+url;
			showLog(logTxt);
			
			return mForwardWebChromeClient != null ? mForwardWebChromeClient.onJsConfirm(view, url, message, result)
					: super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			String logTxt = "JS Prompt:"+message+" from "+url;
			showLog(logTxt);
			
			// The prompt's default value is forwarded but not logged.
			return mForwardWebChromeClient != null ? mForwardWebChromeClient.onJsPrompt(view, url, message, defaultValue, result)
					: super.onJsPrompt(view, url, message, defaultValue, result);
		}

        @Override
        public boolean onJsTimeout() {
        	String logTxt = "JS Timeout:";
			showLog(logTxt);
			
                // Logs a fixed text, then returns the forward client's decision or the default's.
                return mForwardWebChromeClient != null ? mForwardWebChromeClient.onJsTimeout() : super.onJsTimeout();
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                if (mForwardWebChromeClient != null) {
                    mForwardWebChromeClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
                } else {
                    super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
                }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
                if (mForwardWebChromeClient != null) {
                    mForwardWebChromeClient.onReceivedIcon(view, icon);
                } else {
                    super.onReceivedIcon(view, icon);
                }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
                if (mForwardWebChromeClient != null) {
                    mForwardWebChromeClient.onReceivedTitle(view, title);
                }
                // As with console messages, the default runs after forwarding, not instead of it.
                super.onReceivedTitle(view, title);
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                if (mForwardWebChromeClient != null) {
                    mForwardWebChromeClient.onReceivedTouchIconUrl(view, url, precomposed);
                } else {
                    super.onReceivedTouchIconUrl(view, url, precomposed);
                }
        }

        @Override
        public void onRequestFocus(WebView view) {
                if (mForwardWebChromeClient != null) {
                    mForwardWebChromeClient.onRequestFocus(view);
                } else {
                    super.onRequestFocus(view);
                }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
                if (mForwardWebChromeClient != null) {
                    mForwardWebChromeClient.onShowCustomView(view, callback);
                } else {
                    super.onShowCustomView(view, callback);
                }
        }

        @Override
        public void onCloseWindow(WebView window) {
                // Reached both from the platform and from the bridge's close, so a forward client
                // here also sees closes triggered by clicks on the injected auth page inputs.
                if (mForwardWebChromeClient != null) {
                    mForwardWebChromeClient.onCloseWindow(window);
                } else {
                    super.onCloseWindow(window);
                }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
                if (mForwardWebChromeClient != null) {
                    mForwardWebChromeClient.onProgressChanged(view, newProgress);
                } else {
                    super.onProgressChanged(view, newProgress);
                }
        }

    }
    
    private void showLog(String logTxt)
    {
    	// Toasts each message only while Elterix.getIsDebug() is true, using the outer view's
    	// context, but logs it at info level under the tag "Elterix" every time.
    	if(Elterix.getIsDebug())
    	{
    		Toast.makeText(getContext(), logTxt, Toast.LENGTH_SHORT).show();
        }
		Log.i("Elterix", logTxt);
    	
    }

}
