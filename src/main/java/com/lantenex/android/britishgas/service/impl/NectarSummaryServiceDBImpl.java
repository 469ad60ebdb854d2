/*
 * Requests a Nectar loyalty summary (step 1) for a customer reference number and stores the reply
 * in the NectarAccountSummary content-provider table rather than returning it. requestSummary
 * records the number in the ucrn field, posts the form to the nectar summary endpoint and leaves
 * parsing to NectarSummaryResponseHandler. The handler uses ucrn as the fallback key for the saved
 * row.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentValues;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.ProviderColumns;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.PasswordService;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NectarSummaryServiceDBImpl extends BaseServiceImpl implements
        PasswordService {
	/**
	 * Last requested member, read by the handler when it parses, and used only if the reply
	 * carries no Ucrn.
	 */
	private String ucrn = "";

	/**
	 * Instantiates a new nectar summary service db impl.
	 *
	 * @param app the app
	 */
	public NectarSummaryServiceDBImpl(Application app) {
		super(app);
	}

	@Override
	public final void requestSummary(String member, String handlerKey) throws InterruptedException, ServiceException {
		this.ucrn = member;
		// clientVersion and deviceVersion both carry getClientVersion(), and iOSVersion carries
		// the Android release string.
		HashMap<String, String> params = new HashMap();
		params.put("clientVersion", getClientVersion());
		params.put("channel", getChannel());
		params.put("deviceVersion", getClientVersion());
		params.put("iOSVersion", Build.VERSION.RELEASE);
		params.put("responseType", "JSON");
		params.put("ucrn", member);
		params.put("step", "1");
		URL url = null;
		try {
			String endPoint = buildUrl("/mobile/nectar/summary");
			url = new URL(endPoint);
		} catch (Exception e) {
			if (BritishGasApplication.isTesting()) {
				e.printStackTrace();
			}
		}
		sendRequest(url, params, "POST", new NectarSummaryResponseHandler(), handlerKey, true, false);
	}

	private final class NectarSummaryResponseHandler extends BaseServiceImpl.ResponseHandler {
		@Override
		final void parseResponse(InputStream inputStream) throws ServiceException {
			try {
				JSONObject json = BaseServiceImpl.readJson(inputStream);
				// The whole table is cleared before the NectarSummary key is checked, so a reply
				// without that key leaves no summary rows.
				TableQueryHelper.delete(Cursors.NectarAccountSummary.uri);
				TestLog.debug("NectarSummaryServiceDBImpl", " ******** parse json ********* ");
				if (json.has("NectarSummary")) {
					TestLog.debug("NectarSummaryServiceDBImpl", " ******** NECTAR_SUMMARY_TAG ********* ");
					JSONObject nectarSummary = json.getJSONObject("NectarSummary");
					// Missing text fields are stored as empty strings, and a missing Step or
					// StatusCode as 0.
					ContentValues cv = new ContentValues();
					cv.put("loyalty_membership_id", BaseServiceImpl.getString(nectarSummary, "LoyaltyMembershipIds", ""));
					cv.put("loyalty_status", BaseServiceImpl.getString(nectarSummary, "LoyaltyStatus", ""));
					cv.put("total_nectar_points_earned", BaseServiceImpl.getString(nectarSummary, "TotalNectarPoints", ""));
					cv.put("nectar_points_balance", BaseServiceImpl.getString(nectarSummary, "NectarPointsBalance", ""));
					cv.put("date_balance_received", BaseServiceImpl.getString(nectarSummary, "NectarPointsBalanceReceivedDate", ""));
					// The reply's Ucrn takes precedence; the requested member is used only when
					// the reply omits it.
					String ucrn = BaseServiceImpl.getString(nectarSummary, "Ucrn", NectarSummaryServiceDBImpl.this.ucrn);
					TestLog.debug("NectarSummaryServiceDBImpl", " ***** UCRN ****** : " + ucrn);
					cv.put("ucrn", ucrn);
					cv.put("nectar_card_number", BaseServiceImpl.getString(nectarSummary, "NectarCardNumber", ""));
					cv.put("nectar_step", Integer.valueOf(BaseServiceImpl.getInt(nectarSummary, "Step", 0)));
					cv.put("status_error_text", BaseServiceImpl.getString(nectarSummary, "ErrorText", ""));
					int statuscode = BaseServiceImpl.getInt(nectarSummary, "StatusCode", 0);
					TestLog.debug("NectarSummaryServiceDBImpl", " ***** STATUS CODE ****** : " + statuscode);
					cv.put("status_code", Integer.valueOf(statuscode));
					TableQueryHelper.upsert(Cursors.NectarAccountSummary.uri, cv, Cursors.NectarAccountSummary.columns, ProviderColumns.UcrnColumns.columns);
				}
			} catch (JSONException e) {
				TestLog.error("NectarSummaryServiceDBImpl", "JSON Exception", e);
				throw new ServiceException("Unable to retrieve Nectar Summary. Please try later..");
			}
		}
	}
}
