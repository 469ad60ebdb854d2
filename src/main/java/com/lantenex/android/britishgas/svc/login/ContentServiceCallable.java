/*
 * Loads content through the content service and records the Content status as SUCCESS, or FAIL
 * with a fixed message when any exception occurs. The service handle is created before the try, so
 * only its construction can throw out of call(); everything after it is caught and logged.
 */
package com.lantenex.android.britishgas.svc.login;

import android.app.Application;

import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.Service.Status;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.ContextInitializer;
import com.lantenex.android.britishgas.service.impl.ContentServiceImpl;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Callable;

/**
 * @Sourcefile ContentServiceCallable.java
 * 
 * @Description A Callable for Content Service
 *
 */
public final class ContentServiceCallable implements Callable<Object> {

    private Application application;

    /**
     * @param application
     *        - The application class.
     */
    public ContentServiceCallable(final Application application) {
        this.application = application;
    }

    /**
     * Call method implementation.
     * 
     * @see java.util.concurrent.Callable#call()
     */
    @Override
    public Object call() throws Exception {
        ContextInitializer contentSvcHandle = new ContentServiceImpl(application);
        try {
            // SUCCESS on the next line is reached only if this returns without throwing.
            contentSvcHandle.loadContent(application);
            AccountHelper.recordServiceStatusWithMessage(application, Service.Name.Content, Status.SUCCESS, "");
        } catch (Exception exp) {
            TestLog.error("ContentSvcCallable", "Content Service failed", exp);
            // The fixed text replaces the exception's message, which appears only in the log.
            AccountHelper.recordServiceStatusWithMessage(application, Service.Name.Content, Status.FAIL,
                    "Content Service failed");
        }
        return null;
    }
}
