/*
 * Sends one customer chat line for the current engagement. sendChatLine trims and checks the text,
 * then either hands it to an active message interceptor or posts it through the inherited
 * sendMessage, using the form fields that fillFormParams puts.
 */
package com.ixnotec.chat;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.constants.MessageTypes;
import com.ixnotec.chat.request.MessageRequest;
import com.ixnotec.chat.response.BaseResponse;

import java.util.Map;

class ChatLineMessage extends MessageRequest {

    /**
     * Sets the message type once, so every request from this object carries the chat-line type.
     */
    ChatLineMessage() {
        super();
        messageType = MessageTypes.TYPE_CHATLINE.type;
    }

    final void sendChatLine(String message, final ResponseCallback<BaseResponse> callbackListener, ErrorCallback errorListener) {
        // A null, empty or all-blank text returns before any send and no callback fires; "  hi "
        // goes out as "hi".
        if (message != null) message = message.trim();
        messageText = message;

        if (messageText == null || messageText.isEmpty()) {
            return;
        }

        // An active interceptor takes the text instead of the network, and neither callback is
        // called on this path.
        if (NuanMessaging.getInstance().getMessageInterceptor() != null && NuanMessaging.getInstance().getMessageInterceptor().isActive()) {
            NuanMessaging.getInstance().getMessageInterceptor().send(this.messageText);
            return;
        }

        sendMessage(new com.android.volley.Response.Listener() {
            @Override
            public void onResponse(Object response) {
                if (callbackListener != null) {
                    BaseResponse baseResponse = new BaseResponse();
                    baseResponse.setStatusCode(200);
                    callbackListener.onResponse(baseResponse);
                }
            }
        }, errorListener);
    }

    @Override
    protected void fillFormParams(Map<String, String> params) {
        params.put("engagementID", NuanMessaging.getInstance().getEngagementId());
        params.put("messageText", messageText);
        params.put("messageType", messageType);
        params.put("return.receipt", "1");
    }
}
