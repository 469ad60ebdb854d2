/*
 * Stands in for the app's backend (the mobile, uaa and v1 APIs and the web pages that the app opens),
 * which cannot be had here. For tests and the launcher only.
 */
package servers.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's replacement: HTTPS on 127.0.0.1 and an ephemeral port, with the key of
 * stubs/backend-keystore.p12 (whose certificate the app ships as res/raw/britishgascert). Its state
 * lives in memory, seeded from backend-seed.json beside this file: users, their accounts (each
 * account's AccountSummary entry as the app reads it), sessions and tokens. Each area of the app
 * registers its paths in {@link #start()} with {@link #on}; every reply is computed from the
 * request and that state.
 */
public final class BackendServer {

	/** Handles one request. */
	public interface Route {
		void handle(Call call) throws Exception;
	}

	/** The seed as read, for the areas' own data. */
	public final JSONObject seed;
	/** Users by lower-case e-mail. */
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	/** Accounts by account number: the seed's entries, changed by the requests. */
	private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	/** Session cookie values to the user's e-mail. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** Access tokens to the user's e-mail and the token's expiry (ms). */
	private final Map<String, Object[]> accessTokens = new HashMap<String, Object[]>();
	private final Map<String, String> refreshTokens = new HashMap<String, String>();
	/** Routes by "METHOD path"; a path ending in "/*" takes every path below it. */
	private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
	private final AtomicInteger inFlight = new AtomicInteger();
	/** E-mails that the server sent, in order: {"to", "text"}. */
	public final List<JSONObject> emails = new ArrayList<JSONObject>();
	/** "METHOD path" of each request handled, in order. */
	private final List<String> handled = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	private final HttpsServer server;
	/** Lifetime of an access token in ms. */
	long tokenLifetime;

	private BackendServer(JSONObject seed) throws Exception {
		this.seed = seed;
		JSONArray seedUsers = seed.getJSONArray("users");
		for (int i = 0; i < seedUsers.length(); i++) {
			addUser(seedUsers.getJSONObject(i));
		}
		JSONObject seedAccounts = seed.getJSONObject("accounts");
		for (Iterator<String> it = seedAccounts.keys(); it.hasNext();) {
			String number = it.next();
			accounts.put(number, seedAccounts.getJSONObject(number));
		}
		tokenLifetime = seed.optLong("tokenSeconds", 1200) * 1000;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		char[] password = "changeit".toCharArray();
		try (InputStream in = new FileInputStream(file("stubs/backend-keystore.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::dispatch);
	}

	/**
	 * Starts the server with the seed stubs/servers/backend/backend-seed.json (found from the
	 * "basedir" property, else the working directory) and every area's paths.
	 */
	public static BackendServer start() throws Exception {
		BackendServer backend = new BackendServer(new JSONObject(
				new String(read(new FileInputStream(file("stubs/servers/backend/backend-seed.json"))), "UTF-8")));
		SessionPaths.register(backend);
		BillPaths.register(backend);
		UsagePaths.register(backend);
		MeterReadPaths.register(backend);
		BookingPaths.register(backend);
		PaymentPaths.register(backend);
		PrepayPaths.register(backend);
		DirectDebitPaths.register(backend);
		RegistrationPaths.register(backend);
		ContentPaths.register(backend);
		WebPaths.register(backend);
		backend.server.start();
		return backend;
	}

	/** The address to give the app as its "app.backend.url" setting. */
	public String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** True while no request is being handled. */
	public boolean isIdle() {
		return inFlight.get() == 0;
	}

	/** How many requests of the method and path were handled. */
	public int handled(String methodAndPath) {
		synchronized (handled) {
			int count = 0;
			for (String request : handled) {
				count += request.equals(methodAndPath) ? 1 : 0;
			}
			return count;
		}
	}

	/** Registers a route: method ("GET", "POST", "PATCH", ... or "*") and path. */
	public void on(String method, String path, Route route) {
		routes.put(method + " " + path, route);
	}

	// ---- state ----

	/** A user by e-mail, or null. */
	public synchronized JSONObject user(String email) {
		return email == null ? null : users.get(email.trim().toLowerCase(Locale.UK));
	}

	public synchronized void addUser(JSONObject user) throws JSONException {
		users.put(user.getString("email").toLowerCase(Locale.UK), user);
	}

	/** An account by number, or null. */
	public synchronized JSONObject account(String number) {
		return number == null ? null : accounts.get(number);
	}

	/** The accounts that a user owns, in the seed's order. */
	public synchronized List<JSONObject> accountsOf(JSONObject user) throws JSONException {
		List<JSONObject> owned = new ArrayList<JSONObject>();
		JSONArray numbers = user.optJSONArray("accounts");
		for (int i = 0; numbers != null && i < numbers.length(); i++) {
			owned.add(accounts.get(numbers.getString(i)));
		}
		return owned;
	}

	/** True when the user owns the account. */
	public boolean owns(JSONObject user, String number) throws JSONException {
		JSONArray numbers = user == null ? null : user.optJSONArray("accounts");
		for (int i = 0; numbers != null && i < numbers.length(); i++) {
			if (numbers.getString(i).equals(number)) {
				return true;
			}
		}
		return false;
	}

	synchronized String newSession(String email) {
		String id = token();
		sessions.put(id, email);
		return id;
	}

	synchronized void endSession(String id) {
		sessions.remove(id);
	}

	/** The number of sessions open. */
	public synchronized int openSessions() {
		return sessions.size();
	}

	/** Issues an access and a refresh token: {access, refresh}. */
	synchronized String[] issueTokens(String email) {
		String access = token();
		String refresh = token();
		accessTokens.put(access, new Object[] { email, Long.valueOf(System.currentTimeMillis() + tokenLifetime) });
		refreshTokens.put(refresh, email);
		return new String[] { access, refresh };
	}

	/** Swaps a refresh token for new tokens, or null when it was not issued. */
	synchronized String[] refresh(String refreshToken) {
		String email = refreshTokens.remove(refreshToken);
		return email == null ? null : issueTokens(email);
	}

	/** Makes every access token issued so far expire. */
	public synchronized void expireAccessTokens() {
		for (Object[] held : accessTokens.values()) {
			held[1] = Long.valueOf(0);
		}
	}

	private String token() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	// ---- requests ----

	private void dispatch(HttpExchange exchange) throws IOException {
		inFlight.incrementAndGet();
		try {
			Call call = new Call(exchange);
			synchronized (handled) {
				handled.add(call.method + " " + call.path);
			}
			Route route = routes.get(call.method + " " + call.path);
			if (route == null) {
				route = routes.get("* " + call.path);
			}
			for (Iterator<Map.Entry<String, Route>> it = routes.entrySet().iterator(); route == null && it.hasNext();) {
				Map.Entry<String, Route> entry = it.next();
				String key = entry.getKey();
				String method = key.substring(0, key.indexOf(' '));
				String path = key.substring(key.indexOf(' ') + 1);
				if (path.endsWith("/*") && call.path.startsWith(path.substring(0, path.length() - 1))
						&& (method.equals("*") || method.equals(call.method))) {
					route = entry.getValue();
				}
			}
			if (route == null) {
				call.send(404, "text/plain", "No such path".getBytes("UTF-8"));
			} else {
				route.handle(call);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
			inFlight.decrementAndGet();
		}
	}

	/** A request and its reply. */
	public final class Call {
		public final HttpExchange exchange;
		/** The method, PATCH for a POST with X-HTTP-Method-Override: PATCH. */
		public final String method;
		public final String path;
		/** Query and body fields (form or JSON object). */
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, String> cookies = new HashMap<String, String>();
		public final byte[] body;

		Call(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			method = override != null ? override.toUpperCase(Locale.UK) : exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			parseForm(exchange.getRequestURI().getRawQuery());
			body = read(exchange.getRequestBody());
			String text = new String(body, "UTF-8").trim();
			if (text.startsWith("{")) {
				try {
					JSONObject json = new JSONObject(text);
					for (Iterator<String> it = json.keys(); it.hasNext();) {
						String key = it.next();
						params.put(key, json.isNull(key) ? "" : String.valueOf(json.get(key)));
					}
				} catch (JSONException e) {
					// not JSON after all: no fields
				}
			} else {
				parseForm(text);
			}
			List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
			for (int i = 0; cookieHeaders != null && i < cookieHeaders.size(); i++) {
				for (String pair : cookieHeaders.get(i).split(";")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
				}
			}
		}

		private void parseForm(String form) throws IOException {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}

		public String param(String name) {
			return params.get(name);
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		/** The user of the session cookie, or null. */
		public JSONObject sessionUser() {
			String email;
			synchronized (BackendServer.this) {
				email = sessions.get(cookies.get("SESSION"));
			}
			return user(email);
		}

		/** The user of a valid bearer token (or of the access_token cookie), or null. */
		public JSONObject tokenUser() {
			String auth = header("Authorization");
			String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim()
					: cookies.get("access_token");
			Object[] held;
			synchronized (BackendServer.this) {
				held = token == null ? null : accessTokens.get(token);
			}
			if (held == null || ((Long) held[1]).longValue() < System.currentTimeMillis()) {
				return null;
			}
			return user((String) held[0]);
		}

		/** The user of the session, else of the bearer token, or null. */
		public JSONObject sessionOrTokenUser() {
			JSONObject user = sessionUser();
			return user != null ? user : tokenUser();
		}

		public void setHeader(String name, String value) {
			exchange.getResponseHeaders().add(name, value);
		}

		public void json(int status, Object json) throws IOException {
			send(status, "application/json", json.toString().getBytes("UTF-8"));
		}

		public void html(String html) throws IOException {
			send(200, "text/html; charset=UTF-8", html.getBytes("UTF-8"));
		}

		public void redirect(String location) throws IOException {
			setHeader("Location", location);
			exchange.sendResponseHeaders(302, -1);
		}

		public void send(int status, String type, byte[] bytes) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		}
	}

	// ---- helpers ----

	/** A file of the project, found from the "basedir" property, else the working directory. */
	public static File file(String path) {
		return new File(System.getProperty("basedir", "."), path);
	}

	public static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** {"Root": fields} with StatusCode and Message, the shape of the mobile API's replies. */
	public static JSONObject mobile(String root, int statusCode, String message, JSONObject fields)
			throws JSONException {
		JSONObject inner = fields == null ? new JSONObject() : fields;
		inner.put("StatusCode", statusCode);
		inner.put("Message", message);
		return new JSONObject().put(root, inner);
	}

	/** {"errors":[{"message": key, "detail": detail}]}, the shape of the uaa and v1 APIs' errors. */
	public static JSONObject errors(String key, String detail) throws JSONException {
		return new JSONObject().put("errors",
				new JSONArray().put(new JSONObject().put("message", key).put("detail", detail)));
	}
}
