package com.lantenex.android.britishgas.svc.impl;

import android.app.IntentService;
import android.content.Intent;

import com.lantenex.android.britishgas.svc.login.UpdateAppointmentCallable;

/**
 * Intent service that submits an appointment update task for the account
 * number passed in the intent.
 */
public class UpdateAppointmentSvcImpl extends IntentService
{
	private ServiceFuturesManager manager;

	/**
	 * Constructor that creates an IntentService that has the name
	 * UpdateAppointmentSvcImpl
	 */
	public UpdateAppointmentSvcImpl()
	{
		// The name labels the IntentService worker thread.
		super("UpdateAppointmentSvcImpl");
		this.manager = ServiceFuturesManager.getInstance();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents without an "accountnumber" extra are ignored.
		String account = intent.getStringExtra("accountnumber");
		if (account != null)
		{
			UpdateAppointmentCallable callable = new UpdateAppointmentCallable(this.getApplication(), account);
			// A null key means the future is not stored, so it cannot be looked up later.
			manager.submit(callable, null);
		}
	}
}
