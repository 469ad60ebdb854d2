package com.lantenex.android.britishgas.svc.impl;

import android.app.IntentService;
import android.content.Intent;

/**
 * FlushSvc - Flushes the shared background task manager.
 */
public class FlushSvcImpl extends IntentService {
    private ServiceFuturesManager taskManager = null;


    /**
     * Default constructor, sets name of service
     */
    public FlushSvcImpl() {
        super("FlushSvcImpl");
        this.taskManager = ServiceFuturesManager.getInstance();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        taskManager.cancelAll();
    }

}
