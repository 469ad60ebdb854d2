/*
 * Bound service that creates a prepay vend. onCreate builds one VendCreationBinder that onBind
 * returns to every client. createPrepayVend derives a reference id from the account and logs it.
 * It then hands the parameter map plus that id to a PrepayVendCreationServiceImpl built from the
 * application and returns that service's result.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.PrepayVendCreationService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.PrepayVendCreationServiceImpl;
import com.lantenex.android.britishgas.svc.PrepayVendCreationSvc;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.HashMap;

public class PrepayVendCreationSvcImpl extends Service
{
	private IBinder binder;

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.binder = new VendCreationBinder();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public final class VendCreationBinder extends Binder implements PrepayVendCreationSvc
	{
		private PrepayVendCreationService service = new PrepayVendCreationServiceImpl(PrepayVendCreationSvcImpl.this.getApplication());

		@Override
		public final PrepayVendCreationDetails createPrepayVend(String account, HashMap<String, String> params)
				throws ServiceException, InterruptedException
		{

			// The id is "prepay_vend-" followed by the account; for example, account 700123 gives
			// "prepay_vend-700123", and a null account gives "prepay_vend-null".
			StringBuffer refIDBuffer = new StringBuffer();
			refIDBuffer.append("prepay_vend");
			refIDBuffer.append("-");
			refIDBuffer.append(account);

			String internalRefId = refIDBuffer.toString();
			TestLog.debug("PrepayVendCreationSvcImpl", "Created Test Key: "+internalRefId);

			// The account is not passed on by itself; it reaches the delegate only inside the id.
			return service.createPrepayVend(params, internalRefId);
		}
	}
}
