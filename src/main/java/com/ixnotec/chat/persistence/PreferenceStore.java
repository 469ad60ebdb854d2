/*
 * Static front for one private SharedPreferences file that holds string values and an
 * incoming-sound switch, beside two values kept in static fields. Writes go through commit, which
 * saves synchronously on the calling thread.
 */
package com.ixnotec.chat.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * init must run before any get or put, because preferences is null until then.
 * initialCustomerId and settings are held only in memory.
 */
public final class PreferenceStore {
	
	private static SharedPreferences preferences;
	
	/**
	 * Calling it again only swaps in the preferences for the same file name.
	 */
	public static void init(Context context) {
		preferences = context.getSharedPreferences("com.ixnotec.nuan_chat", Context.MODE_PRIVATE);
	}
	
	public static void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
	
	public static String getString(String key) {
		// Returns null for a key never stored.
		return preferences.getString(key, null);
	}
	
	public static String getStringWithDefault(String key, String defaultVal) {
		return preferences.getString(key, defaultVal);
	}
	
	private final static String INCOMING_SOUND_PREFERENCE = "AGENT_INCOMING_MESSAGE_SOUND_PREFERENCE";

	public static boolean isIncomingSoundEnabled() {
		// Sound counts as on until it is explicitly turned off.
		return preferences.getBoolean(INCOMING_SOUND_PREFERENCE, true);
	}
	
	public static boolean setIncomingSoundEnabled(boolean on) {
		// Reports whether the commit succeeded.
		return preferences.edit().putBoolean(INCOMING_SOUND_PREFERENCE, on).commit();
	}
	
	private static String initialCustomerId;
	
	public static void setInitialCustomerId(String customerId) {
		initialCustomerId = customerId;
	}
	
	public static String getInitialCustomerId() {
		return initialCustomerId;
	}

	private static HashMap<String,String> settings;
	public static void setSettings(HashMap<String,String> settings) {
		// Keeps the caller's map itself, so the caller's later changes show up in getSettings.
		PreferenceStore.settings = settings;
	}

	public static HashMap<String, String> getSettings() {
		return settings;
	}
}
