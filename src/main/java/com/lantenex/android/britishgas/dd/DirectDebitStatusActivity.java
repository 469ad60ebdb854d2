/*
 * Shows the direct debit plan for one account: a dial with the projected balance, a status message
 * that decides which action buttons appear, the next payment line and a slide-up panel where the
 * user steps a value between two bounds, recalculates and saves. Plan details arrive as an intent
 * extra; if they are absent, a GET is queued and run once the bound service connects. Every button
 * action goes through startServiceCall, which runs one StatusTask at a time. The task calls the
 * service in the background and stores its results in this activity's details and serviceResult
 * fields. Its completion step then redraws the screen. selectedAmount, minAmount and maxAmount are
 * shared between showDetails, AmountAdjuster and the task, which sends the selected value to the
 * service.
 */
package com.lantenex.android.britishgas.dd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.history.AccountHistoryHelper;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.payment.MakeAPaymentHelper;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.svc.DirectDebitSvc;
import com.lantenex.android.britishgas.svc.impl.DirectDebitSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself with the dial as its listener, so onLevelChanged rewrites the owed text
 * whenever the dial reports a level.
 */
public class DirectDebitStatusActivity extends BritishGasBaseActivity implements DirectDebitDial.DialListener {

    private static final String TAG = "DirectDebitStatusActivity";

    /**
     * Created in onCreateActivity on the main thread and handed to the payment click listener so
     * it can post back to the UI.
     */
    private Handler handler;

    private TextView dialAmountText;
    private TextView dialOwesText;
    private TextView onTrackText;

    // Detail Panel TextViews
    private TextView lowText;
    private TextView highText;
    private TextView nextPaymentDateText;
    private TextView predictionTermsText;

    /**
     * Current plan details, from the intent extra or overwritten by a GET task; read by
     * showDetails, the save and close handlers and the calculation link.
     */
    private DirectDebitSvc.DirectDebitDetails details;

    private DirectDebitDial dial;

    private ViewGroup panelLayout;

    private ImageButton closeButton;

    private Button manageButton;
    private Button decreaseIncreaseButton;
    private Button paymentButton;
    private Button recalculateButton;
    private Button saveButton;

    // Handles the amount controls on the recommended panel
    private AmountAdjuster amountAdjuster;

    // Recommended value for amount
    private int selectedAmount = 0;

    // Minimum value for amount
    private int minAmount = 0;

    // Maximum value for amount
    private int maxAmount = 0;

    private View historyView;

    private Animation slideUpAnimation;
    private Animation slideDownAnimation;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * Most recent task; startServiceCall checks its status so that no second call starts while one
     * is still running.
     */
    private StatusTask statusTask;

    /**
     * Read from the intent with default 0, and 0 makes onCreateActivity finish the screen.
     */
    private int accountId;

    /**
     * Set to GET when no details were passed; onServiceConnected runs it once and clears it.
     */
    private Operation pendingOperation = null;

    /**
     * Refreshed from details.isAutoPay() before a save; when true the save first asks for
     * confirmation.
     */
    private boolean isFlexOnPlan = false;

    /**
     * Written by the task's background step: true for RECALCULATE, false for GET and SAVE;
     * showAdjustPanel reads it to decide whether to reset the save and recalculate buttons.
     */
    private boolean isRecalculating = false;

    private boolean isPaymentPending = false;

    /**
     * Summary from the last SAVE or RECALCULATE call; a GET leaves it unchanged.
     */
    private DirectDebitSvc.DirectDebitSummary serviceResult;

    /**
     * Set when the service connects and cleared when it disconnects; the task calls it from its
     * background thread.
     */
    private DirectDebitSvc directDebitService;

    /**
     * Result of bindService in onStartActivity; onStopActivity unbinds only when it is true.
     */
    private boolean serviceBound;

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // The layout must be set before any findViewById call below, including those in the
        // AmountAdjuster constructor.
        setContentView(R.layout.direct_debit_status);

        // Get a handler that can be used to post to the main thread
        handler = new Handler();

        dial = (DirectDebitDial) this.findViewById(R.id.dial);

        // 0 is the default when the extra is missing, which is why 0 is treated as no account.
        accountId = getIntent().getIntExtra("account_id", 0);

        if (accountId == 0) {
            TestLog.warning(TAG, "Missing Account ID Parameter");
            finish();
            return;
        }

        // Get the DirectDebit Details if passed
        details = getIntent().getParcelableExtra("directDebitDetails");

        // If not passed in, retrieve them
        if (details == null) {
            TestLog.warning(TAG, "Missing Direct Debit Details Parameter");
            // The GET cannot start here because the service is only bound in onStartActivity; the
            // connection callback runs it.
            pendingOperation = Operation.GET;
        }

        // Built only after setContentView because its constructor looks up the amount text, the
        // plus and minus buttons and the limit markers.
        amountAdjuster = new AmountAdjuster();

        dialAmountText = (TextView) findViewById(R.id.dialAmount);
        dialOwesText = (TextView) findViewById(R.id.dialOwes);
        onTrackText = (TextView) findViewById(R.id.dialOnTrackText);

        lowText = (TextView) findViewById(R.id.dialLow);
        highText = (TextView) findViewById(R.id.dialHigh);
        nextPaymentDateText = (TextView) findViewById(R.id.nextPaymentDate);
        predictionTermsText = (TextView) findViewById(R.id.predictionTerms);

        dial.setListener(this);

        manageButton = (Button) findViewById(R.id.dd_manage_btn);
        // Both the manage and increase/decrease buttons start a RECALCULATE with refreshOnSuccess
        // false, using the selectedAmount current at the tap.
        c.a(manageButton, new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                TestLog.debug(TAG, "Recalculate");
                startServiceCall(Operation.RECALCULATE, false);
            }
        });
        decreaseIncreaseButton = (Button) findViewById(R.id.dd_decrease_increase_btn);
        c.a(decreaseIncreaseButton, new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                TestLog.debug(TAG, "Recalculate");
                startServiceCall(Operation.RECALCULATE, false);
            }
        });
        paymentButton = (Button) findViewById(R.id.dd_payment_btn);
        isPaymentPending = false;
        // The payment listener receives the activity, the main-thread handler, the account id, a
        // fresh AtomicBoolean and the current value of isPaymentPending.
        c.a(paymentButton, new MakeAPaymentHelper.MakeAnotherPaymentClickListener(this, handler, accountId, new AtomicBoolean(
                false), isPaymentPending));
        recalculateButton = (Button) findViewById(R.id.dd_recalculate_btn);
        c.a(recalculateButton, new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                TestLog.debug(TAG, "Recalculate");
                // The panel's recalculate button runs the same call but passes refreshOnSuccess
                // true.
                startServiceCall(Operation.RECALCULATE, true);
            }
        });
        saveButton = (Button) findViewById(R.id.dd_save_btn);
        c.a(saveButton, new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The auto-pay flag is read again at tap time, so a GET that finished after
                // onCreate is taken into account; with null details the previous flag value
                // stands.
                if (details != null) {
                    isFlexOnPlan = details.isAutoPay();
                }
                TestLog.debug(TAG, "Save : IsFlexOnPlan : " + isFlexOnPlan);
                if (isFlexOnPlan) {
                    // For auto-pay plans the SAVE only starts when the user confirms the dialog;
                    // otherwise it starts at once.
                    PopupDialogs.showOkCancelDialog(DirectDebitStatusActivity.this,
                            getString(R.string.dd_flex_popup_title),
                            getString(R.string.dd_flex_popup_message), new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    startServiceCall(Operation.SAVE, true);

                                }
                            });
                } else {
                    startServiceCall(Operation.SAVE, true);
                }
            }
        });

        final View paymentHistoryLayout = findViewById(R.id.paymentHistoryLayout);
        // The history button is created for this account and then added to its container at full
        // width.
        historyView = AccountHistoryHelper.createHistoryButton(accountId, this,
                (ViewGroup) paymentHistoryLayout, true);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ((ViewGroup) paymentHistoryLayout).addView(historyView, layoutParams);

        // The adjustment panel, shown by showAdjustPanel with a slide-up and hidden here or after
        // a save with a slide-down.
        panelLayout = (ViewGroup) findViewById(R.id.dd_topLayout);

        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.dd_panel_slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.dd_panel_slide_down);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        closeButton = (ImageButton) findViewById(R.id.close);
        c.a(closeButton, new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Disabling the close button stops repeated taps from replaying the slide-down;
                // showAdjustPanel enables it again.
                closeButton.setEnabled(false);

                panelLayout.startAnimation(slideDownAnimation);
                panelLayout.setVisibility(View.INVISIBLE);

                // Redrawing from the stored details replaces any recalculated dial state with the
                // saved plan, since a RECALCULATE never changes details.
                showDetails(details);

                // Enable the main buttons
                manageButton.setEnabled(true);
                decreaseIncreaseButton.setEnabled(true);
                paymentButton.setEnabled(true);
                historyView.setEnabled(true);
            }
        });

        c.a((TextView) findViewById(R.id.howDidWeCalculate),
                new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // Builds the end-of-plan text for the calculation screen from the rounded
                        // balance, for example -12.6 rounds to -13 and gives "13 in credit", 12.4
                        // gives "12 in debit", and -0.4 rounds to 0 so it reads "0 in debit".
                        final String date = Formats.formatDate(details.getStartDate());
                        final StringBuffer currency = new StringBuffer(getString(R.string.currency_symbol));
                        final float amt = details.getBalance();
                        boolean isNegative = false;
                        if (Math.round(amt) < 0) {
                            isNegative = true;
                        }

                        // Math.round on a float yields an int, so the amount is appended as a
                        // whole number without its sign, after the currency symbol from resources.
                        currency.append(Math.abs(Math.round(amt)));
                        boolean isCredit = isNegative;
                        String endAmount;
                        if (isCredit) {
                            currency.append(" in credit at the end of your plan.");

                        } else {
                            currency.append(" in debit at the end of your plan.");
                        }
                        endAmount = currency.toString();

                        // Passes the formatted date, the built sentence and the account id to the
                        // calculation screen.
                        Intent intent = new Intent(DirectDebitStatusActivity.this,
                                CalculationsActivity.class);
                        intent.putExtra("endDate", date);
                        intent.putExtra("endAmount", endAmount);
                        intent.putExtra("account_id", accountId);
                        startActivity(intent);
                    }
                });
    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();
        // Redraws and reports the plan status on every resume when details are already known; when
        // they are not, the pending GET draws them later.
        if (details != null) {
            showDetails(details);
            OmnitureTracker.trackDirectDebitPlan(this, details.getPlanStatus());
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any request code, including 2 used for the confirmation screen, is handled by its result
        // code alone.
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes RESULT_RETURN_HOME (2), RESULT_CANCELED (0) and RESULT_FIRST_USER (1) are
        // passed to this screen's caller and close it. RESULT_OK and other codes keep this screen
        // open.
        if (resultCode == RESULT_RETURN_HOME) {
            setResult(RESULT_RETURN_HOME);
            finish();
        } else if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER);
            finish();
        }

    }

    private void showPlanStatus(final DirectDebitSvc.DirectDebitPlanStatus status, final int amountDue) {
        // Callers pass the balance already cast to int, which truncates toward zero, so -12.9
        // becomes -12.
        dial.setPlanStatus(status, amountDue);
    }

    private void showDetails(final DirectDebitSvc.DirectDebitDetails details) {

        // With no details it reports the error and shows a popup, then returns without touching
        // the buttons or the amount bounds.
        if (details == null) {
            TestLog.warning(TAG, "DD Details are Null");
            OmnitureTracker.trackDetailed(this, getString(R.string.direct_debit_page), getString(R.string.direct_debit_area),
                    getString(R.string.manage_direct_debit_general_error));
            PopupDialogs.showIntentPopup(this, getString(R.string.manage_direct_debit_general_error), null, this);
            return;
        }
        TestLog.debug(TAG, "DD Recommended " + details.getInstallmentsRemaining());
        TestLog.debug(TAG, "DD OWE " + details.getBalance());

        TestLog.debug(TAG, "DD Status " + details.getPlanStatus());

        final DirectDebitSvc.DirectDebitPlanStatus ddStatus = details.getPlanStatus();

        // The dial level is the balance truncated to an int; the dial then reports it back through
        // onLevelChanged.
        showPlanStatus(ddStatus, (int)details.getBalance());

        DirectDebitStatusMessage statusMessage = new DirectDebitStatusMessage();
        // The status message decides the layout: on target shows the manage button, otherwise the
        // increase/decrease button, and the payment button appears only when an increase is
        // required.
        statusMessage.updateForStatus(this, ddStatus);

        if (statusMessage.isOnTarget()) {
            decreaseIncreaseButton.setVisibility(View.GONE);
            manageButton.setVisibility(View.VISIBLE);
            manageButton.setText(statusMessage.getMessage());
        } else {
            manageButton.setVisibility(View.GONE);
            decreaseIncreaseButton.setVisibility(View.VISIBLE);
            decreaseIncreaseButton.setText(statusMessage.getMessage());
        }
        paymentButton.setVisibility((statusMessage.isIncreaseRequired())? View.VISIBLE: View.GONE);

        TextView top = (TextView) this.findViewById(R.id.basePanelMessageText);
        top.setText(statusMessage.getMessageResId());


        showNextPayment(details.getEndDate(), details.getAmountDue());
        // The adjuster's bounds come from the plan, for example 3 payments made, 12 instalments
        // and 9 remaining give min 3, max 12 and selected 9, so both plus and minus stay enabled.
        minAmount = details.getPaymentsMade();
        maxAmount = details.getInstallmentCount();
        selectedAmount = details.getInstallmentsRemaining();
        // Must follow the three assignments so the text and button states match the new bounds.
        amountAdjuster.updateAmountView();
    }

    private void showNextPayment(final Date date, final double amount) {

        TestLog.debug(
                TAG,
                "Setting Next Installment: " + date + "  : " + amount);

        TextView nextPaymentView = (TextView) this.findViewById(R.id.nextPaymentDate);
        // The date is formatted and the amount cast to float before both fill the placeholders of
        // the resource format string.
        final String dateString = Formats.formatDate(date);

        nextPaymentView.setText(String.format(getString(R.string.dd_dial_next_payment_date),
                dateString, (float) amount));
    }

    /*
     * (non-Javadoc)
     * @seecom.lantenex.android.britishgas.dd.DirectDebitDial.DialListener#
     * onLevelChanged(int)
     */
    @Override
    public final void onLevelChanged(final int level) {
        // A positive level means the customer may owe money, and zero or a negative level means
        // money may be owed back; the amount is shown without its sign, so -25 reads "we may owe
        // you" with 25.
        if (level > 0) {
            dialOwesText.setText(getString(R.string.dd_you_may_owe_us));
        } else {
            dialOwesText.setText(getString(R.string.dd_we_may_owe_you));
        }
        final String owedStr = getString(R.string.dd_owed_amount);
        dialAmountText.setText(String.format(owedStr, Math.abs(level)));
    }

    @Override
    protected final void onStartActivity() {
        super.onStartActivity();
        // An explicit intent to the service class with its action; BIND_AUTO_CREATE creates the
        // service if needed, and the connection callback then runs any pending operation.
        final Intent serviceIntent = new Intent(this, DirectDebitSvcImpl.class);
        serviceIntent.setAction("com.lantenex.android.britishgas.svc.DirectDebitSvc");
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected final void onStopActivity() {
        super.onStopActivity();
        // Unbinds only when the bind in onStartActivity reported success.
        if ((serviceConnection != null) && (serviceBound)) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Starts the service call for the given operation unless one is already running.
     */
    private void startServiceCall(final Operation operation, final boolean refreshOnSuccess) {
        TestLog.debug(TAG, "Get Direct Debit Status");
        final int progressResId;
        // GET is the default case, so any operation other than RECALCULATE or SAVE gets the fetch
        // progress message.
        switch (operation) {
        case RECALCULATE:
            progressResId = R.string.dd_service_recalculate_progress;
            break;
        case SAVE:
            progressResId = R.string.dd_service_save_progress;
            break;
        default:
            progressResId = R.string.dd_service_get_progress;
            break;
        }
        final String progressMessage = getString(progressResId);
        // A tap while the last task is still RUNNING is dropped, not queued; a task that has
        // finished or was never created lets a new one start.
        if (statusTask == null || !statusTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            // selectedAmount is copied into the task, so plus or minus taps during the call do not
            // change the value being sent.
            statusTask = new StatusTask(this, progressMessage, accountId, selectedAmount, operation,
                    refreshOnSuccess);
            TestLog.debug(TAG, "Execute Service Call");
            statusTask.execute();
        }
    }

    /**
     * Slides the adjustment panel in and disables the main buttons.
     */
    private void showAdjustPanel() {
        TestLog.debug(TAG, "Increase DD Clicked");
        // Making the panel visible before starting the slide-up lets the animation run on a shown
        // view.
        panelLayout.setVisibility(View.VISIBLE);
        panelLayout.startAnimation(slideUpAnimation);
        closeButton.setEnabled(true);

        // Disable the main buttons
        manageButton.setEnabled(false);
        decreaseIncreaseButton.setEnabled(false);
        paymentButton.setEnabled(false);
        historyView.setEnabled(false);
        // After a RECALCULATE, isRecalculating is true and the buttons keep the state the caller
        // set; otherwise recalculate is disabled and save enabled.
        if (!isRecalculating) {
            recalculateButton.setEnabled(false);
            saveButton.setEnabled(true);
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // We've bound to the service, cast the IBinder to DirectDebitSvc
            directDebitService = (DirectDebitSvc) service;
            TestLog.debug(TAG, "Direct Debit Service CONNECTED");
            // The pending operation runs once and is cleared, so a later reconnect does not repeat
            // it.
            if (pendingOperation != null) {
                startServiceCall(pendingOperation, false);
                pendingOperation = null;
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Clearing the reference makes a later call fail inside the task, where the exception
            // is caught and reported.
            directDebitService = null;
            TestLog.debug(TAG, "Direct Debit Service DISCONNECTED");
        }
    };

    /**
     * ProgressDialogTask subclass that starts the Service Call
     */
    private final class StatusTask extends ProgressDialogTask<Void, Void, Void> {

        private int amount;
        private int accountId;
        private Operation operation;
        private Context context;
        /**
         * Set by the background step when the service call throws; completion checks it before
         * using any result.
         */
        private Exception exception;
        private boolean refreshOnSuccess;

        public StatusTask(final Context context, final String progressMessage,
                final int accountId, final int amount, final Operation operation,
                final boolean refreshOnSuccess) {
            // The parent task receives the context and the progress message chosen by
            // startServiceCall.
            super(context, progressMessage);
            this.accountId = accountId;
            this.amount = amount;
            this.operation = operation;
            this.context = context;
            this.refreshOnSuccess = refreshOnSuccess;
            this.context = context;
        }

        /*
         * Runs the service call on the background thread
         */
        @Override
        protected Void doInBackground(final Void... params) {
            // The background step always returns null; results travel through the activity's
            // fields and the exception field.
            return runServiceCall();
        }

        private Void runServiceCall() {
            TestLog.debug(TAG,
                    "Get Direct Debit Status - Async Background Service Call");

            // Account number, type and reference are read for the account id; the type is mapped
            // to a label that only SAVE sends.
            final String accountNumber =
                    AccountHelper.getAccountNumber(context, accountId);
            final Cursors.AccountType accountType =
                    AccountHelper.getAccountType(context, accountId);
            final String accountTypeString;
            switch (accountType) {
                case GAS:
                case BUSINESS_GAS:
                    accountTypeString = "Gas";
                    break;
                case ELECTRICITY:
                case BUSINESS_ELECTRICITY:
                    accountTypeString = "Electricity";
                    break;
                case COMBINED:
                    accountTypeString = "Energy";
                    break;
                case INSURANCE_AND_REPAIR:
                    accountTypeString = "Service";
                    break;
                default:
                    // Account types outside the listed cases send a null label.
                    accountTypeString = null;
            }
            final String ucrn =
                    AccountHelper.getAccountUcrn(context, accountId);
            // With no account number it returns before any service call and without recording an
            // exception, so completion takes the non-error path with whatever the fields already
            // hold.
            if (accountNumber == null) {
                TestLog.warning(TAG, "Account Number is null for id: " + accountId);
                return null;
            }

            try {
                // GET replaces details; SAVE and RECALCULATE replace serviceResult. SAVE calls
                // setCancelable(false), while GET and RECALCULATE pass true.
                switch (operation) {
                case GET:
                    isRecalculating = false;
                    setCancelable(true);
                    details =
                            directDebitService
                                    .fetchDirectDebitDetails(accountNumber, ucrn);
                    break;
                case SAVE:
                    isRecalculating = false;
                    setCancelable(false);
                    serviceResult =
                            directDebitService.submitDirectDebitChange(accountNumber, amount,
                                    ucrn, accountTypeString);
                    break;
                case RECALCULATE:
                    isRecalculating = true;
                    setCancelable(true);
                    serviceResult =
                            directDebitService.fetchDirectDebitSummary(accountNumber, amount, ucrn);
                    break;
                default:
                    break;
                }
            } catch (final Exception e) {
                exception = e;
            }
            return null;
        }

        private void showRecalculateError() {
            // Reports the recalculation failure to the tracker, then shows the error popup using
            // the task's context.
            OmnitureTracker.trackDetailed(context, getString(R.string.direct_debit_page), getString(R.string.direct_debit_area),
                    getString(R.string.error_dd_recalculate_failed));
            PopupDialogs.showPopup(
                    context.getString(R.string.error_page_title),
                    context, context.getString(R.string.error_dd_recalculate_failed));
        }

        private void showSaveError() {
            // Same reporting as the recalculation error, but with the save-failed message; it is
            // also used when a save returns a non-success status.
            OmnitureTracker.trackDetailed(context, getString(R.string.direct_debit_page), getString(R.string.direct_debit_area),
                    getString(R.string.error_dd_save_failed));
            PopupDialogs.showPopup(
                    context.getString(R.string.error_page_title),
                    context, context.getString(R.string.error_dd_save_failed));
        }

        /*
         * (non-Javadoc)
         *
         * @see com.lantenex.android.britishgas.async.ProgressDialogTask#
         * onPostExecute(java.lang.Object)
         */
        @Override
        protected final void onPostExecute(final Void result) {

            // Completion goes through finishProgress so the parent's progress handling runs before
            // the screen updates.
            finishProgress(result);
        }

        @Override
        protected final void finishProgress(final Void result) {
            // The parent's step runs first; on an exception each operation shows its own error and
            // returns before any screen update.
            super.finishProgress(result);
            if (exception != null) {
                switch (operation) {
                case GET:
                    TestLog.warning(TAG, "Get Failed");
                    OmnitureTracker.trackDetailed(context, getString(R.string.direct_debit_page), getString(R.string.direct_debit_area),
                            getString(R.string.manage_direct_debit_general_error));
                    // A failed GET shows a popup that also receives this activity, unlike the
                    // plain popups used for save and recalculate errors.
                    PopupDialogs.showPopupWithIntent(
                            context.getString(R.string.error_page_title),
                            context, context.getString(R.string.manage_direct_debit_general_error), null,
                            DirectDebitStatusActivity.this, false);
                    break;
                case SAVE:
                    showSaveError();
                    break;
                case RECALCULATE:
                    showRecalculateError();
                    break;
                default:
                    break;
                }
                return;
            }

            switch (operation) {
            case SAVE:

                // Perform animation here
                panelLayout.startAnimation(slideDownAnimation);
                panelLayout.setVisibility(View.INVISIBLE);

                showDetails(details);

                // Enable the main buttons
                manageButton.setEnabled(true);
                decreaseIncreaseButton.setEnabled(true);
                paymentButton.setEnabled(true);
                historyView.setEnabled(true);
                // Both panel buttons are disabled until the panel is opened again.
                recalculateButton.setEnabled(false);
                saveButton.setEnabled(false);

                if (serviceResult != null) {
                    final DirectDebitSvc.DDServiceStatus serviceStatus = serviceResult.getServiceStatus();
                    switch (serviceStatus) {
                    // Any of the three success statuses opens the confirmation screen with the
                    // saved value and the service message, using request code 2; other statuses
                    // show the save error.
                    case SUCCESS:
                    case SAVE_SUCCESS:
                    case MANAGE_SUCCESS:
                        TestLog.warning(TAG, "DirectDebit Saved SUCCESS " + serviceStatus);
                        final String message = serviceResult.getMessage();
                        Intent intent =
                                new Intent(DirectDebitStatusActivity.this,
                                        DirectDebitConfirmationActivity.class);
                        intent.putExtra("newPaymentExtra", amount);
                        intent.putExtra("newPaymentMessage", message);
                        startActivityForResult(intent, 2);

                        OmnitureTracker.trackPage(context, getString(R.string.direct_debit_adjust_success_page),
                                getString(R.string.direct_debit_area));
                        OmnitureTracker.trackSection(context, getString(R.string.direct_debit_area),
                                getString(R.string.direct_debit_save_event));
                        break;
                    default:
                        TestLog.warning(TAG, "DirectDebit Save failed " + serviceStatus);
                        showSaveError();
                        break;
                    }
                } else {
                    // A null summary after a save only logs; no popup is shown.
                    TestLog.debug(TAG, "DD Result is Null");
                }
                break;
            case RECALCULATE:
                // The order matters: showAdjustPanel runs after these two calls while
                // isRecalculating is true, so it keeps save enabled and recalculate disabled.
                saveButton.setEnabled(true);
                recalculateButton.setEnabled(false);
                showAdjustPanel();
                if (serviceResult != null) {
                    final DirectDebitSvc.DDServiceStatus serviceStatus = serviceResult.getServiceStatus();
                    switch (serviceStatus) {
                    case SUCCESS:
                    case SAVE_SUCCESS:
                    case MANAGE_SUCCESS:
                        final float amountDue = serviceResult.getBalance();
                        final DirectDebitSvc.DirectDebitPlanStatus status = serviceResult.getPlanStatus();
                        // Only the dial shows the recalculated status and truncated balance;
                        // details stay unchanged, so closing the panel restores the saved plan.
                        showPlanStatus(status, (int)amountDue);
                        OmnitureTracker.trackDirectDebitAdjust(context, status);
                        break;
                    default:
                        showRecalculateError();
                        break;
                    }
                }
                break;
            case GET:
                // A null details value gives false here, and showDetails then shows the general
                // error popup.
                isFlexOnPlan = details != null && details.isAutoPay();
                saveButton.setEnabled(true);
                recalculateButton.setEnabled(false);
                showDetails(details);
                break;
            default:
                break;
            }
        }
    }

    // Enum used to describe operation
    enum Operation {
        /**
         * GET is queued when details are missing, RECALCULATE is started from the three action
         * buttons, and SAVE is started from the save button.
         */
        GET, RECALCULATE, SAVE
    }

    /**
     * Inner class that handles the plus/minus amount controls on the recommended panel.
     */
    public final class AmountAdjuster implements View.OnClickListener {

        private TextView amountView;
        private ImageButton plusButton;
        private ImageButton minusButton;

        /**
         * Format string for the selected value, filled in updateAmountView.
         */
        private String recommendedFormat;
        private View minReachedView;
        private View maxReachedView;

        public AmountAdjuster() {
            // Get the TextView which displays the 'recommended' amount
            recommendedFormat = getString(R.string.dd_recommended_payment_fmt);
            // These lookups need the content view already set, which is why onCreateActivity
            // creates the adjuster after setContentView.
            amountView = (TextView) findViewById(R.id.dd_amt_view);

            // Locate the buttons, and make them clickable
            plusButton = (ImageButton) findViewById(R.id.plusButton);
            // The adjuster passes itself for both plus and minus; onClick tells them apart by view
            // id.
            c.a(plusButton, this);
            minusButton = (ImageButton) findViewById(R.id.minusButton);
            c.a(minusButton, this);

            // Markers shown when the value sits at the lower or upper bound.
            minReachedView = findViewById(R.id.minReached);
            maxReachedView = findViewById(R.id.maxReached);
        }

        @Override
        public final void onClick(final View v) {
            final int buttonId = v.getId();
            boolean notifyRecalculate = false;
            switch (buttonId) {
            case R.id.plusButton:
                // Bounds are inclusive, for example with min 3 and max 12, plus at 12 or minus at
                // 3 changes nothing and triggers no refresh.
                if (selectedAmount < maxAmount) {
                    ++selectedAmount;
                    notifyRecalculate = true;
                }
                break;
            case R.id.minusButton:
                if (selectedAmount > minAmount) {
                    --selectedAmount;
                    notifyRecalculate = true;
                }
                break;
            default:
                break;
            }

            // Any change enables recalculate and disables save, so a new value has to be
            // recalculated before it can be saved.
            if (notifyRecalculate) {
                recalculateButton.setEnabled(true);
                saveButton.setEnabled(false);

                updateAmountView();
            }
        }

        public final void updateAmountView() {
            // Rewrites the value text and then derives the plus and minus states and both limit
            // markers from the current bounds.
            amountView.setText(String.format(recommendedFormat, selectedAmount));

            // Enable/Disable buttons based on boundaries
            final boolean atMax = selectedAmount >= maxAmount;
            final boolean atMin = selectedAmount <= minAmount;
            plusButton.setEnabled(!atMax);
            minusButton.setEnabled(!atMin);

            setPanelVisibility(minReachedView, atMin ? View.VISIBLE : View.GONE);
            setPanelVisibility(maxReachedView, atMax ? View.VISIBLE : View.GONE);
        }

        private void setPanelVisibility(View view, int visibility) {
            // An unchanged visibility returns early so the fade does not replay on every update.
            if (view.getVisibility() == visibility) {
                return;
            }

            // A fade-in is used for showing and a fade-out for GONE or INVISIBLE; the visibility
            // is set after the animation starts.
            switch (visibility) {
                case View.VISIBLE:
                    view.startAnimation(fadeInAnimation);
                    break;
                case View.GONE:
                case View.INVISIBLE:
                    view.startAnimation(fadeOutAnimation);
                    break;
            }

            view.setVisibility(visibility);
        }
    }
}
