/*
 * Part of the backend's replacement (see BackendServer): direct debit plans, their reassessment
 * summaries and the web authorisation page that hands the access_token cookie to the app's WebView.
 */
package servers.backend;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.backend.BackendServer.Call;

/**
 * The direct debit plan of an account, from its "DirectDebit" entry: the monthly Instalment, the
 * NextInstalmentDate and PlanEndDate, the ExpectedCost of the energy still to be used before the
 * plan ends, MeterReadRequired, FlexPlan and an optional Reassessment. The figures are computed
 * from those and the account's balance (positive: owed): the year-end balance of an instalment m
 * over the n instalments left is balance + ExpectedCost - m * n (positive: owed at the end), and the
 * recommended instalment is the whole pound that brings it to zero or below.
 */
final class DirectDebitPaths {

	private final BackendServer backend;

	private DirectDebitPaths(BackendServer backend) {
		this.backend = backend;
	}

	static void register(BackendServer backend) {
		DirectDebitPaths paths = new DirectDebitPaths(backend);
		backend.on("POST", "/mobile/iphone/secure/DirectDebit", paths::directDebit);
		backend.on("POST", "/mobile/iphone/secure/ManageDirectDebit", paths::manageDirectDebit);
		backend.on("GET", "/api/secure/authorize", paths::authorize);
		backend.on("GET", "/api/secure/direct-debit-summaries", paths::summaries);
		backend.on("GET", "/mobile/iphone/secure/DDCPSSummary", paths::summaryPage);
	}

	/** The plan of the session user's account, or null when the account is not theirs or has none. */
	private JSONObject plan(JSONObject user, String number) throws Exception {
		return user == null || !backend.owns(user, number) ? null : backend.account(number).optJSONObject("DirectDebit");
	}

	/** The number of monthly instalments from the next one to the plan's end, both counted. */
	private static int instalmentsLeft(JSONObject plan) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
		Calendar next = Calendar.getInstance();
		next.setTime(format.parse(plan.getString("NextInstalmentDate")));
		Calendar end = Calendar.getInstance();
		end.setTime(format.parse(plan.getString("PlanEndDate")));
		int months = (end.get(Calendar.YEAR) - next.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - next.get(Calendar.MONTH);
		return Math.max(1, months + 1);
	}

	/** What the account owes now plus the energy still to be used before the plan ends. */
	private double toCover(String number, JSONObject plan) throws Exception {
		return backend.account(number).getJSONObject("Summary").optDouble("CurrentAccountBalance", 0)
				+ plan.optDouble("ExpectedCost", 0);
	}

	private double yearEnd(String number, JSONObject plan, int instalment) throws Exception {
		return Math.round((toCover(number, plan) - instalment * instalmentsLeft(plan)) * 100) / 100.0;
	}

	private int recommended(String number, JSONObject plan) throws Exception {
		return Math.max(1, (int) Math.ceil(toCover(number, plan) / instalmentsLeft(plan)));
	}

	/** ED/SD when more than £100/£20 would be owed at the plan's end, EC/SC for credit, else OT. */
	private static String status(double yearEnd) {
		return yearEnd > 100 ? "ED" : yearEnd > 20 ? "SD" : yearEnd < -100 ? "EC" : yearEnd < -20 ? "SC" : "OT";
	}

	/** The plan (7000), 7001 when a meter read is needed first, -7004 for no plan. */
	private void directDebit(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String number = call.param("accountNumber");
		if (user == null) {
			call.json(401, BackendServer.mobile("DirectDebit", -1, "Session expired", null));
			return;
		}
		JSONObject reply = new JSONObject();
		int code;
		synchronized (backend) {
			JSONObject plan = plan(user, number);
			if (plan == null) {
				call.json(200, BackendServer.mobile("DirectDebit", -7004, "There is no Direct Debit on this account.", null));
				return;
			}
			int instalment = plan.getInt("Instalment");
			int recommended = recommended(number, plan);
			double yearEnd = yearEnd(number, plan, instalment);
			code = plan.optBoolean("MeterReadRequired") ? 7001 : 7000;
			reply.put("OverallPlanStatus", status(yearEnd)).put("YearEndBalance", yearEnd)
					.put("AdjustmentThreshold", new JSONObject().put("RecommendedAmount", recommended)
							.put("MinimumTolerance", minimum(recommended)).put("MaximumTolerance", maximum(recommended))
							.put("IsOnFlexPlan", plan.optBoolean("FlexPlan")).put("PlanEndDate", plan.getString("PlanEndDate"))
							.put("Stepper", 1))
					.put("NextInstalment", new JSONObject().put("NextInstalmentDate", plan.getString("NextInstalmentDate"))
							.put("NextInstalmentAmount", instalment));
		}
		call.json(200, BackendServer.mobile("DirectDebit", code, (user.optString("title") + " " + user.optString("firstName")
				+ " " + user.optString("lastName")).trim(), reply));
	}

	private static int minimum(int recommended) {
		return Math.max(1, recommended * 3 / 4);
	}

	private static int maximum(int recommended) {
		return recommended * 3 / 2;
	}

	/**
	 * journeyType 0 models an instalment (7100 with its year-end balance and plan status);
	 * journeyType 1 saves it (7200), which is then the plan's instalment, or answers -7205 when the
	 * amount is outside the tolerances or a meter read is needed first.
	 */
	private void manageDirectDebit(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		String number = call.param("accountNumber");
		if (user == null) {
			call.json(401, BackendServer.mobile("ManageDirectDebit", -1, "Session expired", null));
			return;
		}
		int amount;
		try {
			amount = Integer.parseInt(call.param("modellingAmount"));
		} catch (RuntimeException e) {
			amount = 0;
		}
		synchronized (backend) {
			JSONObject plan = plan(user, number);
			if (plan == null) {
				call.json(200, BackendServer.mobile("ManageDirectDebit", -7004, "There is no Direct Debit on this account.", null));
				return;
			}
			int recommended = recommended(number, plan);
			if (!"1".equals(call.param("journeyType"))) {
				double yearEnd = yearEnd(number, plan, amount);
				call.json(200, BackendServer.mobile("ManageDirectDebit", 7100, "", new JSONObject()
						.put("NextInstalmentAmount", amount).put("OverallPlanStatus", status(yearEnd)).put("YearEndBalance", yearEnd)));
			} else if (plan.optBoolean("MeterReadRequired") || amount < minimum(recommended) || amount > maximum(recommended)) {
				call.json(200, BackendServer.mobile("ManageDirectDebit", -7205, "Your payment could not be changed.", null));
			} else {
				plan.put("Instalment", amount);
				call.json(200, BackendServer.mobile("ManageDirectDebit", 7200, "Your new monthly payment of £" + amount
						+ " will be taken from " + plan.getString("NextInstalmentDate") + ".", null));
			}
		}
	}

	/**
	 * The web authorisation page: for the session's user it sets a session cookie and then the
	 * access_token cookie (a new access token), so that the token is not the first cookie.
	 */
	private void authorize(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		if (user == null) {
			call.send(401, "text/html", "<html><body>Please sign in first.</body></html>".getBytes("UTF-8"));
			return;
		}
		String[] tokens = backend.issueTokens(user.getString("email"));
		call.setHeader("Set-Cookie", "JSESSIONID=" + tokens[1].substring(0, 16) + "; Path=/; Secure; HttpOnly");
		call.setHeader("Set-Cookie", "access_token=" + tokens[0] + "; Path=/; Secure");
		call.html("<html><body>You are signed in.</body></html>");
	}

	/** The reassessment summary of the token user's account (status Success), its type "No" when none. */
	private void summaries(Call call) throws Exception {
		JSONObject user = call.tokenUser();
		String number = call.param("accountNumber");
		if (user == null) {
			call.json(401, BackendServer.errors("invalid_token", "Access token missing or expired"));
			return;
		}
		JSONArray list = new JSONArray();
		synchronized (backend) {
			JSONObject plan = plan(user, number);
			JSONObject review = plan == null ? null : plan.optJSONObject("Reassessment");
			if (plan != null) {
				list.put(new JSONObject().put("account", number).put("contracts", backend.account(number).optString("AccountType"))
						.put("nextPaymentAmount", plan.getInt("Instalment")).put("nextPaymentDate", plan.getString("NextInstalmentDate"))
						.put("reassessmentType", review == null ? "No" : review.getString("Type"))
						.put("eventType", review == null ? "" : review.optString("Event"))
						.put("previousReassessmentDate", review == null ? "" : review.optString("Date"))
						.put("oldInstalmentAmount", review == null ? plan.getInt("Instalment") : review.getInt("OldInstalment"))
						.put("newInstalmentAmount", plan.getInt("Instalment"))
						.put("newInstalmentEffectiveDate", plan.getString("NextInstalmentDate"))
						.put("instalmentChangeHonoured", review != null && review.optBoolean("Honoured"))
						.put("recommendedInstalmentAmount", String.valueOf(recommended(number, plan))));
			}
		}
		call.json(200, new JSONObject().put("status", "Success").put("data", new JSONObject().put("directDebitSummaries", list)));
	}

	/** The page that explains the account's last reassessment. */
	private void summaryPage(Call call) throws Exception {
		String number = call.param("accountNumber");
		StringBuilder page = new StringBuilder("<html><body><h1>Your Direct Debit review</h1>");
		synchronized (backend) {
			JSONObject plan = plan(call.sessionUser(), number);
			JSONObject review = plan == null ? null : plan.optJSONObject("Reassessment");
			if (review == null) {
				page.append("<p>There is no review to show for this account.</p>");
			} else {
				page.append("<p>We reviewed your plan on ").append(review.optString("Date")).append(". Your monthly payment goes from £")
						.append(review.getInt("OldInstalment")).append(" to £").append(plan.getInt("Instalment")).append(" from ")
						.append(plan.getString("NextInstalmentDate")).append(". We recommend £").append(recommended(number, plan))
						.append(" a month to cover what you owe and the energy you will use until ").append(plan.getString("PlanEndDate"))
						.append(".</p>");
			}
		}
		call.html(page.append("</body></html>").toString());
	}
}
