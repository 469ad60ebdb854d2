/*
 * Creates a prepay top-up payment order on a background thread and routes the outcome on the UI
 * thread. A successful order opens either the WorldPay payment screen or, in top-up mode, the
 * payment result screen, while vend-limit, vend-outage and missing-data cases show popups. A 401
 * error, or a vendSuccess flag of true, binds the OAuth refresh service; its connection starts
 * RefreshTokenRetryTask, which fetches a new token, unbinds, and runs a new PrepayTopUpTask with
 * the same order details. Tokens are decrypted from preferences before each request.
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
import com.lantenex.android.britishgas.prepay.topup.PrepayWorldPayActivity;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.PaymentOrdersSvc;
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

public final class PrepayTopUpTask extends ProgressDialogTask {

    /**
     * Reloaded from encrypted preferences at the start of each request, so values held before
     * execute() are replaced when decryption succeeds.
     */
    String accessToken, refreshToken;
    String paymentType;
    Activity activity;
    PaymentOrdersSvc paymentService;
    String meterPointNumber;
    String progressMessage;
    int amount;
    private ServiceException serviceError;
    private Exception loadException;
    private PaymentOrdersSvc.PaymentOrdersResponse paymentResponse;
    String accountNumber;
    private TokenSvc tokenService;
    private boolean bound;

    private int accountId;
    /**
     * Sent to the service as the string "true" or "false".
     */
    private boolean includeVend = false;
    /**
     * The three vend flags are copied from the response; vendMaxLimit is checked before vendDown,
     * so a response with both set shows only the limit message.
     */
    private boolean vendSuccess;
    private boolean vendMaxLimit;
    private boolean vendDown;

    /**
     * Passed to createPaymentOrder and carried into retries unchanged; the short constructor
     * leaves it null.
     */
    private String refreshedToken = null;

    /**
     * Holds the task started after a successful token refresh.
     */
    private PrepayTopUpTask retryTask;
    RefreshTokenRetryTask refreshTask;

    private String fuelTypeName = "";
    /**
     * A connection owned by the caller; it is unbound on every outcome except a service error
     * whose code is not 401.
     */
    private ServiceConnection boundConnection;
    /**
     * Selects the order type and the screen opened on success: true gives the result screen, false
     * the WorldPay screen.
     */
    private boolean topUpMode = false;
    SharedPreferences prefs;
    CryptoHelper cryptoHelper;


    /**
     * Starts RefreshTokenRetryTask only while bound and no refresh is pending or running; without
     * a refresh token it unbinds and shows the ineligible popup.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName component, IBinder binder) {
            tokenService = ((TokenSvc) binder);
            if (bound && connection != null && (refreshTask == null || refreshTask.isCancelled() || refreshTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                if (refreshToken != null) {
                    refreshTask = new RefreshTokenRetryTask(activity, "Loading...", "refresh_token");
                    refreshTask.execute();
                } else {
                    // Unbinds directly here, since no retry task will run to do it.
                    activity.unbindService(connection);
                    bound = false;
                    PopupDialogs.showPopupWithIntent(activity.getString(R.string.info_message_dialog_title), activity, activity.getString(R.string.Payment_orders_ineligble), null, activity, false);
                }
            }
        }

        public void onServiceDisconnected(ComponentName component) {
            tokenService = null;
        }
    };

    /**
     * Short form: topUpMode stays false, refreshedToken null, fuelTypeName
     * empty, and no boundConnection is held.
     */
    public PrepayTopUpTask(Activity activity, int accountId, String progressMessage, String accountNumber, int amount,
                           String paymentType, boolean includeVend, PaymentOrdersSvc paymentService, String meterPointNumber) {
        super(activity, progressMessage);
        this.activity = activity;
        this.progressMessage = progressMessage;
        this.paymentService = paymentService;
        this.accountNumber = accountNumber;
        this.meterPointNumber = meterPointNumber;
        this.amount = amount;
        this.paymentType = paymentType;
        this.includeVend = includeVend;
        this.accountId = accountId;
    }

    /**
     * accountId2 replaces accountId after the short constructor runs, so the first accountId
     * argument has no lasting effect; the retry passes the same value for both.
     */
    public PrepayTopUpTask(Activity activity, int accountId, String progressMessage, String accountNumber, int amount,
                           String paymentType, boolean includeVend, PaymentOrdersSvc paymentService, String meterPointNumber,
                           boolean topUpMode, String refreshedToken, String fuelTypeName, int accountId2, ServiceConnection boundConnection) {
        this(activity, accountId, progressMessage, accountNumber, amount, paymentType, includeVend, paymentService, meterPointNumber);
        this.topUpMode = topUpMode;
        this.refreshedToken = refreshedToken;
        this.fuelTypeName = fuelTypeName;
        this.accountId = accountId2;
        this.boundConnection = boundConnection;

    }

    /**
     * Runs on the background thread and catches only ServiceException; the three response flags
     * are read right after the call.
     */
    private Void requestPaymentOrders() {
        try {

            // Tokens are loaded per request rather than in the constructor, so a retry reads
            // whatever tokens are stored when it runs.
            loadTokens();

            String amountRequested = String.valueOf(amount);
            // topUpMode true sends "REPMC" and false sends "REPME"; the same flag later decides
            // which success screen opens.
            String orderType = (topUpMode) ? "REPMC" : "REPME";

            // accountNumber fills two argument positions, and includeVend is passed in its string
            // form.
            paymentResponse = paymentService.createPaymentOrder(accessToken, accountNumber, amountRequested, orderType, "1242717", paymentType, accountNumber, "prepay-top-up", String.valueOf(includeVend), topUpMode, refreshedToken);

            vendSuccess = paymentResponse.isVendSuccess();
            vendMaxLimit = paymentResponse.isPaymentExceeded();
            vendDown = paymentResponse.isWorldPayDown();

        } catch (ServiceException e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }

            // The error code decides the branch in finishProgress: 401 refreshes, and 500 shows a
            // popup.
            serviceError = e;
        }

        return null;
    }

    @Override
    protected void finishProgress(Void result) {
        super.finishProgress(result);

        if (this.loadException != null) {
            PopupDialogs.showPopupWithIntent(this.activity.getString(R.string.info_message_dialog_title), this.activity, this.activity.getString(R.string.worldpay_down_message), null, this.activity, false);
        } else if (this.serviceError != null) {
            // Binding is asynchronous, so the refresh starts in connection.onServiceConnected; the
            // caller's boundConnection is released once the new binding is requested.
            if (serviceError.getErrorCode() == 401) {
                //Refresh access token

                final Intent intent = new Intent(activity, UAAOauthRefreshTokenSvcImpl.class);
                intent.setAction("com.lantenex.android.britishgas.svc.UAAOauthRefreshTokenSvc");
                bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                if (this.boundConnection != null) {
                    this.activity.unbindService(boundConnection);
                }

            } else if (serviceError.getErrorCode() == 500) {
                PopupDialogs.showPopupWithIntent(this.activity.getString(R.string.info_message_dialog_title), this.activity, this.activity.getString(R.string.worldpay_down_message), null, null, false);
            }
        } else if (vendSuccess != true) {
            if (vendMaxLimit) {
                PopupDialogs.showPopupWithIntent(this.activity.getString(R.string.app_name), this.activity, this.activity.getString(R.string.worldpay_vend_max_limit_mesg), null, null, false);
                if (this.boundConnection != null) {
                    this.activity.unbindService(boundConnection);
                }
            } else if (vendDown) {
                PopupDialogs.showPopupWithIntent(this.activity.getString(R.string.app_name), this.activity, this.activity.getString(R.string.worldpay_down_message), null, null, false);
                if (this.boundConnection != null) {
                    this.activity.unbindService(boundConnection);
                }
            } else {
                // In top-up mode the vend status alone decides success; vend code and status are
                // passed even when null.
                if (topUpMode) {
                    if (paymentResponse != null && paymentResponse.getVendStatus() != null) {
                        Intent intent = new Intent(this.activity, PrepayMakePaymentResultActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("account.id", this.accountId);
                        bundle.putString("topupAmount", String.valueOf(amount));
                        bundle.putString("vendCode", paymentResponse.getVendCode());
                        bundle.putString("vendStatus", paymentResponse.getVendStatus());
                        bundle.putString("status", paymentResponse.getStatus());
                        bundle.putString("fuelType", fuelTypeName);
                        intent.putExtras(bundle);
                        // Unlike the patch task, the calling activity is not finished and no
                        // intent flags are set.
                        this.activity.startActivityForResult(intent, 2);
                        if (this.boundConnection != null) {
                            this.activity.unbindService(boundConnection);
                        }
                    } else {
                        PopupDialogs.showPopupWithIntent(this.activity.getString(R.string.info_message_dialog_title), this.activity, this.activity.getString(R.string.worldpay_down_message), null, null, false);
                        if (this.boundConnection != null) {
                            this.activity.unbindService(boundConnection);
                        }
                    }

                } else {

                    // Both the redirect URL and the reference are required; if either is missing,
                    // the popup is shown.
                    if (paymentResponse != null && paymentResponse.getRedirectUrl() != null && paymentResponse.getReference() != null) {
                        if (paymentResponse != null && paymentResponse.getRedirectUrl() != null && paymentResponse.getReference() != null) {
                            final String iframeUrl = paymentResponse.getRedirectUrl();
                            final String referenceId = paymentResponse.getReference();
                            Intent intent = new Intent(activity, PrepayWorldPayActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("iFrameUrl", iframeUrl);
                            bundle.putString("referenceId", referenceId);
                            // The amount goes as its decimal string, so 20 becomes "20".
                            bundle.putString("prepayAmount", String.valueOf(amount));
                            bundle.putInt("account.id", accountId);
                            intent.putExtras(bundle);
                            activity.startActivityForResult(intent, 2);
                            if (this.boundConnection != null) {
                                this.activity.unbindService(boundConnection);
                            }
                        }
                    } else {
                        PopupDialogs.showPopupWithIntent(this.activity.getString(R.string.info_message_dialog_title), this.activity, this.activity.getString(R.string.worldpay_down_message), null, null, false);
                        if (this.boundConnection != null) {
                            this.activity.unbindService(boundConnection);
                        }
                    }
                }

            }
        } else {
            //Refresh access token

            final Intent intent = new Intent(activity, UAAOauthRefreshTokenSvcImpl.class);
            intent.setAction("com.lantenex.android.britishgas.svc.UAAOauthRefreshTokenSvc");
            bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (this.boundConnection != null) {
                this.activity.unbindService(boundConnection);
            }
        }
    }


    /**
     * Works as in the payment-success patch task: API 23 and up uses per-token AES-GCM keys and
     * IVs, and older versions an RSA-unwrapped AES key with AES-ECB. Missing aliases or swallowed
     * crypto exceptions leave the fields as they were.
     */
    private void loadTokens() {
        try {
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
            this.prefs = preferencesHelper.getPreferences(activity, activity.getString(R.string.uaa_token));

            cryptoHelper = CryptoHelper.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (cryptoHelper.hasAlias("uaaAccess") && cryptoHelper.hasAlias("uaaRefresh")) {
                    this.accessToken = cryptoHelper.decryptAesGcm(cryptoHelper.getOrCreateAesKey("uaaAccess"), prefs.getString(activity.getString(R.string.uaa_access_token), ""), prefs.getString(activity.getString(R.string.uaa_access_token_iv), ""));
                    this.refreshToken = cryptoHelper.decryptAesGcm(cryptoHelper.getOrCreateAesKey("uaaRefresh"), prefs.getString(activity.getString(R.string.uaa_refresh_token), ""), prefs.getString(activity.getString(R.string.uaa_refresh_token_iv), ""));
                }

            } else {
                if (cryptoHelper.hasAlias("uaaRSAAccessRefresh")) {
                    this.accessToken = cryptoHelper.decryptAesEcb(cryptoHelper.decryptRsaToAesKey(cryptoHelper.getPrivateKey("uaaRSAAccessRefresh"), prefs.getString(activity.getString(R.string.uaa_random_aes), "")), prefs.getString(activity.getString(R.string.uaa_access_token), ""));
                    this.refreshToken = cryptoHelper.decryptAesEcb(cryptoHelper.decryptRsaToAesKey(cryptoHelper.getPrivateKey("uaaRSAAccessRefresh"), prefs.getString(activity.getString(R.string.uaa_random_aes), "")), prefs.getString(activity.getString(R.string.uaa_refresh_token), ""));

                }
            }
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | KeyStoreException | IllegalBlockSizeException | CertificateException | IOException | UnrecoverableEntryException | InvalidParameterSpecException e) {

            if(BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Refreshes the access token through the bound TokenSvc, then starts a new PrepayTopUpTask
     * with the same order details.
     */
    private final class RefreshTokenRetryTask extends ProgressDialogTask {

        private String refreshGrant;
        private ServiceException serviceError;
        private Exception interruptedError;

        /**
         * loadTokens fills refreshToken from storage before the request, replacing the in-memory
         * value when decryption succeeds.
         */
        public RefreshTokenRetryTask(Context context, String progressMessage, String refreshGrant) {
            super(context, progressMessage);
            this.refreshGrant = refreshGrant;
            loadTokens();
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
                // tokenService is the binder cast in onServiceConnected; on failure accessToken
                // keeps the value loaded in the constructor, so finishProgress checks serviceError
                // as well.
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
            // Released before branching, so every outcome below leaves the refresh service
            // unbound.
            if (bound) {
                activity.unbindService(connection);
                bound = false;
            }

            // An InterruptedException leaves serviceError null, so with a loaded accessToken it
            // still leads to a retry.
            if (accessToken != null) {
                if (serviceError != null) {
                    PopupDialogs.showPopupWithIntent(activity.getString(R.string.info_message_dialog_title), activity, activity.getString(R.string.worldpay_down_message), null, activity, false);
                } else {
                    // The new task reloads tokens from preferences in requestPaymentOrders instead
                    // of reusing this accessToken. It keeps this task's mode, token, fuel type and
                    // account id.
                    retryTask = new PrepayTopUpTask(activity, accountId, "Loading...", accountNumber, amount, paymentType, includeVend, paymentService, meterPointNumber, topUpMode, refreshedToken, fuelTypeName, accountId, null);
                    // Passes null for boundConnection, so the retry never unbinds the caller's
                    // connection a second time.
                    retryTask.execute();
                }

            } else {
                PopupDialogs.showPopupWithIntent(activity.getString(R.string.info_message_dialog_title), activity, activity.getString(R.string.worldpay_down_message), null, activity, false);
            }

        }
    }

    /**
     * Background entry point; the returned null reaches onPostExecute, which casts it to Void for
     * finishProgress.
     */
    @Override
    protected Object doInBackground(Object[] request) {
        return requestPaymentOrders();
    }

    @Override
    protected void onPostExecute(Object result) {
        finishProgress((Void) result);
    }

}
