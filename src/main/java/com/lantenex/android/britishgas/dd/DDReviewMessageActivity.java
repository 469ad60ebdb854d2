/*
 * Shows the outcome of a direct debit review for one account and lets the user open a details web
 * page or check the plan status. The screen text comes from the stored account record, worded by
 * whether the review was honoured and whether the amount changed; a "full" reassessment also shows
 * the "tell me more" button. A DirectDebitSvc bound in onBindServices reaches
 * DirectDebitStatusTask through the DirectDebitServiceProvider interface, and the task opens the
 * status screen, a meter read prompt or an error popup. If the service is not connected when the
 * dashboard task runs, the resulting exception is caught and shown as the general error toast.
 */
package com.lantenex.android.britishgas.dd;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.meterread.MeterReadEnergyAccountPicker;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.svc.DirectDebitSvc;
import com.lantenex.android.britishgas.svc.impl.DirectDebitSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.webview.WebViewActivity;
import com.lantenex.android.britishgas.async.ProgressDialogTask;

public class DDReviewMessageActivity extends BritishGasBaseActivity implements DirectDebitServiceProvider {
    private TextView reviewMessageView;
    private Button tellMeMoreButton, dashboardButton;
    private final String tag = "DDReviewMessageActivity";
    /**
     * Computed once, when the activity object is constructed, from the application's back-end
     * server URL.
     */
    private String baseUrl = BritishGasApplication.getInstance().getBackEndServer().getUrl().toString();
    /**
     * Field initializers run in declaration order, so baseUrl is already set when this summary URL
     * is built from it.
     */
    private final String ddSummaryUrl = baseUrl + "/mobile/iphone/secure/DDCPSSummary";
    /**
     * clientVersion, channelName, deviceVersion and accountNumber are sent as the POST body when
     * the web summary is opened.
     */
    String clientVersion = "";
    String channelName = "";
    String deviceVersion = Build.DEVICE;
    String accountNumber = "";
    /**
     * These review values are filled from the first account record row; if there is no row, the
     * zero, empty and false defaults stay in place.
     */
    private float recommendedAmount = 0;
    private float newInstallmentAmount = 0;
    private float changedAmount = 0;
    private float currentAmount = 0;
    private String changedDate = "";
    private String newInstallmentDate = "";
    private boolean honoured = false;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected;
     * getDirectDebitService hands out this field as it is.
     */
    private DirectDebitSvc directDebitService;
    /** Is service bound. **/
    private boolean isServiceBound;

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {

        super.onCreateActivity(savedInstanceState);
        // Without a launch intent nothing is set up, not even the layout, so the screen stays
        // empty.
        if (getIntent() == null) {
            return;
        }
        Intent launchIntent = getIntent();
        // This is only a fallback; it is replaced by the record's own reassessment value when a
        // matching row exists.
        String reassessment = launchIntent.getStringExtra("REASSESSMENT");
        accountNumber = launchIntent.getStringExtra("ACCOUNT_NUMBER");
        setContentView(R.layout.dd_review_message_layout);
        // The numeric column indices below rely on the column order of the cursor returned by
        // AccountHelper for this account.
        Cursor cursor = AccountHelper.getAccountRecordsByAccount(this, accountNumber);
        // Only the first row is read, and the cursor is closed whether or not a row was found.
        if (cursor.moveToFirst()) {

            recommendedAmount = (float)cursor.getDouble(11);
            newInstallmentAmount = (float)cursor.getDouble(2);
            changedAmount = (float)cursor.getDouble(7);
            currentAmount = (float)cursor.getDouble(6);
            changedDate = cursor.getString(8);
            newInstallmentDate = cursor.getString(3);
            reassessment =  cursor.getString(10);
            honoured = (cursor.getInt(9) != 0);
        }
        cursor.close();
        clientVersion = getResources().getString(R.string.clientVersion);
        channelName = getResources().getString(R.string.channelName);
        TextView amountTextView = (TextView)findViewById(R.id.recommendedAmountText);
        TextView installmentAmountTextView = (TextView)findViewById(R.id.newInstallmentAmountText);
        TextView installmentdateTextView = (TextView)findViewById(R.id.newInstallmentDateText);
        // An honoured review shows the recommended amount, the new installment amount and the new
        // installment date.
        if (honoured) {
            amountTextView.setVisibility(View.VISIBLE);
            amountTextView.setText(String.format(getString(R.string.dd_review_message_honoured_1), recommendedAmount));
            installmentAmountTextView.setText(String.format(getString(R.string.dd_review_message_honoured_2), newInstallmentAmount));
            if (newInstallmentDate != null) {
                // Slashes in the stored date become spaces before AccountHelper.formatDate
                // reformats it; a null date leaves the date view's text as it is in the layout.
                newInstallmentDate = AccountHelper.formatDate(newInstallmentDate.replace("/", " "));
                installmentdateTextView.setText(String.format(getString(R.string.dd_review_message_honoured_3), newInstallmentDate));
            }
        } else {
            amountTextView.setVisibility(View.GONE);
            // The floats are compared exactly, so a current amount of 50.0 and a changed amount of
            // 55.0 selects the changed wording, while two equal values select the unchanged
            // wording.
            if (currentAmount != changedAmount) {
                installmentAmountTextView.setText(String.format(getString(R.string.dd_review_message_changed_1), changedAmount));
                if (changedDate != null) {
                    changedDate = AccountHelper.formatDate(changedDate.replace("/", " "));
                    installmentdateTextView.setText(String.format(getString(R.string.dd_review_message_changed_2), changedDate));
                }
            } else {
                installmentAmountTextView.setText(String.format(getString(R.string.dd_review_message_unchanged_1), currentAmount));
                if (newInstallmentDate != null) {
                    newInstallmentDate = AccountHelper.formatDate(newInstallmentDate.replace("/", " "));
                    installmentdateTextView.setText(String.format(getString(R.string.dd_review_message_unchanged_2), newInstallmentDate));
                }
            }
        }
        reviewMessageView = (TextView)findViewById(R.id.reviewMessage4);
        tellMeMoreButton = (Button)findViewById(R.id.tellMeMoreButtonId);
        dashboardButton = (Button)findViewById(R.id.dashboardButtonId);
        // Both buttons share one listener class, which tells them apart by view id.
        tellMeMoreButton.setOnClickListener(new ReviewButtonClickListener());
        dashboardButton.setOnClickListener(new ReviewButtonClickListener());
        final String page ;

        // The match is case-insensitive, so "FULL" and "full" both show the tell-me-more and
        // dashboard buttons and hide the review message.
        if (reassessment.equalsIgnoreCase("full")) {

            page = getString(R.string.direct_debit_review_plan_full);
            reviewMessageView.setVisibility(View.GONE);
            tellMeMoreButton.setVisibility(View.VISIBLE);
            dashboardButton.setVisibility(View.VISIBLE);
        } else {

            // A non-full review turns off the stored direct debit notification flag before showing
            // the short message.
            PropertiesHelper.setBooleanProperty(Cursors.Properties.Values.SHOW_DD_NOTIFICATION, false);

            page = getString(R.string.direct_debit_review_plan_simple);
            reviewMessageView.setVisibility(View.VISIBLE);
            tellMeMoreButton.setVisibility(View.GONE);
            dashboardButton.setVisibility(View.VISIBLE);
        }
        // The tracked page name follows the branch chosen above, within the direct debit area.
        OmnitureTracker.trackPage(this, page, getString(R.string.direct_debit_area));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onBindServices() {
        super.onBindServices();
        TestLog.debug(tag, "Bind DD Service");
        // The explicit intent targets DirectDebitSvcImpl, with the interface name as its action;
        // BIND_AUTO_CREATE creates the service if it is not already running.
        Intent serviceIntent = new Intent(this, DirectDebitSvcImpl.class);
        serviceIntent.setAction(DirectDebitSvc.class.getName());
        // The bindService result is kept so that onUnbindServices only unbinds a connection that
        // was actually made.
        isServiceBound = bindService(serviceIntent, serviceConnection, Service.BIND_AUTO_CREATE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onUnbindServices() {
        super.onUnbindServices();
        TestLog.debug(tag, "Unbind DD Service and Prepay service");
        // Skipping unbindService when the bind failed avoids unbinding a connection the system
        // never registered.
        if (serviceConnection != null && isServiceBound) {
            unbindService(serviceConnection);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final DirectDebitSvc getDirectDebitService() {
        return directDebitService;
    }

    /** Service Connection. */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is cast straight to DirectDebitSvc, which works only while the service
            // returns an object implementing that interface.
            directDebitService = (DirectDebitSvc)service;
            TestLog.debug(tag, "Direct Debit Service CONNECTED");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Cleared on disconnect so later callers see no service instead of a dead one.
            directDebitService = null;
            TestLog.debug(tag, "Direct Debit Service DISCONNECTED");
        }
    };

    /**
     * ClickListener Class for Review Message Actvity Buttons.
     */
    private final class ReviewButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch(view.getId()) {
            case R.id.tellMeMoreButtonId:
                // The POST body is a set of key=value pairs joined by "&", built from the fields
                // filled in onCreateActivity.
                String postData = "clientVersion=" + clientVersion
                + "&channel=" + channelName
                + "&deviceVersion=" + deviceVersion
                + "&accountNumber=" + accountNumber;
                Intent serviceIntent = new Intent(view.getContext(), WebViewActivity.class);
                serviceIntent.putExtra("MODULE_NAME", "DirectDebitCPS");
                serviceIntent.putExtra("WebUrlString", ddSummaryUrl);
                serviceIntent.putExtra("PostData", postData);
                // The web view is started for a result with request code 1.
                startActivityForResult(serviceIntent, 1);
                TestLog.debug(tag, " Open web view activity ");
                break;
            case R.id.dashboardButtonId:
                TestLog.debug(tag, " Open Dashboard ");
                // This activity serves as both the progress dialog host and the
                // DirectDebitServiceProvider, so the task reaches the bound service through
                // getDirectDebitService.
                new DirectDebitStatusTask(DDReviewMessageActivity.this,
                        getResources().getString(R.string.dd_loading_details),
                        accountId,
                        DDReviewMessageActivity.this).execute();
                break;
            default:
                break;
            }

        }
    }

    /**
     * Fetches the direct debit details for the account in the background behind a progress dialog,
     * then routes on the returned service status on the UI thread.
     */
    private final class DirectDebitStatusTask extends ProgressDialogTask<Void,Void,Void> {

        private int accountId;
        private Activity activity;
        private DirectDebitServiceProvider host;
        /** the exception. **/
        private Exception exception;
        DirectDebitSvc.DirectDebitDetails directDebitDetails;

        public DirectDebitStatusTask(Activity activity, String progressMessage, int accountId, DirectDebitServiceProvider host) {
            super(activity, progressMessage);
            this.accountId = accountId;
            this.activity = activity;
            this.host = host;

        }

        /**
         * When the account number lookup returns null, the task returns without setting details or
         * exception, so finishProgress shows nothing further after the base class handling.
         */
        @Override
        protected Void doInBackground(Void... params) {
            TestLog.debug(tag, "Get Direct Debit Status - Async Background Service Call");
            String accountNumber = AccountHelper.getAccountNumber(activity, accountId);
            String ucrn = AccountHelper.getAccountUcrn(activity, accountId);
            if (accountNumber == null) {
                TestLog.warning(tag, "Account Number is null for id: " + accountId);
                return null;
            }
            try {
                // Any exception is captured here, including the one raised when the service is not
                // yet connected and getDirectDebitService returns null.
                directDebitDetails = host.getDirectDebitService().fetchDirectDebitDetails(accountNumber, ucrn);
            } catch (Exception ex) {
                this.exception = ex;
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            // Completion is routed through finishProgress so the base class handling always runs
            // before the status routing.
            finishProgress(result);
        }

        @Override
        protected void finishProgress(Void result) {
            super.finishProgress(result);
            // On error, the failure is tracked and shown as a long toast, and routing stops there.
            if (exception != null) {
                OmnitureTracker.trackDetailed(activity,
                        activity.getString(R.string.account_summary_screen),
                        activity.getString(R.string.account_summary),
                        activity.getString(R.string.manage_direct_debit_general_error));
                Toast.makeText(activity, activity.getString(R.string.manage_direct_debit_general_error), Toast.LENGTH_LONG).show();
                return;
            }


            if(directDebitDetails != null){
                DirectDebitSvc.DDServiceStatus serviceStatus = directDebitDetails.getServiceStatus();
                // A missing status is treated as GENERAL_FAILURE, so it falls into the default
                // error branch below.
                if (serviceStatus == null) {
                    serviceStatus = DirectDebitSvc.DDServiceStatus.GENERAL_FAILURE;
                }
                switch (serviceStatus) {
                case SUCCESS:
                    // On success the status screen receives both the account id and the full
                    // details object as extras.
                    Intent statusActivity = new Intent(activity, DirectDebitStatusActivity.class);
                    statusActivity.putExtra("account_id", accountId);
                    statusActivity.putExtra("directDebitDetails", directDebitDetails);
                    TestLog.debug(tag, "Launching Direct Debit Activity with directDebitDetails payload" );
                    startActivity(statusActivity);
                    break;
                case METER_READ_REQUIRED:
                    String message = activity.getString(R.string.dd_meter_read_required);
                    Intent intent = new Intent(activity, MeterReadEnergyAccountPicker.class);
                    String buttonOk = activity.getString(R.string.dd_popup_ok_button);
                    String buttonCancel = activity.getString(R.string.dd_popup_cancel_button);
                    String title = activity.getString(R.string.dd_meter_read_submit_pop_up_title);
                    // The popup offers to start the meter read account picker for a result, with
                    // the given OK and cancel labels.
                    PopupDialogs.showStartForResultPopup(activity, title, message, intent, activity, buttonOk, buttonCancel);
                    break;
                default:
                    String omnitureMessage;
                    // A non-empty account holder string is used as the error text; an empty or
                    // null one falls back to the general error message, and the same text is both
                    // tracked and shown.
                    if (directDebitDetails.getAccountHolder() != null && directDebitDetails.getAccountHolder().length() != 0) {
                        omnitureMessage = directDebitDetails.getAccountHolder();
                    } else {
                        omnitureMessage = activity.getString(R.string.manage_direct_debit_general_error);
                    }
                    OmnitureTracker.trackDetailed(activity,
                            activity.getString(R.string.account_summary_screen),
                            activity.getString(R.string.account_summary),
                            omnitureMessage);

                    PopupDialogs.showPopup(activity.getString(R.string.error_page_title), activity, omnitureMessage);
                    TestLog.warning(tag, "Not Launching Direct Debit Journey" );
                }
            }
        }
    }
}
