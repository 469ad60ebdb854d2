/*
 * Bound service that obtains a user token through UAA authentication. onCreate builds one
 * OauthRefreshTokenBinder, which onBind returns. requestToken forwards the user name, password and
 * user token to getUserToken on a UaaAuthenticateServiceImpl built from the application and
 * returns the resulting string.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.UaaAuthenticateService;
import com.lantenex.android.britishgas.service.impl.UaaAuthenticateServiceImpl;
import com.lantenex.android.britishgas.svc.TokenSvc;

public class UAAOauthRefreshTokenSvcImpl extends Service
{
	private IBinder binder;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.binder = new OauthRefreshTokenBinder();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public final class OauthRefreshTokenBinder extends Binder implements TokenSvc
	{
		private UaaAuthenticateService service = new UaaAuthenticateServiceImpl(UAAOauthRefreshTokenSvcImpl.this.getApplication());

		@Override
		public final String requestToken(String uaaUserName, String uaaUserPassword, String userToken) throws InterruptedException, ServiceException
		{
			// The three arguments keep their order. InterruptedException and ServiceException from
			// the delegate reach the caller unchanged.
			return service.getUserToken(uaaUserName, uaaUserPassword, userToken);


		}
	}
}
