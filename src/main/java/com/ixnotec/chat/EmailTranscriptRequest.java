/*
 * Asks the server to email the current engagement's transcript. newBuilder exposes only
 * withEmailAddress, whose result is the full builder for the optional spec ID, the callbacks and
 * build, and build copies those values into the request. send posts to the emailTranscript
 * endpoint under the API URL with engagement, customer and site IDs taken from NuanMessaging. A
 * success reply is reported to the callback as a synthetic status-200 response.
 */
package com.ixnotec.chat;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.request.PostRequest;
import com.ixnotec.chat.response.BaseResponse;

import java.util.Map;

public final class EmailTranscriptRequest extends PostRequest {
    private String emailAddress;
    private String emailSpecId;
    private String customerName;
    private ResponseCallback<BaseResponse> callback;
    private ErrorCallback errorCallback;

    private EmailTranscriptRequest(EmailTranscriptBuilder builder) {
        emailAddress = builder.emailAddress;
        emailSpecId = builder.emailSpecId;
        customerName = builder.customerName;
        callback = builder.callback;
        errorCallback = builder.errorCallback;
    }

    /**
     * Returning the step interface forces the email address to be given before any other builder
     * method is visible.
     */
    public static EmailTranscriptStep newBuilder() {
        return new EmailTranscriptBuilder();
    }

    public final void send() {
        super.sendRequest(NuanMessaging.getInstance().getApiUrl() + "/engagementAPI/v1/customer/emailTranscript", new com.android.volley.Response.Listener() {
            @Override
            public void onResponse(Object response) {//email sent successfully
                // The server's reply body is discarded; the callback only learns that the post
                // succeeded.
                if (callback != null) {
                    BaseResponse baseResponse = new BaseResponse();
                    baseResponse.setStatusCode(200);
                    callback.onResponse(baseResponse);
                }
            }
        }, errorCallback);
    }

    @Override
    protected final void fillFormParams(Map<String, String> params) {
        params.put("engagementID", NuanMessaging.getInstance().getEngagementId());
        params.put("customerID", NuanMessaging.getInstance().getCustomerId());
        params.put("emailAddress", emailAddress);
        params.put("siteID", NuanMessaging.getInstance().getSiteId());

        // Optional fields are left out of the form entirely when null rather than sent empty.
        if (emailSpecId != null) {
            params.put("emailSpecID", emailSpecId);
        }

        if (customerName != null) {
            params.put("customerName", customerName);
        }
    }

    public interface EmailTranscriptStep {
        /**
         * The one required step; its result is the full builder.
         */
        EmailTranscriptBuilder withEmailAddress(String emailAddress);
    }

    public static final class EmailTranscriptBuilder implements EmailTranscriptStep {
        private String emailAddress;
        private String emailSpecId;
        private String customerName;
        private ResponseCallback<BaseResponse> callback;
        private ErrorCallback errorCallback;

        private EmailTranscriptBuilder() {
        }

        @Override
        public final EmailTranscriptBuilder withEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }

        /**
         * Optional: without it no emailSpecID field is posted.
         */
        public final EmailTranscriptBuilder withEmailSpecId(String emailSpecId) {
            this.emailSpecId = emailSpecId;
            return this;
        }

        public final EmailTranscriptBuilder withCallback(ResponseCallback<BaseResponse> callback) {
            this.callback = callback;
            return this;
        }

        public final EmailTranscriptBuilder withErrorCallback(ErrorCallback errorCallback) {
            this.errorCallback = errorCallback;
            return this;
        }

        /**
         * Values are read into the request at this point; later builder calls do not change the
         * built request.
         */
        public final EmailTranscriptRequest build() {
            return new EmailTranscriptRequest(this);
        }
    }
}
