/*
 * Part of the backend's replacement (see BackendServer): energy usage and its comparison with
 * similar homes.
 */
package servers.backend;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.backend.BackendServer.Call;

/**
 * An account's usage comes from its "Usage" entry: the kWh of each calendar month (Jan to Dec) of
 * this year, the ratio of last year's to this year's and the unit rate. ConsumptionData builds
 * from it the periods up to today (this year's twelve months and four quarters, and the year
 * before's) and adds the account's "MeterReadHistory" of the fuel asked for. ConsumptionComparison
 * sets the last three full months' use against homes like the one described: the seed's
 * "comparison" entry gives a fuel's quarter average, scaled by property type, bedrooms, occupants
 * and age band; the answers sent are kept per account and fuel for later requests.
 */
final class UsagePaths {

	private final BackendServer backend;
	/** Property answers {type, rooms, occupants, age} by "account fuel". */
	private final Map<String, int[]> premises = new HashMap<String, int[]>();

	private UsagePaths(BackendServer backend) {
		this.backend = backend;
	}

	static void register(BackendServer backend) {
		UsagePaths paths = new UsagePaths(backend);
		backend.on("POST", "/mobile/iphone/secure/ConsumptionData", paths::consumptionData);
		backend.on("POST", "/mobile/iphone/secure/ConsumptionComparison", paths::comparison);
	}

	/** The account's usage of the fuel, or null when the user's account has no such meter or usage. */
	private JSONObject usage(JSONObject user, String number, String fuel) throws Exception {
		JSONObject account = backend.owns(user, number) ? backend.account(number) : null;
		JSONArray contracts = account == null ? null : account.getJSONObject("Summary").optJSONArray("ContractAccount");
		for (int i = 0; contracts != null && i < contracts.length(); i++) {
			if (contracts.getJSONObject(i).optString("AccountType").equalsIgnoreCase(fuel)) {
				return account.optJSONObject("Usage");
			}
		}
		return null;
	}

	/** kWh of the month that starts at the calendar's date. */
	private static double kwh(JSONObject usage, Calendar month) throws Exception {
		double kwh = usage.getJSONArray("MonthlyKwh").getDouble(month.get(Calendar.MONTH));
		int yearsBack = Calendar.getInstance().get(Calendar.YEAR) - month.get(Calendar.YEAR);
		return Math.round(kwh * Math.pow(usage.optDouble("LastYearRatio", 1), yearsBack));
	}

	/** Consumptions of count periods of the given months, the latest ending with the period holding month 'last'. */
	private static JSONArray periods(JSONObject usage, String tariff, Calendar last, int months, int count) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yyyy", Locale.UK);
		JSONArray list = new JSONArray();
		for (int p = count - 1; p >= 0; p--) {
			Calendar start = (Calendar) last.clone();
			start.add(Calendar.MONTH, -p * months);
			double kwh = 0;
			Calendar month = (Calendar) start.clone();
			for (int m = 0; m < months; m++, month.add(Calendar.MONTH, 1)) {
				kwh += kwh(usage, month);
			}
			Calendar end = (Calendar) month.clone();
			end.add(Calendar.DATE, -1);
			double cost = Math.round(kwh * usage.getDouble("UnitRate") * 100) / 100.0;
			list.put(new JSONObject().put("UsageInkwh", kwh).put("UsageCost", cost)
					.put("StartDate", format.format(start.getTime())).put("EndDate", format.format(end.getTime()))
					.put("TariffDetails", new JSONArray().put(new JSONObject().put("TariffName", tariff)
							.put("TariffUsage", kwh).put("TariffCost", cost))));
		}
		return list;
	}

	/** Monthly and quarterly consumption (this year's and the year before's) and the fuel's meter reads. */
	private void consumptionData(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		if (user == null) {
			call.json(401, BackendServer.mobile("ConsumptionData", -1, "Session expired", null));
			return;
		}
		String number = call.param("contractAccountNumber");
		String fuel = call.param("accountType");
		JSONObject reply = new JSONObject().put("SapAvailable", true);
		synchronized (backend) {
			JSONObject usage = usage(user, number, fuel);
			if (usage == null) {
				call.json(200, BackendServer.mobile("ConsumptionData", -1, "We don't have usage for this meter yet.", reply));
				return;
			}
			String tariff = fuel.equals("GAS") ? "Gas" : "Electricity";
			Calendar month = Calendar.getInstance();
			month.set(Calendar.DATE, 1);
			Calendar quarter = (Calendar) month.clone();
			quarter.set(Calendar.MONTH, month.get(Calendar.MONTH) / 3 * 3);
			Calendar[] lasts = { month, quarter };
			JSONObject graph = new JSONObject();
			for (int i = 0; i < 2; i++) {
				Calendar yearBefore = (Calendar) lasts[i].clone();
				yearBefore.add(Calendar.YEAR, -1);
				graph.put(i == 0 ? "Monthly" : "Quarterly", new JSONObject().put("Consumptions", new JSONObject()
						.put("CurrentConsumption", periods(usage, tariff, lasts[i], i == 0 ? 1 : 3, i == 0 ? 12 : 4))
						.put("PreviousConsumption", periods(usage, tariff, yearBefore, i == 0 ? 1 : 3, i == 0 ? 12 : 4))));
			}
			JSONArray reads = new JSONArray();
			JSONArray history = backend.account(number).optJSONArray("MeterReadHistory");
			for (int i = 0; history != null && i < history.length(); i++) {
				if (history.getJSONObject(i).optString("AccountType").equalsIgnoreCase(fuel)) {
					reads.put(history.getJSONObject(i));
				}
			}
			reply.put("GraphData", graph).put("MeterReadHistory", reads);
		}
		call.json(200, BackendServer.mobile("ConsumptionData", 0, "OK", reply));
	}

	/**
	 * The last three full months' use against homes like the one described (the answers sent with
	 * updatepremiseflag=true, else those kept, else the average home): the group's average, its
	 * half as minimum and 1.6 times as maximum; below nine tenths of the average is Low, above
	 * eleven tenths High. Without usage, the reply has no comparison.
	 */
	private void comparison(Call call) throws Exception {
		JSONObject user = call.sessionUser();
		if (user == null) {
			call.json(401, BackendServer.mobile("ConsumptionComparison", -1, "Session expired", null));
			return;
		}
		String number = call.param("accountno");
		String fuel = call.param("accounttype");
		JSONObject inner;
		synchronized (backend) {
			JSONObject usage = usage(user, number, fuel);
			if (usage == null) {
				call.json(200, BackendServer.mobile("ConsumptionComparison", -1,
						"We can't compare your usage until we have a few months of readings.", null));
				return;
			}
			String key = number + " " + fuel;
			if ("true".equals(call.param("updatepremiseflag"))) {
				premises.put(key, new int[] { Integer.parseInt(call.param("propertytype")), Integer.parseInt(call.param("noofrooms")),
						Integer.parseInt(call.param("noofoccupants")), Integer.parseInt(call.param("ageofproperty")) });
			}
			int[] home = premises.get(key);
			JSONObject rules = backend.seed.getJSONObject("comparison");
			double average = rules.getJSONObject("QuarterKwh").getDouble(fuel);
			if (home != null) {
				average *= rules.getJSONArray("PropertyFactor").getDouble(home[0]) * (1 + rules.getDouble("PerBedroom") * (home[1] - 3))
						* (1 + rules.getDouble("PerOccupant") * (home[2] - 2)) * (1 + rules.getDouble("PerAgeBand") * (home[3] - 2));
			}
			Calendar month = Calendar.getInstance();
			month.set(Calendar.DATE, 1);
			double yours = 0;
			for (int m = 0; m < 3; m++) {
				month.add(Calendar.MONTH, -1);
				yours += kwh(usage, month);
			}
			double[] kwh = { yours, Math.round(average * 0.5), Math.round(average * 1.6), Math.round(average) };
			String[] names = { "yourconsumption", "minimumgroupconsumption", "maximumgroupconsumption", "averagegroupconsumption" };
			double co2 = rules.getJSONObject("Co2PerKwh").getDouble(fuel);
			inner = new JSONObject().put("yourconsumptionlevel", yours < average * 0.9 ? "Low" : yours > average * 1.1 ? "High" : "Average");
			for (int i = 0; i < 4; i++) {
				inner.put(i == 0 ? "yourconsumptionkwh" : names[i], String.valueOf(Math.round(kwh[i])))
						.put(names[i] + "co2", String.valueOf(Math.round(kwh[i] * co2)))
						.put(names[i] + "monetary", String.format(Locale.UK, "%.2f", kwh[i] * usage.getDouble("UnitRate")));
			}
			if (home != null) {
				inner.put("propertytype", home[0]).put("noofrooms", home[1]).put("noofoccupants", home[2]).put("ageofproperty", home[3]);
			}
		}
		call.json(200, BackendServer.mobile("ConsumptionComparison", 1, "OK",
				new JSONObject().put("consumptioncomparisonresponse", inner)));
	}
}
