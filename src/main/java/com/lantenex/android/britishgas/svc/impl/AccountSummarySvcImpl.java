/*
 * Turns each intent with a non-empty "accountNumbers" array into one AccountSummaryCallable and
 * submits it to the shared ServiceFuturesManager. It passes along the "refreshAppointments" and
 * "clear_database_uri_data" flags, each false when absent. The submit uses a null key and no
 * earlier future is checked, so nothing here stops a second summary task from being queued while
 * one runs.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.IntentService;
import android.content.Intent;

import com.lantenex.android.britishgas.svc.login.AccountSummaryCallable;

public class AccountSummarySvcImpl extends IntentService {
	@SuppressWarnings("unchecked")
	private ServiceFuturesManager taskQueue = ServiceFuturesManager
			.getInstance();

	public AccountSummarySvcImpl() {
		super("AccountSummarySvc");
	}

	protected void onHandleIntent(Intent intent) {
		String[] accountNumbers = intent
				.getStringArrayExtra("accountNumbers");
		intent.getBooleanExtra("smartCardNumbers", false);
		boolean erase = intent.getBooleanExtra(
				"clear_database_uri_data", false);
		boolean refreshAppointments = intent.getBooleanExtra(
				"refreshAppointments", false);

		if (accountNumbers != null) {

			if (accountNumbers != null && accountNumbers.length > 0) {
				AccountSummaryCallable callable = new AccountSummaryCallable(
						getApplication(),
						accountNumbers, refreshAppointments, erase);
				taskQueue.submit(callable, null);
			}
		}
	}
}
