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

		/**
		 * The key is "dd_get-" plus the account number, e.g. "dd_get-123".
		 */
		public DirectDebitDetails fetchDirectDebitDetails(String accountNumber,
				String contact) throws ServiceException {
			StringBuffer key = new StringBuffer();
			key.append("dd_get").append("-").append(
					accountNumber);
			TestLog.debug("DirectDebitSvcImpl", "Created Test Key: "
					+ key.toString());
			DirectDebitDetails result = directDebitService
					.getDirectDebitDetails(accountNumber, contact, key
							.toString());
			return result;
		}

		/**
		 * The key is "dd_manage-" plus the account number.
		 */
		public DirectDebitSummary fetchDirectDebitSummary(String accountNumber,
				int contractId, String billingId) throws ServiceException {
			StringBuffer key = new StringBuffer();
			key.append("dd_manage").append("-")
					.append(accountNumber);
			TestLog.debug("DirectDebitSvcImpl", "Created Test Key: "
					+ key.toString());
			DirectDebitSummary result = directDebitService
					.getManageDirectDebit(accountNumber, contractId, billingId,
							key.toString());
			return result;
		}

		/**
		 * The key is "dd_save-" plus the account number. The billing address id and account type
		 * are not part of it.
		 */
		public DirectDebitSummary submitDirectDebitChange(String accountNumber,
				int contractId, String billingAddressId, String accountType)
				throws ServiceException {
			StringBuffer key = new StringBuffer();
			key.append("dd_save").append("-")
					.append(accountNumber);
			TestLog.debug("DirectDebitSvcImpl", "Created Test Key: "
					+ key.toString());
			DirectDebitSummary result = directDebitService
					.getManageDirectDebitWithAccountType(accountNumber,
							contractId, billingAddressId, accountType, key
									.toString());
			return result;
		}

		/**
		 * Shares the "dd_get" prefix with fetchDirectDebitDetails but appends the billing address
		 * id instead of the account number, so the same string in both yields the same key.
		 */
		public DDCPSSummary fetchDDCPSSummary(String accountNumber,
				String billingAddressId) throws ServiceException {
			StringBuffer key = new StringBuffer();
			key.append("dd_get").append("-").append(
					billingAddressId);
			TestLog.debug("DirectDebitSvcImpl", "Created Test Key: "
					+ key.toString());
			DDCPSSummary result = directDebitService.getDirectDebitSummaries(
					accountNumber, billingAddressId, key.toString());
			return result;
		}
	}
}
