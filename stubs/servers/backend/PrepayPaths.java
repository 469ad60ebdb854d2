/*
 * Part of the backend's replacement (see BackendServer): smart prepay top-ups, smart cards, vend
 * transactions, saved payment cards, personal preferences and gift top-ups.
 */
package servers.backend;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.backend.BackendServer.Call;

/**
 * The smart prepay paths. Each smart card is an account's "SCN" (its fuel is the account's
 * AccountType); the seed's "prepay" entry gives the cards' balances and past vend transactions, the
 * card holders' mobile numbers and the vends allowed per card and day. A released top-up (a paid
 * prepay-top-up payment order, a saved card's order, TopUp, or VendCreation then MakeAPayment's
 * paid order) makes a 20-digit vend code, a vend transaction and a new balance. Saved payment cards
 * (GetCardDetails, ManageCards, /v1/card-tokens) are kept per user, personal preferences per
 * account. A gift finds its recipient's card by number, or by title, name, postcode and e-mail
 * (an account's "Recipient", else its owner).
 */
final class PrepayPaths {

	/** Each backend's prepay paths, for PaymentPaths' hooks. */
	private static final Map<BackendServer, PrepayPaths> OF = Collections.synchronizedMap(new WeakHashMap<BackendServer, PrepayPaths>());

	private final BackendServer backend;
	/** Cards by SCN: balance, updated-on and transactions (newest first). */
	private final Map<String, JSONObject> cards = new HashMap<String, JSONObject>();
	/** Saved payment cards by user e-mail. */
	private final Map<String, List<JSONObject>> savedCards = new HashMap<String, List<JSONObject>>();
	/** Personal preferences by account number. */
	private final Map<String, JSONObject> preferences = new HashMap<String, JSONObject>();
	/** Vends created by VendCreation and not yet paid, by vend code. */
	private final Map<String, JSONObject> pendingVends = new HashMap<String, JSONObject>();
	private int nextVend = 1;
	private int nextCard = 1;

	private PrepayPaths(BackendServer backend) throws Exception {
		this.backend = backend;
		JSONObject seedCards = settings().optJSONObject("cards");
		for (Iterator<String> it = seedCards == null ? Collections.<String>emptyIterator() : seedCards.keys(); it.hasNext();) {
			String scn = it.next();
			cards.put(scn, new JSONObject(seedCards.getJSONObject(scn).toString()));
		}
	}

	static void register(BackendServer backend) throws Exception {
		PrepayPaths paths = new PrepayPaths(backend);
		OF.put(backend, paths);
		backend.on("GET", "/v1/smart-cards", paths::smartCards);
		backend.on("GET", "/v1/vend-transactions", paths::vendTransactions);
		backend.on("GET", "/v1/card-tokens", paths::cardTokens);
		backend.on("DELETE", "/v1/card-tokens/*", paths::deleteCardToken);
		backend.on("POST", "/mobile/iphone/secure/GetCardDetails", paths::getCardDetails);
		backend.on("POST", "/mobile/iphone/secure/TopUp", paths::topUp);
		backend.on("POST", "/mobile/iphone/secure/ManageCards", paths::manageCards);
		backend.on("POST", "/mobile/iphone/secure/GetPersonalPreferences", paths::getPreferences);
		backend.on("POST", "/mobile/iphone/secure/ChangePersonalPreferences", paths::changePreferences);
		backend.on("POST", "/mobile/iphone/secure/GiftTopUp", paths::giftTopUp);
		backend.on("POST", "/mobile/api/VendCreation", paths::vendCreation);
		backend.on("POST", "/mobile/api/MakeAPayment", paths::makeAPayment);
	}

	/** The prepay paths of a backend, or null when none were registered. */
	static PrepayPaths of(BackendServer backend) {
		return OF.get(backend);
	}

	private JSONObject settings() {
		return backend.seed.optJSONObject("prepay") == null ? new JSONObject() : backend.seed.optJSONObject("prepay");
	}

	// ---- hooks for PaymentPaths' prepay-top-up orders (the caller holds the backend's lock) ----

	/**
	 * A new prepay-top-up order: keeps its user and store_card flag; with a card_id it is paid at
	 * once with that saved card and the reply's attributes get the vend. False when the card_id
	 * is not one of the user's cards.
	 */
	boolean ordered(JSONObject user, JSONObject order, String storeCard, String cardId, JSONObject attributes) throws Exception {
		order.put("user", user.getString("email")).put("storeCard", "true".equals(storeCard));
		if (cardId == null || cardId.isEmpty()) {
			return true;
		}
		if (savedCard(user, cardId) == null) {
			return false;
		}
		order.put("status", "success");
		released(order, attributes.put("status", "success"), "Saved card");
		return true;
	}

	/** The hosted page took a good card: saves it to the order's user when the order asked. */
	void cardTaken(JSONObject order, String number, String month, String year) throws Exception {
		if (order.optBoolean("storeCard")) {
			save(backend.user(order.optString("user")), number, "Visa", "", month, year, false);
		}
	}

	/**
	 * A patched order: when paid, releases its vend (MakeAPayment's pending one, else a new one for
	 * the account's card); the reply gets the vend, or a failed one with no code.
	 */
	void released(JSONObject order, JSONObject attributes, String channel) throws Exception {
		if (!"authorised-success".equals(order.getString("status")) && !"success".equals(order.getString("status"))) {
			attributes.put("vend-code", "none").put("vend-status", "failed");
			return;
		}
		String code = vend(order.optString("scn", scnOf(order.getString("account"))), new BigDecimal(order.getString("amount")),
				channel, pendingVends.remove(order.optString("vendCode")) != null ? order.getString("vendCode") : null);
		order.put("vend-code", code);
		attributes.put("vend-code", code).put("vend-status", "released");
	}

	// ---- v1 ----

	/** The token user's smart cards with their balances. */
	private void smartCards(Call call) throws Exception {
		JSONObject user = call.tokenUser();
		if (user == null) {
			call.json(401, BackendServer.errors("Not authorized", "Not authorized"));
			return;
		}
		JSONArray data = new JSONArray();
		synchronized (backend) {
			for (JSONObject account : backend.accountsOf(user)) {
				String scn = account.getJSONObject("Summary").optString("SCN", "");
				if (!scn.isEmpty()) {
					JSONObject card = card(scn);
					data.put(new JSONObject().put("id", scn).put("type", "smart-cards").put("attributes", new JSONObject()
							.put("smart-card-number", scn).put("balance", card.getDouble("balance"))
							.put("balance-updated-on", card.getString("updatedOn"))));
				}
			}
		}
		call.json(200, new JSONObject().put("data", data));
	}

	/** The vend transactions of one of the token user's cards over the months asked for. */
	private void vendTransactions(Call call) throws Exception {
		JSONObject user = call.tokenUser();
		String scn = call.param("card");
		if (user == null) {
			call.json(401, BackendServer.errors("Not authorized", "Not authorized"));
			return;
		}
		synchronized (backend) {
			if (!owned(user).contains(scn)) {
				call.json(404, BackendServer.errors("Not Found", "Not Found"));
				return;
			}
			String since = iso(System.currentTimeMillis() - 31L * 24 * 3600 * 1000 * parse(call.param("months"), 24));
			JSONArray data = new JSONArray();
			JSONArray all = card(scn).getJSONArray("transactions");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("date").compareTo(since) >= 0) {
					data.put(new JSONObject().put("type", "vend-transactions").put("attributes", all.getJSONObject(i)));
				}
			}
			call.json(200, new JSONObject().put("data", data));
		}
	}

	/** The token user's saved cards. */
	private void cardTokens(Call call) throws Exception {
		JSONObject user = call.tokenUser();
		if (user == null) {
			call.json(401, BackendServer.errors("Not authorized", "Not authorized"));
			return;
		}
		JSONArray data = new JSONArray();
		synchronized (backend) {
			for (JSONObject card : saved(user)) {
				data.put(new JSONObject().put("id", card.getString("id")).put("type", "card-tokens").put("attributes", new JSONObject()
						.put("expiry-year", card.getString("year")).put("expiry-month", card.getString("month"))
						.put("holder-name", card.getString("holder")).put("classification", card.getString("type"))
						.put("token", card.getString("masked")).put("expired", expired(card))
						.put("preferred", card.getBoolean("preferred"))));
			}
		}
		call.json(200, new JSONObject().put("data", data));
	}

	/** Deletes one of the token user's saved cards. */
	private void deleteCardToken(Call call) throws Exception {
		JSONObject user = call.tokenUser();
		String id = call.path.substring(call.path.lastIndexOf('/') + 1);
		synchronized (backend) {
			JSONObject card = user == null ? null : savedCard(user, id);
			if (card == null) {
				call.json(user == null ? 401 : 404, BackendServer.errors(user == null ? "Not authorized" : "Not Found", "No such card"));
				return;
			}
			saved(user).remove(card);
			call.json(200, new JSONObject().put("meta", new JSONObject().put("deleted", id)));
		}
	}

	// ---- mobile API ----

	/** The session user's saved cards; -7001 when there are none. */
	private void getCardDetails(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		if (user == null) {
			call.json(401, BackendServer.mobile("GetCardDetails", -1, "Session expired", null));
			return;
		}
		JSONArray cardList = new JSONArray();
		synchronized (backend) {
			for (JSONObject card : saved(user)) {
				cardList.put(new JSONObject().put("CardExpiryYear", card.getString("year")).put("CardExpiryMonth", card.getString("month"))
						.put("CardHolderName", card.getString("holder")).put("CardType", card.getString("type"))
						.put("CardNumber", card.getString("masked")).put("ExpiredCard", expired(card))
						.put("DefaultCard", card.getBoolean("preferred")).put("CardSequenceNumber", card.getString("id")));
			}
		}
		int code = cardList.length() == 0 ? -7001 : 0;
		call.json(200, BackendServer.mobile("GetCardDetails", code, code == 0 ? "Cards found" : "No saved cards",
				new JSONObject().put("CardCount", String.valueOf(cardList.length())).put("Cards", cardList)
						.put("ErrorText", code == 0 ? "" : "You have no saved cards.")));
	}

	/**
	 * Tops up a card (the scn, else the account's) with a saved card (cardSequenceNumber) or the
	 * card given: 0 with the vend code; -1001 for a card or account that is not found, -4001 for a
	 * bad card, -4002 expired, -4003 bad security code, -4004 declined, -4005 bad amount, -6001 past
	 * the day's vends. A gift may go to any card.
	 */
	private void topUp(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		if (user == null) {
			call.json(401, BackendServer.mobile("PPMateTopUp", -1, "Session expired", null));
			return;
		}
		boolean gift = "true".equals(call.param("isGiftTopUp"));
		String number = call.param("accountNumber");
		synchronized (backend) {
			String scn = call.param("scn") != null && !call.param("scn").isEmpty() ? call.param("scn") : scnOf(number);
			JSONObject saved = savedCard(user, call.param("cardSequenceNumber"));
			String card = String.valueOf(call.param("cardNumber")).replaceAll("[ -]", "");
			String[] expiry = String.valueOf(call.param("cardExpiryDate")).split("/");
			int amount = parse(call.param("amount"), 0);
			int code = scn == null || !(gift ? scnExists(scn) : owned(user).contains(scn)) ? -1001
					: saved == null && (!card.matches("\\d{12,19}") || !PaymentPaths.luhn(card)) ? -4001
					: saved == null ? (expiry.length != 2 || PaymentPaths.expired(expiry[0], expiry[1]) ? -4002 : 0)
							: expired(saved) ? -4002 : 0;
			code = code != 0 ? code : !String.valueOf(call.param("cvvNumber")).matches("\\d{3,4}") ? -4003
					: saved == null && declined(card) ? -4004 : amount <= 0 ? -4005 : vendsToday(scn) >= settings().optInt("maxVendsPerDay", 3) ? -6001 : 0;
			JSONObject reply = new JSONObject();
			if (code == 0) {
				reply.put("vendCode", vend(scn, new BigDecimal(amount), gift ? "Gift" : "App", null))
						.put("paymentReferenceNumber", "PP" + (100000 + nextVend));
			}
			call.json(200, BackendServer.mobile("PPMateTopUp", code, code == 0 ? "Top-up complete" : "Top-up refused", reply));
		}
	}

	/** Adds, changes (the default) or deletes a saved card of the session user. */
	private void manageCards(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		if (user == null) {
			call.json(401, BackendServer.mobile("ManageCards", -1, "Session expired", null));
			return;
		}
		String action = String.valueOf(call.param("action"));
		int code;
		synchronized (backend) {
			JSONObject card = savedCard(user, call.param("cardSequenceNumber"));
			String number = String.valueOf(call.param("cardNumber")).replaceAll("[ -]", "");
			if ("addCard".equals(action)) {
				code = !number.matches("\\d{12,19}") || !PaymentPaths.luhn(number) ? -4001
						: PaymentPaths.expired(call.param("expiryMonth"), call.param("expiryYear")) ? -4002 : 0;
				if (code == 0) {
					save(user, number, call.param("cardType"), call.param("nameOnCard"), call.param("expiryMonth"),
							call.param("expiryYear"), "yes".equals(call.param("defaultcard")));
				}
			} else if (card == null) {
				code = -1001;
			} else if ("deleteCard".equals(action)) {
				saved(user).remove(card);
				code = 0;
			} else {
				prefer(user, card, "yes".equals(call.param("defaultcard")));
				code = 0;
			}
		}
		call.json(200, BackendServer.mobile("ManageCards", code, code == 0 ? "Card updated" : "Card not updated", null));
	}

	/** The personal preferences of one of the session user's prepay accounts (1000). */
	private void getPreferences(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String number = call.param("accountNumber");
		synchronized (backend) {
			if (user == null || !backend.owns(user, number) || scnOf(number) == null) {
				call.json(200, BackendServer.mobile("PPMatePersonalPref", -1000, "Preferences not found", null));
				return;
			}
			call.json(200, BackendServer.mobile("PPMatePersonalPref", 1000, number, new JSONObject(preferences(user, number).toString())));
		}
	}

	/**
	 * Saves the SMS choice, half-hourly meter-read choice and mobile number of the accounts named
	 * (comma-separated): 0, or -5004 with the reason when the mobile number is not a UK mobile (07
	 * and nine digits).
	 */
	private void changePreferences(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String mobile = call.param("mobileNumber");
		String sms = call.param("smsPreference");
		String meterRead = call.param("isMeterPreferenceUpdated");
		synchronized (backend) {
			List<String> numbers = new ArrayList<String>();
			for (String number : String.valueOf(call.param("accountNumbers")).split(",")) {
				if (!number.trim().isEmpty()) {
					numbers.add(number.trim());
				}
			}
			boolean known = user != null && !numbers.isEmpty();
			for (String number : numbers) {
				known &= backend.owns(user, number) && scnOf(number) != null;
			}
			if (!known) {
				call.json(200, BackendServer.mobile("ChangePPMatePersonalPref", -1000, "Preferences not found", null));
				return;
			}
			String cleaned = mobile == null ? null : mobile.replace(" ", "");
			if (cleaned != null && !cleaned.matches("07\\d{9}")) {
				call.json(200, BackendServer.mobile("ChangePPMatePersonalPref", -5004, "Preferences not saved", new JSONObject()
						.put("mobileNumberErrorText", "Please enter a valid UK mobile number, e.g. 07700 900123.")));
				return;
			}
			for (String number : numbers) {
				JSONObject prefs = preferences(user, number);
				if (cleaned != null) {
					prefs.put("MobileNumber", cleaned);
				}
				if (sms != null) {
					prefs.put("SMSPreference", String.valueOf(Boolean.parseBoolean(sms)));
				}
				if (meterRead != null) {
					prefs.put("MeterReadPreference", String.valueOf(Boolean.parseBoolean(meterRead)));
				}
			}
			call.json(200, BackendServer.mobile("ChangePPMatePersonalPref", 0, "Your preferences have been saved", null));
		}
	}

	/**
	 * Finds a gift's recipient card of the fuel: by its number (scn), or by title, first name, surname,
	 * postcode and e-mail. -1001 when no card matches.
	 */
	private void giftTopUp(Call call) throws Exception {
		if (call.sessionUser() == null) {
			call.json(401, BackendServer.mobile("GiftTopUp", -1, "Session expired", null));
			return;
		}
		String scn = call.param("scn");
		String fuel = String.valueOf(call.param("fuelType"));
		JSONArray found = new JSONArray();
		synchronized (backend) {
			for (Iterator<String> it = backend.seed.getJSONObject("accounts").keys(); it.hasNext();) {
				JSONObject account = backend.account(it.next());
				String cardNumber = account.getJSONObject("Summary").optString("SCN", "");
				JSONObject holder = holder(account);
				boolean match = !cardNumber.isEmpty() && !fuel.isEmpty() && holder != null
						&& fuel.substring(0, 1).equalsIgnoreCase(account.getString("AccountType").substring(0, 1))
						&& (scn != null ? scn.replace(" ", "").equals(cardNumber)
								: same(call.param("title"), holder.optString("Title")) && same(call.param("firstName"), holder.optString("FirstName"))
										&& same(call.param("surName"), holder.optString("SurName")) && same(call.param("topupemail"), holder.optString("Email"))
										&& same(String.valueOf(call.param("postCode")).replace(" ", ""),
												account.getJSONObject("SupplyAddress").optString("Supply-Postcode").replace(" ", "")));
				if (match) {
					found.put(new JSONObject().put("SupplyAddress", account.getJSONObject("SupplyAddress")).put("SCN", cardNumber)
							.put("AccountNumber", account.getString("AccountNumber")).put("Title", holder.optString("Title"))
							.put("FirstName", holder.optString("FirstName")).put("SurName", holder.optString("SurName"))
							.put("RecipientEmail", holder.optString("Email")));
				}
			}
		}
		int code = found.length() == 0 ? -1001 : 0;
		call.json(200, BackendServer.mobile("GiftTopUp", code, code == 0 ? "Recipient found" : "We couldn't find that smart card.",
				new JSONObject().put("PPAccounts", found)));
	}

	/** Creates a pending vend for a card (scn, else the account's): "1000" with its code. */
	private void vendCreation(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		synchronized (backend) {
			String scn = call.param("scn") != null && !call.param("scn").isEmpty() ? call.param("scn") : scnOf(call.param("accountNumber"));
			int amount = parse(call.param("amount"), 0);
			String code = user == null || scn == null || !scnExists(scn) ? "-1001" : amount <= 0 ? "-4005"
					: vendsToday(scn) >= settings().optInt("maxVendsPerDay", 3) ? "-6001" : "1000";
			JSONObject reply = new JSONObject().put("StatusCode", code).put("Message", "1000".equals(code) ? "Vend created" : "Vend refused");
			if ("1000".equals(code)) {
				String vendCode = vendCode(scn);
				String key = "VK" + (nextVend++);
				pendingVends.put(vendCode, new JSONObject().put("scn", scn).put("amount", amount).put("key", key)
						.put("account", String.valueOf(call.param("accountNumber"))));
				reply.put("VendCode", vendCode).put("OriginalVendKeyRequest", key);
			}
			call.json(200, new JSONObject().put("PaymentDetailsList", reply));
		}
	}

	/**
	 * Pays a pending vend by card: opens a payment order on the hosted page (PaymentPaths) whose
	 * success releases the vend. "1000" with the page's IFrameURL.
	 */
	private void makeAPayment(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		PaymentPaths payments = PaymentPaths.of(backend);
		synchronized (backend) {
			JSONObject vend = pendingVends.get(call.param("vendCode"));
			boolean found = user != null && vend != null && vend.getString("key").equals(call.param("originalVendKeyRequest"));
			JSONObject reply = new JSONObject().put("StatusCode", found ? "1000" : "-1001").put("Message", found ? "Pay by card" : "Vend not found");
			if (found) {
				JSONObject order = payments.openOrder(vend.getString("account"), new BigDecimal(vend.getInt("amount")).setScale(2), "prepay-top-up")
						.put("user", user.getString("email")).put("vendCode", call.param("vendCode")).put("scn", vend.getString("scn"));
				reply.put("IFrameURL", backend.url() + "/hosted-payment/" + order.getString("id")).put("PaymentStatus", "pending")
						.put("OrderCode", order.getString("id")).put("OriginalVendKeyRequest", vend.getString("key"));
			}
			call.json(200, new JSONObject().put("PaymentDetailsList", reply));
		}
	}

	// ---- state (the caller holds the backend's lock) ----

	/** A card's state, made with a zero balance for a card that the seed does not list. */
	private JSONObject card(String scn) throws Exception {
		JSONObject card = cards.get(scn);
		if (card == null) {
			card = new JSONObject().put("balance", 0.0).put("updatedOn", iso(System.currentTimeMillis()));
			cards.put(scn, card);
		}
		if (!card.has("transactions")) {
			card.put("transactions", new JSONArray());
		}
		return card;
	}

	/**
	 * Releases a vend of the amount to the card: a new balance and transaction; returns its code
	 * (the one given, else a new one).
	 */
	private String vend(String scn, BigDecimal amount, String channel, String given) throws Exception {
		String code = given != null ? given : vendCode(scn);
		JSONObject card = card(scn);
		String now = iso(System.currentTimeMillis());
		card.put("balance", new BigDecimal(String.valueOf(card.getDouble("balance"))).add(amount).doubleValue()).put("updatedOn", now);
		JSONArray transactions = new JSONArray().put(new JSONObject().put("date", now).put("amount", amount.setScale(2).toPlainString())
				.put("channel", channel).put("vend-code", code).put("day", PaymentPaths.today()));
		JSONArray old = card.getJSONArray("transactions");
		for (int i = 0; i < old.length(); i++) {
			transactions.put(old.get(i));
		}
		card.put("transactions", transactions);
		return code;
	}

	/** A new 20-digit vend code for the card. */
	private String vendCode(String scn) {
		long mix = Math.abs((scn + ":" + nextVend).hashCode()) % 100000000L;
		return String.format(Locale.UK, "%08d%04d%08d", mix, nextVend++ % 10000, Long.parseLong(scn.substring(Math.max(0, scn.length() - 8))));
	}

	private int vendsToday(String scn) throws Exception {
		int count = 0;
		JSONArray all = card(scn).getJSONArray("transactions");
		for (int i = 0; i < all.length(); i++) {
			count += PaymentPaths.today().equals(all.getJSONObject(i).optString("day")) ? 1 : 0;
		}
		return count;
	}

	/** The SCN of an account, or null. */
	private String scnOf(String number) {
		JSONObject account = backend.account(number);
		String scn = account == null ? "" : account.optJSONObject("Summary").optString("SCN", "");
		return scn.isEmpty() ? null : scn;
	}

	private boolean scnExists(String scn) throws Exception {
		for (Iterator<String> it = backend.seed.getJSONObject("accounts").keys(); it.hasNext();) {
			if (scn.equals(scnOf(it.next()))) {
				return true;
			}
		}
		return false;
	}

	/** The SCNs of the user's accounts. */
	private List<String> owned(JSONObject user) throws Exception {
		List<String> scns = new ArrayList<String>();
		for (JSONObject account : backend.accountsOf(user)) {
			String scn = account.getJSONObject("Summary").optString("SCN", "");
			if (!scn.isEmpty()) {
				scns.add(scn);
			}
		}
		return scns;
	}

	/** An account's card holder: its "Recipient", else the user that owns it; null for none. */
	private JSONObject holder(JSONObject account) throws Exception {
		if (account.has("Recipient")) {
			return account.getJSONObject("Recipient");
		}
		JSONArray users = backend.seed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (backend.owns(user, account.getString("AccountNumber"))) {
				return new JSONObject().put("Title", user.optString("title")).put("FirstName", user.optString("firstName"))
						.put("SurName", user.optString("lastName")).put("Email", user.optString("email"));
			}
		}
		return null;
	}

	private List<JSONObject> saved(JSONObject user) throws Exception {
		String email = user.getString("email").toLowerCase(Locale.UK);
		if (!savedCards.containsKey(email)) {
			savedCards.put(email, new ArrayList<JSONObject>());
		}
		return savedCards.get(email);
	}

	private JSONObject savedCard(JSONObject user, String id) throws Exception {
		for (JSONObject card : saved(user)) {
			if (card.getString("id").equals(id)) {
				return card;
			}
		}
		return null;
	}

	/** Saves a card (the first is the default) under a new id. */
	private void save(JSONObject user, String number, String type, String holder, String month, String year, boolean preferred)
			throws Exception {
		JSONObject card = new JSONObject().put("id", String.valueOf(nextCard++)).put("type", type == null ? "" : type)
				.put("holder", holder == null ? "" : holder).put("masked", "************" + number.substring(number.length() - 4))
				.put("month", String.valueOf(month)).put("year", String.valueOf(year)).put("preferred", false);
		saved(user).add(card);
		prefer(user, card, preferred || saved(user).size() == 1);
	}

	private void prefer(JSONObject user, JSONObject card, boolean preferred) throws Exception {
		for (JSONObject other : saved(user)) {
			other.put("preferred", preferred ? other == card : other.getBoolean("preferred") && other != card);
		}
	}

	private static boolean expired(JSONObject card) {
		return PaymentPaths.expired(card.optString("month"), card.optString("year"));
	}

	private boolean declined(String card) throws Exception {
		JSONArray declined = backend.seed.optJSONObject("payments") == null ? null
				: backend.seed.getJSONObject("payments").optJSONArray("declinedCards");
		for (int i = 0; declined != null && i < declined.length(); i++) {
			if (card.equals(declined.optString(i))) {
				return true;
			}
		}
		return false;
	}

	/** An account's preferences, first made from the user and the seed's mobile numbers. */
	private JSONObject preferences(JSONObject user, String number) throws Exception {
		if (!preferences.containsKey(number)) {
			JSONObject mobiles = settings().optJSONObject("mobileNumbers");
			preferences.put(number, new JSONObject().put("Email", user.getString("email"))
					.put("MobileNumber", mobiles == null ? "" : mobiles.optString(number, "")).put("SMSPreference", "false")
					.put("MeterReadType", "Smart").put("MeterReadPreference", "false").put("CPNumber", "CP" + number));
		}
		return preferences.get(number);
	}

	private static boolean same(String asked, String held) {
		return asked != null && asked.trim().equalsIgnoreCase(held.trim());
	}

	private static int parse(String text, int otherwise) {
		try {
			return (int) Double.parseDouble(text.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	/** A time as "yyyy-MM-ddTHH:mm:ssZ" (UTC). */
	private static String iso(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}
