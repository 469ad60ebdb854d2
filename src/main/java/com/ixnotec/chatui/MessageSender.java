/*
 * Shared send routine for the send buttons. It trims the input's text and ignores blank text. Any
 * text containing "/chatinfo" only clears the field and shows chat info. Other text is sent to a
 * chat in progress or queued and sent through the offline handler, then the field is cleared and
 * the text echoed to the bubble handler.
 */
package com.ixnotec.chatui;

import android.widget.EditText;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.chatui.bubble.BubbleHandler;

public final class MessageSender {
    public static void sendMessage(EditText input, ErrorCallback listener, BubbleHandler handler) {
        NuanMessaging nuanMessaging = NuanMessaging.getInstance();
        final String userInput = input.getText().toString().trim();
        if (userInput.isEmpty()) {
            return;
        }
        if (userInput.contains("/chatinfo")) {
            input.setText("");
            if (handler != null) {
                handler.showChatInfo();
            }
            return;
        }
        // Unlike CustomerTextInput, there is no sendToAgent check: a chat in progress alone
        // decides live sending.
        if (nuanMessaging.isChatInProgress()) {
            nuanMessaging.sendMessage(userInput, new ResponseCallback() {
                @Override
                public void onResponse(Object response) {
                }
            }, new ErrorCallback() {
                @Override
                public void onError(BaseResponse error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });
        } else if (nuanMessaging.getOfflineHandler() != null && !nuanMessaging.isChatInProgress()) {
            nuanMessaging.getOfflineHandler().addMessage(userInput);
            nuanMessaging.getOfflineHandler().send();
        }
        // Clearing and echoing happen even when no offline handler exists and nothing was sent.
        input.setText("");
        if (handler != null) {
            handler.addCustomerMessage(userInput);
        }
    }
}
