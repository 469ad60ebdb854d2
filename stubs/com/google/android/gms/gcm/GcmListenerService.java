/*
 * Stand-in for Google Play services GCM's com.google.android.gms.gcm.GcmListenerService (not
 * served by Maven Central). Only the members the push SDK calls.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Service that is told of each push message for the app. Nothing delivers messages here, so
 * subclasses only run when a caller invokes {@link #onMessageReceived} itself.
 */
public abstract class GcmListenerService extends Service {

	/**
	 * Called with the sender id and the message data of one push message.
	 *
	 * @param from the sender (project number) the message came from
	 * @param data the message's key/value data
	 */
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
