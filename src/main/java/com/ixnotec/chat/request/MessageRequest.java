/*
 * Base for posting a customer message: sendMessage puts the API base URL before the customer
 * message path and sends it through PostRequest.sendRequest. That call refuses to send when no
 * engagement ID is set.
 */
package com.ixnotec.chat.request;

import com.android.volley.Response;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.chat.NuanMessaging;

import java.util.Map;

public abstract class MessageRequest extends PostRequest
{
    protected String engagementId;
    protected String messageText;
    protected String messageType;

    protected final void sendMessage(Response.Listener<String> listener, ErrorCallback errorListener)
    {
        super.sendRequest(NuanMessaging.getInstance().getApiUrl() + "/engagementAPI/v1/customer/message", listener, errorListener);
    }

    protected abstract void fillFormParams(Map<String, String> map);
}
