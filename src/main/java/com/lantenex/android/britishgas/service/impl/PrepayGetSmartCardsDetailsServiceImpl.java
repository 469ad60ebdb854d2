/*
 * Fetches the smart cards for a prepay account and stores each card's balance and last-update time
 * in the local smart prepay account table. getSmartCardDetails picks the endpoint from the
 * configured back-end server. It then restores the stored access and refresh tokens from shared
 * preferences by decrypting them with keystore keys: AES-GCM keys on API 23 and later, or an
 * RSA-wrapped AES key on older devices. The GET request is sent only when a non-empty access token
 * was recovered. The inner response handler parses the JSON body, marks the DTO as failed on a
 * "Not authorized" error, and upserts one row per card, with the balance timestamp split into a
 * date and a time by formatDate and formatTime.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.prepay.topup.dto.GetSmartCardDetailsDto;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.ProviderColumns;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.SmartCardService;
import com.lantenex.android.britishgas.testing.BackEndServer;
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
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will call the back end services to get Smart Card details from the Smart Card
 * service and store the details from the response.
 *
 */
public class PrepayGetSmartCardsDetailsServiceImpl extends BaseServiceImpl implements SmartCardService {

    /**
     * Preferences file named by the uaa_token string resource; it holds the encrypted tokens,
     * their IVs and, on older devices, the RSA-wrapped AES key.
     */
    private SharedPreferences prefs;
    /**
     * Decrypted access token; a non-empty value is the only thing that lets the request be sent.
     */
    private String accessToken;
    private String refreshToken;
    private CryptoHelper cryptoStore;

    /**
     * Captured once at construction, so a later change of back-end server does not change the URL
     * this instance builds.
     */
    private BackEndServer server;

    private Context context;

    /**
     * The application doubles as the Context for string resources, preferences and the account
     * lookup done inside the response handler.
     */
    public PrepayGetSmartCardsDetailsServiceImpl(Application application) {
        super(application);
        context = application;
        server = BritishGasApplication.getInstance().getBackEndServer();
    }


    /**
     * Returns the handler's parsed DTO, or null without any network call when no access token
     * could be recovered; parse errors propagate from the handler as ServiceException.
     */
    @Override
    public final GetSmartCardDetailsDto getSmartCardDetails(String smartCardNumber,String serviceUsed) throws InterruptedException,
            ServiceException {
        prepareRequest();
        // Smart Card Details API requires no parameters so just create an empty map
        HashMap<String, String> params = new HashMap<String, String>();

        // The Smart Card response handler will process the response and
        // return a Smart Card Account Details DTO
       
       
        URL dummyUrl = null;
        // A malformed URL is printed only in testing builds and leaves the URL null when it is
        // passed to sendRequest.
        try {
        	String spaceURL = "";
        	// Only PRODUCTION uses the fixed endpoint; every other server value goes to
        	// CLOUD_SERVER_NEW1's base URL with the same path.
        	if(server == BackEndServer.PRODUCTION){
        		
        		
        		spaceURL = "https://api.energy-provider.example/v1/smart-cards";
        		
        		
        	} else{
        		
        		spaceURL = BackEndServer.CLOUD_SERVER_NEW1.getUrl() + "/v1/smart-cards";
        		
        	}
        	dummyUrl = new URL(spaceURL);
        } catch (Exception e) {
        	
        	if (BritishGasApplication.isTesting()) {
        		
        		e.printStackTrace();
        		
        	}
        	
        	
        }

        try {
        	// Each stored value is looked up by a string-resource key, and a missing entry
        	// defaults to an empty string that is passed straight into decryption.
        	prefs = PreferencesHelper.getInstance().getPreferences(context,
        			context.getString(R.string.uaa_token));
 
        	cryptoStore = CryptoHelper.getInstance();
 
        	// Keystore-held AES keys need API 23, so older devices use an RSA keypair to unwrap a
        	// random AES key kept in preferences.
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) { // we have api level 23 for M devices
 
        		// Both aliases must exist; if either is missing, nothing is decrypted and the
        		// token fields keep whatever an earlier call left in them.
        		if(cryptoStore.hasAlias("uaaAccess")  && cryptoStore.hasAlias("uaaRefresh")) {
 
        			// Each token has its own GCM key alias and its own IV stored beside it in
        			// preferences.
        			accessToken = CryptoHelper.decryptAesGcm(
        					cryptoStore.getOrCreateAesKey("uaaAccess"), 
        					prefs.getString(context.getString(R.string.uaa_access_token), ""), 
        					prefs.getString(context.getString(R.string.uaa_access_token_iv), "")
        					);
        			refreshToken = CryptoHelper.decryptAesGcm(
        					cryptoStore.getOrCreateAesKey("uaaRefresh"), 
        					prefs.getString(context.getString(R.string.uaa_refresh_token), ""),
        					prefs.getString(context.getString(R.string.uaa_refresh_token_iv), "") 
        					);
        		}
 
 
        	} else { // we have pre-api 23  devices
        		// A single RSA alias covers both tokens: the same wrapped AES key is unwrapped
        		// twice, once for each token.
        		if(cryptoStore.hasAlias("uaaRSAAccessRefresh")) {
        			
        			accessToken = CryptoHelper.decryptAesEcb(
        					CryptoHelper.decryptRsaToAesKey(cryptoStore.getPrivateKey("uaaRSAAccessRefresh"),prefs.getString(context.getString(R.string.uaa_random_aes),"")),
        					prefs.getString(context.getString(R.string.uaa_access_token),"")
        					);
 
        			refreshToken = CryptoHelper.decryptAesEcb(
        					CryptoHelper.decryptRsaToAesKey(cryptoStore.getPrivateKey("uaaRSAAccessRefresh"),prefs.getString(context.getString(R.string.uaa_random_aes),"")),
        					prefs.getString(context.getString(R.string.uaa_refresh_token),"")
        					);
        		}
        	}
        } catch (NoSuchPaddingException | NoSuchAlgorithmException
        		| NoSuchProviderException
        		| InvalidAlgorithmParameterException | InvalidKeyException
        		| BadPaddingException | KeyStoreException
        		| IllegalBlockSizeException | CertificateException | IOException
        		| UnrecoverableEntryException | InvalidParameterSpecException e) {
 
        	// Any crypto or keystore failure is swallowed here. The token fields are cleared
        	// and execution continues to the token check.
        	accessToken = null;
        	refreshToken = null;
        	if (BritishGasApplication.isTesting()) {
        		e.printStackTrace();
        	}
        }
        if(accessToken != null && accessToken.length()>0){
            // A fresh handler for each call holds the parsed DTO, which is read back once
            // sendRequest returns.
            SmartCardResponseHandler responseHandler = new SmartCardResponseHandler();
            // The params map is empty; the card number travels only as sendRequest's last
            // argument.
            sendRequest(dummyUrl, params, "GET", responseHandler, serviceUsed,false, true,smartCardNumber);
            return responseHandler.getDetails();
        }
        return null;
    }

    /**
     * Holds the DTO built by parseDetails; getDetails returns null until parseResponse has run.
     */
    private final class SmartCardResponseHandler extends ResponseHandler {

        private GetSmartCardDetailsDto details;

        /**
         * Access the parsed DTO object
         * 
         * @return Smart Card account details DTO
         */
        public GetSmartCardDetailsDto getDetails() {
            return details;
        }

        /**
         * Parse the input stream into the Smart Card Details DTO object
         * 
         * @param response
         *            The response input stream
         * @throws ServiceException
         *             If non recoverable parsing problem is encountered
         */
        @Override
        public final void parseResponse(InputStream response) throws ServiceException {
            // parseDetails assigns details itself and also returns it, so this assignment stores
            // the same object again.
            details = parseDetails(readJson(response));
        }

        /**
         * Builds a new DTO each time and checks "errors" before "data". Every card record is
         * upserted as a side effect, while the DTO itself only receives a failure mark or an empty
         * meter serial.
         */
        private GetSmartCardDetailsDto parseDetails(JSONObject response) throws ServiceException {

            details = new GetSmartCardDetailsDto();
            JSONArray mResponseArray ;
            int count;
            try {

                // Only the first error object is examined; any further entries are ignored.
                if (response.has("errors")) {

                    JSONArray errorsObj = response.getJSONArray("errors");

                    // An empty "errors" array has no detail to examine, and "data" is still read.
                    final JSONObject jsonObj = errorsObj.optJSONObject(0);

                    // getString throws JSONException if the first error has no "detail", and that
                    // exception becomes the ServiceException below.
                    final String error = jsonObj != null ? jsonObj.getString("detail") : null;
                    //if there is an "Not authorized".
                    if (error != null && error.trim().contains("Not authorized")) {
                        // Marking failure does not stop processing: any "data" array in the same
                        // response is still stored.
                        details.markFailure();
                    }
                }
                if (response.has("data")) {

                    mResponseArray = response.getJSONArray("data");
                    count= mResponseArray.length();
                    // An empty array only sets an empty meter serial, and no rows are written.
                    if (mResponseArray != null && count > 0) {
                        for (int i = 0; i < mResponseArray.length(); ++i) {

                            JSONObject rec = new JSONObject();
                            // Each record must have an "attributes" object, or getJSONObject
                            // throws and the parse fails after the earlier cards have already been
                            // stored.
                            rec = mResponseArray.getJSONObject(i);

                            JSONObject smartCardDetails = new JSONObject();
                            smartCardDetails = rec.getJSONObject("attributes");


                            ContentValues contentValuesPrepayAccountDetails = new ContentValues();
                            // A missing card number falls back to "", which is still written and
                            // used for the account lookup.
                            String smartCardSerialNumber = BaseServiceImpl.getString(smartCardDetails,"smart-card-number","");

                            contentValuesPrepayAccountDetails.put("smart_card_number",smartCardSerialNumber);
                            // The foreign key comes from the account matching this card number; if
                            // that text is not numeric, Integer.parseInt throws
                            // NumberFormatException, which is not a JSONException and so escapes
                            // the catch below.
                            contentValuesPrepayAccountDetails.put("account_fk",Integer.parseInt(AccountHelper.getSmartCardAccountNumber(context, smartCardSerialNumber)));
                            contentValuesPrepayAccountDetails.put("timestamp_balance_amount",BaseServiceImpl.getDouble(smartCardDetails,"balance"));

                            // A missing or null "balance-updated-on" key stores "null" for the
                            // time and date.
                            if (!smartCardDetails.isNull("balance-updated-on")) {
                                contentValuesPrepayAccountDetails.put("timestamp_balance_time", formatTime(BaseServiceImpl.getString(smartCardDetails,"balance-updated-on","")));
                                contentValuesPrepayAccountDetails.put("timestamp_balance_date", formatDate(BaseServiceImpl.getString(smartCardDetails,"balance-updated-on","")));
                            } else {
                                contentValuesPrepayAccountDetails.put("timestamp_balance_time","null");
                                contentValuesPrepayAccountDetails.put("timestamp_balance_date","null");
                            }

                            // Each row is written inside the loop rather than batched, so every
                            // card is stored before the next one is parsed.
                            TableQueryHelper.upsert(Cursors.SmartPrePayAccountDetails.uri, contentValuesPrepayAccountDetails, Cursors.SmartPrePayAccountDetails.columns, ProviderColumns.AccountRefColumns.columns);

                            // The meter serial is reset to empty for each card; the DTO carries no
                            // per-card values.
                            details.setMeterSerial("");

                        }

                    } else {
                        details.setMeterSerial("");
                    }

                }



            } catch (JSONException e) {

                // JSON errors are printed and reported to the caller as a ServiceException. The
                // DTO's failure mark (-9000) is left for "Not authorized", which callers answer
                // with a token refresh.
                e.printStackTrace();
                throw new ServiceException("Sorry couldn't retrieve your smart card details at the moment. Please try again later.");
            }

            return details ;

        }

    }

    /**
     * Parses a UTC timestamp and returns it as day, abbreviated month and year in the device's
     * default zone and locale, or null if it cannot be parsed. Text after the seconds, such as
     * fractional seconds, is ignored because DateFormat.parse need not consume the whole string.
     */
    private static String formatDate(String mDisplayedDate) {

        String mDate = mDisplayedDate;
        try {


            // Z cannot be parsed by the pattern, so it is removed and the time is read as UTC.
            mDate = mDate.replaceAll("Z","");
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // No zone is set on the output, so near midnight the stored date can differ from the
            // UTC date.
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy");
            mDisplayedDate = outputFormat.format(inputFormat.parse(mDate));

        } catch (ParseException parseException) {
            // Only ParseException is caught here, while formatTime catches every Exception.
            mDisplayedDate = null;
        }
        return mDisplayedDate;
    }

    /**
     * Same parsing as formatDate, but the output is a 12-hour time. For input ending "T14:05:00Z",
     * the Z is stripped, 14:05 is read as UTC, and "02:05 PM" results when the device zone is UTC
     * and the locale is English; other zones shift the hour.
     */
    private static String formatTime(String mDisplayedDate) {

        String mDate = mDisplayedDate;

        try {

            mDate = mDate.replaceAll("Z","");

            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // hh is the 12-hour clock, so the "a" marker is what tells morning from afternoon.
            SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a");

            mDisplayedDate = outputFormat.format(inputFormat.parse(mDate));

        } catch (Exception parseException) {
            mDisplayedDate = null;
        }
        return mDisplayedDate;
    }


}
