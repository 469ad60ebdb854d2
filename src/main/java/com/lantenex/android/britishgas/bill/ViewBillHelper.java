/*
 * Builds the account-summary cell that shows a paying account's bill or statement balance, and
 * formats meter-reading titles for bill screens. createBillCell reads the account's code and
 * direct-debit flag, then its balance and due date, and picks one of four text layouts or an error
 * cell. isCreditBalance supplies the sign separately from the amount shown. Tapping a balance cell
 * goes through ViewBillClickListener, which opens ViewBillActivity at once when bill details are
 * stored, or first runs an account-summary refresh and waits for its status. The caller's
 * AtomicBoolean is the shared busy flag, so taps during a refresh are ignored.
 */
package com.lantenex.android.britishgas.bill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.CursorQueryHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.accounts.AccountSummaryLauncher;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ViewBillHelper {


    /**
     * Returns a one-line reading title from the cursor's current row: column 6 is the estimate
     * marker, column 4 the reading time in epoch milliseconds and column 7 the register code. The
     * caller must already have the cursor on a valid row.
     */
    public static String buildReadingTitle(Context context, Cursor cursor) {

        String estimateGroupCode = cursor.getString(6);
        // Only a case-insensitive match of "Estimated" counts as an estimate; null or any other
        // value selects the actual-reading wording and an empty estimate label.
        boolean isEstimate = estimateGroupCode != null && estimateGroupCode.equalsIgnoreCase("Estimated");
        Date meterReadingDate = new Date(cursor.getLong(4));
        Cursors.RegisterType registerType = Cursors.RegisterType.fromCode(cursor
                .getString(7));

        Cursors.AccountType.fromLabel(cursor
                .getString(2));

        String readingTitle = isEstimate ?
                context.getString(R.string.view_bill_reading_description) :
                context.getString(R.string.view_bill_reading_description_actual);

        String estimate = isEstimate ?
                context.getString(R.string.view_bill_estimated_label) :
                "";

        // Day and night registers get a word with a trailing space to keep it apart from the text
        // that follows in the format; every other register type contributes an empty string.
        String meterName = "";
        switch (registerType) {
            case DAY:
                meterName = "Day ";
                break;
            case NIGHT:
                meterName = "Night ";
                break;
            default:
                meterName = "";
                break;
        }

        // Locale.ENGLISH keeps the month abbreviation in English whatever the device locale, so a
        // reading on 5 March formats as "05 Mar".
        SimpleDateFormat date = new SimpleDateFormat("dd MMM", Locale.ENGLISH);
        // The format receives three arguments in this order: the estimate label (empty for actual
        // readings), the register word and the formatted date; whitespace left at either end is
        // then trimmed.
        String label = String.format(readingTitle, estimate, meterName.toString(), date.format(meterReadingDate))
                .trim();

        //Use StringBuilder to set the first character to Upper Case
        StringBuilder strb = new StringBuilder(label);
        // The label must be non-empty after trimming, because charAt(0) on an empty builder throws
        // StringIndexOutOfBoundsException.
        strb.setCharAt(0, Character.toUpperCase(strb.charAt(0)));
        return strb.toString();
    }

    /**
     * Creates the bill or statement cell for one paying account inside container. It returns null
     * when the account has no code or has a code not handled below. handler and busy are passed to
     * the click listener, so a refresh started by a tap reports on that handler and uses the
     * shared busy flag.
     */
    public static View createBillCell(Activity context,
                                      LinearLayout container, int payingAccountId, Handler handler,
                                      AtomicBoolean busy) {
        Cursors.Account.AccountCode accountCode = AccountHelper.getAccountCode(context, payingAccountId);

        BillDisplayRules billRules = new BillDisplayRules(context);
        billRules.loadAccount(payingAccountId);
        // The sign comes from a separate balance query, because the amount read from the account
        // cursor below is made absolute before display.
        boolean isNegativeBalance = isCreditBalance(context, payingAccountId);
        boolean isDirectDebitAccount = billRules.getDirectDebit();

        View viewBillCell = null;
        String cellHeading = "";
        String cellErrorFailMessage = "";
        // Direct-debit accounts are labelled as statements and all others as bills; the matching
        // sorry text is used only in the lookup-failure branch.
        if (isDirectDebitAccount) {
            cellHeading = context.getString(R.string.account_summary_view_statement_label);
            cellErrorFailMessage = context.getString(R.string.account_summary_view_statement_sorry_label);
        } else {
            cellHeading = context.getString(R.string.account_summary_view_bill_label);
            cellErrorFailMessage = context.getString(R.string.account_summary_view_bill_sorry_label);
        }
        if (accountCode != null) {
            switch (accountCode) {
                // The pass code and the three non-transaction failure codes all still show the
                // balance in a clickable cell.
                case ACCOUNT_CODE_PASS:
                case ACCOUNT_CODE_FAIL_GAD:
                case ACCOUNT_CODE_FAIL_GMD:
                case ACCOUNT_CODE_FAIL_GAD_GMD: {
                    double balance = 0.0;
                    String dueDate = "";
                    // bill/credit
                    Cursor cursor = AccountHelper.getAccountCursorById(context, payingAccountId);
                    // Column 14 holds the balance and column 15 the due date. With no rows,
                    // balance stays 0.0 and dueDate stays the empty string, which is not null and
                    // so is not replaced by N/A.
                    if (cursor.getCount() > 0) {
                        balance = cursor.getDouble(14);
                        dueDate = cursor.getString(15);
                        // For example, a stored -42.50 is shown as 42.50; the credit or debit
                        // wording then comes from isNegativeBalance choosing the string resource.
                        balance = Math.abs(balance);
                    }
                    cursor.close();
                    // Accounts without direct debit get one value line formatted from the amount
                    // and the due date. Direct-debit accounts get a sub-heading cell, with the
                    // amount in one string and the date in another.
                    if (!isDirectDebitAccount) {
                        if (isNegativeBalance) {
                            if (dueDate == null) {
                                dueDate = "N/A";
                            }
                            String value = String.format(context
                                    .getString(R.string.account_summary_view_bill_credit), balance, dueDate);
                            viewBillCell = CellViews.createCellWithNotification(container,
                                    cellHeading, value,
                                    R.drawable.d4_4_2_list_element_arrow, false, 0);
                        } else {
                            if (dueDate == null) {
                                dueDate = "N/A";
                            }
                            String value = String.format(context
                                    .getString(R.string.account_summary_view_bill_debit), balance, dueDate);
                            viewBillCell = CellViews.createCellWithNotification(container,
                                    cellHeading, value,
                                    R.drawable.d4_4_2_list_element_arrow, false, 0);

                        }
                    } else {
                        if (isNegativeBalance) {
                            String heading = cellHeading;
                            String text1 = String.format(context
                                    .getString(R.string.account_summary_view_statement_credit), balance);
                            if (dueDate == null) {
                                dueDate = "N/A";
                            }
                            String text2 = String.format(context
                                    .getString(R.string.account_summary_view_statement_credit_on_date),
                                    dueDate);
                            viewBillCell = CellViews.createCellWithSubHeading(container,
                                    heading, text1, text2, R.drawable.d4_4_2_list_element_arrow);

                        } else {
                            String heading = cellHeading;
                            String text1 = String.format(context
                                    .getString(R.string.account_summary_view_statement_debit), balance);
                            if (dueDate == null) {
                                dueDate = "N/A";
                            }
                            String text2 = String.format(context
                                    .getString(R.string.account_summary_view_statement_debit_due_date),
                                    dueDate);
                            viewBillCell = CellViews.createCellWithSubHeading(container,
                                    heading, text1, text2, R.drawable.d4_4_2_list_element_arrow);

                        }
                    }
                    // The listener keeps the account id, activity, handler and busy flag, which it
                    // needs to open the bill or refresh it on a tap.
                    viewBillCell.setClickable(true);
                    c.a(viewBillCell, new ViewBillClickListener(payingAccountId, context,
                            handler, busy));
                    break;
                }
                // Transaction-failure codes show only the heading and the sorry message in a cell
                // that is not clickable, so no bill can be opened from it.
                case ACCOUNT_CODE_FAIL_TRANSACTION:
                case ACCOUNT_CODE_FAIL_GAD_TRANSACTION:
                case ACCOUNT_CODE_FAIL_GMD_TRANSACTION:
                case ACCOUNT_CODE_FAIL_GAD_GMD_TRANSACTION:
                    // bill/credit lookup failed
                    viewBillCell = CellViews.createFullCell(container,
                            0, cellHeading,
                            cellErrorFailMessage,
                            null, null,
                            0, null,
                            null, null,
                            false,
                            0, null);
                    viewBillCell.setClickable(false);
                    break;
                // Any other code leaves viewBillCell null, and null is what the method returns.
                default:
                    break;
            }

            if (viewBillCell != null) {
                // Whichever cell was built gets the same fixed view id.
                viewBillCell.setId(3);
            }
        }
        return viewBillCell;
    }

    /**
     * Returns true only when the stored balance string parses under UK number formatting to a
     * value below zero. For example, "-1,234.50" becomes -1234.5 and gives true. "12.00", a null
     * or empty string, or unparseable text all give false, because the value stays 0.
     */
    private static boolean isCreditBalance(Activity context, int payingAccountId) {
        boolean isCredit = false;
        String balance = CursorQueryHelper.getBalance(context, payingAccountId);
        String actual;
        float balance_act;
        if (balance == null) {
            balance = "";
        }
        NumberFormat format = NumberFormat.getInstance(Locale.UK);
        actual = balance;
        balance_act = 0.0f;
        try {
            if (actual != null && actual.length() > 0)
                balance_act = Float.parseFloat(format.parse(actual).toString());

        } catch (ParseException e) {
            balance_act = 0.0f;
        }
        isCredit = balance_act >= 0.0f ? false : true;
        return isCredit;
    }

    /**
     * Click handler for a balance cell. If bill details already exist for the account, it opens
     * ViewBillActivity. If not, it starts an account-summary refresh and opens the bill only when
     * that refresh reports success.
     */
    final public static class ViewBillClickListener implements View.OnClickListener {

        private int accountId;
        Activity activity;
        private Handler handler;
        AtomicBoolean busy;
        /**
         * Assigned just before register() in onClick and read by the status listener, so the
         * listener can unregister this same observer once a final status arrives.
         */
        ServiceStatusObserver serviceCall;

        public ViewBillClickListener(int accountId,
                                     Activity context, Handler handler, AtomicBoolean lock) {
            this.accountId = accountId;
            this.activity = context;
            this.handler = handler;
            this.busy = lock;

        }

        @Override
        public final void onClick(View v) {

            TestLog.debug("ViewBillHelper",
                    "View Bill Cell Clicked for: " + accountId);
            // A tap is dropped while any refresh using this shared flag is still marked busy.
            if (busy.get())
                return;

            // The cursor is used only for its row count. The finally block closes it on both
            // paths, including the refresh path, because the asynchronous listener never reads it.
            Cursor cursor = AccountHelper.getBillDetailsCursor(activity, accountId);
            try {
                if (cursor.getCount() == 0) {

                    TestLog.warning("ViewBillHelper",
                            "Missing Bill Details. Trying refresh");

                    ServiceStatusObserver.ServiceStatusListener payingAccountstatusListener =
                            new ServiceStatusObserver.ServiceStatusListener() {

                        @Override
                        public void onStatusChanged(Service.Status status) {
                            // LOADING sets busy. SUCCESS, FAIL and onCancelled each clear busy and
                            // unregister the observer. Any other status changes nothing.
                            switch (status) {
                                case LOADING:
                                    busy.set(true);
                                    break;
                                case SUCCESS:
                                    busy.set(false);
                                    serviceCall.unregister();
                                    // After a successful refresh the bill is opened without
                                    // checking the bill details cursor again.
                                    openBill();
                                    break;
                                case FAIL:
                                    busy.set(false);
                                    serviceCall.unregister();
                                    Toast.makeText(activity,
                                            activity.getString(R.string.view_bill_general_fail),
                                            Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onCancelled() {
                            busy.set(false);
                            serviceCall.unregister();
                        }

                    };
                    // busy is set before the observer is registered and the service is started, so
                    // a second tap that arrives before the first LOADING status is already
                    // ignored.
                    busy.set(true);
                    String loadingMessage = activity.getString(R.string.account_summary_requesting_payment_balance);
                    serviceCall = new ServiceStatusObserver(activity,
                            handler, Service.Name.OAMAuthenticate, 0, loadingMessage, false,
                            payingAccountstatusListener);
                    serviceCall.register();
                    // The refresh needs the account number and whether the account has a smart
                    // card number, and both are looked up from the account id.
                    String accountNumber = AccountHelper.getAccountNumber(activity, accountId);
                    boolean isDCS = AccountHelper.hasSmartCardNumber(activity, accountId);

                    AccountSummaryLauncher
                            .startAccountSummaryService(activity, accountNumber, isDCS);
                } else {
                    openBill();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        /**
         * Starts ViewBillActivity for a result with request code 1 and passes the account id in
         * the "account.id" extra, which the receiving screen must read under that same key.
         */
        final void openBill() {
            Intent i = new Intent(activity, ViewBillActivity.class);
            i.putExtra("account.id", accountId);
            activity.startActivityForResult(i,
                    1);
        }

    }

}
