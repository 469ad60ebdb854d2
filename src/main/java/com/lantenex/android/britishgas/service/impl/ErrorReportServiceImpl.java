/*
 * Sends a user's error report to the back end as a POST of form parameters. sendErrorReport
 * collects device, client and user fields, builds the report URL, and hands both to the base
 * class's sendRequest along with an ErrorReportParser. The parser reads the JSON reply but only
 * logs whether it contains the ErrorReport key, so nothing is returned to the caller.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.service.ContactUpdateService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The SW implementation for the error report service.
 */
public class ErrorReportServiceImpl extends BaseServiceImpl implements
		ContactUpdateService {

	/**
	 * The key the parser looks for in the reply; finding it only produces a debug log line.
	 */
	private final static String SEND_REPORT_RESPONSE_TAG = "ErrorReport";

	/**
	 * Instantiates a new error report service implementation.
	 *
	 * @param a
	 *            the application on to which the service reacts.
	 */
	public ErrorReportServiceImpl(final Application a) {
		super(a);
	}

	/**
	 * The parser of the error report response.
	 */
	private final class ErrorReportParser extends ResponseHandler {

		/***
		 * {@inheritDoc}
		 */
		@Override
		final void parseResponse(final InputStream response)
				throws ServiceException {
			JSONObject json = readJson(response);

			TestLog.debug("ErrorReportServiceImpl", " ******** parse json ********* ");


			if (json.has(SEND_REPORT_RESPONSE_TAG)) {
				TestLog.debug("ErrorReportServiceImpl", " ******** SEND_REPORT_RESPONSE_TAG ********* ");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void sendErrorReport(final String emailAddress,
			final String errornote, final String journeyName)
			throws InterruptedException, ServiceException {
		TestLog.debug("ErrorReportServiceImpl", "Error Report logic called");
		// A LinkedHashMap keeps the parameters in the order they are put below.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("clientVersion", getClientVersion());
		params.put("channel", getChannel());
		params.put("deviceName", Build.DEVICE);
		params.put("osVersion", Build.VERSION.RELEASE);
		params.put("responseType", "JSON");
		// appVersion reuses getClientVersion, so it always carries the same value as
		// clientVersion.
		params.put("appVersion", getClientVersion());
		params.put("emailAddress", emailAddress);
		params.put("journeyName", journeyName);
		params.put("errorLog", errornote);

		// Variables
		URL serviceURL = null;
		try {
			String urlString = buildUrl("/mobile/iphone/CustomerErrorReport");
			serviceURL = new URL(urlString);
		} catch (Exception wrapped) {
			if (BritishGasApplication.isTesting()) {
				wrapped.printStackTrace();
			}
		}

		// No message id is given, and the parser's outcome is not read afterwards.
		sendRequest(serviceURL, params, "POST", new ErrorReportParser(), null, false, false);
	}
}
