/*
 * Posts a file-upload message for the current engagement. sendFile follows the same trim, blank
 * check and interceptor routing as a chat line, and the form it builds asks for the file to be
 * deleted when the chat ends and for no return receipt.
 */
package com.ixnotec.chat;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.constants.MessageTypes;
import com.ixnotec.chat.request.MessageRequest;
import com.ixnotec.chat.response.BaseResponse;

import java.util.Map;

public final class FileUploadMessage extends MessageRequest {

    /**
     * Package-private constructor, so only code in this package creates upload messages, each
     * tagged with the file-upload type.
     */
    FileUploadMessage () {
        super();
        messageType = MessageTypes.TYPE_FILE_UPLOAD.type;
    }

    final void sendFile(String message, final ResponseCallback<BaseResponse> callbackListener, ErrorCallback errorListener) {
        // A null or blank text returns before sending and no callback fires; surrounding
        // whitespace is trimmed off.
        messageText = message != null ? message.trim() : null;

        if (messageText == null || messageText.isEmpty()) {
            return;
        }

        // An active interceptor receives the text in place of the post, and no callback is called.
        if (NuanMessaging.getInstance().getMessageInterceptor() != null && NuanMessaging.getInstance().getMessageInterceptor().isActive()) {
            NuanMessaging.getInstance().getMessageInterceptor().send(messageText);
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
    protected final void fillFormParams(Map<String, String> params) {
        params.put("engagementID", NuanMessaging.getInstance().getEngagementId());
        params.put("messageText", messageText);
        params.put("messageType", messageType);
        params.put("fileDeleteSetting","ON_CHAT_END");
        params.put("return.receipt","0");
    }
}
