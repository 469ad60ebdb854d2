/*
 * Stand-in for Firebase messaging's com.google.firebase.messaging.FirebaseMessagingService (not
 * served by Maven Central). Only the members the chat SDK calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that is told of each push message for the app. Nothing delivers messages here, so
 * subclasses only run when a caller invokes {@link #onMessageReceived} itself.
 */
public class FirebaseMessagingService extends Service {

	/**
	 * Called with one push message.
	 *
	 * @param remoteMessage the message
	 */
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
