/*
 * Bound service that groups the prepay top-up calls: fetching a card details session, submitting a
 * top-up, starting a card top-up, and looking up a vend and its receipt. onCreate builds one
 * TopupBinder, and onBind returns it to all clients. Each binder method is a single forward to one
 * shared PrepayTopupServiceImpl. Several delegate methods carry different names from the binder's,
 * so that mapping matters when tracing a call.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpResponseDto;
import com.lantenex.android.britishgas.prepay.topup.dto.VendResult;
import com.lantenex.android.britishgas.prepay.topup.dto.VendTransactionDetails;
import com.lantenex.android.britishgas.prepay.topup.dto.VendStatusFlags;
import com.lantenex.android.britishgas.service.PrepayTopUpService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.PrepayTopupServiceImpl;
import com.lantenex.android.britishgas.svc.TopUpSvc;

public class PrepayTopupSvcImpl extends Service
{
	private IBinder binder;

	@Override
	public void onCreate()
	{
		super.onCreate();
		binder = new TopupBinder();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public final class TopupBinder extends Binder implements TopUpSvc
	{
		/**
		 * Created with the binder and shared by all five methods below, so any state the delegate
		 * keeps is common to them.
		 */
		private PrepayTopUpService service = new PrepayTopupServiceImpl(PrepayTopupSvcImpl.this.getApplication());

		@Override
		public final GetCardDetailsSessionDto getTopUpCardDetails(final String ucrn) throws ServiceException
		{
			// The ucrn is the only argument, passed to the delegate's getCardDetailsSession.
			return service.getCardDetailsSession(ucrn);
		}

		@Override
		public final TopUpResponseDto submitTopUp(final TopUpRequestParamsDto topUpDetails,
				final CardDetailsSessionTopUp cardDetails) throws ServiceException
		{
			return service.topUp(topUpDetails, cardDetails);
		}

		@Override
		public final VendResult startCardTopUp(String action,
				CardDetailsSessionTopUp details) throws ServiceException {
			// startCardTopUp maps to getTopUpDetails, with the action string and card details
			// passed in the same order.
			return service.getTopUpDetails(action, details);
		}

		@Override
		public final VendTransactionDetails lookupTopUp(String accountNumber, String smartCardNumber)
				throws ServiceException {
			// lookupTopUp maps to getVendDetails, and requestTopUpReceipt below maps to
			// getTopUpResult. Both keep the account number before the smart card number.
			return service.getVendDetails(accountNumber, smartCardNumber);
		}

		@Override
		public final VendTransactionDetails requestTopUpReceipt(
				VendStatusFlags statusFlags, String accountNumber, String smartCardNumber)
				throws ServiceException {
			return service.getTopUpResult(statusFlags, accountNumber, smartCardNumber);
		}
	}
}
