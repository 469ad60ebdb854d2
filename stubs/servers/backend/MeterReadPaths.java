/*
 * Part of the backend's replacement (see BackendServer): meter reads, residential and business.
 */
package servers.backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.backend.BackendServer.Call;

/**
 * Takes meter reads. /mobile/iphone/SubmitReading takes a residential account's reads, in the
 * current form (oneAndDone, accountType "Gas"/"Electricity") and in the deprecated form (UCRN,
 * MPANMPRNumber, accountType "G"/"E"); /mobile/iphone/BusinessSubmitReading takes a business
 * site's read (the seed's "businessSites", by account number). A read below the last one, or more
 * than the seed's meterReads.maxRise above it, is out of tolerance (-1110) unless
 * outOfToleranceOverride=true is sent. An accepted read becomes the contract account's
 * LastMeterRead and MeterReadDate and a new row of the account's (or site's) "MeterReadHistory",
 * in the row shape of ConsumptionData's MeterReadHistory plus "AccountType". While the seed's
 * meterReads.billingUp is false, reads are held (1101, store and forward) and not yet billed. The
 * deprecated form's client ("StandardReply") reads a code of 0 or below as success and shows the
 * message of -1102 and -1107: it gets those for a taken and a held read.
 */
final class MeterReadPaths {

	/** The registers' field names: single (or day), evening, night. */
	private static final String[] REGISTERS = { "", "Evening", "Night" };

	private final BackendServer backend;

	private MeterReadPaths(BackendServer backend) {
		this.backend = backend;
	}

	static void register(BackendServer backend) {
		MeterReadPaths paths = new MeterReadPaths(backend);
		backend.on("POST", "/mobile/iphone/SubmitReading", paths::submitReading);
		backend.on("POST", "/mobile/iphone/BusinessSubmitReading", paths::businessSubmitReading);
	}

	/** A residential account's reads: the first meter's fields, then the "2" fields. */
	private void submitReading(Call call) throws Exception {
		String root = call.param("oneAndDone") != null ? "SubmitReading" : "StandardReply";
		JSONObject user = backend.user(call.param("email"));
		String number = call.param("contractAccountNumber");
		JSONObject account = backend.owns(user, number) ? backend.account(number) : null;
		if (account == null) {
			call.json(200, BackendServer.mobile(root, user == null ? -1004 : -1105,
					"We couldn't find this account. Please check it and try again.", null));
			return;
		}
		synchronized (backend) {
			JSONObject summary = account.getJSONObject("Summary");
			JSONObject[] contracts = new JSONObject[2];
			String[] sfx = { "", "2" };
			for (int i = 0; i < 2; i++) {
				if (call.param("meterReading" + sfx[i]) == null && call.param("meterReadingEvening" + sfx[i]) == null
						&& call.param("meterReadingNight" + sfx[i]) == null) {
					continue;
				}
				contracts[i] = contract(summary.optJSONArray("ContractAccount"), fuel(call.param("accountType" + sfx[i])));
				JSONObject refusal = check(contracts[i], call, sfx[i]);
				if (refusal != null) {
					call.json(200, BackendServer.mobile(root, refusal.getInt("code"), refusal.getString("message"),
							refusal.getInt("code") == -1110 ? billDetails(summary) : null));
					return;
				}
			}
			if (contracts[0] == null && contracts[1] == null) {
				call.json(200, BackendServer.mobile(root, -1101, "Please enter a meter reading.", null));
				return;
			}
			boolean held = !settings().optBoolean("billingUp", true);
			for (int i = 0; i < 2; i++) {
				if (contracts[i] != null) {
					accept(account, contracts[i], call, sfx[i], held);
				}
			}
			reply(call, root, held, billDetails(summary));
		}
	}

	/** A business site's read, checked against the site's last read. */
	private void businessSubmitReading(Call call) throws Exception {
		String root = call.param("oneAndDone") != null ? "SubmitReading" : "StandardReply";
		JSONObject sites = backend.seed.optJSONObject("businessSites");
		JSONObject site = sites == null ? null : sites.optJSONObject(String.valueOf(call.param("accountNumber")));
		if (site == null || !site.optString("SiteNumber").equals(call.param("siteNumber"))
				|| fuel(call.param("accountType")) == null || !fuel(call.param("accountType")).equals(fuel(site.optString("AccountType")))) {
			call.json(200, BackendServer.mobile(root, -1105,
					"We couldn't find this business account and site. Please check them and try again.", null));
			return;
		}
		synchronized (backend) {
			JSONObject refusal = check(site, call, "");
			if (refusal != null) {
				call.json(200, BackendServer.mobile(root, refusal.getInt("code"), refusal.getString("message"), null));
				return;
			}
			boolean held = !settings().optBoolean("billingUp", true);
			accept(site, site, call, "", held);
			reply(call, root, held, null);
		}
	}

	/** The refusal ({code, message}) of a meter's read, or null when it may be taken. */
	private JSONObject check(JSONObject contract, Call call, String sfx) throws Exception {
		if (contract == null) {
			return new JSONObject().put("code", -1105).put("message", "There's no " + call.param("accountType" + sfx)
					+ " meter on this account.");
		}
		for (String register : REGISTERS) {
			String read = call.param("meterReading" + register + sfx);
			if (read != null && !read.matches("\\d{1,12}")) {
				return new JSONObject().put("code", -1103).put("message", "A meter reading must be whole numbers only.");
			}
			String last = contract.optString("Last" + register + "MeterRead", "");
			if (read == null || last.isEmpty() || "true".equals(call.param("outOfToleranceOverride"))) {
				continue;
			}
			long rise = Long.parseLong(read) - Long.parseLong(last);
			if (rise < 0 || rise > settings().optLong("maxRise", 5000)) {
				return new JSONObject().put("code", -1110).put("message", "Your reading of " + read + " is "
						+ (rise < 0 ? "lower than" : "much higher than expected from") + " your last reading of " + last
						+ ". Please check it. If it's right, tap Retry and send it again.");
			}
		}
		return null;
	}

	/** Records a read: the meter's last read (unless held) and a row of the history. */
	private void accept(JSONObject holder, JSONObject contract, Call call, String sfx, boolean held) throws Exception {
		String today = new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(new Date());
		String read = call.param("meterReading" + sfx);
		JSONArray registers = new JSONArray();
		for (String register : REGISTERS) {
			String value = call.param("meterReading" + register + sfx);
			if (value != null) {
				String last = contract.optString("Last" + register + "MeterRead", "");
				registers.put(new JSONObject().put("RegisterName", register.isEmpty() ? "Reading" : register).put("Read", value)
						.put("Consumption", last.isEmpty() ? "0" : String.valueOf(Long.parseLong(value) - Long.parseLong(last))));
				if (!held) {
					contract.put("Last" + register + "MeterRead", value);
				}
			}
		}
		if (!held && read != null) {
			contract.put("MeterReadDate", today);
		}
		JSONArray history = holder.optJSONArray("MeterReadHistory");
		if (history == null) {
			history = new JSONArray();
			holder.put("MeterReadHistory", history);
		}
		history.put(new JSONObject().put("Date", today).put("AccountType", contract.optString("AccountType"))
				.put("ReadType", held ? "Customer (held)" : "Customer").put("TariffDetails", registers));
	}

	private void reply(Call call, String root, boolean held, JSONObject billDetails) throws Exception {
		boolean current = "SubmitReading".equals(root);
		if (held) {
			call.json(200, BackendServer.mobile(root, current ? 1101 : -1107,
					"Thanks, we've got your reading. It will show on your account within 24 hours.", null));
		} else {
			call.json(200, BackendServer.mobile(root, current ? 1000 : -1102, "Thanks, your reading is on your account.", billDetails));
		}
	}

	/** The account's bill figures and next action: DD customers manage it, debtors pay, others see the summary. */
	private static JSONObject billDetails(JSONObject summary) throws Exception {
		double balance = summary.optDouble("CurrentAccountBalance", 0);
		String next = "Direct Debit".equals(summary.optString("PaymentOption")) ? "MYDD" : balance > 0 ? "MAOOP" : "AS";
		return new JSONObject().put("BillDetails", new JSONObject().put("NextAction", next).put("BillAmount", balance));
	}

	/** The contract account of a fuel, or null. */
	private static JSONObject contract(JSONArray contracts, String fuel) throws Exception {
		for (int i = 0; contracts != null && fuel != null && i < contracts.length(); i++) {
			if (fuel.equals(fuel(contracts.getJSONObject(i).optString("AccountType")))) {
				return contracts.getJSONObject(i);
			}
		}
		return null;
	}

	/** "Gas" or "Electricity" for an account type as sent (name or label, residential or business), or null. */
	private static String fuel(String type) {
		if (type == null) {
			return null;
		}
		String t = type.trim().toLowerCase(Locale.UK);
		return t.equals("g") || t.equals("bg") || t.endsWith("gas") ? "Gas"
				: t.equals("e") || t.equals("be") || t.endsWith("electricity") ? "Electricity" : null;
	}

	private JSONObject settings() {
		JSONObject settings = backend.seed.optJSONObject("meterReads");
		return settings == null ? new JSONObject() : settings;
	}
}
