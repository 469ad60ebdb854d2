/*
 * Creates a prepay vend by posting fixed account, payer and amount fields to the VendCreation
 * endpoint under the caller's target profile. The response handler copies only the
 * PaymentDetailsList fields that are present into a details object, which createPrepayVend
 * returns.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.service.PrepayVendCreationService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.PrepayVendCreationSvc;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PrepayVendCreationServiceImpl extends BaseServiceImpl implements PrepayVendCreationService {

	private Context context;

	public PrepayVendCreationServiceImpl(Application context) {
		super(context);
		this.context = context;
	}

	/**
	 * Sends the same five client fields as the top-up service's common builder. It then copies a
	 * fixed list of keys from params.
	 */
	@Override
	public final PrepayVendCreationSvc.PrepayVendCreationDetails createPrepayVend(
			HashMap<String, String> params,
			String targetProfile) throws InterruptedException, ServiceException {
		final HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("clientVersion", getClientVersion());
		fields.put("channel", getChannel());
		fields.put("deviceVersion", getClientVersion());
		fields.put("iOSVersion", Build.VERSION.RELEASE);
		fields.put("responseType", "JSON");

		// Any listed key missing from params is put with a null value, and any extra keys in
		// params are not sent.
		fields.put("accountNumber", params.get("accountNumber"));
		fields.put("amount", params.get("amount"));
		fields.put("ucrn", params.get("ucrn"));
		fields.put("scn", params.get("scn"));
		fields.put("title", params.get("title"));
		fields.put("firstName", params.get("firstName"));
		fields.put("lastName", params.get("lastName"));
		fields.put("email", params.get("email"));
		fields.put("fuelType", params.get("fuelType"));
		fields.put("address", params.get("address"));
		fields.put("postcode", params.get("postcode"));
		fields.put("amountToPayRadioBox", params.get("amountToPayRadioBox"));
		fields.put("recipientEmail", params.get("recipientEmail"));
		fields.put("isMobile", "true");

		URL url = null;
		try {
			url = new URL(buildUrl("/mobile/api/VendCreation"));
		} catch (final Exception e) {
			if (BritishGasApplication.isTesting()) {
				e.printStackTrace();
			}
		}

		final VendCreationHandler createUserResponse = new VendCreationHandler();
		// targetProfile is passed straight through to sendRequest, and this method adds no
		// processing of its own.
		sendRequest(url, fields, "POST", createUserResponse, targetProfile,true,false);
		final PrepayVendCreationSvc.PrepayVendCreationDetails createResult = createUserResponse.getDetails();

		return createResult;
	}

	/**
	 * Holds the vend details parsed from the reply. They stay null until parseResponse assigns
	 * them.
	 */
	private final class VendCreationHandler extends ResponseHandler {
		private PrepayVendCreationSvc.PrepayVendCreationDetails details;

		private VendCreationHandler() {
		}

		public final PrepayVendCreationSvc.PrepayVendCreationDetails getDetails() {
			return this.details;
		}

		@Override
		final void parseResponse(final InputStream input) throws ServiceException {
			try {
				final PrepayVendCreationSvc.PrepayVendCreationDetails locl_details = new PrepayVendCreationSvc.PrepayVendCreationDetails();
				JSONObject data = readJson(input);
				data.has("errors");
				// Without a PaymentDetailsList object, the returned details are empty but not
				// null.
				if (data.has("PaymentDetailsList")) {
					data = data.getJSONObject("PaymentDetailsList");

					// Population of the details dto based on the conditional json
					// element available.
					if (data.has("StatusCode")) {
						locl_details.setStatusCode(getString(data, "StatusCode", ""));
					}

					if (data.has("VendCode")) {
						locl_details.setVendCode(getString(data, "VendCode", ""));
					}

					if (data.has("OriginalVendKeyRequest")) {
						locl_details.setOriginalVendKeyRequest(getString(data, "OriginalVendKeyRequest", ""));
					}

					if (data.has("Message")) {
						// Message is the only field that is trimmed, and it is read directly
						// rather than through getString.
						locl_details.setMessage(data.getString("Message").trim());

					}

				}

				this.details = locl_details;
			} catch (final JSONException e) {
				// A malformed response leaves the details unset.
			}
		}
	}
}
