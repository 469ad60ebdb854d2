/*
 * Builds the payment-history entry cell shown on an account summary and wires it to loading and
 * showing that history. createHistoryButton returns an active, clickable cell for ordinary
 * accounts and for some account codes. For codes with a transaction failure it returns a greyed
 * notification cell with no click handling, and for any other code it returns null. A click starts
 * the background history service only when the account has no linked records yet, then always
 * opens AccountPaymentHistoryActivity. startHistoryService is also called by that activity to
 * refresh its data.
 */
package com.lantenex.android.britishgas.accounts.history;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.svc.impl.AccountHistorySvcImpl;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.view.cells.CellViews;

public final class AccountHistoryHelper
{

    /**
     * NewApi is suppressed because the two-argument getColor is a Marshmallow API; the
     * isPreMarshmallow branch keeps older devices on the one-argument form.
     */
    @SuppressLint("NewApi")
    public static View createHistoryButton(int accountId, Activity activity, ViewGroup v, boolean isRefRegAat)
    {
    	// This stays null when an account code matches none of the listed cases, so callers can
    	// receive null.
    	View historyCell = null;
        if (!isRefRegAat)
        {
        	 historyCell = CellViews.createCellWithIcon(v, 
                    			activity.getString( R.string.account_summary_payment_history_button), R.drawable.d4_4_2_list_element_arrow);
             // Only the active cell gets id 1001; the disabled cell built below is left without
             // it.
             historyCell.setId(1001);
             c.a(historyCell, new PaymentHistoryClickListener(accountId, activity));
        }
        else
        {
        	Cursors.Account.AccountCode code = AccountHelper.getAccountCode(activity, accountId);
        	switch(code)
        	{
        	// These codes, a pass or GAD/GMD failures without a transaction failure, get the same
        	// active cell as accounts that are not RefRegAat.
        	case ACCOUNT_CODE_PASS:
        	case ACCOUNT_CODE_FAIL_GAD:
        	case ACCOUNT_CODE_FAIL_GMD:
        	case ACCOUNT_CODE_FAIL_GAD_GMD:
        		historyCell = CellViews.createCellWithIcon(v, activity.getString( R.string.account_summary_payment_history_button), R.drawable.d4_4_2_list_element_arrow);
                historyCell.setId(1001);
                c.a(historyCell, new PaymentHistoryClickListener(accountId, activity));
        		break;
        	// Every code with a transaction failure gets a cell carrying the inactive message and
        	// no click listener, so history cannot be opened from it.
        	case ACCOUNT_CODE_FAIL_TRANSACTION:
        	case ACCOUNT_CODE_FAIL_GAD_TRANSACTION:
        	case ACCOUNT_CODE_FAIL_GMD_TRANSACTION:
        	case ACCOUNT_CODE_FAIL_GAD_GMD_TRANSACTION:
        		historyCell = CellViews.createCellWithNotification(v, activity.getString( R.string.account_summary_payment_history_button), activity.getString(R.string.payment_history_button_inactive_message), 0, false, 0);
                TextView heading = (TextView) historyCell.findViewById(R.id.heading);
                TextView subHeading = (TextView) historyCell.findViewById(R.id.subHeading);
                // On newer APIs the theme argument is null, so the colour is resolved without a
                // theme.
                if (CommonUtils.isPreMarshmallow())
                {
	                heading.setTextColor(activity.getResources().getColor(R.color.FontDisabled));
	                subHeading.setTextColor(activity.getResources().getColor(R.color.FontDisabled));
                }
                else
                {
                	heading.setTextColor(activity.getResources().getColor(R.color.FontDisabled, null));
	                subHeading.setTextColor(activity.getResources().getColor(R.color.FontDisabled, null));
                }
        		break;
        	default:
        		break;
        	}
        }
        return historyCell;
    }
    
    /**
     * The service is keyed by account number rather than the local id, so the number is looked up
     * first and passed as the "accountnumber" extra on an explicit intent.
     */
    public static void startHistoryService(Activity activity, int accountId)
    {
    	String accountNumber = AccountHelper.getAccountNumber(activity, accountId);
        Intent serviceIntent = new Intent(activity, AccountHistorySvcImpl.class);
        serviceIntent.setAction("com.lantenex.android.britishgas.svc.AccountHistorySvc");
        serviceIntent.putExtra("accountnumber", accountNumber);
        activity.startService(serviceIntent);
    }
   
    /** Listens for clicks on the Payment History cell, and starts the Activity that displays the history for the account ID */
    public static final class PaymentHistoryClickListener implements View.OnClickListener
    {
        private int accountId;
        private Activity activity;

        public PaymentHistoryClickListener(int accountId, Activity activity)
        {
            this.accountId = accountId;
            this.activity = activity;
        }

        @Override
        public final void onClick(View v)
        {
            // Check if this is the first load for these details
            Cursor cursor = AccountHelper.getAccountLinkedRecords(activity, accountId);

            // Zero linked rows means history has never been stored for this account, so a fetch
            // starts before the screen opens. Otherwise the stored rows are shown and the activity
            // decides about refreshing.
            if (cursor.getCount() == 0)
            {
                // Load the history
                startHistoryService(activity, accountId);
            }

            // The cursor is only needed for the count and is closed whether or not a fetch was
            // started.
            cursor.close();

            // Start the history activity
            Intent intent = new Intent(activity, AccountPaymentHistoryActivity.class);
            intent.putExtra("account.id", accountId);
            activity.startActivity(intent);
        }
    }

}
