/*
 * Fetches a push token for the stored googleProjectNumber on the IntentService worker thread. It
 * stores the token through RegistrationState, then announces it with a local broadcast whose
 * registrationKey extra holds the token.
 */
package com.galbevel.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.galbevel.common.PreferenceStore;
import com.galbevel.log.DebugLog;
import com.galbevel.push.RegistrationState;

public class RegistrationIntentService extends IntentService {
	public RegistrationIntentService() {
		super("RegIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try {
			String projectNumber = PreferenceStore.getInstance(this)
					.getString("googleProjectNumber");
			InstanceID instanceID = InstanceID.getInstance(this);
			String token = instanceID.getToken(projectNumber, "GCM");

			RegistrationState.storeToken(this, token);
			// The registering flag is also cleared in the catch block, so success and failure both
			// leave it false.
			RegistrationState.setRegistering(this, false);

			Intent inte = new Intent();
			inte.setAction("com.imi.push.registered");
			inte.putExtra("registrationKey", token);

			// Only receivers registered with LocalBroadcastManager in this process get this
			// broadcast.
			LocalBroadcastManager.getInstance(this).sendBroadcast(inte);

		} catch (Exception e) {
			// If an exception happens while fetching the new token or updating
			// our registration data
			RegistrationState.setRegistering(this, false);
			DebugLog.logException(e);
		}
	}

}
