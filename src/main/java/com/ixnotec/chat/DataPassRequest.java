/*
 * Posts custom key/value data for the current engagement to the customer dataPass endpoint. A
 * caller gets a DataPassParams from newBuilder, and its put returns the full DataPassBuilder, so
 * the callbacks and build become reachable only after one entry. build hands the builder's map,
 * callback and error callback to the request. send then posts, and fillFormParams merges the
 * engagement and agent IDs with the entries.
 */
package com.ixnotec.chat;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.request.PostRequest;
import com.ixnotec.chat.response.BaseResponse;

import java.util.HashMap;
import java.util.Map;

public final class DataPassRequest extends PostRequest {

    private HashMap<String, String> params;
    private ResponseCallback<BaseResponse> callback;
    private ErrorCallback errorCallback;

    private DataPassRequest(DataPassBuilder builder) {
        // The request holds the builder's own map, not a copy, so puts on the builder after build
        // still reach this request.
        params = builder.params;
        callback = builder.callback;
        errorCallback = builder.errorCallback;
    }

    public static DataPassParams newBuilder() {
        return new DataPassBuilder();
    }

    public final void send() throws IllegalStateException {

        // Without a known agent ID the call returns quietly: nothing is sent and neither callback
        // runs.
        if (NuanMessaging.getInstance().getAgentId() == null) return;

        super.sendRequest(NuanMessaging.getInstance().getApiUrl() + "/engagementAPI/v1/customer/dataPass", new com.android.volley.Response.Listener() {
            @Override
            public void onResponse(Object response) {//data pass sent successfully
                BaseResponse baseResponse = new BaseResponse();
                baseResponse.setStatusCode(200);
                if (callback != null) callback.onResponse(baseResponse);
            }
        }, errorCallback);
    }

    @Override
    protected final void fillFormParams(Map<String, String> params) {
        params.put("engagementID", NuanMessaging.getInstance().getEngagementId());

        if (NuanMessaging.getInstance().getAgentId() == null) {
            throw new IllegalArgumentException("Agent Id not found to send datapass");
        }
        params.put("agentID", NuanMessaging.getInstance().getAgentId());

        // Custom entries go in after the fixed fields, so an entry keyed "agentID" or
        // "engagementID" replaces the value set above; duplicate builder keys keep only the last
        // value put.
        for(Map.Entry<String, String> entry : this.params.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
    }

    public interface DataPassParams {
        /**
         * Returns the full builder, so the first entry unlocks callback, errorCallback and build.
         */
        DataPassBuilder put(String key, String value);
    }

    public static final class DataPassBuilder implements DataPassParams {

        private ResponseCallback<BaseResponse> callback;
        private ErrorCallback errorCallback;
        private HashMap<String, String> params = new HashMap<>();

        private DataPassBuilder() {
        }

        @Override
        public final DataPassBuilder put(String key, String value) {
            this.params.put(key, value);
            return this;
        }

        public final DataPassBuilder callback(ResponseCallback<BaseResponse> callback) {
            this.callback = callback;
            return this;
        }

        public final DataPassBuilder errorCallback(ErrorCallback errorCallback) {
            this.errorCallback = errorCallback;
            return this;
        }

        public final DataPassRequest build() {
            return new DataPassRequest(this);
        }
    }
}
