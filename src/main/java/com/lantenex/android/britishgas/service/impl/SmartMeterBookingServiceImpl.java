/*
 * Asks the backend whether a smart meter can be booked for one eligibility record and returns the
 * answer as an SMBEligibility. checkEligibility stores eligibilityId in a field, sends a GET to
 * the eligibility endpoint and passes smartMeterLocation through sendRequest. The private parser
 * then scans the returned data array for the item whose id matches that stored eligibilityId and
 * copies its qualified, sector-available and targetable flags. Because the parser reads the field,
 * the id must be set before sendRequest is called.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.SmartMeterBookingService;
import com.lantenex.android.britishgas.svc.SmartMeterBookingSvc;
import com.lantenex.android.britishgas.svc.SmartMeterBookingSvc.SMBEligibility;
import com.lantenex.android.britishgas.testing.BackEndServer;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartMeterBookingServiceImpl extends BaseServiceImpl implements
		SmartMeterBookingService {


	/**
	 * Set by each checkEligibility call; the parser compares every returned item id against
	 * eligibilityId.
	 */
	private String bookingRef, eligibilityId;
	private BackEndServer backEndServer;


	public SmartMeterBookingServiceImpl(Application context) {
		super(context);

        backEndServer = BritishGasApplication.getInstance().getBackEndServer();

	}

	/**
	 * Checks the smart meter eligibility for the given eligibility id.
	 */
	@Override
	public final SmartMeterBookingSvc.SMBEligibility checkEligibility(String smartMeterLocation, String bookingRef,
                                                                      String eligibilityId, String serviceTag) throws ServiceException {
		HashMap<String, String> params = new HashMap<>();
		params.clear();
		this.bookingRef = bookingRef;
		this.eligibilityId = eligibilityId;


		URL url = null;
		try {
			String link = "";
			// Production uses its fixed host; every other backend uses the CLOUD_SERVER_NEW1 base
			// URL.
			if (backEndServer == BackEndServer.PRODUCTION)
				link = "https://api.energy-service.example/v1/smart-meter-eligibilities";
			else
				link = BackEndServer.CLOUD_SERVER_NEW1.getBaseUrl() + "/v1/smart-meter-eligibilities";
			url = new URL(link);
		} catch (Exception e) {
			if (BritishGasApplication.isTesting())
				e.printStackTrace();
		}
		// A new parser per call; its result is read right after sendRequest returns.
		EligibilityResponseParser eligibilityResponse = new EligibilityResponseParser();
		// smartMeterLocation goes in the last argument of sendRequest, the position where
		// the vend transaction call passes the card id.
		sendRequest(url, params, "GET", eligibilityResponse, serviceTag, false, true, smartMeterLocation);
		return eligibilityResponse.getResult();
	}

	/**
	 * Parses the smart meter eligibility response.
	 */

	private final class EligibilityResponseParser extends ResponseHandler {

		/**
		 * Null until parseResponse completes without a JSONException.
		 */
		private SMBEligibility result;

		public final SMBEligibility getResult() {
			return result;
		}

        @Override
        final void parseResponse(InputStream in) throws ServiceException {

            try {
                TestLog.debug("SmartMeterBookingServiceImpl.GetServiceParser",
                        "Parsing Smart booking eligibility Response");
                SMBEligibility eligibilityResponse = new SMBEligibility();
                JSONObject jsonObject = BaseServiceImpl.readJson(in);
                // errors and data are checked independently, so a reply carrying both is marked
                // confirmed and also gets status SUCESS.
                if (jsonObject.has("errors")) {
                    eligibilityResponse.markConfirmed();
                }
                // Status depends only on whether data is present, not on whether any item matched:
                // a data array with no matching id still gives SUCESS with no flags set.
                if (jsonObject.has("data")) {
                    eligibilityResponse.setStatus("SUCESS");
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    for (int counter = 0; counter < dataArray.length(); counter++) {
                        JSONObject data = dataArray.getJSONObject(counter);
                        // Only items with a matching id are used; if several match, later ones
                        // overwrite the flags set by earlier ones.
                        if (data.has("id") && BaseServiceImpl.getString(data,"id",
                                "").equals(eligibilityId)) {
                            if (data.has("attributes")) {
                                JSONObject attributesObject = data.getJSONObject("attributes");
                                // Each flag is copied only when its key exists, so absent keys
                                // leave the SMBEligibility defaults in place.
                                if (attributesObject.has("qualified")) {
                                    eligibilityResponse.setEligible(BaseServiceImpl.getJsonBoolean(
                                            attributesObject,"qualified"));
                                }
                                if (attributesObject.has("sector-available")) {
                                    eligibilityResponse.setHasSmartMeter(
                                            BaseServiceImpl.getJsonBoolean(attributesObject,"sector-available"));                                }

                                if (attributesObject.has("targetable")) {
                                    eligibilityResponse.setBookingAllowed(
                                            BaseServiceImpl.getJsonBoolean(attributesObject,"targetable"));                                }
                                // If any one of the three keys is present, hasCommsHub is set, and
                                // it is true only when all three read as true; for example
                                // qualified true, sector-available true and targetable false give
                                // false.
                                if (attributesObject.has("qualified")
                                        || attributesObject.has("sector-available")
                                        || attributesObject.has("targetable")) {
                                    boolean bQualified =
                                            BaseServiceImpl.getJsonBoolean(attributesObject,"qualified");
                                    boolean bSectorAvailable =
                                            BaseServiceImpl.getJsonBoolean(attributesObject,"sector-available");
                                    boolean bTargetable =
                                            BaseServiceImpl.getJsonBoolean(attributesObject,"targetable");
                                    if (bQualified && bSectorAvailable && bTargetable) {
                                        eligibilityResponse.setHasCommsHub(true);
                                    } else {
                                        eligibilityResponse.setHasCommsHub(false);

                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Reached whenever data is absent, including a reply that has only errors.
                    eligibilityResponse.setStatus("FAILURE");
                }
                result = eligibilityResponse;
            } catch (JSONException e) {
                TestLog.error("SmartMeterBookingServiceImpl.GetServiceParser",
                        "JSON Exception", e);
                // Any JSON problem, such as data not being an array, reaches the caller as a
                // ServiceException with an empty message.
                throw new ServiceException("");
            }


		}
	}

}
