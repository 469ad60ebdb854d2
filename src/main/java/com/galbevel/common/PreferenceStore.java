/*
 * A singleton string store over the app's private shared-preferences file "APNP", bound to the
 * first context given to getInstance.
 */
package com.galbevel.common;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {

	private SharedPreferences prefs = null;
	private Context context = null;

	private PreferenceStore(final Context context) {

		this.context = context;
		if (prefs == null) {
			prefs = this.context.getSharedPreferences("APNP",
					Context.MODE_PRIVATE);
		}
	}

	static PreferenceStore instance;

	public static PreferenceStore getInstance(Context context) {
		if (null == instance) {
			instance = new PreferenceStore(context);
		}
		return instance;
	}

	public final void putString(String key, String val) {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(key, val);
		// commit writes synchronously before returning.
		prefsEditor.commit();
	}

	public final String getString(String key) {
		// Missing keys read as an empty string.
		return prefs.getString(key, "");
	}
}
