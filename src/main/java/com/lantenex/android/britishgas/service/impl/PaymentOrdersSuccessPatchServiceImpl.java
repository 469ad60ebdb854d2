/*
 * Reports a status for one existing payment order by sending a PATCH to that order's URL, with the
 * order id, status, orderKey and mac, and reads back the status and vend details. The constructor
 * fixes the HTTP method to PATCH and captures the configured back-end server once. Each
 * patchPaymentOrder call overwrites orderId, reference, intent and status, builds the map and URL,
 * and runs sendRequest with a PatchResponseParser. The parser keeps its result for
 * patchPaymentOrder to return.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.PaymentOrdersSuccessPatchService;
import com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc.PaymentOrdersSuccessPatchResponse;
import com.lantenex.android.britishgas.testing.BackEndServer;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOrdersSuccessPatchServiceImpl extends BaseServiceImpl implements
		PaymentOrdersSuccessPatchService {

	/**
	 * idKey and statusKey are map keys for the request; statusKey is also used to read the status
	 * back from the reply attributes.
	 */
	private String httpMethod, reference, orderId, idKey = "id", statusKey = "status", status, intent;

	private BackEndServer server;
	private String macKey = "mac";
	private String orderKeyName = "orderKey";
	
	public PaymentOrdersSuccessPatchServiceImpl(Application context) {
		super(context);
		httpMethod = "PATCH";
		// Only a starting value; every patchPaymentOrder call replaces it with the paymentOrderId
		// it is given.
		orderId = "id";
		this.server = BritishGasApplication.getInstance().getBackEndServer();
	}

	@Override
	public final PaymentOrdersSuccessPatchResponse patchPaymentOrder(final String sessionToken, final String paymentOrderId,
    final String orderKey, final String mac,
	final String status, final String reference, final String intent,
	final String xMessageIdPrefix) throws ServiceException {
		HashMap<String, String> requestData = new HashMap<String, String>();

		requestData.clear();

		this.orderId = paymentOrderId;
		this.reference = reference;
		this.intent = intent;
		this.status = status;
		URL statusUpdateUrl = null;

		try {
			requestData.put(idKey, orderId);
			requestData.put(statusKey, status);
			requestData.put(orderKeyName, orderKey);
			requestData.put(macKey, mac);
			
			String patchPaymentOrdersEndPoint = "";
        	// The order id is appended as the last path segment; for example, id "42" ends the URL
        	// with "/v1/payment-orders/42".
        	if (this.server == BackEndServer.PRODUCTION) {
        		patchPaymentOrdersEndPoint = "https://api.utility.example/v1/payment-orders" +"/"+ orderId;
        	} else {
        		patchPaymentOrdersEndPoint = BackEndServer.CLOUD_SERVER_NEW1.getBaseUrl() + "/v1/payment-orders" +"/"+ orderId;
        	}
        	
			statusUpdateUrl = new URL(patchPaymentOrdersEndPoint);
		} catch (Exception e) {
			if (BritishGasApplication.isTesting()) {
				e.printStackTrace();
			}
		}

		PatchResponseParser responseHandler = new PatchResponseParser();
		boolean logoutIfInvalidToken = false; 
        boolean setSessionToken = true;
		// The positional booleans follow the same order as in the order-creation call; the
		// caller's session token is passed last.
		sendRequest(statusUpdateUrl, requestData, httpMethod, responseHandler, xMessageIdPrefix,
                logoutIfInvalidToken, setSessionToken, sessionToken);
		return responseHandler.getResponse();
	}

	private final class PatchResponseParser extends ResponseHandler {

		private PaymentOrdersSuccessPatchResponse response;

		public final PaymentOrdersSuccessPatchResponse getResponse() {
			return response;
		}

		@Override
		final void parseResponse(final InputStream is) throws ServiceException {

			try {
				PaymentOrdersSuccessPatchResponse responseIn = new PaymentOrdersSuccessPatchResponse();

				JSONObject json = readJson(is);

				// Only the first error is read, and only "Not authorized!", in any case, changes
				// the response; any other detail leaves it unflagged.
				if (json.has("errors")) {
					JSONArray errors = json.getJSONArray("errors");
					JSONObject error = (JSONObject) errors.get(0);
					String errorDetail = error.getString("detail");
					if (errorDetail.equalsIgnoreCase("Not authorized!")) {
						responseIn.setNotAuthorized();
					}
				}
				if (json.has("data")) {
					JSONObject data = json.getJSONObject("data");
					if (data.has("attributes")) {
						JSONObject attributes = data.getJSONObject("attributes");
						// Each attribute is set only when present, so absent keys leave the
						// response object's own defaults in place.
						if (attributes.has(statusKey)) {
							responseIn.setStatus(getString(attributes, statusKey, ""));
						}
						if (attributes.has("vend-code")) {
							responseIn.setVendCode(getString(attributes, "vend-code", ""));
						}
						if (attributes.has("vend-status")) {
							responseIn.setVendStatus(getString(attributes, "vend-status", ""));
						}
						if (attributes.has("amount")) {
							responseIn.setAmount(getString(attributes, "amount", ""));
						}
					}
				}
				response = responseIn;
			} catch (JSONException jsone) {
				jsone.printStackTrace();
			}

		}

	}

}
