package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.meter.MeterReadStep;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.MeterReadingServiceImpl;
import com.lantenex.android.britishgas.svc.SubmitMeterReadSvc;

import java.util.List;

/**
 * Bound service for submitting meter reads. onBind always returns the one binder built in
 * onCreate.
 */
public class SubmitMeterReadSvcImpl extends Service
{
	private IBinder binder;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.binder = new SubmitMeterReadBinder();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public final class SubmitMeterReadBinder extends Binder implements SubmitMeterReadSvc
	{
		@Override
		public final MeterReadResult submitMeterRead(String accountNumber, List<MeterReadStep> readings, boolean ignoreMew) throws ServiceException
		{

			// Unlike the other binders here, a new MeterReadingServiceImpl is built on every call,
			// so no delegate state carries over between submissions. ignoreMew is passed
			// through as given.
			MeterReadingServiceImpl service = new MeterReadingServiceImpl(SubmitMeterReadSvcImpl.this.getApplication());
			return service.submitMeterRead(accountNumber, readings, ignoreMew);
		}
	}
}
