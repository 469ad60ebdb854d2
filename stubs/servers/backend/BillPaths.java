/*
 * Part of the backend's replacement (see BackendServer): bills, the bill's PDF and payment history.
 */
package servers.backend;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.backend.BackendServer.Call;

/**
 * The latest bill of each account, from the seed's "Bill" entry of the account; its PDF, built for
 * the account asked for; and the account's payments, from its "PaymentHistory" entry (newest
 * first; card payments add to it). The entries' balances are kept as the summary's balance is
 * (positive: owed); the reply gives them as the history shows them (positive: in credit).
 */
final class BillPaths {

	private final BackendServer backend;

	private BillPaths(BackendServer backend) {
		this.backend = backend;
	}

	static void register(BackendServer backend) {
		BillPaths paths = new BillPaths(backend);
		backend.on("POST", "/mobile/iphone/secure/BillDetails", paths::billDetails);
		backend.on("POST", "/mobile/iphone/downloadBillPDF", paths::downloadBill);
		backend.on("POST", "/mobile/iphone/secure/PaymentHistory", paths::paymentHistory);
	}

	/** The account's latest bill (1000), or -1001 when the account has none or is not the user's. */
	private void billDetails(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String number = call.param("accountNumber");
		if (user == null) {
			call.json(401, BackendServer.mobile("BillDetails", -1, "Session expired", null));
			return;
		}
		JSONObject account = backend.owns(user, number) ? backend.account(number) : null;
		JSONObject bill = account == null ? null : account.optJSONObject("Bill");
		if (bill == null) {
			call.json(200, BackendServer.mobile("BillDetails", -1001, "No bill is available for this account.", null));
			return;
		}
		JSONObject reply;
		synchronized (backend) {
			reply = new JSONObject(bill.toString());
		}
		call.json(200, BackendServer.mobile("BillDetails", 1000, "OK", reply));
	}

	/**
	 * The latest bill of the contract account as a PDF; refused with 401 without a session and
	 * with 404 when the account is not the user's or has no bill.
	 */
	private void downloadBill(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String number = call.param("contractAccountNumber");
		if (user == null) {
			call.send(401, "text/plain", "Session expired".getBytes("UTF-8"));
			return;
		}
		JSONObject account = backend.owns(user, number) ? backend.account(number) : null;
		JSONObject bill = account == null ? null : account.optJSONObject("Bill");
		if (bill == null) {
			call.send(404, "text/plain", "No bill".getBytes("UTF-8"));
			return;
		}
		String[] lines;
		synchronized (backend) {
			lines = new String[] { "Bill for account " + number, "Date of bill: " + bill.optString("DateOfBilling"),
					"Period: " + bill.optString("StatementPeriod"),
					String.format("Gas: %.2f  Electricity: %.2f  VAT: %.2f", bill.optDouble("GasCost", 0),
							bill.optDouble("ElecCost", 0), bill.getJSONObject("Vat").optDouble("Amount", 0)),
					String.format("Amount due: %.2f", bill.optDouble("DueAmount", 0)) };
		}
		call.send(200, "application/pdf", pdf(lines));
	}

	/** A one-page PDF that shows the lines, with its cross-reference table. */
	static byte[] pdf(String[] lines) throws Exception {
		StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL");
		for (String line : lines) {
			text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		}
		text.append(" ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("%PDF-1.4\n".getBytes("ISO-8859-1"));
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			out.write(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes("ISO-8859-1"));
		}
		int start = out.size();
		out.write((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
				.getBytes("ISO-8859-1"));
		return out.toByteArray();
	}

	/**
	 * The account's transactions (0), 1700 when it has none yet, -1 when the account is not the
	 * session user's.
	 */
	private void paymentHistory(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String number = call.param("contractAccountNumber");
		if (user == null) {
			call.json(401, BackendServer.mobile("PaymentHistory", -1, "Session expired", null));
			return;
		}
		if (!backend.owns(user, number)) {
			call.json(200, BackendServer.mobile("PaymentHistory", -1, "We couldn't find this account.", null));
			return;
		}
		JSONArray entries;
		synchronized (backend) {
			JSONArray history = backend.account(number).optJSONArray("PaymentHistory");
			entries = history == null ? new JSONArray() : new JSONArray(history.toString());
		}
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			entry.put("Balance", -entry.getDouble("Balance"));
		}
		if (entries.length() == 0) {
			call.json(200, BackendServer.mobile("PaymentHistory", 1700, "There are no payments on this account yet.", null));
			return;
		}
		call.json(200, BackendServer.mobile("PaymentHistory", 0, "OK", new JSONObject().put("TransactionEntries", entries)));
	}
}
