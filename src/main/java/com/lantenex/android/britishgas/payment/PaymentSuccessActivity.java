/*
 * Shows the outcome of a card payment. It reads the payment response and two flags from the
 * launching intent, reloads the card-details session, and fills the layout in one of three ways:
 * SAP_DOWN as still processing, SUCCESS with full details, and any other status as a failure. On
 * success it lists the reference, the previous balance when a session exists, the amount paid, and
 * a coloured balance cell. That balance is worked out locally or read from the account provider.
 * After the switch it uses the session and status to decide which parts of the store-details
 * section and the make-another-payment button stay visible. makeAnotherPayment opens the account
 * picker either full screen or as a popup over an overlay; a touch on the scroll content or close
 * clears that overlay.
 */
package com.lantenex.android.britishgas.payment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.MakeAnotherPaymentAccountPickerActivity;
import com.lantenex.android.britishgas.accounts.summary.AccountSummaryDetailView;
import com.lantenex.android.britishgas.module.ModuleAction;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.CursorQueryHelper;
import com.lantenex.android.britishgas.svc.PaymentSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.view.cells.OverlayHelper;

public class PaymentSuccessActivity extends BritishGasBaseActivity {

    /**
     * Set to null on every create and filled only when hideMakeFurtherPayment is true and the
     * session loads. Being public static, it can be read without an instance and outlives this
     * activity.
     */
    public static CardDetailsSession savedCardDetails;

    /**
     * Read from the "hide.make.further.payment" extra. When true, the session is kept in
     * savedCardDetails and the further-payment controls are hidden. Unless isEnergySmart is also
     * true, the success balance is worked out locally instead of being read from the provider.
     */
    private boolean hideMakeFurtherPayment;
    /**
     * Read from the "is_energy_smart" extra and only used to choose how the success balance is
     * obtained.
     */
    private boolean isEnergySmart;

    private PaymentSvc.PaymentResponse paymentResponse;

    @SuppressLint("NewApi")
    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        Intent intent = getIntent();
        hideMakeFurtherPayment = intent.getBooleanExtra("hide.make.further.payment", false);
        isEnergySmart = intent.getBooleanExtra("is_energy_smart", false);
        setContentView(R.layout.payment_success);

        // The listener returns what clearOverlay returns, and that value decides whether the touch
        // is consumed, so scrolling the content also clears an open picker overlay.
        findViewById(R.id.contentScroll)
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        // Hide the action overlay (which may be displayed)
                        return OverlayHelper.clearOverlay(PaymentSuccessActivity.this);
                    }
                });

        // The response is used straight away without a null check, so the launching intent must
        // carry it under "paymentresponse"; ReviewPaymentActivity.openPaymentSuccess puts it
        // there.
        paymentResponse =
                (PaymentSvc.PaymentResponse) intent.getParcelableExtra("paymentresponse");

        // The static is cleared before loading so an earlier session does not carry over. If
        // either exception is thrown, cardDetailsSession stays null, and later code then skips the
        // previous-balance row, the divider and all handling of the bottom section.
        savedCardDetails = null;
        CardDetailsSession cardDetailsSession = null;
        try {
            cardDetailsSession = MakeAPaymentHelper.loadCardDetailsFromSession(this, false);
            if (hideMakeFurtherPayment) {
                TestLog.debug("PaymentSuccessActivity", " ******************** Save Card Details with static value ***************** ");
                savedCardDetails = cardDetailsSession;
            }
        } catch (CardDetailsNotInSessionException e) {
            TestLog.debug("PaymentSuccessActivity", "Card details not in session", e);
        } catch (CardDetailsExpiredException e) {
            TestLog.debug("PaymentSuccessActivity", "Card details Expired", e);
        }

        StandardView standardView = getStandardView();

        TextView thankYouText = (TextView) findViewById(R.id.thankYouText);
        TextView statusMsg = (TextView) findViewById(R.id.statusMsg);
        ImageView statusImage = (ImageView) findViewById(R.id.statusImage);
        TextView statusInformation = (TextView) findViewById(R.id.statusInformation);
        View divider = findViewById(R.id.divider);

        // The service message is set for every status, but the SUCCESS branch hides this view and
        // shows the details list instead.
        statusInformation.setText(paymentResponse.getMessage());

        switch (paymentResponse.getStatus()) {
            case SAP_DOWN:
                standardView.setHeaderTitleRes(R.string.payment_success_title_processing);
                thankYouText.setText(R.string.payment_success_thank_you);
                statusMsg.setText(R.string.payment_success_status_msg_processing);
                statusImage.setImageResource(R.drawable.payment_journey_success_icon);

                // The divider only appears when a session was loaded and its card details are
                // stored.
                if (cardDetailsSession != null) {
                    if (cardDetailsSession.isCardDetailsStored()) {
                        divider.setVisibility(View.VISIBLE);
                    }
                }

                // Track the success
                OmnitureTracker.trackPage(this,
                        getString(R.string.make_a_payment_confirmation_store_and_forward),
                        getString(R.string.make_a_payment));
                break;

            case SUCCESS:
                standardView.setHeaderTitleRes(R.string.payment_success_title_comp);
                thankYouText.setText(R.string.payment_success_thank_you);
                statusMsg.setText(R.string.payment_success_status_msg_success);
                statusImage.setImageResource(R.drawable.payment_journey_success_icon);

                // Fill the list with payment details
                statusInformation.setVisibility(View.GONE);
                ViewGroup detailsContainer =
                        (ViewGroup) findViewById(R.id.paymentDetailsSection);
                detailsContainer.setVisibility(View.VISIBLE);

                detailsContainer.addView(CellViews.createPointView(this,
                        R.string.payment_success_info_reference, paymentResponse.getReferenceNumber(), 0));

                // pos is the row index passed to createPointView. The reference row used 0, so the
                // amount-paid row gets 1 without a session and 2 when the previous-balance row was
                // added.
                int pos = 1;
                double prepoulateBalance = 0.0;
                if (cardDetailsSession != null) {
                    String cardDebitCredit;
                    // A negative previous balance means the account is in credit. For example,
                    // -25.5 is shown as the formatted amount of 25.5 with the credit suffix, while
                    // 40 is shown as 40 with the debit suffix.
                    String prepopualteBal = cardDetailsSession.getPreviousBalance();
                    prepoulateBalance = Formats.parseDoubleOrZero(prepopualteBal);
                    TestLog.debug("PaymentSuccessActivity"," *********** PREVIOUS PAYMENT SUCCESS ************* "+prepoulateBalance);
                    if (prepoulateBalance < 0) {
                        cardDebitCredit = Formats.formatCurrency(this, (-prepoulateBalance)) + " "
                                + getString(R.string.payment_in_credit_suffix);
                    } else {
                        cardDebitCredit = Formats.formatCurrency(this, (prepoulateBalance)) + " "
                                + getString(R.string.payment_in_debit_suffix);
                    }
                    detailsContainer.addView(CellViews.createPointView(this,
                            R.string.payment_success_info_previous_bal, cardDebitCredit, pos));
                    pos++;
                }

                detailsContainer.addView(CellViews.createPointView(this,
                        R.string.payment_success_info_amount_paid,
                        Formats.formatCurrencyMode(this, paymentResponse.getAmountPaid(), true), pos));


                // The balance cell is built in code and added after the point rows. Its label,
                // value and subscript text are forced to white before the value is filled in.
                AccountSummaryDetailView accountBalanceView = new AccountSummaryDetailView(this);
                double amount = paymentResponse.getAmountPaid();
                accountBalanceView.setLabel(R.string.account_summary_account_balance);
                float balance = 0;
                TextView label = (TextView) accountBalanceView.findViewById(R.id.label);
                TextView value = (TextView) accountBalanceView.findViewById(R.id.value);
                TextView subscript = (TextView) accountBalanceView.findViewById(R.id.subScript);

                // Before Marshmallow the single-argument getColor is used; later versions use the
                // overload that takes a Theme, passed as null here. Both paths set the same white
                // colour.
                if(CommonUtils.isPreMarshmallow()){
                    label.setTextColor(getResources().getColor(R.color.white));
                    value.setTextColor(getResources().getColor(R.color.white));
                    subscript.setTextColor(getResources().getColor(R.color.white));
                }else{
                    label.setTextColor(getResources().getColor(R.color.white, null));
                    value.setTextColor(getResources().getColor(R.color.white, null));
                    subscript.setTextColor(getResources().getColor(R.color.white, null));
                }
                // In this case the new balance is the session's previous balance minus the amount
                // paid. For example, 100 minus 30 gives the string "70.0", which parses to the
                // float 70.
                if (hideMakeFurtherPayment && (!isEnergySmart)) {
                    TestLog.debug("MakeAPaymentHelper", " ********** isOneAndDone ********** : " + hideMakeFurtherPayment);
                    TestLog.debug("MakeAPaymentHelper", " ********** prepoulateBalance ********** : " + prepoulateBalance);
                    String strAccBalance = String.valueOf(prepoulateBalance - amount);
                    if(strAccBalance != null && strAccBalance.length() > 0){
                        balance = Float.parseFloat(strAccBalance);
                    }
                } else {
                    // Otherwise the balance comes from the provider row for accountId. It is first
                    // tried through CursorQueryHelper and, if that gives null, from the string at
                    // cursor index 12.
                    String strAccBalance = CursorQueryHelper.getBalance(this, accountId);
                    if (strAccBalance == null) {
                        Cursor cursor = AccountHelper.getAccountCursorWhere(this, accountId);
                        if (cursor.moveToFirst()) {
                            strAccBalance = cursor
                                    .getString(12);
                        }
                        TestLog.debug("MakeAPaymentHelper", " ********** strAccBalance ********** : " + strAccBalance);
                        cursor.close();
                    }
                    // The account row is queried again whatever the earlier result was. If a first
                    // row exists, its value at index 12 replaces strAccBalance; a null or empty
                    // string leaves balance at 0.
                    Cursor cursor = AccountHelper.getAccountCursorWhere(this, accountId);
                    if (cursor.moveToFirst()) {
                        strAccBalance = cursor.getString(12);
                    }
                    TestLog.debug("MakeAPaymentHelper", " ********** strAccBalance ********** : " + strAccBalance);
                    cursor.close();
                    if(strAccBalance != null && strAccBalance.length() > 0){
                        balance = Float.parseFloat(strAccBalance);
                    }

                    if (balance == 0){
                        // As Float can store negative Zero,which when concatenated
                        // in String format yields -0.00, to avoid that we make
                        // float value to positive in case zero
                        balance = 0;
                    }
                }
                String summaryFormat = getString(R.string.account_summary_balance_format);
                // The sign picks the wording and background. For example, 70 is shown as 70 in
                // debit, and -12.5 is shown as 12.5 in credit, so the displayed value is never
                // negative.
                if (balance >= 0) {
                    accountBalanceView.setValue(String.format(summaryFormat, balance));
                    accountBalanceView.setSubScript(getString(R.string.account_summary_in_debit));
                    accountBalanceView.setBackgroundResource(R.drawable.account_summary_debit);

                } else {
                    accountBalanceView.setValue(String.format(summaryFormat, -balance));
                    accountBalanceView.setSubScript(getString(R.string.account_summary_in_credit));
                    accountBalanceView.setBackgroundResource(R.drawable.account_summary_credit);
                }

                detailsContainer.addView(accountBalanceView);

                // Track the success
                OmnitureTracker
                        .trackEvent(this, getString(R.string.make_a_payment),
                                getString(R.string.make_a_payment_confirmation),
                                getString(R.string.make_a_payment_completed_event));
                break;

            default:
                standardView.setHeaderTitleRes(R.string.payment_success_title_fail);
                thankYouText.setText(R.string.payment_success_sorry);
                statusMsg.setText(R.string.payment_success_status_msg_fail);
                statusImage.setImageResource(R.drawable.payment_journey_error_icon);
                // In the failure branch the service message stays visible and is made purple and
                // bold, using the same API-level choice of getColor as above.
                if(CommonUtils.isPreMarshmallow()){
                    statusInformation.setTextColor(getResources().getColor(R.color.Purple));
                }else{
                    statusInformation.setTextColor(getResources().getColor(R.color.Purple,null));
                }
                statusInformation.setTypeface(null, Typeface.BOLD);

                // Track the failure
                OmnitureTracker.trackDetailed(this,
                        getString(R.string.make_a_payment_confirmation_failed),
                        getString(R.string.make_a_payment), paymentResponse.getMessage());
                break;
        }
        boolean cardDetailsStored = false;
        // The bottom section is only adjusted when a session loaded. With no session, the details
        // section, the question and the button keep whatever visibility the layout gives them.
        if (cardDetailsSession != null) {
            cardDetailsStored = cardDetailsSession.isCardDetailsStored();

            // Check whether we now hide the payment / store details section
            PaymentSvc.PaymentStatus paymentStatus = paymentResponse.getStatus();
            final View detailStoreSection = findViewById(R.id.detailsStored);
            final View payment_question = findViewById(R.id.payment_question);
            final Button makeAnotherPaymentButton =
                    (Button) findViewById(R.id.makeAnotherPayment);

            // All three are hidden for any status other than SUCCESS or SAP_DOWN, and also
            // whenever further payments are hidden.
            if ((paymentStatus != PaymentSvc.PaymentStatus.SUCCESS && paymentStatus != PaymentSvc.PaymentStatus.SAP_DOWN)
                    || hideMakeFurtherPayment) {
                detailStoreSection.setVisibility(View.GONE);
                payment_question.setVisibility(View.GONE);
                makeAnotherPaymentButton.setVisibility(View.GONE);
            } else {
                // If the card details are stored we only show the Button
                if (cardDetailsStored) {
                    // With stored card details the button is styled as an action button and the
                    // whole section stays visible. Without stored details, only the section and
                    // the question are hidden, and the button remains.
                    if(CommonUtils.isPreMarshmallow()){
                        makeAnotherPaymentButton.setTextColor(getResources().getColor(R.color.white));
                    }else{
                        makeAnotherPaymentButton.setTextColor(getResources().getColor(R.color.white,null));
                    }
                    makeAnotherPaymentButton.setBackgroundResource(R.drawable.button_action);
                } else {
                    // If the details are not stored we hide the details / button
                    detailStoreSection.setVisibility(View.GONE);
                    payment_question.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Result code 1 makes ReviewPaymentActivity.onActivityResult also set 1 and finish, which
        // unwinds the payment screens together.
        setResult(1);
        finish();
    }

    /**
     * A picker instance is created only to ask which mode to use and to build the popup view. The
     * session passed on is the loaded one if its details are stored. Otherwise a fresh empty
     * session is used, and it is also saved to the activity when the loaded details were not
     * stored; if loading throws, the empty session is passed on unsaved.
     */
    public void makeAnotherPayment(View v) {
        // Let's check the mode we are in
        MakeAnotherPaymentAccountPickerActivity picker =
                new MakeAnotherPaymentAccountPickerActivity();
        // PICKER_FULL_SCREEN starts the picker activity with request code 1, and PICKER_POPUP
        // shows the picker view inside this screen. Any other action does nothing.
        ModuleAction action = picker.createModuleAction(this);

        // Add in the card details session
        CardDetailsSession cardDetails = new CardDetailsSession();
        try {
            cardDetails = MakeAPaymentHelper.loadCardDetailsFromSession(this, false);
            if (!cardDetails.isCardDetailsStored()) {
                cardDetails = new CardDetailsSession();
                MakeAPaymentHelper.saveCardDetailsToActivity(this, cardDetails);
            }
        } catch (CardDetailsNotInSessionException e) {
            // Continue without stored card details
        } catch (CardDetailsExpiredException e) {
            // Continue without stored card details
        }

        // Handle it
        if (action == ModuleAction.PICKER_FULL_SCREEN) {
            Intent intent = new Intent(this, MakeAnotherPaymentAccountPickerActivity.class);
            MakeAPaymentHelper.saveCardDetailsToIntent(intent, cardDetails);
            startActivityForResult(intent, 1);

        } else if (action == ModuleAction.PICKER_POPUP) {
            // In the popup, the picker view is given the full screen width in pixels and 50 pixels
            // of padding on each side.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;

            LayoutInflater layoutInflater = LayoutInflater.from(this);
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.width = width;

            FrameLayout content = (FrameLayout) findViewById(R.id.contentX);

            View dialogView = picker.createFooterView(this, content, layoutInflater);

            dialogView.setPadding(50, 0, 50, 0);

            // Create the overlay
            View overlay = OverlayHelper.createOverlay(this);
            ViewGroup.LayoutParams overlayParams = overlay.getLayoutParams();
            // The overlay is added before the picker view, so the FrameLayout draws the picker
            // above it.
            content.addView(overlay, overlayParams);

            // Add it to the view
            content.addView(dialogView, layoutParams);

            // Dim the footer
            OverlayHelper.dimFooter(this);
        }
    }

    public void close(View v) {
        // Uses the same OverlayHelper call as the scroll touch listener.
        OverlayHelper.clearOverlay(this);
    }

}
