/*
 * Calls three registration endpoints: forgotten email, forgotten password and one-time password
 * reset. Each public method builds its URL, fills a map of version and channel fields plus the
 * user's input, sends a POST with a private handler, and returns whatever result that handler
 * parsed. A ServiceException from sending is rethrown with a method-specific string resource as
 * its message and the original as its cause. Each handler reads one named JSON object, turns its
 * StatusCode into a status through the status enum's fromCode with UNKNOWN's code as fallback, and
 * copies the message. The forgotten-email handler also copies the masked email address.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.UserCredentialsService;
import com.lantenex.android.britishgas.svc.UserCredentialsSvc;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the User Credentials service - for getting email, resetting password etc
 */
public class UserCredentialsServiceImpl extends BaseServiceImpl implements UserCredentialsService {

    public UserCredentialsServiceImpl(Application app) {
        super(app);
    }

    @Override
    public UserCredentialsSvc.ForgottenEmailResult forgottenEmail(String accountNumber, String title,
                                             String firstName, String lastName)
            throws ServiceException, Exception {
        String path = "/mobile/iphone/Registration/ForgotEmail";
        URL url = null;
        HashMap<String, String> params = new HashMap<String, String>();

        // If building the URL throws, the exception is printed only under testing and url stays
        // null when it reaches sendRequest.
        try {
            url = new URL(buildUrl(path));
        } catch (Exception e) {

            if(BritishGasApplication.isTesting()){
                e.printStackTrace();
            }
        }

        // deviceVersion is filled with the same client version value as clientVersion, and the
        // iOSVersion key carries the Android release string.
        params.put("clientVersion", getClientVersion());
        params.put("channel", getChannel());
        params.put("deviceVersion", getClientVersion());
        params.put("iOSVersion", Build.VERSION.RELEASE);
        addParam(params, "title", title);
        addParam(params, "firstName", firstName);
        addParam(params, "surName", lastName);
        addParam(params, "accountNumber", accountNumber);

        ForgottenEmailHandler handler = new ForgottenEmailHandler();
        try {
            // The third argument is a fixed label for this request, not a user token.
            sendRequest(url, params, "POST", handler, "forgotten_email", false, false);
        } catch (ServiceException e) {
            // The original failure is kept as the cause, while the message comes from the
            // forgotten-email error resource.
            throw new ServiceException(getContext().getString(
                    R.string.credentials_forgotten_email_error), e);
        }
        // Null if sendRequest never calls parseResponse, because the handler only creates its
        // result while parsing.
        return handler.getResult();
    }

    @Override
    public UserCredentialsSvc.ForgottenPasswordResult forgottenPassword(String emailAddress)
            throws ServiceException, Exception {
        URL url = null;
        HashMap<String, String> params = new HashMap<String, String>();

        String path = "/mobile/iphone/Registration/ForgotPassword";

        try {
            url = new URL(buildUrl(path));
        } catch (Exception e) {

            if(BritishGasApplication.isTesting()){
                e.printStackTrace();
            }
        }

        params.put("clientVersion", getClientVersion());
        params.put("channel", getChannel());
        params.put("deviceVersion", getClientVersion());
        params.put("iOSVersion", Build.VERSION.RELEASE);
        addParam(params, "emailAddress", emailAddress);

        ForgottenPasswordHandler handler = new ForgottenPasswordHandler();

        try {
            // A failure here is rewrapped with the reset-password error resource, matching the
            // message its handler uses for bad JSON.
            sendRequest(url, params, "POST", handler, "forgotten_pw", false, false);
        } catch (ServiceException e) {
            throw new ServiceException(getContext().getString(
                    R.string.credentials_reset_pw_general_error), e);
        }

        return handler.getResult();
    }

    @Override
    public final UserCredentialsSvc.OneTimePasswordResult getOneTimePassword(String emailAddress,
                                                 String password)
            throws ServiceException, Exception {
        URL url = null;
        HashMap<String, String> params = new HashMap<String, String>();

        String path = "/mobile/iphone/Registration/OneTimePasswordReset";

        try {
            url = new URL(buildUrl(path));
        } catch (Exception e) {

            if(BritishGasApplication.isTesting()){
                e.printStackTrace();
            }
        }

        params.put("clientVersion", getClientVersion());
        params.put("channel", getChannel());
        params.put("deviceVersion", getClientVersion());
        params.put("iOSVersion", Build.VERSION.RELEASE);
        addParam(params, "emailAddress", emailAddress);
        // The password is sent as a plain form parameter next to the email address.
        addParam(params, "password", password);

        OneTimePasswordHandler handler = new OneTimePasswordHandler();
        try{
            sendRequest(url, params, "POST", handler, "one_time_pw", false, false);
        } catch (ServiceException e) {
            // A send failure here uses the generic web-service message, while a JSON failure
            // inside the handler uses the one-time-password resource.
            throw new ServiceException(getContext().getString(
                    R.string.base_webservice_generic_failure), e);
        }

        return handler.getResult();
    }

    /**
     * Parses the ForgotEmail response into a ForgottenEmailResult.
     */
    private final class ForgottenEmailHandler extends ResponseHandler {

        private UserCredentialsSvc.ForgottenEmailResult result;

        private ForgottenEmailHandler() {
        }

        public final UserCredentialsSvc.ForgottenEmailResult getResult() {
            return result;
        }

        @Override
        public final void parseResponse(InputStream responseStream)
                throws ServiceException {
            JSONObject json = readJson(responseStream);
            // parseResult already stores the new result in the field, so this assignment stores
            // the same object again.
            result = parseResult(json);
        }

        private UserCredentialsSvc.ForgottenEmailResult parseResult(JSONObject json)
                throws ServiceException {
            result = new UserCredentialsSvc.ForgottenEmailResult();
            // If the "ForgottenEmail" object is missing, an empty result is returned with no
            // status, message or email set.
            if (json.has("ForgottenEmail")) {
                try {
                    JSONObject forgottenEmail
                            = json.getJSONObject("ForgottenEmail");
                    // UNKNOWN's code is the fallback for a missing StatusCode, so fromCode
                    // receives a defined value in that case.
                    int statusCode = getInt(
                            forgottenEmail, "StatusCode",
                            UserCredentialsSvc.ForgottenEmailResult.ForgottenEmailStatus.UNKNOWN
                                    .getCode());
                    result.setStatus(UserCredentialsSvc.ForgottenEmailResult.ForgottenEmailStatus
                            .fromCode(statusCode));
                    result.setMessage(getString(forgottenEmail, "Message", ""));
                    result.setMaskedEmail(getString(
                            forgottenEmail, "EmailAddress", ""));
                } catch (JSONException ex) {
                    TestLog.error("UserCredentialsServiceImpl",
                            "JSON Exception in forgotten email "
                                    + "credential response", ex);

                    // The message resource is resolved through the outer service's context, and
                    // the JSONException is kept as the cause.
                    throw new ServiceException(UserCredentialsServiceImpl.this.getContext().getString(
                            R.string.credentials_forgotten_email_error), ex);
                }
            }
            return result;
        }
    }

    /**
     * Parses the ForgotPassword response into a ForgottenPasswordResult; unlike the email handler,
     * it reads only a status and a message.
     */
    private final class ForgottenPasswordHandler extends ResponseHandler {

        private UserCredentialsSvc.ForgottenPasswordResult result;

        private ForgottenPasswordHandler() {
        }

        public final UserCredentialsSvc.ForgottenPasswordResult getResult() {
            return result;
        }

        @Override
        public final void parseResponse(InputStream responseStream)
                throws ServiceException {
            JSONObject json = readJson(responseStream);
            result = parseResult(json);
        }

        private UserCredentialsSvc.ForgottenPasswordResult parseResult(JSONObject json)
                throws ServiceException {
            result = new UserCredentialsSvc.ForgottenPasswordResult();
            // A response without "ForgottenPassword" yields an empty result and no exception.
            if (json.has("ForgottenPassword")) {
                try {
                    // The local named forgottenEmail holds the "ForgottenPassword" object.
                    JSONObject forgottenEmail
                            = json.getJSONObject("ForgottenPassword");
                    int statusCode = getInt(
                            forgottenEmail, "StatusCode",
                            UserCredentialsSvc.ForgottenPasswordResult.ForgottenPasswordStatus.UNKNOWN
                                    .getCode());
                    result.setStatus(UserCredentialsSvc.ForgottenPasswordResult.ForgottenPasswordStatus
                            .fromCode(statusCode));
                    result.setMessage(getString(forgottenEmail, "Message", ""));
                } catch (JSONException ex) {
                    TestLog.error("UserCredentialsServiceImpl",
                            "JSON Exception in forgotten password response", ex);

                    throw new ServiceException(UserCredentialsServiceImpl.this.getContext().getString(
                            R.string.credentials_reset_pw_general_error), ex);
                }
            }
            return result;
        }

    }


    /**
     * Parses the OneTimePasswordReset response into a OneTimePasswordResult.
     */
    private final class OneTimePasswordHandler extends ResponseHandler {

        private UserCredentialsSvc.OneTimePasswordResult result;

        private OneTimePasswordHandler() {
        }

        public final UserCredentialsSvc.OneTimePasswordResult getResult() {
            return result;
        }

        @Override
        public final void parseResponse(InputStream responseStream)
                throws ServiceException {
            JSONObject json = readJson(responseStream);
            result = parseResult(json);
        }

        /**
         * @param json The returned json response
         * @return The status of the OTP request
         * @throws ServiceException If any JSON parsing issues
         */
        private UserCredentialsSvc.OneTimePasswordResult parseResult(JSONObject json)
                throws ServiceException {
            result = new UserCredentialsSvc.OneTimePasswordResult();
            // Without a "ResetOneTimePassword" key, the returned result has no status or message
            // set.
            if (json.has("ResetOneTimePassword")) {
                try {
                    JSONObject resetOTP
                            = json.getJSONObject("ResetOneTimePassword");
                    // A missing StatusCode falls back to UNKNOWN's code before fromCode maps it to
                    // a status.
                    int statusCode = getInt(
                            resetOTP, "StatusCode",
                            UserCredentialsSvc.OneTimePasswordResult.OneTimePasswordStatus.UNKNOWN
                                    .getCode());
                    result.setStatus(UserCredentialsSvc.OneTimePasswordResult.OneTimePasswordStatus
                            .fromCode(statusCode));
                    result.setMessage(getString(resetOTP, "Message", ""));
                } catch (JSONException ex) {
                    TestLog.error("UserCredentialsServiceImpl",
                            "JSON Exception in onetime password response", ex);

                    throw new ServiceException(UserCredentialsServiceImpl.this.getContext().getString(
                            R.string.credentials_one_time_pw_error), ex);
                }
            }
            return result;
        }
    }
}
