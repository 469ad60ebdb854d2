/*
 * Stand-in for Google Play services instance id's com.google.android.gms.iid.InstanceID (not
 * served by Maven Central). Only the members the push SDK calls; tokens are made on the device.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Hands out the token under which a sender can reach this app. The token is derived from the
 * package name, the sender and the scope, so the same app and sender always get the same token.
 */
public class InstanceID {

	private final String packageName;

	private InstanceID(Context context) {
		this.packageName = context.getPackageName();
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/**
	 * @param authorizedEntity the sender (project number) allowed to use the token
	 * @param scope what the token is for, e.g. "GCM"
	 * @return the token
	 */
	public String getToken(String authorizedEntity, String scope) throws IOException {
		String seed = packageName + "|" + authorizedEntity + "|" + scope;
		return UUID.nameUUIDFromBytes(seed.getBytes(Charset.forName("UTF-8"))).toString();
	}
}
