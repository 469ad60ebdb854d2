/*
 * Deferred action that logs the captured account number and then starts a BillHistoryTask for it,
 * using the activity's update progress message and a fixed wait title.
 */
package com.lantenex.android.britishgas.accounts;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.testing.TestLog;

final class AccountSummaryActivity$2 implements Runnable {
    final String accountNumber;
    final AccountSummaryActivity activity;

    AccountSummaryActivity$2(AccountSummaryActivity accountsummaryactivity, String str) {
        this.activity = accountsummaryactivity;
        this.accountNumber = str;
    }

    @Override
    public final void run() {
        TestLog.debug(AccountSummaryActivity.TAG, " ************ Account Number ********* : " + this.accountNumber);
        // The task starts only while billHistoryBound is set; otherwise the log line is the only
        // effect.
        if (this.activity.billHistoryBound) {
            this.activity.new BillHistoryTask(this.activity, this.accountNumber, this.activity.getString(R.string.account_summary_update_progress_msg), "Please wait").execute(new Void[0]);
        }
    }
}
