/*
 * Enumerates message kinds by the names they carry as strings. It turns such a name back into its
 * constant through a map filled once when the class loads.
 */
package com.ixnotec.chat.constants;

import java.util.HashMap;
import java.util.Map;

public enum MessageTypes {
    TYPE_CHATLINE("chatLine"),
    TYPE_STATECHANGE("stateChange"),
    TYPE_CHATAUTHORIZED("chat.authorized"),
    TYPE_AUTOMATION_REQUEST("chat.automaton_request"),
    TYPE_MEMBER_CONNECTED("chatroom.member_connected"),
    TYPE_COMMAND("command"),
    TYPE_AUTOMATION_CHAT("chat.communication"),
    TYPE_MEMBER_LOST("chatroom.member_lost"),
    TYPE_FILE_UPLOAD("chat.fileUpload"),
    TYPE_CHAT_WEBCALL("chat.webCall"),
    TYPE_CHAT_COMMUNICATION_SYSTEM("chat.communication_system"),
    TYPE_CHAT_COMMUNICATION_QUEUE("chat.communication.queue");

    /**
     * The enum constants are built first, then this map, then the static block, so every constant
     * is in the map before any outside call to fromType.
     */
    private static Map TYPES_BY_NAME = new HashMap();

    static {
        MessageTypes[] allTypes;
        int length = (allTypes = values()).length;

        for (int i = 0; i < length; ++i) {
            MessageTypes messageType = allTypes[i];
            TYPES_BY_NAME.put(messageType.type, messageType);
        }

    }

    public String type;

    private MessageTypes(String type) {
        this.type = type;
    }

    /**
     * Matching is exact and case-sensitive: "chatLine" gives TYPE_CHATLINE, while an unknown name
     * or null gives null.
     */
    public static MessageTypes fromType(String type) {
        return (MessageTypes) TYPES_BY_NAME.get(type);
    }
}
