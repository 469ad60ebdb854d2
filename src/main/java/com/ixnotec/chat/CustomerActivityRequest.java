/*
 * Posts a customer activity type, such as one from CustomerActivity, for the current engagement.
 * sendActivity stores the type in a field and hands the URL to PostRequest.sendRequest.
 * addQueryParams and fillFormParams then read the engagement id and that stored type into the
 * request. NuanMessaging reuses one instance, so the field holds the type from the most recent
 * call.
 */
package com.ixnotec.chat;

import android.net.Uri;

import com.android.volley.Response;
import com.ixnotec.chat.constants.CustomerActivity;
import com.ixnotec.chat.request.PostRequest;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;

import java.util.Map;

/**
 * The type Customer activity request.
 */
public final class CustomerActivityRequest extends PostRequest {

    private String activityType;

    /**
     * Send activity asynchronously
     *
     * @param activity      Customer activity to be sent
     * @param tokenListener The Success listener
     * @param errorListener the error listener
     */
    public final void sendActivity(final CustomerActivity activity,
                                   final ResponseCallback<BaseResponse> tokenListener,
                                   final ErrorCallback errorListener) {
        // activity must not be null, since getActivity() is called on it.
        this.activityType = activity.getActivity();
        String url = NuanMessaging.getInstance().getApiUrl() +
                "/engagementAPI/v1/customer/activity";
        super.sendRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Success is reported as a new BaseResponse with status 200; the reply body is not
                // passed on.
                if (tokenListener != null) {
                    BaseResponse baseResponse = new BaseResponse();
                    baseResponse.setStatusCode(200);
                    tokenListener.onResponse(baseResponse);
                }
            }
        }, errorListener);
    }

    @Override
    protected final void addQueryParams(Uri.Builder uriBuilder) {
        // The base class's query parameters are kept, and the engagement id is appended after
        // them.
        super.addQueryParams(uriBuilder);
        uriBuilder.appendQueryParameter("engagementID",
                NuanMessaging.getInstance().getEngagementId());
    }

    @Override
    protected final void fillFormParams(Map<String, String> params) {
        params.put("activityType", activityType);
    }
}
