package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.database.Cursor;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.AddressHelper;
import com.lantenex.android.britishgas.service.MeterReadingService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service implementation for submitting 'Contact Us' by both household and business customers.
 */
public class ContactUsServiceImpl extends BaseServiceImpl implements MeterReadingService {

    /**
     * Tag for the purposes of logging.
     */
    private static final String TAG = "ContactUsServiceImpl";

    /**
     * Parameters.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    /**
     * Shortened request URL.
     */
    private String urlString = null;

    /**
     * Url (uri) that will be accessed.
     */
    private URL url = null;

    /*
     * Base URI of the request.
     */
    private URI baseUri;

    /**
     * Constructor.
     * 
     * @param application Android application object.
     */
    public ContactUsServiceImpl(Application application) {
        super(application);
    }

    /**
     * Submits the request built from the current parameters using GET.
     * 
     * @param token Token used to identify callback.
     * @param accountNumber Account Number.
     * @param asyncCall True if asynchronous call otherwise blocking.
     * @return Service result.
     */
    private ServiceResult sendGetRequest(final String token, final String accountNumber, final boolean asyncCall) throws ServiceException {

        // add common request parameters
        params.put("clientVersion", getClientVersion());
        params.put("channel", getChannel());
        params.put("deviceVersion", getClientVersion());
        params.put("iOSVersion", Build.VERSION.RELEASE);
        params.put("responseType", "JSON");

        // Join the parameters
        StringBuilder stringBuilder = new StringBuilder(baseUri + "?");
        // HashMap gives no fixed iteration order, so the parameter order in the URL can differ
        // between requests, and a trailing '&' is always left on. Values are appended exactly as
        // stored, so anything needing percent-encoding must be encoded before it is put into the
        // map.
        for (Map.Entry<String, String> ent : params.entrySet()) {
            stringBuilder.append(ent.getKey() + "=" + ent.getValue() + "&");
        }

        // Do GET request
        final String requestUrl = stringBuilder.toString();
        TestLog.debug(TAG, "GET REQUEST: " + requestUrl);

        // Generate shortened request URL
        try {
            // If shortening or URL parsing fails, the exception is printed in testing and the
            // request is not sent.
            urlString = shortenUrl(requestUrl);
            url = new URL(urlString);
        } catch (Exception ex) {
            if (BritishGasApplication.isTesting()) {
                ex.printStackTrace();
            }
            throw new ServiceException("Sorry we can't handle your query at the moment. Please try again later.");
        }

        final ContactUsResponseHandler rh = new ContactUsResponseHandler(accountNumber);

        sendRequest(url, null, "GET", rh, token, asyncCall, false);
        // The result is set only at the end of a successful parseResponse, so this returns null
        // until that has run.
        return rh.getResult();
    }

    /**
     * Submitting 'Contact Us' query.
     * 
     * @param firstName First Name
     * @param lastName Last Name
     * @param emailAddress Email
     * @param phoneNumber Phone Number
     * @param accountNumber Account Number
     * @param query the text of the query
     * @param token Token used to identify callback.
     * @return Service result.
     * @throws ServiceException if any error occurs.
     */
    @Override
    public final ServiceResult submitContactUs(final String firstName, final String lastName, final String emailAddress,
            final String phoneNumber, final String accountNumber, final String query, final String token) throws ServiceException {

        // The map is a shared field, so it is cleared first to keep parameters from an earlier
        // request out of this one.
        params.clear();

        String title = "";
        int accountId = AccountHelper.getAccountIdByKey(getContext(), accountNumber);
        // A positive id means the account is known locally. Otherwise the title stays empty.
        if (accountId > 0) {

            // In this case we may or may not have title. Blank out title if not found in account table.
            Cursor cursorAccount = AccountHelper.getAccountCursorById(getContext(), accountId);
            // Column 3 is read as the title. With no row, the title stays empty.
            if (cursorAccount.moveToFirst()) {
                title = cursorAccount.getString(3);
            }
            cursorAccount.close();
        }

        // Sort out URI
        baseUri = URI.create(buildUrl("/mobile/iphone/ContactUs"));

        try {
            params.put("contactUsCategory", "Energy");
            // This value is already percent-encoded because the join step does not encode values.
            params.put("reason", "Setup%20Assistance");
            params.put("queryText", URLEncoder.encode(query, "UTF-8"));
            params.put("title", URLEncoder.encode(title, "UTF-8"));
            params.put("firstName", URLEncoder.encode(firstName, "UTF-8"));
            params.put("lastName", URLEncoder.encode(lastName, "UTF-8"));
            params.put("contractAccountNumber", URLEncoder.encode(accountNumber, "UTF-8"));
            params.put("email", URLEncoder.encode(emailAddress, "UTF-8"));
            // A null phone number becomes an empty string, because URLEncoder.encode throws
            // NullPointerException on null.
            String phone = phoneNumber == null ? "" : phoneNumber;
            params.put("phoneNumber", URLEncoder.encode(phone, "UTF-8"));
            params.put("contactPreference", URLEncoder.encode("phone", "UTF-8"));
        } catch (UnsupportedEncodingException unsupportEnc) {
            TestLog.error(TAG, "Usupported Encoding");
            throw new ServiceException("Sorry we can't handle your query at the moment. Please try again later.");
        }

        // Execute
        return sendGetRequest(token, accountNumber, false);

    }

    /**
     * Submitting 'Contact Us' query for the given account identifier.
     * 
     * @param accountId Identifier
     * @param text the text of the query
     * @param token Token used to identify callback.
     * @return Service result.
     * @throws ServiceException if any error occurs.
     */
    @Override
    public final ServiceResult submitQueryById(final int accountId, final String text, final String token) throws ServiceException {

        // The map is a shared field, so it is cleared first to keep parameters from an earlier
        // request out of this one.
        params.clear();

        // Look up title and account number using the account identifier.
        String title = "";
        // If no row is found, the account number stays empty, and that empty value becomes the
        // response token.
        String accountNumber = "";
        Cursor cursorAccount = AccountHelper.getAccountCursorById(getContext(), accountId);
        if (cursorAccount.moveToFirst()) {
            title = cursorAccount.getString(3);
            accountNumber = cursorAccount.getString(6);
        }
        cursorAccount.close();

        try {
            params.put("contactUsCategory", "Energy");

            params.put("queryText", URLEncoder.encode(text, "UTF-8"));
            params.put("title", URLEncoder.encode(title, "UTF-8"));
        } catch (UnsupportedEncodingException unsupportEnc) {
            TestLog.debug(TAG, "Unsupported Encoding", unsupportEnc);
            throw new ServiceException("Sorry we can't handle your query at the moment. Please try again later.");
        }

        // Application used for the account lookups.
        BritishGasApplication application = getContext();

        // -----------------------------------------------------------------------------------------------
        // Determine if business or household account
        // ------------------------------------------------------------------------------------------------

        if (!AccountHelper.getAccountType(application, accountId).isBusiness()) {

            baseUri = URI.create(buildUrl("/mobile/iphone/ContactUs"));

            // ----------------------------------------------------------------------------------------
            // Householder Account
            // ----------------------------------------------------------------------------------------

            Cursor cursor = AccountHelper.getAccountCursorById(application, accountId);

            if (cursor.moveToFirst()) {

                AddressHelper.Address address = AddressHelper.getAddressByAccount(accountId);

                try {

                    params.put("firstName", URLEncoder.encode(cursor.getString(4), "UTF-8"));
                    params.put("lastName", URLEncoder.encode(cursor.getString(5), "UTF-8"));
                    params.put("contractAccountNumber", URLEncoder.encode(accountNumber, "UTF-8"));
                    params.put("email", URLEncoder.encode(cursor.getString(1), "UTF-8"));
                    params.put("reason", URLEncoder.encode("Meter Reads", "UTF-8"));
                    params.put("postalCode", URLEncoder.encode(address.getNotes(), "UTF-8"));

                } catch (UnsupportedEncodingException unsupportEnc) {
                    TestLog.error(TAG, "Usupported Encoding");
                }
            }

            cursor.close();

        } else {

            baseUri = URI.create(buildUrl("/mobile/iphone/BusinessContactUs"));

            // ----------------------------------------------------------------------------------------
            // Business Account
            // ----------------------------------------------------------------------------------------

            Cursor cursor = AccountHelper.getAccountLinkedCursor(application, accountId);

            if (cursor.moveToFirst()) {

                // For business accounts the account number comes from the linked cursor, and this
                // replaces the one read above as the response token.
                accountNumber = cursor.getString(1);

                try {

                    params.put("firstName", URLEncoder.encode(cursor.getString(3), "UTF-8"));
                    params.put("lastName", URLEncoder.encode(cursor.getString(4), "UTF-8"));
                    params.put("email", URLEncoder.encode(cursor.getString(5), "UTF-8"));
                    params.put("reason", URLEncoder.encode("Meter Reads", "UTF-8"));
                    params.put("phoneNumber", URLEncoder.encode(cursor.getString(7), "UTF-8"));
                    // A fixed postal code is sent for business accounts instead of one from an
                    // address lookup.
                    params.put("postalCode", URLEncoder.encode("ZZ1 1ZZ", "UTF-8"));
                    params.put("businessName", URLEncoder.encode(cursor.getString(8), "UTF-8"));
                    params.put("accountNumber", cursor.getString(1));
                    params.put("siteNumber", cursor.getString(9));
                    params.put("contactPreference", "email");

                } catch (UnsupportedEncodingException unsupportEnc) {
                    TestLog.debug(TAG, "Unsupported Encoding", unsupportEnc);
                    throw new ServiceException("Sorry we can't handle your query at the moment. Please try again later.");
                }
            }

            cursor.close();
        }

        // -----------------------------------------------------------------------------------------------
        // Submit Request
        // -----------------------------------------------------------------------------------------------

        return sendGetRequest(token, accountNumber, true);
    }

    /**
     * Internal class for handling response.
     */
    private final class ContactUsResponseHandler extends ResponseHandler {

        /**
         * Result of submitting request.
         */
        private ServiceResult result;

        /**
         * Associated account number.
         */
        private String accountNumber = "";

        /**
         * Constructor.
         * 
         * @param accountNumber Referenced account number.
         */
        public ContactUsResponseHandler(final String accountNumber) {
            super();
            this.accountNumber = accountNumber;
        }

        /**
         * Get result of submitting request.
         * 
         * @return Service Result
         */
        public final ServiceResult getResult() {
            return result;
        }

        /**
         * Parse response.
         * 
         * @param stream input stream containing response bytes to process.
         * @throws ServiceException if there is a problem processing the response.
         */
        @Override
        public final void parseResponse(final InputStream stream) throws ServiceException {

            // Parse json stream
            JSONObject jsonObject = readJson(stream);

            try {

                int status = -1;
                String message = "";

                ServiceResult serviceResult = new ServiceResult();
                // The account number serves as the token so callers can match the result to the
                // account.
                serviceResult.setToken(accountNumber); // Use account number as
                                                       // token

                if (jsonObject.has("ContactUs")) {

                    jsonObject = jsonObject.getJSONObject("ContactUs");

                    // A missing StatusCode gives -1, which counts as failure in the reference
                    // check below.
                    status = getInt(jsonObject, "StatusCode", -1);
                    TestLog.debug(TAG, "Status: " + String.valueOf(status));

                    message = getString(jsonObject, "Message", "");
                    TestLog.debug(TAG, "Message: " + String.valueOf(message));

                    serviceResult.setStatusCode(status);
                    serviceResult.setMessage(message);

                    // Save the reference number if success
                    if (status >= 0 && jsonObject.has("ReferenceNumber")) {
                        serviceResult.setReference(getString(jsonObject, "ReferenceNumber", ""));
                        TestLog.debug(TAG, "REFERENCE NUMBER: " + serviceResult.getReference());
                    }

                } else {
                    TestLog.debug(TAG, "No Contact Us Tag in JSON. Assume failure.");

                    message = "Problem sending message";

                    // A response without the ContactUs wrapper is treated as a failure. This
                    // exception is not a JSONException, so it propagates past the catch below and
                    // result stays unset.
                    throw new ServiceException(message);
                }

                // Assigned only after the whole response is parsed, so any failure leaves result
                // as it was.
                result = serviceResult;

            } catch (JSONException ex) {
                TestLog.debug(TAG, "JSON Exception", ex);
                // Malformed JSON is reported to the caller with the same generic message used for
                // encoding failures.
                throw new ServiceException("Sorry we can't handle your query at the moment. Please try again later.");
            }
        }

    }

}
