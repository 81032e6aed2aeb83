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
		public String type;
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
	/** The signed-in sessions, each to its user's email, kept when the stand-in restarts. */
	final Map<String, String> sessions = new HashMap<String, String>();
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
			sessions.put(session, (String) user.get("email"));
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
		contactRoutes();
		route("www", "POST", "/account/", r -> {
			if ("forgot".equals(r.params.get("action")) && users.containsKey(r.params.get("email"))) {
				passwordResets.add(r.params.get("email"));
				return Reply.text(200, "sent");
			}
			return Reply.text(404, "not found");
		});
		wizardRoutes();
		contactEditRoutes();
		addressBookRoutes();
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

	/**
	 * The upload of the phone's address book: kept for the user as "uploaded_contacts" (name, local_id, endpoints),
	 * and as sent as "uploaded_book".
	 */
	@SuppressWarnings("unchecked")
	private void addressBookRoutes() {
		route("data.cloud", "POST", "/v3/contact/upload", r -> {
			if (r.user == null) {
				return Reply.text(403, "session");
			}
			if (r.type == null || !r.type.startsWith("application/json")) {
				return Reply.text(415, "application/json expected");
			}
			List<Object> uploaded = new ArrayList<Object>();
			try {
				Map<String, Object> book = (Map<String, Object>) JSON.readValue(r.body, Map.class).get("native_address_book");
				for (Map<String, Object> contact : (List<Map<String, Object>>) book.get("contacts")) {
					List<Object> endpoints = new ArrayList<Object>();
					for (Map<String, Object> endpoint : (List<Map<String, Object>>) contact.get("endpoints")) {
						endpoints.add(map("id", endpoint.get("id"), "type", endpoint.get("type")));
					}
					uploaded.add(map("name", contact.get("name"), "local_id", contact.get("local_id"), "endpoints", endpoints));
				}
				r.user.put("uploaded_book", book);
			} catch (Exception e) {
				return Reply.text(400, "unreadable address book");
			}
			r.user.put("uploaded_contacts", uploaded);
			return map("uploaded", uploaded.size());
		});
	}

	/** The user's jobs, by email, then by job id. */
	final Map<String, Map<String, Map<String, Object>>> jobs = new HashMap<String, Map<String, Map<String, Object>>>();
	private final java.util.Timer jobTimer = new java.util.Timer("cloud jobs", true);
	/** How long a posted edit stays pending before it is applied. */
	static final long EDIT_JOB_DELAY = 1000;

	/** V3 contacts: a contact as the V3 API shows it, the user's edits applied as jobs, the jobs' status. */
	@SuppressWarnings("unchecked")
	private void contactEditRoutes() {
		route("data.cloud", "GET", "/v3/contact/([^/]+)", r -> {
			Map<String, Object> contact = r.user == null ? null : contact(r.user, r.match.group(1));
			if (contact == null) {
				return Reply.text(r.user == null ? 403 : 404, r.user == null ? "session" : "not found");
			}
			List<Object> endpoints = new ArrayList<Object>();
			for (Map<String, Object> phone : (List<Map<String, Object>>) contact.get("phones")) {
				endpoints.add(map("ep", "tel:" + phone.get("number"), "type", phone.get("type"), "source", "cloud"));
			}
			for (Object email : (List<Object>) contact.get("emails")) {
				endpoints.add(map("ep", "smtp:" + email, "source", "cloud"));
			}
			return map("contacts", list(map("id", contact.get("id"), "flags", 0,
					"name", map("name", contact.get("name"), "source", "cloud"),
					"role", map("position", contact.get("position"), "company", contact.get("company"), "source", "cloud"),
					"attributes", list(), "endpoints", endpoints, "excluded_endpoints", list(),
					"updated", contact.get("updated"))));
		});
		route("data.cloud", "POST", "/v3/contact/edit", r -> {
			if (r.user == null) {
				return Reply.text(403, "session");
			}
			List<Map<String, Object>> edits = (List<Map<String, Object>>) JSON.readValue(r.body, Map.class).get("user_edits");
			for (Map<String, Object> edit : edits) {
				if (contact(r.user, (String) edit.get("id")) == null) {
					return Reply.text(404, "not found");
				}
			}
			long now = System.currentTimeMillis();
			String id = "job" + UUID.randomUUID();
			Map<String, Object> job = map("id", id, "name", "user_edits", "status", "pending", "updated", "" + now,
					"progress", "0", "scheduled", "" + now, "parent-job-id", null);
			jobs.computeIfAbsent((String) r.user.get("email"), k -> new LinkedHashMap<String, Map<String, Object>>()).put(id, job);
			Map<String, Object> user = r.user;
			jobTimer.schedule(new java.util.TimerTask() {
				public void run() {
					synchronized (CloudStandIn.this) {
						long applied = System.currentTimeMillis();
						for (Map<String, Object> edit : edits) {
							applyEdit(contact(user, (String) edit.get("id")), edit, applied);
						}
						job.put("status", "done");
						job.put("progress", "100");
						job.put("updated", "" + applied);
					}
				}
			}, EDIT_JOB_DELAY);
			return map("job_id", id);
		});
		route("data.cloud", "GET", "/v3/jobs", r -> {
			if (r.user == null) {
				return Reply.text(403, "session");
			}
			Map<String, Map<String, Object>> userJobs = jobs.get(r.user.get("email"));
			return map("jobs", userJobs != null ? userJobs : map());
		});
	}

	/** Applies one V3 user edit to a contact: its name, then the endpoints it drops, then those it adds. */
	@SuppressWarnings("unchecked")
	static void applyEdit(Map<String, Object> contact, Map<String, Object> edit, long time) {
		List<Map<String, Object>> phones = (List<Map<String, Object>>) contact.get("phones");
		List<Object> emails = (List<Object>) contact.get("emails");
		Map<String, Object> attributes = (Map<String, Object>) edit.get("attributes");
		if (attributes != null && attributes.get("name") != null) {
			contact.put("name", attributes.get("name"));
		}
		if (edit.get("exclude_endpoints") != null) {
			for (String ep : (List<String>) edit.get("exclude_endpoints")) {
				String value = ep.substring(ep.indexOf(':') + 1);
				if (ep.startsWith("tel:")) {
					phones.removeIf(phone -> value.equals(phone.get("number")));
				} else if (ep.startsWith("smtp:")) {
					emails.remove(value);
				}
			}
		}
		if (edit.get("include_endpoints") != null) {
			for (Map<String, Object> include : (List<Map<String, Object>>) edit.get("include_endpoints")) {
				String ep = (String) include.get("id");
				String value = ep.substring(ep.indexOf(':') + 1);
				if (ep.startsWith("tel:")) {
					phones.removeIf(phone -> value.equals(phone.get("number")));
					phones.add(map("number", value, "type", include.get("type")));
				} else if (ep.startsWith("smtp:") && !emails.contains(value)) {
					emails.add(value);
				}
			}
		}
		contact.put("updated", time);
	}

	/** The contact download, updates, and each contact's network, profiles and messages. */
	@SuppressWarnings("unchecked")
	private void contactRoutes() {
		route("data.cloud", "GET", "/v1/contacts/count", r -> {
			return map("total-ranked-contacts-count", ranked(r.user).size());
		});
		route("login.client", "GET", "/oauth_token_account_status.php", r -> {
			return map("inbox_emails", r.user.get("inbox_emails"), "total_email_uploads", messages(r.user).size());
		});
		route("data.cloud", "GET", "/v1/contacts/recent", r -> {
			Map<String, Object> recent = new LinkedHashMap<String, Object>();
			for (Map<String, Object> contact : ranked(r.user)) {
				recent.put((String) contact.get("id"), contact.get("score"));
			}
			return map("bookmark", bookmark(r.user), "count", recent.size(),
					"total-ranked-contacts-count", recent.size(), "contacts", recent);
		});
		route("data.cloud", "GET", "/v1/contacts", r -> {
			List<Map<String, Object>> ranked = ranked(r.user);
			int offset = Math.min(Integer.parseInt(r.params.get("offset")), ranked.size());
			int end = Math.min(offset + Integer.parseInt(r.params.get("count")), ranked.size());
			List<Object> page = new ArrayList<Object>();
			for (Map<String, Object> contact : ranked.subList(offset, end)) {
				page.add(contactJson(r.user, contact));
			}
			return map("bookmark", bookmark(r.user), "total-ranked-contacts-count", ranked.size(),
					"count", page.size(), "contacts-with-ranks", page);
		});
		route("data.cloud", "GET", "/v1/contacts/updates", r -> {
			long since = Long.parseLong(r.params.get("bookmark"));
			List<Object> changed = new ArrayList<Object>();
			for (Map<String, Object> contact : contacts(r.user)) {
				if (((Number) contact.get("updated")).longValue() > since) {
					changed.add(contactJson(r.user, contact));
				}
			}
			return map("bookmark", Math.max(since, Long.parseLong(bookmark(r.user))), "count", changed.size(), "contacts", changed);
		});
		route("data.cloud", "GET", "/v1/contacts/networkpics", r -> {
			List<Object> rows = new ArrayList<Object>();
			for (Map<String, Object> contact : ranked(r.user)) {
				int withPhoto = 0;
				for (Map<String, Object> other : network(r.user, contact).keySet()) {
					withPhoto += Boolean.TRUE.equals(other.get("has_photo")) ? 1 : 0;
				}
				if (withPhoto > 0) {
					rows.add(map("contact_guid", contact.get("id"), "count", withPhoto));
				}
			}
			return map("contacts", rows);
		});
		route("data.cloud", "GET", "/v1/contacts/([^/]+)/network", r -> {
			Map<String, Object> contact = contact(r.user, r.match.group(1));
			if (contact == null) {
				return Reply.text(404, "not found");
			}
			List<Object> network = new ArrayList<Object>();
			for (Map.Entry<Map<String, Object>, Integer> other : network(r.user, contact).entrySet()) {
				if (network.size() < Integer.parseInt(r.params.get("limit"))) {
					network.add(map("id", other.getKey().get("id"), "score", other.getValue()));
				}
			}
			return map("ids-and-scores", network);
		});
		route("data.cloud", "GET", "/v1/contacts/([^/]+)/profiles", r -> {
			Map<String, Object> contact = contact(r.user, r.match.group(1));
			if (contact == null) {
				return Reply.text(404, "not found");
			}
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			Map<String, Map<String, Object>> profiles = (Map<String, Map<String, Object>>) contact.get("profiles");
			if (profiles != null) {
				for (Map.Entry<String, Map<String, Object>> profile : profiles.entrySet()) {
					reply.put(profile.getKey(), list(profile(contact.get("id") + "-" + profile.getKey(), profile.getValue())));
				}
			}
			reply.put("relhist", list(profile(contact.get("id") + "-relhist", relationshipHistory(r.user, contact))));
			return reply;
		});
		route("data.cloud", "GET", "/v1/contacts/([^/]+)/messages", r -> {
			Map<String, Object> contact = contact(r.user, r.match.group(1));
			if (contact == null) {
				return Reply.text(404, "not found");
			}
			List<Object> reply = new ArrayList<Object>();
			for (Map<String, Object> message : messagesWith(r.user, contact)) {
				Map<String, Object> sender = person(r.user, (String) message.get("from"));
				reply.add(map("guid", message.get("id"), "title", message.get("subject"),
						"description", message.get("description"), "origin", sender.get("name"),
						"date", time(message), "sender", sender,
						"to", people(r.user, (List<String>) message.get("to")),
						"cc", people(r.user, (List<String>) message.get("cc"))));
			}
			return map("messages", reply);
		});
		route("data.cloud", "POST", "/v1/autosuggest", r -> {
			List<String> chosen = (List<String>) JSON.readValue(r.body, Map.class).get("smtp");
			Map<String, Integer> counts = new HashMap<String, Integer>();
			for (Map<String, Object> message : messages(r.user)) {
				List<String> people = addresses(message);
				if (!java.util.Collections.disjoint(people, chosen)) {
					for (String smtp : people) {
						if (!chosen.contains(smtp) && !smtp.equals(r.user.get("email"))) {
							counts.merge(smtp, 1, Integer::sum);
						}
					}
				}
			}
			List<String> suggestions = new ArrayList<String>(counts.keySet());
			suggestions.sort((a, b) -> counts.get(b) - counts.get(a) != 0 ? counts.get(b) - counts.get(a) : a.compareTo(b));
			return map("suggestions", suggestions);
		});
		route("data.cloud", "GET", "/v1/u/([^/]+)/photo/([^/]+)", r -> {
			Map<String, Object> contact = contact(r.user, r.match.group(2));
			if (contact == null || !Boolean.TRUE.equals(contact.get("has_photo"))) {
				return Reply.text(404, "no photo");
			}
			java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = image.createGraphics();
			g.setColor(new java.awt.Color(contact.get("id").hashCode() * 0x9E3779B1 & 0xffffff));
			g.fillOval(0, 0, 96, 96);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(image, "png", png);
			return new Reply(200, "image/png", png.toByteArray());
		});
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> contacts(Map<String, Object> user) {
		List<Map<String, Object>> contacts = (List<Map<String, Object>>) user.get("contacts");
		return contacts != null ? contacts : new ArrayList<Map<String, Object>>();
	}

	/** The user's contacts that are not deleted, highest score first. */
	static List<Map<String, Object>> ranked(Map<String, Object> user) {
		List<Map<String, Object>> ranked = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> contact : contacts(user)) {
			if (!Boolean.TRUE.equals(contact.get("is_deleted"))) {
				ranked.add(contact);
			}
		}
		ranked.sort((a, b) -> Double.compare(((Number) b.get("score")).doubleValue(), ((Number) a.get("score")).doubleValue()));
		return ranked;
	}

	static Map<String, Object> contact(Map<String, Object> user, String id) {
		for (Map<String, Object> contact : ranked(user)) {
			if (contact.get("id").equals(id)) {
				return contact;
			}
		}
		return null;
	}

	/** The latest update time of the user's contacts. */
	static String bookmark(Map<String, Object> user) {
		long latest = 0;
		for (Map<String, Object> contact : contacts(user)) {
			latest = Math.max(latest, ((Number) contact.get("updated")).longValue());
		}
		return String.valueOf(latest);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> messages(Map<String, Object> user) {
		List<Map<String, Object>> messages = (List<Map<String, Object>>) user.get("messages");
		return messages != null ? messages : new ArrayList<Map<String, Object>>();
	}

	@SuppressWarnings("unchecked")
	static List<String> addresses(Map<String, Object> message) {
		List<String> addresses = new ArrayList<String>();
		addresses.add((String) message.get("from"));
		addresses.addAll((List<String>) message.get("to"));
		addresses.addAll((List<String>) message.get("cc"));
		return addresses;
	}

	/** A message's time: its date is relative to now, as the device stand-in's are ("now-2d"). */
	static long time(Map<String, Object> message) {
		return (Long) DeviceStandIn.resolve(message.get("date"));
	}

	@SuppressWarnings("unchecked")
	static List<String> emails(Map<String, Object> contact) {
		return (List<String>) contact.get("emails");
	}

	/** The user's messages that the contact is on, newest first. */
	static List<Map<String, Object>> messagesWith(Map<String, Object> user, Map<String, Object> contact) {
		List<Map<String, Object>> with = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> message : messages(user)) {
			if (!java.util.Collections.disjoint(addresses(message), emails(contact))) {
				with.add(message);
			}
		}
		with.sort((a, b) -> Long.compare(time(b), time(a)));
		return with;
	}

	/** The other contacts on the contact's messages, with how many messages each shares, most first. */
	static Map<Map<String, Object>, Integer> network(Map<String, Object> user, Map<String, Object> contact) {
		Map<Map<String, Object>, Integer> shared = new java.util.IdentityHashMap<Map<String, Object>, Integer>();
		for (Map<String, Object> message : messagesWith(user, contact)) {
			for (Map<String, Object> other : ranked(user)) {
				if (other != contact && !java.util.Collections.disjoint(addresses(message), emails(other))) {
					shared.merge(other, 1, Integer::sum);
				}
			}
		}
		List<Map<String, Object>> order = new ArrayList<Map<String, Object>>(shared.keySet());
		order.sort((a, b) -> shared.get(b) - shared.get(a) != 0 ? shared.get(b) - shared.get(a)
				: Double.compare(((Number) b.get("score")).doubleValue(), ((Number) a.get("score")).doubleValue()));
		Map<Map<String, Object>, Integer> network = new LinkedHashMap<Map<String, Object>, Integer>();
		for (Map<String, Object> other : order) {
			network.put(other, shared.get(other));
		}
		return network;
	}

	/** A contact as the download and update calls send it. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> contactJson(Map<String, Object> user, Map<String, Object> contact) {
		if (Boolean.TRUE.equals(contact.get("is_deleted"))) {
			return map("id", contact.get("id"), "is_deleted", true);
		}
		List<Object> scores = new ArrayList<Object>();
		for (String smtp : emails(contact)) {
			int count = 0;
			for (Map<String, Object> message : messages(user)) {
				count += addresses(message).contains(smtp) ? 1 : 0;
			}
			scores.add(count);
		}
		return map("id", contact.get("id"), "name", contact.get("name"), "company", contact.get("company"),
				"position", contact.get("position"), "score", contact.get("score"), "phone", contact.get("phones"),
				"smtp", emails(contact), "smtp_scores", scores, "has_photo", contact.get("has_photo"),
				"updated", contact.get("updated"));
	}

	/** The name and address of a person on a message: the user, a contact, or just the address. */
	static Map<String, Object> person(Map<String, Object> user, String smtp) {
		if (smtp.equals(user.get("email"))) {
			return map("name", user.get("name"), "smtp", smtp);
		}
		for (Map<String, Object> contact : ranked(user)) {
			if (emails(contact).contains(smtp)) {
				return map("name", contact.get("name"), "smtp", smtp);
			}
		}
		return map("smtp", smtp);
	}

	static List<Object> people(Map<String, Object> user, List<String> smtps) {
		List<Object> people = new ArrayList<Object>();
		for (String smtp : smtps) {
			people.add(person(user, smtp));
		}
		return people;
	}

	/** A profile as the profiles call sends it: its properties each under "value". */
	static Map<String, Object> profile(String id, Map<String, Object> properties) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			values.put(property.getKey(), map("value", property.getValue()));
		}
		return map("id", id, "properties", values);
	}

	/**
	 * The relationship history: the weekly counts of mail sent to and received from the contact
	 * over the last 52 weeks, this week first and their total last, and a sentence naming them.
	 */
	static Map<String, Object> relationshipHistory(Map<String, Object> user, Map<String, Object> contact) throws Exception {
		int[] sent = new int[53];
		int[] received = new int[53];
		List<Map<String, Object>> with = messagesWith(user, contact);
		for (Map<String, Object> message : with) {
			int week = (int) ((System.currentTimeMillis() - time(message)) / (7 * 86400000L));
			if (week >= 0 && week < 52) {
				int[] histo = emails(contact).contains(message.get("from")) ? received : sent;
				histo[week]++;
				histo[52]++;
			}
		}
		List<Object> prose = list("You and ", map("name", contact.get("name")),
				" have " + with.size() + " emails together.");
		return map("prose", JSON.writeValueAsString(prose), "sentMailHisto", histo(sent), "rcvdMailHisto", histo(received));
	}

	static String histo(int[] counts) {
		StringBuilder text = new StringBuilder();
		for (int count : counts) {
			text.append(count).append(',');
		}
		return text.substring(0, text.length() - 1) + "@0";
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

	public boolean isRunning() {
		return !servers.isEmpty();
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
			r.type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (r.type != null && r.type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(r.body, r.params);
			}
			String session = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
			String email = sessions.get(session != null ? session : r.params.get("session"));
			r.user = email != null ? users.get(email) : null;

			Reply reply = Reply.text(404, "not found");
			for (Object[] route : routes) {
				Matcher m = ((Pattern) route[2]).matcher(r.path);
				if (route[0].equals(r.host) && route[1].equals(r.method) && m.matches()) {
					r.match = m;
					if (r.user == null && r.host.equals("data.cloud")) {
						reply = Reply.text(403, "session");
						break;
					}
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
