/*
 * Ends the current engagement by sending a state-change message whose form fields mark the
 * engagement "closed". sendCloseRequest returns early, without calling either listener, when no
 * engagement id is stored. On both success and failure it resets the chat progress state and drops
 * the access token.
 */
package com.ixnotec.chat;

import android.util.Log;

import com.android.volley.Response;
import com.ixnotec.chat.constants.MessageTypes;
import com.ixnotec.chat.request.MessageRequest;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;

import java.util.Map;

/**
 * The type Close chat request.
 */
final class CloseChatRequest extends MessageRequest {

    /**
     * Instantiates a new Close chat request.
     */
    CloseChatRequest() {
        // Both the message text and the messageType form field use the state-change type.
        messageText = MessageTypes.TYPE_STATECHANGE.type;
    }

    @Override
    protected final void fillFormParams(Map<String, String> params) {
        // The engagement id is read when the form is filled, not when the request object is
        // created.
        params.put("engagementID", NuanMessaging.getInstance().getEngagementId());
        params.put("state", "closed");
        params.put("messageType", this.messageText);
    }
    /**
     * Close the active chat session, if any
     * @param tokenListener the token listener
     * @param errorListener the error listener
     */

    final void sendCloseRequest(final ResponseCallback<BaseResponse> tokenListener,
                                final ErrorCallback errorListener) {
        // With nothing to close, any queued chat requests are cancelled and neither listener is
        // called.
        if (NuanMessaging.getInstance().getEngagementId() == null) {
            NuanMessaging.getInstance().getRequestQueue().cancelAll("CHAT_TAG");
            Log.e("Nuan Messaging", "No Chat found to close");
            return;
        }
        sendMessage(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Resetting the progress state clears the stored ids and preferences. If a web
                // view is set, it also calls closeChat again, and that second close finds the
                // engagement id already cleared and returns at the guard above. Dropping the token
                // makes the next request fetch a fresh one.
                NuanMessaging.getInstance().setChatProgressState(false);
                NuanMessaging.getInstance().getTokenService().setAccessToken(null);
                if (tokenListener != null) {
                    BaseResponse baseResponse = new BaseResponse();
                    baseResponse.setStatusCode(200);
                    tokenListener.onResponse(baseResponse);
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(final BaseResponse error) {
                NuanMessaging.getInstance().setChatProgressState(false);
                NuanMessaging.getInstance().getTokenService().setAccessToken(null);
                if (errorListener != null) {
                    errorListener.onError(error);
                }
            }
        });


    }

}
