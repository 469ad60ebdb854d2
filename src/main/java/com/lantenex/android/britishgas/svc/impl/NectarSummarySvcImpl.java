/*
 * Starts a background Nectar summary fetch for the UCRN carried by the intent, using the shared
 * ServiceFuturesManager. It first checks the future stored under the tag NectarSummarySvc. While
 * that future is still pending the request is dropped; otherwise a new callable is submitted under
 * the same tag.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.IntentService;
import android.content.Intent;

import com.lantenex.android.britishgas.svc.login.NectarSummaryCallable;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Future;

/**
 * NectarSummarySvcImpl - Queues a background task that fetches the Nectar
 * summary for the given UCRN, unless one is already running.
 */
public class NectarSummarySvcImpl extends IntentService {
    private ServiceFuturesManager taskManager = null;

    public NectarSummarySvcImpl() {
        super("NectarSummarySvcImpl");
        this.taskManager = ServiceFuturesManager.getInstance();
    }

    /**
     * Main service entrance
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A missing ucrn extra yields null, which is logged and still passed to the callable.
        String ucrn = intent.getStringExtra("ucrn");
        TestLog.debug("NectarSummarySvcImpl", " ******* UCRN from the service ******** : " + ucrn);
        Future<Object> task = taskManager.getFuture("NectarSummarySvc");

        // A null or finished future lets the new task through. Note that the tag here is
        // NectarSummarySvc, not the class name.
        if (task != null && (!task.isDone())) {
            TestLog.warning("NectarSummarySvcImpl",
                    "Background Content Task is still running, not queueing new one");
            return;
        }

        NectarSummaryCallable nectarSummaryCallable = new NectarSummaryCallable(
                getApplication(), ucrn);
        taskManager.submit(nectarSummaryCallable, "NectarSummarySvc");
    }
}
