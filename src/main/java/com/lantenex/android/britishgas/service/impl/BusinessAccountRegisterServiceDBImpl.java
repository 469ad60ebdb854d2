/*
 * Registers a business account with the server and, on success, records it locally as an account
 * row plus a linked business-account row. registerBusinessAccount sends the request fields to the
 * BusinessRegisterCustomer endpoint and returns the AccountResult that
 * BusinessAccountResponseHandler builds from the reply's StandardReply. A positive StatusCode
 * inserts the two rows, while zero, a negative code or a missing reply only fill in the result's
 * code and message. The handler keeps the original request so it can copy the same fields into the
 * local rows.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.RequestHandlerService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.AccountDetailsSvc;
import com.lantenex.android.britishgas.svc.AccountDetailsSvc.AccountDetails;
import com.lantenex.android.britishgas.svc.AccountDetailsSvc.AccountResult;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android implementation of the business account registration service.
 */
public class BusinessAccountRegisterServiceDBImpl extends BaseServiceImpl implements RequestHandlerService {

    public BusinessAccountRegisterServiceDBImpl(Application app) {
        super(app);
    }

    /**
     * The result is returned to the caller rather than written as a service status. Its code is
     * positive on success, and a failure is either -1000 or the server's own negative code
     * together with its message.
     */
    @Override
    public final AccountDetailsSvc.AccountResult registerBusinessAccount(AccountDetailsSvc.AccountDetails request, String messageId)
            throws ServiceException, InterruptedException {

        // Send HTTP Request to Server
        HashMap<String, String> paramMap = new HashMap<String, String>();
        // Note, this is the client version, not the client build...
        paramMap.put("clientVersion", getClientVersion());
        paramMap.put("channel", getChannel());
        paramMap.put("deviceVersion", getClientVersion());
        paramMap.put("iOSVersion", android.os.Build.VERSION.RELEASE);

        paramMap.put("responseType", "JSON");
        // Each request parameter is filled from the getter shown beside it. parseResponse stores
        // the local rows using the same getter for each value, so a change to one side must be
        // matched on the other.
        paramMap.put("title", request.getFirstName().trim());
        paramMap.put("firstName", request.getLastName());
        paramMap.put("lastName", request.getAddressLine1());
        paramMap.put("email", request.getAddressLine2());
        paramMap.put("businessName", request.getCity().trim());
        paramMap.put("phoneNumber", request.getCounty());
        paramMap.put("siteNumber", request.getPostcode().trim());
        paramMap.put("accountNumber", request.getTelephone().trim());
        paramMap.put("meterID", request.getEmail().trim());
        paramMap.put("meterPointReference", request.getTitle());
        // supplyNumber is omitted from the request when getMobile is null, and the same null is
        // stored in supply_number on success.
        if (request.getMobile() != null) {
            paramMap.put("supplyNumber", request.getMobile().trim());
        }
        paramMap.put("accountType", request.getAccountType().getEnergyType());

        paramMap.put("hardwareID", "fdf");
        paramMap.put("deviceName", "fdf");

        URL serviceUrl = null;
        try {
            serviceUrl = new URL(buildUrl("/mobile/iphone/BusinessRegisterCustomer"));
        } catch (Exception ex) {
            if (BritishGasApplication.isTesting()) {
                ex.printStackTrace();
            }
        }

        // The handler keeps the request so that a successful reply can be stored with the values
        // that were sent.
        BusinessAccountResponseHandler handler = new BusinessAccountResponseHandler(request);
        sendRequest(serviceUrl, paramMap, "POST", handler, messageId, false, false);
        // This holds whatever parseResponse built. If parseResponse never ran, it is still null.
        return handler.getResponse();

    }

    private final class BusinessAccountResponseHandler extends ResponseHandler {

        /**
         * parseResponse creates this anew for each reply, so the field is never null once a reply
         * has been parsed.
         */
        private AccountResult response;
        private AccountDetails request;

        public BusinessAccountResponseHandler(AccountDetails request) {
            this.request = request;
        }

        public final AccountResult getResponse() {
            return response;
        }

        @Override
        public final void parseResponse(InputStream inputStream) throws ServiceException
        {
            response = new AccountResult();

            JSONObject responseJSON = readJson(inputStream);
            
            try {

                int statusCode = 0;

                // First look for a standard reply
                if (!responseJSON.has("StandardReply")) {
                    // A reply without StandardReply is reported as code -1000 with a generic
                    // message, and nothing is stored.
                    response.setCode(-1000);
                    response.setMessage("Error retrieving account info");
                    TestLog.warning(BusinessAccountRegisterServiceDBImpl.class.getSimpleName(),"JSON: Missing Standard Reply Tag");
                    return;
                }

                JSONObject standardReply = responseJSON.getJSONObject("StandardReply");

                // Next look for status code
                statusCode = getInt(standardReply, "StatusCode", 0);
                response.setCode(statusCode);
                // Any positive code is treated as success, not only one particular value.
                if (statusCode > 0) {
                    // OK case
                    ContentValues values = new ContentValues();
                    // The account row must be inserted first, because its new id is read from the
                    // returned URI and used as the business row's foreign key.
                    values.put("account_num", request.getTelephone().trim());
                    values.put("title", request.getFirstName().trim());
                    values.put("first_name", request.getLastName());
                    values.put("last_name", request.getAddressLine1().trim());
                    values.put("email", request.getAddressLine2());
                    values.put("type", request.getAccountType().getLabel());

                    // Add Account
                    Uri uri = TableQueryHelper.insert(Cursors.Account.uri, values);

                    // Add Business Information
                    values = new ContentValues();
                    values.put("account_fk", Integer.valueOf(TableQueryHelper.parseIdFromUri(uri)));
                    values.put("phone_num", request.getCounty());
                    values.put("business_name", request.getCity());
                    values.put("site_number", request.getPostcode());
                    values.put("meter_id", request.getEmail());
                    values.put("meter_point_reference", request.getTitle());
                    values.put("supply_number", request.getMobile());
                    // These three booleans come from the opt-in, paperless and terms flags of the
                    // request.
                    values.put("reading_type_day", Boolean.valueOf(request.isMarketingOptIn()));
                    values.put("reading_type_evening", Boolean.valueOf(request.isPaperless()));
                    values.put("reading_type_night", Boolean.valueOf(request.isTermsAccepted()));

                    // Add Business Details
                    TableQueryHelper.insert(Cursors.BusinessAccount.uri, values);
                } else if (statusCode == 0) {
                    // Zero is also the fallback given to getInt above, so a StandardReply with no
                    // StatusCode is reported the same way, as -1000.
                    response.setCode(-1000);
                    response.setMessage("Error retrieving account info");
                    TestLog.warning(BusinessAccountRegisterServiceDBImpl.class.getSimpleName(),"JSON: Missing Status Tag");
                } else {
                    // For a negative code, the server's code and its Message text are passed back
                    // unchanged, with "" if Message is absent.
                    response.setCode(statusCode);
                    response.setMessage(getString(standardReply, "Message", ""));
                    TestLog.warning(BusinessAccountRegisterServiceDBImpl.class.getSimpleName(),"JSON: Error code:" + statusCode);
                }
            } catch (JSONException ex) {
                // On a JSONException the result may already hold the status code, but the caller
                // gets this exception instead of the result.
                throw new ServiceException("Sorry couldn't add your account at the moment. Please try again later.", ex,
                        (byte) 0);
            }

        }
    }
}
