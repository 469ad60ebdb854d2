package com.galbevel.callback;

/**
 * Callback interface for Push SDK.<br/>
 * Get notified when PushRegistrar returns success or failure.
 * <p/>
 */
public interface ResultCallback {

    /**
     * Method to implement to get notified of successful response
     * @param requestType <code>0</code> if it is an unregister response <br/> <code>1</code> if it is a register response
     * @param obj Server object with the response
     */
    public void onSuccess(int requestType, Object obj);

    /**
     * Method to implement to get notified of failed response
     * @param requestType <code>0</code> if it is an unregister response <br/> <code>1</code> if it is a register response
     * @param obj Server object with the response
     */
    public void onFailure(int requestType, Object obj);
}
