/*
 * Part of the backend's replacement (see BackendServer): registration in three steps, forgotten
 * e-mail, forgotten password, one-time password reset and business customers' accounts.
 */
package servers.backend;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.backend.BackendServer.Call;

/**
 * The paths of getting an online account. Customers are the seed's "customers" (people with
 * accounts and no online account yet) and the users; a customer is registered when a user holds
 * its ucrn. Step 1 checks the e-mail, step 2 finds the customer (by customer reference, or by
 * postcode with a temporary code e-mailed, a bank account's last four digits or a sales order
 * number) and step 3 makes the user, who can then log in. The e-mails that the server would send
 * are kept in the backend's {@link BackendServer#emails}; a temporary code is also kept on its
 * customer ("temporaryCode"). A forgotten password is replaced by a temporary one, e-mailed and
 * marked one-time, so that logging in with it asks for a new password. The temporary codes and
 * passwords of a run are one sequence: 100001, 100002, ...
 */
final class RegistrationPaths {

	private final BackendServer backend;
	/** Temporary codes made so far in this run. */
	private int codes;
	/** Business customers' accounts by "accountNumber/siteNumber": the fields sent. */
	final JSONObject business = new JSONObject();

	private RegistrationPaths(BackendServer backend) {
		this.backend = backend;
	}

	static void register(BackendServer backend) {
		RegistrationPaths paths = new RegistrationPaths(backend);
		backend.on("POST", "/mobile/iphone/Registration/Step1", paths::stepOne);
		backend.on("POST", "/mobile/iphone/Registration/Step2", paths::stepTwo);
		backend.on("POST", "/mobile/iphone/Registration/Step3", paths::stepThree);
		backend.on("POST", "/mobile/iphone/Registration/ForgotEmail", paths::forgotEmail);
		backend.on("POST", "/mobile/iphone/Registration/ForgotPassword", paths::forgotPassword);
		backend.on("POST", "/mobile/iphone/Registration/OneTimePasswordReset", paths::oneTimePasswordReset);
		backend.on("POST", "/mobile/iphone/BusinessRegisterCustomer", paths::businessRegisterCustomer);
	}

	/** A new e-mail passes (5000); a registered one is refused (-5003). */
	private void stepOne(Call call) throws Exception {
		String email = call.param("emailAddress");
		if (blank(email)) {
			reply(call, -1001, "Please enter your email address.", null);
		} else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			reply(call, -1002, "Please enter a valid email address.", null);
		} else if (backend.user(email) != null) {
			reply(call, -5003, "This email address is already registered.", null);
		} else {
			reply(call, 5000, "Email address accepted.", null);
		}
	}

	/**
	 * Finds the customer by names and one of: customer reference (accountNumber), postcode with a
	 * bank account's last four digits or a sales order number, or postcode alone. With
	 * temporaryCodeSelected it e-mails a temporary code (5014); with temporaryCode it checks one.
	 */
	private void stepTwo(Call call) throws Exception {
		String postcode = call.param("postCode");
		if (call.param("temporaryCode") != null) {
			JSONObject customer = null;
			synchronized (backend) {
				for (JSONObject c : customers()) {
					if (c.optString("temporaryCode").equals(call.param("temporaryCode"))
							&& c.optString("temporaryCodeEmail").equalsIgnoreCase(call.param("emailAddress"))
							&& hasPostcode(c, postcode)) {
						c.put("temporaryCodeChecked", true);
						customer = c;
					}
				}
			}
			if (customer == null) {
				reply(call, -1002, "The temporary code you entered is not correct.", null);
			} else {
				reply(call, 5100, "Temporary code accepted.", new JSONObject().put("Ucrn", customer.getString("ucrn")));
			}
			return;
		}
		if (blank(call.param("firstName")) || blank(call.param("surName"))
				|| (blank(call.param("accountNumber")) && blank(postcode))) {
			reply(call, -1001, "Please fill in all the fields.", null);
			return;
		}
		String reference = call.param("accountNumber");
		String bank = call.param("bankAccountNumber");
		String order = call.param("salesOrderNumber");
		JSONObject customer = null;
		for (JSONObject c : customers()) {
			boolean found;
			if (reference != null) {
				found = reference.equals(c.optString("ucrn")) || backend.owns(c, reference);
			} else if (bank != null) {
				found = hasPostcode(c, postcode) && bank.equals(c.optString("bankAccountLast4"));
			} else if (order != null) {
				found = hasPostcode(c, postcode) && order.equalsIgnoreCase(c.optString("salesOrderNumber"));
			} else {
				found = hasPostcode(c, postcode) && (call.param("ucrn") == null || call.param("ucrn").equals(c.optString("ucrn")));
			}
			if (found && c.optString("firstName").equalsIgnoreCase(call.param("firstName").trim())
					&& c.optString("lastName").equalsIgnoreCase(call.param("surName").trim())) {
				customer = c;
			}
		}
		if (customer == null) {
			reply(call, -5106, "We couldn't find your details. Please check them and try again.", null);
			return;
		}
		JSONObject user = userOf(customer.getString("ucrn"));
		if (user != null) {
			reply(call, -5108, "You're already registered.", new JSONObject().put("ExistingEmailAddress", user.getString("email")));
			return;
		}
		if ("true".equals(call.param("temporaryCodeSelected"))) {
			String code = temporaryCode();
			String email = call.param("emailAddress");
			synchronized (backend) {
				customer.put("temporaryCode", code).put("temporaryCodeEmail", email).put("temporaryCodeChecked", false);
			}
			send(email, "Your temporary code is " + code + ". energyapp://registration?email=" + URLEncoder.encode(email, "UTF-8")
					+ "&postcode=" + URLEncoder.encode(postcode, "UTF-8"));
			reply(call, 5014, "We've emailed you a temporary code.", null);
			return;
		}
		JSONArray details = new JSONArray();
		for (JSONObject account : backend.accountsOf(customer)) {
			JSONObject address = account.getJSONObject("SupplyAddress");
			details.put(new JSONObject().put("accountNumber", account.getString("AccountNumber"))
					.put("Address", address.optString("Supply-HouseNumber") + " " + address.optString("Supply-Street"))
					.put("accountType", account.getString("AccountType")));
		}
		reply(call, 5100, "Customer found.", new JSONObject().put("Ucrn", customer.getString("ucrn"))
				.put("CustomerAccountDetails", details));
	}

	/**
	 * Sets the password and makes the user (5200): for the customer of the ucrn, or, with
	 * tempCodeValidate, for the customer whose temporary code was checked for that e-mail and
	 * postcode.
	 */
	private void stepThree(Call call) throws Exception {
		String email = call.param("emailAddress");
		String password = call.param("password");
		JSONObject customer = null;
		for (JSONObject c : customers()) {
			if (call.param("tempCodeValidate") != null ? c.optBoolean("temporaryCodeChecked")
					&& c.optString("temporaryCodeEmail").equalsIgnoreCase(email) && hasPostcode(c, call.param("postCode"))
					: c.optString("ucrn").equals(call.param("ucrn"))) {
				customer = c;
			}
		}
		if (blank(email) || blank(password)) {
			reply(call, -1001, "Please fill in all the fields.", null);
		} else if (password.length() < 8 || password.length() > 20) {
			reply(call, -1002, "Your password must be between 8 and 20 characters.", null);
		} else if (customer == null) {
			reply(call, -5106, "We couldn't find your details. Please start again.", null);
		} else if (userOf(customer.getString("ucrn")) != null) {
			reply(call, -5108, "You're already registered.", null);
		} else if (backend.user(email) != null) {
			reply(call, -5003, "This email address is already registered.", null);
		} else {
			JSONObject user = new JSONObject().put("email", email.trim()).put("password", password)
					.put("title", call.param("title") != null ? call.param("title") : customer.optString("title"))
					.put("firstName", customer.optString("firstName")).put("lastName", customer.optString("lastName"))
					.put("ucrn", customer.getString("ucrn")).put("accounts", customer.getJSONArray("accounts"))
					.put("paperless", "true".equals(call.param("convertServiceToFlag")));
			synchronized (backend) {
				customer.remove("temporaryCode");
				backend.seed.getJSONArray("users").put(user);
				backend.addUser(user);
			}
			reply(call, 5200, "Thanks for registering. You can now log in with your email address and password.", null);
		}
	}

	/** The registered e-mail, masked, of the customer with these names and reference. */
	private void forgotEmail(Call call) throws Exception {
		JSONObject customer = null;
		for (JSONObject c : customers()) {
			String reference = call.param("accountNumber");
			if (reference != null && (reference.equals(c.optString("ucrn")) || backend.owns(c, reference))
					&& c.optString("firstName").equalsIgnoreCase(String.valueOf(call.param("firstName")).trim())
					&& c.optString("lastName").equalsIgnoreCase(String.valueOf(call.param("surName")).trim())) {
				customer = c;
			}
		}
		JSONObject user = customer == null ? null : userOf(customer.getString("ucrn"));
		if (blank(call.param("accountNumber")) || blank(call.param("firstName")) || blank(call.param("surName"))) {
			forgotten(call, "ForgottenEmail", -1001, "Please fill in all the fields.", null);
		} else if (customer == null) {
			forgotten(call, "ForgottenEmail", -5401, "The details you entered don't match our records.", null);
		} else if (user == null) {
			forgotten(call, "ForgottenEmail", -5403, "You haven't registered yet. Please register to use the app.", null);
		} else {
			String email = user.getString("email");
			int at = email.indexOf('@');
			String masked = email.charAt(0) + "****" + email.substring(Math.max(at - 1, 1));
			forgotten(call, "ForgottenEmail", 5400, "The email address you registered with is " + masked + ".",
					new JSONObject().put("EmailAddress", masked));
		}
	}

	/** E-mails a registered user a temporary password, which replaces the password until the user sets a new one (5500). */
	private void forgotPassword(Call call) throws Exception {
		String email = call.param("emailAddress");
		JSONObject user = blank(email) ? null : backend.user(email);
		if (blank(email)) {
			forgotten(call, "ForgottenPassword", -1001, "Please enter your email address.", null);
		} else if (user == null) {
			forgotten(call, "ForgottenPassword", -5501, "This email address isn't registered.", null);
		} else {
			String password = temporaryCode();
			synchronized (backend) {
				user.put("password", password).put("oneTimePassword", true).put("failedLogins", 0);
			}
			send(email, "Your temporary password is " + password + ". Log in with it to set a new password.");
			forgotten(call, "ForgottenPassword", 5500, "We've sent an email to " + email
					+ " with a temporary password. Log in with it to set a new password.", null);
		}
	}

	/** Sets the session's user's new password and clears the one-time password mark (5000). */
	private void oneTimePasswordReset(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String password = call.param("password");
		if (user == null || !user.getString("email").equalsIgnoreCase(call.param("emailAddress"))) {
			forgotten(call, "ResetOneTimePassword", -5011, "Please log in again.", null);
		} else if (blank(password)) {
			forgotten(call, "ResetOneTimePassword", -5001, "Please enter a new password.", null);
		} else if (password.length() < 8 || password.equals(user.getString("password"))) {
			forgotten(call, "ResetOneTimePassword", -5002, "Please choose a new password of at least 8 characters.", null);
		} else {
			synchronized (backend) {
				user.put("password", password).remove("oneTimePassword");
			}
			forgotten(call, "ResetOneTimePassword", 5000, "Your password has been changed.", null);
		}
	}

	/** Keeps a business customer's account (StatusCode 1), refusing missing fields and a repeat. */
	private void businessRegisterCustomer(Call call) throws Exception {
		String[] needed = { "title", "firstName", "lastName", "email", "businessName", "phoneNumber", "siteNumber",
				"accountNumber", "meterID", "accountType" };
		for (String name : needed) {
			if (blank(call.param(name))) {
				call.json(200, BackendServer.mobile("StandardReply", -1001, "Please fill in " + name + ".", null));
				return;
			}
		}
		String key = call.param("accountNumber") + "/" + call.param("siteNumber");
		synchronized (this) {
			if (!business.has(key)) {
				business.put(key, new JSONObject(call.params));
				call.json(200, BackendServer.mobile("StandardReply", 1, "Your business account has been added.", null));
				return;
			}
		}
		call.json(200, BackendServer.mobile("StandardReply", -1003, "This account has already been added.", null));
	}

	// ---- helpers ----

	/** The seed's customers, then the users. */
	private List<JSONObject> customers() throws Exception {
		List<JSONObject> all = new ArrayList<JSONObject>();
		JSONArray seedCustomers = backend.seed.optJSONArray("customers");
		for (int i = 0; seedCustomers != null && i < seedCustomers.length(); i++) {
			all.add(seedCustomers.getJSONObject(i));
		}
		JSONArray users = backend.seed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = backend.user(users.getJSONObject(i).getString("email"));
			if (user != null) {
				all.add(user);
			}
		}
		return all;
	}

	/** The user who registered the ucrn, or null. */
	private JSONObject userOf(String ucrn) throws Exception {
		JSONArray users = backend.seed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (ucrn.equals(user.optString("ucrn")) && backend.user(user.getString("email")) == user) {
				return user;
			}
		}
		return null;
	}

	/** True when one of the customer's accounts is supplied at the postcode (spaces and case aside). */
	private boolean hasPostcode(JSONObject customer, String postcode) throws Exception {
		for (JSONObject account : backend.accountsOf(customer)) {
			String supply = account.getJSONObject("SupplyAddress").optString("Supply-Postcode");
			if (postcode != null && supply.replace(" ", "").equalsIgnoreCase(postcode.replace(" ", ""))) {
				return true;
			}
		}
		return false;
	}

	/** The run's next temporary code: 100001, 100002, ... */
	private synchronized String temporaryCode() {
		return String.format(Locale.UK, "%06d", 100000 + ++codes);
	}

	private void send(String to, String text) throws Exception {
		synchronized (backend.emails) {
			backend.emails.add(new JSONObject().put("to", to).put("text", text));
		}
	}

	/** {"Registration": {StatusCode, Message, ErrorText, ...}}; the app shows Message. */
	private static void reply(Call call, int code, String message, JSONObject fields) throws Exception {
		JSONObject inner = fields == null ? new JSONObject() : fields;
		inner.put("ErrorText", code < 0 ? message : "");
		call.json(200, BackendServer.mobile("Registration", code, message, inner));
	}

	private static void forgotten(Call call, String root, int code, String message, JSONObject fields) throws Exception {
		call.json(200, BackendServer.mobile(root, code, message, fields));
	}

	private static boolean blank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
