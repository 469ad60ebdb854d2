/*
 * Lets bound clients fetch bill history through a binder that wraps one BillHistoryServiceDBImpl.
 * The binder turns every outcome into a stored GetBillHistory status for the account number.
 * onCreate builds the binder once and onBind hands that same instance to every client, so all
 * bound callers share one service object.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.ContactDetailsService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.BillHistoryServiceDBImpl;
import com.lantenex.android.britishgas.svc.EmailUpdateSvc;
import com.lantenex.android.britishgas.testing.TestLog;

public class BillHistoryBoundSvcImpl extends Service {

	private IBinder binder;

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new BillHistoryBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * fetchBillHistory never throws to its caller. Any exception, checked or not, is logged and
	 * recorded as a FAIL status, so callers learn the outcome only from the stored GetBillHistory
	 * status.
	 */
	public final class BillHistoryBinder extends Binder implements EmailUpdateSvc {

		private ContactDetailsService billHistoryService;

		public BillHistoryBinder() {
			// The constructor runs inside onCreate, so getApplication() is already set when the
			// service is built.
			billHistoryService = new BillHistoryServiceDBImpl(getApplication());
		}

		public void fetchBillHistory(String accountNumber, String messageId)
				throws InterruptedException, ServiceException {
			try {
				billHistoryService.fetchBillHistory(accountNumber, messageId);
				// This is reached only if the fetch returned normally. The status is stored with
				// "1000" here and with "-1000" in the failure path.
				AccountHelper.recordServiceStatusForAccount(getApplication(),
						com.lantenex.android.britishgas.Service.Name.GetBillHistory,
						com.lantenex.android.britishgas.Service.Status.SUCCESS,
						accountNumber, "1000");
			} catch (Exception ex) {
				TestLog.debug("BillHistoryBoundSvcImplBinder",
						"Bill History Service failed", ex);
				// If writing the SUCCESS status itself throws, control also reaches this point and
				// the same account is then recorded as FAIL.
				AccountHelper.recordServiceStatusForAccount(getApplication(),
						com.lantenex.android.britishgas.Service.Name.GetBillHistory,
						com.lantenex.android.britishgas.Service.Status.FAIL,
						accountNumber, "-1000");
			}
		}

	}
}
