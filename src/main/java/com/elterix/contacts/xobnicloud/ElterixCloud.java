/*
 * Sends requests to two servers: the auth endpoints take form POSTs, the cloud API takes GETs and
 * JSON POSTs carrying the session header. Every call goes through execute, which reads the body
 * and maps the HTTP status onto a return code: 200 success, 503 server busy, any other status
 * failure, and a null response or I/O error a network error. The message is the body or the
 * exception text.
 */
package com.elterix.contacts.xobnicloud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import android.graphics.Bitmap;
import android.util.Log;

import com.elterix.contacts.android.util.AppInfo;
import com.elterix.contacts.android.util.HttpManager;

/**
 * The client of the Elterix cloud: each call sends one request and returns its CloudResult,
 * whose message is the body of the reply.
 */
public class ElterixCloud {

	public static final String SESSION_HEADER = "X-Elterix-Session";

	/**
	 * Shared by every instance, so all calls use the same connection settings.
	 */
	private static HttpManager sHttpManager = new HttpManager(true, HttpManager.sParams);

	/**
	 * Return codes read by RequestStatus: 0 success, 1 a failure the server reported, 3 the
	 * network, 4 the server is busy.
	 */
	public static class CloudResult {
		public static final int SUCCESS = 0;
		public static final int FAILURE = 1;
		public static final int NETWORK_ERROR = 3;
		public static final int SERVER_BUSY = 4;

		private int retCode;
		private String message;

		public CloudResult(int retCode, String message) {
			this.retCode = retCode;
			this.message = message;
		}

		public int getRetCode() {
			return retCode;
		}

		public boolean isSuccessful() {
			return retCode == SUCCESS;
		}

		public String getMessage() {
			return message;
		}
	}

	public ElterixCloud() {
	}

	/** Adds the stored session to a request for the cloud. */
	public static void addSession(HttpRequestBase request) {
		String session = AppInfo.getSessionToken();
		// With no stored session the header is left out.
		if (session != null) {
			request.setHeader(SESSION_HEADER, session);
		}
	}

	public Bitmap downloadPictures(HttpManager manager, HttpGet request, ResponseHandler<Bitmap> handler) throws IOException {
		addSession(request);
		return (Bitmap) manager.execute(request, handler);
	}

	public CloudResult getToken(String login, String password) {
		return post(AppInfo.getElterixAuthBaseUrl() + "/token.php", "login", login, "password", password);
	}

	public CloudResult getSessionToken(String apiVersion, String token) {
		return post(AppInfo.getElterixAuthBaseUrl() + "/session.php", "api", apiVersion, "token", token);
	}

	public CloudResult getDatabaseVersion(String session) {
		// A null argument falls back to the stored session.
		if (session == null) {
			session = AppInfo.getSessionToken();
		}
		return post(AppInfo.getElterixAuthBaseUrl() + "/dbversion.php", "session", session);
	}

	public CloudResult getPublicId() {
		return post(AppInfo.getElterixAuthBaseUrl() + "/publicid.php", "session", AppInfo.getSessionToken());
	}

	public CloudResult createAccount(String email, String password, String username, boolean marketingPref) {
		return post(AppInfo.getElterixAuthBaseUrl() + "/create_account.php", "email", email,
				"password", password, "username", username, "marketing", marketingPref ? "1" : "0");
	}

	public CloudResult getConnectedTokens() {
		return post(AppInfo.getTokenWebUrl(), "session", AppInfo.getSessionToken());
	}

	public CloudResult getWaitingListStatus() {
		// Sent without the session header.
		return execute(new HttpGet(AppInfo.getElterixAuthBaseUrl() + "/waiting_list.php"));
	}

	/** GET on the cloud with the session; path starts with "/". */
	public CloudResult get(String path) {
		// The path is appended to the base URL, so it needs its leading "/".
		return getUrl(AppInfo.getElterixCloudBaseUrl() + path);
	}

	/** GET of a whole URL with the session. */
	public CloudResult getUrl(String url) {
		HttpGet request = new HttpGet(url);
		addSession(request);
		return execute(request);
	}

	/** POST of a JSON body to the cloud with the session. */
	public CloudResult postJson(String path, String json) {
		HttpPost request = new HttpPost(AppInfo.getElterixCloudBaseUrl() + path);
		addSession(request);
		try {
			StringEntity entity = new StringEntity(json, "UTF-8");
			entity.setContentType("application/json");
			request.setEntity(entity);
		} catch (IOException e) {
			// Encoding failures come back as FAILURE with the exception text, without sending
			// anything.
			return new CloudResult(CloudResult.FAILURE, e.toString());
		}
		return execute(request);
	}

	private CloudResult post(String url, String... keysAndValues) {
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Reads key and value pairs; a pair with a null value is skipped, e.g. a null token leaves
		// the token field out, and an odd trailing key is ignored.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) {
				params.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
			}
		}
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (IOException e) {
			return new CloudResult(CloudResult.FAILURE, e.toString());
		}
		return execute(request);
	}

	private CloudResult execute(HttpRequestBase request) {
		try {
			HttpResponse response = sHttpManager.execute(request);
			// A null response from the manager is reported as a network error.
			if (response == null) {
				return new CloudResult(CloudResult.NETWORK_ERROR, "unknown host");
			}
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status is checked, so a failure carries the server's
			// reply.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status == 200) {
				return new CloudResult(CloudResult.SUCCESS, body);
			} else if (status == 503) {
				return new CloudResult(CloudResult.SERVER_BUSY, body);
			}
			return new CloudResult(CloudResult.FAILURE, body);
		} catch (IOException e) {
			Log.e("Elterix", e.toString());
			// Aborting releases the connection after an I/O error.
			request.abort();
			return new CloudResult(CloudResult.NETWORK_ERROR, e.toString());
		}
	}
}
