/*
 * Obtains a card details session for top-up on a background thread, then reports the outcome on
 * the main thread to a CardDetailsCallback or in an error popup. doInBackground calls
 * fetchCardToken. That method first replaces the constructor's access token with one decrypted
 * from the uaa_token shared preferences, when the key-store aliases exist, and then calls
 * CardDetailsSvc. The session, or the exception that was caught, is parked in fields.
 * onPostExecute hands over to finishProgress, which reads those fields in a fixed order: generic
 * exception, then service exception, then the session's status code.
 */
package com.lantenex.android.britishgas.prepay.topup.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.helper.CardDetailsCallback;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.CardDetailsSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CryptoHelper;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.PreferencesHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Async task to get a card details session.
 */
public final class GetCardTokenAsyncTask extends ProgressDialogTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... parms) {
        return fetchCardToken();
    }

    /**
     * onPostExecute runs on the main thread, so popups and callback calls happen in finishProgress
     * rather than in the background step.
     */
    @Override
    protected void onPostExecute(final Void parms) {
        finishProgress(parms);
    }

    private CardDetailsSvc tokenSvc;

    private String accessToken;

    private Activity activity;

    private GetCardDetailsSessionDto cardDetails;

    /**
     * Set when the service call throws ServiceException; the catch blocks are exclusive, so at
     * most one of this and exception is non-null after a run.
     */
    private ServiceException serviceException;

    private Exception exception;

    private CardDetailsCallback callback;

    SharedPreferences preferences;

    String refreshToken;

    CryptoHelper cryptoHelper;

    public GetCardTokenAsyncTask(Context context, String loadingMessage, CardDetailsSvc tokenSvc, String accessToken,
            CardDetailsCallback callback) {
        super(context, loadingMessage);
        // The cast requires an Activity; any other Context throws ClassCastException here, before
        // the task can be executed.
        this.activity = (Activity) context;
        this.tokenSvc = tokenSvc;
        this.accessToken = accessToken;
        this.callback = callback;
    }

    private Void fetchCardToken() {
        try {
            try {
                preferences = PreferencesHelper.getInstance().getPreferences(activity,
                        activity.getString(R.string.uaa_token));
                cryptoHelper = CryptoHelper.getInstance();
                // On API 23 (Android M) and above, each token has its own key-store AES key and is
                // decrypted with AES-GCM, using the IV stored under its own preference key.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Both aliases must exist; if either is missing, accessToken keeps the value
                    // given to the constructor.
                    if (cryptoHelper.hasAlias("uaaAccess")
                            && cryptoHelper.hasAlias("uaaRefresh")) {
                        accessToken = CryptoHelper.decryptAesGcm(cryptoHelper.getOrCreateAesKey("uaaAccess"),
                                preferences.getString(activity.getString(R.string.uaa_access_token), ""),
                                preferences.getString(activity.getString(R.string.uaa_access_token_iv), ""));
                        refreshToken = CryptoHelper.decryptAesGcm(cryptoHelper.getOrCreateAesKey("uaaRefresh"),
                                preferences.getString(activity.getString(R.string.uaa_refresh_token), ""),
                                preferences.getString(activity.getString(R.string.uaa_refresh_token_iv), ""));
                    }
                } else {
                    // Below API 23, one RSA private key unwraps a random AES key saved in
                    // preferences, and that AES key decrypts both tokens in ECB mode, which takes
                    // no IV.
                    if (cryptoHelper.hasAlias("uaaRSAAccessRefresh")) {
                        accessToken = CryptoHelper.decryptAesEcb(
                                CryptoHelper.decryptRsaToAesKey(cryptoHelper.getPrivateKey("uaaRSAAccessRefresh"),
                                        preferences.getString(activity.getString(R.string.uaa_random_aes), "")),
                                preferences.getString(activity.getString(R.string.uaa_access_token), ""));
                        refreshToken = CryptoHelper.decryptAesEcb(
                                CryptoHelper.decryptRsaToAesKey(cryptoHelper.getPrivateKey("uaaRSAAccessRefresh"),
                                        preferences.getString(activity.getString(R.string.uaa_random_aes), "")),
                                preferences.getString(activity.getString(R.string.uaa_refresh_token), ""));
                    }
                }
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException
                    | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException
                    | KeyStoreException | IllegalBlockSizeException | CertificateException | IOException
                    | UnrecoverableEntryException | InvalidParameterSpecException e) {
                // A crypto failure only prints a trace when testing; execution falls through to
                // the service call with whichever accessToken was last assigned.
                if (BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
            }
            // Any failure here lands in serviceException or exception, and cardDetails is left
            // unassigned.
            cardDetails = tokenSvc.getCardDetailsSession(accessToken);

        } catch (ServiceException e) {
            serviceException = e;
        } catch (Exception e) {
            exception = e;
        }
        return null;
    }

    @Override
    protected void finishProgress(Void result) {
        try {
            super.finishProgress(result);
            String errorMessage = activity.getString(R.string.error_failed_to_get_card_details);

            // A generic exception is logged and the generic error popup is shown.
            if (exception != null) {
                TestLog.error("", "Get card details failed with Exception", exception);
                PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic),
                        activity, errorMessage, null, activity, false);
                return;
            } else if (serviceException != null) {
                TestLog.error("", "Get card details failed with Service Exception", serviceException);
                // An HTTP 401 error goes to callback.onFailure with no popup, leaving the reaction
                // to the caller; any other service error code shows the generic popup.
                if (serviceException.getErrorCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    callback.onFailure();
                    return;
                }
                PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic),
                        activity, errorMessage, null, activity, false);
                return;
            }

            if (callback != null) {
                if (cardDetails != null) {
                    // Status -9000 means failure; every other code, negative ones included,
                    // reaches onSuccess. A null session with no exception calls onCancel.
                    if (cardDetails.getStatusCode() == -9000) {
                        callback.onFailure();
                    } else
                        callback.onSuccess(cardDetails);
                } else
                    callback.onCancel();
            } else {
                // Without a callback the outcome is dropped; the exception is built only to print
                // a stack trace carrying the message.
                try {
                    throw new Exception(
                            "Activity or fragment should implement CardTokenAsynccallback to do functionality with getCardToken");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IllegalArgumentException ex) {
            // ignored
        } catch (Exception ex) {
            // ignored
        }
    }

}
