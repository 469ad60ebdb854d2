/*
 * Bound service whose binder implements PrepayWorldpayPaymentConfirmationSvc but declares no
 * methods of its own. onCreate creates the binder once, and onBind returns it. The binder holds a
 * PrepayWorldpayPaymentConfirmationServiceImpl built from the application.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.ServiceTag;
import com.lantenex.android.britishgas.service.impl.PrepayWorldpayPaymentConfirmationServiceImpl;
import com.lantenex.android.britishgas.svc.PrepayWorldpayPaymentConfirmationSvc;

public class PrepayWorldpayPaymentConfirmationSvcImpl extends Service
{
	private IBinder binder;

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.binder = new WorldpayConfirmationBinder();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public final class WorldpayConfirmationBinder extends Binder implements PrepayWorldpayPaymentConfirmationSvc
	{
		/**
		 * Typed as ServiceTag, so only ServiceTag members can be called through this field.
		 */
		private ServiceTag service = new PrepayWorldpayPaymentConfirmationServiceImpl(PrepayWorldpayPaymentConfirmationSvcImpl.this.getApplication());

	}
}
