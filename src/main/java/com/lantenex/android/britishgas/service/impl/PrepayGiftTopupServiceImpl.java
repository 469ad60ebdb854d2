/*
 * Posts a gift top-up lookup to the secure GiftTopUp endpoint and turns the JSON reply into a
 * GiftTopupAccountDetailsDto. getGiftTopupAccountDetails builds form parameters from the request
 * DTO, sending a short set for recurring requests and a longer set otherwise. It then hands a
 * fresh response handler to sendRequest and returns whatever that handler parsed. The handler
 * requires a GiftTopUp object, stores its status code and message, and for a non-negative status
 * copies supply-address and account fields into the DTO.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.prepay.topup.dto.GiftTopupAccountDetailsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.GiftTopupDetailsRequestDto;
import com.lantenex.android.britishgas.service.GiftTopupService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will call the back end services to get gift top up account details
 * and process the response.
 *
 */
public class PrepayGiftTopupServiceImpl extends BaseServiceImpl implements GiftTopupService {

    /**
     * Provide a logging tag for this class
     */
    private static final String logTag = "PrepayGiftTopupServiceImpl";

    public PrepayGiftTopupServiceImpl(Application application) {
        super(application);
    }

    /**
     * Returns the handler's DTO, which stays null unless parseResponse ran to completion.
     */
    @Override
    public final GiftTopupAccountDetailsDto getGiftTopupAccountDetails(GiftTopupDetailsRequestDto giftTopupReqDetails)
            throws ServiceException {
        prepareRequest();
        TestLog.debug("", " Get gift top up account details with Post code ");
        URL url = null;
        HashMap<String, String> params = new HashMap<String, String>();
        // The same client version value fills both clientVersion and deviceVersion.
        params.put("clientVersion", getClientVersion());
        params.put("channel", getChannel());
        params.put("deviceVersion", getClientVersion());
        params.put("iOSVersion", Build.VERSION.RELEASE);
        params.put("responseType", "JSON");
        params.put("fuelType", giftTopupReqDetails.getAmount());
        // A recurring request sends only the scn value. Otherwise noscn is always "false", because
        // isRecurring is false in that branch, and five contact fields are added.
        if(giftTopupReqDetails.isRecurring()){
        	params.put("scn", giftTopupReqDetails.getPaymentType());
        }else{
            params.put("noscn", Boolean.toString(giftTopupReqDetails.isRecurring()));
        	params.put("topupemail", giftTopupReqDetails.getAccountNumber());
        	params.put("title", giftTopupReqDetails.getCardNumber());
        	params.put("firstName", giftTopupReqDetails.getExpiryDate());
        	params.put("surName", giftTopupReqDetails.getSecurityCode());
        	params.put("postCode", giftTopupReqDetails.getReference()); 
        }
        // A malformed URL is printed only in testing builds and leaves url null for sendRequest.
        try {
            String spaceURL = buildUrl("/mobile/iphone/secure/GiftTopUp");
            url = new URL(spaceURL);
        } catch (Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
        
        PrepayGiftTopupServiceImpl.GiftTopupResponseHandler getGiftTopupReqDetailsResponseHandler = new PrepayGiftTopupServiceImpl.GiftTopupResponseHandler();
        // Unlike the smart-card service, this call passes an empty service name and no card
        // number.
        sendRequest(url, params, "POST", getGiftTopupReqDetailsResponseHandler, "", true, false);
        return getGiftTopupReqDetailsResponseHandler.getDetails();

    }

    /**
     * Built fresh for each call; details is assigned only after the whole body parses, so a
     * ServiceException leaves it null.
     */
    private final class GiftTopupResponseHandler extends ResponseHandler {

    	private GiftTopupAccountDetailsDto details;

        /**
         * Access the parsed DTO object
         * 
         * @return Gift top up account details DTO
         */
        public GiftTopupAccountDetailsDto getDetails() {
            return details;
        }

        /**
         * Parse the input stream into the Account Details DTO object
         * 
         * @param response
         *            The response input stream
         * @throws ServiceException
         *             If non recoverable parsing problem is encountered
         */
        @Override
        public final void parseResponse(InputStream response) throws ServiceException {
            JSONObject jResponse = readJson(response);

            try {
            	GiftTopupAccountDetailsDto giftTopupDetails = new GiftTopupAccountDetailsDto();
               TestLog.debug(logTag, " Get Gift top up account details response:\n" + jResponse.toString());
                // A body without a GiftTopUp object is treated as a failure even when it is valid
                // JSON.
                if (!jResponse.has("GiftTopUp")) {
                    TestLog.warning(logTag, "No Get Gift top up account details tag in JSON. Assume failure.");
                    throw new ServiceException("Problem getting details");
                }






                JSONObject mGiftInfo = jResponse.getJSONObject("GiftTopUp");
                // StatusCode is read as text and parsed; a missing code defaults to "-1", giving a
                // negative status that skips account parsing. A non-numeric code throws
                // NumberFormatException, which the JSONException catch does not handle.
                int status = Integer.parseInt(BaseServiceImpl.getString(mGiftInfo,"StatusCode","-1"));
                TestLog.debug(logTag, "Status: " + String.valueOf(status));
                
                if (mGiftInfo.has("Message")) {
                	giftTopupDetails.setReference(BaseServiceImpl.getString(mGiftInfo,"Message",""));
                }
                
                // The raw status is kept on the DTO as its type, whatever its sign.
                giftTopupDetails.setType(status);
                

                if (status >= 0) {

                    // Each PPAccounts entry overwrites the same DTO fields, so with several
                    // accounts only the last one's values remain.
                    if (mGiftInfo.has("PPAccounts")) {
                        JSONArray mAccountListJson = mGiftInfo.getJSONArray("PPAccounts");

                        int count = mAccountListJson.length();
                        for (int i = 0; i < count; ++i) {
                            // Every account entry must carry a SupplyAddress object, or the
                            // resulting JSONException becomes the generic ServiceException below.
                            JSONObject mAccount = mAccountListJson.getJSONObject(i);


                            /**Address**/
                            JSONObject mSupplyAddress = mAccount.getJSONObject("SupplyAddress");
                            giftTopupDetails.setFirstName(BaseServiceImpl.getString(mSupplyAddress,"Supply-HouseNumber",""));
                            giftTopupDetails.setLastName(BaseServiceImpl.getString(mSupplyAddress,"Supply-Street",""));

                            giftTopupDetails.setAddressLine1(BaseServiceImpl.getString(mSupplyAddress,"Supply-City",""));
                            giftTopupDetails.setAddressLine2(BaseServiceImpl.getString(mSupplyAddress, "Supply-Postcode", ""));

                            giftTopupDetails.setTown(BaseServiceImpl.getString(mAccount,"SCN",""));
                            giftTopupDetails.setCounty(BaseServiceImpl.getString(mAccount,"AccountNumber",""));
                            giftTopupDetails.setPostcode(BaseServiceImpl.getString(mAccount,"Title",""));
                            giftTopupDetails.setPhone(BaseServiceImpl.getString(mAccount,"FirstName",""));
                            giftTopupDetails.setEmail(BaseServiceImpl.getString(mAccount,"SurName",""));
                            giftTopupDetails.setMobile(BaseServiceImpl.getString(mAccount,"RecipientEmail",""));
                            
                        }
                    }

                }
                // Assigned only at the end, after every account has been read without error.
                details = giftTopupDetails;

            } catch (JSONException e) {
                TestLog.error(logTag, "JSON Exception", e);
                throw new ServiceException("Sorry we can't handle your query at the moment. Please try again later.");
            }
        }
    }

}
