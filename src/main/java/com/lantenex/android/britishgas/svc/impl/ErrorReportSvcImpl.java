/*
 * Turns each incoming intent into an error-reporting task and hands it to the shared
 * ServiceFuturesManager. IntentService runs onHandleIntent on its worker thread; the intent
 * supplies a token and a journey name, and the task is built with the application.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.IntentService;
import android.content.Intent;

import com.lantenex.android.britishgas.svc.login.ErrorReportingCallable;
import com.lantenex.android.britishgas.testing.TestLog;

/**
 * ErrorReportSvcImpl - Queues a background task that sends an error report.
 */
public class ErrorReportSvcImpl extends IntentService {
    private ServiceFuturesManager taskManager = null;

    /**
     * Default Constructor
     */
    public ErrorReportSvcImpl() {
        super(null);
        taskManager = ServiceFuturesManager.getInstance();
    }

    /**
     * Constructor with the worker thread name
     */
    public ErrorReportSvcImpl(final String name) {
        super(name);
        taskManager = ServiceFuturesManager.getInstance();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        TestLog.debug("ErrorReportSvc", " Error report svc impl ");
        // The token is read from the extra named username. A missing extra leaves it null, and the
        // task is still built.
        String uaaToken = intent.getStringExtra("username");
        String journeyName = intent.getStringExtra("journeyNameParam");
        ErrorReportingCallable errorReportingCallable = new ErrorReportingCallable(getApplication(), uaaToken, journeyName);
        // Submitted with a null tag and with no check for a task already running, so every intent
        // submits a new task.
        taskManager.submit(errorReportingCallable, null);

    }


}
