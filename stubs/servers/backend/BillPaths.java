/*
 * Part of the backend's replacement (see BackendServer): bills.
 */
package servers.backend;

import org.json.JSONObject;

import servers.backend.BackendServer.Call;

/**
 * The latest bill of each account, from the seed's "Bill" entry of the account.
 */
final class BillPaths {

	private final BackendServer backend;

	private BillPaths(BackendServer backend) {
		this.backend = backend;
	}

	static void register(BackendServer backend) {
		BillPaths paths = new BillPaths(backend);
		backend.on("POST", "/mobile/iphone/secure/BillDetails", paths::billDetails);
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
}
