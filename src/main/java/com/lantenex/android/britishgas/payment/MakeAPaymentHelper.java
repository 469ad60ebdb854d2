/*
 * Static helpers for the card payment flow. Card details travel between activities as a
 * CardDetailsSession stored under the "CardPaymentParcel" intent extra. The save methods put the
 * session there, and loadCardDetailsFromSession reads it back, throwing when it is missing or
 * expired. The click listener launches WorldPayMakeAPaymentActivity for an account and can forward
 * card details held in PaymentSuccessActivity's static field. The other methods format amounts,
 * expiry dates and card numbers, and build the white-text account balance view.
 */
package com.lantenex.android.britishgas.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.summary.AccountSummaryDetailView;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.CursorQueryHelper;
import com.lantenex.android.britishgas.service.NetworkChecker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MakeAPaymentHelper {
    /**
     * Reads the session from the current activity's intent. When allowExpiredExtend is true, an
     * expired session gets extendExpiry before the expiry test. With false, any expired session
     * ends in CardDetailsExpiredException. The test-mode toasts appear only when
     * BritishGasApplication.isTesting() is true.
     */
    public static CardDetailsSession loadCardDetailsFromSession(Activity activity, boolean allowExpiredExtend) throws CardDetailsNotInSessionException, CardDetailsExpiredException {
        CardDetailsSession session = activity.getIntent().getParcelableExtra("CardPaymentParcel");
        if (session == null) {
            TestLog.debug("MakeAPaymentHelper", "Card details not in session");
            throw new CardDetailsNotInSessionException();
        } else {
            if (allowExpiredExtend && session.isExpired()) {
                if (BritishGasApplication.isTesting()) {
                    Toast.makeText(activity, "Card details have expired - extending session! [test mode onle]", Toast.LENGTH_LONG).show();
                }
                session.extendExpiry();
            }
            if (session.isExpired()) {
                TestLog.debug("MakeAPaymentHelper", "Card details have expired");
                if (BritishGasApplication.isTesting()) {
                    Toast.makeText(activity, "Card details have expired! [test mode only]", Toast.LENGTH_LONG).show();
                }
                throw new CardDetailsExpiredException();
            }
            TestLog.debug("MakeAPaymentHelper", "[loadCardDetailsFromSession] Returning: " + session);
            return session;
        }
    }

    /**
     * Writes into the activity's own intent under the same key, so a later
     * loadCardDetailsFromSession on this activity finds the session.
     */
    public static void saveCardDetailsToActivity(Activity activity, CardDetailsSession session) {
        activity.getIntent().putExtra("CardPaymentParcel", session);
    }

    /**
     * For an outgoing intent, so the started activity can read the session back with
     * loadCardDetailsFromSession.
     */
    public static void saveCardDetailsToIntent(Intent intent, CardDetailsSession session) {
        intent.putExtra("CardPaymentParcel", session);
    }

    public static void showPaymentAmount(Activity makeAPaymentActivity, CardDetailsSession session) {
        TextView paymentAmountView = (TextView) makeAPaymentActivity.findViewById(R.id.paymentAmount);
        paymentAmountView.setText("\u00A3" + AccountHelper.formatAmount(session.getAmount()));
    }

    /**
     * Returns null for a null calendar. Otherwise it returns a two-digit month, a slash and a
     * four-digit year.
     */
    public static String formatExpiryDate(GregorianCalendar expiry) {
        if (expiry == null) {
            return null;
        }
        return DateFormat.format("MM/yyyy", expiry).toString();
    }

    /**
     * Builds an account balance row in white text. The source figure is negated, so a non-negative
     * result shows as in credit and a negative one as in debit. Either way the amount shown is the
     * absolute value. NewApi is suppressed because getColor(int, Theme) is only reached where
     * isPreMarshmallow is false.
     */
    @SuppressLint("NewApi")
    public static AccountSummaryDetailView createAccountBalanceView(Context context, int accountId, boolean isOneAndDone, double prepoulateBalance) {
        AccountSummaryDetailView balanceView = new AccountSummaryDetailView(context);
        float accountBalance = 0;
        balanceView.setLabel(R.string.account_summary_account_balance);
        TextView tvLabel = (TextView) balanceView.findViewById(R.id.label);
        TextView tvValue = (TextView) balanceView.findViewById(R.id.value);
        TextView tvSubValue = (TextView) balanceView.findViewById(R.id.subScript);

        if ((CommonUtils.isPreMarshmallow())) {
            tvLabel.setTextColor(context.getResources().getColor(R.color.white));
            tvValue.setTextColor(context.getResources().getColor(R.color.white));
            tvSubValue.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            tvLabel.setTextColor(context.getResources().getColor(R.color.white, null));
            tvValue.setTextColor(context.getResources().getColor(R.color.white, null));
            tvSubValue.setTextColor(context.getResources().getColor(R.color.white, null));
        }

        if (isOneAndDone) {
            TestLog.debug("MakeAPaymentHelper", " ********** isOneAndDone ********** : " + isOneAndDone);
            TestLog.debug("MakeAPaymentHelper", " ********** prepoulateBalance ********** : " + prepoulateBalance);
            String strAccBalance = String.valueOf(prepoulateBalance);
            if (strAccBalance != null && strAccBalance.length() > 0)
                accountBalance = Float.parseFloat(strAccBalance);
            // Example: prepopulateBalance 25.0 becomes "25.0", parses to 25.0f and is negated to
            // -25.0f, so the row shows 25 as in debit with the debit background.
            accountBalance = 0 - accountBalance;
        } else {
            // Outside the one-and-done case, the balance comes from stored data. A null from
            // getBalance falls back to column 12 of the account cursor.
            String strAccBalance = CursorQueryHelper.getBalance(context, accountId);
            boolean hasBalanceString = false;
            if (strAccBalance == null) {
                Cursor cursor = AccountHelper.getAccountCursorWhere(context, accountId);
                if (cursor.moveToFirst()) {
                    strAccBalance = cursor.getString(12);
                    hasBalanceString = true;
                }
                TestLog.debug("MakeAPaymentHelper", " ********** strAccBalance ********** : " + strAccBalance);
                cursor.close();
            }
            // Column 12 is read again whether or not getBalance returned a value. When the cursor
            // has a row, that string replaces the earlier one and hasBalanceString becomes true.
            Cursor cursor = AccountHelper.getAccountCursorWhere(context, accountId);
            if (cursor.moveToFirst()) {
                strAccBalance = cursor.getString(12);
                hasBalanceString = true;
            }
            TestLog.debug("MakeAPaymentHelper", " ********** strAccBalance ********** : " + strAccBalance);
            cursor.close();
            // A null or empty string leaves the balance at 0. A non-numeric string makes
            // Float.parseFloat throw NumberFormatException.
            if (strAccBalance != null && strAccBalance.length() > 0)
                accountBalance = Float.parseFloat(strAccBalance);
            // Only a string read from the cursor is negated. For example, "12.50" becomes -12.5f
            // and is shown as in debit.
            if (hasBalanceString)
                accountBalance = -accountBalance;
            // Negating a zero balance yields -0.0f, which compares equal to 0.0f. Assigning 0
            // stores positive zero, so the credit branch does not format a minus sign.
            if (accountBalance == 0.0f)
                accountBalance = 0;
        }

        String balanceFormat = context.getString(R.string.account_summary_balance_format);
        // Zero counts as credit. The debit branch formats the negated value, so the amount shown
        // is never negative.
        if (accountBalance >= 0) {
            balanceView.setValue(String.format(balanceFormat, accountBalance));
            balanceView.setSubScript(context.getString(R.string.account_summary_in_credit));
            balanceView.setBackgroundResource(R.drawable.account_summary_credit);
        } else {
            balanceView.setValue(String.format(balanceFormat, -accountBalance));
            balanceView.setSubScript(context.getString(R.string.account_summary_in_debit));
            balanceView.setBackgroundResource(R.drawable.account_summary_debit);
        }
        return balanceView;
    }

    /**
     * On click listener that starts the payment activity as a sub-activity
     */
    public static final class MakeAnotherPaymentClickListener implements View.OnClickListener {
        private int accountId;
        private Activity activity;
        private boolean hideFurtherPayment;
        private boolean isEnergySmart;
        private Handler handler;
        /**
         * Shared flag that may be null. While it is true, taps are ignored; this listener only
         * reads it and never sets it.
         */
        private java.util.concurrent.atomic.AtomicBoolean inFlight;
        /**
         * When null, the prepopulate.balance extra is left off the intent.
         */
        private Double prepopulateBalance;

        /**
         * Shorthand for no prepopulated balance and isEnergySmart set to false.
         */
        public MakeAnotherPaymentClickListener(Activity activity, Handler handler, int accountId, AtomicBoolean inFlight, boolean hideFurtherPayment) {
            this(activity, handler, accountId, inFlight, null, hideFurtherPayment, false);
        }

        public MakeAnotherPaymentClickListener(Activity activity, Handler handler, int accountId, AtomicBoolean inFlight, Double prepopulateBalance, boolean hideFurtherPayment, boolean isEnergySmart) {
            this.accountId = accountId;
            this.activity = activity;
            this.handler = handler;
            this.inFlight = inFlight;
            this.prepopulateBalance = prepopulateBalance;
            this.hideFurtherPayment = hideFurtherPayment;
            this.isEnergySmart = isEnergySmart;
        }

        @Override
        public final void onClick(View view) {
            // Do nothing while the in-flight flag is set
            if (inFlight == null || !inFlight.get()) {
                // Check network connectivity before starting activity
                if (!NetworkChecker.isNetworkAvailable(activity)) {
                    // Without a network, this shows the no-network popup and returns without
                    // launching anything.
                    PopupDialogs.showIntentPopup(activity, activity.getString(R.string.no_network), null, null);
                    return;
                }
                // Request code 1 below lets the calling activity recognise this launch in its
                // onActivityResult.
                Intent intent = new Intent(activity, WorldPayMakeAPaymentActivity.class);
                intent.putExtra("account.id", accountId);
                intent.putExtra("hide.make.further.payment", hideFurtherPayment);
                intent.putExtra("is_energy_smart", isEnergySmart);
                if (prepopulateBalance != null)
                    intent.putExtra("prepopulate.balance", prepopulateBalance);
                // pass the card details kept by the success page on to the payment activity
                if (hideFurtherPayment) {
                    TestLog.debug("MakeAPaymentHelper", " ******************** Get Card Details with static value ************************* ");
                    CardDetailsSession cardDetailSaved = null;
                    new CardDetailsSession();
                    // Card details come from the static PaymentSuccessActivity.savedCardDetails
                    // field, not from this activity's intent.
                    if (PaymentSuccessActivity.savedCardDetails != null) {
                        TestLog.debug("MakeAPaymentHelper", " ******************** Get Card Details with static value is not null ************************* ");
                        cardDetailSaved = PaymentSuccessActivity.savedCardDetails;
                    }
                    // Only unexpired sessions with stored card details are forwarded. Otherwise
                    // the payment activity starts without the CardPaymentParcel extra.
                    if (cardDetailSaved != null && !cardDetailSaved.isExpired() && cardDetailSaved.isCardDetailsStored()) {
                        TestLog.debug("MakeAPaymentHelper", " ********* Check card Details : CardType - *************** : " + cardDetailSaved.getCardType());
                        saveCardDetailsToIntent(intent, cardDetailSaved);
                    }
                }
                activity.startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Inserts a space after every fourth character and trims the trailing space. For example,
     * "1234567812345678" gives "1234 5678 1234 5678", and a six-character input gives "1234 56". A
     * null argument throws NullPointerException.
     */
    public static String formatCardNumber(String cardNumber) {
        StringBuilder cardNumberBuilder = new StringBuilder();
        int count = 0;
        for(int i = 0; i < cardNumber.length(); i++) {
            cardNumberBuilder.append(cardNumber.charAt(i));
            count++;
            if(count == 4) {
                cardNumberBuilder.append(" ");
                count = 0;
            }
        }
        return cardNumberBuilder.toString().trim();
    }
}
