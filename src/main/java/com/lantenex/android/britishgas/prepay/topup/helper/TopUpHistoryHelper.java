/*
 * Supplies a click listener that opens top-up history for a pair of accounts, one gas and one
 * electricity. On each click it sorts the two account ids it was built with by fuel type, reads
 * the smart card number for each, and passes the ids and numbers to PrepayTopupHistoryActivity
 * with request code 2.
 */
package com.lantenex.android.britishgas.prepay.topup.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lantenex.android.britishgas.prepay.topup.PrepayTopupHistoryActivity;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.testing.TestLog;

public final class TopUpHistoryHelper {

    public static final class HistoryCellClickListener implements View.OnClickListener {

        private Activity activity;
        private ServiceProvider serviceProvider;
        int accountId;
        int otherAccountId;
        String gasScnNumber;
        String elecScnNumber;
        int gasAccountId;
        int elecAccountId;

        public HistoryCellClickListener(Activity activity, int accountId, int otherAccountId, ServiceProvider serviceProvider) {
            this.activity = activity;
            this.accountId = accountId;
            this.otherAccountId = otherAccountId;
            this.serviceProvider = serviceProvider;
        }

        @Override
        public void onClick(final View v) {
            // When the main account's contract type reads "Gas" (case ignored), it is the gas
            // account and the other id is electricity. Any other type swaps the two. For example,
            // accountId 5 of type gas and otherAccountId 7 give gas id 5 and electricity id 7. If
            // account 5 were electricity instead, the result would be gas id 7 and electricity id
            // 5.
            if (AccountHelper.getContractAccountType(activity, accountId).toString()
                    .equalsIgnoreCase("Gas")) {
                gasScnNumber = AccountHelper.getSmartCardNumber(v.getContext(), accountId);
                elecScnNumber = AccountHelper.getSmartCardNumber(v.getContext(), otherAccountId);
                gasAccountId = accountId;
                elecAccountId = otherAccountId;
            } else {
                gasScnNumber = AccountHelper.getSmartCardNumber(v.getContext(), otherAccountId);
                elecScnNumber = AccountHelper.getSmartCardNumber(v.getContext(), accountId);
                gasAccountId = otherAccountId;
                elecAccountId = accountId;
            }
            TestLog.debug("", " Top up History cell clicked ");
            final Intent intent = new Intent(activity, PrepayTopupHistoryActivity.class);
            // The unsorted main account id is also sent as "account.id", alongside the sorted gas
            // and electricity ids and their smart card numbers.
            intent.putExtra("account.id", accountId);
            intent.putExtra("gas.account.id.param", gasAccountId);
            intent.putExtra("elec.account.id.param", elecAccountId);
            intent.putExtra("gas.scn.number.param", gasScnNumber);
            intent.putExtra("elec.scn.number.param", elecScnNumber);
            activity.startActivityForResult(intent, 2);
        }
    }

}
