/*
 * Wraps the UAA endpoints for login, OAuth token issue and refresh, and session checks. Each
 * public method calls prepareRequest first, fills a parameter map, builds the URL from a path
 * through buildUrl, hands a fresh ResponseHandler subclass to sendRequest, and then reads a field
 * of that handler. The result therefore exists only if the handler parsed a response. The two
 * token handlers share one storage scheme in the preferences file named by R.string.uaa_token. On
 * Android M and later each token is encrypted with its own keystore AES key and stored with its
 * IV; older devices encrypt both tokens with one random AES key that is kept wrapped by an RSA key
 * pair.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.service.OAMAuthenticationException;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.UaaAuthenticateService;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CryptoHelper;
import com.lantenex.android.britishgas.util.PreferencesHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UaaAuthenticateServiceImpl extends BaseServiceImpl implements UaaAuthenticateService {

    private static final String TAG = "UaaAuthenticateServiceImpl";
    /**
     * The Application passed to the constructor, used by the inner handlers to resolve string
     * resources and open the token preferences.
     */
    private Context context;

    public UaaAuthenticateServiceImpl(Application app) {
        super(app);
        this.context = app;
    }

    /**
     * Posts the credentials to /uaa/authenticate and returns the AuthenticateHandler's result,
     * which stays null if no response reaches parseResponse; token is handed to sendRequest
     * unchanged.
     */
    @Override
    public final UaaAuthenticateService.UaaAuthenticateResult authenticate(
            String username, String password, String grantType, String token)
            throws InterruptedException, ServiceException {
        prepareRequest();

        String path = "/uaa/authenticate";
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("grant_type", grantType);

        // If building the URL throws, the exception is printed only under testing and url is still
        // null when it is passed to sendRequest; the other methods here follow the same pattern.
        URL url = null;
        try {
            url = new URL(buildUrl(path));
        } catch (Exception e) {

            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
        AuthenticateHandler handler = new AuthenticateHandler();
        sendRequest(url, params, "POST", handler, token, false, true);
        return handler.result;
    }

    /** Requests an OAuth token with the user's credentials and stores it encrypted.
     * */
    @Override
    public final void updateProfile(String username, String password, String grantType, String token)
            throws InterruptedException, ServiceException {
        prepareRequest();

        String path = "/uaa/oauth/token";
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("grant_type", grantType);

        URL url = null;
        try {
            url = new URL(buildUrl(path));
        } catch (Exception e) {

            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
        // TokenHandler exposes no result, so the only lasting effect of this call is the encrypted
        // tokens it writes to preferences.
        TokenHandler handler = new TokenHandler();
        sendRequest(url, params, "POST", handler, token, false, true);

    }

    /** Gets a new access token from the uaa service using a refresh token.
     *
     */
    @Override
    public final String getUserToken(String refreshToken, String grantType, String token)
            throws InterruptedException, ServiceException {
        prepareRequest();

        String path = "/uaa/oauth/token";
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", grantType);
        params.put("refresh_token", refreshToken);

        URL url = null;
        try {
            url = new URL(buildUrl(path));
        } catch (Exception e) {

            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
        // This handler writes the same preference entries as TokenHandler and also keeps the plain
        // access token for the caller.
        RefreshTokenHandler handler = new RefreshTokenHandler();
        sendRequest(url, params, "POST", handler, token, false, true);
        // Null when the response carried no access_token, because the field is only assigned
        // inside that branch.
        return handler.accessToken;
    }

    /**
     * Checks the session of the given token with the uaa service.
     *
     */
    @Override
    public final boolean isUserRegistered(String sessionToken)
            throws InterruptedException, ServiceException {
        prepareRequest();

        String path = "/uaa/userinfo";
        // No parameters are sent; the session is identified only by sessionToken, and the request
        // uses GET where the other calls use POST.
        HashMap<String, String> params = null;

        URL url = null;
        try {
            url = new URL(buildUrl(path));
        } catch (Exception e) {

            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
        SessionCheckHandler handler = new SessionCheckHandler();
        sendRequest(url, params, "GET", handler, sessionToken, false, false);
        // sessionValid starts true, so this returns true unless the handler saw an "errors" key;
        // an error that carries a message throws instead of returning.
        return handler.sessionValid;
    }

    /**
     * Turns the /uaa/authenticate JSON into a UaaAuthenticateResult, reading messages from
     * "errors" and profile fields from "data".
     */
    public final class AuthenticateHandler extends ResponseHandler {
        private UaaAuthenticateService.UaaAuthenticateResult result;

        public AuthenticateHandler() {
        }

        @Override
        final void parseResponse(InputStream responseStream) throws ServiceException {

            TestLog.debug(TAG, "Parsing UAA Authenticate Service Response");

            JSONObject json = readJson(responseStream);
            try {
                // The result is created before any key is checked, so a response with neither
                // "errors" nor "data" still yields an empty result rather than null.
                result = new UaaAuthenticateResult();

                if (json.has("errors")) {

                    JSONArray errors = json.getJSONArray("errors");
                    // Each error with a message overwrites the session token, so the last one
                    // wins: errors [{message:"a"},{message:"b"}] leaves "b".
                    for (int j = 0; j < errors.length(); j++) {
                        JSONObject errorObj = errors.getJSONObject(j);
                        if (errorObj.has("message")) {
                            String sessionToken = getString(errorObj, "message", "");
                            result.setSessionToken(sessionToken);
                        }

                    }
                }

                if (json.has("data")) {
                    // Each field is copied only when its key exists; an absent key leaves that
                    // setter uncalled.
                    JSONObject result1 = json.getJSONObject("data");
                    if (result1.has("title")) {
                        result.setUserName(getString(result1, "title", ""));
                    }
                    if (result1.has("firstName")) {
                        result.setFirstName(getString(result1, "firstName", ""));
                    }
                    if (result1.has("lastName")) {
                        result.setLastName(getString(result1, "lastName", ""));
                    }
                    if (result1.has("ucrn")) {
                        result.setEmail(getString(result1, "ucrn", ""));
                    }
                    if (result1.has("email")) {
                        result.setAccountNumber(getString(result1, "email", ""));
                    }

                }

            } catch (JSONException ex) {
                TestLog.error(TAG, "Exception parsing UAA Authenticate Response", ex);
                // The JSONException is only logged and is not attached as a cause; the caller sees
                // a fixed user-facing message.
                throw new ServiceException("Sorry couldn't verify your credentials at the moment. " +
                        "Please try again later.");
            }
        }
    }

    /**
     * Encrypts the tokens from an OAuth token response and writes them to preferences in a single
     * apply.
     */
    public final class TokenHandler extends ResponseHandler {

        @Override
        final void parseResponse(InputStream responseStream) throws ServiceException {

            TestLog.debug(TAG, "Parsing UAA Oauth Token Service Response");
            // Only one key set is filled, depending on the API level, and the later branches read
            // only the keys their own level set up.
            CryptoHelper instance = null;
            String encRandomKey = "";
            SecretKey acesskey = null;
            SecretKey refreshKey = null;
            PrivateKey privateKey = null;
            PublicKey publicKey = null;

            JSONObject json = readJson(responseStream);
            {
                try {
                    instance = CryptoHelper.getInstance();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Separate keystore aliases give the access and refresh tokens their own
                        // AES keys.
                        acesskey = instance.getOrCreateAesKey("uaaAccess");
                        refreshKey = instance.getOrCreateAesKey("uaaRefresh");

                    } else {
                           /* Below Android M an RSA key pair protects a random AES key instead */
                        publicKey = instance.getOrCreatePublicKey("uaaRSAAccessRefresh", context);
                        // Private key of the same pair, used to unwrap the random AES key.
                        privateKey = instance.getPrivateKey("uaaRSAAccessRefresh");
                    }
                    PreferencesHelper instance1 = PreferencesHelper.getInstance();
                    // The preferences file is named by a string resource, and every token handler
                    // here must use the same name to find the stored key and tokens.
                    SharedPreferences prefs = instance1.getPreferences(context, context.getString(R.string.uaa_token));
                    SharedPreferences.Editor edit = prefs.edit();

                    // A new random key is generated and wrapped when the response carries both
                    // tokens or no key is stored yet; otherwise the stored key is reused. The tokens
                    // below are encrypted with the key unwrapped from this value, so both must go
                    // out in the same apply().
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        encRandomKey = prefs.getString(context.getString(R.string.uaa_random_aes), "");
                        // For example, if a key is already stored and the response has only
                        // access_token, that key is reused, so a refresh token stored under it
                        // earlier still decrypts; a response with both tokens replaces the key and
                        // rewrites both tokens.
                        if (encRandomKey.isEmpty() || (json.has("access_token") && json.has("refresh_token"))) {
                            encRandomKey = CryptoHelper.encryptRsa(publicKey, CryptoHelper.generateRandomToken());
                            edit.putString(context.getString(R.string.uaa_random_aes), encRandomKey);
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (json.has("access_token")) {
                            String encAccessToken = instance.encryptAesGcm(acesskey,
                                    getString(json, "access_token", ""));
                            edit.putString(context.getString(R.string.uaa_access_token), encAccessToken);
                            // The IV is read from the helper straight after this encryption, so it
                            // is stored next to the ciphertext it belongs to; the refresh branch
                            // below does the same with its own key.
                            String token = instance.getIvBase64();
                            edit.putString(context.getString(R.string.uaa_access_token_iv), token);

                        }
                        // A token missing from the response leaves its earlier stored entry and IV
                        // untouched.
                        if (json.has("refresh_token")) {
                            String encRefreshToken = instance.encryptAesGcm(refreshKey,
                                    getString(json, "refresh_token", ""));
                            edit.putString(context.getString(R.string.uaa_refresh_token), encRefreshToken);
                            String token = instance.getIvBase64();
                            edit.putString(context.getString(R.string.uaa_refresh_token_iv), token);
                        }
                    } else {

                        if (json.has("access_token")) {
                            String accessToken = getString(json, "access_token", "");
                            edit.putString(context.getString(R.string.uaa_access_token),
                                    CryptoHelper.encryptAesEcb(CryptoHelper.decryptRsaToAesKey(privateKey, encRandomKey), accessToken));
                        }

                        if (json.has("refresh_token")) {
                            String refreshToken = getString(json, "refresh_token", "");
                            edit.putString(context.getString(R.string.uaa_refresh_token),
                                    CryptoHelper.encryptAesEcb(CryptoHelper.decryptRsaToAesKey(privateKey, encRandomKey), refreshToken));
                        }
                    }
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background; it is reached only if every key lookup and encryption above
                    // succeeded, so a failure leaves the stored values as they were.
                    edit.apply();
                } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | KeyStoreException | IllegalBlockSizeException | CertificateException | IOException | UnrecoverableEntryException e) {
                    // Crypto and keystore failures are printed and reported as a ServiceException,
                    // so the caller knows that nothing was stored.
                    e.printStackTrace();
                    throw new ServiceException("Sorry couldn't verify your credentials at the moment. " +
                            "Please try again later.");
                }
            }

        }
    }

    /**
     * Handles the refresh-token response: it stores tokens in the same way as TokenHandler and
     * keeps the plain access token for getUserToken.
     */
    public final class RefreshTokenHandler extends ResponseHandler {
        /**
         * Stays null unless the response contains access_token.
         */
        private String accessToken;

        @Override
        final void parseResponse(InputStream responseStream) throws ServiceException {
            TestLog.debug(TAG, "Parsing UAA Oauth Refresh Token Service Response");
            CryptoHelper instance = null;
            String encRandomKey = "";
            SecretKey acesskey = null;
            SecretKey refreshKey = null;
            PrivateKey privateKey = null;
            PublicKey publicKey = null;

            JSONObject json = readJson(responseStream);
            {
                try {
                    instance = CryptoHelper.getInstance();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        acesskey = instance.getOrCreateAesKey("uaaAccess");
                        refreshKey = instance.getOrCreateAesKey("uaaRefresh");
                    } else {
                           /* Below Android M an RSA key pair protects a random AES key instead */
                        publicKey = instance.getOrCreatePublicKey("uaaRSAAccessRefresh", context);
                        // Private key of the same pair, used to unwrap the random AES key.
                        privateKey = instance.getPrivateKey("uaaRSAAccessRefresh");
                    }

                    PreferencesHelper instance1 = PreferencesHelper.getInstance();
                    SharedPreferences prefs = instance1.getPreferences(context, context.getString(R.string.uaa_token));
                    SharedPreferences.Editor edit = prefs.edit();


                    // Key wrapping follows the same rule as in TokenHandler, so both handlers read
                    // and replace one shared wrapped key.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        encRandomKey = prefs.getString(context.getString(R.string.uaa_random_aes), "");
                        if (encRandomKey.isEmpty() || (json.has("access_token") && json.has("refresh_token"))) {
                            encRandomKey = CryptoHelper.encryptRsa(publicKey, CryptoHelper.generateRandomToken());
                            edit.putString(context.getString(R.string.uaa_random_aes), encRandomKey);
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        if (json.has("access_token")) {
                            // The plain token is captured before encryption, so it is still
                            // returned if the encryption after it throws.
                            accessToken = getString(json, "access_token", "");
                            String encAccessToken = instance.encryptAesGcm(acesskey,
                                    getString(json, "access_token", ""));
                            edit.putString(context.getString(R.string.uaa_access_token), encAccessToken);
                            String token = instance.getIvBase64();
                            edit.putString(context.getString(R.string.uaa_access_token_iv), token);
                        }
                        if (json.has("refresh_token")) {
                            String encRefreshToken = instance.encryptAesGcm(refreshKey,
                                    getString(json, "refresh_token", ""));
                            edit.putString(context.getString(R.string.uaa_refresh_token), encRefreshToken);
                            String token = instance.getIvBase64();
                            edit.putString(context.getString(R.string.uaa_refresh_token_iv), token);
                        }
                    } else {

                        if (json.has("access_token")) {
                            accessToken = getString(json, "access_token", "");
                            // The local named refreshToken holds the access_token value here, and
                            // it is stored under the access-token entry.
                            String refreshToken = getString(json, "access_token", "");
                            edit.putString(context.getString(R.string.uaa_access_token),
                                    CryptoHelper.encryptAesEcb(CryptoHelper.decryptRsaToAesKey(privateKey, encRandomKey), refreshToken));
                        }
                        if (json.has("refresh_token")) {
                            String refreshToken = getString(json, "refresh_token", "");
                            edit.putString(context.getString(R.string.uaa_refresh_token),
                                    CryptoHelper.encryptAesEcb(CryptoHelper.decryptRsaToAesKey(privateKey, encRandomKey), refreshToken));
                        }
                    }
                    edit.apply();
                } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | KeyStoreException | IllegalBlockSizeException | CertificateException | IOException | UnrecoverableEntryException e) {
                    // Failures are only printed under testing and are not rethrown, so apply is
                    // skipped and nothing is stored, yet getUserToken may still return an
                    // accessToken captured before the failure.
                    if (BritishGasApplication.isTesting()) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Reads /uaa/userinfo and reports whether the session is valid; an error response is either
     * returned as false or thrown as an exception.
     */
    public final class SessionCheckHandler extends ResponseHandler {
        /**
         * Defaults to true, so a response without "errors" counts as a valid session.
         */
        private boolean sessionValid = true;

        public SessionCheckHandler() {
        }

        @Override
        final void parseResponse(InputStream responseStream) throws ServiceException {
            TestLog.debug(TAG, "Parsing UAA Auth Session Check Service Response");

            JSONObject json = readJson(responseStream);
            try {

                if (json.has("errors")) {
                    // Cleared before the loop, so an empty errors array makes isUserRegistered
                    // return false without throwing.
                    sessionValid = false;
                    JSONArray errors = json.getJSONArray("errors");
                    for (int k = 0; k < errors.length(); k++) {
                        JSONObject errorObj = errors.getJSONObject(k);
                        if (errorObj.has("message")) {
                            String msg = getString(errorObj, "message", "");
                            // The first error that has a message is thrown with "false" as the
                            // second argument; later errors are not examined.
                            throw new OAMAuthenticationException(msg, "false");
                        }
                    }

                }

            } catch (JSONException ex) {
                TestLog.error(TAG, "Exception parsing UAA Auth Session Check Service Response", ex);
                // Malformed JSON in the errors array becomes a ServiceException with the fixed
                // message; the parse exception is logged but not chained.
                throw new ServiceException("Sorry couldn't verify your credentials at the moment. " +
                        "Please try again later.");
            }
        }
    }
}
