/*
 * Bound service that fetches vend transactions for a smart card. onCreate builds one
 * VendTransactionsBinder that onBind returns to every client. Each request derives a reference id
 * from the access token and logs it. It then sends the smart card number, the token and the id to
 * a PrepayVendTransactionsServiceImpl made from the application and returns its session DTO.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.prepay.topup.dto.VendTransactionsSessionDto;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.VendTransactionsService;
import com.lantenex.android.britishgas.service.impl.PrepayVendTransactionsServiceImpl;
import com.lantenex.android.britishgas.svc.VendTransactionsSvc;
import com.lantenex.android.britishgas.testing.TestLog;

public class PrepayVendTransactionsSvcImpl extends Service
{
	private IBinder binder;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.binder = new VendTransactionsBinder();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	/**
	 * Declared private, unlike the other binders in this package, so code outside this class
	 * reaches it only through the VendTransactionsSvc interface.
	 */
	private final class VendTransactionsBinder extends Binder implements VendTransactionsSvc
	{
		/**
		 * Created once with the binder in onCreate and reused by every call.
		 */
		private VendTransactionsService service = new PrepayVendTransactionsServiceImpl(PrepayVendTransactionsSvcImpl.this.getApplication());

		@Override
		public final VendTransactionsSessionDto getVendTransactions(String smartCardNumber, String accessToken)
				throws InterruptedException, ServiceException
		{

			// The reference id is "prepay_Vend_Transactions-" plus the access token, with the mixed
			// case kept as written. Here the access token is also passed to the delegate separately.
			StringBuffer refIDBuffer = new StringBuffer();
			refIDBuffer.append("prepay_Vend_Transactions");
			refIDBuffer.append("-");
			refIDBuffer.append(accessToken);

			String internalRefId = refIDBuffer.toString();
			TestLog.debug("Prepay_Vend_Transctions", "Created Test Key: "+internalRefId);

			// The arguments go in the order smart card number, access token, then the derived id.
			return service.getVendTransactions(smartCardNumber, accessToken, internalRefId);
		}

	}
}
