package com.lantenex.android.britishgas.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the app's named private SharedPreferences files (e.g. the sign-in token store named
 * by R.string.uaa_token).
 */
public final class PreferencesHelper {

    private static final PreferencesHelper INSTANCE = new PreferencesHelper();

    private PreferencesHelper() {
    }

    public static PreferencesHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The private preferences file with this name.
     */
    public static SharedPreferences getPreferences(final Context context, final String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The int stored under the key in the named file, or 0.
     */
    public int getInt(final Context context, final String name, final String key) {
        return getPreferences(context, name).getInt(key, 0);
    }

    /**
     * Stores the int under the key in the named file.
     */
    public void putInt(final Context context, final String name, final String key, final int value) {
        getPreferences(context, name).edit().putInt(key, value).apply();
    }
}
