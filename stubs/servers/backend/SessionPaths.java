/*
 * Part of the backend's replacement (see BackendServer): log in, tokens, session, account summary,
 * open appointments, account balance, static content, message of the day and error reports.
 */
package servers.backend;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.backend.BackendServer.Call;

/**
 * The paths of logging in and of the home screen's data. A user logs in with /uaa/authenticate
 * (which opens the session cookie), takes tokens from /uaa/oauth/token and reads the accounts from
 * /mobile/iphone/OAMAuthenticate; the /secure/ paths answer the session's user only, the v1 paths
 * the bearer token's user.
 */
final class SessionPaths {

	/** Wrong passwords after which a user is locked. */
	private static final int TRIES = 3;

	private final BackendServer backend;
	/** Error reports received. */
	final List<JSONObject> errorReports = new ArrayList<JSONObject>();

	private SessionPaths(BackendServer backend) {
		this.backend = backend;
	}

	static void register(BackendServer backend) {
		SessionPaths paths = new SessionPaths(backend);
		backend.on("POST", "/uaa/authenticate", paths::authenticate);
		backend.on("POST", "/uaa/oauth/token", paths::token);
		backend.on("GET", "/uaa/userinfo", paths::userInfo);
		backend.on("*", "/mobile/iphone/OAMAuthenticate", paths::oamAuthenticate);
		backend.on("POST", "/mobile/iphone/MobileLogout", paths::logout);
		backend.on("POST", "/mobile/iphone/secure/AccountSummary", paths::accountSummary);
		backend.on("POST", "/mobile/iphone/secure/OpenAppointments", paths::openAppointments);
		backend.on("GET", "/v1/energy-accounts/*", paths::energyAccount);
		backend.on("POST", "/mobile/iphone/secure/staticContent", paths::staticContent);
		backend.on("POST", "/mobile/iphone/motd.xml", paths::motd);
		backend.on("POST", "/mobile/iphone/CustomerErrorReport", paths::errorReport);
	}

	/** Checks the password; a wrong one counts down the user's tries, then locks the user. */
	private void authenticate(Call call) throws Exception {
		JSONObject user = backend.user(call.param("username"));
		String key = null;
		synchronized (backend) {
			if (user == null) {
				key = "error.client.userProfile.notFound";
			} else if (user.optInt("failedLogins") >= TRIES) {
				key = "error.server.userProfile.locked";
			} else if (!user.getString("password").equals(call.param("password"))) {
				int failed = user.optInt("failedLogins") + 1;
				user.put("failedLogins", failed);
				key = failed >= TRIES ? "error.server.userProfile.locked"
						: "error.client.userProfile.login.triesLeft." + (TRIES - failed);
			} else {
				user.put("failedLogins", 0);
			}
		}
		if (key != null) {
			call.json(200, BackendServer.errors(key, "Login refused"));
			return;
		}
		call.setHeader("Set-Cookie", "SESSION=" + backend.newSession(user.getString("email")) + "; Path=/; Secure; HttpOnly");
		call.json(200, new JSONObject().put("data", new JSONObject().put("title", user.optString("title"))
				.put("firstName", user.optString("firstName")).put("lastName", user.optString("lastName"))
				.put("ucrn", user.optString("ucrn")).put("email", user.getString("email"))));
	}

	/** The password grant issues tokens for good credentials; the refresh grant swaps a refresh token. */
	private void token(Call call) throws Exception {
		String[] tokens = null;
		if ("refresh_token".equals(call.param("grant_type"))) {
			tokens = backend.refresh(call.param("refresh_token"));
			if (tokens == null) {
				call.json(401, new JSONObject().put("error", "invalid_token"));
				return;
			}
		} else {
			JSONObject user = backend.user(call.param("username"));
			if (user != null && user.optInt("failedLogins") < TRIES
					&& user.getString("password").equals(call.param("password"))) {
				tokens = backend.issueTokens(user.getString("email"));
			}
		}
		if (tokens == null) {
			// the login's authenticate step reports the refusal
			call.json(200, new JSONObject().put("error", "invalid_grant"));
			return;
		}
		call.json(200, new JSONObject().put("access_token", tokens[0]).put("refresh_token", tokens[1])
				.put("token_type", "bearer").put("expires_in", backend.tokenLifetime / 1000));
	}

	private void userInfo(Call call) throws Exception {
		JSONObject user = call.sessionOrTokenUser();
		if (user == null) {
			call.json(200, BackendServer.errors("authentication.required", "No session"));
			return;
		}
		call.json(200, new JSONObject().put("data", new JSONObject().put("email", user.getString("email"))
				.put("ucrn", user.optString("ucrn"))));
	}

	/**
	 * GET takes the user from the session; the older POST form takes username and password. A
	 * client older than the seed's minimumClientVersion is told to download the app (-1701), a user
	 * marked for it must reset a one-time password (-1602).
	 */
	private void oamAuthenticate(Call call) throws Exception {
		JSONObject user;
		if ("POST".equals(call.method)) {
			user = backend.user(call.param("username"));
			if (user != null && !user.getString("password").equals(call.param("password"))) {
				user = null;
			}
			if (user != null) {
				call.setHeader("Set-Cookie", "SESSION=" + backend.newSession(user.getString("email")) + "; Path=/; Secure; HttpOnly");
			}
		} else {
			user = call.sessionUser();
		}
		JSONObject reply = new JSONObject().put("isJCI", "false");
		int code;
		String message;
		if (user == null) {
			code = -1601;
			message = "The email address or password you have entered is incorrect.";
		} else if (compareVersions(call.param("clientVersion"), backend.seed.optString("minimumClientVersion", "0")) < 0) {
			code = -1701;
			message = "A new version of the app is available. Please download it to carry on.";
		} else if (user.optBoolean("oneTimePassword")) {
			code = -1602;
			message = "Please set a new password.";
		} else {
			code = 1600;
			message = "Authenticated";
			JSONArray accounts = new JSONArray();
			for (JSONObject account : backend.accountsOf(user)) {
				accounts.put(new JSONObject().put("AccountNumber", account.getString("AccountNumber"))
						.put("AccountType", account.getString("AccountType"))
						.put("ReportType", account.optString("ReportType"))
						.put("SupplyAddress", account.getJSONObject("SupplyAddress"))
						.put("CustomerDetails", customer(user)));
			}
			reply.put("Accounts", accounts);
		}
		reply.put("isAuthenticated", code > 0);
		call.json(200, BackendServer.mobile("OAMAuthenticate", code, message, reply));
	}

	private void logout(Call call) throws Exception {
		String session = call.cookies.get("SESSION");
		if (session != null) {
			backend.endSession(session);
		}
		call.setHeader("Set-Cookie", "SESSION=; Path=/; Max-Age=0");
		call.json(200, BackendServer.mobile("MobileLogout", 0, "Logged out", null));
	}

	/** The session's accounts among those asked for, as the seed and later requests left them. */
	private void accountSummary(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		if (user == null) {
			call.json(401, BackendServer.mobile("AccountSummary", -1, "Session expired", null));
			return;
		}
		JSONArray accounts = new JSONArray();
		String asked = call.param("accountNumbers");
		for (String number : asked == null ? new String[0] : asked.split(",")) {
			JSONObject account = backend.account(number.trim());
			if (account != null && backend.owns(user, number.trim())) {
				JSONObject entry;
				synchronized (backend) {
					entry = new JSONObject(account.getJSONObject("Summary").toString());
				}
				entry.put("AccountNumber", number.trim());
				entry.put("CustomerDetails", customer(user).put("Email", user.getString("email")));
				accounts.put(entry);
			}
		}
		call.json(200, new JSONObject().put("AccountSummary", new JSONObject().put("Accounts", accounts)));
	}

	private void openAppointments(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String number = call.param("accountNumber");
		if (user == null) {
			call.json(401, BackendServer.mobile("OpenAppointments", -1, "Session expired", null));
			return;
		}
		JSONArray service = new JSONArray();
		JSONObject account = backend.account(number);
		if (account != null && backend.owns(user, number)) {
			JSONObject summary = account.getJSONObject("Summary");
			synchronized (backend) {
				service.put(new JSONObject().put("AccountNumber", number)
						.put("OpenAppointment", new JSONArray(summary.optJSONArray("OpenAppointment") == null ? "[]"
								: summary.getJSONArray("OpenAppointment").toString()))
						.put("BookingJourneyControl", summary.optBoolean("BookingJourneyControl", true)));
			}
		}
		call.json(200, new JSONObject().put("OpenAppointments", new JSONObject().put("ServiceAccount", service)));
	}

	/** The account's balance for the bearer token's user: a positive CurrentAccountBalance is owed. */
	private void energyAccount(Call call) throws Exception {
		JSONObject user = call.tokenUser();
		if (user == null) {
			call.json(401, BackendServer.errors("invalid_token", "Access token missing or expired"));
			return;
		}
		String number = call.path.substring(call.path.lastIndexOf('/') + 1);
		if (!backend.owns(user, number)) {
			call.json(404, BackendServer.errors("not_found", "No such account"));
			return;
		}
		double balance = backend.account(number).getJSONObject("Summary").optDouble("CurrentAccountBalance", 0);
		call.json(200, new JSONObject().put("data", new JSONObject().put("id", number).put("type", "energy-accounts")
				.put("attributes", new JSONObject().put("balance", Math.abs(balance))
						.put("balance-type", balance > 0 ? "debit" : "credit"))));
	}

	/**
	 * The head check (isHeadRequest=true) answers the content's version in the ContentVersionNumber
	 * header; the full request answers the bundled content with the seed's changes laid over it.
	 */
	private void staticContent(Call call) throws Exception {
		JSONObject content = backend.seed.getJSONObject("staticContent");
		call.setHeader("ContentVersionNumber", content.getString("version"));
		if ("true".equals(call.param("isHeadRequest"))) {
			call.json(200, new JSONObject());
			return;
		}
		JSONObject full = new JSONObject(new String(BackendServer.read(new FileInputStream(
				BackendServer.file("src/main/assets/static_content_json/StaticContentLocal.json"))), "UTF-8"));
		JSONObject changes = content.getJSONObject("changes");
		for (Iterator<String> it = changes.keys(); it.hasNext();) {
			String key = it.next();
			full.put(key, changes.get(key));
		}
		call.json(200, full);
	}

	/** The seed's messages, each shown from fromHours to toHours around now. */
	private void motd(Call call) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.UK);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><MOTD><OutageMessages>");
		JSONArray messages = backend.seed.getJSONArray("motd");
		long now = System.currentTimeMillis();
		for (int i = 0; i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			xml.append("<Message><StartTimestamp>")
					.append(format.format(new Date(now + message.getLong("fromHours") * 3600000L)))
					.append("</StartTimestamp><EndTimestamp>")
					.append(format.format(new Date(now + message.getLong("toHours") * 3600000L)))
					.append("</EndTimestamp><Type>").append(message.getString("type")).append("</Type><Text>")
					.append(message.getString("text").replace("&", "&amp;").replace("<", "&lt;"))
					.append("</Text></Message>");
		}
		call.send(200, "text/xml", xml.append("</OutageMessages></MOTD>").toString().getBytes("UTF-8"));
	}

	private void errorReport(Call call) throws Exception {
		JSONObject report = new JSONObject(call.params);
		synchronized (this) {
			errorReports.add(report);
		}
		call.json(200, BackendServer.mobile("ErrorReport", 0, "Report received", null));
	}

	private static JSONObject customer(JSONObject user) throws Exception {
		return new JSONObject().put("Title", user.optString("title")).put("FirstName", user.optString("firstName"))
				.put("LastName", user.optString("lastName")).put("Ucrn", user.optString("ucrn"));
	}

	/** Compares dotted version numbers. */
	private static int compareVersions(String a, String b) {
		String[] x = (a == null ? "0" : a).split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
			int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}
}
