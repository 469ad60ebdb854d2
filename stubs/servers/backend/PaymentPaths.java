/*
 * Part of the backend's replacement (see BackendServer): card payments, and the hosted card payment
 * page that stands in for the payment provider's page.
 */
package servers.backend;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.backend.BackendServer.Call;

/**
 * Payment orders (/v1/payment-orders, created with a bearer token and patched with the outcome),
 * the hosted page that an order's url names (it takes the card fields and redirects to
 * /mobile/worldpay/{success,failure,cancel}.html with the orderKey and the mac2 that it computed),
 * those landing pages, and the older in-app card capture (capturePayment). The seed's "payments"
 * entry lists the declined cards, the payments allowed per account and day, the mac secret and
 * whether the provider is up. A paid order or a captured payment lowers the account's balance and
 * adds an entry to its "PaymentHistory".
 */
final class PaymentPaths {

	private final BackendServer backend;
	/** Orders by order code (also their id). */
	private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	private int nextOrder = 1000;
	private int nextReference = 500000;
	/** Refused card captures by account number. */
	private final Map<String, Integer> failures = new LinkedHashMap<String, Integer>();

	/** Each backend's payment paths, for the areas that open orders of their own (PrepayPaths). */
	private static final Map<BackendServer, PaymentPaths> OF = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<BackendServer, PaymentPaths>());

	static PaymentPaths of(BackendServer backend) {
		return OF.get(backend);
	}

	private PaymentPaths(BackendServer backend) {
		this.backend = backend;
	}

	static void register(BackendServer backend) {
		PaymentPaths paths = new PaymentPaths(backend);
		OF.put(backend, paths);
		backend.on("POST", "/v1/payment-orders", paths::createOrder);
		backend.on("PATCH", "/v1/payment-orders/*", paths::patchOrder);
		backend.on("*", "/hosted-payment/*", paths::hostedPage);
		backend.on("GET", "/mobile/worldpay/*", paths::landingPage);
		backend.on("POST", "/mobile/iphone/secure/capturePayment", paths::capturePayment);
	}

	private JSONObject settings() {
		return backend.seed.optJSONObject("payments") == null ? new JSONObject() : backend.seed.optJSONObject("payments");
	}

	/**
	 * Makes an order for the token's user and one of their accounts (the reference): its url is
	 * the hosted page. Errors come as {errors:[{detail}]}: "Not authorized!" without a valid
	 * token, "Not Found" for an unknown account or amount, error.payment.count.exceeded past the
	 * day's payments, error.provider.unavailable while the provider is down.
	 */
	private void createOrder(Call call) throws Exception {
		JSONObject user = call.tokenUser();
		String number = call.param("reference");
		BigDecimal amount = amount(call.param("amount"));
		String error = null;
		synchronized (backend) {
			if (user == null) {
				error = "Not authorized!";
			} else if (!settings().optBoolean("providerUp", true)) {
				error = "error.provider.unavailable";
			} else if (!backend.owns(user, number) || amount == null) {
				error = "Not Found";
			} else if (paidToday(number) >= settings().optInt("maxPaymentsPerDay", 3)) {
				error = "error.payment.count.exceeded";
			}
			if (error != null) {
				call.json(200, BackendServer.errors(error, error));
				return;
			}
			JSONObject order = openOrder(number, amount, call.param("intent"));
			String code = order.getString("id");
			JSONObject attributes = new JSONObject().put("url", backend.url() + "/hosted-payment/" + code)
					.put("order-code", code).put("status", "pending").put("amount", amount.toPlainString());
			if ("prepay-top-up".equals(call.param("intent")) && PrepayPaths.of(backend) != null    // a saved card pays at once
					&& !PrepayPaths.of(backend).ordered(user, order, call.param("store_card"), call.param("card_id"), attributes)) {
				orders.remove(code);
				call.json(200, BackendServer.errors("Not Found", "Not Found"));
				return;
			}
			call.json(201, new JSONObject().put("data", new JSONObject().put("id", code).put("type", "payment-orders")
					.put("attributes", attributes)));
		}
	}

	/** A new pending order of the account for the hosted page. The caller holds the backend's lock. */
	JSONObject openOrder(String number, BigDecimal amount, String intent) throws Exception {
		String code = "ORD" + (nextOrder++);
		JSONObject order = new JSONObject().put("id", code).put("account", number).put("amount", amount.toPlainString())
				.put("intent", intent).put("status", "pending").put("day", today());
		orders.put(code, order);
		return order;
	}

	/** The number of this day's paid orders of an account. */
	private int paidToday(String number) throws Exception {
		int paid = 0;
		for (JSONObject order : orders.values()) {
			paid += number.equals(order.getString("account")) && today().equals(order.getString("day"))
					&& "success".equals(order.getString("status")) ? 1 : 0;
		}
		return paid;
	}

	/**
	 * The hosted page: GET shows the card form, POST takes cardNumber, expiryMonth, expiryYear and
	 * cvc (or cancel) and redirects to the outcome's landing page; a card that fails the checks
	 * shows the form again with the reason.
	 */
	private void hostedPage(Call call) throws Exception {
		String code = call.path.substring(call.path.lastIndexOf('/') + 1);
		JSONObject order;
		synchronized (backend) {
			order = orders.get(code);
		}
		if (order == null || !"pending".equals(order.getString("status"))) {
			call.send(404, "text/html", "<html><body>This payment is no longer open.</body></html>".getBytes("UTF-8"));
			return;
		}
		String problem = null;
		if ("POST".equals(call.method)) {
			String outcome = call.param("cancel") != null ? "cancel" : null;
			String card = String.valueOf(call.param("cardNumber")).replaceAll("[ -]", "");
			if (outcome == null) {
				problem = !card.matches("\\d{12,19}") || !luhn(card) ? "The card number is not valid."
						: !String.valueOf(call.param("cvc")).matches("\\d{3,4}") ? "The security code is not valid."
						: expired(call.param("expiryMonth"), call.param("expiryYear")) ? "The card has expired." : null;
				outcome = problem != null ? null : declined(card) ? "failure" : "success";
			}
			if (outcome != null) {
				String orderKey = "1242717-REME-" + code;
				String mac2 = mac(orderKey, order.getString("amount"), outcome);
				synchronized (backend) {
					order.put("status", "cancel".equals(outcome) ? "cancelled" : "authorised-" + outcome).put("orderKey", orderKey);
					if ("success".equals(outcome) && PrepayPaths.of(backend) != null) {
						PrepayPaths.of(backend).cardTaken(order, card, call.param("expiryMonth"), call.param("expiryYear"));
					}
				}
				call.redirect(backend.url() + "/mobile/worldpay/" + outcome + ".html?orderKey=" + orderKey + "&mac2=" + mac2);
				return;
			}
		}
		call.html("<html><body><h1>Card payment</h1><p>Amount: £" + order.getString("amount") + "</p>"
				+ (problem == null ? "" : "<p>" + problem + "</p>")
				+ "<form method=\"post\" action=\"/hosted-payment/" + code + "\">"
				+ "<input name=\"cardNumber\"><input name=\"expiryMonth\"><input name=\"expiryYear\"><input name=\"cvc\">"
				+ "<button type=\"submit\">Pay</button><button name=\"cancel\" value=\"1\">Cancel</button></form></body></html>");
	}

	/** The pages that the hosted page sends the browser to. */
	private void landingPage(Call call) throws Exception {
		String name = call.path.substring(call.path.lastIndexOf('/') + 1).replace(".html", "");
		call.html("<html><body><p>Payment " + name + ".</p></body></html>");
	}

	/**
	 * Confirms an order with the outcome of the hosted page: the mac must be the one that the page
	 * computed for the order key, amount and status. A success pays the account once.
	 */
	private void patchOrder(Call call) throws Exception {
		String code = call.path.substring(call.path.lastIndexOf('/') + 1);
		JSONObject user = call.tokenUser();
		String status = String.valueOf(call.param("status"));
		synchronized (backend) {
			JSONObject order = orders.get(code);
			String error = user == null ? "Not authorized!"
					: order == null || !backend.owns(user, order.getString("account")) ? "Not Found"
					: !order.optString("orderKey").equals(call.param("orderKey"))
							|| !mac(order.getString("orderKey"), order.getString("amount"), status).equals(call.param("mac"))
							|| !order.getString("status").endsWith(status) ? "error.mac.invalid" : null;
			if (error != null) {
				call.json(200, BackendServer.errors(error, error));
				return;
			}
			JSONObject attributes = new JSONObject().put("status", status).put("amount", order.getString("amount"));
			if ("prepay-top-up".equals(order.optString("intent")) && PrepayPaths.of(backend) != null) {
				PrepayPaths.of(backend).released(order, attributes, "Card");    // a top-up's vend, released when paid
			} else if (order.getString("status").equals("authorised-success")) {
				pay(backend, order.getString("account"), new BigDecimal(order.getString("amount")), "Card payment");
			}
			order.put("status", status);
			call.json(200, new JSONObject().put("data", new JSONObject().put("id", code).put("type", "payment-orders")
					.put("attributes", attributes)));
		}
	}

	/**
	 * The older in-app card payment: 4000 with the amount paid and a reference; -1009 without a
	 * session, -1001 for a missing field, -1002 for a field that fails its check (or an account
	 * that is not the user's), -4004 for a card that expires this month, -4000 for a declined
	 * card and -4005 once an account has had three refusals.
	 */
	private void capturePayment(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String number = call.param("accountNumber");
		String card = String.valueOf(call.param("cardNumber")).replaceAll("[ -]", "");
		String[] expiry = String.valueOf(call.param("cardExpiryDate")).split("/");
		BigDecimal amount = amount(call.param("amount"));
		boolean missing = false;
		for (String field : new String[] { "nameOnCard", "amount", "cardNumber", "cardExpiryDate", "cvvNumber" }) {
			missing |= call.param(field) == null || call.param(field).trim().isEmpty();
		}
		JSONObject reply = new JSONObject().put("AuthenticationControl", false);
		int code;
		synchronized (backend) {
			code = user == null ? -1009 : missing ? -1001 : failures.getOrDefault(number, 0) >= 3 ? -4005
					: !backend.owns(user, number) || !card.matches("\\d{12,19}") || !luhn(card) || amount == null
							|| !call.param("cvvNumber").matches("\\d{3,4}") || expiry.length != 2 || expired(expiry[0], expiry[1]) ? -1002
					: new SimpleDateFormat("MM/yyyy", Locale.UK).format(new Date()).equals(call.param("cardExpiryDate")) ? -4004
					: declined(card) ? -4000 : 4000;
			if (code == 4000) {
				String reference = "P" + (nextReference++);
				pay(backend, number, amount, "Card payment");
				reply.put("PostPaymentResponse", new JSONObject().put("AmountPaid", amount.doubleValue()).put("ReferenceNumber", reference));
			} else if (number != null) {
				failures.put(number, failures.getOrDefault(number, 0) + 1);
			}
		}
		call.json(200, BackendServer.mobile("CapturePayment", code, code == 4000 ? "Payment taken" : "Payment refused", reply));
	}

	/**
	 * Takes a payment off an account's balance, adds it to the account's "PaymentHistory" (newest
	 * first) and makes it the last payment of the account's bill. The caller holds the backend's lock.
	 */
	static void pay(BackendServer backend, String number, BigDecimal amount, String type) throws Exception {
		JSONObject account = backend.account(number);
		JSONObject summary = account.getJSONObject("Summary");
		BigDecimal balance = new BigDecimal(String.valueOf(summary.optDouble("CurrentAccountBalance", 0))).subtract(amount);
		summary.put("CurrentAccountBalance", balance.doubleValue());
		JSONArray history = account.optJSONArray("PaymentHistory");
		JSONArray updated = new JSONArray().put(new JSONObject().put("Date", today()).put("TransactionType", type)
				.put("Debit", "").put("Credit", amount.doubleValue()).put("Balance", balance.doubleValue()));
		for (int i = 0; history != null && i < history.length(); i++) {
			updated.put(history.get(i));
		}
		account.put("PaymentHistory", updated);
		if (account.optJSONObject("Bill") != null) {
			account.getJSONObject("Bill").put("LastPaymentAmount", amount.doubleValue()).put("LastPaymentDate", today());
		}
	}

	/** A positive amount in pounds with at most two decimals, or null. */
	private static BigDecimal amount(String text) {
		try {
			BigDecimal amount = new BigDecimal(text.trim());
			return amount.signum() > 0 && amount.scale() <= 2 ? amount.setScale(2) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private boolean declined(String card) {
		JSONArray declined = settings().optJSONArray("declinedCards");
		for (int i = 0; declined != null && i < declined.length(); i++) {
			if (card.equals(declined.optString(i))) {
				return true;
			}
		}
		return false;
	}

	/** True when the month and year (2 or 4 digits) are before this month, or are not a date. */
	static boolean expired(String month, String year) {
		try {
			int m = Integer.parseInt(month.trim());
			int y = Integer.parseInt(year.trim());
			int now = Integer.parseInt(new SimpleDateFormat("yyyyMM", Locale.UK).format(new Date()));
			return m < 1 || m > 12 || (y < 100 ? 2000 + y : y) * 100 + m < now;
		} catch (RuntimeException e) {
			return true;
		}
	}

	static boolean luhn(String digits) {
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		return sum % 10 == 0;
	}

	/** The mac of an outcome: HMAC-SHA256 of order key, amount and status with the seed's secret. */
	private String mac(String orderKey, String amount, String status) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(settings().optString("macSecret", "secret").getBytes("UTF-8"), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal((orderKey + ":" + amount + ":GBP:" + status).getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static String today() {
		return new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(new Date());
	}
}
