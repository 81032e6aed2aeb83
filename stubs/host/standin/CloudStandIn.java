package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the Elterix cloud service (login.client., data.cloud., www. of the app's domain):
 * a small program on the JDK's HTTP(S) server that holds its users and their data in memory,
 * loaded from a JSON data file, and answers the calls the app makes from that data and from what
 * the app sent. It listens on port 443 (HTTPS, with the keystore's certificate) and port 80
 * (HTTP) of the address that the hosts file gives the cloud's names.
 *
 * Usage: CloudStandIn DATA.json KEYSTORE.jks
 */
public class CloudStandIn {
	public static final String DOMAIN = "contacts.example";
	public static final String SESSION_HEADER = "X-Elterix-Session";
	static final ObjectMapper JSON = new ObjectMapper();

	/** One call of the app: the host's first labels, the path, its parameters and its user. */
	public static class Request {
		public String host;
		public String method;
		public String path;
		public Matcher match;
		public Map<String, String> params = new HashMap<String, String>();
		public String body;
		public Map<String, Object> user;
	}

	/** A reply other than JSON with status 200. */
	public static class Reply {
		final int status;
		final String type;
		final byte[] body;

		public Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Reply text(int status, String text) {
			return new Reply(status, "text/plain; charset=utf-8", bytes(text));
		}
	}

	interface Call {
		Object answer(Request r) throws Exception;
	}

	private final List<Object[]> routes = new ArrayList<Object[]>();
	/** The users, by email, as the data file and the app's calls made them. */
	public final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
	final Map<String, Map<String, Object>> tokens = new HashMap<String, Map<String, Object>>();
	final Map<String, Map<String, Object>> sessions = new HashMap<String, Map<String, Object>>();
	/** Every password reset that was asked for, by email. */
	public final List<String> passwordResets = new ArrayList<String>();
	private Object waitingListStatus = 1;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	@SuppressWarnings("unchecked")
	public CloudStandIn(String dataFile) throws Exception {
		Map<String, Object> data = JSON.readValue(new File(dataFile), Map.class);
		for (Map<String, Object> user : (List<Map<String, Object>>) data.get("users")) {
			users.put((String) user.get("email"), user);
		}
		if (data.containsKey("waiting_list_status")) {
			waitingListStatus = data.get("waiting_list_status");
		}

		route("login.client", "POST", "/token.php", r -> {
			Map<String, Object> user = users.get(r.params.get("login"));
			if (user == null || !user.get("password").equals(r.params.get("password"))) {
				return map("error", "login_failure");
			}
			if (Boolean.TRUE.equals(user.get("locked"))) {
				return map("error", "account_locked_out");
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, user);
			return map("token", token);
		});
		route("login.client", "POST", "/session.php", r -> {
			if (!"1.0".equals(r.params.get("api"))) {
				return map("error", "unsupported cloud api version");
			}
			Map<String, Object> user = tokens.get(r.params.get("token"));
			if (user == null) {
				return map("error", "session");
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, user);
			return map("session_token", session);
		});
		route("login.client", "POST", "/dbversion.php", r -> {
			return r.user == null ? Reply.text(403, "session") : Reply.text(200, "4");
		});
		route("login.client", "POST", "/publicid.php", r -> {
			if (r.user == null) {
				return Reply.text(403, "session");
			}
			List<Object> accounts = (List<Object>) r.user.get("accounts");
			return map("public_id", r.user.get("public_id"), "detected_accounts",
					accounts != null ? accounts : list(r.user.get("email")));
		});
		route("login.client", "GET", "/waiting_list.php", r -> {
			return map("response", "success", "status", waitingListStatus);
		});
		route("login.client", "POST", "/create_account.php", r -> {
			String email = r.params.get("email");
			if (email == null || r.params.get("password") == null) {
				return map("error", "general");
			}
			if (users.containsKey(email)) {
				return map("error", "exists");
			}
			Map<String, Object> user = map("email", email, "password", r.params.get("password"),
					"name", r.params.get("username"), "public_id", "p" + (users.size() + 1),
					"marketing", "1".equals(r.params.get("marketing")));
			users.put(email, user);
			return map("success", "1");
		});
		route("www", "POST", "/account/", r -> {
			if ("forgot".equals(r.params.get("action")) && users.containsKey(r.params.get("email"))) {
				passwordResets.add(r.params.get("email"));
				return Reply.text(200, "sent");
			}
			return Reply.text(404, "not found");
		});
		wizardRoutes();
	}

	/**
	 * The setup wizard's calls: the networks a user connected (the data file's "connected" list of
	 * "linkedin", "facebook", "twitter" and "gmail:<account>") and the sign-in pages of www, where
	 * a visit connects the page's network for the session's user and ends on a page that closes.
	 */
	@SuppressWarnings("unchecked")
	private void wizardRoutes() {
		route("login.client", "POST", "/oauth_token_api.php", r -> {
			if (r.user == null) {
				return Reply.text(403, "session");
			}
			List<Object> tokens = new ArrayList<Object>();
			for (Object connected : (List<Object>) r.user.getOrDefault("connected", list())) {
				String network = (String) connected;
				if (network.startsWith("gmail:")) {
					tokens.add(map("content_provider", "gmail", "success", "1", "content_id", network.substring(6)));
				} else if (network.equals("facebook")) {
					tokens.add(map("content_provider", network, "token", "fb-token-" + r.user.get("public_id"),
							"g_id", "fb-" + r.user.get("public_id")));
				} else {
					tokens.add(map("content_provider", network));
				}
			}
			return tokens;
		});
		route("www", "GET", "/account/redirect.php", r -> {
			String url = r.params.getOrDefault("url", "");
			Matcher social = Pattern.compile("/account/socialdata/(linkedin|facebook|twitter)\\.php").matcher(url);
			if (r.user == null || !(social.matches() || url.startsWith("account/getpeek/oauth_redirect.php"))) {
				return Reply.text(404, "not found");
			}
			String network = social.matches() ? social.group(1) : "gmail:" + r.user.get("email");
			List<Object> connected = (List<Object>) r.user.computeIfAbsent("connected", k -> list());
			if (!connected.contains(network)) {
				connected.add(network);
			}
			return new Reply(200, "text/html; charset=utf-8",
					bytes("<html><body onload=\"window.XOBNIHTML.close()\">Connected</body></html>"));
		});
	}

	/** Adds a call: host is "login.client", "data.cloud" or "www"; path is a regular expression. */
	void route(String host, String method, String path, Call call) {
		routes.add(new Object[] { host, method, Pattern.compile(path), call });
	}

	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	public static List<Object> list(Object... values) {
		List<Object> l = new ArrayList<Object>();
		for (Object v : values) {
			l.add(v);
		}
		return l;
	}

	static byte[] bytes(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Starts the HTTPS and HTTP servers on the cloud's address. */
	public CloudStandIn start(String keystore) throws Exception {
		InetAddress address = InetAddress.getByName("data.cloud." + DOMAIN);
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		servers.add(https);
		servers.add(HttpServer.create(new InetSocketAddress(address, 80), 0));
		for (HttpServer server : servers) {
			server.createContext("/", this::handle);
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			server.start();
		}
		return this;
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
	}

	private void handle(HttpExchange exchange) {
		try {
			Request r = new Request();
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			r.host = host.endsWith("." + DOMAIN) ? host.substring(0, host.length() - DOMAIN.length() - 1) : host;
			r.method = exchange.getRequestMethod();
			r.path = exchange.getRequestURI().getPath();
			parseForm(exchange.getRequestURI().getRawQuery(), r.params);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			r.body = body.toString("UTF-8");
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(r.body, r.params);
			}
			String session = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
			r.user = sessions.get(session != null ? session : r.params.get("session"));

			Reply reply = Reply.text(404, "not found");
			for (Object[] route : routes) {
				Matcher m = ((Pattern) route[2]).matcher(r.path);
				if (route[0].equals(r.host) && route[1].equals(r.method) && m.matches()) {
					r.match = m;
					Object answer;
					synchronized (this) {
						answer = ((Call) route[3]).answer(r);
					}
					reply = answer instanceof Reply ? (Reply) answer
							: new Reply(200, "application/json", JSON.writeValueAsBytes(answer));
					break;
				}
			}
			System.out.println("[cloud] " + r.method + " " + host + r.path + " -> " + reply.status);
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	static void parseForm(String form, Map<String, String> into) throws Exception {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new CloudStandIn(args[0]).start(args[1]);
		System.out.println("Cloud stand-in listening for " + DOMAIN);
	}
}
