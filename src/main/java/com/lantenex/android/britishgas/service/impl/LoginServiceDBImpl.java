/*
 * Authenticates a user against the OAMAuthenticate endpoint and stores the returned accounts and
 * their supply addresses in the provider tables. login posts the username, password, fixed device
 * fields and any extra keys listed in a string-array resource. loginWithUaa sends a GET with
 * device fields only, after first throwing if the UAA result carries a non-empty session token.
 * Both calls hand a LoginResponseHandler to sendRequest. The handler records the status code and
 * isJCI flag, rejects failed logins, can clear the Account and SupplyAddress tables, and upserts
 * each account, its address and its customer details. checkInterrupted runs between steps.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.providers.ProviderColumns;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.AuthResultListener;
import com.lantenex.android.britishgas.service.OAMAuthenticationException;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.UaaAuthenticateService.UAAAuthError;
import com.lantenex.android.britishgas.service.UaaAuthenticateService.UaaAuthenticateResult;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class LoginServiceDBImpl.
 */
public class LoginServiceDBImpl extends BaseServiceImpl implements
        AuthResultListener {

    private Context context;

    /**
     * Instantiates a new login service impl.
     * 
     * @param application
     *            the application
     */
    public LoginServiceDBImpl(final Application application) {
        super(application);
        this.context = application;
    }

    /**
     * Passes keepAuth true and clearAccounts false, so accounts already stored stay in place and
     * rows for accounts in the response are upserted over them.
     */
    @Override
    @Deprecated
    public final void login(final String email, final String password,
            final String alertId) throws InterruptedException,
            ServiceException {

        checkInterrupted();

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", email);
        params.put("password", password);
        params.put("hardwareID", "abc01234567890");
        params.put("pushedID", "abc01234567890");
        params.put("deviceName", "TestDevice");
        params.put("responseType", "JSON");
        // The empty-string concatenation turns the client version into a String whatever type
        // getClientVersion returns.
        params.put("clientVersion", "" + getClientVersion());
        params.put("channel", getChannel());

        final Resources resources = getContext().getResources();

        // Add the Extra Params
        final String[] extraParams = resources
                .getStringArray(R.array.loginExtraParams);

        // Each name in the loginExtraParams resource becomes a parameter with the value "123"; a
        // name equal to a key set above replaces that key's value, because the HashMap keeps one
        // value per key.
        if (extraParams != null) {
            for (final String value : extraParams) {
                params.put(value, "123");
            }
        }

        // If building the URL fails, url stays null and is still passed to sendRequest; the
        // exception is printed only in testing builds.
        URL url = null;
        try {
            final String urlString = buildUrl("/mobile/iphone/OAMAuthenticate");

            url = new URL(urlString);
        } catch (final Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        sendRequest(url, params, "POST", new LoginResponseHandler(email,
                true, false), alertId, false, false);
    }

    /**
     * addAccount becomes the handler's keepAuth flag, and clearListBeforeAdding decides whether
     * stored accounts are wiped before the response's accounts are written.
     */
    @Override
    public final void loginWithUaa(UaaAuthenticateResult loginResult, boolean addAccount, boolean clearListBeforeAdding, final String alertId) throws InterruptedException,
            ServiceException {

        checkInterrupted();

        final HashMap<String, String> params = new HashMap<String, String>();

        params.put("hardwareID", "abc01234567890");
        params.put("pushedID", "abc01234567890");
        params.put("deviceName", "TestDevice");
        params.put("deviceVersion", Build.DEVICE);
        params.put("iOSVersion", Build.VERSION.RELEASE);
        params.put("responseType", "JSON");
        params.put("clientVersion", "" + getClientVersion());
        params.put("channel", getChannel());

        URL url = null;
        try {

            final String urlString = buildUrl("/mobile/iphone/OAMAuthenticate");

            url = new URL(urlString);

        } catch (final Exception e) {

            if (BritishGasApplication.isTesting()) {

                e.printStackTrace();
            }
        }

        // A non-empty session token is treated as an error before any request is sent: its text
        // becomes both the exception's first argument and, through UAAAuthError, its description.
        // A null token or an empty token passes through.
        if ((loginResult != null) && (loginResult.getSessionToken() != null)
                && (loginResult.getSessionToken().length() > 0)) {

            throw new OAMAuthenticationException(loginResult.getSessionToken(),
                    UAAAuthError.getDescriptionForMessage(loginResult
                            .getSessionToken()));
        }

        // The UAA account number is passed in the handler's email slot, so it is the value written
        // to the email column of every stored account row.
        sendRequest(url, params, "GET", new LoginResponseHandler(
                loginResult.getAccountNumber(), addAccount, clearListBeforeAdding), alertId, false, false);

    }

    /**
     * The Class LoginResponseHandler.
     */
    public final class LoginResponseHandler extends ResponseHandler {

        private boolean keepSession;

        /**
         * Written to the email column on both the summary upsert and the customer-details upsert
         * of each account.
         */
        private String email;

        /**
         * When true, the Account and SupplyAddress tables are deleted before writing, but only if
         * the response contains an Accounts array.
         */
        private boolean clearAccounts;

        /**
         * Instantiates a new login response handler.
         * 
         * @param email
         *            the email
         * @param keepAuth
         *            the keep alive
         * @param clearAccounts
         *            whether stored accounts are cleared before adding
         */
        public LoginResponseHandler(final String email, final boolean keepAuth,
                final boolean clearAccounts) {

            this.keepSession = keepAuth;
            this.email = email;
            this.clearAccounts = clearAccounts;
        }

        @Override
        public final void parseResponse(final InputStream is)
                throws ServiceException {

            TestLog.debug("LoginServiceImpl",
                    "Parsing Login Service Response");

            // A response without an OAMAuthenticate object makes getJSONObject throw
            // JSONException, which ends in the generic credentials ServiceException below.
            final JSONObject completeJSON = readJson(is);

            try {
                final boolean clearListBeforeAdding = clearAccounts;
                final JSONObject jsonAuth = completeJSON
                        .getJSONObject("OAMAuthenticate");
                // Integer value returned from the service Positive - Login
                // should proceed Negative - Login should fail
                final int statusCode = getInt(jsonAuth, "StatusCode", 0);

                // The status code and isJCI are stored before the authentication checks, so they
                // are kept even when the login is rejected.
                PropertiesHelper.setIntProperty(
                        Cursors.Properties.Values.LOG_IN_STATUS_CODE, statusCode);

                final boolean isAuthenticated = getJsonBoolean(jsonAuth,
                        "isAuthenticated");
                final String message = getString(jsonAuth,
                        "Message", "");

                final String isJciStr = getString(jsonAuth,
                        "isJCI", "false");
                PropertiesHelper.setProperty(Cursors.Properties.Values.IS_JCI, isJciStr);

                checkInterrupted();
                // isAuthenticated is checked first, so an unauthenticated response with a negative
                // status raises OAMAuthenticationException rather than ServiceException.
                if (!isAuthenticated) {
                    throw new OAMAuthenticationException(statusCode, message);
                }

                // Non-Null-Status Code (Valid Http response) but request
                // was invalid
                if (statusCode < 0) {
                    // Message contains the text to be displayed to the customer
                    throw new ServiceException(statusCode,
                            message);
                }

                // Without an Accounts key nothing is stored, and the tables are not cleared even
                // when clearAccounts is true.
                if (jsonAuth.has("Accounts")) {
                    final JSONArray accountsJSON = jsonAuth
                            .getJSONArray("Accounts");

                    final int count = accountsJSON.length();

                    if (clearListBeforeAdding) {
                        // Remove the old data - delete accounts and supply address
                        TableQueryHelper.delete(Cursors.Account.uri);
                        TableQueryHelper.delete(Cursors.SupplyAddress.uri);
                    }

                    for (int i = 0; i < count; i++) {
                        checkInterrupted();
                        final JSONObject accountDetailJSON = accountsJSON
                                .getJSONObject(i);

                        // Save Account Data
                        ContentValues values = new ContentValues();
                        // The summary row holds timestamp, email, account_num, type label and
                        // reportType.
                        values.put("timestamp", System.currentTimeMillis());
                        values.put("email", email);
                        values.put("account_num", getString(accountDetailJSON,
                                "AccountNumber", ""));

                        final String accountType = getString(accountDetailJSON, "AccountType", "");

                        // The account type string maps through AccountType.fromName to a stored
                        // label; what an empty or unknown name yields depends on fromName.
                        values.put("type",
                                AccountType.fromName(accountType).getLabel());

                        values.put("reportType",
                                getString(accountDetailJSON, "ReportType", ""));

                        // The upsert is matched on the account-number columns and returns the row
                        // id, which becomes account_fk of the supply address written next.
                        int id = TableQueryHelper.upsert(Cursors.Account.uri,
                                values, Cursors.Account.summaryColumns,
                                ProviderColumns.AccountNumberColumns.columns);

                        // Save the Supply Address
                        values = new ContentValues();
                        values.put("account_fk",
                                Integer.valueOf(id));
                        values.put("timestamp", System.currentTimeMillis());

                        // SupplyAddress is required: if it is missing, JSONException stops the
                        // loop, and accounts already upserted in earlier iterations are not undone
                        // here.
                        final JSONObject supplyAddress = accountDetailJSON
                                .getJSONObject("SupplyAddress");
                        // Seven fields are joined in a fixed order with no separator: county,
                        // city, country, house name, house number, street, postcode. For example
                        // "Kent"+"Dover"+"UK"+""+"12"+"High St"+"CT16 1AA" gives
                        // "KentDoverUK12High StCT16 1AA", 28 characters long.
                        String address = "";

                        final String county = getString(supplyAddress, "Supply-County",
                                "");
                        values.put("county", getString(supplyAddress, "Supply-County", ""));
                        address += county;

                        final String city = getString(supplyAddress, "Supply-City", "");
                        values.put("city", getString(supplyAddress, "Supply-City", ""));
                        address += city;

                        final String country = getString(supplyAddress,
                                "Supply-Country", "");
                        values.put("country",
                                getString(supplyAddress, "Supply-Country", ""));
                        address += country;

                        final String houseName = getString(supplyAddress,
                                "Supply-HouseName", "");
                        values.put("house_name",
                                getString(supplyAddress, "Supply-HouseName", ""));
                        address += houseName;

                        final String houseNumber = getString(supplyAddress,
                                "Supply-HouseNumber", "");
                        values.put("house_num",
                                getString(supplyAddress, "Supply-HouseNumber", ""));
                        address += houseNumber;

                        final String street = getString(supplyAddress, "Supply-Street",
                                "");
                        values.put("street", getString(supplyAddress, "Supply-Street", ""));
                        address += street;

                        final String postCode = getString(supplyAddress,
                                "Supply-Postcode", "");
                        values.put("post_code",
                                getString(supplyAddress, "Supply-Postcode", ""));

                        address += postCode;

                        // Short addresses get the sub-building name appended
                        if (address.length() < 34)
                        {
                            String subBuilding = getString(supplyAddress,
                                    "Supply-SubBuildingName", "");

                            address = address + " " + subBuilding;
                        }

                        // Store the sub-building name separately
                        String subBuilding = getString(supplyAddress,
                                "Supply-SubBuildingName", "");
                        TestLog.debug("LoginServiceImpl", " SUB BUILDING TAG : " + getString(supplyAddress,
                                "Supply-SubBuildingName", ""));
                        values.put("sub_building_name",
                                        subBuilding);

                        values.put("address_combined",
                                address);

                        TestLog.debug("LoginServiceImpl", " Supply address combined : " + address);

                        // Save the Supply Address
                        TableQueryHelper.upsert(
                                Cursors.SupplyAddress.uri,
                                values, Cursors.SupplyAddress.columns,
                                ProviderColumns.AccountLinkColumns.columns);

                        // Update Account Table with extra details
                        values = new ContentValues();

                        checkInterrupted();
                        // Accounts without CustomerDetails get no second upsert, so their name and
                        // ucrn columns keep any earlier values.
                        if (accountDetailJSON.has("CustomerDetails")) {
                            final JSONObject customerDetailJSON = accountDetailJSON
                                    .getJSONObject("CustomerDetails");

                            values.put("email", email);
                            values.put("title",
                                    getString(customerDetailJSON, "Title", ""));

                            values.put("first_name",
                                    getString(customerDetailJSON, "FirstName", ""));

                            values.put("last_name",
                                    getString(customerDetailJSON, "LastName", ""));

                            values.put("ucrn",
                                    getString(customerDetailJSON, "Ucrn", ""));

                            // account_num is set again so this upsert matches the row written by
                            // the summary upsert through the account-number key columns.
                            values.put("account_num", getString(accountDetailJSON,
                                    "AccountNumber", ""));

                            // Upsert the account
                            TableQueryHelper.upsert(Cursors.Account.uri,
                                    values, Cursors.Account.listColumns,
                                    ProviderColumns.AccountNumberColumns.columns);
                        }
                    }
                }

            } catch (final JSONException e) {
                // The JSON error is logged, and a user-facing message replaces it without carrying
                // it as the cause.
                TestLog.error(
                        "LoginServiceImpl",
                        "Exception parsing Login Response",
                        e);
                throw new ServiceException("Sorry couldn't verify your credentials at the moment. Please try again later.");
            }
        }
    }
}
