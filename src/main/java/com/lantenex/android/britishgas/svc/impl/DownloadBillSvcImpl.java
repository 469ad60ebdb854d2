/*
 * Lets bound clients download a bill as a PdfWrapper for an account number and message id. The
 * binder keeps no service object. Each downloadBill call builds a fresh DownloadBillServiceImpl on
 * the application, so nothing is shared between calls at this level. The result, or a
 * ServiceException, goes straight back to the caller.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.DownloadBillServiceImpl;
import com.lantenex.android.britishgas.svc.DownloadBillSvc;
import com.lantenex.android.britishgas.testing.TestLog;

public class DownloadBillSvcImpl extends Service {
	private IBinder binder;

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new DownloadBillBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public final class DownloadBillBinder extends Binder implements DownloadBillSvc {

		public PdfWrapper downloadBill(String accountNumber, String messageId) throws ServiceException {
		    Application app = getApplication();
		    
			PdfWrapper responseObj = new DownloadBillServiceImpl(app).downloadBill(accountNumber, messageId);
			
			TestLog.debug("DownloadBillSvcImpl", "Server session problem workaround");
			
			return responseObj;
		}
	}
}
