/*
 * Requests the Nectar summary for one account and tracks the NectarGetLoyality service status
 * around it. call() builds the service, marks LOADING, requests the summary with a fixed file
 * name, and marks SUCCESS. Any exception in those steps after construction is logged and becomes
 * FAIL with a fixed message, and call() returns null.
 */
package com.lantenex.android.britishgas.svc.login;

import android.app.Application;

import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.Service.Status;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.PasswordService;
import com.lantenex.android.britishgas.service.impl.NectarSummaryServiceDBImpl;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Callable;

/**
 * @Sourcefile NectarSummaryCallable.java
 * 
 * @Description Callable - Nectar Summary Service
 * 
 */
public final class NectarSummaryCallable implements Callable<Object> {
    private Application application;

    private String accountId;

    /**
     * @param application
     *        application
     * @param accountId
     *        accountId
     */
    public NectarSummaryCallable(Application application, String accountId) {
        this.application = application;
        this.accountId = accountId;
    }

    /**
     * Call method implementation.
     * 
     * @see java.util.concurrent.Callable#call()
     */
    public Object call() throws Exception {
        // Constructed before the try, so an exception here leaves call() with no status written.
        PasswordService nectarSummaryServiceHandler = new NectarSummaryServiceDBImpl(application);
        try {
            // fixed request id for the Nectar service status
            AccountHelper.recordServiceStatusForId(application, Service.Name.NectarGetLoyality, Status.LOADING,
            		17);
            // The second argument is a fixed file name, the same for every account.
            nectarSummaryServiceHandler.requestSummary(accountId, "NectarAccountSummary.json");
            // SUCCESS and FAIL are written without the request id that LOADING used, with an empty
            // message on success.
            AccountHelper.recordServiceStatusWithMessage(application, Service.Name.NectarGetLoyality, Status.SUCCESS, "");
        } catch (Exception exp) {
            TestLog.error("NectarSummarySvcCallable", "Nectar Summary Service failed", exp);
            // The fixed text replaces the exception's message, which goes only to the log.
            AccountHelper.recordServiceStatusWithMessage(application, Service.Name.NectarGetLoyality, Status.FAIL,
                    "Nectar Summary Service failed");
        }
        return null;
    }
}
