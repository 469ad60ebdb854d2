/*
 * Bound Android service that exposes card-token top-up calls to callers in the same process.
 * onCreate builds one CardTokenBinder, and onBind hands that same instance to every client, which
 * can use it as a CardDetailsSvc. Each binder method makes a single call to a
 * PrepayCardTokenServiceImpl created from the application and returns its result, with
 * ServiceException passed straight through.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.dto.VendResult;
import com.lantenex.android.britishgas.service.CardDetailsService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.PrepayCardTokenServiceImpl;
import com.lantenex.android.britishgas.svc.CardDetailsSvc;

public class PrepayCardTokenSvcImpl extends Service
{
	private IBinder binder;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created once per service instance, so every client bound to this service shares the
		// binder and its delegate.
		this.binder = new CardTokenBinder();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public final class CardTokenBinder extends Binder implements CardDetailsSvc
	{
		/**
		 * Built when the binder is constructed in onCreate, and reused for every call from every
		 * client.
		 */
		private CardDetailsService service = new PrepayCardTokenServiceImpl(PrepayCardTokenSvcImpl.this.getApplication());

		@Override
		public final GetCardDetailsSessionDto getCardDetailsSession(String accessToken) throws ServiceException
		{

			return service.getCardDetailsSession(accessToken);

		}

		@Override
		public final VendResult submitCardTopUp(CardDetailsSessionTopUp cardDetails, String accessToken)
				throws ServiceException
		{
			// The binder's submitCardTopUp maps to topUpCard on the delegate, with card details
			// before the access token as given.
			return service.topUpCard(cardDetails, accessToken);
		}
	}
}
