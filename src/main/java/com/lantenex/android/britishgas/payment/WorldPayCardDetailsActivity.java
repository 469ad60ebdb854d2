/*
 * Hosts a card-payment page in a WebView, reports the result to a backend payment-order service,
 * and then opens a confirmation screen. onCreateActivity decrypts the stored access and refresh
 * tokens, fills an HTML asset template with the iframe URL and five return URLs, and loads it.
 * When a success or failure return page finishes loading, its query string is parsed into
 * queryParams and the payment-order service is bound; its connection callback starts
 * PaymentConfirmTask. A missing access token, or an error reported by that call, leads to binding
 * the token service, and RefreshTokenTask then gets a new access token and retries the
 * confirmation. Fields such as accessToken, queryParams, paymentStatus, the bound flags and the
 * two task references carry state between these asynchronous steps.
 */
package com.lantenex.android.britishgas.payment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc;
import com.lantenex.android.britishgas.svc.TokenSvc;
import com.lantenex.android.britishgas.svc.impl.PaymentOrdersSuccessPatchSvcImpl;
import com.lantenex.android.britishgas.svc.impl.UAAOauthRefreshTokenSvcImpl;
import com.lantenex.android.britishgas.testing.BackEndServer;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CryptoHelper;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.PreferencesHelper;
import com.lantenex.android.britishgas.view.cells.CellViews;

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
import javax.crypto.SecretKey;

public class WorldPayCardDetailsActivity extends BritishGasBaseActivity {

  private WebView webView;
  /**
   * Holds the result of bindService for the payment-order service; the connection callback
   * requires it before confirming, and onDestroy unbinds only when it is true.
   */
  boolean paymentServiceBound;
  private TokenSvc tokenService;
  private View contentView;
  private String paymentAmount;
  private String paymentReferenceId;
  private String paymentTitle;
  private String iFrameUrl;
  private boolean oneAndDone;
  private boolean isEnergySmart;
  private String accountNumber = "";
  private String meterPointNumber = "";
  /**
   * Each path is appended to baseUrl and put into the page template. onPageFinished only matches
   * the file names success.html, failure.html and cancel.html, so a renamed path needs the same
   * change there; pending and error pages finish loading with no action.
   */
  private String successPath = "/mobile/worldpay/success.html";
  private String failurePath = "/mobile/worldpay/failure.html";
  private String pendingPath = "/mobile/worldpay/pending.html";
  private String errorPath = "/mobile/worldpay/error.html";
  private String cancelPath = "/mobile/worldpay/cancel.html";

  private Dialog progressDialog;
  /**
   * Filled from the return page's query string; PaymentConfirmTask reads the orderKey and mac2
   * entries from it.
   */
  HashMap<String, String> queryParams;
  /**
   * Set to "success" or "failure" by onPageFinished and passed to PaymentConfirmTask as the result
   * to report.
   */
  String paymentStatus;
  private String accessToken;
  /**
   * Both are set during field initialisation, before onCreateActivity runs, from the application's
   * configured back-end server.
   */
  private BackEndServer backEndServer = BritishGasApplication.getInstance().getBackEndServer();
  private String baseUrl = backEndServer.getBaseUrl().toString();

  CryptoHelper cryptoHelper;
  /**
   * Task references are kept so the callbacks can tell whether one is still running (not null, not
   * cancelled, not finished) before starting another.
   */
  PaymentConfirmTask paymentTask;
  SharedPreferences preferences;
  /**
   * Set when the service connects and cleared on disconnect; PaymentConfirmTask calls it from its
   * background thread.
   */
  private PaymentOrdersSuccessPatchSvc paymentOrdersService;
  RefreshTokenTask refreshTask;
  private String refreshToken;
  private boolean tokenServiceBound;

  /**
   * Starts a confirmation only when no earlier PaymentConfirmTask is pending or running, so a page
   * that finishes loading twice does not send two concurrent patches. With no access token it
   * refreshes the token first instead.
   */
  ServiceConnection paymentServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      paymentOrdersService = (PaymentOrdersSuccessPatchSvc) service;
      if (paymentServiceBound && paymentServiceConnection != null &&
          (paymentTask == null || paymentTask.isCancelled() ||
              paymentTask.getStatus().equals(AsyncTask.Status.FINISHED)) && accessToken != null) {

        accountNumber = AccountHelper.getAccountNumber(WorldPayCardDetailsActivity.this, accountId);
        final Cursor res = AccountHelper.getContractAccountsCursor(WorldPayCardDetailsActivity.this, accountId);
        // Reads column 6 of the cursor's current row as the meter point number; null when the
        // account has no contract-account rows.
        String meterPoint = res.getCount() > 0 ? res.getString(6) : null;
        res.close();
        meterPointNumber = meterPoint;

        // The task copies paymentStatus and the account and meter numbers at creation, so later
        // changes to these fields do not affect a running confirmation.
        paymentTask = new PaymentConfirmTask(WorldPayCardDetailsActivity.this, "Loading...", paymentStatus,
            accountNumber, meterPointNumber);
        paymentTask.execute();
      } else if (paymentServiceBound && accessToken == null) {
        bindTokenService();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      paymentOrdersService = null;
    }
  };

  /**
   * On connect, starts a token refresh unless one is already running. With no stored refresh token
   * the refresh cannot run, so the ineligible-payment popup is shown and the payment is never
   * confirmed.
   */
  private ServiceConnection tokenServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      tokenService = (TokenSvc) service;
      if (tokenServiceBound && tokenServiceConnection != null &&
          (refreshTask == null || refreshTask.isCancelled() ||
              refreshTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
        if (refreshToken != null) {
          refreshTask = new RefreshTokenTask(WorldPayCardDetailsActivity.this,
              "Loading account details...", refreshToken, "refresh_token");
          refreshTask.execute();
        } else {
          PopupDialogs.showPopupWithIntent(WorldPayCardDetailsActivity.this.getString(
              R.string.info_message_dialog_title),
              WorldPayCardDetailsActivity.this,
              WorldPayCardDetailsActivity.this.getString(
                  R.string.Payment_orders_ineligble),
              null, WorldPayCardDetailsActivity.this, false);
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      tokenService = null;
    }
  };

  @Override
  public final void onCreateActivity(Bundle savedInstanceState) {
    super.onCreateActivity(savedInstanceState);
    // Both flags come from the launching intent and default to false; oneAndDone is only logged in
    // this code.
    oneAndDone = getIntent().getBooleanExtra("hide.make.further.payment", false);
    isEnergySmart = getIntent().getBooleanExtra("is_energy_smart", false);
    TestLog.debug("WorldPayCardDetailsActivity", " ******** isOneAndDone ********** : " + oneAndDone);
    setContentView(R.layout.activity_world_pay_card_details);
    webView = (WebView) findViewById(R.id.worldWebView);
    // The return stops token loading and page setup on an activity that is already finishing.
    if (accountId <= 0) {
      TestLog.warning("WorldPayCardDetailsActivity", "Missing account id");
      finish();
      return;
    }
    iFrameUrl = getIntent().getStringExtra("iFrameUrl");
    paymentReferenceId = getIntent().getStringExtra("paymentReferenceId");
    contentView = findViewById(R.id.view);
    try {
      PreferencesHelper.getInstance();
      // This preferences file holds the encrypted tokens, their IVs and, on older devices, the
      // wrapped AES key.
      preferences = PreferencesHelper.getPreferences(WorldPayCardDetailsActivity.this, getString(R.string
          .uaa_token));
      cryptoHelper = CryptoHelper.getInstance();
      // API 23+ keeps each token under its own keystore AES key; older devices use an RSA-wrapped AES key
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Both aliases must exist; if either is missing both tokens stay null, which later routes
        // the flow to the token service and its popup.
        if (cryptoHelper.hasAlias("uaaAccess") && cryptoHelper.hasAlias("uaaRefresh")) {
          SecretKey accessKey = cryptoHelper.getOrCreateAesKey("uaaAccess");
          accessToken = CryptoHelper.decryptAesGcm(accessKey, preferences.getString(getString(R
                  .string.uaa_access_token),
              ""), preferences.getString(getString(R.string.uaa_access_token_iv), ""));
          SecretKey refreshKey = cryptoHelper.getOrCreateAesKey("uaaRefresh");
          refreshToken = CryptoHelper.decryptAesGcm(refreshKey, preferences.getString(getString(R
                  .string
                  .uaa_refresh_token),
              ""), preferences.getString(getString(R.string.uaa_refresh_token_iv), ""));
        }
      } else {
        if (cryptoHelper.hasAlias("uaaRSAAccessRefresh")) {
          // The AES key is stored RSA-encrypted under uaa_random_aes and unwrapped with the
          // keystore private key; the same wrapped key is unwrapped again for the refresh token.
          SecretKey secretKey = CryptoHelper.decryptRsaToAesKey(cryptoHelper.getPrivateKey(
                  "uaaRSAAccessRefresh"),
              preferences.getString(getString(R.string.uaa_random_aes),
                  ""));
          accessToken = CryptoHelper.decryptAesEcb(secretKey, preferences.getString(getString(R
              .string.uaa_access_token), ""));
          SecretKey secretKey2 = CryptoHelper.decryptRsaToAesKey(cryptoHelper.getPrivateKey(
                  "uaaRSAAccessRefresh"),
              preferences.getString(getString(R.string.uaa_random_aes),
                  ""));
          refreshToken = CryptoHelper.decryptAesEcb(secretKey2, preferences.getString(getString(R
              .string.uaa_refresh_token), ""));
        }
      }
    } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException |
        InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | KeyStoreException |
        IllegalBlockSizeException | CertificateException | IOException | UnrecoverableEntryException |
        InvalidParameterSpecException e) {
      // Any crypto or keystore failure is swallowed, leaving one or both tokens null; the flow
      // continues and relies on the token-refresh path. The stack trace is printed only in test
      // builds.
      if (BritishGasApplication.isTesting()) {
        e.printStackTrace();
      }
    }

    // With a null or empty iFrameUrl no page is loaded and no dialog is shown, so the screen stays
    // blank.
    if (iFrameUrl != null && iFrameUrl.length() > 0) {
      // The dialog stays up until the first onPageFinished calls dismissProgressDialog; touches
      // outside it do not cancel it.
      progressDialog = new Dialog(this, R.style.Theme_Popup);
      progressDialog.setContentView(R.layout.custom_progress_bar);
      TextView customProgressBarTitle = (TextView) progressDialog.findViewById(R.id.title);
      TextView customProgressBarMessage = (TextView) progressDialog.findViewById(R.id.message);
      customProgressBarTitle.setText("Please wait");
      customProgressBarMessage.setText("Loading...");
      progressDialog.setCanceledOnTouchOutside(false);
      if (progressDialog != null && !progressDialog.isShowing()) {
        progressDialog.show();
      }

      StringBuffer sb = new StringBuffer();
      sb.append(iFrameUrl);
      try {
        String contents = "";
        // The whole asset is read into a buffer sized by available() and decoded with the platform
        // default charset.
        InputStream in = getAssets().open("worldPay.html");
        int size = in.available();
        byte[] buffer = new byte[size];
        in.read(buffer);
        in.close();
        contents = new String(buffer);
        // String.replace swaps every occurrence of each placeholder word for the literal URL. Each
        // return URL is baseUrl followed by its path, e.g. baseUrl plus
        // "/mobile/worldpay/success.html".
        contents = contents.replace("paymentiframeURL", sb.toString());
        contents = contents.replace("paymentSuccessURL", baseUrl + successPath);
        contents = contents.replace("paymentFailureURL", baseUrl + failurePath);
        contents = contents.replace("paymentPendingURL", baseUrl + pendingPath);
        contents = contents.replace("paymentErrorURL", baseUrl + errorPath);
        contents = contents.replace("paymentCancelURL", baseUrl + cancelPath);
        webView.getSettings().setJavaScriptEnabled(true);
        // The template is loaded as data with a null base URL. The client set just after still
        // receives callbacks, because loading completes later on the UI thread.
        webView.loadDataWithBaseURL(null, contents, "text/html", "utf-8", null);
        // Both shouldOverrideUrlLoading overrides return the default result, so navigations load
        // inside this WebView and reach onPageFinished.
        webView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return super.shouldOverrideUrlLoading(view, url);
          }

          @TargetApi(Build.VERSION_CODES.N)
          @Override
          public boolean shouldOverrideUrlLoading(WebView view,
                                                  WebResourceRequest request) {

            return super.shouldOverrideUrlLoading(view, request);
          }

          // The finished URL is matched by substring in the order success, failure, cancel, so a
          // URL containing more than one of these names takes the first branch.
          @Override
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgressDialog();
            if (url.contains("success.html")) {
              paymentStatus = "success";
              queryParams = new HashMap<String, String>();
              if (url != null && url.length() > 0) {
                // Keeps only the text after the first '?'. For "...success.html?orderKey=A&mac2=B"
                // this gives "orderKey=A&mac2=B", which is split into orderKey→A and mac2→B.
                // Without a '?', indexOf returns -1 and the whole URL stays, becoming a single
                // key.
                url = url.substring(url.indexOf('?') + 1, url.length());
                String[] paramArray = url.split("&");
                for (int i = 0; i < paramArray.length; i++) {
                  if (paramArray[i] != null && paramArray[i].length() > 0) {
                    String[] keyValPair = paramArray[i].split("=");
                    // A pair with no '=' maps its key to "". Text after a second '=' is dropped,
                    // and values are not URL-decoded. A repeated key keeps its last value.
                    queryParams.put(keyValPair[0], keyValPair.length > 1 ? keyValPair[1] : "");
                  }
                }
                // The service is bound only if at least one parameter was parsed; its connection
                // callback sends the confirmation.
                if (queryParams != null && queryParams.size() > 0) {
                  Intent intent = new Intent(WorldPayCardDetailsActivity.this, PaymentOrdersSuccessPatchSvcImpl
                      .class);
                  intent.setAction("com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc");
                  // BIND_AUTO_CREATE creates the service if needed. The returned flag lets the
                  // connection callback and onDestroy know the bind took place.
                  paymentServiceBound = bindService(intent, paymentServiceConnection, Context.BIND_AUTO_CREATE);
                }

              }
            } else if (url.contains("failure.html")) {
              // Same handling as success, except the backend is sent "failure" as the payment
              // result.
              paymentStatus = "failure";
              queryParams = new HashMap<String, String>();
              if (url != null && url.length() > 0) {
                url = url.substring(url.indexOf('?') + 1, url.length());
                String[] paramArray = url.split("&");
                for (int i = 0; i < paramArray.length; i++) {
                  if (paramArray[i] != null && paramArray[i].length() > 0) {
                    String[] keyValPair = paramArray[i].split("=");
                    queryParams.put(keyValPair[0], keyValPair.length > 1 ? keyValPair[1] : "");
                  }
                }
                if (queryParams != null && queryParams.size() > 0) {
                  Intent intent = new Intent(WorldPayCardDetailsActivity.this,
                      PaymentOrdersSuccessPatchSvcImpl.class);
                  intent.setAction("com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc");
                  paymentServiceBound = bindService(intent, paymentServiceConnection, Context.BIND_AUTO_CREATE);
                }

              }
            } else if (url.contains("cancel.html")) {
              // A cancelled payment closes the screen without contacting the backend.
              finish();
            }
          }
        });
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected final void populate() {
    super.populate();
    ViewGroup accountDetails = (ViewGroup) this.findViewById(R.id.accountDetails);
    accountDetails.removeAllViews();
    Cursors.AccountType type = AccountHelper.getAccountType(WorldPayCardDetailsActivity.this, accountId);
    if (type.getName().equalsIgnoreCase("Gas")) {
      paymentTitle = "Gas Payment";
    } else {
      paymentTitle = "Energy Payment";
    }
    CellViews.addAccountInfo(this, accountId, accountDetails, type, false);

    try {
      // Card details missing from or expired in the session end the screen with result code 1,
      // which onActivityResult in a calling screen of this kind passes on up the chain.
      CardDetailsSession session = MakeAPaymentHelper.loadCardDetailsFromSession(this, false);
      MakeAPaymentHelper.showPaymentAmount(this, session);
      paymentAmount = session.getAmount();
    } catch (CardDetailsNotInSessionException e) {
      setResult(1);
      finish();
      return;
    } catch (CardDetailsExpiredException e) {
      setResult(1);
      finish();
      return;
    }

    OmnitureTracker.trackPage(this, getString(R.string.make_a_payment_payment_details),
        getString(R.string.make_a_payment));
  }

  protected final void bindTokenService() {
    // The same binding is used both for a missing token and for a failed confirmation; its
    // connection callback decides whether a refresh can run.
    Intent intent = new Intent(this, UAAOauthRefreshTokenSvcImpl.class);
    intent.setAction("com.lantenex.android.britishgas.svc.UAAOauthRefreshTokenSvc");
    tokenServiceBound = bindService(intent, tokenServiceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    //Disconnect from the service
    if (tokenServiceConnection != null && tokenServiceBound) {
      // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
      // bound-flag checks.
      unbindService(tokenServiceConnection);
    }
    if (paymentServiceConnection != null && paymentServiceBound) {
      unbindService(paymentServiceConnection);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A child returning 1 is forwarded as this screen's result and this screen closes too, so a
    // chain of payment screens unwinds together.
    if (resultCode == 1) {
      setResult(1);
      finish();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Refreshes the access token in the background, writing the outer accessToken field directly and
   * recording errors in its own fields. finishProgress, after the progress dialog ends, then
   * either retries the confirmation or shows the ineligible popup.
   */
  private final class RefreshTokenTask
      extends ProgressDialogTask<Void, Void, Void> {
    private ServiceException serviceError;
    private Exception interruptedError;
    private String refreshToken;
    private String tokenType;

    private Void fetchRefreshToken() {
      try {
        // On an exception accessToken keeps its earlier value, so finishProgress checks the error
        // fields as well as the token.
        accessToken = tokenService.requestToken(refreshToken, tokenType, "refresh_token_test");
      } catch (ServiceException e) {
        e.printStackTrace();
        serviceError = e;
      } catch (InterruptedException e) {
        e.printStackTrace();
        interruptedError = e;
      }
      return null;
    }

    public RefreshTokenTask(Context context, String message, String refreshToken, String tokenType) {
      super(context, message);
      this.refreshToken = refreshToken;
      this.tokenType = tokenType;
    }

    @Override
    protected Void doInBackground(Void... params) {
      return fetchRefreshToken();
    }

    @Override
    protected final void finishProgress(Void result) {
      super.finishProgress(result);
      boolean refreshFailed = false;
      // Counts as failed when the token is null or either error was recorded. On success the
      // confirmation restarts under the same guard as the payment connection callback; if that
      // guard fails, nothing happens and no popup is shown.
      if (accessToken != null) {
        if (serviceError == null && interruptedError == null) {
          if (paymentServiceBound && paymentServiceConnection != null &&
              (paymentTask == null || paymentTask.isCancelled() ||
                  paymentTask.getStatus().equals(AsyncTask.Status.FINISHED)) && accessToken != null) {
            accountNumber = AccountHelper.getAccountNumber(WorldPayCardDetailsActivity.this, accountId);
            final Cursor res = AccountHelper.getContractAccountsCursor(WorldPayCardDetailsActivity.this, accountId);
            String meterPoint = res.getCount() > 0 ? res.getString(6) : null;
            res.close();
            meterPointNumber = meterPoint;

            paymentTask = new PaymentConfirmTask(WorldPayCardDetailsActivity.this, "Loading...", paymentStatus,
                accountNumber, meterPointNumber);
            paymentTask.execute();
          }
        } else {
          refreshFailed = true;
        }
      } else {
        refreshFailed = true;
      }

      if (refreshFailed) {
        PopupDialogs.showPopupWithIntent(WorldPayCardDetailsActivity.this.getString(
            R.string.info_message_dialog_title),
            WorldPayCardDetailsActivity.this,
            WorldPayCardDetailsActivity.this.getString(
                R.string.Payment_orders_ineligble),
            null, WorldPayCardDetailsActivity.this, false);
      }
    }
  }

  /**
   * Sends the payment outcome and identifiers to the payment-order service in the background.
   * finishProgress either opens the confirmation screen, shows the ineligible popup, or binds the
   * token service to refresh and retry.
   */
  private final class PaymentConfirmTask
      extends ProgressDialogTask<Void, Void, Void> {
    private String accountNumber;
    private String meterPointNumber;
    private String paymentResult;
    boolean hasError;
    private PaymentOrdersSuccessPatchSvc.PaymentOrdersSuccessPatchResponse response;

    private Void confirmPayment() {
      try {
        // The reference id comes from the launch intent; orderKey and mac2 are null if the return
        // URL lacked them.
        response = paymentOrdersService.patchPaymentOrder(accessToken, paymentReferenceId, queryParams.get("orderKey"),
            queryParams.get("mac2"), paymentResult, accountNumber, meterPointNumber);
        hasError = response.hasError();
      } catch (ServiceException e) {
        // After a ServiceException, response stays null and hasError stays false, so
        // finishProgress shows the popup rather than refreshing the token.
        if (BritishGasApplication.isTesting()) {
          e.printStackTrace();
        }
      }
      return null;
    }

    public PaymentConfirmTask(Context context, String message, String paymentResult, String accountNumber, String
        meterPointNumber) {
      super(context, message);
      this.accountNumber = accountNumber;
      this.meterPointNumber = meterPointNumber;
      this.paymentResult = paymentResult;
    }

    @Override
    protected Void doInBackground(Void... params) {
      return confirmPayment();
    }

    @Override
    protected final void finishProgress(Void result) {
      super.finishProgress(result);
      // A reported error is answered by a token refresh, whose RefreshTokenTask repeats the
      // confirmation with the new access token.
      if (!hasError) {
        if (response != null && response.getStatus() != null) {
          Intent intent = new Intent(WorldPayCardDetailsActivity.this, WorldPayPaymentConfirmationActivity.class);
          // The status from the response is passed to the confirmation screen, and this screen
          // finishes at once, so it is not returned to.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("status", response.getStatus());
          WorldPayCardDetailsActivity.this.startActivityForResult(intent, 1);
          WorldPayCardDetailsActivity.this.finish();
        } else {
          PopupDialogs.showPopupWithIntent(WorldPayCardDetailsActivity.this.getString(
              R.string.info_message_dialog_title),
              WorldPayCardDetailsActivity.this,
              WorldPayCardDetailsActivity.this.getString(
                  R.string.Payment_orders_ineligble),
              null, WorldPayCardDetailsActivity.this, false);
        }
      } else {
        bindTokenService();
      }
    }
  }

  /**
   * Called on every onPageFinished; once the dialog is no longer showing, every branch finds
   * nothing to do.
   */
  public final void dismissProgressDialog() {
    // Dismissing may throw; whatever happens, a still-showing dialog is dismissed and cleared
    try {
      if (progressDialog != null && progressDialog
          .isShowing()) {
        progressDialog.dismiss();
      }
    } catch (IllegalArgumentException e) {
      if (progressDialog != null && progressDialog
          .isShowing()) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    } catch (Exception e) {
      if (progressDialog != null && progressDialog
          .isShowing()) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    } finally {
      if (progressDialog != null && progressDialog
          .isShowing()) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    }
  }
}
