package com.ixnotec.chat;

/**
 * The call session that NuanMessaging holds while a voice call runs.
 */
public interface NuanceCallService {
    /**
     * Stops the call.
     */
    void stop();

    /**
     * Frees what the call holds.
     */
    void release();
}
