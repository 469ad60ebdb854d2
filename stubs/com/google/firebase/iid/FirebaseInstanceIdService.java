/*
 * Stand-in for Firebase instance id's com.google.firebase.iid.FirebaseInstanceIdService (not
 * served by Maven Central). Only the members the chat SDK calls.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that is told when the push token changes. Nothing refreshes tokens here, so subclasses
 * only run when a caller invokes {@link #onTokenRefresh} itself.
 */
public class FirebaseInstanceIdService extends Service {

	/**
	 * Called after the push token has changed.
	 */
	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
