/*
 * Shows a review of a pending card payment and submits it. populate fills in the account info and
 * the card details from the session, with the card number masked. onCreateActivity binds to
 * PaymentSvcImpl and wires the pay and cancel buttons. Pay runs SubmitPaymentTask, which calls
 * makePayment in the background. On a SUCCESS response it writes the reduced balance to the
 * account row and resets the AccountSummary request time; any non-null response then opens
 * PaymentSuccessActivity, whose result code 1 finishes this screen too.
 */
package com.lantenex.android.britishgas.payment;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.PaymentSvc;
import com.lantenex.android.britishgas.svc.impl.PaymentSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.CellViews;

public class ReviewPaymentActivity extends BritishGasBaseActivity {

    // This will be accessed via multiple threads
    private PaymentSvc paymentService;
    /**
     * Holds the result of bindService. Pay only submits when this is true and the binder has
     * arrived, and onDestroy only unbinds when it is true.
     */
    private boolean serviceBound;
    private boolean hideMakeFurtherPayment;
    private boolean isEnergySmart;
    /**
     * A new task is created for each accepted pay click, and this field holds the latest one.
     */
    private SubmitPaymentTask submitTask = null;

    /**
     * The binder is cast directly to PaymentSvc. It is set back to null on disconnect, so pay
     * clicks are ignored until the service connects again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            paymentService = (PaymentSvc) binder;
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            paymentService = null;
        }
    };

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);


        hideMakeFurtherPayment = getIntent().getBooleanExtra("hide.make.further.payment", false);
        isEnergySmart = getIntent().getBooleanExtra("is_energy_smart", false);
        TestLog.debug("ReviewPaymentActivity", " ******** isOneAndDone ********** : "+hideMakeFurtherPayment );
        setContentView(R.layout.payment_review);
        // accountId comes from the base activity. A missing id finishes the activity before
        // binding, which leaves serviceBound false so onDestroy skips unbinding.
        if (accountId <= 0) {
            TestLog.warning("ReviewPaymentActivity", "Missing Account ID");
            finish();
            return;
        }

        // The intent names both the implementation class and the action; BIND_AUTO_CREATE starts
        // the service if it is not running.
        Intent intent = new Intent(this, PaymentSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.PaymentSvc");
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        Button submitBtn = (Button) findViewById(R.id.payment_pay_btn);
        // The session is reloaded on every click. If it is missing or expired, the exception is
        // only logged and nothing is submitted.
        c.a(submitBtn, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (serviceBound && paymentService != null) {
                    CardDetailsSession cardDetails = null;
                    try {
                        cardDetails = MakeAPaymentHelper.loadCardDetailsFromSession(
                                ReviewPaymentActivity.this, false);
                        // The account number goes to makePayment as its second argument.
                        String accountNumber = AccountHelper.getAccountNumber(
                                ReviewPaymentActivity.this, accountId);
                        submitTask = new SubmitPaymentTask(ReviewPaymentActivity.this,
                                getString(R.string.payment_review_submitting_payment),
                                accountNumber, cardDetails);
                        submitTask.execute();
                    } catch (CardDetailsNotInSessionException e) {
                        TestLog.debug("ReviewPaymentActivity", "Missing Card Details", e);
                    } catch (CardDetailsExpiredException e) {
                        TestLog.debug("ReviewPaymentActivity", "Card Details Exception", e);
                    }
                }
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.payment_cancel_btn);
        // Cancel returns result code 1, like back on the success screen, so the caller can unwind
        // too.
        c.a(cancelBtn, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                setResult(1);
                finish();
            }
        });
    }

    /**
     * Finish initialising the views.
     */
    @Override
    protected final void populate() {
        super.populate();

        // Add in the address line
        View accountSummaryCell = ((LinearLayout) findViewById(R.id.accountSummaryCell));
        // The account summary cell is filled first; the card rows below depend on a session being
        // present.
        Cursors.AccountType accountType = AccountHelper.getAccountType(this, accountId);
        CellViews.addAccountInfo(this, accountId, (LinearLayout) accountSummaryCell, accountType,
                false);

        // Fill the payment values
        try {
            ViewGroup container = (ViewGroup) findViewById(R.id.paymentValuesContainer);
            CardDetailsSession cardDetails =
                    MakeAPaymentHelper.loadCardDetailsFromSession(this, false);

            // Then show the payment amount at the top

            MakeAPaymentHelper.showPaymentAmount(this, cardDetails);
            // Rows are numbered from 0 through pos: card type 0, name 1, number 2, then an
            // optional start date and the expiry.
            int pos = 0;
            container.addView(CellViews.createPointView(this, R.string.payment_card_type,
                    cardDetails.getCardType(), pos));
            pos++;
            container.addView(CellViews.createPointView(this, R.string.payment_name_on_card,
                    cardDetails.getCardholderName(), pos));
            pos++;

            // Obscure the card details
            String cardNumber = cardDetails.getCardNumber();
            // Each digit except the last four characters is replaced with X, while spaces and
            // other non-digits are kept. For example, "4111 1111 1111 1234" becomes "XXXX XXXX
            // XXXX 1234". A number of four characters or fewer is shown unchanged.
            StringBuilder cardNoBdr = new StringBuilder(cardNumber);
            for (int i = 0; i < cardNoBdr.length() - 4; i++) {
                if (Character.isDigit(cardNoBdr.charAt(i))) {
                    cardNoBdr.setCharAt(i, 'X');
                }
            }
            container.addView(CellViews.createPointView(this, R.string.payment_card_number,
                    MakeAPaymentHelper.formatCardNumber(cardNoBdr.toString()), pos));
            pos++;

            // Add in the days if there
            if (cardDetails.getStartDate() != null) {
                container.addView(CellViews.createPointView(this, R.string.payment_start_date,
                        MakeAPaymentHelper.formatExpiryDate(cardDetails.getStartDate()), pos));
                pos++;
            }
            container.addView(CellViews.createPointView(this, R.string.payment_expiry_date,
                    MakeAPaymentHelper.formatExpiryDate(cardDetails.getExpiryDate()), pos));

            // If there is an odd number then we need to add a dummy divider
            if (((pos + 1) & 1) == 0) {
                container.addView(CellViews.createDivider(container));
            }

        } catch (CardDetailsNotInSessionException e) {
            // If the session is missing or expired, the stack trace is printed only in testing
            // builds, and the container keeps whatever rows were already added.
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
            // This shouldn't happen
        } catch (CardDetailsExpiredException e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
            // This shouldn't happen
        }
    }

    /**
     * Clear any views that must be refreshed.
     */
    @Override
    public final void clearViews() {
        // Remove the address line
        ViewGroup container = (ViewGroup) findViewById(R.id.accountSummaryCell);
        // Both containers that populate fills are emptied here, so the next populate starts
        // without the old rows.
        container.removeAllViews();

        // Remove the card values
        container = (ViewGroup) findViewById(R.id.paymentValuesContainer);
        container.removeAllViews();
    }

    @Override
    public final void trackScreen() {
        // Records this screen as the confirm-payment page of the make-a-payment journey.
        OmnitureTracker.trackPage(this, getString(R.string.make_a_payment_confirm_payment),
                getString(R.string.make_a_payment));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbind from the service
        if (serviceConnection != null && serviceBound) {
            // Unbinding only happens when the bind succeeded, which keeps it paired with the
            // bindService call in onCreateActivity.
            unbindService(serviceConnection);
        }
    }

    /**
     * Open up payment success
     * 
     * @param paymentResponse the payment response to display
     * @param cardDetailsSession the card details to pass on
     */
    public final void openPaymentSuccess(PaymentSvc.PaymentResponse paymentResponse,
                                         CardDetailsSession cardDetailsSession) {
        // The extra keys match those PaymentSuccessActivity reads, and the session travels with
        // the intent. Request code 1 is used, and onActivityResult reacts only to result code 1,
        // whatever the request code.
        Intent intent = new Intent(ReviewPaymentActivity.this, PaymentSuccessActivity.class);
        intent.putExtra("account.id", accountId);
        intent.putExtra("hide.make.further.payment", hideMakeFurtherPayment);
        intent.putExtra("is_energy_smart", isEnergySmart);
        intent.putExtra("paymentresponse", paymentResponse);
        MakeAPaymentHelper.saveCardDetailsToIntent(intent, cardDetailsSession);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Just finish, we have navigated away without completing the journey
        if (resultCode == 1) {
            // Passes result code 1 back up so the screens before this one can finish too.
            setResult(1);
            finish();
        }
    }

    /**
     * doInBackground runs submitPayment off the main thread. onPostExecute hands over to the
     * overridden finishProgress, which chooses the error popup or the success path on the main
     * thread.
     */
    private final class SubmitPaymentTask extends ProgressDialogTask<Object, Void, Void> {

        /**
         * Failures are caught in the background and kept in these fields; finishProgress reads
         * them after the task completes.
         */
        private Exception exception;
        private ServiceException serviceException;
        private CardDetailsExpiredException expiredException;
        private PaymentSvc.PaymentResponse paymentResponse;
        private String accountNumber;
        private CardDetailsSession cardDetails;
        private Context context;
        public SubmitPaymentTask(Context context, String message, String accountNumber,
                                 CardDetailsSession cardDetails) {
            super(context, message);
            this.accountNumber = accountNumber;
            this.cardDetails = cardDetails;
            this.context = context;
        }

        @Override
        protected final void onPostExecute(Void result) {
            finishProgress(result);
        }

        @Override
        protected final Void doInBackground(Object... params) {
            return submitPayment();
        }

        private Void submitPayment() {
            try {

                // Track the payment attempt before calling web service
                OmnitureTracker.trackEvent(context,
                        getString(R.string.make_a_payment),
                        getString(R.string.make_a_payment_processing_payment),
                        getString(R.string.make_a_payment_attempted_event));

                // makePayment gets the session, the account number, the hide-further-payment flag
                // and the fixed "make_payment" string. It runs after the attempted event is
                // tracked, so an attempt is recorded even when the call throws.
                paymentResponse =
                        paymentService.makePayment(cardDetails, this.accountNumber,hideMakeFurtherPayment, "make_payment");
            } catch (ServiceException e) {
                // ServiceException is caught before the general Exception, so each failure ends up
                // in only one of the two fields.
                serviceException = e;
            } catch (Exception e) {
                exception = e;
            }
            return null;
        }

        @Override
        protected final void finishProgress(Void result) {
            super.finishProgress(result);
            // The checks run in a fixed order: a general exception first, then a ServiceException,
            // then the expired case. Only when none of these is set is the CVV2 cleared and the
            // response handled.
            if (exception != null) {
                TestLog.debug("ReviewPaymentActivity", "Failed to Make Payment", exception);
                String message = exception.getMessage();
                PopupDialogs.showPopup(getString(R.string.popup_error_title_generic),
                        ReviewPaymentActivity.this, message);
            } else if (serviceException != null) {
                TestLog.debug("ReviewPaymentActivity", "Failed to Make Payment", serviceException);
                String message = serviceException.getMessage();
                PopupDialogs.showPopup(getString(R.string.popup_error_title_generic),
                        ReviewPaymentActivity.this, message);
            } else if (expiredException != null) {
                TestLog.debug("ReviewPaymentActivity", "Failed to Make Payment, Card Details Expired",
                        expiredException);
                String message = serviceException.getMessage();
                PopupDialogs.showPopup(getString(R.string.popup_error_title_generic),
                        ReviewPaymentActivity.this, message);
            } else {
                // Reset the CVV2 now the payment has been attempted
                cardDetails.resetCvv2();

                TestLog.debug("ReviewPaymentActivity", " ****** Balance to Review ****** "+ cardDetails.getPreviousBalance());
                Context context = this.context;
                int accountId = ReviewPaymentActivity.this.accountId;
                CardDetailsSession cardDetails = this.cardDetails;
                PaymentSvc.PaymentResponse paymentResponse = this.paymentResponse;
                if (paymentResponse != null
                        && paymentResponse.getStatus() == PaymentSvc.PaymentStatus.SUCCESS) {
                    // The balance of the main account needs to be updated if we have a successful
                    // payment
                    TestLog.debug("MakeAPaymentHelper", " ******** updateBalanceAfterPayment ******* "+cardDetails.getPreviousBalance());
                    // The new balance is the session's previous balance minus the amount paid. For
                    // example, "120.00" minus 45 stores 75.0 in cur_balance on this account's row,
                    // which is the row PaymentSuccessActivity reads when it does not work out the
                    // balance itself.
                    double bal = Formats.parseDoubleOrZero(cardDetails.getPreviousBalance()) - paymentResponse.getAmountPaid();
                    ContentValues values = new ContentValues();
                    values.put("cur_balance", bal);
                    TableQueryHelper.updateById(Cursors.Account.uri,
                            values, accountId);

                    // We also need to ensure the account summary is refreshed
                    AccountHelper
                            .resetServiceRequestTime(context, Service.Name.AccountSummary);
                }

                // Any non-null response opens the outcome screen, including failed statuses, which
                // that screen shows in its failure branch. A null response only shows a short
                // toast, and the user stays on the review screen.
                if (paymentResponse != null) {
                    openPaymentSuccess(paymentResponse, cardDetails);
                } else {
                    TestLog.error("ReviewPaymentActivity", "Failed to Make Payment, Missing Payment Response");
                    TestLog.debug("ReviewPaymentActivity", "Payment Failed: " + paymentResponse);
                    Toast.makeText(ReviewPaymentActivity.this, R.string.popup_error_title_generic,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

}
