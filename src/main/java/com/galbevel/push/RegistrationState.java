package com.galbevel.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps this device's push registration: the token fetched by RegistrationIntentService, whether
 * a fetch is in progress ("status", which PushRegistrar reads from the same preferences) and
 * whether the push server accepted the registration.
 */
public final class RegistrationState {

	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_STATUS = "status";
	private static final String KEY_REGISTERED = "registered";

	private RegistrationState() {
	}

	/**
	 * The stored token, or an empty string when none has been stored.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/**
	 * Records that a token fetch has started.
	 */
	public static void markRegistering(Context context) {
		setRegistering(context, true);
	}

	public static void setRegistering(Context context, boolean registering) {
		prefs(context).edit().putBoolean(KEY_STATUS, registering).commit();
	}

	public static void storeToken(Context context, String token) {
		prefs(context).edit().putString(KEY_REG_ID, token).commit();
	}

	/**
	 * Records whether the push server accepted this device's registration.
	 */
	public static void setRegistered(Context context, boolean registered) {
		prefs(context).edit().putBoolean(KEY_REGISTERED, registered).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
