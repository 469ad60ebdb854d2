/*
 * Sends one error report built from a code and detail passed in and a message read back from two
 * stored files. call() decrypts the message using both files, deletes both files, then sends the
 * report. Failures are only logged and no service status is recorded.
 */
package com.lantenex.android.britishgas.svc.login;

import android.app.Application;
import android.content.Context;

import com.lantenex.android.britishgas.service.ContactUpdateService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.ErrorReportServiceImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;

import java.util.concurrent.Callable;

/**
 * @Sourcefile ErrorReportingCallable.java
 *
 * Error report service calls implementation.
 */
public final class ErrorReportingCallable implements Callable<Object> {

    private ContactUpdateService errorReportService;

    private Context context;

    private String errorCode;

    private String errorDetail;

    /**
     * @param application
     *        Application context.
     * @param errorCode
     *        errorCode
     * @param errorDetail
     *        errorDetail
     */
    public ErrorReportingCallable(final Application application, final String errorCode, final String errorDetail) {
        this.errorReportService = new ErrorReportServiceImpl(application);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
        this.context = application;
    }

    /**
     * Call method implementation.
     *
     * @see java.util.concurrent.Callable#call()
     */
    public Void call() throws Exception {
        try {
            // If decryption throws, the deletes below are skipped and both files remain.
            String errorMessage = CommonUtils.decryptFromFile(context, "LoginExceptionFile",
                    "LoginExceptionPasskeyFile");
            TestLog.debug("ErrorReportingCallable", " Error Message: " + errorMessage);
            // Deleting both files before sending means the stored message is consumed even when
            // sendErrorReport then fails.
            CommonUtils.deleteStoredFile(context, "LoginExceptionFile");
            CommonUtils.deleteStoredFile(context, "LoginExceptionPasskeyFile");

            // The code and detail come from the constructor; only the message is read from
            // storage.
            errorReportService.sendErrorReport(errorCode, errorMessage, errorDetail);
        } catch (ServiceException exp) {
            TestLog.error("ErrorReportingCallable", "Send Error Report FAILED: " + exp.getMessage(), exp);
        } catch (InterruptedException exp) {
            // Treated like any other failure: logged, then call() returns null normally.
            TestLog.error("ErrorReportingCallable", "INTERRUPTED EXCEPTION: assume Cancelled.", exp);
        } catch (Exception e) {
            TestLog.error("ErrorReportingCallable", "Send Error Report EXCEPTION!: " + e.getMessage(), e);
        }
        return null;
    }

}
