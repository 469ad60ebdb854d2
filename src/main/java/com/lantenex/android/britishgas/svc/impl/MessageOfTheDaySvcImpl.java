/*
 * Starts a message-of-the-day fetch on the shared ServiceFuturesManager, skipping the request when
 * an earlier fetch is still pending. The tag MessageOfTheDaySvcImpl links the two steps:
 * onHandleIntent looks up the future stored under that tag and, if none is pending, submits a new
 * callable under the same tag.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.IntentService;
import android.content.Intent;

import com.lantenex.android.britishgas.svc.DateWindows;
import com.lantenex.android.britishgas.svc.login.MessageOfTheDayCallable;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Future;

/**
 * MessageOfTheDaySvc - Queues a background task that acquires the message of
 * the day, unless one is already running.
 */
public class MessageOfTheDaySvcImpl extends IntentService implements DateWindows {
    private ServiceFuturesManager taskManager = null;

    /**
     * Default constructor, sets name up
     */
    public MessageOfTheDaySvcImpl() {
        super("MessageOfTheDaySvc");
        this.taskManager = ServiceFuturesManager.getInstance();
    }

    /**
     * Main service entrance
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null future means no task is recorded under this tag. A done one, whether finished,
        // failed or cancelled, does not block a new submit.
        Future<Object> task = taskManager.getFuture("MessageOfTheDaySvcImpl");

        if ((task != null) && (!task.isDone())) {
            TestLog.warning("MessageOfTheDaySvc",
                    "Background Task is still running, not queueing new one");
            return;
        }
        MessageOfTheDayCallable messageofthedayCallable = new
                MessageOfTheDayCallable(getApplication());
        taskManager.submit(messageofthedayCallable, "MessageOfTheDaySvcImpl");
    }
}
