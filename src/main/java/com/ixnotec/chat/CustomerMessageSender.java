package com.ixnotec.chat;

import android.util.Log;

import com.android.volley.Response;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.constants.MessageTypes;
import com.ixnotec.chat.request.MessageRequest;
import com.ixnotec.chat.response.BaseResponse;

import java.util.Map;

/**
 * Provides an interface to send a text message typed by the user. This request is made to the Messaging Service API.
 */
public final class CustomerMessageSender extends MessageRequest {

	ResponseCallback<BaseResponse> responseCallback;

	CustomerMessageSender() {
		super();
		messageType = MessageTypes.TYPE_CHAT_COMMUNICATION_SYSTEM.type;
	}

	/**
	 * Sends message entered by the user.
	 *
	 * @param message Message typed by the user.
	 * @param errorCallback
	 *            Error callback, when request fails or response could not be validated.
	 */
	final void sendMessage(String message, ErrorCallback errorCallback) {
		Log.i("Nuan", "sendCustomerMessage: " + message);
		// Trimming makes whitespace-only input count as empty.
		this.messageText = message.trim();

		// Nothing is sent, and no callback runs, when the text is empty or before an engagement ID
		// exists.
		if(messageText == null || messageText.isEmpty() || NuanMessaging.getInstance().getEngagementId() == null) return;

		super.sendMessage(new Response.Listener<String>() {

			@Override
			public void onResponse(String body) {
			    // responseCallback can be unset. In that case success is silent.
			    if(responseCallback != null) {
			        BaseResponse response = new BaseResponse();
			        response.setStatusCode(200);
			        responseCallback.onResponse(response);
			    }
			}

		}, errorCallback);
	}

	@Override
	protected final void fillFormParams(Map<String, String> params) {
		params.put("engagementID", NuanMessaging.getInstance().getEngagementId());
		params.put("messageText", messageText);
		params.put("messageType", messageType);

		// A return receipt of 0 is always requested for customer messages.
		params.put("return.receipt", "0");
	}
}
