/*
 * Checks whether content needs updating and, if so, hands the work to a separate Android service;
 * otherwise it marks the Content status as successful. No status is written here on the path that
 * starts the service. Any exception during the check or the start is logged and recorded as FAIL
 * with a fixed message, and call() returns null.
 */
package com.lantenex.android.britishgas.svc.login;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.Service.Status;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.ConnectionCheck;
import com.lantenex.android.britishgas.service.impl.ContentHeadServiceImpl;
import com.lantenex.android.britishgas.svc.impl.ContentSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Callable;

/**
 * @Sourcefile ContentHeadCallable.java
 * 
 * @Description Callable for Content Head Service
 *
 */
public final class ContentHeadCallable implements Callable<Object> {

    private Application application;


    /**
     * @param application
     *        Application context.
     */
    public ContentHeadCallable(final Application application) {
        this.application = application;
    }

    /**
     * Call method implementation.
     * 
     * @see java.util.concurrent.Callable#call()
     */
    @Override
    public Object call() throws Exception {
        // Created before the try, so a failure constructing it escapes call() without a status
        // write.
        ConnectionCheck contentSvcHandle = new ContentHeadServiceImpl(application);
        try {
            if (contentSvcHandle.needsContentUpdate()) {
                Context context = application;
                // An explicit intent names the target component class, and the action string is
                // also set on it.
                Intent intent = new Intent(context, ContentSvcImpl.class);
                intent.setAction("com.lantenex.android.britishgas.svc.ContentSvc");
                // startService returns without waiting for the content work to finish.
                context.startService(intent);
            } else {
                // Empty message with SUCCESS, the same form ContentServiceCallable writes for this
                // status.
                AccountHelper.recordServiceStatusWithMessage(application, Service.Name.Content, Status.SUCCESS, "");
            }
        } catch (Exception exp) {
            TestLog.error("ContentHeadSvcCallable", "Content Head Service failed", exp);
            AccountHelper.recordServiceStatusWithMessage(application, Service.Name.Content, Status.FAIL,
                    "Content Head Service failed");
        }
        return null;
    }
}
