/*
 * Bound service whose binder returns the homecare document list for an account. onCreate builds a
 * single binder for onBind to return. getHomecareDocs creates a fresh HomecareDocsListServiceImpl
 * on every call and returns its result unchanged, rather than keeping a service in a field.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.HomecareDocsListServiceImpl;
import com.lantenex.android.britishgas.svc.HomecareDocsListSvc;

/**
 * 
 * The service implementation class. Makes the call to get the homecare Docs
 * List.
 * 
 */
public class HomecareDocsListSvcImpl extends Service {
	private IBinder binder;

	public HomecareDocsListSvcImpl() {
		super();

	}

	@Override
	public void onCreate() {
		super.onCreate();

		binder = new HomecareDocsListBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public final class HomecareDocsListBinder extends Binder implements
			HomecareDocsListSvc {

		public HomecareDocsListBinder() {
			super();
		}

		@Override
		public final HomecareDocsList getHomecareDocs (
				final String account, final boolean isDemo, final String queryType )
				throws InterruptedException, ServiceException {

			// Because a new implementation is built per call, no state is carried between calls
			// through this binder. Its InterruptedException or ServiceException passes straight to
			// the caller.
			HomecareDocsListServiceImpl homecareDocsListImpl = new HomecareDocsListServiceImpl(
					getApplication());

			final HomecareDocsList reports = homecareDocsListImpl
					.getHomecareDocs(account, isDemo, queryType );
			return reports;

		}
	}

}
