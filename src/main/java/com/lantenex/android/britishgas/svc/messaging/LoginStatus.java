/*
 * Lists the states a login can reach, from logged out and connecting through success to the
 * distinct failure and prompt outcomes.
 */
package com.lantenex.android.britishgas.svc.messaging;

public enum LoginStatus
{
    LOGGED_OUT,

    CONNECTING,

    USER_CANCELLED,

    UPDATING,

    SUCCESS,

    NO_NETWORK,

    AUTH_FAILED,

    FAILED,

    ONE_TIME_PASSWORD,

    EMAIL_PASSWORD_INCORRECT_CODE,

    FORCE_APP_DOWNLOAD_CODE,

    PREPAY_DUMB_CUSTOMER_CODE
};
