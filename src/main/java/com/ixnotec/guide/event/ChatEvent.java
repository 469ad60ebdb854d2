package com.ixnotec.guide.event;

/**
 * An engage event of type "chat".
 */
public final class ChatEvent extends EngageEvent {
}
