/*
 * Sends the payment-success patch for a prepay top-up order on a background thread, then routes
 * the outcome on the UI thread. A response carrying vend code, vend status and status opens the
 * payment result screen, other failures show a popup, and a 401 or an error-flagged response
 * starts a token refresh. The refresh binds the OAuth refresh service, and its ServiceConnection
 * starts the inner retry task, which requests a new access token, unbinds and runs a fresh patch
 * task with the same payment details. The outer task, connection and inner task share accessToken,
 * refreshToken, bound and refreshTask.
 */
package com.lantenex.android.britishgas.prepay.topup.async;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.prepay.topup.PrepayMakePaymentResultActivity;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc;
import com.lantenex.android.britishgas.svc.TokenSvc;
import com.lantenex.android.britishgas.svc.impl.UAAOauthRefreshTokenSvcImpl;
import com.lantenex.android.britishgas.util.CryptoHelper;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.PreferencesHelper;

import java.io.IOException;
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
 * Each instance runs one patch request; a retry always builds a new instance rather than
 * re-executing this one.
 */
public final class PrepayPaymentSuccessPatchTask extends ProgressDialogTask {

    Activity activity;
    String paymentReferenceId;
    String orderKey;
    String mac;
    String refreshToken;
    String accessToken;
    private String accountNumber;
    private String meterPointNumber;
    private String paymentStatus;
    PaymentOrdersSuccessPatchSvc patchService;
    /**
     * Taken from patchResponse.hasError(); true sends finishProgress into the token-refresh branch
     * rather than to a popup.
     */
    boolean paymentFailed;
    /**
     * Set when patchPaymentOrder throws ServiceException; its error code then picks the refresh
     * (401) or the popup.
     */
    private ServiceException serviceError;
    /**
     * Holds any other exception from the patch call, and always leads to the popup.
     */
    private Exception unexpectedError;
    private PaymentOrdersSuccessPatchSvc.PaymentOrdersSuccessPatchResponse patchResponse;
    private TokenSvc tokenService;
    /**
     * Result of the last bindService call; unbindTokenService only unbinds while it is true, and
     * onServiceConnected only starts a refresh while it is true.
     */
    private boolean bound;
    String fuelType;
    int accountId;
    String topupAmount;
    String vendCode;
    String vendStatus;
    /**
     * Copied from the response's status, not its vend status, and sent to the result screen under
     * the "status" key.
     */
    String vendStatusText;
    SharedPreferences prefs;
    CryptoHelper cryptoHelper;

    /**
     * Last refresh task started by the connection; a new one starts only when this is null,
     * cancelled or finished, so repeated connections do not run two refreshes at once.
     */
    RefreshTokenRetryPatchTask refreshTask;

    /**
     * The accessToken argument lasts only until loadTokens runs at the end: whenever the keystore
     * aliases exist and decryption does not throw, the stored token replaces it.
     */
    public PrepayPaymentSuccessPatchTask(Activity activity, String accessToken, String progressMessage, String paymentStatus, String accountNumber, String paymentReferenceId, String orderKey, String mac,
                                         PaymentOrdersSuccessPatchSvc patchService, String fuelType, int accountId, String meterPointNumber) {
        super(activity, progressMessage);
        this.activity = activity;
        this.accountNumber = accountNumber;
        this.meterPointNumber = meterPointNumber;
        this.paymentStatus = paymentStatus;
        this.patchService = patchService;
        this.orderKey = orderKey;
        this.mac = mac;
        this.paymentReferenceId = paymentReferenceId;
        this.fuelType = fuelType;
        this.accountId = accountId;
        this.accessToken = accessToken;
        loadTokens();
    }

    @Override
    protected Object doInBackground(Object[] request) {
        return requestPatch();
    }

    private Void requestPatch() {
        try {

            // Runs on the background thread; the response is kept in a field because
            // finishProgress reads it later on the UI thread.
            patchResponse = patchService.patchPaymentOrder(accessToken, paymentReferenceId, orderKey, mac, paymentStatus, accountNumber, meterPointNumber);

            // If the service returns null, hasError throws NullPointerException, which the generic
            // catch below records as unexpectedError.
            paymentFailed = patchResponse.hasError();

        } catch (ServiceException e) {
            // The more specific ServiceException catch comes first, so only its error code can
            // later trigger the 401 refresh.
            serviceError = e;
            e.printStackTrace();
        } catch (Exception e) {
            unexpectedError = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // doInBackground always returns null, so the cast to Void cannot fail.
        finishProgress((Void) result);
    }

    @Override
    protected void finishProgress(Void result) {
        super.finishProgress(result);

        final String errorMessage = activity.getString(R.string.error_failed_to_get_card_details);

        // Checks run in a fixed order: an unexpected exception wins over a service error, which
        // wins over the response's error flag; only one branch acts.
        if (this.unexpectedError != null) {
            PopupDialogs.showPopupWithIntent(this.activity.getString(R.string.info_message_dialog_title), this.activity, this.activity.getString(R.string.worldpay_down_message), null, this.activity, false);
        } else if (this.serviceError != null) {
            // A 401 refreshes the token; other service error codes show a popup.
            if (serviceError.getErrorCode() == 401) {
                final android.content.Intent intent = new android.content.Intent(activity, UAAOauthRefreshTokenSvcImpl.class);
                intent.setAction("com.lantenex.android.britishgas.svc.UAAOauthRefreshTokenSvc");
                // Binding is asynchronous; the refresh itself starts in
                // connection.onServiceConnected, and the return keeps the generic popup below from
                // also showing.
                bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                return;
            }
            PopupDialogs.showPopupWithIntent(this.activity.getString(R.string.info_message_dialog_title), this.activity, this.activity.getString(R.string.worldpay_down_message), null, this.activity, false);

        } else if (paymentFailed != true) {
            if (patchResponse != null) {
                // Null or empty strings leave a field unchanged. For example, an empty vend code
                // keeps vendCode null, so the check below shows the popup instead of the result
                // screen. A missing amount only leaves topupAmount null in the bundle.
                if (this.patchResponse != null && patchResponse.getAmount() != null && patchResponse.getAmount().length() > 0) {
                    this.topupAmount = patchResponse.getAmount();
                }
                if (this.patchResponse != null && patchResponse.getVendCode() != null && patchResponse.getVendCode().length() > 0) {
                    vendCode = patchResponse.getVendCode();
                }
                if (this.patchResponse != null && patchResponse.getVendStatus() != null && patchResponse.getVendStatus().length() > 0) {
                    vendStatus = patchResponse.getVendStatus();
                }
                if (this.patchResponse != null && patchResponse.getStatus() != null && patchResponse.getStatus().length() > 0) {
                    vendStatusText = patchResponse.getStatus();
                }

                // The result screen needs all three vend values; if any is missing, a popup is
                // shown instead.
                if (vendStatusText != null && vendStatus != null && vendCode != null) {

                    final Intent intent = new Intent(this.activity, PrepayMakePaymentResultActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putInt("account.id", accountId);
                    bundle.putString("topupAmount", topupAmount);
                    bundle.putString("vendCode", vendCode);
                    bundle.putString("vendStatus", vendStatus);
                    bundle.putString("status", vendStatusText);
                    bundle.putString("fuelType", fuelType);
                    intent.putExtras(bundle);
                    // CLEAR_TOP removes activities above an existing result screen in the task,
                    // and finish() below removes the calling activity from the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 2 is the same one the top-up task uses when it opens the
                    // WorldPay and result screens.
                    activity.startActivityForResult(intent, 2);
                    activity.finish();
                } else {
                    PopupDialogs.showPopupWithIntent(this.activity.getString(R.string.info_message_dialog_title), this.activity, this.activity.getString(R.string.worldpay_down_message), null, activity, false);
                }

            } else {
                PopupDialogs.showPopupWithIntent(this.activity.getString(R.string.info_message_dialog_title), this.activity, this.activity.getString(R.string.worldpay_down_message), null, activity, false);

            }
            return;
        } else {
            // Refresh access token
            final Intent intent = new Intent(activity, UAAOauthRefreshTokenSvcImpl.class);
            intent.setAction("com.lantenex.android.britishgas.svc.UAAOauthRefreshTokenSvc");
            // Same binding as the 401 path: an error-flagged response is treated like an expired
            // token, and the retry re-sends the whole patch.
            bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Decrypts stored tokens into accessToken and refreshToken; when the required aliases are
     * missing, both fields keep their earlier values. On API 23 and up, each token has its own
     * AES-GCM key and IV; below that, an RSA private key unwraps a stored AES key that decrypts
     * both tokens with AES-ECB.
     */
    private void loadTokens() {
        try {
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
            this.prefs = preferencesHelper.getPreferences(activity, activity.getString(R.string.uaa_token));

            cryptoHelper = CryptoHelper.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (cryptoHelper.hasAlias("uaaAccess") && cryptoHelper.hasAlias("uaaRefresh")) {
                    // The access token is decrypted before the refresh token, so if the second
                    // decryption throws, accessToken is already replaced while refreshToken keeps
                    // its old value.
                    this.accessToken = cryptoHelper.decryptAesGcm(cryptoHelper.getOrCreateAesKey("uaaAccess"), prefs.getString(activity.getString(R.string.uaa_access_token), ""), prefs.getString(activity.getString(R.string.uaa_access_token_iv), ""));
                    this.refreshToken = cryptoHelper.decryptAesGcm(cryptoHelper.getOrCreateAesKey("uaaRefresh"), prefs.getString(activity.getString(R.string.uaa_refresh_token), ""), prefs.getString(activity.getString(R.string.uaa_refresh_token_iv), ""));
                }

            } else {
                if (cryptoHelper.hasAlias("uaaRSAAccessRefresh")) {
                    // The wrapped AES key is unwrapped once per token; both calls read the same
                    // alias and preference.
                    this.accessToken = cryptoHelper.decryptAesEcb(cryptoHelper.decryptRsaToAesKey(cryptoHelper.getPrivateKey("uaaRSAAccessRefresh"), prefs.getString(activity.getString(R.string.uaa_random_aes), "")), prefs.getString(activity.getString(R.string.uaa_access_token), ""));
                    this.refreshToken = cryptoHelper.decryptAesEcb(cryptoHelper.decryptRsaToAesKey(cryptoHelper.getPrivateKey("uaaRSAAccessRefresh"), prefs.getString(activity.getString(R.string.uaa_random_aes), "")), prefs.getString(activity.getString(R.string.uaa_refresh_token), ""));

                }
            }
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | KeyStoreException | IllegalBlockSizeException | CertificateException | IOException | UnrecoverableEntryException | InvalidParameterSpecException e) {

            // Crypto failures are swallowed, with a stack trace only when the application reports
            // testing, so callers cannot tell a failed load from absent tokens.
            if(BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calling this twice unbinds once, because bound is cleared after the first unbind.
     */
    private void unbindTokenService() {
        if (bound) {
            activity.unbindService(connection);
            bound = false;
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName component, IBinder binder) {
            tokenService = ((TokenSvc) binder);
            // A cancelled or finished refreshTask allows a new refresh, while a pending or running
            // one blocks a second.
            if (bound && connection != null && (refreshTask == null || refreshTask.isCancelled() || refreshTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                if (refreshToken != null) {
                    // Reloads stored tokens first; the retry task's constructor then loads them
                    // again into the same fields.
                    loadTokens();
                    refreshTask = new RefreshTokenRetryPatchTask(activity, "Loading...", "refresh_token");
                    refreshTask.execute();
                } else {
                    // With no refresh token, no retry task will unbind later, so the binding is
                    // released here before the ineligible popup.
                    unbindTokenService();
                    PopupDialogs.showPopupWithIntent(activity.getString(R.string.info_message_dialog_title), activity, activity.getString(R.string.Payment_orders_ineligble), null, activity, false);
                }
            }
        }

        public void onServiceDisconnected(ComponentName component) {
            // Clears the binder when the service connection is lost; bound is left unchanged.
            tokenService = null;
        }
    };


    /**
     * Refreshes the access token, then runs a new PrepayPaymentSuccessPatchTask with the same
     * payment, order and account details.
     */
    private final class RefreshTokenRetryPatchTask extends ProgressDialogTask {

        /**
         * Passed to requestToken as the grant; the connection always supplies "refresh_token".
         */
        private String refreshGrant;
        private ServiceException serviceError;
        private Exception interruptedError;

        /**
         * Reloads both tokens into the outer task's fields before the request, so the refresh uses
         * the refresh token stored at that moment.
         */
        public RefreshTokenRetryPatchTask(Context context, String progressMessage, String refreshGrant) {
            super(context, progressMessage);
            this.refreshGrant = refreshGrant;


            try {
                PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
                prefs = preferencesHelper.getPreferences(activity, activity.getString(R.string.uaa_token));

                cryptoHelper = CryptoHelper.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (cryptoHelper.hasAlias("uaaAccess") && cryptoHelper.hasAlias("uaaRefresh")) {
                        accessToken = cryptoHelper.decryptAesGcm(cryptoHelper.getOrCreateAesKey("uaaAccess"), prefs.getString(activity.getString(R.string.uaa_access_token), ""), prefs.getString(activity.getString(R.string.uaa_access_token_iv), ""));
                        refreshToken = cryptoHelper.decryptAesGcm(cryptoHelper.getOrCreateAesKey("uaaRefresh"), prefs.getString(activity.getString(R.string.uaa_refresh_token), ""), prefs.getString(activity.getString(R.string.uaa_refresh_token_iv), ""));
                    }

                } else {
                    if (cryptoHelper.hasAlias("uaaRSAAccessRefresh")) {
                        accessToken = cryptoHelper.decryptAesEcb(cryptoHelper.decryptRsaToAesKey(cryptoHelper.getPrivateKey("uaaAccess"), prefs.getString(activity.getString(R.string.uaa_random_aes), "")), prefs.getString(activity.getString(R.string.uaa_access_token), ""));
                        refreshToken = cryptoHelper.decryptAesEcb(cryptoHelper.decryptRsaToAesKey(cryptoHelper.getPrivateKey("uaaRSAAccessRefresh"), prefs.getString(activity.getString(R.string.uaa_random_aes), "")), prefs.getString(activity.getString(R.string.uaa_refresh_token), ""));
                    }
                }
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | KeyStoreException | IllegalBlockSizeException | CertificateException | IOException | UnrecoverableEntryException | InvalidParameterSpecException e) {

                if(BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return refreshAccessToken();
        }

        @Override
        protected void onPostExecute(Object result) {
            finishProgress((Void) result);
        }

        private Void refreshAccessToken() {

            try {
                // On success the outer accessToken is replaced; on failure it keeps the value
                // loaded in the constructor, which is why finishProgress also checks serviceError.
                accessToken = tokenService.requestToken(refreshToken, refreshGrant, "refresh_token_test");
            } catch (ServiceException e) {
                e.printStackTrace();
                this.serviceError = e;
            } catch (InterruptedException e) {
                e.printStackTrace();
                this.interruptedError = e;
            }

            return null;
        }

        @Override
        protected void finishProgress(Void result) {
            super.finishProgress(result);
            // Unbinding first releases the service on every outcome below, and clears bound so a
            // late connection callback cannot start another refresh.
            unbindTokenService();

            // A null accessToken or a serviceError shows a popup. An InterruptedException leaves
            // serviceError null, so the patch is retried.
            if (accessToken != null) {
                if (serviceError != null) {
                    PopupDialogs.showPopupWithIntent(activity.getString(R.string.info_message_dialog_title), activity, activity.getString(R.string.worldpay_down_message), null, activity, false);
                } else {
                    // The original payment fields are passed unchanged. The new task's constructor
                    // runs loadTokens, which replaces this refreshed token whenever the stored
                    // tokens decrypt.
                    final PrepayPaymentSuccessPatchTask patchTask = new PrepayPaymentSuccessPatchTask(activity, accessToken, "Loading...", paymentStatus, accountNumber, paymentReferenceId, orderKey, mac, patchService, fuelType, accountId, meterPointNumber);
                    patchTask.execute();

                }

            } else {
                PopupDialogs.showPopupWithIntent(activity.getString(R.string.info_message_dialog_title), activity, activity.getString(R.string.worldpay_down_message), null, activity, false);
            }

        }
    }
}
