/*
 * Bound service that makes a prepay vend payment. onCreate builds one VendMakeAPaymentBinder that
 * onBind returns to every client. makePayment derives a reference id from the account and logs it.
 * It then passes the request parameters and that id to a PrepayVendMakeAPaymentServiceImpl built
 * from the application, and ServiceException and InterruptedException propagate.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.PrepayVendMakeAPaymentService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.PrepayVendMakeAPaymentServiceImpl;
import com.lantenex.android.britishgas.svc.PrepayVendMakeAPaymentSvc;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.HashMap;

public class PrepayVendMakeAPaymentSvcImpl extends Service
{
	private IBinder binder;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.binder = new VendMakeAPaymentBinder();

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public final class VendMakeAPaymentBinder extends Binder implements PrepayVendMakeAPaymentSvc
	{
		private PrepayVendMakeAPaymentService service = new PrepayVendMakeAPaymentServiceImpl(PrepayVendMakeAPaymentSvcImpl.this.getApplication());

		@Override
		public final PrepayVendMakeAPaymentDetails makePayment(String account, HashMap<String, String> requestParams)
				throws ServiceException, InterruptedException
		{

			// The id is "prepay_vend_make_a_payment-" plus the account; for example, account
			// 700123 gives "prepay_vend_make_a_payment-700123".
			StringBuffer refIDBuffer = new StringBuffer();
			refIDBuffer.append("prepay_vend_make_a_payment");
			refIDBuffer.append("-");
			refIDBuffer.append(account);

			String internalRefId = refIDBuffer.toString();
			TestLog.debug("PrepayVendMakeAPaymentSvcImpl", "Created Test Key: "+internalRefId);

			// Only requestParams and the derived id reach the delegate; the account itself appears
			// only inside the id.
			return service.makePrepayVendPayment(requestParams, internalRefId);
		}
	}
}
