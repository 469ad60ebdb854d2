/*
 * Bound service that fetches smart card details for an access token. onCreate builds one
 * SmartCardDetailsBinder that onBind returns to every client. For each request the binder derives
 * a reference id from the token and logs it through TestLog. It then passes the token and that id
 * to a PrepayGetSmartCardsDetailsServiceImpl made from the application, and returns that service's
 * result or exception unchanged.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.prepay.topup.dto.GetSmartCardDetailsDto;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.SmartCardService;
import com.lantenex.android.britishgas.service.impl.PrepayGetSmartCardsDetailsServiceImpl;
import com.lantenex.android.britishgas.svc.SmartCardDetailsSvc;
import com.lantenex.android.britishgas.testing.TestLog;

public class PrepayGetSmartCardsDetailsSvcImpl extends Service
{
	private IBinder binder;

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.binder = new SmartCardDetailsBinder();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public final class SmartCardDetailsBinder extends Binder implements SmartCardDetailsSvc
	{
		/**
		 * Created along with the binder in onCreate, so all requests through this service go to
		 * this one delegate.
		 */
		private SmartCardService service = new PrepayGetSmartCardsDetailsServiceImpl(PrepayGetSmartCardsDetailsSvcImpl.this.getApplication());

		@Override
		public final GetSmartCardDetailsDto getSmartCardDetails(String accessToken) throws ServiceException, InterruptedException
		{

			// The reference id is "Get Smart Card Details-" plus the access token. For example,
			// token 1234 gives "Get Smart Card Details-1234", and a null token appends "null".
			StringBuffer refIDBuffer = new StringBuffer();
			refIDBuffer.append("Get Smart Card Details");
			refIDBuffer.append("-");
			refIDBuffer.append(accessToken);

			String internalRefId = refIDBuffer.toString();
			TestLog.debug("PrepayGetSmartCardsDetailsSvcImpl", "Created Test Key: "+internalRefId);

			// The raw token and the derived id reach the delegate as separate arguments.
			// ServiceException and InterruptedException from it propagate to the caller.
			return service.getSmartCardDetails(accessToken, internalRefId);
		}
	}
}
