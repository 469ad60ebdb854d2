/*
 * Queues one ContentServiceCallable per intent under the fixed key "ContentSvc" in the shared
 * ServiceFuturesManager, ignoring the intent's contents. If the stored future is still running,
 * the intent only logs a warning. This means at most one content task submitted here is active at
 * a time.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.IntentService;
import android.content.Intent;

import com.lantenex.android.britishgas.svc.login.ContentServiceCallable;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Future;

public class ContentSvcImpl extends IntentService {
	@SuppressWarnings("unchecked")
	private ServiceFuturesManager taskQueue = ServiceFuturesManager
			.getInstance();

	public ContentSvcImpl() {
		super("ContentSvcImpl");
	}

	protected void onHandleIntent(Intent intent) {

		// The lookup must use the same string as the submit below, or the running check would
		// never find the earlier task.
		Future future = taskQueue.getFuture("ContentSvc");
		if (future == null || future.isDone()) {
			// Only run if the future is null or is complete
			// else don't run
			ContentServiceCallable callable = new ContentServiceCallable(
					getApplication());
			taskQueue.submit(callable, "ContentSvc");
		} else {
			TestLog.warning("ContentSvcImpl",
					"Background Content Task is still running, not queueing new one");
		}
	}
}
