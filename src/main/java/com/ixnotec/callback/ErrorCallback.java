package com.ixnotec.callback;

import com.ixnotec.chat.response.BaseResponse;

/**
 * Error call back interface.
 */
public interface ErrorCallback {
    /**
     * Response to given Error.
     * @param e A base response object to return with.
     */
    void onError(BaseResponse e);
}
