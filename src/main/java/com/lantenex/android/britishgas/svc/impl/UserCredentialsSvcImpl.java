/*
 * Bound service for account credential recovery: forgotten password, forgotten email and one-time
 * password requests. onCreate builds one UserCredentialsBinder, and onBind returns it to every
 * client. Each binder method forwards its arguments in order to a shared
 * UserCredentialsServiceImpl made from the application and returns that service's result. Every
 * method declares Exception as well as ServiceException, so callers must handle both.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.UserCredentialsService;
import com.lantenex.android.britishgas.service.impl.UserCredentialsServiceImpl;
import com.lantenex.android.britishgas.svc.UserCredentialsSvc;

public class UserCredentialsSvcImpl extends Service
{

	private IBinder binder;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.binder = new UserCredentialsBinder();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public final class UserCredentialsBinder extends Binder implements UserCredentialsSvc
	{

		/**
		 * Built with the binder in onCreate and shared by all three methods.
		 */
		private UserCredentialsService service = new UserCredentialsServiceImpl(UserCredentialsSvcImpl.this.getApplication());

		@Override
		public final ForgottenPasswordResult forgottenPassword(String emailAddress) throws ServiceException, Exception
		{
			return service.forgottenPassword(emailAddress);
		}

		@Override
		public final ForgottenEmailResult forgottenEmail(String accountNumber, String title, String firstName, String lastName)
				throws ServiceException, Exception
		{
			// The account number and name parts pass through unchanged, in the same order.
			return service.forgottenEmail(accountNumber, title, firstName, lastName);
		}

		@Override
		public final OneTimePasswordResult requestOneTimePassword(String emailAddress, String password)
				throws ServiceException, Exception
		{
			// requestOneTimePassword maps to getOneTimePassword on the delegate, with email before
			// password.
			return service.getOneTimePassword(emailAddress, password);
		}
	}

}
