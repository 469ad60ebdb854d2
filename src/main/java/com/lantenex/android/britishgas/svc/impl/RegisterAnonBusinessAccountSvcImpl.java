package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.RequestHandlerService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.BusinessAccountRegisterServiceDBImpl;
import com.lantenex.android.britishgas.svc.AccountDetailsSvc;

/**
 * Bound service for anonymous business account registration. The binder's registerBusinessAccount
 * forwards both arguments to the service method of that name and returns its result unchanged.
 * ServiceException and InterruptedException both propagate.
 */
public class RegisterAnonBusinessAccountSvcImpl extends Service
{
	private IBinder binder;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.binder = new RegisterAnonBinder();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public final class RegisterAnonBinder extends Binder implements AccountDetailsSvc
	{
		private RequestHandlerService service = new BusinessAccountRegisterServiceDBImpl(RegisterAnonBusinessAccountSvcImpl.this.getApplication());

		@Override
		public final AccountResult registerBusinessAccount(AccountDetails details, String messageId) throws ServiceException, InterruptedException
		{
			return service.registerBusinessAccount(details, messageId);
		}
	}
}
