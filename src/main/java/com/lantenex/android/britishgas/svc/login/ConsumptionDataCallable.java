/*
 * Fetches consumption data for one account and fuel type and tracks the ConsumptionData service
 * status under a request id tied to that account. The request id lookup and the LOADING status
 * happen in the constructor, so LOADING is written as soon as the callable is created, before
 * call() runs or even if it never does. call() builds a key from the account number and type, runs
 * the fetch, and records SUCCESS, or FAIL with a message chosen by failure kind. All exceptions in
 * call() are caught and it returns null.
 */
package com.lantenex.android.britishgas.svc.login;

import android.app.Application;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.Service.Status;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.ConsumptionDataServiceDBImpl;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Callable;

/**
 * @Sourcefile ConsumptionDataCallable.java
 * 
 * @Description : Service calls implementation for Consumption data
 *
 */
public final class ConsumptionDataCallable implements Callable<Object> {
    private String accountNumber;

    private AccountType accountType;

    private ConsumptionDataServiceDBImpl consumptionDataService;

    private Application application;

    /**
     * The 0 initialiser is always replaced in the constructor by the looked-up contract id.
     */
    private int requestId = 0;

    /**
     * @param application
     *            application
     * @param accountNumber
     *            accountNumber
     * @param accountType
     *            accountType
     */
    public ConsumptionDataCallable(final Application application, final String accountNumber, final AccountType accountType) {
        this.accountNumber = accountNumber;
        this.accountType = accountType;
        this.application = application;
        // Looked up once here, so every status write for this callable, LOADING included, uses the
        // same id.
        this.requestId = AccountHelper.getContractIdForSerialAndType(application, accountNumber, accountType);
        consumptionDataService = new ConsumptionDataServiceDBImpl(application);
        // Sends an empty message with LOADING; if this or the lookup above throws, construction
        // fails and no callable exists.
        AccountHelper.writeServiceStatus(application, Service.Name.ConsumptionData, Status.LOADING, "", requestId);
    }

    /**
     * Call method implementation.
     * 
     * @see java.util.concurrent.Callable#call()
     */
    public Void call() throws Exception {
        try {
            String customKeyName = buildConsumptionDataKey(accountNumber, accountType);
            consumptionDataService.fetchConsumptionData(accountNumber, accountType, customKeyName);
            
            // SUCCESS is written with no message and only after the fetch returns.
            AccountHelper.recordServiceStatusForId(application, Service.Name.ConsumptionData, Status.SUCCESS, requestId);
        } catch (ServiceException exp) {
            String message = exp.getMessage();
            TestLog.error("ConsumptionDataCallable", "CONSUMPTION DATA FETCH FAILED: " + message, exp);
            // Service failures keep the exception's own message.
            AccountHelper.writeServiceStatus(application, Service.Name.ConsumptionData, Status.FAIL, message, requestId);
        } catch (InterruptedException exp) {
            TestLog.error("ConsumptionDataCallable", "INTERRUPTED EXCEPTION: assume Cancelled.", exp);
            AccountHelper.recordServiceStatusForId(application, Service.Name.ConsumptionData, Status.FAIL, requestId);
        } catch (Exception e) {
            TestLog.error("ConsumptionDataCallable", "CONSUMPTION DATA FETCH EXCEPTION!: " + e.getMessage(), e);
            // Other exceptions store a localised string from resources instead of the exception
            // message, which is only logged.
            String errorMessage = application.getString(R.string.consumption_data_failed_to_get);
            AccountHelper.writeServiceStatus(application, Service.Name.ConsumptionData, Status.FAIL, errorMessage, requestId);
        }
        return null;
    }

    /**
     * @param accountNumber
     *            accountNumber
     * @param accountType
     *            accountType
     * @return String customKey
     */
    public static String buildConsumptionDataKey(final String accountNumber, final AccountType accountType) {
        StringBuffer key = new StringBuffer();
        key.append("consumption_data");
        key.append("-");
        key.append(accountNumber);
        key.append("-");
        if (accountType.isElectricity()) {
            key.append("electricity");
        } else {
            key.append("gas");
        }
        return key.toString();
    }
}
