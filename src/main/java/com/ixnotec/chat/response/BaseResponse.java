/*
 * Common response holder with an HTTP-style status code, which defaults to 0, and a body kept as
 * JSON text.
 */
package com.ixnotec.chat.response;

import org.json.JSONObject;

public class BaseResponse {
    private int statusCode;
    private String body;

    public final int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns this so a call can be chained, as in new BaseResponse().setStatusCode(500).
     */
    public final BaseResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public final String getBody() {
        return body;
    }

    public final void setBody(JSONObject body) {
        this.body = body.toString();
    }
}
