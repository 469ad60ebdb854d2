/*
 * Fills the form parameters for a web call message: the engagement id, message text and type, the
 * web call action, and a fixed sequence number of -1.
 */
package com.ixnotec.chat;

import com.ixnotec.chat.request.MessageRequest;

import java.util.Map;

public final class WebCallRequest extends MessageRequest {

	private String webCallAction;

	@Override
	protected final void fillFormParams(Map<String, String> params) {
		params.put("engagementID", NuanMessaging.getInstance().getEngagementId());
		params.put("messageText", messageText);

		params.put("messageType", messageType);
		params.put("chat.webCall.action", webCallAction);
		params.put("sequenceNumber", "-1");
	}

}
