/*
 * Keeps one screen name string under the key "screenName" in the private "MyPREFER" shared
 * preferences file. Each method reopens the preferences from the passed Context, so calls need no
 * set order.
 */
package com.lantenex.android.britishgas.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class ScreenNameStore {
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	
	/* Screen Name */
	public void setScreenName(final String screenName, final Context context) {
		preferences = context.getSharedPreferences("MyPREFER",
                Context.MODE_PRIVATE);
		editor = preferences.edit();
        editor.putString("screenName", screenName);
        editor.commit();
	}
	
	public String getScreenName(final Context context) {
		preferences = context.getSharedPreferences("MyPREFER",
                Context.MODE_PRIVATE);
		// Returns an empty string, not null, when nothing has been stored or after clearScreenName
		// removed the key.
		return preferences.getString("screenName", "");
	}
	
	/* Clear Screen Name */
	public void clearScreenName(final Context context) {
		preferences = context.getSharedPreferences("MyPREFER",
                Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.remove("screenName");
		editor.commit();
	}

}
