/*
 * Refreshes the open appointments of one account and records the OpenAppointments service status
 * as LOADING, then SUCCESS or FAIL. Every Exception raised inside call() is caught and recorded as
 * FAIL with its message, so call() returns null instead of passing the exception on, despite its
 * throws clause.
 */
package com.lantenex.android.britishgas.svc.login;

import android.app.Application;
import android.content.Context;

import com.lantenex.android.britishgas.Service.Name;
import com.lantenex.android.britishgas.Service.Status;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.ArrayNotificationService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.AccountSummaryServiceDBImpl;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Callable;

public final class UpdateAppointmentCallable implements Callable<Object> {

	private static final String TAG = "UpdateAppointmentCallable";

	private ArrayNotificationService accountSummaryService;

	private Context context;

	private String accountId;

	public UpdateAppointmentCallable(Application app, String accId) {

		accountId = accId;
		accountSummaryService = new AccountSummaryServiceDBImpl(app);
		context = app;
	}

	@Override
	public Void call() throws Exception {

		try {

			AccountHelper.recordServiceStatus(context, Name.OpenAppointments, Status.LOADING);

			// The task key joins a fixed prefix and the account id with a dash; for example, the
			// id "42" gives "upate_appointment-42".
			final String taskKey = "upate_appointment" + "-" + accountId;
			// fetchOpenAppointments takes an array, so the single id is wrapped in a one-element
			// array.
			String[] accIdArray = new String[] { accountId };

			TestLog.debug(TAG, "Refreshing Appointments Only");

			accountSummaryService.fetchOpenAppointments(accIdArray, taskKey);

			AccountHelper.recordServiceStatus(context, Name.OpenAppointments, Status.SUCCESS);

		} catch (ServiceException eS) {
			String message = eS.getMessage();
			TestLog.error(TAG, "ACCOUNT SUMMARY FETCH FAILED: " + message, eS); //$NON-NLS-1$
			AccountHelper.recordServiceStatusWithMessage(context, Name.OpenAppointments, Status.FAIL, message);

		} catch (InterruptedException eI) {
			// An interrupt is recorded as a failure and not rethrown, so the cancellation shows up
			// only through the FAIL status.
			TestLog.error(TAG, Thread.currentThread().getName() + "INTERRUPTED EXCEPTION: assume Cancelled.", eI); //$NON-NLS-1$
			AccountHelper.recordServiceStatusWithMessage(context, Name.OpenAppointments, Status.FAIL, eI.getMessage());

		} catch (Exception eE) {
			String message = eE.getMessage();
			TestLog.error(TAG, Thread.currentThread().getName() + "ACCOUNT SUMMARY FETCH EXCEPTION!: " + message, eE); //$NON-NLS-1$
			AccountHelper.recordServiceStatusWithMessage(context, Name.OpenAppointments, Status.FAIL, message);

		}

		return null;

	}
}
