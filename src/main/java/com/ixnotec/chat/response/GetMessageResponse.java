/*
 * One retrieved message: a message type plus a free-form map of extra properties keyed by name,
 * with status and body inherited.
 */
package com.ixnotec.chat.response;

import com.ixnotec.chat.constants.MessageTypes;

import java.util.HashMap;

public final class GetMessageResponse extends BaseResponse {
    private MessageTypes messageType;
    private HashMap<String, Object> additionalProperties = new HashMap<String, Object>();

    public final MessageTypes getMessageType() {
        return messageType;
    }

    public final void setMessageType(MessageTypes messageType) {
        this.messageType = messageType;
    }

    public final void putProperty(String key, Object value) {
        // Putting an existing key replaces its value, and getProperty returns null for an absent
        // key.
        additionalProperties.put(key, value);
    }

    public final Object getProperty(String key) {
        return additionalProperties.get(key);
    }

    /**
     * Shows only the type and properties, not the inherited status or body.
     */
    @Override
    public final String toString() {
        return "GetMessageResponse{" +
                "messageType=" + messageType +
                ", additionalProperties=" + additionalProperties.toString() +
                '}';
    }
}
