/*
 * Bound service that checks smart meter booking eligibility. onCreate builds one
 * SmartMeterBookingBinder that onBind returns to every client. checkEligibility derives a
 * reference id from the account number and logs it. It then passes the access token, account
 * number, contract account id and that id to a SmartMeterBookingServiceImpl made from the
 * application, and returns that service's result.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.SmartMeterBookingService;
import com.lantenex.android.britishgas.service.impl.SmartMeterBookingServiceImpl;
import com.lantenex.android.britishgas.svc.SmartMeterBookingSvc;
import com.lantenex.android.britishgas.testing.TestLog;

public class SmartMeterBookingSvcImpl extends Service
{
	private IBinder binder;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.binder = new SmartMeterBookingBinder();
	}

	@Override
	public IBinder onBind(Intent intent)
	{

		return binder;
	}

	public final class SmartMeterBookingBinder extends Binder implements SmartMeterBookingSvc
	{
		/**
		 * Created once with the binder in onCreate and shared by every eligibility check made
		 * through this service.
		 */
		private SmartMeterBookingService service = new SmartMeterBookingServiceImpl(SmartMeterBookingSvcImpl.this.getApplication());

		@Override
		public final SMBEligibility checkEligibility(String accessToken, String accountNumber, String contractAccountId)
				throws ServiceException
		{

			// The reference id is "smb_get-" plus the account number. For example, account 850012
			// gives "smb_get-850012". All three arguments go to the delegate unchanged.
			StringBuffer refIDBuffer = new StringBuffer();
			refIDBuffer.append("smb_get");
			refIDBuffer.append("-");
			refIDBuffer.append(accountNumber);

			String internalRefId = refIDBuffer.toString();
			TestLog.debug("SmartMeterBookingSvcImpl", "Created Test Key: "+internalRefId);

			// Only ServiceException is declared, so the delegate's checkEligibility cannot throw
			// InterruptedException, unlike the delegates that take ids in the sibling binders.
			return service.checkEligibility(accessToken, accountNumber, contractAccountId, internalRefId);
		}

	}
}
