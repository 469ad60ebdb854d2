/*
 * Part of the backend's replacement (see BackendServer): smart meter eligibility and the web pages
 * that the app's WebViewActivity opens (smart meter booking, my energy, moving home, rewards).
 */
package servers.backend;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.backend.BackendServer.Call;

/**
 * The smart meter eligibility of each contract account (keyed by its MPAN/MPRN, as the app asks):
 * qualified while its meter is not smart yet; sector-available unless the seed's "smartMeterAreas"
 * entry for the postcode area says false for the meter's fuel; targetable while the account is
 * active. The pages read the
 * session or token cookie and the cookies and fields that the app sends, and their forms lead on
 * to the paths that the app's web view reacts to ("/Your_Account/Account_Details/" closes it).
 */
final class WebPaths {

	private static final String ACCOUNT_DETAILS = "/Your_Account/Account_Details/";

	private final BackendServer backend;

	private WebPaths(BackendServer backend) {
		this.backend = backend;
	}

	static void register(BackendServer backend) {
		WebPaths paths = new WebPaths(backend);
		backend.on("GET", "/v1/smart-meter-eligibilities", paths::eligibilities);
		backend.on("*", "/mobile/api/SmartMeterBooking", paths::smartMeterBooking);
		backend.on("GET", "/mobile/iphone/ser", paths::myEnergy);
		backend.on("*", "/discover/home-move", paths::homeMove);
		backend.on("GET", "/my-account.html", paths::rewards);
		backend.on("GET", ACCOUNT_DETAILS, paths::accountDetails);
	}

	/**
	 * The eligibility of every contract account of the token's user. A missing or expired token gets
	 * the errors reply in a 200, as the payment orders do: the app's parser reads it and refreshes.
	 */
	private void eligibilities(Call call) throws Exception {
		JSONObject user = call.tokenUser();
		if (user == null) {
			call.json(200, BackendServer.errors("invalid_token", "Access token missing or expired"));
			return;
		}
		JSONArray data = new JSONArray();
		JSONObject areas = backend.seed.optJSONObject("smartMeterAreas");
		synchronized (backend) {
			for (JSONObject account : backend.accountsOf(user)) {
				String postcode = account.getJSONObject("SupplyAddress").optString("Supply-Postcode");
				JSONObject area = areas == null ? null : areas.optJSONObject(postcode.split(" ")[0]);
				JSONArray contracts = account.getJSONObject("Summary").optJSONArray("ContractAccount");
				for (int i = 0; contracts != null && i < contracts.length(); i++) {
					JSONObject contract = contracts.getJSONObject(i);
					data.put(new JSONObject().put("id", contract.getString("MPANMPRNumber")).put("type", "smart-meter-eligibility")
							.put("attributes", new JSONObject()
									.put("qualified", !"Smart".equals(contract.optString("MeterReadFrequency")))
									.put("sector-available", area == null || area.optBoolean(contract.optString("AccountType"), true))
									.put("targetable", "Active".equals(account.getJSONObject("Summary").optString("CustomerAccountStatus")))));
				}
			}
		}
		call.json(200, new JSONObject().put("data", data));
	}

	/**
	 * The booking page for the account (GET, the app's fields in the query), and the booking of
	 * the date that its form posts, kept as the account's "SmartMeterAppointment".
	 */
	private void smartMeterBooking(Call call) throws Exception {
		JSONObject user = call.sessionOrTokenUser();
		String number = call.param("accountNumber");
		if (user == null || !backend.owns(user, number)) {
			page(call, "Smart meter booking", "Please log in to book your smart meter.");
			return;
		}
		String date = call.param("date");
		if ("POST".equals(call.method) && date != null && !date.isEmpty()) {
			synchronized (backend) {
				backend.account(number).put("SmartMeterAppointment", date);
			}
			page(call, "Smart meter booked", "Your smart meter installation for account " + number + " is booked for " + date
					+ ". <a href=\"" + ACCOUNT_DETAILS + "\">Back to your account</a>");
			return;
		}
		page(call, "Book your smart meter", greeting(call) + "Choose a date to install a smart meter for account " + number
				+ " (app " + call.param("clientVersion") + ", " + call.param("channel") + ")."
				+ "<form method=\"post\" action=\"/mobile/api/SmartMeterBooking?accountNumber=" + number + "\">"
				+ "<input name=\"date\"/><input type=\"submit\" value=\"Book\"/></form>");
	}

	/** My energy for the account: its meters as the summary holds them. */
	private void myEnergy(Call call) throws Exception {
		JSONObject user = call.sessionOrTokenUser();
		String number = call.param("accountNumber");
		if (user == null || !backend.owns(user, number)) {
			page(call, "My energy", "Please log in to see your energy.");
			return;
		}
		StringBuilder meters = new StringBuilder();
		synchronized (backend) {
			JSONObject account = backend.account(number);
			JSONArray contracts = account.getJSONObject("Summary").optJSONArray("ContractAccount");
			for (int i = 0; contracts != null && i < contracts.length(); i++) {
				JSONObject contract = contracts.getJSONObject(i);
				meters.append(" ").append(contract.optString("AccountType")).append(" meter ")
						.append(contract.optString("MeterSerialNumber")).append(": ")
						.append(contract.optString("MeterReadFrequency")).append(", last read ")
						.append(contract.optString("LastMeterRead")).append(" on ").append(contract.optString("MeterReadDate")).append(".");
			}
			page(call, "My energy (" + call.param("accountType") + ")", "Account " + number + " ("
					+ account.optString("ReportType") + ")." + meters);
		}
	}

	/**
	 * Moving home: the page asks for the moving date; its form stores it as the "HomeMove" of the
	 * user's accounts and leads back to the account details.
	 */
	private void homeMove(Call call) throws Exception {
		JSONObject user = call.sessionOrTokenUser();
		String date = call.param("moveDate");
		if (user != null && "POST".equals(call.method) && date != null && !date.isEmpty()) {
			synchronized (backend) {
				for (JSONObject account : backend.accountsOf(user)) {
					account.put("HomeMove", date);
				}
			}
			call.redirect(ACCOUNT_DETAILS);
			return;
		}
		page(call, "Moving home", (user == null ? "Please log in to tell us about your move. "
				: greeting(call) + "Tell us when you move (" + call.param("cid") + ")."
						+ "<form method=\"post\" action=\"/discover/home-move\"><input name=\"moveDate\"/></form>")
				+ "<a href=\"" + ACCOUNT_DETAILS + "\">Account details</a>");
	}

	/** Rewards of the session's user: the Nectar points that the seed holds for them. */
	private void rewards(Call call) throws Exception {
		JSONObject user = call.sessionOrTokenUser();
		JSONObject nectar = user == null ? null : user.optJSONObject("nectar");
		page(call, "Rewards", user == null ? "Please log in to see your rewards."
				: nectar == null ? "Join Nectar to collect points."
						: "You have " + nectar.optString("NectarPointsBalance") + " Nectar points.");
	}

	/** The account details page (the app's web view closes before it shows). */
	private void accountDetails(Call call) throws Exception {
		JSONObject user = call.sessionOrTokenUser();
		List<JSONObject> accounts = user == null ? null : backend.accountsOf(user);
		page(call, "Your account", user == null ? "Please log in." : accounts.size() + " accounts.");
	}

	/** "Mr Green, " from the app's SE_Title and SE_Lastname cookies, when it sent them. */
	private static String greeting(Call call) {
		String title = call.cookies.get("SE_Title");
		String surname = call.cookies.get("SE_Lastname");
		return title == null || surname == null ? "" : title + " " + surname + ", ";
	}

	private static void page(Call call, String title, String body) throws Exception {
		call.html("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + body
				+ ("true".equals(call.cookies.get("appview")) ? "" : " <a href=\"/\">Home</a>") + "</p></body></html>");
	}
}
