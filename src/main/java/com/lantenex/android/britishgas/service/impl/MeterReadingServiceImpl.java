/*
 * Submits a customer's meter readings as a POST form to the SubmitReading endpoint and turns the
 * JSON reply into a SubmitMeterReadSvc.MeterReadResult. submitMeterRead rejects an empty step list
 * and builds the form from fixed fields plus one or two reading slots filled from the steps. It
 * sends the form under the key "meter_read-" followed by the account number.
 * MeterReadResponseHandler fills its result in parseResponse, and submitMeterRead returns that
 * object through getResult.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.meter.MeterReadStep;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.MeterSubmissionService;
import com.lantenex.android.britishgas.svc.SubmitMeterReadSvc;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MeterReadingServiceImpl extends BaseServiceImpl implements
        MeterSubmissionService {
	/**
	 * Instantiates a new meter reading service impl.
	 *
	 * @param app the app
	 */
	public MeterReadingServiceImpl(Application app) {
		super(app);
	}

	@Override
	public final SubmitMeterReadSvc.MeterReadResult submitMeterRead(String ban, List<MeterReadStep> steps, boolean ignoreMew)
			throws ServiceException {
		TestLog.debug("MeterReadingServiceImpl", String.format("Submitting %d meter read steps", steps.size()));
		if (steps.size() == 0) {
			TestLog.debug("MeterReadingServiceImpl", "Empty meter reads");
			throw new ServiceException("Missing meter reads");
		}
		// Form fields; email comes from the stored username property, or is an empty string when
		// none is stored, and ignoreMew adds the tolerance override.
		Map<String, String> params = new HashMap();
		params.put("responseType", "JSON");
		params.put("clientVersion", new StringBuilder(String.valueOf(getClientVersion())).toString());
		params.put("channel", getChannel());
		params.put("contractAccountNumber", ban);
		params.put("email", PropertiesHelper.getProperty(Cursors.Properties.Values.USERNAME, ""));
		params.put("oneAndDone", "true");
		if (ignoreMew) {
			TestLog.debug("MeterReadingServiceImpl", "Forcing out of tolleance reading");
			params.put("outOfToleranceOverride", "true");
		}
		// first picks the slot. Until a GAS, ELEC_SINGLE or ELECTRIC_NIGHT step is placed,
		// readings go to the unsuffixed keys, and after that to the keys ending in 2. Trace for
		// DAY, NIGHT, GAS: the day read sets meterReading as Electricity with first still true,
		// and the night read sets meterReadingNight and clears first. The gas read then sets
		// meterReading2 with accountType2 Gas. A later step landing in the same slot overwrites
		// the earlier map entry.
		boolean first = true;
		for (MeterReadStep step : steps) {
			switch (step.getReadType()) {
				case ELEC_SINGLE:
					if (first) {
						params.put("meterReading", step.getReading());
						params.put("accountType", "Electricity");
						first = false;
						break;
					}
					params.put("meterReading2", step.getReading());
					params.put("accountType2", "Electricity");
					break;
				case ELECTRIC_DAY:
					// the day read leaves the night read of the same meter in the first slot
					if (first) {
						params.put("meterReading", step.getReading());
						params.put("accountType", "Electricity");
						break;
					}
					params.put("meterReading2", step.getReading());
					params.put("accountType2", "Electricity");
					break;
				case ELECTRIC_NIGHT:
					if (first) {
						params.put("meterReadingNight", step.getReading());
						first = false;
						break;
					}
					params.put("meterReadingNight2", step.getReading());
					break;
				case GAS:
					if (first) {
						params.put("meterReading", step.getReading());
						params.put("accountType", "Gas");
						first = false;
						break;
					}
					params.put("meterReading2", step.getReading());
					params.put("accountType2", "Gas");
					break;
				// Other read types add nothing to the form.
				default:
					break;
			}
		}
		// Every form field is logged, but only when the application reports testing mode.
		if (BritishGasApplication.isTesting()) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				TestLog.debug("MeterReadingServiceImpl", "Key = " + entry.getKey() + ", Value = " + entry.getValue());
			}
		}
		URL url = null;
		try {
			String endPoint = buildUrl("/mobile/iphone/SubmitReading");
			url = new URL(endPoint);
		} catch (Exception e) {
			if (BritishGasApplication.isTesting()) {
				e.printStackTrace();
			}
		}
		MeterReadResponseHandler handler = new MeterReadResponseHandler();
		String tempKey = new StringBuilder("meter_read-").append(ban).toString();
		TestLog.debug("MeterReadingServiceImpl", "XXX TEST KEY: " + tempKey);
		sendRequest(url, params, "POST", handler, tempKey, true, false);
		return handler.getResult();
	}

	private final class MeterReadResponseHandler extends BaseServiceImpl.ResponseHandler {
		private SubmitMeterReadSvc.MeterReadResult result;

		/**
		 * Null until parseResponse has run.
		 */
		public final SubmitMeterReadSvc.MeterReadResult getResult() {
			return result;
		}

		/**
		 * A fresh result is made on every parse, so a reply without SubmitReading yields a result
		 * holding only its default values. A missing StatusCode defaults to 0 before fromCode maps
		 * it; BillDetails, NextAction and BillAmount are each optional.
		 */
		@Override
		final void parseResponse(InputStream inputStream) throws ServiceException {
			result = new SubmitMeterReadSvc.MeterReadResult();
			JSONObject val = BaseServiceImpl.readJson(inputStream);
			JSONObject submitReading;
			try {
				if (val.has("SubmitReading")) {
					submitReading = val.getJSONObject("SubmitReading");
					int statusCode = BaseServiceImpl.getInt(submitReading, "StatusCode", 0);
					TestLog.debug("MeterReadingServiceImpl", "SMR Status Code: " + statusCode);
					result.setStatus(SubmitMeterReadSvc.MeterReadResult.MeterReadStatus.fromCode(statusCode));
					TestLog.debug("MeterReadingServiceImpl", "SMR STATUS: " + result.getStatus().name());
					JSONObject obj;
					if (submitReading.has("BillDetails")) {
						obj = submitReading.getJSONObject("BillDetails");
						if (obj.has("NextAction")) {
							String actionString = obj.getString("NextAction");
							result.setNextAction(SubmitMeterReadSvc.MeterReadResult.NextAction.fromCode(actionString));
							TestLog.debug("MeterReadingServiceImpl", "SMR Next Action: " + actionString);
						}
						if (obj.has("BillAmount")) {
							double amount = obj.getDouble("BillAmount");
							result.setAmount(amount);
							TestLog.debug("MeterReadingServiceImpl", "SMR Bill Amount: " + amount);
						}
					}
					// StandingCharge is stored as the balance and ErrorText as the reference;
					// Message and ErrorText default to null when absent.
					result.setBalance(BaseServiceImpl.getDouble(submitReading, "StandingCharge"));
					result.setMessage(BaseServiceImpl.getString(submitReading, "Message", null));
					result.setReference(BaseServiceImpl.getString(submitReading, "ErrorText", null));
				}
			} catch (JSONException e) {
				TestLog.error("MeterReadingServiceImpl", "JSON Exception", e);
				throw new ServiceException("Please try later");
			}
		}
	}
}
