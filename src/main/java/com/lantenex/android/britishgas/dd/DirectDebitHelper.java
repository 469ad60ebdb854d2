/*
 * Static helpers for the direct debit screens. They build an emboss mask filter with a
 * software-layer switch for drawing it, check an account's payment method and contract accounts
 * through cursors, and provide a click listener that starts the direct debit journey. The listener
 * either opens a review screen when a reassessment value is present, or runs
 * DirectDebitStatusTask. That task fetches the account's details from the injected
 * DirectDebitServiceProvider in doInBackground, then in finishProgress chooses between the status
 * screen, a meter-read prompt and an error popup. Each cursor these helpers read is closed before
 * the method returns.
 */
package com.lantenex.android.britishgas.dd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.AccountSummaryActivity;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.meterread.MeterReadEnergyAccountPicker;
import com.lantenex.android.britishgas.meterread.MeterType;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.MeterTypeHelper;
import com.lantenex.android.britishgas.svc.DirectDebitSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

/**
 * Helper class for direct debit functionality
 * 
 */
public final class DirectDebitHelper {

    /**
     * Create the EmbossMaskFilter object.
     * 
     * @return an {@link MaskFilter} object.
     */
    public static MaskFilter createEmbossFilter() {

        // EmbossMaskFilter takes a three-component light direction, an ambient level between 0 and
        // 1, a specular coefficient and a blur radius applied before lighting. An ambient of 0.8
        // keeps most of the base colour, while 15 gives a strong highlight.
        final float direction[] = new float[] { -1.5f, -1f, 0.5f };
        final float ambient = 0.8f;
        final float specular = 15f;
        final float blurRadius = 0.5f;
        return new EmbossMaskFilter(direction, ambient, specular, blurRadius);
    }

    /**
     * Call this to set the view to use software layer
     * 
     * @param view
     */
    @SuppressLint("NewApi")
    public static void useSoftwareLayer(final View view) {
        // setLayerType exists only from API 11, so older devices skip the call; the NewApi lint
        // warning is suppressed because this check guards it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Checks whether the payment method in the first row of the cursor is the
     * direct debit payment option. The cursor is closed afterwards.
     * 
     * @param mContext context
     * @param cursor
     * @return boolean value as a flag
     */
    public static boolean hasDirectDebitOption(final Context mContext, final Cursor cursor) {
        // Result stays false unless the first row's column 18 string equals the configured direct
        // debit string. An empty cursor fails moveToFirst and returns false, and a null column
        // value throws inside the try, is logged, and also gives false. The cursor is closed in
        // finally, so the caller must not use it afterwards.
        boolean showDirectDebitOption = false;
        final String ddBank = mContext.getString(R.string.account_summary_dd_payment_option_condition);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final String paymentMethod = cursor.getString(18);
                    if (paymentMethod.equals(ddBank)) {
                        showDirectDebitOption = true;
                    }
                }
            } catch (Exception e) {
                TestLog.error("AccountHistoryHelper", "Database Exception", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return showDirectDebitOption;
    }

    /**
     * Checks the id in the first column of the contract accounts cursor with
     * {@link MeterTypeHelper}.
     * 
     * @param mContext
     * @param accountId
     * @return true or false based on the check.
     */
    public static boolean isDirectDebitActive(final Context mContext, final int accountId) {
        // The result comes from MeterTypeHelper.isSmartMeterFor on the column 0 id of the contract
        // accounts cursor. It is true only when the cursor has rows, that id is positive, and the
        // helper agrees; an id of 0 or below skips the lookup and returns false.
        boolean smartMeter = false;
        final Cursor cursor = AccountHelper.getContractAccountsCursor(mContext, accountId);
        if (cursor.getCount() > 0) {
            final int contractAccountId = cursor.getInt(0);
            final boolean hasContractAccount = contractAccountId > 0;
            if (hasContractAccount) {
                smartMeter = MeterTypeHelper.isSmartMeterFor(mContext, contractAccountId);
            }
        }
        cursor.close();
        return smartMeter;
    }

    /**
     * Returns the number of smart meters.
     * 
     * @param mContext
     * @param accountId
     * @return number of smart meters.
     */
    public static int countSmartMeters(final Context mContext, final int accountId) {
        // Counts contract account rows whose column 9 display name maps to MeterType.SMART; for
        // example, three rows mapping to SMART, another type and SMART give 2. An empty cursor
        // returns 0, and finally closes the cursor even if the mapping throws.
        int smartMeterCount = 0;
        final Cursor cursor = AccountHelper.getContractAccountsCursor(mContext, accountId);
        TestLog.debug("AccountHistoryHelper", " Contract account cursor length : " + cursor.getCount());
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        if (MeterType.fromDisplayName(cursor.getString(9)) == MeterType.SMART) {
                            smartMeterCount++;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        TestLog.debug("AccountHistoryHelper", " Smart Count : " + String.valueOf(smartMeterCount));
        return smartMeterCount;
    }

    /**
     * Listener which starts the direct debit journey when clicked.
     */
    public static final class DirectDebitClickListener implements View.OnClickListener {

        /**
         * State fixed at construction for one account; reassessment picks the review screen or the
         * status request, and statusTask holds the latest request.
         */
        private int accountId;
        private Activity activity;
        private DirectDebitServiceProvider serviceProvider;
        private DirectDebitStatusTask statusTask;
        private String accountNumber = "";
        private String reassessment = "No";

        /**
         * Constructor
         * 
         * @param accountId
         * @param activity
         * @param serviceProvider
         * @param accountNumber
         * @param reassessment
         */

        public DirectDebitClickListener(final int accountId, final Activity activity,
                final DirectDebitServiceProvider serviceProvider, final String accountNumber, final String reassessment) {
            this.accountId = accountId;
            this.activity = activity;
            this.serviceProvider = serviceProvider;
            this.accountNumber = accountNumber;
            this.reassessment = reassessment;
        }

        /**
         * Only from an AccountSummaryActivity, and only when reassessment is anything but "No" in
         * any letter case, does the click open DDReviewMessageActivity with reassessment, account
         * number and id under request code 1. Any other case, such as "no" from the summary
         * screen, requests the status directly.
         */
        @Override
        public final void onClick(final View v) {
            if ((activity instanceof AccountSummaryActivity)) {
                if (!this.reassessment.equalsIgnoreCase("No")) {
                    final Intent ddReviewIntent = new Intent(activity, DDReviewMessageActivity.class);
                    ddReviewIntent.putExtra("REASSESSMENT", reassessment);
                    ddReviewIntent.putExtra("ACCOUNT_NUMBER", accountNumber);
                    ddReviewIntent.putExtra("account.id", accountId);
                    activity.startActivityForResult(ddReviewIntent, 1);
                } else {
                    requestStatus();
                }
            } else {
                requestStatus();
            }

        }

        /*
         * Request Direct Debit status from the provided dd service
         */
        private void requestStatus() {

            // Because the field is cleared first, the null check always passes, so each click
            // builds and executes a new task rather than reusing an earlier one.
            statusTask = null;

            if (statusTask == null) {
                statusTask = new DirectDebitStatusTask(activity, activity.getResources()
                        .getString(R.string.dd_loading_details), accountId, serviceProvider);
                statusTask.execute(new Void[0]);
            }
        }

        /**
         * The Async Task that is used to load the Direct Debit Status info from
         * the provided service.
         */

        private final class DirectDebitStatusTask extends ProgressDialogTask {

            /**
             * The Backing Java object for the response from the Direct Debit
             * Status service
             */
            DirectDebitSvc.DirectDebitDetails details;

            /**
             * These fields shadow the listener's own; requestStatus passes activity as context, so
             * both refer to the same Activity.
             */
            private int accountId;
            private Exception error;
            private Context context;

            private DirectDebitServiceProvider serviceProvider;

            public DirectDebitStatusTask(final Context context, final String message, final int accId,
                    final DirectDebitServiceProvider provider) {
                super(context, message);
                this.accountId = accId;
                this.context = context;
                this.serviceProvider = provider;
            }

            /*
             * The entire async method call implementation
             */
            private Void fetchDetails() {
                // A null account number ends the task with neither details nor error set, so
                // finishProgress shows nothing beyond its super call. A failing service call is
                // stored in error rather than thrown, and is reported later from finishProgress.
                TestLog.debug("AccountHistoryHelper", "Get Direct Debit Status - Async Background Service Call");
                final String accountNumber = AccountHelper.getAccountNumber(context, Integer.valueOf(accountId));
                final String ucrn = AccountHelper.getAccountUcrn(context, accountId);
                if (accountNumber == null) {
                    TestLog.warning("AccountHistoryHelper", "Account Number is null for id: " + accountId);
                    return null;
                }
                try {
                    details = serviceProvider.getDirectDebitService().fetchDirectDebitDetails(accountNumber, ucrn);
                } catch (Exception e) {
                    this.error = e;
                }
                return null;
            }

            @Override
            protected final Object doInBackground(final Object[] params) {
                // fetchDetails always returns null, so the outcome travels in the details and
                // error fields rather than the return value.
                return fetchDetails();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                finishProgress((Void) result);
            }

            /**
             * Shows the result of the direct debit request.
             * 
             */

            @Override
            protected final void finishProgress(final Void result) {
                // An exception takes precedence over any details and gives a tracked general-error
                // toast. With details present and no error, a missing status counts as
                // GENERAL_FAILURE and falls to the default branch; when both fields are null,
                // nothing is shown.
                super.finishProgress(result);
                if (error != null) {
                    OmnitureTracker.trackDetailed(context, context.getString(R.string.account_summary_screen),
                            context.getString(R.string.account_summary),
                            context.getString(R.string.manage_direct_debit_general_error));
                    Toast.makeText(context, context.getString(R.string.manage_direct_debit_general_error),
                            Toast.LENGTH_LONG).show();
                } else if (details != null) {
                    DirectDebitSvc.DDServiceStatus status = details.getServiceStatus();

                    if (status == null) {
                        status = DirectDebitSvc.DDServiceStatus.GENERAL_FAILURE;
                    }

                    switch (status) {
                    case SUCCESS:
                        // SUCCESS opens DirectDebitStatusActivity with the account id and the
                        // whole details object, under request code 1.
                        Intent intent = new Intent(activity, DirectDebitStatusActivity.class);
                        intent.putExtra("account_id", accountId);
                        intent.putExtra("directDebitDetails", details);
                        TestLog.debug("AccountHistoryHelper",
                                "Launching Direct Debit Activity with directDebitDetails payload");
                        activity.startActivityForResult(intent, 1);
                        break;

                    case METER_READ_REQUIRED:
                        // The meter-read account picker intent and OK/cancel labels are handed to
                        // PopupDialogs.showStartForResultPopup, which decides what each button
                        // does.
                        final String wchMeterRead = context.getString(R.string.dd_meter_read_required);
                        final Intent intentToMeterRead = new Intent(activity, MeterReadEnergyAccountPicker.class);
                        final String wchPositiveBtnMeterRead = activity.getString(R.string.dd_popup_ok_button);
                        final String wchNegativeBtnMeterRead = activity.getString(R.string.dd_popup_cancel_button);
                        PopupDialogs.showStartForResultPopup(activity,
                                context.getString(R.string.dd_meter_read_submit_pop_up_title), wchMeterRead,
                                intentToMeterRead, activity, wchPositiveBtnMeterRead, wchNegativeBtnMeterRead);
                        break;

                    default: {
                        // Any other status, GENERAL_FAILURE included, uses the response's
                        // account-holder text as the message when non-empty, otherwise the general
                        // error string. For example, status null with an empty account holder ends
                        // here with the general error, which is both tracked and shown in the
                        // popup.
                        String errorMessage = null;
                        if ((details.getAccountHolder() == null) || (details.getAccountHolder().length() == 0)) {
                            errorMessage = context.getString(R.string.manage_direct_debit_general_error);
                        } else {
                            errorMessage = details.getAccountHolder();
                        }
                        OmnitureTracker.trackDetailed(context, context.getString(R.string.account_summary_screen),
                                context.getString(R.string.account_summary), errorMessage);
                        PopupDialogs.showPopup(context.getString(R.string.error_page_title), context, errorMessage);
                        TestLog.warning("AccountHistoryHelper", "Not Launching Direct Debit Journey");
                    }
                    }
                }
            }
        }
    }
}
