/*
 * Shows a portal web page inside a WebView, chosen by the MODULE_NAME, WebUrlString, PostData and
 * customer-name extras of the launching intent. On create it checks whether the last
 * OAMAuthenticate success is under 20 minutes old. If it is, it builds the WebView at once;
 * otherwise it starts WebViewSvc to log in and waits for the service-status observer to report
 * SUCCESS before building it. Building the view copies the app's java.net cookies into the WebView
 * cookie store, adds a module-specific query to the URL and loads it. The inner client then steers
 * each navigation: it reloads trusted http links as https, leaves for the home or help screens,
 * and closes the screen on untrusted hosts.
 */
package com.lantenex.android.britishgas.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.help.HelpActivity;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.HttpCookie;
import java.util.Date;
import java.util.List;

public class WebViewActivity extends BritishGasBaseActivity {
    private final String logTag = "WebViewActivity";
    private final String movingHomeQuery = "cid=hmvappand";
    private final String trustedHost = "www.utility-portal.example";
    /**
     * homeMovePath and accountDetailsPath are matched against the end of each navigated URL, and
     * either one closes the screen with RESULT_RETURN_HOME.
     */
    private final String homeMovePath = "/youraccount/discover/homemove.html";
    private final String accountDetailsPath = "/Your_Account/Account_Details/";
    /**
     * A URL ending in this path opens the app's own HelpActivity instead of the page.
     */
    private final String helpLookUpPath = "/HelpAndAdvice/LookUp/";
    private final String rewardsQuery = "cid=BGapp_BGRewards";
    private Intent intent = null;
    private String moduleName = null;
    /**
     * Read once when the activity object is constructed. syncCookies adds the customer cookies
     * only if the WebView already holds a cookie for this URL.
     */
    private String baseUrl = BritishGasApplication.getInstance().getBackEndServer().getUrl().toString();
    /**
     * Starts as the WebUrlString extra. createWebView appends the module's query to it, and
     * syncCookies sets the customer cookies against it before that query is added.
     */
    private String webUrl = null;
    /**
     * Query text appended after '?' for the SmartMeterBooking, PreSmart and DirectDebitCPS
     * modules.
     */
    private String postData = null;
    private String customerTitle = null;
    private String customerSurname = null;
    /**
     * Stays null until createWebView passes the domain check, so the lifecycle and key methods
     * test it for null.
     */
    private WebView webView;
    private Handler handler;
    private ServiceStatusObserver loginService;
    /**
     * Shown in onCreateActivity, dismissed when a page finishes loading and dismissed again in
     * onDestroyActivity.
     */
    private Dialog progressDialog;
    private TextView titleView;

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // Without a launching intent there is no URL or module to show.
        if (getIntent() == null) {
            finish();
            return;
        }

        intent = getIntent();
        // Each extra overwrites its field only when present, so an absent extra leaves that field
        // null.
        if (intent.getStringExtra("MODULE_NAME") != null) {
            moduleName = intent.getStringExtra("MODULE_NAME");
        }

        if (intent.getStringExtra("WebUrlString") != null) {
            webUrl = intent.getStringExtra("WebUrlString");
        }

        if (intent.getStringExtra("PostData") != null) {
            postData = intent.getStringExtra("PostData");
        }

        if (intent.getStringExtra("CustomerTitle") != null) {
            customerTitle = intent.getStringExtra("CustomerTitle");
        }

        if (intent.getStringExtra("CustomerSurname") != null) {
            customerSurname = intent.getStringExtra("CustomerSurname");
        }

        setContentView(R.layout.web_view_layout);

        // Show a progress dialog while the page loads
        progressDialog = new Dialog(this, R.style.Theme_Popup);
        progressDialog.setContentView(R.layout.custom_progress_bar);
        titleView = (TextView) progressDialog.findViewById(R.id.title);
        titleView.setText("Please wait");
        progressDialog.show();

        // The header title follows the module name, compared without regard to case. Any other
        // name keeps the default header.
        if (moduleName.equalsIgnoreCase("SmartMeterBooking")) {
            getStandardView().setHeaderTitle(getString(R.string.smart_meters_eligibility_title));
        } else if (moduleName.equalsIgnoreCase("MovingHome")) {
            getStandardView().setHeaderTitle(getString(R.string.moving_home_title));
        } else if (moduleName.equalsIgnoreCase("PreSmart")) {
            getStandardView().setHeaderTitle(getString(R.string.my_energy_title));
        } else if (moduleName.equalsIgnoreCase("DirectDebitCPS")) {
            getStandardView().setHeaderTitle(getString(R.string.dd_review_page_title));
        } else if (moduleName.equalsIgnoreCase("Rewards")) {
            getStandardView().setHeaderTitle(getString(R.string.rewards_title));
        }

        TestLog.debug(logTag, " Initialise Login Service Observer ");

        // This Handler is created during onCreate, so it posts to the UI thread. The observer and
        // the SUCCESS callback both use it.
        handler = new Handler();
        ServiceStatusObserver.ServiceStatusListener listener = new ServiceStatusObserver.ServiceStatusListener() {

            @Override
            public void onStatusChanged(final Service.Status status) {
                switch (status) {
                    case LOADING: {
                        TestLog.debug("", " ****** Loading Login observer ******** ");
                        break;
                    }
                    case SUCCESS: {
                        // Posted to the UI handler because createWebView finds and configures
                        // views.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // do stuff on UI thread
                                TestLog.debug("", " ****** Success Login observer ******** ");
                                if (webView == null) {   // each change of the services table reports SUCCESS again
                                    createWebView();
                                }
                            }
                        });

                        break;
                    }
                    case FAIL:
                        TestLog.debug("", " ****** Failure Login observer ******** ");
                        break;

                    default:
                        break;
                }

            }

            @Override
            public void onCancelled() {
                // Only hides the standard view's progress indicator. No WebView is built on this
                // path.
                getStandardView().setProgressVisible(false);

            }
        };

        boolean cancelable = false;
        // The observer watches the OAMAuthenticate service with a non-cancelable "Please wait"
        // message. It is registered in onResumeActivity and unregistered in onStopActivity.
        loginService = new ServiceStatusObserver(this, handler, Service.Name.OAMAuthenticate,
                0, "Please wait ", cancelable, listener);

        boolean sessionValid = false;
        Service service  = AccountHelper.getService(this, Service.Name.OAMAuthenticate);
        if (service != null) {
            // Start and end are epoch milliseconds, logged here as Dates.
            long requestTime = service.getStart();
            long lastSucess = service.getEnd();
            TestLog.debug("WebViewActivity", "OAM LAST REQUEST " + new java.util.Date(requestTime));

            TestLog.debug("WebViewActivity", "OAM LAST SUCCESS " + new java.util.Date(lastSucess));
            // An end time of zero or less leaves sessionValid false, so a fresh login is started.
            if (lastSucess > 0) {
                long elapsed = System.currentTimeMillis() - lastSucess;
                TestLog.debug("WebViewActivity", "OAM ELAPSED SINCE SUCCESS " + (elapsed / 1000));
                // The limit is 20 minutes, which is 1,200,000 ms. For example, a success 19
                // minutes ago (1,140,000 ms elapsed) reuses the session, while one 21 minutes ago
                // (1,260,000 ms) starts WebViewSvc.
                if (elapsed < 20 * 60 * 1000) {
                    sessionValid = true;
                    TestLog.debug("WebViewActivity", "SESSION STILL VALID");

                }
            }
        }
        if (sessionValid) {
            createWebView();
        } else {
            // WebViewSvc runs the login in the background. The observer's SUCCESS status is what
            // later calls createWebView on this path.
            Intent serviceIntent = new Intent(this, WebViewSvc.class);
            startService(serviceIntent);
        }

    }

    @Override
    protected final void onPauseActivity() {
        super.onPauseActivity();
        TestLog.debug(logTag, " On pause ");

        // Pause the WebView through reflection
        try {
            // Lookup failures and exceptions thrown by onPause are swallowed, so a failed pause
            // never interrupts the activity's own pause.
            if (webView != null && Class.forName("android.webkit.WebView").getMethod("onPause",
                    (Class[]) null) != null) {   // none yet while the session is renewed, or after a refused page
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);
            }
        } catch (ClassNotFoundException | NoSuchMethodException
                | InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }

    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();
        if (webView != null) {
            // Resumes the WebView paused in onPauseActivity, then re-registers the login observer
            // that onStopActivity unregistered.
            webView.onResume();
        }
        if (null != loginService) {
            loginService.register();
        }
    }

    @Override
    protected final void onStopActivity() {
        super.onStopActivity();
        if (null != loginService) {
            loginService.unregister();
        }
    }

    @Override
    protected final void onDestroyActivity() {
        // A refused page can finish the screen while the progress dialog still shows.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyActivity();
    }

    @SuppressLint("NewApi")
    final void createWebView() {
        TestLog.debug(logTag, " Web view create called ");
        // This check runs before any view is touched. An untrusted start URL closes the screen
        // with no WebView, which is why other methods test webView for null.
        if (!isTrustedDomain(webUrl)) {
            TestLog.debug(logTag, " Incorrect domain ");
            finish();
            return;
        }
        TestLog.debug(logTag, " Customer Title: " + customerTitle + " Customer Surname: " + customerSurname);
        // The WebView comes from the layout set in onCreateActivity.
        webView = (WebView) findViewById(R.id.webview);

        // Cookies are copied before the first loadUrl so the first request already carries the
        // app's cookies. Customer cookies are keyed to webUrl before its query is added below.
        syncCookies();
        webView.getSettings().setJavaScriptEnabled(true);

        // Enable DOM storage for the loaded pages.
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new UrlLoadingClient());
        // Remote content debugging is turned on only in testing builds on KitKat or later.
        if (BritishGasApplication.isTesting() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (moduleName.equalsIgnoreCase("SmartMeterBooking")) {
            webUrl = webUrl + "?" + postData;
            OmnitureTracker.trackPage(this, webUrl,
                    getString(R.string.smart_meter_booking_app_area));
        } else if (moduleName.equalsIgnoreCase("MovingHome")) {
            webUrl = webUrl + "?" + movingHomeQuery;
            OmnitureTracker.trackPage(this, webUrl, getString(R.string.moving_home_app_area));
        } else if (moduleName.equalsIgnoreCase("PreSmart")) {
            webUrl = webUrl + "?" + postData;
        } else if (moduleName.equalsIgnoreCase("DirectDebitCPS")) {
            webUrl = webUrl + "?" + postData;
            // Tracks a fixed page name from resources rather than the URL.
            OmnitureTracker.trackPage(this, getString(R.string.direct_debit_review_explanation_web_view),
                    getString(R.string.direct_debit_area));
        } else if (moduleName.equalsIgnoreCase("Rewards")) {
            webUrl = webUrl + "?" + rewardsQuery;
        }

        TestLog.debug(logTag, " URL - " + webUrl);
        webView.loadUrl(webUrl);
    }

    /**
     * Every URL passes while testing. Otherwise the host must equal, ignoring case, either the
     * portal host literal or the host of the back-end server's base URI. A URL with no host
     * matches neither.
     */
    private static boolean isTrustedDomain(final String url) {

        Uri uri = null;

        if (BritishGasApplication.isTesting()) {
            return true;
        }

        uri = Uri.parse(url);

        // The app's own back end (the DDCPSSummary page) is trusted as the portal is
        if ("www.utility-portal.example".equalsIgnoreCase(uri.getHost())
                || BritishGasApplication.getInstance().getBackEndServer().getBaseUri().getHost().equalsIgnoreCase(uri.getHost())) {
            return true;
        }
        return false;
    }

    @SuppressLint("NewApi")
    private void syncCookies() {
        // The platform WebView cookie store, separate from the app's java.net cookie manager read
        // below.
        CookieManager cookieManager = CookieManager.getInstance();

        List<HttpCookie> allExistingCookies = BritishGasApplication.getInstance().getCookieManager().getCookieStore().getCookies();
        // With no app cookies the method returns before clearing anything. The WebView keeps its
        // existing cookies, and no customer cookies or sync follow.
        if (allExistingCookies.size() <= 0) {
            return;
        }

        // remove the previous WebView cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null); // no completion callback needed
            cookieManager.removeSessionCookies(null); // no completion callback needed
        } else {
            cookieManager.removeAllCookie(); // no callback available
            cookieManager.removeExpiredCookie();
            cookieManager.removeSessionCookie();
        }

        if (allExistingCookies != null) {
            // Each app cookie is rewritten as "name=value", plus "; path=..." when it has a path,
            // then "; secure" if it is secure or "; HttpOnly" otherwise, and set for its domain.
            // For example, a secure cookie SID=abc with path / becomes "SID=abc; path=/; secure".
            for (HttpCookie cookie : allExistingCookies) {
                if (cookie.getName().equalsIgnoreCase("beta")) {
                    TestLog.debug(logTag, " cookie beta value : " + cookie.getName() + " Value: " + cookie.getValue());
                }
                TestLog.debug(logTag, " cookie beta value : " + cookie.getName());
                String cookieString = cookie.getName() + "=" + cookie.getValue();
                if (cookie.getPath() != null) {
                    cookieString = cookieString + "; path=" + cookie.getPath();
                }
                if (cookie.getSecure()) {
                    TestLog.debug(logTag, " Set Secure for ");
                    cookieString = cookieString
                            + "; secure";
                } else {
                    TestLog.debug(logTag, " Set HTTP Only for JSession Id ");
                    cookieString = cookieString + "; HttpOnly";

                }
                // The cookie's domain attribute is passed as the URL the cookie applies to.
                cookieManager.setCookie(cookie.getDomain(), cookieString);
            }
        }

        // An invalid customer name stops the customer cookies but still syncs below
        customerCookies:
        if (moduleName.equalsIgnoreCase("MovingHome") || moduleName.equalsIgnoreCase("SmartMeterBooking")) {
            if (cookieManager != null) {
                // Customer cookies are added only when the WebView already holds a cookie for
                // baseUrl.
                if (cookieManager.getCookie(baseUrl) != null) {
                    TestLog.debug(logTag, " Cookie Details - present");

                    if (customerTitle != null) {
                        // If the check rejects the title, the surname and appview cookies are
                        // skipped as well, because the labelled break leaves the whole block.
                        if (CommonUtils.isAlphanumeric(customerTitle)) {
                            String titleCookieString = "SE_Title = " + customerTitle + "; path=/; secure";
                            // Strips carriage returns and line feeds from the whole cookie string
                            // before it is set.
                            titleCookieString = titleCookieString.replaceAll("[\r\n]", "");
                            cookieManager.setCookie(webUrl, titleCookieString);
                            TestLog.debug("", "ALL COOKIES: " + titleCookieString);
                        } else {
                            break customerCookies;
                        }
                    }

                    // A null surname is simply skipped. Only a non-null value that fails the check
                    // leaves the block.
                    if (customerSurname != null) {
                        if (CommonUtils.isAlphanumeric(customerSurname)) {
                            String lastNameCookieString = "SE_Lastname = " + customerSurname
                                    + "; path=/; secure";
                            lastNameCookieString = lastNameCookieString
                                    .replaceAll("[\r\n]", "");
                            cookieManager.setCookie(webUrl, lastNameCookieString);
                            TestLog.debug("", "ALL COOKIES: " + lastNameCookieString);
                        } else {
                            break customerCookies;
                        }
                    }


                    // The appview cookie is set whenever neither name was rejected. This includes
                    // the case where both names are null.
                    String appViewCookieString = "appview = true"
                            + "; path=/; secure";
                    appViewCookieString = appViewCookieString
                            .replaceAll("[\r\n]", "");
                    cookieManager.setCookie(webUrl, appViewCookieString);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        CookieSyncManager.getInstance().sync();
                    }
                    TestLog.debug("", "ALL COOKIES: " + appViewCookieString);
                }

            }
        }

        // Before Lollipop, the sync copies the cookies set above from memory to persistent
        // storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The result is set before the key is handled: MovingHome and Rewards report
        // RESULT_RETURN_HOME and all other modules report RESULT_CANCELED. Leaving through Back or
        // the base handler therefore returns this code.
        if (moduleName.equalsIgnoreCase("MovingHome")) {
            setResult(RESULT_RETURN_HOME);
        } else if (moduleName.equalsIgnoreCase("Rewards")) {
            setResult(RESULT_RETURN_HOME);
        } else {
            setResult(RESULT_CANCELED);
        }
        // Back walks the WebView history first. The key reaches the base activity only when there
        // is no view or no history.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null)
                && (webView.canGoBack())) {
            TestLog.debug(logTag, " Key down called for web view inside ");
            webView.goBack();
            return true;
        }

        TestLog.debug(logTag, " Key down called for web view outside ");
        return super.onKeyDown(keyCode, event);
    }

    /**
     * firstPage is cleared on every navigation and page start. redirecting is set when a non-http
     * navigation arrives after the first one, and onPageFinished resets both. Both
     * shouldOverrideUrlLoading overloads apply the same rules.
     */
    private final class UrlLoadingClient extends WebViewClient {
        boolean firstPage = true;
        boolean redirecting = false;

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            String url = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri uri = request.getUrl();
                url = String.valueOf(uri);
            }

            TestLog.debug("WebView", "url: " + String.valueOf(url));

            Uri urlUri = Uri.parse(url);
            if (urlUri.getScheme().equalsIgnoreCase("http")) {
                if (!isTrustedDomain(url)) {
                    setResult(RESULT_RETURN_HOME);
                    finish();
                    return true;
                }
                String sslUrl = url.replace("http", "https");
                if (moduleName.equalsIgnoreCase("MovingHome")) {
                    TestLog.debug(logTag, " URL 1 : " + String.valueOf(sslUrl));
                    OmnitureTracker.trackPage(view.getContext(), sslUrl, getString(R.string.moving_home_app_area));

                }
                TestLog.debug(logTag, " URL : " + String.valueOf(sslUrl));
                view.loadUrl(sslUrl);
                return true;
            } else {
                // Any non-http navigation after the first marks redirecting, which decides what
                // onPageFinished resets.
                if (!firstPage) {
                    this.redirecting = true;
                }
            }
            firstPage = false;

            // If they are going back to the account home page then use finish to return without the web view
            if (url.endsWith(homeMovePath) || url.endsWith(accountDetailsPath)) {
                setResult(RESULT_RETURN_HOME);
                finish();
                // Returns false after finish, unlike the untrusted-host case below, which returns
                // true to block the load.
                return false;
            }

            // This check comes after the home paths, so those paths return false even on an
            // untrusted host.
            if (!isTrustedDomain(url)) {
                setResult(RESULT_RETURN_HOME);
                finish();
                return true;
            }

            // If they should go to the help page, just switch to the help page since it is part of our app
            if (url.endsWith(helpLookUpPath)) {
                // Help is shown by the app's own screen, and this web screen is closed.
                Intent intent = new Intent(WebViewActivity.this, HelpActivity.class);
                startActivity(intent);
                finish();
                return false;
            }
            if (moduleName.equalsIgnoreCase("MovingHome")) {
                TestLog.debug(logTag, " URL 2 : " + String.valueOf(url));
                OmnitureTracker.trackPage(view.getContext(), url, getString(R.string.moving_home_app_area));

            }
            // Load any other pages within the web view - these should only be from the same domain
            view.loadUrl(url);
            return false;
        }

        /**
         * This is the string-URL overload. Its body mirrors the request overload, so any rule
         * change must be made in both.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            TestLog.debug("WebView", "url: " + String.valueOf(url));

            Uri urlUri = Uri.parse(url);
            if (urlUri.getScheme().equalsIgnoreCase("http")) {
                if (!isTrustedDomain(url)) {
                    setResult(RESULT_RETURN_HOME);
                    finish();
                    return true;
                }
                String sslUrl = url.replace("http", "https");
                if (moduleName.equalsIgnoreCase("MovingHome")) {
                    TestLog.debug(logTag, " URL 1 : " + String.valueOf(sslUrl));
                    OmnitureTracker.trackPage(view.getContext(), sslUrl, getString(R.string.moving_home_app_area));

                }
                TestLog.debug(logTag, " URL : " + String.valueOf(sslUrl));
                view.loadUrl(sslUrl);
                return true;
            } else {
                if (!firstPage) {
                    this.redirecting = true;
                }
            }
            firstPage = false;

            // If they are going back to the account home page then use finish to return without the web view
            if (url.endsWith(homeMovePath) || url.endsWith(accountDetailsPath)) {
                setResult(RESULT_RETURN_HOME);
                finish();
                return false;
            }

            if (!isTrustedDomain(url)) {
                setResult(RESULT_RETURN_HOME);
                finish();
                return true;
            }

            // If they should go to the help page, just switch to the help page since it is part of our app
            if (url.endsWith(helpLookUpPath)) {
                Intent intent = new Intent(WebViewActivity.this, HelpActivity.class);
                startActivity(intent);
                finish();
                return false;
            }
            if (moduleName.equalsIgnoreCase("MovingHome")) {
                TestLog.debug(logTag, " URL 2 : " + String.valueOf(url));
                OmnitureTracker.trackPage(view.getContext(), url, getString(R.string.moving_home_app_area));

            }
            // Load any other pages within the web view - these should only be from the same domain
            view.loadUrl(url);
            return false;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Every page start clears firstPage, so a later override counts toward redirect
            // detection.
            firstPage = false;

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // Dismissing on each finished page hides the dialog shown in onCreateActivity once the
            // first load completes.
            progressDialog.dismiss();
            // If no redirect was seen, firstPage becomes true so the next override starts a new
            // chain. If one was seen, redirecting is cleared below and firstPage stays false.
            if (!this.redirecting) {
                this.firstPage = true;
            }

            if (!this.firstPage || this.redirecting) {
                this.redirecting = false;
            } else {
                progressDialog.dismiss();
            }

            // Once the Direct Debit page loads, the stored SHOW_DD_NOTIFICATION flag is switched
            // off.
            if (moduleName.equalsIgnoreCase("DirectDebitCPS")) {
                PropertiesHelper.setBooleanProperty(Cursors.Properties.Values.SHOW_DD_NOTIFICATION, false);
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler
                handler, final SslError error) {
            // Certificate errors are accepted only in testing builds. Otherwise the load is
            // cancelled.
            if (BritishGasApplication.isTesting()) {
                handler.proceed();
                return;
            }
            handler.cancel();
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode,
                                    final String description, final String failingUrl) {
            // The error is logged only. No navigation or result change follows.
            TestLog.debug(logTag, " Error Code: " + errorCode + " Description: "
                    + description + " Failing url: " + failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest
                request, final WebResourceError error) {
            // Passes the error to the base class first, then logs its code, description and URL.
            super.onReceivedError(view, request, error);
            TestLog.debug(logTag, " Error Code: " + error.getErrorCode() +
                    " Description: " + error.getDescription() + " Failing url: " + request.getUrl());
        }

    }

}
