/*
 * Stand-in for Firebase instance id's com.google.firebase.iid.FirebaseInstanceId (not served by
 * Maven Central). Only the members the chat SDK calls.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Hands out this app install's push token. The token is made once per process.
 */
public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private final String token = UUID.randomUUID().toString();

	private FirebaseInstanceId() {
	}

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the push token of this install
	 */
	public String getToken() {
		return token;
	}
}
