/*
 * Shows the outcome of a submitted meter reading and sends the user on to a follow-up screen.
 * onCreateActivity reads the result, the reading steps and flags from the launching intent. It
 * builds a status observer that redraws the screen when the account summary refresh succeeds, and
 * behind a feature flag it may show a loyalty popup before that refresh starts. refreshResultView
 * runs on every resume and after each successful refresh, and picks the success or failure layout
 * from the result status. On success, the next-action button sends clicks through
 * performNextAction. A direct debit service is bound between start and stop and handed to helpers
 * through getDirectDebitService.
 */
package com.lantenex.android.britishgas.meter;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.accounts.AccountSummaryActivity;
import com.lantenex.android.britishgas.accounts.AccountSummaryLauncher;
import com.lantenex.android.britishgas.accounts.NectarAccountUtils;
import com.lantenex.android.britishgas.bill.ViewBillActivity;
import com.lantenex.android.britishgas.dd.DirectDebitHelper;
import com.lantenex.android.britishgas.dd.DirectDebitServiceProvider;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.payment.MakeAPaymentHelper;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.MeterTypeHelper;
import com.lantenex.android.britishgas.smartmeterbooking.SmartMeterBookingEligibilityActivity;
import com.lantenex.android.britishgas.svc.DirectDebitSvc;
import com.lantenex.android.britishgas.svc.SubmitMeterReadSvc;
import com.lantenex.android.britishgas.svc.impl.DirectDebitSvcImpl;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.util.List;

/**
 * Implements DirectDebitServiceProvider so the direct debit click listener built in
 * performNextAction can reach the service bound in onStartActivity.
 */
public class MeterReadResultActivity extends BritishGasBaseActivity implements DirectDebitServiceProvider {
    private static final String TAG = "MeterReadResultActivity";
    private TextView onTrackTermsView;
    /**
     * Set to true on every resume and cleared once the rating popup is shown. A later SUCCESS
     * redraw in the same foreground session therefore does not show the popup again.
     */
    private boolean showRatingPrompt;

    private boolean energySmart;
    private String accountNumber;
    TextView emailConfirmMessage;
    /**
     * handler goes to the make-payment listener, and uiHandler goes to the status observer and
     * carries the redraw after a successful refresh.
     */
    private Handler handler, uiHandler;
    private SubmitMeterReadSvc.MeterReadResult meterReadResult;
    /**
     * Filled from the "meter-read-type" extra and read only on the success path by
     * collectReadings.
     */
    private List<MeterReadStep> meterReadSteps;
    private String elecSingleReading, gasReading, electricDayReading, electricNightReading;
    /**
     * Only collectReadings sets these, always to true, and showReadingSummary picks its layout
     * from their combination.
     */
    private boolean hasElecSingle, hasElecDay, hasElecNight, hasGas;

    /**
     * Stays null when onCreateActivity returns early for a missing account, which is why
     * onStartActivity and onStopActivity check it first.
     */
    private ServiceStatusObserver serviceTask;

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        TestLog.debug(TAG, "On Create");

        TestLog.debug("MeterReadAnalyticsHelper", "Track Meter Read Result Page OAD");
        OmnitureTracker.trackPage(this,
                getString(R.string.submit_meter_read_success_one_and_done_successful),
                getString(R.string.submit_meter_read));

        // Both handlers are created before the account check, so they exist even when the activity
        // finishes at once.
        handler = new Handler();
        uiHandler = new Handler();

        setContentView(R.layout.meter_reading_result);

        // accountId comes from the base activity; a value of zero or below finishes the screen
        // before any extras are read or the observer is built.
        if (accountId <= 0) {
            TestLog.warning(TAG, "Missing Account ID");
            finish();
            return;
        }
        // A missing "meter-read-result" extra leaves meterReadResult null, and refreshResultView
        // then shows the failure view with the smr_result_null text.
        meterReadResult = getIntent().getParcelableExtra("meter-read-result");
        meterReadSteps = getIntent().getParcelableArrayListExtra("meter-read-type");
        energySmart = getIntent().getBooleanExtra("is_energy_smart", false);
        accountNumber = getIntent().getStringExtra("account_number");

        emailConfirmMessage = (TextView) findViewById(R.id.emailConfirmMessage);
        onTrackTermsView = (TextView) findViewById(R.id.onTrackTerms);

        // Initialise the observer task object
        serviceTask = new ServiceStatusObserver(this, uiHandler, Service.Name.OAMAuthenticate,
                0,
                getString(R.string.account_summary_update_progress_msg), false,
                new ServiceStatusObserver.ServiceStatusListener() {

                    // LOADING and FAIL toggle the progress indicator directly. SUCCESS also has to
                    // redraw the result, so it posts that work to uiHandler.
                    @Override
                    public void onStatusChanged(final Service.Status status) {
                        switch (status) {
                            case SUCCESS:
                                // The progress indicator is hidden and the view redrawn in one
                                // runnable, so the redraw never shows while progress is still
                                // visible.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getStandardView().setProgressVisible(false);
                                        refreshResultView();
                                    }
                                });
                                break;
                            case LOADING:
                                getStandardView().setProgressVisible(true);
                                break;
                            case FAIL:
                                getStandardView().setProgressVisible(false);
                                break;
                        }
                    }

                    @Override
                    public void onCancelled() {
                        getStandardView().setProgressVisible(false);
                    }

                });

        // The flag is a string resource parsed with Boolean.parseBoolean, so only "true" in any
        // letter case turns the loyalty check on. Any other text skips to the plain account
        // summary refresh.
        if (Boolean.parseBoolean(getResources().getString(R.string.is_nectar_overlay_feature_on))) {

            // To check Loyalty Status on SMR Result Page
            String loyaltyStatusFromDB = NectarAccountUtils.updateLoyaltyStatus(this, AccountHelper.getAccountUcrn(this, accountId));

            // When the stored loyalty status is null, neither the popup nor
            // startAccountSummaryService runs in this create pass.
            if (loyaltyStatusFromDB != null) {
                // Accounts cursor, used to check for an Energy Smart card
                Cursor accountCursor = AccountHelper.getAccountCursorWhere(this, accountId);

                // These defaults survive when parseLoyalFlag returns null, leaving an empty title
                // and message for the popup check below.
                String title = "";
                String message = "";
                boolean isPopupMessageRequired = false;
                SpannedString popupMessage = new SpannedString("");

                // The literal "LoyaltyStatusUnavailable" is matched ignoring case, so the failure
                // popup text is used instead of a loyal or not-loyal message.
                if (loyaltyStatusFromDB.equalsIgnoreCase("LoyaltyStatusUnavailable")) {

                    title = getString(R.string.nectar_popup_title_nectar_overview_failure);
                    message = getString(R.string.nectar_popup_title_nectar_overview_failure_meterread_msg);

                } else if (NectarAccountUtils.parseLoyalFlag(loyaltyStatusFromDB) != null) {
                    // Success from Nectar
                    if (NectarAccountUtils.parseLoyalFlag(loyaltyStatusFromDB)) {

                        // Nectar loyalty status is Loyal
                        TestLog.debug(TAG, " ***** NECTAR_LOYALTY_STATUS : " );

                        // The smart-card check only chooses which analytics detail text is sent;
                        // the popup title and message are the same for either outcome.
                        if (AccountSummaryLauncher.hasSmartCard(accountCursor)){
                            // Customer is Energy Smart and loyal
                            OmnitureTracker.trackDetailText(this,
                                    getResources().getString(R.string.nectar_points_collected_area),
                                    getResources().getString(R.string.nectar_points_smr_energy_smart_loyal));
                        } else {
                            // Customer is not Energy Smart and loyal
                            OmnitureTracker.trackDetailText(this,
                                    getResources().getString(R.string.nectar_points_collected_area),
                                    getResources().getString(R.string.nectar_points_smr_not_energy_smart_loyal));
                        }

                        // The loyal message comes from content held by ContentHelper, not from
                        // string resources, so its text can differ from what is packaged in the
                        // app.
                        title = getString(R.string.nectar_popup_title_nectar_loyal);

                        message = ContentHelper.getRawValue(this, ContentHelper.Key.NectarSmrLoyalMessage);
                    } else {
                        // Nectar loyalty status is Not Loyal

                        TestLog.debug(TAG, " ***** NECTAR_NOT_LOYALTY_STATUS : ");

                        // Mirrors the loyal branch: the smart-card result only picks between the
                        // two not-loyal analytics detail texts.
                        if(AccountSummaryLauncher.hasSmartCard(accountCursor)){
                            // Customer is Energy Smart and not loyal
                            OmnitureTracker.trackDetailText(this,
                                    getResources().getString(R.string.nectar_points_collected_area),
                                    getResources().getString(R.string.nectar_points_smr_energy_smart_not_loyal));
                        } else {
                            // Customer is not Energy Smart and not loyal
                            OmnitureTracker.trackDetailText(this,
                                    getResources().getString(R.string.nectar_points_collected_area),
                                    getResources().getString(R.string.nectar_points_smr_not_energy_smart_not_loyal));
                        }

                        title = getString(R.string.nectar_popup_title_nectar_not_loyal);

                        message = ContentHelper.getRawValue(this, ContentHelper.Key.NectarSmrNotLoyalMessage);
                        TestLog.debug(TAG, " ******** Temp value when Not Loyal ********* : " + message);

                    }
                }

                // The cursor is only needed for the hasSmartCard checks above, so it is closed
                // before any popup or service call.
                if (accountCursor != null) {
                    accountCursor.close();
                }

                // The popup is only shown when there is a message to display
                if (NectarAccountUtils.toHtmlLineBreaks(message) != null) {
                    isPopupMessageRequired = true;
                    popupMessage = new SpannedString(Html.fromHtml(NectarAccountUtils.toHtmlLineBreaks(message)));
                }

                // A popup is shown only when toHtmlLineBreaks yields markup for the message and a
                // result is set. Otherwise the account summary refresh starts directly.
                if (isPopupMessageRequired && meterReadResult != null) {
                    // The result's next action and the account number go to the popup. The else
                    // branch below starts the account summary service itself, and this branch does
                    // not.
                    PopupDialogs.showMeterReadPopup(this,
                            title,
                            null,
                            null,
                            popupMessage,
                            true,
                            false,
                            meterReadResult.getNextAction(),
                            null,
                            true,
                            accountNumber);
                } else {
                    // Runs when no popup is needed or there is no result to attach to it, so the
                    // account summary refresh still starts.
                    AccountSummaryLauncher.startAccountSummaryService(this, accountNumber, false);
                }
            }
        } else {
            // With the loyalty feature off, the refresh starts straight away; its SUCCESS status
            // later triggers refreshResultView through serviceTask.
            AccountSummaryLauncher.startAccountSummaryService(this, accountNumber, false);
        }
    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();
        // Re-arms the rating prompt each time the screen comes to the foreground, before the
        // redraw that may show it.
        showRatingPrompt = true;
        refreshResultView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_RETURN_HOME from any child closes this screen. Otherwise request code 1, the code
        // used when starting smart meter booking, also closes it, whatever its result.
        if (resultCode == RESULT_RETURN_HOME) {
            finish();
        }
        else if (requestCode == 1) {
            finish();
        }
    }

    /**
     * Called from onResumeActivity and from the observer's SUCCESS runnable, so it must be safe to
     * run repeatedly on the same result; each run re-applies the layout from scratch.
     */
    private void refreshResultView() {
        if (meterReadResult == null) {
            showFailureView(getString(R.string.smr_result_null));
            MeterReadAnalytics.logSubmitResult(false);
            return;
        }
        switch (meterReadResult.getStatus()) {
            case SUCCESS:
                showSuccessView();
                MeterReadAnalytics.logSubmitResult(true);
                emailConfirmMessage.setVisibility(View.VISIBLE);
                // show rating prompt if in foreground and enabled on the content server
                if (showRatingPrompt
                        && ContentHelper.getRawValue(this, ContentHelper.Key.AppRatingPopupShow) != null
                        && ContentHelper.getRawValue(this, ContentHelper.Key.Smr) != null
                        && ContentHelper.getRawValue(this, ContentHelper.Key.AppRatingPopupShow).equalsIgnoreCase("true")
                        && ContentHelper.getRawValue(this, ContentHelper.Key.Smr).equalsIgnoreCase("true")) {
                    // Only reached when showRatingPrompt is true and both content values
                    // AppRatingPopupShow and Smr equal "true" ignoring case; a null for either
                    // skips the popup.
                    PopupDialogs.showRatePopup(this,
                            getString(R.string.submit_meter_read),
                            getString(R.string.submit_meter_read_rating_pop_up),
                            getString(R.string.submit_meter_read_rating_rate_british_gas),
                            getString(R.string.submit_meter_read_rating_no_thanks));
                    // Clearing the flag stops the popup from reappearing when the refresh observer
                    // redraws the view during the same resume.
                    showRatingPrompt = false;
                }
                break;
            // An out-of-tolerance result gets the failure view and also a Retry button.
            // showFailureView hides that button, so showRetryButton has to run after it.
            case OUT_OF_TOLLERANCE:
                showFailureView(meterReadResult.getMessage());
                MeterReadAnalytics.logSubmitResult(false);
                showRetryButton();
                break;
            // Every other status shows the failure view with the result's message and offers no
            // retry.
            default:
                showFailureView(meterReadResult.getMessage());
                MeterReadAnalytics.logSubmitResult(false);
        }
    }

    private void showRetryButton() {
        emailConfirmMessage.setVisibility(View.GONE);
        Button button = (Button) findViewById(R.id.nextActionButton);
        // The same nextActionButton is reused, so it is made visible again and given new text and
        // a new click listener.
        button.setText("Retry");
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestLog.debug(TAG, "Retry Clicked");
                finish();
                Intent intent = new Intent(MeterReadResultActivity.this, MeterReadActivity.class);
                // All extras of the intent that opened this screen are copied over, so the reading
                // screen gets the same account and flags, plus "force-reading" set to true.
                intent.putExtras(getIntent());
                intent.putExtra("force-reading", true);
                startActivity(intent);
            }
        });

    }

    /**
     * The parameter is used for failure tracking and is also the text shown.
     */
    private void showFailureView(String message) {
        // The message is sent to analytics before it is shown, so the tracked detail matches the
        // text the user sees.
        TestLog.debug(TAG, "Set up Failure View");

        // Track failure
        OmnitureTracker.trackDetailed(this,
                getString(R.string.submit_meter_read_success_one_and_done_successful),
                getString(R.string.submit_meter_read), message);
        ImageView image = (ImageView) findViewById(R.id.statusImage);
        image.setImageResource(R.drawable.payment_journey_error_icon);

        TextView thankYouText = (TextView) findViewById(R.id.thankYouText);
        thankYouText.setVisibility(View.GONE);

        // Show failure reason
        TextView statusMsg1 = (TextView) findViewById(R.id.statusMsg1);
        // The failure reason takes the first status line; statusMsg2 is not touched here.
        statusMsg1.setText(message);

        TextView onTrackView = (TextView) findViewById(R.id.onTrack);
        onTrackView.setVisibility(View.GONE);

        // Hide the action buttons
        Button nextActionButton = (Button) findViewById(R.id.nextActionButton);
        nextActionButton.setVisibility(View.GONE);
        Button nextActionBookSmartMeter = (Button) findViewById(R.id.nextActionBookSmartMeter);
        nextActionBookSmartMeter.setVisibility(View.GONE);

        TableRow table = (TableRow) findViewById(R.id.billDetailsLayoutTable);
        table.setVisibility(View.GONE);

        hideBillDetailsTable();

    }

    private void hideBillDetailsTable() {
        findViewById(R.id.billDetailsLayoutTable).setVisibility(View.GONE);
    }

    /**
     * The lint suppression covers getColor(int, Theme), which is only called after
     * CommonUtils.isPreMarshmallow returns false.
     */
    @SuppressLint("NewApi")
    private void showSuccessView() {
        TestLog.debug(TAG, "Set up Success View");
        // The bill amount is written before the status image and readings, and it reads
        // meterReadResult, which refreshResultView has already checked for null.
        populateBillAmount();

        ImageView image = (ImageView) findViewById(R.id.statusImage);
        image.setImageResource(R.drawable.payment_journey_success_icon);

        TextView thankYouText = (TextView) findViewById(R.id.thankYouText);
        thankYouText.setVisibility(View.VISIBLE);

        // collectReadings must run before showReadingSummary, because the summary reads only the
        // has-flags and readings it sets.
        collectReadings(meterReadSteps);
        showReadingSummary();

        TextView amountLabel = (TextView) findViewById(R.id.amountLabel);
        TextView onTrackView = (TextView) findViewById(R.id.onTrack);
        Button nextActionButton = (Button) findViewById(R.id.nextActionButton);
        nextActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestLog.debug(TAG, "Next Action Clicked");
                performNextAction();
            }
        });

        // Book smart meter button
        final Button nextActionBookSmartMeter = (Button) findViewById(R.id.nextActionBookSmartMeter);
        // The book-smart-meter button always gets the standard background and enabled font colour,
        // whatever the next action is.
        nextActionBookSmartMeter.setBackgroundResource(R.drawable.button);
        if (CommonUtils.isPreMarshmallow()) {
            nextActionBookSmartMeter.setTextColor(getResources().getColor(R.color.FontEnabled));
        } else {
            nextActionBookSmartMeter.setTextColor(getResources().getColor(R.color.FontEnabled, null));
        }

        nextActionBookSmartMeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestLog.debug(TAG, "Next Book Smart Action Clicked");
                // Book smart meter
                final List<Integer> activeElectricityGasAccountIds =
                        AccountHelper.getActiveElectricityGasAccountIds(MeterReadResultActivity.this);
                // Only the first id whose status is ACTIVE is acted on; each path through that id
                // returns, so later ids are never examined. If none is ACTIVE the click does
                // nothing.
                for (final Integer activeElectricityGasAccountId : activeElectricityGasAccountIds) {
                    if (AccountHelper.getAccountStatus(
                            MeterReadResultActivity.this,
                            activeElectricityGasAccountId) == Cursors.Account.AccountStatus.ACTIVE) {

                        // Stays -1 when the account has no contract account rows, and that -1 is
                        // still passed to the booking screen.
                        int contractAccountId = -1;
                        final Cursor contractAccountCursor = AccountHelper.getContractAccountsCursor(
                                MeterReadResultActivity.this, activeElectricityGasAccountId.intValue());
                        if (contractAccountCursor.getCount() > 0) {
                            contractAccountId = contractAccountCursor.getInt(0);
                            // Ensure the contract account isn't already a smart meter
                            if (MeterTypeHelper.isSmartMeterFor(MeterReadResultActivity.this, contractAccountId)) {
                                // When the contract account already has a smart meter, the cursor
                                // is closed on this early path too, a warning toast is shown and
                                // the screen finishes without starting a booking.
                                contractAccountCursor.close();
                                Toast.makeText(MeterReadResultActivity.this,
                                        MeterReadResultActivity.this.getString(R.string.smart_warning), Toast.LENGTH_LONG)
                                        .show();
                                MeterReadResultActivity.this.finish();
                                return;
                            }
                        }
                        contractAccountCursor.close();

                        final Intent smartMeterBookingIntent = new Intent(MeterReadResultActivity.this,
                                SmartMeterBookingEligibilityActivity.class);
                        // The booking screen gets the account id under "account.id" and the
                        // contract id under "selected_contract_account_id".
                        smartMeterBookingIntent.putExtra("account.id", activeElectricityGasAccountId);
                        smartMeterBookingIntent.putExtra(
                                "selected_contract_account_id", contractAccountId);
                        // Request code 1 is the value onActivityResult checks for.
                        MeterReadResultActivity.this
                                .startActivityForResult(smartMeterBookingIntent, 1);
                        // The booking activity is started and this screen finishes at once with
                        // RESULT_FIRST_USER for its own caller.
                        MeterReadResultActivity.this.finishWithResult();
                        return;
                    }
                }

            }
        });

        // Each next action sets the amount label, the on-track text and the button style. Payment,
        // direct debit and statement actions use the action background with white text, while
        // account summary uses the normal button.
        switch (meterReadResult.getNextAction()) {
            case ACCOUNT_SUMMARY:
                TestLog.debug(TAG, "Next action Acount Summary");
                amountLabel.setText(R.string.meter_reading_result_status_as);
                // Only the plain ACCOUNT_SUMMARY case depends on energySmart, choosing the
                // no-bill-due text and showing the terms view.
                if (energySmart) {
                    onTrackView.setText(R.string.meter_reading_no_bill_due);
                    onTrackTermsView.setVisibility(View.VISIBLE);
                } else {
                    onTrackView.setText(R.string.meter_reading_for_account_summary_inside_mro);
                }
                nextActionButton.setBackgroundResource(R.drawable.button);
                nextActionButton.setText(R.string.meter_reading_next_account_summary);
                if (CommonUtils.isPreMarshmallow()) {
                    nextActionButton.setTextColor(getResources().getColor(R.color.FontEnabled));
                } else {
                    nextActionButton.setTextColor(getResources().getColor(R.color.FontEnabled, null));
                }
                break;
            case ACCOUNT_SUMMARY_SPENT:
                TestLog.debug(TAG, "Next action Acount Summary with Spent to date");
                // ACCOUNT_SUMMARY_SPENT always shows the terms view, whatever the energySmart flag
                // says.
                amountLabel.setText(R.string.meter_reading_result_status_as_omro_new);
                onTrackView.setText(R.string.meter_reading_no_bill_due_new);
                onTrackTermsView.setVisibility(View.VISIBLE);
                nextActionButton.setBackgroundResource(R.drawable.button);
                nextActionButton.setText(R.string.meter_reading_next_account_summary);
                if (CommonUtils.isPreMarshmallow()) {
                    nextActionButton.setTextColor(getResources().getColor(R.color.FontEnabled));
                } else {
                    nextActionButton.setTextColor(getResources().getColor(R.color.FontEnabled, null));
                }
                break;
            case MAKE_PAYMENT:
                TestLog.debug(TAG, "Next action Make a Payment");
                amountLabel.setText(R.string.meter_reading_result_status_maoop);
                onTrackView.setText(R.string.meter_reading_get_on_track_payment_in_debit);
                // The action background with white text marks the paying and statement actions
                // apart from the account summary ones.
                nextActionButton.setBackgroundResource(R.drawable.button_action);
                nextActionButton.setText(R.string.meter_reading_next_make_payment);
                if (CommonUtils.isPreMarshmallow()) {
                    nextActionButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    nextActionButton.setTextColor(getResources().getColor(R.color.white, null));
                }
                break;
            case DIRECT_DEBIT:
                TestLog.debug(TAG, "Next action Direct Debit");
                amountLabel.setText(R.string.meter_reading_result_status_mydd);
                onTrackView.setText(R.string.meter_reading_get_on_track_dd);
                nextActionButton.setBackgroundResource(R.drawable.button_action);
                nextActionButton.setText(R.string.meter_reading_next_manage_dd);
                if (CommonUtils.isPreMarshmallow()) {
                    nextActionButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    nextActionButton.setTextColor(getResources().getColor(R.color.white, null));
                }
                break;
            case VIEW_STATEMENT:
                TestLog.debug(TAG, "Next action View Statement");
                amountLabel.setText(R.string.meter_reading_result_status_vs);
                onTrackView.setText(R.string.meter_reading_for_a_summary);
                nextActionButton.setBackgroundResource(R.drawable.button_action);
                nextActionButton.setText(R.string.meter_reading_next_view_statement);
                if (CommonUtils.isPreMarshmallow()) {
                    nextActionButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    nextActionButton.setTextColor(getResources().getColor(R.color.white, null));
                }
                break;
            case NONE:
                TestLog.debug(TAG, "Next action NONE");
                // NONE hides the on-track line and the bill table and turns the button into
                // "Done". performNextAction then only finishes the screen.
                onTrackView.setVisibility(View.GONE);
                nextActionButton.setText("Done");
                nextActionButton.setVisibility(View.VISIBLE);
                ViewGroup table = (ViewGroup) findViewById(R.id.billDetailsLayoutTable);
                table.setVisibility(View.GONE);
        }
    }

    private void performNextAction() {
        // The next action is read from the result again, not from the button, so it always matches
        // what showSuccessView laid out.
        SubmitMeterReadSvc.MeterReadResult.NextAction nextAction = meterReadResult.getNextAction();
        TestLog.debug("MeterReadAnalyticsHelper", "Meter Read Next Action Clicked: " + nextAction);
        // Track the clicked next action by its ordinal
        switch (nextAction.ordinal()) {
            // The cases compare ordinals, not constants, so reordering the NextAction enum changes
            // which label each click sends.
            case 4:
                OmnitureTracker.trackLabel(this, getString(R.string.one_and_done_account_summary));
                break;
            case 2:
                OmnitureTracker.trackLabel(this, getString(R.string.one_and_done_manage_direct_debit));
                break;
            case 1:
                OmnitureTracker.trackLabel(this, getString(R.string.one_and_done_make_a_payment));
                break;
            case 3:
            case 0:
                TestLog.warning("MeterReadAnalyticsHelper", "TODO: Missing Omniture Value");
                break;
            default:
                break;
        }

        // Only the account summary and statement cases fall through to the launch below with a
        // non-null intent; the other handled cases return inside the switch.
        Intent intent = null;
        switch (meterReadResult.getNextAction()) {
            case ACCOUNT_SUMMARY:
            case ACCOUNT_SUMMARY_SPENT:
                // finishWithResult does not end this method, so the account summary activity is
                // still started below with the account id.
                intent = new Intent(this, AccountSummaryActivity.class);
                finishWithResult();
                break;
            case DIRECT_DEBIT:
                // The activity is passed in two argument positions and implements
                // DirectDebitServiceProvider, which returns the service bound in onStartActivity,
                // or null before it connects.
                new DirectDebitHelper.DirectDebitClickListener(accountId, this, this, null, null).onClick(null);
                return;
            case MAKE_PAYMENT: {
                boolean isInCredit = false;
                if (meterReadResult != null) {
                    // A negative amount means credit; for example -20.0 sets isInCredit, while 0.0
                    // or 15.5 goes straight to the payment listener.
                    if (meterReadResult.getAmount() < 0.0) {
                        isInCredit = true;
                    }
                    TestLog.debug(TAG, " ******** Bill Amount is in credit : ********** " + isInCredit);
                }
                // The signed amount, not its absolute value, is given to the payment listener.
                double amount = meterReadResult.getAmount();
                MakeAPaymentHelper.MakeAnotherPaymentClickListener makePaymentListener =
                        new MakeAPaymentHelper.MakeAnotherPaymentClickListener(this, handler, accountId, null,
                                Double.valueOf(amount), true, energySmart);
                if (isInCredit) {
                    // Confirm before paying while the bill is in credit
                    String yesText = getString(R.string.make_payment_bill_amount_in_credit_pop_up_yes_button);
                    String noText = getString(R.string.make_payment_bill_amount_in_credit_pop_up_no_button);
                    // In credit, the same listener is handed to a confirmation popup and the
                    // payment flow starts only from there.
                    PopupDialogs.showCtaPopup(this,
                            getString(R.string.make_payment_bill_amount_in_credit_pop_up_title),
                            getString(R.string.make_payment_bill_amount_in_credit_pop_up_message), makePaymentListener,
                            null, this, yesText, noText, false, null);
                    return;
                }
                // The listener is run directly with a null view when the account is not in credit.
                makePaymentListener.onClick(null);
                return;
            }
            case VIEW_STATEMENT:
                intent = new Intent(this, ViewBillActivity.class);
                finishWithResult();
                break;
            case NONE:
                // NONE only reports RESULT_FIRST_USER and closes the screen; no further activity
                // is started.
                finishWithResult();
                return;
            default:
                break;
        }
        // Both launched screens receive the account id under "account.id", the key the smart meter
        // booking intent also uses.
        intent.putExtra("account.id", accountId);
        TestLog.debug(TAG, "Starting Next Activity");
        startActivity(intent);
    }

    private void collectReadings(List<MeterReadStep> meterReadSteps) {
        // A later step of the same read type overwrites the earlier reading, so the last step of
        // each type wins.
        for (MeterReadStep mrs : meterReadSteps) {
            TestLog.debug(TAG, "Step: " + mrs.getReadType() + "  :  " + mrs.getReading());
            // Types other than the four matched here are logged but leave no reading or flag.
            if (mrs.getReadType().equals(MeterReadStep.MeterReadType.ELEC_SINGLE)) {
                hasElecSingle = true;
                elecSingleReading = mrs.getReading();
            } else if (mrs.getReadType().equals(MeterReadStep.MeterReadType.ELECTRIC_DAY)) {
                hasElecDay = true;
                electricDayReading = mrs.getReading();
            } else if (mrs.getReadType().equals(MeterReadStep.MeterReadType.ELECTRIC_NIGHT)) {
                hasElecNight = true;
                electricNightReading = mrs.getReading();
            } else if (mrs.getReadType().equals(MeterReadStep.MeterReadType.GAS)) {
                hasGas = true;
                gasReading = mrs.getReading();
            }
        }
    }

    /**
     * Single-rate electricity is checked before day/night, so when both are present the single
     * reading is shown and the day/night values are ignored.
     */
    private void showReadingSummary() {
        TextView statusMsg1 = (TextView) findViewById(R.id.statusMsg1);
        TextView statusMsg2 = (TextView) findViewById(R.id.statusMsg2);
        // Gas goes on the second line only alongside electricity; statusMsg2 is hidden in every
        // branch without a second line.
        if (hasElecSingle && hasGas) {
            // show only 2 st. lines 1 elec & 1 gas
            statusMsg2.setVisibility(View.VISIBLE);
            statusMsg1.setText("Electricity: " + elecSingleReading);
            statusMsg2.setText("Gas: " + gasReading);
        } else if (hasElecSingle) {
            // show only the latest electric reading
            statusMsg2.setVisibility(View.GONE);
            statusMsg1.setText("Electricity: " + elecSingleReading);
        } else if (hasElecDay && hasElecNight && hasGas) {
            // show day night on one line
            statusMsg2.setVisibility(View.VISIBLE);
            statusMsg1.setText("Electricity: Day: " + electricDayReading + " Night: " + electricNightReading);
            statusMsg2.setText("Gas: " + gasReading);
        } else if (hasElecDay && hasElecNight) {
            // show day night on one line
            statusMsg2.setVisibility(View.GONE);
            statusMsg1.setText("Electricity: Day: " + electricDayReading + " Night: " + electricNightReading);
        } else { // has gas
            // show latest gas reading only
            statusMsg2.setVisibility(View.GONE);
            // This branch is taken for every combination not matched above, including gas alone.
            statusMsg1.setText("Gas: " + gasReading);
        }
    }

    /**
     * The sign picks the suffix and the absolute value is formatted. For example -12.5 shows 12.5
     * " in credit", 30.0 shows 30.0 " in debit", and 0.0 counts as credit because the test is
     * strictly greater than zero.
     */
    private void populateBillAmount() {
        TestLog.debug(TAG, "TODO: Populate bill details");

        final boolean isDebit = meterReadResult.getAmount() > 0;
        final double absAmount = Math.abs(meterReadResult.getAmount());
        final TextView tvAmount = (TextView) findViewById(R.id.amount);
        final String amountText = getString(R.string.meter_reading_bill_amount_format, absAmount);
        TestLog.debug(TAG, "Amount formatted as: " + amountText);
        tvAmount.setText(amountText);
        ((TextView) findViewById(R.id.debitCredit)).setText(isDebit ? " in debit" : " in credit");
    }

    private void finishWithResult() {
        // RESULT_FIRST_USER lets the caller tell this exit from RESULT_OK and RESULT_CANCELED.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    protected final void onStartActivity() {
        super.onStartActivity();
        // The observer listens only while the activity is started, matching the unregister in
        // onStopActivity.
        if (serviceTask != null) {
            serviceTask.register();
        }

        TestLog.debug(TAG, "Bind DD Service");
        final Intent ddIntent = new Intent(this, DirectDebitSvcImpl.class);
        ddIntent.setAction(DirectDebitSvc.class.getName());
        // The action name is set to the DirectDebitSvc interface name. The returned flag is kept
        // so that onStopActivity unbinds only after a bind call returned true.
        bound = bindService(ddIntent, ddServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected final void onStopActivity() {
        super.onStopActivity();
        if (serviceTask != null) {
            serviceTask.unregister();
        }

        TestLog.debug(TAG, "Unbind DD Service");
        // Unbinding is skipped when bindService returned false.
        if ((ddServiceConnection != null) && bound) {
            unbindService(ddServiceConnection);
        }
    }

    /**
     * Set from each bindService result in onStartActivity.
     */
    private boolean bound;
    private DirectDebitSvc directDebitSvc;
    /**
     * The binder is cast straight to DirectDebitSvc, so the bound service must return an object of
     * that type from onBind.
     */
    private ServiceConnection ddServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            directDebitSvc = (DirectDebitSvc) service;
            TestLog.debug(TAG, "Direct Debit Service CONNECTED");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes getDirectDebitService return null while the service is
            // disconnected.
            directDebitSvc = null;
            TestLog.debug(TAG, "Direct Debit Service DISCONNECTED");
        }

    };

    @Override
    public final DirectDebitSvc getDirectDebitService() {
        // Returns null until onServiceConnected has run and again after onServiceDisconnected.
        return directDebitSvc;
    }

}
