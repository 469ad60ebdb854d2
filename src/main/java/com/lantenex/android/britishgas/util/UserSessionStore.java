/*
 * Keeps session strings, namely an access token, its secret, a profile image URL and a screen
 * name, each under its own key in the private "MyPREFERENCES" shared preferences file. Each method
 * reopens the preferences from the passed Context, so the fields only keep the last instances used
 * and calls need no set order.
 */
package com.lantenex.android.britishgas.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class UserSessionStore {
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

	
	/* Access Token */
	public void setAccessToken(final String token, final Context context) {
		preferences = context.getSharedPreferences("MyPREFERENCES",
                Context.MODE_PRIVATE);
		editor = preferences.edit();
        editor.putString("accestoken", token);
        // commit writes to storage before returning, unlike apply.
        editor.commit();
	}
	
	public String getAccessToken(final Context context) {
		preferences = context.getSharedPreferences("MyPREFERENCES",
                Context.MODE_PRIVATE);
		// Getters return an empty string, not null, when the key has not been set.
		return preferences.getString("accestoken", "");
	}	
	
	/* Access Token Secret*/
	public void setAccessTokenSecret(final String  secret, final Context context) {
		preferences = context.getSharedPreferences("MyPREFERENCES",
                Context.MODE_PRIVATE);
		editor = preferences.edit();
        editor.putString("accesstoken_secret", secret);
        editor.commit();
	}
	
	public String getAccessTokenSecret(final Context context) {
		preferences = context.getSharedPreferences("MyPREFERENCES",
                Context.MODE_PRIVATE);
		return preferences.getString("accesstoken_secret", "");
	}
	
	/* PROFILE IMAGE URL */
	public void setProfileImageUrl(final String  image_url, final Context context) {
		preferences = context.getSharedPreferences("MyPREFERENCES",
                Context.MODE_PRIVATE);
		editor = preferences.edit();
        editor.putString("profileImageURL", image_url);
        editor.commit();
	}	
	
	
	/* Screen Name */
	public void setScreenName(final String screenName, final Context context) {
		preferences = context.getSharedPreferences("MyPREFERENCES",
                Context.MODE_PRIVATE);
		editor = preferences.edit();
        // This "screenName" key lives in a different file from the one ScreenNameStore uses, so
        // the two stores hold separate values.
        editor.putString("screenName", screenName);
        editor.commit();
	}
	
	public String getScreenName(final Context context) {
		preferences = context.getSharedPreferences("MyPREFERENCES",
                Context.MODE_PRIVATE);
		return preferences.getString("screenName", "");
	}
	

}
