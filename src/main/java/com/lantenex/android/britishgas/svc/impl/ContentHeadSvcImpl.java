/*
 * Starts one ContentHeadCallable in the shared ServiceFuturesManager for every intent, under the
 * fixed key "ContentHeadSvc", unless the future stored under that key is still running. The intent
 * is never read, so even a null intent runs the check and a possible submit.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.IntentService;
import android.content.Intent;

import com.lantenex.android.britishgas.svc.login.ContentHeadCallable;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Future;

public class ContentHeadSvcImpl extends IntentService {
	@SuppressWarnings("unchecked")
	private ServiceFuturesManager taskQueue = ServiceFuturesManager
			.getInstance();

	public ContentHeadSvcImpl() {
		super("ContentHeadSvcImpl");
	}

	protected void onHandleIntent(Intent intent) {

		Future future = taskQueue.getFuture("ContentHeadSvc");
		if (future == null || future.isDone()) {
			ContentHeadCallable callable = new ContentHeadCallable(
					getApplication());
			taskQueue.submit(callable, "ContentHeadSvc");
		} else {
			TestLog
					.warning("ContentHeadSvcImpl",
							"Background Content Task is still running, not queueing new one");
		}
	}
}
