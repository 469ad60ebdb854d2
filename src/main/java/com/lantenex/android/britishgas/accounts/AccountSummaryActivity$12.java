/*
 * Mirrors a service's status on AccountSummaryActivity's standard view. The progress indicator is
 * shown while the status is LOADING and hidden on FAIL, SUCCESS or cancellation, so it is visible
 * only while the observed request is in progress.
 */
package com.lantenex.android.britishgas.accounts;

import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;

final class AccountSummaryActivity$12 implements ServiceStatusObserver.ServiceStatusListener {
    final AccountSummaryActivity activity;

    AccountSummaryActivity$12(AccountSummaryActivity accountsummaryactivity) {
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
            // Any other status value leaves the progress indicator as it was.
            default:
                return;
        }
    }

    @Override
    public final void onCancelled() {
        this.activity.getStandardView().setProgressVisible(false);
    }
}
