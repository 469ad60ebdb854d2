package com.lantenex.android.britishgas.util;

/**
 * Chat and home page settings for the signed-in customer, built by CommonUtils.createChatConfig:
 * the account state, the chat switches ("ON"/"OFF"), the home page message and its switches, and
 * whether the customer must move to another app.
 */
public class ChatConfig {

    public CommonUtils.AccountState accountState;

    public String primaryChatSwitch;

    public String secondaryChatSwitch;

    public String tertiaryChatSwitch;

    public String homePageMessage;

    public String primaryHomeSwitch;

    public String secondaryHomeSwitch;

    public String tertiaryHomeSwitch;

    public boolean homePageEnabled;

    public boolean migrationRequired;
}
