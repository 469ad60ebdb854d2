/*
 * Shows an account summary screen and fills it with cells whose content depends on the account's
 * sub-type. Prepay accounts bind a smart-card details service, then a vend transactions service,
 * and then build prepay cells. Other accounts bind an energy accounts summary service, may refresh
 * the bill history, and build balance, direct debit, payment, history, meter and tariff cells.
 * Each ServiceConnection callback starts the next background ProgressDialogTask, and each task's
 * finishProgress picks the following step on the main thread. The tasks share decrypted UAA tokens
 * and three auth-retry flags that the refresh token task reads to decide which step to repeat.
 */
package com.lantenex.android.britishgas.accounts;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.accounts.consumption.MeterReadHistoryActivity;
import com.lantenex.android.britishgas.accounts.history.AccountHistoryHelper;
import com.lantenex.android.britishgas.accounts.summary.AccountSummaryDetailView;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.bill.ViewBillHelper;
import com.lantenex.android.britishgas.dd.DirectDebitHelper;
import com.lantenex.android.britishgas.dd.DirectDebitServiceProvider;
import com.lantenex.android.britishgas.dd.TaskCallback;
import com.lantenex.android.britishgas.dd.WebViewServiceStartTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.payment.MakeAPaymentHelper;
import com.lantenex.android.britishgas.prepay.topup.dto.GetSmartCardDetailsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.VendTransactionsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.helper.PersonalPreferenceHelper;
import com.lantenex.android.britishgas.prepay.topup.helper.ServiceProvider;
import com.lantenex.android.britishgas.prepay.topup.helper.TopUpHistoryHelper;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.Cursors.Account.ContractType;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.DirectDebitSvc;
import com.lantenex.android.britishgas.svc.EmailUpdateSvc;
import com.lantenex.android.britishgas.svc.EnergyAccountsSummarySvc;
import com.lantenex.android.britishgas.svc.ServiceMarker;
import com.lantenex.android.britishgas.svc.SmartCardDetailsSvc;
import com.lantenex.android.britishgas.svc.TokenSvc;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.svc.VendTransactionsSvc;
import com.lantenex.android.britishgas.svc.impl.BillHistoryBoundSvcImpl;
import com.lantenex.android.britishgas.svc.impl.DirectDebitSvcImpl;
import com.lantenex.android.britishgas.svc.impl.EnergyAccountsSummarySvcImpl;
import com.lantenex.android.britishgas.svc.impl.PrepayBoundSvcImpl;
import com.lantenex.android.britishgas.svc.impl.PrepayGetSmartCardsDetailsSvcImpl;
import com.lantenex.android.britishgas.svc.impl.PrepayTopupSvcImpl;
import com.lantenex.android.britishgas.svc.impl.PrepayVendTransactionsSvcImpl;
import com.lantenex.android.britishgas.svc.impl.UAAOauthRefreshTokenSvcImpl;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;
import com.lantenex.android.britishgas.testing.BackEndServer;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.CryptoHelper;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.PreferencesHelper;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Besides the screen itself, this activity serves as the TaskCallback for the web-view start task
 * through onComplete. It also serves as the DirectDebitServiceProvider and ServiceProvider handed
 * to cell click listeners, exposing the bound direct debit and top-up services. accountId is not
 * declared here, so it comes from the superclass.
 */
public class AccountSummaryActivity extends BritishGasBaseActivity implements TaskCallback, DirectDebitServiceProvider,ServiceProvider {

    /**
     * One flag per contract row, in the order the meter read history cells were added. A cell with
     * view id n reads entry n-1 when clicked, so the list must not be rebuilt between adding the
     * cells and their clicks.
     */
    private List<Boolean> meterReadFlags;

    private String gasTypeName;

    LinearLayout accountDetails;

    private LayoutInflater layoutInflater;

    /**
     * The same AtomicBoolean instance is handed to both the view-bill and the make-a-payment cell
     * helpers, so both see a single shared flag.
     */
    private AtomicBoolean loadingFlag = new AtomicBoolean(false);

    static final String TAG = "AccountSummaryActivity";

    /**
     * Read once when the activity object is constructed, so baseUrl and the authorize URL follow
     * whichever back end the application reports at that moment.
     */
    private BackEndServer backEndServer = BritishGasApplication.getInstance().getBackEndServer();

    /**
     * Used to build the authorize URL, to recognise the secondary redirect page, and as the URL
     * whose cookies are searched for the access token.
     */
    private String baseUrl = backEndServer.getBaseUrl().toString();

    /**
     * Stays empty until onCreateActivity builds it, so loadWebAuth must not run before that point.
     */
    private String authorizeUrl = "";

    /**
     * Each of these observers that is non-null is unregistered in onDestroy. The energy and bill
     * history observers are created only inside their service connection callbacks.
     */
    private ServiceStatusObserver billHistoryRequest, summaryRequest, energyAccountsSummaryRequest,pendingRequest, accountSummaryRequest;
    /**
     * Replaced by a new Handler each time the energy or bill history service connects. Every
     * instance is created on the main thread, so runnables posted to it run on the UI thread.
     */
    private Handler handler;

    /**
     * Holds the bindService result, but EnergyAccountTask also forces it to true before it
     * unbinds. onDestroy and the refresh retry path only unbind when it is true.
     */
    boolean energyAccountsBound;

    /**
     * Limits the bill-history error popup to one showing per request cycle.
     * loadAccountSummaryDetails clears it just before it binds the bill history service again.
     */
    private boolean billHistoryRequested = false;

    CryptoHelper secureStorage;

    SharedPreferences sharedPrefs;

    private WebView webView;

    /**
     * True only when the launching intent carries the login page tile extra set to true. In that
     * case the footer slider is hidden.
     */
    private boolean loginTileShown = false;
    private Dialog progressDialog;

    private TextView titleView;

    private TextView messageView;

    private boolean smartCardBound;

    private SmartCardDetailsSvc smartCardSvc;

    private String electricityTypeName;

    private boolean vendBound;

    private EmailUpdateSvc billHistorySvc;

    boolean billHistoryBound;

    /**
     * Starts empty and is filled from the account record by bindEnergyAccountsService, loadWebAuth
     * and loadAccountSummaryDetails. The connection callbacks copy it as the request id of the
     * bill history and energy account tasks.
     */
    private String accountNumber = "";

    /**
     * Decrypted from shared preferences by onCreateActivity and by loadUaaTokens, and overwritten
     * by the refresh token task's result. Every background task calls loadUaaTokens first, which
     * replaces this value with the stored token whenever the key aliases exist.
     */
    String uaaAccessToken;

    private String uaaRefreshToken;

    private EnergyAccountsSummarySvc energyAccountsSummarySvc;

    /**
     * Written by EnergyAccountTask on its worker thread and read in its finishProgress. It stays
     * null when no fetch ran.
     */
    private EnergyAccountsSummarySvc.EnergyAccountSummaryDetails energyAccountSummary;

    private ServiceMarker prepaySmartDetailsSvc;

    private DirectDebitSvc directDebitSvc;

    SmartCardTask prepayTask;

    VendTask vendTask;

    private boolean directDebitBound;

    private VendTransactionsSvc vendSvc;

    private Cursors.Account.AccountStatus accountStatus;

    /**
     * Holds the value of the access_token cookie found after each page load, or null when there is
     * none. DirectDebitStatusTask sends it with the direct debit summary request.
     */
    private String cookieAccessToken;

    private Cursors.Account.ContractType contractType;

    /**
     * Set to -1 when the launching intent lacks the extra. The single-contract meter read history
     * cell is added only when this is 0 or more.
     */
    private int contractAccountId = -1;

    private boolean meterReadEnabled = false;
    private boolean myEnergyEnabled = false;

    private TokenSvc refreshTokenSvc;

    private RefreshTokenTask refreshTask;

    private boolean refreshTokenBound;

    /**
     * Number of prepay account ids when the activity was created. Only the values 1 and 2 fill in
     * gas and electricity smart card numbers.
     */
    int accountCount;

    /**
     * 0 means no gas prepay account was identified. The same holds for electricityAccountId below.
     */
    private int gasAccountId = 0;

    private int electricityAccountId = 0;

    private String gasAccountNumber;

    private String electricityAccountNumber;

    /**
     * The refresh token task retries exactly one step once it has a new token. It checks
     * energyAuthRequired first, then vendAuthRequired, then smartDetailsAuthRequired. Each code
     * path that binds the refresh service sets one of them true and the other two false.
     */
    boolean vendAuthRequired = false;
    boolean smartDetailsAuthRequired = false;
    boolean energyAuthRequired = false;

    /**
     * Reset to false just before the payment cell is built. Its value is copied into the listener
     * at that point, because Java passes a primitive boolean by value.
     */
    boolean paymentPending;

    /**
     * With two prepay accounts, false means the next vend fetch uses the gas smart card number and
     * true means the electricity one. handleVendResult sets it after the first fetch.
     */
    private boolean vendFetchedOnce = false;

    private TopUpSvc prepayTopupSvc;

    private boolean prepayTopupBound;

    private boolean prepayDetailsBound;

    /**
     * Passed as the accountNumbers extra when the prepay details service is bound.
     */
    String[] accountNumbers;

    /**
     * Sets up the screen, then decrypts tokens and sorts the prepay accounts into gas and
     * electricity. It then starts one of two service chains: smart card for prepay sub-types,
     * energy summary for the rest. For accounts with a direct debit option it may also start web
     * authorisation.
     */
    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        setContentView(R.layout.account_summary);
        // An accountId of 0 means there is no account to show. The activity finishes before any
        // service is bound or URL built, and the return keeps the rest of setup from running.
        if (accountId == 0) {
            finish();
            return;
        }

        if(getIntent().hasExtra("login_page_tile_identifier")){
            loginTileShown = getIntent().getBooleanExtra("login_page_tile_identifier", false);
        }

        if (loginTileShown) {
            TestLog.debug(TAG, " Login page : " + loginTileShown);
            StandardView view = (StandardView) findViewById(R.id.view);
            view.hideFooterSlider();
        }

        // The contract account id is later passed to the meter read history screen when only one
        // contract row exists.
        contractAccountId = getIntent().getIntExtra("contract.account.id", -1);

        myEnergyEnabled = getIntent().getBooleanExtra("myenergy.enabled", false);

        // The two authorize URLs differ only in client_id. Both send the token to the
        // AuthorizationCallback page under baseUrl and name BlankPage as the secondary redirect,
        // which shouldOverrideUrlLoading refuses to load.
        if(BackEndServer.PRODUCTION == backEndServer){
            authorizeUrl = baseUrl + "/api/secure/authorize?response_type=token&client_id=YOUR_PRODUCTION_CLIENT_ID&redirect_uri="+baseUrl+"/AuthorizationCallback/&state=1&secondary_redirect="+baseUrl+"/BlankPage/";
        }
        else{
            authorizeUrl = baseUrl + "/api/secure/authorize?response_type=token&client_id=YOUR_TEST_CLIENT_ID&redirect_uri="+baseUrl+"/AuthorizationCallback/&state=1&secondary_redirect="+baseUrl+"/BlankPage/";
        }

        // The cursor is closed in the finally block even if one of the helper calls throws.
        Cursor c = null;
        try {
            c = AccountHelper.getAccountCursorWhere(AccountSummaryActivity.this, accountId);
            // Only accounts that offer a direct debit option take part in web authorisation. Other
            // accounts skip straight to building header and token state.
            if (DirectDebitHelper.hasDirectDebitOption(AccountSummaryActivity.this, c)) {
                Service oamService = AccountHelper.getService(AccountSummaryActivity.this, Service.Name.OAMAuthenticate);
                boolean isFresh = false;
                if (oamService != null) {

                    // getEnd is treated as the time the last OAMAuthenticate call finished. A
                    // value of 0 or less means no finish was recorded, so the record counts as
                    // stale.
                    long fetchTime = oamService.getEnd();
                    if (fetchTime > 0) {
                        long diff = System.currentTimeMillis() - fetchTime;

                        // 1200000 ms is 20 minutes. For example, a finish 300000 ms ago (5
                        // minutes) is fresh, while one exactly 1200000 ms ago is not, because the
                        // test is strict.
                        if (diff < 1200000) {
                            isFresh = true;
                        }
                    }
                }

                // With a fresh OAM record, the web view is loaded only if the API-stack token
                // stamp is stale. A stale OAM record instead runs WebViewServiceStartTask with
                // this activity, and onComplete below repeats the same staleness check before
                // loading the web view.
                if (isFresh) {
                    if (!isOAuthTokenFresh()) {
                        loadWebAuth();
                    }
                }
                else {
                    WebViewServiceStartTask webViewTask = new WebViewServiceStartTask(AccountSummaryActivity.this);
                    webViewTask.execute();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        StandardView view = (StandardView) findViewById(R.id.view);
        view.setHeaderTitleRes(R.string.account_summary_page_title);
        // Created on the main thread so that runnables posted by the observer listener run on the
        // UI thread.
        handler = new Handler();

        // FAIL and cancellation only hide the progress indicator. LOADING shows it. SUCCESS clears
        // the cell list and rebuilds it through buildAccountCells.
        ServiceStatusObserver.ServiceStatusListener listener = new ServiceStatusObserver.ServiceStatusListener() {
            @Override
            public void onCancelled() {
                getStandardView().setProgressVisible(false);
            }

            @Override
            public void onStatusChanged(Service.Status status) {
                switch (status) {
                    case FAIL:
                        getStandardView().setProgressVisible(false);
                        return;

                    case LOADING:
                        getStandardView().setProgressVisible(true);
                        return;

                    case SUCCESS:
                        // The rebuild is posted instead of run inline, so it happens on the
                        // handler's thread after the status callback has returned.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                getStandardView().setProgressVisible(false);
                                accountDetails = (LinearLayout) findViewById(R.id.accountDetails);
                                accountDetails.removeAllViews();
                                buildAccountCells();
                            }
                        });
                        return;

                    default:
                        return;
                }
            }
        };

        // Watches the AccountSummary service record. It is registered in onStartActivity and
        // unregistered in onDestroy.
        accountSummaryRequest = new ServiceStatusObserver(AccountSummaryActivity.this, handler, Service.Name.AccountSummary, 0,
            getString(R.string.account_summary_update_progress_msg), false, listener);

        accountStatus = AccountHelper.getAccountStatus(this, Integer.valueOf(accountId));
        contractType = AccountHelper.getContractType(this, accountId);
        layoutInflater = getLayoutInflater();

        // Uses the same decryption as loadUaaTokens. From API 23 (M) each token has its own
        // AES-GCM key and its own stored IV. Below that, an RSA private key decrypts a stored
        // random AES key, which then decrypts each token in ECB mode. When the aliases are
        // missing, the tokens stay null.
        try {
            PreferencesHelper.getInstance();
            sharedPrefs = PreferencesHelper.getPreferences(AccountSummaryActivity.this, getString(R.string.uaa_token));
            secureStorage = CryptoHelper.getInstance();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (secureStorage.hasAlias("uaaAccess") && secureStorage.hasAlias("uaaRefresh")) {

                    uaaAccessToken = CryptoHelper.decryptAesGcm(secureStorage.getOrCreateAesKey("uaaAccess"),
                        sharedPrefs.getString(getString(R.string.uaa_access_token), ""), sharedPrefs.getString(getString(R.string.uaa_access_token_iv), ""));

                    uaaRefreshToken = CryptoHelper.decryptAesGcm(secureStorage.getOrCreateAesKey("uaaRefresh"),
                        sharedPrefs.getString(getString(R.string.uaa_refresh_token), ""), sharedPrefs.getString(getString(R.string.uaa_refresh_token_iv), ""));
                }
            } else {
                if (secureStorage.hasAlias("uaaRSAAccessRefresh")) {
                    uaaAccessToken = CryptoHelper.decryptAesEcb(CryptoHelper.decryptRsaToAesKey(secureStorage.getPrivateKey("uaaRSAAccessRefresh"),
                        sharedPrefs.getString(getString(R.string.uaa_random_aes), "")), sharedPrefs.getString(getString(R.string.uaa_access_token), ""));

                    uaaRefreshToken = CryptoHelper.decryptAesEcb(CryptoHelper.decryptRsaToAesKey(secureStorage.getPrivateKey("uaaRSAAccessRefresh"),
                        sharedPrefs.getString(getString(R.string.uaa_random_aes), "")), sharedPrefs.getString(getString(R.string.uaa_refresh_token), ""));
                }
            }
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException
            | InvalidKeyException | BadPaddingException | KeyStoreException | IllegalBlockSizeException | CertificateException | IOException | UnrecoverableEntryException | InvalidParameterSpecException e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        // The localized type names are compared case-insensitively against the contract account
        // type text. Any type that does not match the gas name is treated as electricity.
        gasTypeName = getString(R.string.account_type_gas);
        electricityTypeName = getString(R.string.account_type_electricity);

        accountCount = AccountHelper.getPrepayAccountIds(AccountSummaryActivity.this).size();

        // With one prepay account, the current account is classified and its smart card number is
        // stored under gas or electricity. VendTask later uses that number.
        if (accountCount > 0 && accountCount == 1) {
            if (AccountHelper.getContractAccountType(AccountSummaryActivity.this, accountId).toString().equalsIgnoreCase(gasTypeName)) {
                gasAccountId = accountId;
                gasAccountNumber = AccountHelper.getSmartCardNumber(AccountSummaryActivity.this, gasAccountId);
            } else {
                electricityAccountId = accountId;
                electricityAccountNumber = AccountHelper.getSmartCardNumber(AccountSummaryActivity.this, electricityAccountId);
            }
        } else if (accountCount > 0 && accountCount == 2) {
            List<Integer> accountIds = AccountHelper.getPrepayAccountIds(AccountSummaryActivity.this);

            if (accountIds != null && accountIds.size() > 0) {
                if (AccountHelper.getContractAccountType(AccountSummaryActivity.this, accountIds.get(0)).toString().equalsIgnoreCase(gasTypeName)) {
                    gasAccountId = accountIds.get(0);
                    gasAccountNumber = AccountHelper.getSmartCardNumber(AccountSummaryActivity.this, gasAccountId);
                } else {
                    electricityAccountId = accountIds.get(0);
                    electricityAccountNumber = AccountHelper.getSmartCardNumber(AccountSummaryActivity.this, electricityAccountId);
                }
            }

            if (accountIds != null && accountIds.size() > 0) {
                if (AccountHelper.getContractAccountType(AccountSummaryActivity.this, accountIds.get(1)).toString().equalsIgnoreCase(gasTypeName)) {
                    gasAccountId = accountIds.get(1);
                    gasAccountNumber = AccountHelper.getSmartCardNumber(AccountSummaryActivity.this, gasAccountId);
                } else {
                    electricityAccountId = accountIds.get(1);
                    electricityAccountNumber = AccountHelper.getSmartCardNumber(AccountSummaryActivity.this, electricityAccountId);
                }
            }
        }
        // The account type read first is immediately replaced by the sub-type, which alone decides
        // the branch below.
        AccountType accountSubType = AccountHelper.getAccountType(AccountSummaryActivity.this, accountId);
        accountSubType = AccountHelper.getAccountSubType(AccountSummaryActivity.this, accountId);

        // PREPAY and PP_PSER start the smart card, vend and prepay cells chain. Every other
        // sub-type starts the energy summary chain, which may fall back to the bill history and
        // the account cells.
        if (accountSubType == AccountType.PREPAY || accountSubType == AccountType.PP_PSER) {
            bindSmartCardService();
        } else {
            bindEnergyAccountsService();
        }
    }

    /**
     * Runs on every start. It re-registers the observers and binds the top-up and direct debit
     * services, whose binders back getService and getDirectDebitService. The matching unbinds
     * happen only in onDestroy.
     */
    @Override
    protected final void onStartActivity() {
        super.onStartActivity();
        if (pendingRequest != null) {
            pendingRequest.register();
        }
        if (accountSummaryRequest != null) {
            accountSummaryRequest.register();
        }
        // bind to the prepayTopupSvc service
        Intent intent = new Intent(AccountSummaryActivity.this, PrepayTopupSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.PrepayTopup");
        prepayTopupBound = bindService(intent, prepayTopupConnection, Context.BIND_AUTO_CREATE);

        Intent i = new Intent(AccountSummaryActivity.this, DirectDebitSvcImpl.class);
        i.setAction("com.lantenex.android.britishgas.svc.DirectDebitSvc");
        directDebitBound = bindService(i, directDebitConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();
    }

    /**
     * Unregisters every observer that exists and unbinds each connection whose bound flag is true.
     * The bound flags record bindService results, which keeps unbindService from being called for
     * a connection that never bound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingRequest != null) {
            pendingRequest.unregister();
        }
        if (accountSummaryRequest != null) {
            accountSummaryRequest.unregister();
        }
        if (billHistoryRequest != null) {
            billHistoryRequest.unregister();
        }
        if (summaryRequest != null) {
            summaryRequest.unregister();
        }
        if (energyAccountsSummaryRequest != null) {
            energyAccountsSummaryRequest.unregister();
        }

        if (directDebitConnection != null && directDebitBound) {
            this.unbindService(directDebitConnection);
        }

        if (prepayTopupConnection != null && prepayTopupBound) {
            this.unbindService(prepayTopupConnection);
        }

        if (billHistoryConnection != null && billHistoryBound) {
            this.unbindService(billHistoryConnection);
        }

        if (prepayDetailsConnection != null && prepayDetailsBound) {
            this.unbindService(prepayDetailsConnection);
        }
        if (energyAccountsConnection != null && energyAccountsBound) {
            this.unbindService(energyAccountsConnection);
        }
        // The vend connection goes through its own helper, which checks vendBound.
        unbindVendService();

        if (smartCardConnection != null && smartCardBound) {
            this.unbindService(smartCardConnection);
        }

        if (refreshTokenConnection != null && refreshTokenBound) {
            this.unbindService(refreshTokenConnection);
        }
    }

    @Override
    protected final void onStopActivity() {
        super.onStopActivity();
    }

    /**
     * The connection callback starts a BillHistoryTask using accountNumber. That field must
     * therefore be set before this call, which loadAccountSummaryDetails does.
     */
    private void bindBillHistoryService() {
        TestLog.debug(TAG, "Bind Bill History Summary Service");

        Intent intent = new Intent(AccountSummaryActivity.this, BillHistoryBoundSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.BillHistoryBoundSvc");
        // The account number rides along as an intent extra for the service to read.
        intent.putExtra("accountNumber", accountNumber);
        billHistoryBound = bindService(intent, billHistoryConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Binding is what starts the fetch: smartCardConnection calls loadSmartCardDetails each time
     * it connects.
     */
    private void bindSmartCardService() {
        TestLog
            .debug("GasTopupTabFragment", " bindService bindService bindService bindService bindService ");
        // Fetch the smart card details for the given account id
        Intent intent = new Intent(AccountSummaryActivity.this, PrepayGetSmartCardsDetailsSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.PrepayGetSmartCardsDetailsSvc");
        smartCardBound = bindService(intent, smartCardConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A new task is built on every call because an AsyncTask instance can execute only once. The
     * task receives smartCardSvc as it is now, which is null if the service has not connected.
     */
    final void loadSmartCardDetails() {
        prepayTask = new SmartCardTask(AccountSummaryActivity.this, getString(R.string.account_summary_update_progress_msg), smartCardSvc);
        prepayTask.execute();
    }

    private void bindEnergyAccountsService() {
        // accountNumber is set before binding because the connection callback copies it as the
        // task's request id.
        accountNumber = AccountHelper.getAccountNumber(AccountSummaryActivity.this, Integer.valueOf(accountId));

        Intent i = new Intent(AccountSummaryActivity.this, EnergyAccountsSummarySvcImpl.class);
        i.setAction("com.lantenex.android.britishgas.svc.EnergyAccountsSummarySvc");
        // The extra carries the numeric accountId under this key.
        i.putExtra("accountnumber", accountId);
        energyAccountsBound = bindService(i, energyAccountsConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Create and display all cells for prepay topup page
     */
    private void buildPrepayCells() {

        // Builds the prepay screen: account info header, top-up history row, preferences row, and
        // one tariff cell per contract row. Existing cells are removed first, so calling it again
        // gives a fresh list instead of duplicates.
        Cursor accountCursor = null;
        try {
            /* Reset linear layout */
            accountDetails = (LinearLayout) findViewById(R.id.accountDetails);
            accountDetails.removeAllViews();
            AccountType accountType = AccountHelper.getAccountType(AccountSummaryActivity.this, accountId);
            AccountHelper.getAccountSubType(AccountSummaryActivity.this, accountId);

            CellViews.addAccountInfo(AccountSummaryActivity.this, accountId, accountDetails, accountType, true);

            accountCursor = AccountHelper.getContractAccountsCursor(AccountSummaryActivity.this, accountId);

            // Starts from this account and looks up the open account sharing its alternate
            // reference. An id above 0 is kept only if its sub-type is PREPAY or PP_PSER,
            // otherwise it becomes -1. An id of 0 or less from the lookup is passed on unchanged.
            int g2dAccountId = accountId;
            g2dAccountId = AccountHelper.findOpenAccountId(AccountSummaryActivity.this,
                    AccountHelper.getAccountAlternateRef(AccountSummaryActivity.this, g2dAccountId), g2dAccountId);

            if (g2dAccountId > 0) {
                AccountType g2dType = AccountHelper.getAccountSubType(AccountSummaryActivity.this, g2dAccountId);
                if (g2dType != AccountType.PREPAY && g2dType != AccountType.PP_PSER) {
                    g2dAccountId = -1;
                }
            }

            View cell = CellViews.createCellWithIcon(accountDetails, getString(R.string.prepay_topup_history_cell_title), R.drawable.d4_4_2_list_element_arrow);
            cell.setId(1);
            // The history listener gets both the current and the linked account id, plus this
            // activity as ServiceProvider, so it can reach the bound top-up service.
            cell.setOnClickListener(new TopUpHistoryHelper.HistoryCellClickListener(AccountSummaryActivity.this, accountId, g2dAccountId, AccountSummaryActivity.this));
            accountDetails.addView(cell);

            // Preferences row
            cell = CellViews.createCellWithIcon(accountDetails, getString(R.string.prepay_my_preferences_title),
                R.drawable.d4_4_2_list_element_arrow);
            cell.setId(1);
            // The preferences listener also receives this activity, the ServiceProvider that
            // exposes the top-up service.
            cell.setOnClickListener(new PersonalPreferenceHelper.PersonalPreferenceClickListener(AccountSummaryActivity.this, accountId, this));
            accountDetails.addView(cell);

            // fromPrepay true adds extra padding to each tariff cell.
            addTariffCells(accountCursor, contractType, accountDetails, true);

        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }
    }

    /**
     * Create and display all cells for the account
     */
    private void buildAccountCells() {

        // The three cursors are opened only in the default branch and are all closed in its
        // finally block. The prepay branches return before any of them exists.
        Cursor accountCursor = null;
        Cursor contractCursor = null;
        Cursor accountDetailsCursor = null;
        // Reset linear layout
        accountDetails = (LinearLayout) findViewById(R.id.accountDetails);
        accountDetails.removeAllViews();

        AccountType accountType = AccountHelper.getAccountType(AccountSummaryActivity.this, accountId);
        AccountType accountSubType = AccountHelper.getAccountSubType(AccountSummaryActivity.this, accountId);

        // The last argument to addAccountInfo is true only for the smart prepay sub-types.
        if (accountSubType == AccountType.PREPAY || accountSubType == AccountType.PP_PSER) {
            CellViews.addAccountInfo(AccountSummaryActivity.this, accountId, accountDetails, accountType, true);
        } else {
            CellViews.addAccountInfo(AccountSummaryActivity.this, accountId, accountDetails, accountType, false);
        }

        // Smart prepay sub-types clear the cached top-up history and rebind the smart card
        // service, which re-runs the whole prepay chain. The non-smart prepay sub-types close the
        // screen. Every other sub-type builds the full account cell list below.
        switch (accountSubType) {

            // Prepay Smart
            case PP_PSER:
            case PREPAY:
                OmnitureTracker.trackPage(AccountSummaryActivity.this, getString(R.string.account_summary_screen_prepay_smart),
                    getString(R.string.account_summary));

                // Passing null selection and arguments deletes every row in the prepay top-up
                // history table, not just this account's.
                getContentResolver().delete(Cursors.PrepaySmartTopupHistory.uri, null, null);
                bindSmartCardService();
                return;

            case PREPAY_DUMB:
            case PP_DUMB_PSER:
                finish();
                return;

            default:

                OmnitureTracker.trackPage(AccountSummaryActivity.this, getString(R.string.account_summary_screen),
                    getString(R.string.account_summary));

                // The layout is cleared again and the info header re-added, so the header appears
                // once at the top of the rebuilt list.
                try {
                    accountDetails = (LinearLayout) findViewById(R.id.accountDetails);
                    accountDetails.removeAllViews();
                    accountType = AccountHelper.getAccountType(AccountSummaryActivity.this, accountId);
                    AccountHelper.getAccountSubType(AccountSummaryActivity.this, accountId);

                    CellViews.addAccountInfo(AccountSummaryActivity.this, accountId, accountDetails, accountType, false);

                    accountCursor = AccountHelper.getAccountCursorById(AccountSummaryActivity.this, accountId);
                    contractCursor = AccountHelper.getContractAccountsCursor(AccountSummaryActivity.this, accountId);
                    // accountDetailsCursor is the cursor that both the smart card check and the
                    // direct debit check read.
                    accountDetailsCursor = AccountHelper.getAccountCursorWhere(AccountSummaryActivity.this, accountId);

                    // Check to see if this account can display a smart card
                    // status panel
                    if (AccountSummaryLauncher.hasSmartCard(accountDetailsCursor)) {
                        String statusTitle = "";
                        // The status title comes from column 28 of the first row. It stays empty
                        // if the cursor has no rows, and a null value hides the header instead of
                        // showing blank text.
                        if (accountDetailsCursor.moveToFirst()) {
                            statusTitle = accountDetailsCursor.getString(28);
                        }
                        ViewGroup container = accountDetails;
                        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                        View statusView = inflater.inflate(R.layout.cell_energysmart_inc, container, false);
                        ImageView financeIcon = (ImageView) statusView.findViewById(R.id.statusImage);
                        TextView header = (TextView) statusView.findViewById(R.id.headerMessage);
                        TextView financeMessage = (TextView) statusView.findViewById(R.id.subHeaderMessage);

                        // This panel always uses the error icon and hides its second message line,
                        // so only the HTML-rendered title text varies.
                        financeIcon.setImageResource(R.drawable.payment_journey_error_icon);

                        if (statusTitle != null) {
                            header.setText(Html.fromHtml(statusTitle));
                        } else {
                            header.setVisibility(View.GONE);
                        }

                        financeMessage.setVisibility(View.GONE);

                        accountDetails.addView(statusView);
                    }

                    ViewGroup container = accountDetails;
                    int id = accountId;
                    AccountSummaryDetailView cell = new AccountSummaryDetailView(AccountSummaryActivity.this);
                    cell.setLabel(R.string.account_summary_account_balance);
                    TextView labelView = (TextView) cell.findViewById(R.id.label);
                    TextView valueView = (TextView) cell.findViewById(R.id.value);
                    TextView subscriptView = (TextView) cell.findViewById(R.id.subScript);

                    // The one-argument getColor is used before Marshmallow. Later versions call
                    // the overload that takes a Theme, passing null.
                    if (CommonUtils.isPreMarshmallow()) {
                        labelView.setTextColor(getResources().getColor(R.color.white));
                        valueView.setTextColor(getResources().getColor(R.color.white));
                        subscriptView.setTextColor(getResources().getColor(R.color.white));
                    }
                    else {
                            labelView.setTextColor(getResources().getColor(R.color.white, null));
                            valueView.setTextColor(getResources().getColor(R.color.white, null));
                            subscriptView.setTextColor(getResources().getColor(R.color.white, null));
                    }


                    // The stored balance is negated so that a positive value means credit. For
                    // example, stored 12.5 becomes -12.5 and shows as 12.5 in debit, while stored
                    // -30 becomes 30 and shows as 30 in credit.
                    final double saveBalance = AccountHelper.getOutstandingBalance(AccountSummaryActivity.this, id);
                    /* Flip the values */
                    double flippedBalance = -saveBalance;

                    String logString = "FLIPPING SAP BALANCE \u00A3" + saveBalance + "  to " + flippedBalance;
                    TestLog.debug("ViewBillHelper", logString);

                    double progressiveBalance = 0.0;
                    // A stored 0 negates to -0.0. Because -0.0 == 0.0 in Java, this test is also
                    // true for 0.0, so either one becomes a plain 0.0, shown as a zero credit
                    // without a negative-zero minus sign.
                    if (flippedBalance == -0.00) {
                        flippedBalance = progressiveBalance;
                    }

                    String format = getString(R.string.account_summary_balance_format);
                    if (flippedBalance >= 0) {
                        cell.setValue(String.format(format, flippedBalance));
                        cell.setSubScript(getString(R.string.account_summary_in_credit));
                        cell.setBackgroundResource(R.drawable.account_summary_credit);
                    } else {
                        // The debit branch formats the negated value, so the amount always shows
                        // as a positive number, with the sub-script and background carrying the
                        // sign.
                        cell.setValue(String.format(format, -flippedBalance));
                        cell.setSubScript(getString(R.string.account_summary_in_debit));
                        cell.setBackgroundResource(R.drawable.account_summary_debit);
                    }

                    container.addView(cell);
                    CellViews.addShadow(accountDetails, layoutInflater);
                    // Now add all the other cells
                    if (DirectDebitHelper.hasDirectDebitOption(AccountSummaryActivity.this, accountDetailsCursor)) {
                        container = accountDetails;
                        // This local accountId, and the accountNumber declared below, shadow the
                        // fields of the same names. The field accountNumber is therefore left
                        // unchanged by this block.
                        int accountId = AccountSummaryActivity.this.accountId;
                        TestLog.debug("AccountHistoryHelper",
                            "Creating Direct Debit Navigation Cell for id: " + String.valueOf(accountId));
                        boolean subScript = false;
                        int cellId = 0;
                        if (accountId > 0) {
                            Cursor accountCursorDD = AccountHelper.getAccountCursorById(AccountSummaryActivity.this, accountId);
                            // The payment status defaults to "No" and is read from column 10 of
                            // the first record for this account number. Any value other than "No",
                            // compared ignoring case, together with the notification property
                            // (default true), turns on the cell's notification sub-script and sets
                            // cellId to 1.
                            String paymentStatus = "No";
                            String accountNumber = AccountHelper.getAccountNumber(AccountSummaryActivity.this, Integer.valueOf(accountId));
                            Cursor accountsCursor = AccountHelper.getAccountRecordsByAccount(AccountSummaryActivity.this, accountNumber);
                            if (accountsCursor.moveToFirst()) {
                                paymentStatus = accountsCursor.getString(10);
                            }
                            accountsCursor.close();
                            if (accountCursorDD.getString(18).equals("Direct Debit")) {
                                accountCursorDD.close();
                                if (!paymentStatus.equalsIgnoreCase("No")
                                    && PropertiesHelper.getBooleanProperty(Cursors.Properties.Values.SHOW_DD_NOTIFICATION, true)) {
                                    cellId = 1;
                                    subScript = true;
                                }
                                View v = CellViews.createCellWithNotification(container, getString(R.string.dd_navigate_status_label),
                                    getString(R.string.dd_navigate_status_description), R.drawable.d4_4_2_list_element_arrow, subScript, cellId);
                                v.setId(0);
                                v.setOnClickListener(new DirectDebitHelper.DirectDebitClickListener(accountId, AccountSummaryActivity.this, AccountSummaryActivity.this,
                                    accountNumber, paymentStatus));
                                container.addView(v);
                            } else {
                                accountCursorDD.close();
                                TestLog.debug("AccountHistoryHelper", "Not dd customer so not showing dd cell");
                            }
                        }
                    }
                    // Each optional row is switched by a string resource. Boolean.parseBoolean
                    // gives true only for "true" in any letter case, so a missing word or any
                    // other text hides the row.
                    String property = getString(R.string.showViewBill);
                    boolean showViewBill = false;
                    if (null != property && Boolean.parseBoolean(property)) {
                        showViewBill = true;
                    }

                    if (showViewBill) {
                        // The bill cell helper gets the shared handler and loadingFlag, the same
                        // instances the payment listener below receives.
                        View v = ViewBillHelper.createBillCell(AccountSummaryActivity.this, accountDetails, accountId, handler, loadingFlag);
                        accountDetails.addView(v);
                    }

                    boolean showPayment = false;
                    String makePaymentProperty = getString(R.string.showMakeAPayment);
                    if (null != makePaymentProperty && Boolean.parseBoolean(makePaymentProperty)) {
                        showPayment = true;
                    }

                    if (showPayment) {
                        View v = null;
                        paymentPending = false;

                        v = CellViews.createCellWithNotification(accountDetails, getString(R.string.account_summary_make_payment_label),
                            getString(R.string.account_summary_credit_or_debit_label), R.drawable.d4_4_2_list_element_arrow, false, 0);
                        v.setId(1);
                        v.setOnClickListener(new MakeAPaymentHelper.MakeAnotherPaymentClickListener(AccountSummaryActivity.this, handler, accountId, loadingFlag,
                            paymentPending));
                        accountDetails.addView(v);
                    }

                    String historyProperty = getString(R.string.showAccountHistory);
                    boolean showHistory = false;
                    if (null != historyProperty && Boolean.parseBoolean(historyProperty)) {
                        showHistory = true;
                    }

                    if (showHistory) {
                        View v = AccountHistoryHelper.createHistoryButton(accountId, AccountSummaryActivity.this, accountDetails, false);
                        accountDetails.addView(v);
                    }

                    // Cells are added in this fixed order: meter read history, tariffs, payment
                    // method, meter readings, last payment, previous balance. The alternating
                    // backgrounds depend on the child count at each insertion, so changing the
                    // order changes the stripes.
                    addMeterReadHistoryCells(contractCursor, accountDetails);
                    addTariffCells(contractCursor, contractType, accountDetails, false);
                    // Payment method cell
                    container = accountDetails;
                    cell = new AccountSummaryDetailView(AccountSummaryActivity.this);
                    cell.setLabel(R.string.account_summary_payment_method);
                    // The payment method text is column 18 of the account row. It is left unset
                    // when the cursor is empty.
                    if (accountCursor.getCount() > 0) {
                        cell.setValue(accountCursor.getString(18));
                    }
                    // Stripes go by the current child count. For example, with 5 children (odd)
                    // the next cell gets no background, and with 6 it gets cell_even.
                    cell.setBackgroundResource((container.getChildCount() % 2) != 0 ? 0 : R.drawable.cell_even);
                    container.addView(cell);
                    addMeterReadingCells(contractCursor, accountDetails);
                    container = accountDetails;
                    id = accountId;
                    cell = new AccountSummaryDetailView(AccountSummaryActivity.this);
                    cell.setLabel(R.string.account_summary_last_payment);
                    // The last payment is the debit column of this account's newest "Payment" row
                    // in payment history, ordered by idx descending. It stays 0 when there is no
                    // such row.
                    ContentResolver cr = getContentResolver();
                    String[] projection = {"debit"};
                    String selection = TableQueryHelper.buildWhereClause(new String[]{"_id", "type"});
                    String[] selectionArgs = {Integer.toString(id), "Payment"};
                    String sortOrder = "idx DESC";
                    Cursor c = cr.query(Cursors.PaymentHistory.uri, projection, selection, selectionArgs, sortOrder);
                    double lastPayment = 0;
                    if (c.moveToFirst()) {
                        lastPayment = c.getDouble(0);
                    }
                    c.close();
                    // Only when history gives 0 does it fall back to column 16 of the account row.
                    // formatCurrency then shows 0 as not applicable.
                    if (lastPayment == 0) {
                        c = null;
                        try {
                            c = AccountHelper.getAccountCursorById(AccountSummaryActivity.this, id);
                            if (c != null && c.getCount() > 0) {
                                lastPayment = c.getDouble(16);
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }

                    cell.setValue(formatCurrency(lastPayment));
                    cell.setBackgroundResource((container.getChildCount() % 2) != 0 ? 0 : R.drawable.cell_even);
                    container.addView(cell);
                    id = accountId;
                    container = accountDetails;
                    cell = new AccountSummaryDetailView(AccountSummaryActivity.this);
                    cell.setLabel(R.string.account_summary_previous_balance);
                    // Column 14 of the account row. Positive values are shown with a "DR" suffix
                    // and negative ones as their absolute value with "CR". For example, 42.1 gives
                    // the formatted 42.1 plus " DR", and -7 gives the formatted 7 plus " CR".
                    double previousBalance = 0;
                    c = null;
                    try {
                        c = AccountHelper.getAccountCursorById(AccountSummaryActivity.this, id);
                        if (c != null && c.getCount() > 0) {
                            previousBalance = c.getDouble(14);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    if (previousBalance > 0) {
                        cell.setValue(formatCurrency(previousBalance) + " DR");
                    } else if (previousBalance < 0) {
                        cell.setValue(formatCurrency(-previousBalance) + " CR");
                    } else {
                        // Here previousBalance is 0, and -0.0 still compares equal to 0, so
                        // formatCurrency returns the not-applicable text.
                        cell.setValue(formatCurrency(-previousBalance));
                    }
                    cell.setBackgroundResource((container.getChildCount() % 2) != 0 ? 0 : R.drawable.cell_even);
                    container.addView(cell);
                } finally {
                    if (accountCursor != null) {
                        accountCursor.close();
                    }
                    if (contractCursor != null) {
                        contractCursor.close();
                    }
                    if (accountDetailsCursor != null) {
                        accountDetailsCursor.close();
                    }
                }

                // Warn once when the last bill history request reported an error
                if (!billHistoryRequested) {
                    billHistoryRequested = true;
                    // The popup appears only if the stored GetBillHistory record for this account
                    // carries the label "-1000". The flag set above holds even when there is no
                    // record, until loadAccountSummaryDetails clears it.
                    Service service = AccountHelper.getServiceRecord(AccountSummaryActivity.this, Service.Name.GetBillHistory, Integer.valueOf(accountId));

                    if (service != null && service.getLabel() != null && service.getLabel().equals("-1000")) {
                        PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title),
                            AccountSummaryActivity.this, getString(R.string.account_summary_bill_error_message), null, null, false);
                    }
                }
        }
    }

    /**
     * Energy summary binding: on connect it stores the binder and posts an EnergyAccountTask, then
     * replaces the energy observer. The task's fifth argument is the current uaaAccessToken, and
     * the task fetches only when that argument is non-empty.
     */
    private ServiceConnection energyAccountsConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder localService) {
            energyAccountsSummarySvc = (EnergyAccountsSummarySvc) localService;
            TestLog.debug(TAG, "EnergyAccountsSummary CONNECTED");

            final String requestId = accountNumber;

            // Posting to the standard view lets onServiceConnected return before the task and its
            // progress dialog start.
            getStandardView().post(new Runnable() {
                public void run() {

                    try {
                        // Any exception thrown while creating or starting the task is only logged.
                        new EnergyAccountTask(AccountSummaryActivity.this, requestId, getString(R.string.account_summary_update_progress_msg), "Please wait", uaaAccessToken).execute();
                    } catch (Exception e) {
                        TestLog.debug(TAG, "Account summary Call failed");
                    }
                }
            });


            handler = new Handler();
            // This listener takes no action for any status. The observer exists only so a
            // registration is held for the service.
            ServiceStatusObserver.ServiceStatusListener listener = new ServiceStatusObserver.ServiceStatusListener() {
                @Override
                public void onCancelled() {
                    getStandardView().setProgressVisible(false);
                }

                @Override
                public void onStatusChanged(Service.Status status) {
                    switch (status) {
                        case FAIL:
                            break;

                        case LOADING:
                            break;

                        case SUCCESS:
                            break;

                        default:
                            break;
                    }
                }
            };

            // Any earlier energy observer is unregistered before being replaced, so rebinding
            // after a token refresh does not leave duplicate registrations.
            if (energyAccountsSummaryRequest != null) {
                energyAccountsSummaryRequest.unregister();
            }
            energyAccountsSummaryRequest = new ServiceStatusObserver(AccountSummaryActivity.this, handler, Service.Name.EnergyAccountsSummary, 0,
                getString(R.string.account_summary_update_progress_msg), false, listener);

            if (energyAccountsSummaryRequest != null) {
                energyAccountsSummaryRequest.register();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            energyAccountsSummarySvc = null;
            TestLog.debug(TAG, "EnergyAccountsSummary DISCONNECTED");
        }
    };

    /**
     * Stores the binder only. Connecting here starts no work.
     */
    private ServiceConnection prepayDetailsConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder localService) {
            prepaySmartDetailsSvc = (ServiceMarker) localService;
            TestLog.debug(TAG, "Prepay Smart Details CONNECTED");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            prepaySmartDetailsSvc = null;
            TestLog.debug(TAG, "Prepay Smart Details DISCONNECTED");
        }
    };

    /**
     * Bill history binding: on connect it stores the service and posts a BillHistoryTask for the
     * current account number, then registers a GetBillHistory observer whose listener ignores
     * every status.
     */
    private ServiceConnection billHistoryConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder localService) {
            billHistorySvc = (EmailUpdateSvc) localService;
            TestLog.debug(TAG, "Bill History CONNECTED");

            final String requestId = accountNumber;

            getStandardView().post(new Runnable() {
                public void run() {
                    try {
                        new BillHistoryTask(AccountSummaryActivity.this, requestId, getString(R.string.account_summary_update_progress_msg), "Please wait").execute();
                    } catch (Exception e) {
                        TestLog.error(TAG, "Failed to request Bill History : ", e);
                    }
                }
            });

            handler = new Handler();
            ServiceStatusObserver.ServiceStatusListener listener = new ServiceStatusObserver.ServiceStatusListener() {
                @Override
                public void onCancelled() {
                    getStandardView().setProgressVisible(false);
                }

                @Override
                public void onStatusChanged(Service.Status status) {
                    switch (status) {

                        case FAIL:

                            break;

                        case LOADING:

                            break;

                        case SUCCESS:
                            break;

                        default:
                            break;
                    }
                }
            };

            billHistoryRequest = new ServiceStatusObserver(AccountSummaryActivity.this, handler, Service.Name.GetBillHistory, 0,
                getString(R.string.account_summary_update_progress_msg), false, listener);

            if (billHistoryRequest != null) {
                billHistoryRequest.register();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            billHistorySvc = null;
            TestLog.debug(TAG, "Bill History DISCONNECTED");
        }
    };

    /**
     * Every connection, including a rebind, immediately starts a new smart card details fetch.
     */
    private ServiceConnection smartCardConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder localService) {
            smartCardSvc = (SmartCardDetailsSvc) localService;
            smartCardBound = true;

            loadSmartCardDetails();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the reference but leaves smartCardBound set, so onDestroy still unbinds.
            smartCardSvc = null;
        }
    };


    /**
     * The binder backs getDirectDebitService and DirectDebitStatusTask. While it is null, the
     * status task skips its fetch.
     */
    private ServiceConnection directDebitConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            directDebitSvc = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder localService) {
            directDebitSvc = (DirectDebitSvc) localService;
        }
    };

    /**
     * On connect it starts a RefreshTokenTask unless one is still pending or running. That task's
     * success retries whichever auth-required step is flagged.
     */
    private ServiceConnection refreshTokenConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            refreshTokenSvc = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder localService) {
            refreshTokenSvc = (TokenSvc) localService;
            refreshTokenBound = true;

            if ((refreshTokenBound) && (refreshTokenConnection != null)) {

                // A new task is built only when there is none, or the last one was cancelled or
                // has finished. This prevents two refreshes running at once.
                if (refreshTask == null || refreshTask.isCancelled() || refreshTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    if (uaaRefreshToken != null) {
                        // The stored refresh token goes in as the task's first argument and the
                        // literal "refresh_token" as its second.
                        refreshTask = new RefreshTokenTask(AccountSummaryActivity.this, "Loading account details...", uaaRefreshToken, "refresh_token");
                        refreshTask.execute();

                    } else {
                        // Without a stored refresh token no request is made, and the user sees an
                        // ineligibility message instead.
                        PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), AccountSummaryActivity.this,
                            getString(R.string.smart_meters_eligibility_ineligible), null, AccountSummaryActivity.this, false);
                    }
                }
            }
        }
    };
    private ServiceConnection prepayTopupConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder localService) {
            prepayTopupSvc = (TopUpSvc) localService;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            prepayTopupSvc = null;
        }
    };

    /**
     * Exposes the top-up binder to click listeners. It returns null until the service bound in
     * onStartActivity has connected, and again after it disconnects.
     */
    @Override
    public final TopUpSvc getService() {
        return prepayTopupSvc;
    }

    /**
     * A child result code of 2 closes this screen whatever the request. Any return from request
     * code 1, which the meter read history cells use, also closes it. For example, returning from
     * meter read history with RESULT_OK still finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2) {
            finish();
            return;
        }

        if (requestCode == 1) {
            finish();
        }
    }

    /**
     * Reports RESULT_CANCELED to the caller and finishes directly, without calling the superclass
     * handler.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Sets up a WebView with JavaScript and DOM storage enabled and loads the authorize URL. Its
     * client shows a progress dialog during page loads, reads the access_token cookie, and then
     * runs the direct debit status task.
     */
    private void loadWebAuth() {

        webView = (WebView) findViewById(R.id.webview);
        // The account number is refreshed here because the web client keeps its own copy for the
        // direct debit status request.
        accountNumber = AccountHelper.getAccountNumber(AccountSummaryActivity.this, Integer.valueOf(accountId));
        // Cookies are synchronised for the authorize URL and the base URL before loading, since
        // the access token is later read back from the base URL's cookies.
        CommonUtils.syncCookies(AccountSummaryActivity.this, authorizeUrl, baseUrl);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // The dialog is shown by onPageStarted and dismissed by onPageFinished.
        progressDialog = new Dialog(AccountSummaryActivity.this, com.lantenex.android.britishgas.R.style.Theme_Popup);
        progressDialog.setContentView(com.lantenex.android.britishgas.R.layout.custom_progress_bar);
        titleView = (TextView) progressDialog.findViewById(com.lantenex.android.britishgas.R.id.title);
        messageView = (TextView) progressDialog.findViewById(com.lantenex.android.britishgas.R.id.message);

        titleView.setText(" Please wait ");
        messageView.setText(" Loading account details...");

        webView.setWebViewClient(new AccountWebViewClient(AccountSummaryActivity.this, progressDialog, baseUrl, accountNumber));

        webView.loadUrl(authorizeUrl);
    }

    /**
     * One instance is created per loadWebAuth call. It owns the progress dialog and a single
     * DirectDebitStatusTask that runs at most once, after a page finishes with an access_token
     * cookie present.
     */
    private final class AccountWebViewClient extends WebViewClient {

        private Dialog progressDialog;

        private String baseUrl;

        private String accountNumber;

        private Context context;

        /**
         * An AsyncTask can execute only once, so onPageFinished starts it only while its status is
         * still PENDING.
         */
        DirectDebitStatusTask directDebitTask = null;

        public AccountWebViewClient(final Context context, Dialog progDialog, String url, String accNum) {
            this.context = context;
            this.progressDialog = progDialog;
            this.baseUrl = url;
            this.accountNumber = accNum;

            directDebitTask = new DirectDebitStatusTask(context, context.getString(R.string.dd_loading_details), accNum);

        }

        /**
         * Records the OAM service as LOADING and upgrades http URLs to https. It then loads the
         * result in this same WebView, except for the secondary redirect BlankPage, which is
         * dropped. Returning true means the WebView never applies its own default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            AccountHelper.recordServiceStatus(context, Service.Name.APIStackOAMService, Service.Status.LOADING);
            Uri uri = Uri.parse(url);
            if (uri.getScheme().equalsIgnoreCase("http")) {
                url = uri.buildUpon().scheme("https").build().toString();
                // The https form is then handled like any other URL below.
            }

            if (!url.equalsIgnoreCase(baseUrl + "/BlankPage/")) {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            try {
                // The dialog shows again on each page start until onPageFinished has dismissed it
                // and set it to null. Any exception from show is swallowed.
                if (progressDialog != null) {
                    progressDialog.show();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Clearing the field after dismissing means later page loads in this client show no
            // dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            String cookies = CookieManager.getInstance().getCookie(baseUrl);
            String token = null;
            if (cookies != null && cookies.length() > 0) {
                // Splitting on ';' leaves a leading space on every cookie after the first, so each
                // cookie is trimmed before matching "access_token". When several match, the last
                // one wins.
                String[] cs = cookies.split(";");

                for (String innerCookie : cs) {
                    if (innerCookie.trim().startsWith("access_token")) {
                        // Takes the text between the first and second '=' of the matching cookie.
                        // For example, "access_token=abc" gives "abc".
                        token = innerCookie.split("=")[1];
                    }
                }
            }

            // Overwritten after every page load, so a page without the cookie sets the field back
            // to null.
            cookieAccessToken = token;

            // The status task runs only when a token was found while the API-stack stamp is still
            // stale, and only on the first such page. That stage is marked SUCCESS first.
            if (cookieAccessToken != null && !isOAuthTokenFresh()) {

                AccountHelper.recordServiceStatus(context, Service.Name.APIStackOAMService, Service.Status.SUCCESS);

                if ((directDebitTask != null) && (directDebitTask.getStatus() != AsyncTask.Status.RUNNING)
                    && (directDebitTask.getStatus() == AsyncTask.Status.PENDING)) {
                    directDebitTask.execute();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL certificate errors are only ignored in testing builds
            if (BritishGasApplication.isTesting()) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }
    }

    /**
     * Reports whether the APIStackOAMService record finished less than 1200000 ms (20 minutes)
     * ago. A missing record, or an end time of 0 or less, counts as stale. For example, an end
     * 1000000 ms ago is fresh, and one 1200000 ms ago is not.
     */
    private boolean isOAuthTokenFresh() {

        Service oamService = AccountHelper.getService(AccountSummaryActivity.this, Service.Name.APIStackOAMService);
        boolean isFresh = false;
        if (oamService != null) {

            long fetchTime = oamService.getEnd();
            if (fetchTime > 0) {
                long diff = System.currentTimeMillis() - fetchTime;

                if (diff < 1200000) {
                    isFresh = true;
                }
            }
        }
        return isFresh;
    }

    /**
     * Reads the stored UAA access and refresh tokens from the secure storage.
     */
    private void loadUaaTokens() {
        // Called at the start of every background task's doInBackground, so it runs on worker
        // threads and rewrites sharedPrefs, secureStorage and both token fields there. The
        // decryption and exception handling match onCreateActivity.
        try {
            PreferencesHelper.getInstance();
            sharedPrefs = PreferencesHelper.getPreferences(AccountSummaryActivity.this, getString(R.string.uaa_token));
            secureStorage = CryptoHelper.getInstance();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (secureStorage.hasAlias("uaaAccess") && secureStorage.hasAlias("uaaRefresh")) {

                    uaaAccessToken = CryptoHelper.decryptAesGcm(secureStorage.getOrCreateAesKey("uaaAccess"),
                        sharedPrefs.getString(getString(R.string.uaa_access_token), ""), sharedPrefs.getString(getString(R.string.uaa_access_token_iv), ""));

                    uaaRefreshToken = CryptoHelper.decryptAesGcm(secureStorage.getOrCreateAesKey("uaaRefresh"),
                        sharedPrefs.getString(getString(R.string.uaa_refresh_token), ""), sharedPrefs.getString(getString(R.string.uaa_refresh_token_iv), ""));
                }
            } else {
                if (secureStorage.hasAlias("uaaRSAAccessRefresh")) {
                    uaaAccessToken = CryptoHelper.decryptAesEcb(CryptoHelper.decryptRsaToAesKey(secureStorage.getPrivateKey("uaaRSAAccessRefresh"),
                        sharedPrefs.getString(getString(R.string.uaa_random_aes), "")), sharedPrefs.getString(getString(R.string.uaa_access_token), ""));

                    uaaRefreshToken = CryptoHelper.decryptAesEcb(CryptoHelper.decryptRsaToAesKey(secureStorage.getPrivateKey("uaaRSAAccessRefresh"),
                        sharedPrefs.getString(getString(R.string.uaa_random_aes), "")), sharedPrefs.getString(getString(R.string.uaa_refresh_token), ""));
                }
            }
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException
            | InvalidKeyException | BadPaddingException | KeyStoreException | IllegalBlockSizeException | CertificateException | IOException | UnrecoverableEntryException | InvalidParameterSpecException e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the cells from the cached bill history when it is recent, otherwise requests it again.
     */
    private void loadAccountSummaryDetails() {
        // Success within 1200000 ms (20 minutes) rebuilds from cached data. For example, an end
        // time 600000 ms ago takes the cached path. No record, an end of 0 or less, or an older
        // success resets the error-popup flag and rebinds the bill history service. The start time
        // is only logged.
        accountNumber = AccountHelper.getAccountNumber(AccountSummaryActivity.this, Integer.valueOf(accountId));
        Service service = AccountHelper.getServiceRecord(AccountSummaryActivity.this, Service.Name.GetBillHistory, Integer.valueOf(accountId));
        if (service != null) {
            long lastRequest = service.getStart();
            long lastSuccess = service.getEnd();
            TestLog.debug(TAG, "Bill History LAST REQUEST " + new Date(lastRequest));
            TestLog.debug(TAG, "Bill History LAST SUCCESS " + new Date(lastSuccess));
            if (lastSuccess > 0) {
                long elapsed = System.currentTimeMillis() - lastSuccess;
                TestLog.debug(TAG, "Bill History ELAPSED SINCE SUCCESS " + elapsed / 1000);
                if (elapsed < 1200000) {
                    buildAccountCells();
                    return;
                }
            }
        }
        billHistoryRequested = false;
        bindBillHistoryService();
    }

    /**
     * Fetches the bill history through the bound service off the main thread, then rebuilds the
     * account cells. Cancellation, a general exception, or a ServiceException only log and return
     * without rebuilding.
     */
    final class BillHistoryTask extends ProgressDialogTask {
        private String accountNumber;

        private ServiceException serviceError;

        private Exception exception;

        public BillHistoryTask(Context context, String accountNumber, String title, String messageId) {
            super(context, title, messageId);
            this.accountNumber = accountNumber;
        }

        @Override
        protected void finishProgress(Void result) {
            super.finishProgress(result);
            if (isCancelled()) {
                return;
            }

            if (exception != null) {
                // Log the error
                TestLog.error(TAG, "Failed to Get Bill History Service Exception : ", exception);
                return;
            }

            if (serviceError != null) {

                TestLog.error(TAG, "Failed to Get Bill History ServiceException : ", serviceError);
                return;
            }
            buildAccountCells();
        }

        @Override
        protected Void doInBackground(Object... params) {
            TestLog.debug(TAG, "Nectar Account Summary - Async Background Service Call");
            setCancelable(false);
            try {
                // When the service is not bound, nothing is fetched, and finishProgress still
                // rebuilds the cells from whatever data is already stored.
                if (billHistoryBound) {
                    billHistorySvc.fetchBillHistory(accountNumber, "BillHistory.json");
                }
            } catch (ServiceException e) {
                serviceError = e;
            } catch (Exception e) {
                exception = e;
                if (BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Runs the energy summary fetch. The fifth constructor argument, named energyAccountNumber,
     * only gates whether the fetch happens. Callers pass the UAA access token there.
     */
    final class EnergyAccountTask extends ProgressDialogTask {
        private String accountNumber;

        private ServiceException serviceError;

        private String energyAccountNumber;

        private Exception exception;

        public EnergyAccountTask(Context context, String accountNumber, String title, String messageId, String energyAccountNumber) {
            super(context, title, messageId);
            this.accountNumber = accountNumber;

            this.energyAccountNumber = energyAccountNumber;
        }

        /**
         * With no error and a null summary it does nothing. A 401 or an active account sets the
         * energy retry flag and leads to bindRefreshTokenService at the end. Other service errors,
         * or an inactive account with a non-negative balance, fall back to
         * loadAccountSummaryDetails.
         */
        @Override
        protected void finishProgress(Void result) {
            super.finishProgress(result);
            if (isCancelled()) {
                return;
            }

            if (exception != null) {
                // Log the error
                TestLog.error(TAG, "Failed to get Energy Account summary", exception);
                PopupDialogs.showPopupWithIntent(getString(R.string.push_notification_ticker_text), AccountSummaryActivity.this,
                    getString(R.string.error_failed_to_get_card_details), null, AccountSummaryActivity.this, false);
                return;
            }

            if (serviceError != null) {

                // HTTP 401 (Unauthorized) selects the energy retry, so the refresh token task will
                // rebind the energy service once it has a new token.
                if (serviceError.getErrorCode() == 401) {
                    smartDetailsAuthRequired = false;
                    vendAuthRequired = false;
                    energyAuthRequired = true;
                    energyAccountsBound = true;
                } else {
                    TestLog.error(TAG, "Failed to get Energy Account summary", serviceError);
                    loadAccountSummaryDetails();
                    return;
                }
            } else {
                if (energyAccountSummary == null) {
                    return;
                }
                // An inactive account with a negative balance returns without writing anything or
                // building cells.
                if (!energyAccountSummary.isActive()) {
                    double cur_balance;
                    if (energyAccountSummary.getBalance() >= 0) {
                        cur_balance = energyAccountSummary.getBalance();

                        ContentValues values = new ContentValues();

                        // The balance is stored negated when the summary's getAccountNumber text
                        // equals "credit" (ignoring case), and unchanged otherwise. For example,
                        // 25.0 with "credit" is stored as -25.0.
                        if (energyAccountSummary.getAccountNumber().equalsIgnoreCase("credit")) {
                            values.put("cur_balance", -((cur_balance == 0.0) ? 0.0 : cur_balance));
                            TableQueryHelper.updateById(Cursors.Account.uri, values, accountId);
                        } else {
                            values.put("cur_balance", cur_balance);
                            TableQueryHelper.updateById(Cursors.Account.uri, values, accountId);
                        }

                        loadAccountSummaryDetails();
                        return;
                    }
                    return;
                } else {
                    // An active account is treated like a 401: the energy connection is unbound
                    // and a token refresh follows. bound is set true first so that the check just
                    // below unbinds and then clears it.
                    smartDetailsAuthRequired = false;
                    vendAuthRequired = false;
                    energyAuthRequired = true;
                    energyAccountsBound = true;

                    if (energyAccountsConnection != null && energyAccountsBound) {
                        unbindService(energyAccountsConnection);
                        energyAccountsBound = false;
                    }
                }
            }
            bindRefreshTokenService();
        }

        @Override
        protected Void doInBackground(Object... params) {
            setCancelable(false);
            try {
                // If the service is not bound, nothing is fetched and finishProgress sees a null
                // summary.
                if (energyAccountsBound) {
                    energyAuthRequired = true;
                    vendAuthRequired = false;
                    smartDetailsAuthRequired = false;

                    loadUaaTokens();
                    if (this.energyAccountNumber != null && this.energyAccountNumber.length() > 0) {
                        // The request uses the task's own account number, the request id copied
                        // from the activity field when the task was created.
                        energyAccountSummary = energyAccountsSummarySvc.fetchEnergyAccountSummary(String.valueOf(accountNumber));
                    }
                }
            } catch (ServiceException e) {
                serviceError = e;
            } catch (Exception e) {
                exception = e;
                if (BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Returns null until the direct debit service bound in onStartActivity has connected, and
     * again after it disconnects.
     */
    @Override
    public final DirectDebitSvc getDirectDebitService() {
        return directDebitSvc;
    }

    /**
     * Fetches the direct debit summary using the cookie token and account number. On a non-success
     * status it sends the reference, or a default message, to the tracker. On "Success", with the
     * notification property enabled (default true), it rebuilds the account cells.
     */
    private final class DirectDebitStatusTask extends ProgressDialogTask {

        private Context context;

        private String accountNumber;

        private DirectDebitSvc.DDCPSSummary summary;

        public DirectDebitStatusTask(Context context, String title, String accountNumber) {
            super(context, title);
            this.context = context;

            this.accountNumber = accountNumber;
        }

        @Override
        protected void finishProgress(Void result) {
            super.finishProgress(result);

            String defaultMessage = getString(R.string.direct_debit_cps_service_failure);
            // A null summary, from an unbound service or any caught exception, or a null status,
            // leaves the screen as it is.
            if ((summary != null) && (summary.getStatus() != null)) {
                if (!summary.getStatus().equalsIgnoreCase("Success")) {

                    if (summary.getReference() != null && summary.getReference().length() != 0) {
                        defaultMessage = summary.getReference();
                    }

                    OmnitureTracker.trackDetailed(context, context.getString(R.string.account_summary_screen),
                        context.getString(R.string.direct_debit_area), defaultMessage);

                } else if (summary.getStatus().equalsIgnoreCase("Success")) {
                    boolean showNotification = PropertiesHelper.getBooleanProperty(Cursors.Properties.Values.SHOW_DD_NOTIFICATION, true);
                    if (showNotification) {
                        accountDetails = (LinearLayout) findViewById(R.id.accountDetails);
                        accountDetails.removeAllViews();
                        buildAccountCells();
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                if (directDebitSvc != null) {
                    summary = directDebitSvc.fetchDDCPSSummary(cookieAccessToken, accountNumber);
                }
            } catch (com.lantenex.android.britishgas.service.ServiceException e) {
                // ServiceExceptions are printed only in testing builds, and all other exceptions
                // are ignored. Either way the summary stays null.
                if (BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Repeats the API-stack freshness check once the web-view start task reports completion, and
     * loads the authorize page only when the stamp is stale.
     */
    @Override
    public final void onComplete() {
        if (!isOAuthTokenFresh()) {
            loadWebAuth();
        }
    }

    /**
     * Each call binds again. The connection callback then starts a refresh task unless one is
     * still active.
     */
    protected final void bindRefreshTokenService() {
        Intent i = new Intent(AccountSummaryActivity.this, UAAOauthRefreshTokenSvcImpl.class);
        i.setAction("com.lantenex.android.britishgas.svc.UAAOauthRefreshTokenSvc");
        refreshTokenBound = bindService(i, refreshTokenConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Fetches smart card details with the current access token. A 401 or a result code of -9000
     * selects the smart-details retry and refreshes the token. Any other success moves on to
     * binding the vend service, and other failures show a generic error popup.
     */
    private final class SmartCardTask extends ProgressDialogTask {

        private SmartCardDetailsSvc smartCardSvc;

        private ServiceException serviceError;

        private Exception exception;

        private GetSmartCardDetailsDto smartCardDetails;

        public SmartCardTask(AccountSummaryActivity context, String message, SmartCardDetailsSvc smartCardSvc) {
            super(context, message);
            this.smartCardSvc = smartCardSvc;
        }

        @Override
        protected void finishProgress(Void result) {
            super.finishProgress(result);
            String defaultMessage = getString(R.string.error_failed_to_get_card_details);

            if (exception != null) {
                PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), AccountSummaryActivity.this,
                    defaultMessage, null, AccountSummaryActivity.this, false);
                return;
            }

            if (serviceError != null) {

                if (serviceError.getErrorCode() == 401) {
                    smartDetailsAuthRequired = true;
                    vendAuthRequired = false;
                    energyAuthRequired = false;
                    bindRefreshTokenService();
                } else {
                    PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), AccountSummaryActivity.this,
                        defaultMessage, null, AccountSummaryActivity.this, false);
                }
            } else {
                // A -9000 result code is handled the same way as a 401, even though the call
                // itself returned without throwing.
                if (smartCardDetails.getResultCode() == -9000) {
                    smartDetailsAuthRequired = true;
                    vendAuthRequired = false;
                    energyAuthRequired = false;
                    bindRefreshTokenService();
                } else {
                    bindVendService();
                }
            }
        }

        @Override
        protected Void doInBackground(Object... arg0) {
            try {
                loadUaaTokens();

                // The token is re-read from storage just before the call, so this request uses the
                // stored token whenever the key aliases exist.
                smartCardDetails = smartCardSvc.getSmartCardDetails(uaaAccessToken);

            } catch (ServiceException e) {
                serviceError = e;
                e.printStackTrace();
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            }
            return null;
        }
    }


    /**
     * Requests a new access token from the bound token service. On success it repeats the flagged
     * step: energy rebinding first, then vend, then smart card details. Every failure shows the
     * same generic popup.
     */
    private final class RefreshTokenTask extends ProgressDialogTask {

        private String accessToken;

        private String refreshToken;

        private ServiceException serviceError;

        private Exception exception;

        public RefreshTokenTask(Context context, String message, String accessToken, String refreshToken) {
            super(context, message);
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }

        @Override
        protected void finishProgress(Void result) {
            super.finishProgress(result);
            String defaultMessage = getString(R.string.error_failed_to_get_card_details);

            if (exception != null) {
                PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), AccountSummaryActivity.this,
                    defaultMessage, null, AccountSummaryActivity.this, false);
                return;
            }

            if (serviceError != null) {

                // HTTP 400 (Bad Request) shows the same popup in both branches, whatever the
                // sub-type.
                if (serviceError.getErrorCode() == 400) {
                    AccountType accountSubType;

                    AccountHelper.getAccountType(AccountSummaryActivity.this, accountId);
                    accountSubType = AccountHelper.getAccountSubType(AccountSummaryActivity.this, accountId);

                    if (accountSubType == AccountType.PREPAY || accountSubType == AccountType.PREPAY) {
                        PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), AccountSummaryActivity.this,
                            defaultMessage, null, AccountSummaryActivity.this, false);
                    } else {
                        if(energyAccountsConnection!=null){
                            boolean energyAccountServiceBound = energyAccountsBound;
                        }
                        PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), AccountSummaryActivity.this,
                            defaultMessage, null, AccountSummaryActivity.this, false);
                    }
                } else {
                    PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), AccountSummaryActivity.this,
                        defaultMessage, null, AccountSummaryActivity.this, false);
                }
            } else {

                // A successful call that left the access token null is treated as a failure.
                if (uaaAccessToken == null) {
                    PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), AccountSummaryActivity.this,
                        defaultMessage, null, AccountSummaryActivity.this, false);
                    return;
                }

                // The energy retry unbinds the old connection and binds again, so the connection
                // callback starts a fresh EnergyAccountTask with the new token.
                if (energyAuthRequired) {
                    if (energyAccountsConnection != null && energyAccountsBound){
                        unbindService(energyAccountsConnection);
                    }
                    bindEnergyAccountsService();
                } else if (vendAuthRequired) {
                    loadVendDetails();
                } else if (smartDetailsAuthRequired) {
                    loadSmartCardDetails();
                }
            }
        }

        @Override
        protected Void doInBackground(Object... arg0) {
            try {
                loadUaaTokens();
                // The service's result replaces the access token field, which the retried step
                // then uses.
                uaaAccessToken = refreshTokenSvc.requestToken(accessToken, refreshToken, "refresh_token_test");
            } catch (ServiceException e) {
                e.printStackTrace();
                serviceError = e;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                exception = e;
            }
            return null;
        }

    }

    /**
     * Each connection sets vendBound and starts a new vend fetch. That is how handleVendResult's
     * unbind and rebind trigger the second account's fetch.
     */
    private ServiceConnection vendConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder localService) {
            vendSvc = (VendTransactionsSvc) localService;
            vendBound = true;

            loadVendDetails();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            vendSvc = null;
            vendBound = false;
        }
    };

    /**
     * The bindService result is stored in vendBound, which unbindVendService checks.
     */
    private void bindVendService() {

        TestLog.debug("GasTopupTabFragment", " bindService bindService bindService bindService bindService ");
        Intent intent = new Intent(AccountSummaryActivity.this, PrepayVendTransactionsSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.PrepayVendTransactionsSvc");
        vendBound = bindService(intent, vendConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Handles the vend transactions result: refreshes the token, fetches the second account or builds the prepay cells.
     */
    private void handleVendResult(VendTransactionsSessionDto vendSession) {
        // A null session skips straight to the prepay cells. -9000 starts a vend token refresh.
        // With two prepay accounts, the first result rebinds the vend service to fetch the second
        // account. With one account, or two after the second fetch, the details service is bound
        // and the prepay cells are built. Any other count returns with no cells.
        if (vendSession != null) {
            if (vendSession.getResultCode() == -9000) {
                vendAuthRequired = true;
                energyAuthRequired = false;
                smartDetailsAuthRequired = false;
                bindRefreshTokenService();
                return;
            }
            int accountCount = AccountHelper.getPrepayAccountIds(AccountSummaryActivity.this).size();
            if (accountCount > 0 && accountCount == 2 && !vendFetchedOnce) {
                vendFetchedOnce = true;
                unbindVendService();
                bindVendService();
                return;
            }
            // Reached only when the count is not 2 or the second fetch has already run. With
            // exactly one account the cells are built here. Counts of 0 or 3 and more return
            // without building anything.
            if (accountCount <= 0 || accountCount != 2 || !vendFetchedOnce) {
                if (accountCount > 0 && accountCount == 1) {
                    bindPrepayDetailsService();
                    buildPrepayCells();
                }
                return;
            }
        }
        bindPrepayDetailsService();
        buildPrepayCells();
    }

    /**
     * Fetches vend transactions for the gas or electricity smart card number, then passes the
     * session to handleVendResult. General exceptions are only logged. A 401 starts a vend token
     * refresh. Other service errors still continue with whatever session was set, which is null
     * when the call threw.
     */
    public final class VendTask extends ProgressDialogTask {

        private VendTransactionsSvc vendSvc;

        private ServiceException serviceError;

        private Exception exception;

        private VendTransactionsSessionDto vendSession;

        public VendTask(Context context, String message, VendTransactionsSvc vendSvc) {
            super(context, message);
            this.vendSvc = vendSvc;
        }

        @Override
        protected void finishProgress(Void result) {
            super.finishProgress(result);
            String defaultMessage = getString(R.string.error_failed_to_get_card_details);

            if (exception != null) {
                TestLog.error("", "Get Vend details failed with Exception", exception);
                return;
            }
            if (serviceError != null) {
                TestLog.error("", "Get card details failed with Service Exception", serviceError);
                if (serviceError.getErrorCode() == 401) {
                    vendAuthRequired = true;
                    energyAuthRequired = false;
                    smartDetailsAuthRequired = false;
                    bindRefreshTokenService();
                    return;
                }
                handleVendResult(vendSession);
                return;
            }
            handleVendResult(vendSession);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
            try {
                loadUaaTokens();

                int accountCount = AccountHelper.getPrepayAccountIds(AccountSummaryActivity.this).size();
                // With one prepay account, the current account's type picks the gas or the
                // electricity number. With two accounts, vendFetchedOnce picks gas first and
                // electricity second. Any other count leaves the session null.
                if (accountCount > 0 && accountCount == 1) {
                    if (AccountHelper.getContractAccountType(AccountSummaryActivity.this, accountId).toString().equalsIgnoreCase(gasTypeName)) {
                        vendSession = vendSvc.getVendTransactions(gasAccountNumber, uaaAccessToken);
                    } else {
                        vendSession = vendSvc.getVendTransactions(electricityAccountNumber, uaaAccessToken);
                    }
                } else if (accountCount > 0 && accountCount == 2) {
                    if (!vendFetchedOnce) {
                        vendSession = vendSvc.getVendTransactions(gasAccountNumber, uaaAccessToken);
                    } else {
                        vendSession = vendSvc.getVendTransactions(electricityAccountNumber, uaaAccessToken);
                    }
                }
            } catch (ServiceException e) {
                serviceError = e;
            } catch (Exception e) {
                exception = e;
            }
            return null;
        }
    }

    /**
     * A new task per call, because an AsyncTask executes only once. It receives vendSvc as it is
     * now.
     */
    final void loadVendDetails() {
        vendTask = new VendTask(AccountSummaryActivity.this, getString(R.string.account_summary_update_progress_msg), vendSvc);
        vendTask.execute();
    }

    /**
     * vendBound is not cleared here. A following bindVendService overwrites it with the new bind
     * result.
     */
    private void unbindVendService() {
        if ((vendConnection != null) && (vendBound)) {
            this.unbindService(vendConnection);
        }
    }

    /* Method to add Meter reading cells */

    private void addMeterReadingCells(Cursor contractCursor, ViewGroup container) {
        // Adds one last-meter-reading cell per contract row, showing column 2. With several rows,
        // each label names electricity or gas according to column 4, and a type that is neither
        // keeps the cell's default label. A single row gets the generic label.
        boolean movedToFirst = contractCursor.moveToFirst();
        if (movedToFirst) {
            boolean multipleReadings = contractCursor.getCount() > 1;
            do {
                AccountSummaryDetailView cell = new AccountSummaryDetailView(AccountSummaryActivity.this);
                if (multipleReadings) {
                    String accountName = contractCursor.getString(4);
                    AccountType type = AccountType.fromLabel(accountName);
                    if (type.isElectricity()) {
                        cell.setLabel(R.string.account_summary_last_meter_reading_electric);
                    } else if (type.isGas()) {
                        cell.setLabel(R.string.account_summary_last_meter_reading_gas);
                    }
                } else {
                    cell.setLabel(R.string.account_summary_last_meter_reading_generic);
                }
                cell.setValue(contractCursor.getString(2));
                cell.setBackgroundResource((container.getChildCount() % 2) != 0 ? 0 : R.drawable.cell_even);
                container.addView(cell, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } while (contractCursor.moveToNext());
        }
    }

    // Add meter read history cell if myenergy is enabled
    private void addMeterReadHistoryCells(Cursor contractCursor, ViewGroup container) {

        // The list is replaced on every call, so clicks on cells from an earlier build would read
        // the new list.
        if (meterReadFlags != null) {
            meterReadFlags.clear();

        }

        meterReadFlags = new ArrayList<Boolean>();

        boolean multipleReadings = contractCursor.getCount() > 1;

        // Meter read history cells appear only when my-energy is enabled. With several contract
        // rows, one cell per row is added, labelled by type from column 4.
        if (myEnergyEnabled && multipleReadings) {
            if (contractCursor.moveToFirst()) {
                int index = 0;
                do {
                    String viewText = getString(R.string.consumption_options_meter_read_history_label);

                    String accountName = contractCursor.getString(4);
                    AccountType type = AccountType.fromLabel(accountName);
                    if (type.isElectricity()) {
                        viewText = viewText + " - " + "Electricity";
                    } else if (type.isGas()) {
                        viewText = viewText + " - " + "Gas";
                    }

                    View cellWithImage = CellViews.createCellWithImage(container, 0, viewText, R.drawable.d4_4_2_list_element_arrow);
                    // Column 0 is captured per row as the contract account id passed to the
                    // history screen for that cell.
                    final int id = contractCursor.getInt(0);

                    if (Formats.parseBoolean(contractCursor.getString(20))) {
                        meterReadFlags.add(true);
                    } else {
                        meterReadFlags.add(false);
                    }

                    // Cell ids run 1, 2, ... in row order, and each flag sits at index id-1. For
                    // example, rows gas then electricity give ids 1 and 2, reading flags 0 and 1
                    // on click.
                    index = index + 1;
                    cellWithImage.setId(index);
                    cellWithImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SuppressLint("ResourceType")
                        public void onClick(View v) {
                            Intent i = new Intent(AccountSummaryActivity.this, MeterReadHistoryActivity.class);
                            i.putExtra("contract.account.id", id);
                            i.putExtra("is_electricity", (boolean) meterReadFlags.get(v.getId() - 1));
                            // Request code 1 makes onActivityResult finish this screen when the
                            // history screen returns.
                            startActivityForResult(i, 1);
                        }
                    });
                    container.addView(cellWithImage);
                } while (contractCursor.moveToNext());
            }
        } else if (myEnergyEnabled && !multipleReadings) {
            // With a single contract row, the cell is added only if a contract account id came
            // with the intent and column 20 is non-empty. The parsed flag goes into
            // meterReadEnabled, which the click reads later.
            if (contractAccountId >= 0) {
                View cellWithImage = CellViews.createCellWithImage(container, 0,
                    getString(R.string.consumption_options_meter_read_history_label), R.drawable.d4_4_2_list_element_arrow);
                String accountMeterRead = contractCursor.getString(20);

                if (accountMeterRead != null && accountMeterRead.length() > 0) {

                    if (Formats.parseBoolean(accountMeterRead)) {
                        meterReadEnabled = true;
                    } else {
                        meterReadEnabled = false;
                    }

                    cellWithImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(AccountSummaryActivity.this, MeterReadHistoryActivity.class);
                            i.putExtra("contract.account.id", contractAccountId);
                            i.putExtra("is_electricity", meterReadEnabled);
                            startActivityForResult(i, 1);
                        }
                    });
                    container.addView(cellWithImage);
                }
            }
        }
    }

    /* Method to add Tariff cell with logic based on different scenarios */

    private void addTariffCells(Cursor contractCursor, ContractType contractType, ViewGroup container, boolean fromPrepay) {
        // Adds one tariff cell per contract row. COMBINED contracts label it by energy type,
        // SINGLE contracts use the generic tariff label, and other contract types leave the label
        // unset. An empty column-5 value shows as not applicable.
        boolean movedToFirst = contractCursor.moveToFirst();

        if (movedToFirst) {
            do {
                String accountName = contractCursor.getString(4);
                AccountType type = AccountType.fromLabel(accountName);

                AccountSummaryDetailView cell = new AccountSummaryDetailView(AccountSummaryActivity.this);
                switch (contractType) {
                    case COMBINED:
                        if (type.isElectricity()) {
                            cell.setLabel(R.string.account_summary_electricity_tariff_label);
                        } else if (type.isGas()) {
                            cell.setLabel(R.string.account_summary_gas_tariff_label);
                        }
                        break;

                    case SINGLE:
                        cell.setLabel(R.string.account_summary_tariff_label);
                        break;

                    default:
                        break;
                }

                String tariffValue = contractCursor.getString(5);
                if (tariffValue.length() > 0) {
                    cell.setValue(tariffValue);
                } else {
                    cell.setValueNotApplicable();
                }
                cell.setBackgroundResource(
                    (container.getChildCount() % 2) != 0 ? 0 : R.drawable.cell_even);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                if (fromPrepay) {
                    // setPadding takes pixels, so prepay tariff cells get 20 px on the left and 30
                    // px at the top and bottom, whatever the screen density.
                    cell.setPadding(20, 30, 0, 30);
                }

                container.addView(cell, cellParams);

            } while (contractCursor.moveToNext());
        }
    }

    /**
     * Returns the not-applicable text for zero, including -0.0, because -0.0 == 0 is true. Any
     * other value goes through the currency format resource. Callers use this, so a missing
     * payment shows as n/a rather than a zero amount.
     */
    private String formatCurrency(double value) {
        if (value == 0) {
            return getString(R.string.na);
        }
        return getString(R.string.account_summary_last_payment_currency, value);
    }

    /**
     * Binds the prepay details service with the accountNumbers array as an extra. The connection
     * only stores the binder, so binding starts no fetch.
     */
    private void bindPrepayDetailsService() {
        TestLog.debug(TAG, "Bind Prepay Smart Details Service");

        Intent intent = new Intent(AccountSummaryActivity.this, PrepayBoundSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.PrepayBoundSvc");

        intent.putExtra("accountNumbers", accountNumbers);
        prepayDetailsBound = bindService(intent, prepayDetailsConnection, Context.BIND_AUTO_CREATE);
    }

}
