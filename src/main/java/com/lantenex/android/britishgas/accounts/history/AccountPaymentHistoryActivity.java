/*
 * Shows the payment history list for one account and keeps it refreshed from a background service.
 * onCreateActivity checks the extras and the inherited accountId, then builds a status observer
 * whose listener, on SUCCESS, re-reads the account rows and fills in the balance header.
 * onStartActivity binds a fresh cursor to the list and registers the observer. onStopActivity
 * undoes both. trackScreen logs the page, resets the service status and requests new data through
 * onUpdate.
 */
package com.lantenex.android.britishgas.accounts.history;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.UpdateListener;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.CursorQueryHelper;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;
import com.lantenex.android.britishgas.util.PopupDialogs;

/**
 * This Activity presents the Payment history View for an Account record
 */
public class AccountPaymentHistoryActivity extends BritishGasBaseActivity implements UpdateListener
{
    /**
     * The names and view ids pair by index, so "debit" binds to R.id.debits; both arrays must stay
     * in the same order.
     */
    private static String[]     columnNames    = new String[] { "date", "type", "debit", "credit", "balance" };

    private static int[]        bindingViewIds = new int[]    { R.id.date, R.id.type, R.id.debits, R.id.credits, R.id.balance };

    private ServiceStatusObserver   serviceRequest;
    private ListView            historyList;
    private Cursor              cursor;
    private Handler             handler;
    private Context             context;

    @Override
    protected final void onCreateActivity(final Bundle bundle)
    {
        setContentView(R.layout.account_payment_history);
        // The Runnable below runs its query with this stored reference, because inside the
        // Runnable "this" is not the activity.
        context = this;
        Bundle extras = getIntent().getExtras();
        // Finishing here leaves serviceRequest and historyList unset; onStopActivity null-checks
        // serviceRequest for this case.
        if (extras == null)
        {
            finish();
            return;
        }
        
        handler = new Handler();

        if (accountId == -1)
        {
            finish();
            return;
        }

        ServiceStatusObserver.ServiceStatusListener statusListener = new ServiceStatusObserver.ServiceStatusListener()
        {
            @Override
            public final void onStatusChanged(final Service.Status newStatus)
            {
                switch (newStatus)
                {
                case SUCCESS:
                    // Posting through the handler moves the cursor query and view updates onto the
                    // thread that created the handler, which is the one running onCreateActivity.
                    handler.post(new Runnable()
                    { 
                        @Override
                        public void run() 
                        {
                            Cursor c = CursorQueryHelper.getAccountRows(context, accountId);
                            
                            if (c.moveToFirst())
                            {
                                TextView balanceAmount = (TextView) findViewById(R.id.balanceAmount);
                                TextView creditDebit = (TextView) findViewById(R.id.creditDebit);
                                // Column 7 is the balance, the same index CellViewBinder formats
                                // for the list.
                                Double balAmt = c.getDouble(7);
                                // A balance of -1234.5 is shown as the currency symbol plus
                                // "1,234.50" with the debit label. Only a strictly positive
                                // balance gets the credit label, so zero counts as debit.
                                String d = getString( R.string.comparison_result_currency_symbol) + "%1$,.2f";
                                balanceAmount.setText(String.format(d, Math.abs(balAmt)));
                                if (balAmt > 0)
                                {
                                    creditDebit.setText(R.string.account_payment_history_credit_label);
                                }
                                else
                                {
                                    creditDebit.setText(R.string.account_payment_history_debit_label);
                                }
                            }
                            
                            if (c != null)
                                c.close();
                        } 
                    });
                    
                    break;
                default:
                    break;
                }
            }
            
            @Override
            public final void onCancelled()
            {
                // A cancelled load closes the screen and reports RESULT_CANCELED to the caller.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

        };

        String loadingMessage = getString(R.string.payment_history_loading_dialog);
        serviceRequest = new ServiceStatusObserver(this, handler, Service.Name.PaymentHistory, accountId, loadingMessage, true, statusListener);

        historyList = (ListView) findViewById(R.id.paymentHistoryList);
        // This replaces the handler given to the observer above; the status listener reads the
        // field when it posts, so its Runnable goes through this newer handler.
        handler = new Handler();
    }

    @Override
    protected final void onStartActivity()
    {
        super.onStartActivity();

        // A new cursor is opened on every start and closed in onStopActivity, so each visible
        // period owns exactly one cursor.
        cursor = CursorQueryHelper.getAccountRows(this, accountId);

        AccountHistoryCursorAdapter sca = new AccountHistoryCursorAdapter(this, cursor, columnNames, bindingViewIds);
        // The binder formats the numeric columns; columns it does not claim use the adapter's
        // default text binding.
        sca.setViewBinder(new CellViewBinder());
        // A transparent cache colour hint keeps the list from painting a solid colour behind rows
        // while scrolling, so the alternating row colours stay visible.
        historyList.setCacheColorHint(Color.TRANSPARENT);

        historyList.setAdapter(sca);
        // Registered only after the adapter is set, and unregistered in onStopActivity.
        serviceRequest.register();
    }

    @Override   
    public final void trackScreen()
    {
        // Track
        OmnitureTracker.trackPage(this, getString(R.string.payment_history_screen), getString(R.string.account_summary));
        Service.Status serviceStatus = AccountHelper.getServiceStatusForId(this, Service.Name.PaymentHistory, accountId);
        int timeout = getResources().getInteger(R.integer.account_history_timeout_min);
        // The check reads a timestamp column at index 9 of the cursor against the timeout
        // resource.
        boolean isOutOfDate = CursorQueryHelper.needsRefresh(cursor, 9, timeout);
        // Both branches reset the status to NOT_REQUESTED and call onUpdate, so a fresh load is
        // requested each time the screen is tracked, whatever the status or age.
        if (serviceStatus == Service.Status.FAIL || isOutOfDate)
        {
            AccountHelper.recordServiceStatusForId(this, Service.Name.PaymentHistory, Service.Status.NOT_REQUESTED, accountId);
            onUpdate();
        }
        else
        {
            AccountHelper.recordServiceStatusForId(this, Service.Name.PaymentHistory, Service.Status.NOT_REQUESTED, accountId);
            onUpdate();
        }
    }

    @Override
    protected final void onStopActivity()
    {
        super.onStopActivity();

        // The adapter is detached before the cursor is closed, so the list never reads a closed
        // cursor.
        historyList.setAdapter(null);

        // serviceRequest is null when onCreateActivity finished early.
        if (serviceRequest != null)
            serviceRequest.unregister();

        // The cursor is only assigned in onStartActivity.
        if (cursor != null)
            cursor.close();
    }

    @Override
    public final void onUpdate()
    {
        // Request the data
        AccountHistoryHelper.startHistoryService(this, accountId);
    }
    
    /**
     * Shows the information popup for this screen
     * @param v
     */
    public void onClick(View v)
    {
        PopupDialogs.showPopupWithClose(getString( R.string.app_name), this, getString(R.string.account_payment_history_i_button_message) );
    }

    /**
     * Formats the debit, credit and balance columns of a history row
     */
    private final class CellViewBinder implements SimpleCursorAdapter.ViewBinder
    {

        private CellViewBinder()
        {
        }

        /**
         * Amounts within plus or minus 1e-7 of zero count as zero; for example, 0.00000005 shows
         * as blank, while 12.5 shows as "12.50".
         */
        double tolerance = 0.0000001D;

        @Override
        public boolean setViewValue(View view, Cursor cursor, int column)
        {
            // Cursor columns 5 and 6 are blanked when near zero; column 7 is always printed.
            switch (column)
            {
            case 5:
            case 6:
                Double value = cursor.getDouble(column);
                if (value != null)
                {
                    TextView tv = (TextView) view;
                    if ((value <= (0 - tolerance)) || (value >= (0 + tolerance)))
                        tv.setText(String.format("%1$,.2f", value));
                    else
                        tv.setText("");
                }
                // Returning true tells the adapter this view is already bound, so the default
                // binding is skipped.
                return true;

            case 7:
                Double balance = cursor.getDouble(column);
                if (balance != null)
                {
                    TextView tv = (TextView) view;
                    // Unlike the header, the list keeps the balance's sign and prints zero as
                    // "0.00".
                    tv.setText(String.format("%1$,.2f", balance));
                }
                return true;
            
            default:
            }

            // Returning false lets SimpleCursorAdapter bind the date and type text itself.
            return false;
        }
    }
    
}
