/*
 * On a push token refresh, starts RegistrationIntentService so that a new token is fetched and
 * stored.
 */
package com.galbevel.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class IMIInstanceIDListenerService extends InstanceIDListenerService {

	@Override
	public final void onTokenRefresh() {
		super.onTokenRefresh();

		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);

	}

}
