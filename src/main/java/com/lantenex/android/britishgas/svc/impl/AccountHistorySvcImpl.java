/*
 * Starts a payment-history fetch for the account number in each intent's "accountnumber" extra, on
 * the IntentService worker thread. A shared ServiceFuturesManager stores one future per key, which
 * is "AccountHistorySvcImpl" followed by the account number. A new AccountPaymentHistoryCallable
 * is submitted only when no future is stored under that key, or when the stored one is done.
 * Before the submit, the PaymentHistory status for the account's id is recorded as LOADING.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.svc.login.AccountPaymentHistoryCallable;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Future;

public class AccountHistorySvcImpl extends IntentService {
    @SuppressWarnings("unchecked")
    private ServiceFuturesManager taskQueue = ServiceFuturesManager
            .getInstance();

    public AccountHistorySvcImpl() {
        super("AccountHistorySvcImpl");
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Context context = getApplicationContext();
            TestLog.debug("AccountHistorySvcImpl", "HANDLING INTENT: "
                    + intent);

            String accountnumber = intent.getStringExtra("accountnumber");

            // String concatenation turns a null account number into the text "null", so the lookup
            // and logging below still run. Only the later null check stops a submit.
            String key = "AccountHistorySvcImpl" + accountnumber;

            Future future = taskQueue.getFuture(key);
            if (future != null) {
                TestLog.debug("AccountHistorySvcImpl", "Got Future for key: "
                        + key + "  future done: " + future.isDone()
                        + " cancelled: " + future.isCancelled());
            } else {
                TestLog.debug("AccountHistorySvcImpl",
                        "No Future for key: " + key);
            }

            if (accountnumber != null) {
                // A future that is still running for this same account blocks a second fetch. A
                // cancelled future counts as done, so it lets a new fetch start.
                if (future != null && !future.isDone()) {
                    TestLog
                            .warning("AccountHistorySvcImpl",
                                    "Background Task is still running, not queueing new one");
                } else {
                    int accountId = AccountHelper.getAccountIdByKey(
                            getApplicationContext(), accountnumber);
                    TestLog.debug("AccountHistorySvcImpl",
                            "Set Service to LOADING for accoundId: "
                                    + accountId);
                    // LOADING is written before the callable is queued, so the stored status shows
                    // the load as started no later than the callable begins.
                    AccountHelper.recordServiceStatusForId(context,
                            Service.Name.PaymentHistory, Service.Status.LOADING,
                            accountId);
                    AccountPaymentHistoryCallable callable = new AccountPaymentHistoryCallable(
                            getApplication(), accountnumber);
                    taskQueue.submit(callable, key);
                    TestLog.debug("AccountHistorySvcImpl",
                            "Queued Callable for : " + key);
                }
            } else {
                TestLog.warning("AccountHistorySvcImpl",
                        "Null Parameters - Not Running Call");
            }
        }
    }
}
