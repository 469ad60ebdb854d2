/*
 * Mirrors a service's status on AccountSummaryActivity's standard view. The progress indicator is
 * turned on for LOADING and off for FAIL, SUCCESS or a cancelled request, so it is visible only
 * while the observed request is running.
 */
package com.lantenex.android.britishgas.accounts;

import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;

final class AccountSummaryActivity$16 implements ServiceStatusObserver.ServiceStatusListener {
    final AccountSummaryActivity activity;

    AccountSummaryActivity$16(AccountSummaryActivity accountsummaryactivity) {
        this.activity = accountsummaryactivity;
    }

    @Override
    public final void onStatusChanged(Service.Status status) {
        switch (status) {
            case FAIL:
                this.activity.getStandardView().setProgressVisible(false);
                return;
            case LOADING:
                this.activity.getStandardView().setProgressVisible(true);
                return;
            case SUCCESS:
                this.activity.getStandardView().setProgressVisible(false);
                return;
            // Status values other than the three handled above leave the indicator unchanged.
            default:
                return;
        }
    }

    @Override
    public final void onCancelled() {
        this.activity.getStandardView().setProgressVisible(false);
    }
}
