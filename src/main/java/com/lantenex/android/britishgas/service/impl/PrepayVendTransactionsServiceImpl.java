/*
 * Fetches a smart card's vend history and stores each transaction as a row in the
 * PrepaySmartTopupHistory table. getVendTransactions builds the request URL from the card number,
 * decrypts the stored UAA access and refresh tokens through CryptoHelper, and sends a GET only
 * when a non-empty access token results; otherwise it returns null. The response parser reads the
 * card number from the static smartCardNumber field that getVendTransactions sets first, so that
 * assignment must stay ahead of sendRequest. Two static helpers split each transaction's timestamp
 * into a display date and a display time.
 */
package com.lantenex.android.britishgas.service.impl;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.prepay.topup.dto.VendTransactionsSessionDto;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.VendTransactionsService;
import com.lantenex.android.britishgas.testing.BackEndServer;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CryptoHelper;
import com.lantenex.android.britishgas.util.PreferencesHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import javax.crypto.SecretKey;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrepayVendTransactionsServiceImpl extends BaseServiceImpl implements
		VendTransactionsService {
	private SharedPreferences prefs;
	private CryptoHelper secureStore;
	private String accessToken, refreshToken;
	private BackEndServer backEndServer;
	private Context context;
    /**
     * Static, so it is shared by all instances; the parser uses it both to look up the account
     * number and to tag every stored row.
     */
    public static String smartCardNumber;

	public PrepayVendTransactionsServiceImpl(Application context) {
		super(context);
		this.context = context;

        backEndServer = BritishGasApplication.getInstance().getBackEndServer();

    }


    @Override
    public final VendTransactionsSessionDto getVendTransactions(String smartCardNumber, String smartCardId, String serviceTag)
            throws InterruptedException, ServiceException {

        prepareRequest();

        this.smartCardNumber = smartCardNumber;

        HashMap<String, String> params = new HashMap<>();


        URL url = null;
        try {
            // Production uses its fixed host; every other backend uses the CLOUD_SERVER_NEW1 base
            // URL rather than the selected server's, and the query asks for 24 months of history.
            String link = "";
            if (backEndServer == BackEndServer.PRODUCTION)
                link = "https://api.energy-service.example/v1/vend-transactions?card="+smartCardNumber+"&months=24";
            else
                link = BackEndServer.CLOUD_SERVER_NEW1.getBaseUrl() + "/v1/vend-transactions?card="+smartCardNumber+"&months=24";
            url = new URL(link);
        } catch (Exception e) {
            if (BritishGasApplication.isTesting())
                e.printStackTrace();
        }

        try {
            // uaa token, access token and refresh token are under
            // another shared preferences.
            prefs = PreferencesHelper.getInstance().getPreferences(context,
                    context.getString(R.string.uaa_token));
            secureStore = CryptoHelper.getInstance();
            // API 23 (M) and above keep each token under its own AES key alias with a stored IV
            // and decrypt with AES-GCM; older versions unwrap one AES key with an RSA private key
            // and decrypt both tokens with AES-ECB.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both aliases must exist before either token is decrypted on this path.
                if (secureStore.hasAlias("uaaAccess") && secureStore.hasAlias("uaaRefresh")) {
                    SecretKey keyAccess = secureStore.getOrCreateAesKey("uaaAccess");
                    String encryptedTxtAccess = prefs.getString(context.getString(R
                            .string.uaa_access_token), "");
                    accessToken = CryptoHelper.decryptAesGcm(keyAccess,
                            encryptedTxtAccess,
                            prefs.getString(context.getString(R.string.uaa_access_token_iv),
                                    ""));

                    SecretKey keyRefresh = secureStore.getOrCreateAesKey("uaaRefresh");
                    String encryptedTxtRefresh = prefs.getString(context.getString(R
                            .string.uaa_refresh_token), "");
                    refreshToken = CryptoHelper.decryptAesGcm(keyRefresh,
                            encryptedTxtRefresh,
                            prefs.getString(context.getString(R.string.uaa_refresh_token_iv),
                                    ""));
                }
            }
            else {
                if (secureStore.hasAlias("uaaRSAAccessRefresh")) {
                    // The same RSA-wrapped AES key, read from the uaa_random_aes preference, is
                    // unwrapped twice, once per token.
                    accessToken = CryptoHelper.decryptAesEcb(
                            CryptoHelper.decryptRsaToAesKey(
                                    secureStore.getPrivateKey("uaaRSAAccessRefresh"),
                                    prefs.getString(context.getString(R.string.uaa_random_aes), "")),
                            prefs.getString(context.getString(R.string.uaa_access_token), ""));
                    refreshToken = CryptoHelper.decryptAesEcb(
                            CryptoHelper.decryptRsaToAesKey(
                                    secureStore.getPrivateKey("uaaRSAAccessRefresh"),
                                    prefs.getString(context.getString(R.string.uaa_random_aes), "")),
                            prefs.getString(context.getString(R.string.uaa_refresh_token), ""));
                }
            }
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException | InvalidKeyException
                | BadPaddingException | KeyStoreException | IllegalBlockSizeException
                | CertificateException | IOException | UnrecoverableEntryException | InvalidParameterSpecException e) {
            // Crypto failures are not rethrown. The token fields are cleared, so no token from an
            // earlier call passes the accessToken check below.
            accessToken = null;
            refreshToken = null;
            if (BritishGasApplication.isTesting())
                e.printStackTrace();
        }
        // The token only gates the call here: a null or empty token means no request is sent and
        // the caller receives null rather than a session.
        if (accessToken != null && accessToken.length() > 0) {
            // The parser fills its session while sendRequest runs, so getSession is read straight
            // after.
            VendTransactionsResponseParser vendTransactionsResponseParser = new VendTransactionsResponseParser();
            sendRequest(url, params, "GET", vendTransactionsResponseParser,
                    serviceTag, false, true, smartCardId);
            return vendTransactionsResponseParser.getSession();
        } else {
            return null;
        }
    }

    @SuppressLint("SimpleDateFormat")
    private static String parseVendDate(String vendDate) {

        // Stays null if the string does not match the input pattern.
        String date = null;
        // first remove characters Z as it cannot be parsed.
        vendDate = vendDate.replaceAll("Z", "");
        // The input is read as UTC, while outputFormat has no time zone set and so formats in the
        // device's default zone; near midnight the shown date can differ from the UTC date. Text
        // after the seconds is ignored by DateFormat.parse(String).
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // No Locale is passed, so the month abbreviation follows the device's default locale.
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy");
        try {
            date = outputFormat.format(inputFormat.parse(vendDate));
        } catch (ParseException exc) {
        }
        return date;
    }

    @SuppressLint("SimpleDateFormat")
    private static String parseVendTime(String vendDate) {

        String date = null;

        // Unlike parseVendDate, the whole body is inside the try, so any exception, including one
        // from a null argument, gives null.
        try {
            // first remove characters Z as it cannot be parsed.
            vendDate = vendDate.replaceAll("Z", "");

            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Twelve-hour clock with an AM/PM marker in the device's zone: a UTC time of 14:30:00
            // on a device set to UTC with an English locale becomes 02:30 PM.
            SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a");
            Date dateTemp = inputFormat.parse(vendDate);
            date = outputFormat.format(dateTemp);
        } catch (Exception e) {

        }

        return date;
    }

	private final class VendTransactionsResponseParser extends ResponseHandler {

        /**
         * Null until parseResponse gets past readJson; from then on it holds a new object, even
         * when the reply had neither errors nor data.
         */
        private VendTransactionsSessionDto session;

        public final VendTransactionsSessionDto getSession() {
            return session;
        }

        @Override
        public final void parseResponse(InputStream in) throws ServiceException {
            JSONObject jsonObject = BaseServiceImpl.readJson(in);
            try {
                session = new VendTransactionsSessionDto();

                // Only the first error's detail is read; an empty errors array or an error without
                // detail throws JSONException, which becomes the ServiceException below. A detail
                // containing Not authorized marks the session timed out.
                if (jsonObject.has("errors")) {
                    JSONArray errors = jsonObject.getJSONArray("errors");
                    String detail =  errors.getJSONObject(0).getString("detail");
                    if(detail != null && detail.trim().contains("Not authorized")){
                        session.markTimedOut();
                    }
                }else if (jsonObject.has("data")) {

                    JSONArray responseArray = jsonObject.getJSONArray("data");

                    // The stored account number is parsed as an int; a non-numeric value throws
                    // NumberFormatException, which the JSONException catch does not handle.
                    int accounNo = Integer.parseInt(AccountHelper.getSmartCardAccountNumber(context,smartCardNumber));
                    AccountHelper.getAccountType(context,accounNo);

                    // Each array element becomes one row; the same card number and account are
                    // written into every row, and only fields under attributes are read.
                    if(responseArray.length() > 0) {

                        for (int index = 0; index < responseArray.length(); index++) {


                            ContentValues values = new ContentValues();

                            values.put("account_fk", accounNo);
                            values.put("smart_card_number", smartCardNumber);
                            JSONObject smartCardAccountObject = new JSONObject();

                            smartCardAccountObject = responseArray.getJSONObject(index);

                            JSONObject attributesObject = new JSONObject();
                            attributesObject = smartCardAccountObject.getJSONObject("attributes");

                            // The one date attribute feeds both columns: parseVendDate gives the
                            // day and parseVendTime the clock time, and either may be null if the
                            // value does not parse.
                            values.put("vend_date",
                                    parseVendDate(BaseServiceImpl.getString(attributesObject, "date", "")));
                            values.put("vend_time",
                                    parseVendTime(BaseServiceImpl.getString(attributesObject, "date", "")));

                            values.put("vend_amount",
                                    BaseServiceImpl.getString(attributesObject, "amount", ""));
                            values.put("vend_channel",
                                    BaseServiceImpl.getString(attributesObject, "channel", ""));
                            values.put("vend_code",
                                    BaseServiceImpl.getString(attributesObject, "vend-code", ""));


                            // Rows are inserted as they are read, so a JSONException on a later
                            // element leaves the earlier rows already stored.
                            TableQueryHelper.insert(Cursors.PrepaySmartTopupHistory.uri, values);
                            // Set to empty on every row and also in the else branch for an empty
                            // array, so any reply carrying data ends with an empty vend message.
                            session.setVendMessage("");

                        }
                    } else {
                        session.setVendMessage("");
                    }
                }


            } catch (JSONException e) {
                TestLog.error("Json Exception>", "JSON Exception", e);
                // Any JSON problem in the reply reaches the caller as a ServiceException with a
                // user-facing message.
                throw new ServiceException(
                        "Sorry we can't handle your query at the moment. Please try again later.");
            }

        }

	}

}
