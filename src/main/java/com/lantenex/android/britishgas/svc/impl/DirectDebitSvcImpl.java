/*
 * Gives bound clients direct debit reads and changes through a binder that forwards each call to
 * one DirectDebitServiceImpl built on the application. Each method builds a key from a fixed
 * prefix, a hyphen and the account number, logs it, and passes it to the service with the caller's
 * arguments. No other argument enters a key. The prefixes are "dd_get" for both details and
 * summaries, "dd_manage" for the managed summary and "dd_save" for a change.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.DirectDebitService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.DirectDebitServiceImpl;
import com.lantenex.android.britishgas.svc.DirectDebitSvc;
import com.lantenex.android.britishgas.testing.TestLog;

public class DirectDebitSvcImpl extends Service {
	private IBinder binder;

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new DirectDebitBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public final class DirectDebitBinder extends Binder implements DirectDebitSvc {

		private DirectDebitService directDebitService;

		public DirectDebitBinder() {
			directDebitService = new DirectDebitServiceImpl(getApplication());
		}

		public DirectDebitDetails fetchDirectDebitDetails(String accountNumber,
				String ucrn) throws ServiceException {
			// For account "123" the key is "dd_get-123". A null account number gives
			// "dd_get-null", because StringBuffer appends null as that text.
			StringBuffer key = new StringBuffer();
			key.append("dd_get").append("-").append(
					accountNumber);
			TestLog.debug("DirectDebitSvcImpl", "Created Test Key: "
					+ key.toString());
			DirectDebitDetails result = directDebitService
					.getDirectDebitDetails(accountNumber, ucrn, key
							.toString());
			return result;
		}

		public DirectDebitSummary fetchDirectDebitSummary(String accountNumber,
				int modellingAmount, String ucrn) throws ServiceException {
			// The modelling amount is not in the key, so requests for one account with different
			// amounts all use the same "dd_manage-" key.
			StringBuffer key = new StringBuffer();
			key.append("dd_manage").append("-")
					.append(accountNumber);
			TestLog.debug("DirectDebitSvcImpl", "Created Test Key: "
					+ key.toString());
			// The service's result and any ServiceException go back to the caller unchanged.
			DirectDebitSummary result = directDebitService
					.getManageDirectDebit(accountNumber, modellingAmount, ucrn,
							key.toString());
			return result;
		}

		/**
		 * The key is "dd_save-" plus the account number. The ucrn and account type are not part of
		 * it.
		 */
		public DirectDebitSummary submitDirectDebitChange(String accountNumber,
				int modellingAmount, String ucrn, String accountType)
				throws ServiceException {
			StringBuffer key = new StringBuffer();
			key.append("dd_save").append("-")
					.append(accountNumber);
			TestLog.debug("DirectDebitSvcImpl", "Created Test Key: "
					+ key.toString());
			DirectDebitSummary result = directDebitService
					.getManageDirectDebitWithAccountType(accountNumber,
							modellingAmount, ucrn, accountType, key
									.toString());
			return result;
		}

		/**
		 * Shares the "dd_get" prefix and the appended account number with fetchDirectDebitDetails,
		 * so the same account number in both yields the same key.
		 */
		public DDCPSSummary fetchDDCPSSummary(String accessToken,
				String accountNumber) throws ServiceException {
			StringBuffer key = new StringBuffer();
			key.append("dd_get").append("-").append(
					accountNumber);
			TestLog.debug("DirectDebitSvcImpl", "Created Test Key: "
					+ key.toString());
			// The access token goes only to the service. Only the key, not the token, is logged
			// above.
			DDCPSSummary result = directDebitService.getDirectDebitSummaries(
					accessToken, accountNumber, key.toString());
			return result;
		}
	}
}
