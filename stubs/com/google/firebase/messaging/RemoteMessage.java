/*
 * Stand-in for Firebase messaging's com.google.firebase.messaging.RemoteMessage (not served by
 * Maven Central). Only the members the chat SDK calls.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * One push message: its key/value data.
 */
public class RemoteMessage {

	private final Map<String, String> data;

	/**
	 * @param data the message's key/value data
	 */
	public RemoteMessage(Map<String, String> data) {
		this.data = new HashMap<String, String>(data);
	}

	/**
	 * @return the message's key/value data
	 */
	public Map<String, String> getData() {
		return data;
	}
}
