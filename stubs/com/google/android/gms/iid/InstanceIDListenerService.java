/*
 * Stand-in for Google Play services instance id's
 * com.google.android.gms.iid.InstanceIDListenerService (not served by Maven Central). Only the
 * members the push SDK calls.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that is told when the app's instance id token must be fetched again.
 */
public abstract class InstanceIDListenerService extends Service {

	/**
	 * Called when the token has changed and should be fetched again.
	 */
	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
