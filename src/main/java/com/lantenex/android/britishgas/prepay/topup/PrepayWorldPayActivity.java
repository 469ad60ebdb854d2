/*
 * Shows a payment page for a prepay top up inside a WebView and reports how the payment ended. A
 * bundled HTML template gets the iframe URL and five back-end result URLs filled in before it is
 * loaded. When a result page finishes loading, its URL sets paymentStatus, and its query string is
 * parsed into callbackParams before the patch service is bound; the cancel page just closes the
 * screen. Once the service connects, the decrypted access token, account details and callback
 * values go to an async task that sends the result. The binding made here is released in
 * onDestroy.
 */
package com.lantenex.android.britishgas.prepay.topup;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.prepay.topup.async.PrepayPaymentSuccessPatchTask;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc;
import com.lantenex.android.britishgas.svc.impl.PaymentOrdersSuccessPatchSvcImpl;
import com.lantenex.android.britishgas.testing.BackEndServer;
import com.lantenex.android.britishgas.util.CryptoHelper;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.PreferencesHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Shows the WorldPay payment page for a prepay top up and reports the payment result.
 */
public class PrepayWorldPayActivity extends BritishGasBaseActivity {

    /**
     * Set to this in onCreateActivity; used as the context for AccountHelper lookups and for the
     * payment task.
     */
    private Activity hostActivity;
    private WebView worldPayWebView = null;
    /**
     * Both of these are read when the instance is built, before onCreateActivity runs; baseUrl is
     * the prefix for each result path below.
     */
    private BackEndServer backEndServer = BritishGasApplication.getInstance().getBackEndServer();
    private String baseUrl = backEndServer.getUrl().toString();
    private TextView fuelTypeView;
    private TextView topUpAmountView;
    private String fuelType = "";
    private String prepayAmount;
    String iframeUrl;
    /**
     * Each path is appended to baseUrl and put into the template; onPageFinished matches only the
     * file name part, such as "success.html", with contains.
     */
    private String successPath = "/mobile/worldpay/success.html";
    private String failurePath = "/mobile/worldpay/failure.html";
    private String pendingPath = "/mobile/worldpay/pending.html";
    private String errorPath = "/mobile/worldpay/error.html";
    private String cancelPath = "/mobile/worldpay/cancel.html";
    /**
     * Written in onPageFinished just before binding and read later in onServiceConnected, so it
     * holds the outcome of the last result page.
     */
    String paymentStatus;
    private String accessToken, refreshToken;
    private Dialog progressDialog;
    /**
     * Query parameters of the last result page; onServiceConnected reads its "orderKey" and "mac2"
     * entries.
     */
    HashMap<String, String> callbackParams;
    private String referenceId;
    private String accountRef = "";
    private int accountId;
    PrepayPaymentSuccessPatchTask paymentTask;
    private PaymentOrdersSuccessPatchSvc paymentService;
    /**
     * Holds what bindService returned; onServiceConnected needs it true, and onDestroy unbinds
     * only when it is set.
     */
    boolean isServiceBound;
    private String meterPointNumber = "";
    SharedPreferences preferences;
    CryptoHelper cryptoStore;

    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.activity_prepay_world_pay);
        hostActivity = this;
        try {
            PreferencesHelper.getInstance();
            // Encrypted tokens, IVs and the wrapped AES key are all read from this one preferences
            // file.
            preferences = PreferencesHelper.getPreferences(this, getString(R.string.uaa_token));
            cryptoStore = CryptoHelper.getInstance();

            // On API 23 and up each token has its own keystore AES key and a stored IV for GCM;
            // both tokens are decrypted only when both aliases exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (cryptoStore.hasAlias("uaaAccess")
                        && cryptoStore.hasAlias("uaaRefresh")) {
                    accessToken = CryptoHelper.decryptAesGcm(cryptoStore.getOrCreateAesKey("uaaAccess"), preferences
                            .getString(getString(R.string.uaa_access_token), ""), preferences.getString(
                            getString(R.string.uaa_access_token_iv), ""));
                    refreshToken = CryptoHelper.decryptAesGcm(cryptoStore.getOrCreateAesKey("uaaRefresh"), preferences
                            .getString(getString(R.string.uaa_refresh_token), ""), preferences.getString(
                            getString(R.string.uaa_refresh_token_iv), ""));
                }
            } else {
                // Below API 23 one RSA key pair unwraps a stored random AES key, and that key
                // decrypts each token in ECB mode; the unwrap is done once per token.
                if (cryptoStore.hasAlias("uaaRSAAccessRefresh")) {
                    accessToken = CryptoHelper.decryptAesEcb(
                            CryptoHelper.decryptRsaToAesKey(cryptoStore.getPrivateKey("uaaRSAAccessRefresh"),
                                    preferences.getString(getString(R.string.uaa_random_aes), "")),
                            preferences.getString(getString(R.string.uaa_access_token), ""));
                    refreshToken = CryptoHelper.decryptAesEcb(
                            CryptoHelper.decryptRsaToAesKey(cryptoStore.getPrivateKey("uaaRSAAccessRefresh"),
                                    preferences.getString(getString(R.string.uaa_random_aes), "")),
                            preferences.getString(getString(R.string.uaa_refresh_token), ""));
                }
            }

        } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | KeyStoreException |
                IllegalBlockSizeException | CertificateException | IOException | UnrecoverableEntryException |
                InvalidParameterSpecException e) {
            // Any of these failures leaves the token fields null, which later sends
            // onServiceConnected to the ineligible popup instead of starting the task; the trace
            // is printed only when testing.
            if(BritishGasApplication.isTesting()){
                e.printStackTrace();
            }
        }
        // Without extras iframeUrl stays null, so no page is loaded, and accountId stays 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            iframeUrl = bundle.getString("iFrameUrl");
            referenceId = bundle.getString("referenceId");
            prepayAmount = bundle.getString("prepayAmount");
            accountId = bundle.getInt("account.id");
        }
        worldPayWebView = findViewById(R.id.worldWebView);
        fuelTypeView = findViewById(R.id.fuelTypeLabel);
        topUpAmountView = findViewById(R.id.topUpAmountLabel);
        // The fuel type label and the fuelType field both come from the contract account looked up
        // by accountId; fuelType is also passed to the payment task.
        fuelType = AccountHelper.getContractAccountType(hostActivity, accountId).getEnergyType();
        fuelTypeView.setText(fuelType + " top up amount");
        // The formatted amount is shown after a pound sign.
        topUpAmountView.setText("\u00A3" + AccountHelper.formatAmount(String.valueOf(prepayAmount)));

        // The dialog and the page are set up only for a non-empty iframe URL; otherwise the screen
        // shows only the two labels.
        if (iframeUrl != null && iframeUrl.length() > 0) {
            progressDialog = new Dialog(this, R.style.Theme_Popup);
            progressDialog.setContentView(R.layout.custom_progress_bar);
            ((TextView) progressDialog.findViewById(R.id.title)).setText("Please wait");
            ((TextView) progressDialog.findViewById(R.id.message)).setText("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);

            // The dialog stays up until the first onPageFinished call dismisses it.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

            InputStream ims = null;
            String data = "";
            try {
                // The buffer is sized with available() and filled with a single read.
                ims = getAssets().open("worldPay.html");

                // Load the HTML data from the assets folder in an InputStream
                byte[] buffer = new byte[ims.available()];
                ims.read(buffer);
                ims.close();

                // Convert the buffer into a string.
                data = new String(buffer);
                // String.replace swaps every occurrence of each placeholder; for example
                // "paymentSuccessURL" becomes baseUrl followed by "/mobile/worldpay/success.html".
                data = data.replace("paymentiframeURL", iframeUrl);
                data = data.replace("paymentSuccessURL", baseUrl + successPath);
                data = data.replace("paymentFailureURL", baseUrl + failurePath);
                data = data.replace("paymentPendingURL", baseUrl + pendingPath);
                data = data.replace("paymentErrorURL", baseUrl + errorPath);
                data = data.replace("paymentCancelURL", baseUrl + cancelPath);

                worldPayWebView.getSettings().setJavaScriptEnabled(true);
                // With a null base URL the template is loaded as inline HTML; the result URLs
                // inside it are full URLs built from baseUrl.
                worldPayWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

                // The client is attached after loadDataWithBaseURL is called; both URL-loading
                // overrides just return the default result, so all navigation stays inside this
                // WebView.
                worldPayWebView.setWebViewClient(new WebViewClient() {
                    // Handle the url loading
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    // To handle the URL loading on API 24 and above
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest
                            request) {
                        return super.shouldOverrideUrlLoading(view, request);
                    }

                    // To handle the URL loading once the page finishes
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                    // Runs on every finished page, including the template itself, so the loading
                    // dialog goes away once the first page is done.
                    dismissProgressDialog();

                    // The checks run in this order and at most one branch runs per page; a URL
                    // with none of the five names does nothing beyond closing the dialog.
                    if(url.contains("success.html")) {
                        paymentStatus = "success";
                        callbackParams = new HashMap<String, String>();

                        if (url != null && url.length() > 0) {
                            // Everything after the first '?' is kept; for
                            // "...success.html?orderKey=A&mac2=B" this gives "orderKey=A&mac2=B".
                            // With no '?', indexOf gives -1, so the whole URL is parsed.
                            url = url.substring(url.indexOf('?') + 1, url.length());
                            String[] pairs = url.split("&");
                            for (int i = 0; i < pairs.length; i++) {
                                if (pairs[i] != null && pairs[i].length() > 0) {
                                    // Values are stored as they appear, with no URL decoding;
                                    // "k=v=w" stores only "v", a bare "flag" stores "", and a
                                    // repeated key keeps its last value.
                                    String keyValuePair[] = pairs[i].split("=");
                                    callbackParams.put(keyValuePair[0], keyValuePair.length > 1 ? keyValuePair[1] : "");
                                }
                            }

                            // The service is bound only when at least one pair was parsed; the
                            // task is started later, from onServiceConnected.
                            if (callbackParams != null && callbackParams.size() > 0) {
                                Intent intent = new Intent(PrepayWorldPayActivity.this, PaymentOrdersSuccessPatchSvcImpl.class);
                                intent.setAction("com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc");
                                // BIND_AUTO_CREATE creates the service if it is not running; the
                                // return value decides whether onServiceConnected starts the task.
                                isServiceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                            }
                        }
                    } else if(url.contains("failure.html")) {
                        // Same parsing and binding as the success branch; only the status passed
                        // to the task differs.
                        paymentStatus = "failure";
                        callbackParams = new HashMap<String, String>();

                        if (url != null && url.length() > 0) {
                            url = url.substring(url.indexOf('?') + 1, url.length());
                            String[] pairs = url.split("&");
                            for (int i = 0; i < pairs.length; i++) {
                                if (pairs[i] != null && pairs[i].length() > 0) {
                                    String keyValuePair[] = pairs[i].split("=");
                                    callbackParams.put(keyValuePair[0], keyValuePair.length > 1 ? keyValuePair[1] : "");
                                }
                            }

                            if (callbackParams != null && callbackParams.size() > 0) {
                                Intent intent = new Intent(PrepayWorldPayActivity.this, PaymentOrdersSuccessPatchSvcImpl.class);
                                intent.setAction("com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc");
                                isServiceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                            }
                        }
                    } else if(url.contains("pending.html")) {
                        // Same parsing and binding as the success branch, with status "pending".
                        paymentStatus = "pending";
                        callbackParams = new HashMap<String, String>();

                        if (url != null && url.length() > 0) {
                            url = url.substring(url.indexOf('?') + 1, url.length());
                            String[] pairs = url.split("&");
                            for (int i = 0; i < pairs.length; i++) {
                                if (pairs[i] != null && pairs[i].length() > 0) {
                                    String keyValuePair[] = pairs[i].split("=");
                                    callbackParams.put(keyValuePair[0], keyValuePair.length > 1 ? keyValuePair[1] : "");
                                }
                            }

                            if (callbackParams != null && callbackParams.size() > 0) {
                                Intent intent = new Intent(PrepayWorldPayActivity.this, PaymentOrdersSuccessPatchSvcImpl.class);
                                intent.setAction("com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc");
                                isServiceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                            }
                        }
                    } else if(url.contains("error.html")) {
                        // Same parsing and binding as the success branch, with status "error".
                        paymentStatus = "error";
                        callbackParams = new HashMap<String, String>();

                        if (url != null && url.length() > 0) {
                            url = url.substring(url.indexOf('?') + 1, url.length());
                            String[] pairs = url.split("&");
                            for (int i = 0; i < pairs.length; i++) {
                                if (pairs[i] != null && pairs[i].length() > 0) {
                                    String keyValuePair[] = pairs[i].split("=");
                                    callbackParams.put(keyValuePair[0], keyValuePair.length > 1 ? keyValuePair[1] : "");
                                }
                            }

                            if (callbackParams != null && callbackParams.size() > 0) {
                                Intent intent = new Intent(PrepayWorldPayActivity.this, PaymentOrdersSuccessPatchSvcImpl.class);
                                intent.setAction("com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc");
                                isServiceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                            }
                        }
                    } else if(url.contains("cancel.html")) {
                        // A cancel closes the screen without binding the service or reporting
                        // anything.
                        finish();
                    }
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the patch service after bindService and starts the payment task with the state
     * gathered in onPageFinished.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast straight to the service interface, so the bound service has to
            // return a binder that implements PaymentOrdersSuccessPatchSvc.
            paymentService = (PaymentOrdersSuccessPatchSvc) service;

            // A new task starts only when none exists, or the last one was cancelled or has
            // finished, so a second connection while a task is running does not send the result
            // twice.
            if (isServiceBound && serviceConnection != null && (paymentTask == null || paymentTask.isCancelled() || paymentTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                if (accessToken != null) {
                    accountRef = AccountHelper.getAccountNumber(PrepayWorldPayActivity.this, accountId);
                    Cursor contractAccountCursor = AccountHelper.getContractAccountsCursor(PrepayWorldPayActivity.this, accountId);
                    // The meter point is the string at column index 6 of the contract account
                    // cursor, or null when the cursor has no rows.
                    String meterPoint = (contractAccountCursor.getCount() > 0) ? contractAccountCursor.getString(6) : null;
                    contractAccountCursor.close();
                    meterPointNumber = meterPoint;
                    // If the result URL lacked orderKey or mac2, the map returns null for that
                    // argument.
                    paymentTask = new PrepayPaymentSuccessPatchTask(hostActivity, accessToken, "Loading...", paymentStatus, accountRef, referenceId, callbackParams.get("orderKey"), callbackParams.get("mac2"), paymentService, fuelType, accountId, meterPointNumber);
                    paymentTask.execute();
                } else {
                    // Reached when token decryption failed or found no keys; the user gets the
                    // ineligible message and no result is sent.
                    PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), PrepayWorldPayActivity.this, getString(R.string.Payment_orders_ineligble), null, PrepayWorldPayActivity.this, false);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the reference when the service goes away; the running task keeps the reference
            // it was given.
            paymentService = null;
        }
    };

    /**
     * Safe to call more than once, since each dismiss is guarded by the null and isShowing checks;
     * the field is set to null only in the finally path.
     */
    public final void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // The dialog is dismissed in the finally block
        } catch (final Exception e) {
            // The dialog is dismissed in the finally block
        } finally {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // When a child screen returns RESULT_FIRST_USER, that code is passed on to this screen's
        // caller and this screen closes; other results get the base handling.
        switch (resultCode) {
            case RESULT_FIRST_USER:
                setResult(RESULT_FIRST_USER);
                finish();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, returnIntent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only a binding this screen made, and clears the flag so it is not unbound twice.
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing at once; only the yes choice finishes the
        // screen.
        PopupDialogs.showYesNoDialog(PrepayWorldPayActivity.this,
                getString(R.string.worldpay_back_button_alert_title),
                getString(R.string.worldpay_back_button_alert_content),
                closeListener,
                noOpListener);
    }

    /**
     * Confirm choice of the back dialog: closes the payment screen.
     */
    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Decline choice of the back dialog: does nothing, so the payment page stays open.
     */
    View.OnClickListener noOpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            return;
        }
    };
}
