package com.ixnotec.chatui.bubble;

/**
 * Told by the text input and the send buttons what the customer did, so the chat screen can show
 * it.
 */
public interface BubbleHandler {

    /**
     * The customer sent a line; it is shown as a customer bubble.
     *
     * @param message the line
     */
    void addCustomerMessage(String message);

    /**
     * The customer typed /chatinfo; the chat details are shown.
     */
    void showChatInfo();
}
