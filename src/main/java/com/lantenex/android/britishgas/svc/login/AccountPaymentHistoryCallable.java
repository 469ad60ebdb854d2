/*
 * Fetches the payment history for one account and records the PaymentHistory service status around
 * that fetch. The constructor builds the database-backed service and keeps the application as the
 * context. call() looks up a request id, marks LOADING, runs the fetch under a key derived from
 * the account id, then marks SUCCESS or FAIL. Each failure inside the try is caught and logged, so
 * only the request-id lookup before the try can throw out of call().
 */
package com.lantenex.android.britishgas.svc.login;

import android.app.Application;
import android.content.Context;

import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.Service.Status;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.UserProfileService;
import com.lantenex.android.britishgas.service.impl.AccountPaymentHistoryServiceDBImpl;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Callable;

/**
 * @Sourcefile AccountPaymentHistoryCallable.java
 *
 */
public final class AccountPaymentHistoryCallable implements Callable<Object> {

    private UserProfileService paymentHistoryService;

    private String accountId;

    private Context context;
    /**
     * Constructor for AccountPaymentHistoryCallable.
     * @param application
     *        Application context.
     * @param accountId
     *        AccountId of the dashboard.
     */
    public AccountPaymentHistoryCallable(final Application application, final String accountId) {
        // Built once per callable, so repeated call() invocations on the same object reuse this
        // service instance.
        this.paymentHistoryService = new AccountPaymentHistoryServiceDBImpl(application);
        this.accountId = accountId;
        context = application;
    }

    /**
     * Call method implementation.
     * @see java.util.concurrent.Callable#call()
     */
    public Void call() throws Exception {
        // Runs before the try, so an exception from this lookup leaves call() without writing any
        // status; the resulting int tags every status record below.
        int requestId = AccountHelper.getAccountIdByKey(context, accountId);
        try {
            AccountHelper.recordServiceStatusForId(context, Service.Name.PaymentHistory, Status.LOADING,
                    requestId);
            // For account id "12345" the key is "payment_history-12345".
            String accountHistoryKey = "payment_history-" + accountId;
            paymentHistoryService.fetchPaymentHistory(accountId, accountHistoryKey);
            // Reached only when the fetch returns without throwing, so SUCCESS is never written
            // after a failed fetch.
            AccountHelper.recordServiceStatusForId(context, Service.Name.PaymentHistory, Status.SUCCESS,
                    requestId);
        } catch (ServiceException exp) {
            String message = exp.getMessage();
            // Unlike the other two failure paths, this one stores the exception message alongside
            // FAIL.
            AccountHelper.writeServiceStatus(context, Service.Name.PaymentHistory, Status.FAIL, message,
                    requestId);
            TestLog.error("AccountPaymentHistoryCallable", "ACCOUNT HISTORY FETCH FAILED: " + message, exp);
        } catch (InterruptedException e) {
            AccountHelper.recordServiceStatusForId(context, Service.Name.PaymentHistory, Status.FAIL,
                    requestId);
            // The interrupt is treated as a cancel: FAIL is recorded and call() still returns
            // normally instead of rethrowing.
            TestLog.error("AccountPaymentHistoryCallable", "INTERRUPTED EXCEPTION: assume Cancelled.", e);
        } catch (Exception e) {
            AccountHelper.recordServiceStatusForId(context, Service.Name.PaymentHistory, Status.FAIL,
                    requestId);
            TestLog.error("AccountPaymentHistoryCallable", "ACCOUNT HISTORY FETCH EXCEPTION!: " + e.getMessage(),
                    e);
        }
        // The return type is Void, so null is the only value it can return.
        return null;
    }

}
