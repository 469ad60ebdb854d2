/*
 * Sends a prepay vend payment request and turns the JSON reply into a
 * PrepayVendMakeAPaymentDetails. makePrepayVendPayment copies selected caller values plus fixed
 * client fields into a request map, posts it to the MakeAPayment path built by buildUrl, and hands
 * the response stream to a private parser. The parser fills its result field while sendRequest
 * runs, so the method reads getResult straight after sendRequest returns. Only the listed keys are
 * forwarded; any other entries in params are ignored.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.PrepayVendMakeAPaymentService;
import com.lantenex.android.britishgas.svc.PrepayVendMakeAPaymentSvc;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PrepayVendMakeAPaymentServiceImpl extends BaseServiceImpl implements
		PrepayVendMakeAPaymentService {
	private Context context;

	public PrepayVendMakeAPaymentServiceImpl(Application context) {
		super(context);
		this.context = context;
	}

	@Override
	public final PrepayVendMakeAPaymentSvc.PrepayVendMakeAPaymentDetails makePrepayVendPayment(HashMap<String, String> params, String serviceTag)
			throws InterruptedException, ServiceException {

		// Keys absent from params are stored as null values, since HashMap.get returns null for a
		// missing key and HashMap accepts null values.
		HashMap<String, String> requestParams = new HashMap<>();
		requestParams.put("clientVersion", getClientVersion());
		requestParams.put("channel", getChannel());
		requestParams.put("deviceVersion", getClientVersion());
		// Build.VERSION.RELEASE is the Android release string, sent under this key.
		requestParams.put("iOSVersion", Build.VERSION.RELEASE);
		requestParams.put("responseType", "JSON");
		requestParams.put("accountNumber",params.get("accountNumber"));
		requestParams.put("amount",params.get("amount"));
		requestParams.put("ucrn",params.get("ucrn"));
		requestParams.put("scn",params.get("scn"));
		requestParams.put("title",params.get("title"));
		requestParams.put("firstName",params.get("firstName"));
		requestParams.put("lastName",params.get("lastName"));
		requestParams.put("email",params.get("email"));
		requestParams.put("fuelType",params.get("fuelType"));
		requestParams.put("address",params.get("address"));
		requestParams.put("recipientEmail",params.get("recipientEmail"));
		// These two flags are always sent with the same literal values, whatever params holds.
		requestParams.put("newCard", "YES");
		requestParams.put("isMobilePayment", "true");
		requestParams.put("vendCode", params.get("vendCode"));
		requestParams.put("originalVendKeyRequest", params.get("originalVendKeyRequest"));
		requestParams.put("journeyType", params.get("journeyType"));



		URL url = null;
		try {
			String link = buildUrl("/mobile/api/MakeAPayment");
			url = new URL(link);
		} catch (Exception e) {
			if (BritishGasApplication.isTesting())
				e.printStackTrace();
		}
		// A fresh parser per call keeps results from separate requests apart; its result is read
		// only after sendRequest has finished with it.
		MakeAPaymentResponseParser makeAPaymentResponseParser = new MakeAPaymentResponseParser();
		sendRequest(url, requestParams, "POST", makeAPaymentResponseParser, serviceTag, true, false);
		return makeAPaymentResponseParser.getResult();
	}

	private final class MakeAPaymentResponseParser extends ResponseHandler {

		/**
		 * Stays null until parseResponse stores a filled details object.
		 */
		private PrepayVendMakeAPaymentSvc.PrepayVendMakeAPaymentDetails result;

		public final PrepayVendMakeAPaymentSvc.PrepayVendMakeAPaymentDetails getResult() {
			return result;
		}

		@Override
		final void parseResponse(InputStream in) throws ServiceException {
			try {
				// Created before any key is checked, so a reply without PaymentDetailsList still
				// yields an object with no fields set.
				PrepayVendMakeAPaymentSvc.PrepayVendMakeAPaymentDetails prepayVendMakeAPaymentDetails=new PrepayVendMakeAPaymentSvc.PrepayVendMakeAPaymentDetails();
				JSONObject jsonObject = BaseServiceImpl.readJson(in);
				if (jsonObject.has("errors")) {
				}
				if (jsonObject.has("PaymentDetailsList")) {
					JSONObject object = jsonObject
							.getJSONObject("PaymentDetailsList");
					// Each field is copied only when its key is present, with an empty string
					// given to BaseServiceImpl.getString as the default.
					if (object.has("StatusCode")) {
						prepayVendMakeAPaymentDetails.setStatusCode(BaseServiceImpl.getString(object,
								"StatusCode", ""));
					}
					if (object.has("IFrameURL")) {
						prepayVendMakeAPaymentDetails.setIFrameUrl(BaseServiceImpl.getString(object,
								"IFrameURL", ""));
					}
					if (object.has("PaymentStatus")) {
						prepayVendMakeAPaymentDetails.setPaymentStatus(BaseServiceImpl.getString(object,
								"PaymentStatus", ""));
					}

					if (object.has("OrderCode")) {
						prepayVendMakeAPaymentDetails.setOrderCode(BaseServiceImpl.getString(object,
								"OrderCode", ""));
					}

					if (object.has("OriginalVendKeyRequest")) {
						prepayVendMakeAPaymentDetails.setOriginalVendKeyRequest(BaseServiceImpl.getString(object,
								"OriginalVendKeyRequest", ""));
					}

					if (object.has("Message")) {
						prepayVendMakeAPaymentDetails.setMessage(BaseServiceImpl.getString(object,
								"Message", ""));
					}

				}

				// The result is assigned only after every field is read, so a JSONException
				// part-way through leaves result as it was, null for a new parser.
				this.result=prepayVendMakeAPaymentDetails;

			} catch (JSONException e) {

			}

		}
	}
}
