/*
 * Holds a status code and a message as a plain mutable pair, which stay 0 and null until set.
 */
package com.lantenex.android.britishgas.prepay.topup.dto;

public final class VendResult {
    private int statusCode;

    private String message;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
}
