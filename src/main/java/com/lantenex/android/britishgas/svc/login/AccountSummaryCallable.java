/*
 * Loads either full account summaries or only open appointments for a set of accounts, and tracks
 * the AccountSummary service status around the load. The constructor captures the account ids and
 * the two flags and builds the database-backed service. call() marks LOADING, builds one key from
 * all ids, runs one of the two fetches, and marks SUCCESS. Any exception in that sequence is
 * caught, logged with the thread name and turned into FAIL with the exception message, so call()
 * returns null. These status writes carry no request id.
 */
package com.lantenex.android.britishgas.svc.login;

import android.app.Application;
import android.content.Context;

import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.Service.Status;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.ArrayNotificationService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.AccountSummaryServiceDBImpl;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Callable;

/**
 * @Sourcefile AccountSummaryCallable.java
 * 
 */
public final class AccountSummaryCallable implements Callable<Object> {

    private ArrayNotificationService accountSummaryService;

    private Context context;

    private String[] accountIds;

    /**
     * When true, call() refreshes appointments only and the refresh flag is not used.
     */
    private boolean appointmentsOnly;
    
    /**
     * Passed only to the full summary fetch.
     */
    private boolean refresh;

    /**
     * Constructor for AccountSummaryCallable.
     * 
     * @param application
     *            Application context.
     * @param accountIds
     *            String[] AccountId of the dashboard.
     * @param appointmentsOnly
     *            Loads account info or appointments only.
     * @param refresh 
     *            refresh flag passed on to the service
     */
    public AccountSummaryCallable(final Application application, final String[] accountIds,
            final boolean appointmentsOnly, final boolean refresh) {
        this.accountIds = accountIds;
        this.appointmentsOnly = appointmentsOnly;
        this.refresh = refresh;
        this.accountSummaryService = new AccountSummaryServiceDBImpl(application);
        this.context = application;
    }

    /**
     * Call method implementation.
     * 
     * @see java.util.concurrent.Callable#call()
     */
    public Void call() throws Exception {
        TestLog.debug("AccountSummaryCallable", Thread.currentThread().getName() + ": Account Summary Callable");
        try {
            AccountHelper.recordServiceStatus(context, Service.Name.AccountSummary, Status.LOADING);
            // Built inside the try, so a null id array makes the key builder throw and ends as
            // FAIL rather than escaping call().
            String key = buildAccountSummaryKey(accountIds);
            if (!appointmentsOnly) {
                TestLog.debug("AccountSummaryCallable", "Loading Account Summary");
                // The fourth argument is always false here.
                accountSummaryService.fetchAccountSummaries(accountIds, key, refresh, false);
            } else {
                TestLog.debug("AccountSummaryCallable", "Refreshing Appointments Only");
                // This branch takes no refresh flag, so appointments are fetched the same way
                // whatever refresh holds.
                accountSummaryService.fetchOpenAppointments(accountIds, key);
            }
            // Written only if the chosen fetch returned normally.
            AccountHelper.recordServiceStatus(context, Service.Name.AccountSummary, Status.SUCCESS);
        } catch (ServiceException exp) {
            String message = exp.getMessage();
            TestLog.error("AccountSummaryCallable", "ACCOUNT SUMMARY FETCH FAILED: " + message, exp);
            AccountHelper.recordServiceStatusWithMessage(context, Service.Name.AccountSummary, Status.FAIL, message);
        } catch (InterruptedException exp) {
            TestLog.error("AccountSummaryCallable",
                    Thread.currentThread().getName() + "INTERRUPTED EXCEPTION: assume Cancelled.", exp);
            // The exception message may be null here, and it is stored as given.
            AccountHelper.recordServiceStatusWithMessage(context, Service.Name.AccountSummary, Status.FAIL,
                    exp.getMessage());
        } catch (Exception e) {
            String message = e.getMessage();
            TestLog.error("AccountSummaryCallable", Thread.currentThread().getName() + "ACCOUNT SUMMARY FETCH EXCEPTION!: "
                    + message, e);
            AccountHelper
                    .recordServiceStatusWithMessage(context, Service.Name.AccountSummary, Status.FAIL, message);
        }
        return null;
    }

    /**
     * @param accountSerialNumbers
     *            accountSerialNumbers
     * @return String keyName
     */
    public static String buildAccountSummaryKey(final String[] accountSerialNumbers) {
        StringBuffer key = new StringBuffer();
        key.append("account_summary");
        for (String serial : accountSerialNumbers) {
            key.append("-");
            key.append(serial);
        }
        return key.toString();
    }

}
