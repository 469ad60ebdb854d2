/*
 * Gives bound clients two ways to send a contact query. Both are forwarded to one
 * ContactUsServiceImpl, held by a binder that onCreate builds and onBind hands to every client.
 * Each call also passes a key made by buildKey with ".json" appended. The id in that key is a
 * fixed word per method and is never taken from the caller's data.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.MeterReadingService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.ContactUsServiceImpl;
import com.lantenex.android.britishgas.svc.LookupSvc;

public class ContactUsSvcImpl extends Service {
	private IBinder binder;

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new ContactUsBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * For example, buildKey("OAM") gives "contact_us-OAM". A null id appends the text "null".
	 */
	public static String buildKey(String id) {
		StringBuffer key = new StringBuffer();
		key.append("contact_us").append("-").append(id);
		return key.toString();
	}

	public final class ContactUsBinder extends Binder implements LookupSvc {

		/**
		 * Created once per binder and used by both submit methods.
		 */
		private MeterReadingService contactUsService;

		public ContactUsBinder() {
			contactUsService = new ContactUsServiceImpl(getApplication());
		}

		public MeterReadingService.ServiceResult submitQueryById(int accountId, String text)
				throws ServiceException {
			// The key is "contact_us-OAM.json" whatever the account id or query text.
			String key = buildKey("OAM") + ".json";
			return contactUsService.submitQueryById(accountId,
					text, key);
		}

		public MeterReadingService.ServiceResult submitContactUs(String firstName, String lastName,
				String emailAddress, String phoneNumber,
				String accountNumber, String query)
				throws ServiceException {
			// The key is always "contact_us-anonymous.json". The caller's names, contact details,
			// account number and query go to the service unchanged.
			String key = buildKey("anonymous") + ".json";
			return contactUsService.submitContactUs(firstName, lastName,
					emailAddress, phoneNumber, accountNumber,
					query, key);
		}

	}
}
