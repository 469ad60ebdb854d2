/*
 * Tells the server whether the customer is typing. setTyping stores the flag and posts to
 * customerIsTyping under the API URL, sending the engagement ID with the flag as "true" or
 * "false". A success is ignored and no error callback is given.
 */
package com.ixnotec.chat;

import com.ixnotec.chat.request.PostRequest;

import java.util.Map;

final class TypingNotifier extends PostRequest {

    private Boolean typing;

    final void setTyping(boolean typing) {
        this.typing = typing;
        super.sendRequest(NuanMessaging.getInstance().getApiUrl() + "/engagementAPI/v1/customer/customerIsTyping", new com.android.volley.Response.Listener() {
            @Override
            public void onResponse(Object response) {//typing sent successfully
            }
        }, null);
    }

    @Override
    protected final void fillFormParams(Map<String, String> params) {
        params.put("engagementID", NuanMessaging.getInstance().getEngagementId());
        params.put("isTyping", String.valueOf(typing));
    }
}
