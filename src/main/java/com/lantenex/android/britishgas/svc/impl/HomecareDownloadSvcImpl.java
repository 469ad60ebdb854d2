/*
 * Bound service whose binder downloads one homecare document as a PdfWrapper. onCreate builds the
 * single binder that onBind returns. Each downloadDocument call creates its own
 * HomecareDownloadServiceImpl with the application, passes the account, document id and query type
 * through, writes a debug log line and returns the result.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.HomecareDownloadServiceImpl;
import com.lantenex.android.britishgas.svc.HomecareDownloadSvc;
import com.lantenex.android.britishgas.testing.TestLog;

/**
 * 
 * The service implementation class. Downloads a homecare document.
 * 
 */
public class HomecareDownloadSvcImpl extends Service {
	private IBinder binder;

	public HomecareDownloadSvcImpl() {
		super();

	}

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new HomecareDownloadBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Implementation class for the binder.
	 * 
	 */
	public final class HomecareDownloadBinder extends Binder implements HomecareDownloadSvc {

		public HomecareDownloadBinder() {
			super();
		}

		/**
		 * Call to implemented function.
		 * @param account
		 * @param documentId
		 * @param queryType
		 * @return        PdfWrapper
		 * @throws        ServiceException
		 */
		@Override
		public final PdfWrapper downloadDocument(
				final String account, final String documentId, final String queryType )
				throws ServiceException {

			// Created per call, so the binder itself keeps no state between downloads.
			final HomecareDownloadServiceImpl homecareDownloadImpl = new HomecareDownloadServiceImpl(
					getApplication());

			final PdfWrapper reports = homecareDownloadImpl.downloadDocument(
					account, documentId, queryType);
			
			// Reached only when the download returns normally. A ServiceException skips this log
			// and propagates to the caller.
			TestLog.debug("HomecareDownloadSvcImpl","Server session problem workaround");
			
			return reports;

		}
	}

}
