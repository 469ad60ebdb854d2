/*
 * Deferred action that, when run, starts an EnergyAccountTask for the captured account number. It
 * uses the activity's update progress message, a fixed wait title and the activity's
 * uaaAccessToken as it stands when run is called.
 */
package com.lantenex.android.britishgas.accounts;

import android.content.Context;

import com.lantenex.android.britishgas.R;

final class AccountSummaryActivity$13 implements Runnable {
    final String accountNumber;
    final AccountSummaryActivity activity;
    final Context context;

    AccountSummaryActivity$13(AccountSummaryActivity accountsummaryactivity, Context context, String str) {
        this.activity = accountsummaryactivity;
        this.context = context;
        this.accountNumber = str;
    }

    @Override
    public final void run() {
        // When energyAccountsBound is false the run does nothing and no task is started.
        if (this.activity.energyAccountsBound) {
            this.activity.new EnergyAccountTask(this.context, this.accountNumber, this.activity.getString(R.string.account_summary_update_progress_msg), "Please wait", this.activity.uaaAccessToken).execute(new Void[0]);
        }
    }
}
