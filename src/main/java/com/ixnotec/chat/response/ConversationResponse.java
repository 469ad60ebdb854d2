/*
 * Response with a list of retrieved messages and a flag telling whether the conversation is
 * active.
 */
package com.ixnotec.chat.response;

import java.util.ArrayList;

public final class ConversationResponse extends BaseResponse {
    private ArrayList<GetMessageResponse> messages;
    private Boolean active = false;

    public final ArrayList<GetMessageResponse> getMessages() {
        return messages;
    }

    public final void setMessages(ArrayList<GetMessageResponse> messages) {
        this.messages = messages;
    }

    public final Boolean getActive() {
        return active;
    }

    public final void setActive(String result) {
        // Only "active" or "followup" set the flag; any other value leaves it as it was instead of
        // setting it back to false.
        if (result.equals("active") || result.equals("followup")) {
            active = true;
        }
    }
}
