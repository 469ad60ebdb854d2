/*
 * Carries the state of one session: its ID, start, end and last-activity times, channel, routing
 * through a SkillIndex, wait time, queue position, status and flags. It also holds context
 * properties and lists of events, tags, notes and ProfileDetails messages. The list getters return
 * live lists that start empty, so callers add to them in place. Routing and context stay null
 * until set.
 */
package com.ixnotec.profile.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Session {
    private String sessionId;
    /**
     * Boxed Long, so the start, end and last-activity times can be null until their setters run.
     */
    private Long startTime;
    private Long endTime;
    private String channel;
    private SkillIndex routing;
    /**
     * Only markClosed can set this flag, and nothing in this class clears it; markTransferred
     * works the same way for transferred.
     */
    private boolean closed;
    /**
     * Primitive ints default to 0, so an unset wait time or queue position reads as 0 rather than
     * null.
     */
    private int waitTime;
    private int queuePosition;
    private String status;
    private boolean active;
    private boolean transferred;
    private ProfileProperties context;
    private List<Object> events = new ArrayList<>();
    private List<String> tags = new ArrayList<>();
    private List<String> notes = new ArrayList<>();
    private List<ProfileDetails> messages = new ArrayList<>();
    private Long lastActivity;
    private Map<String, Object> extras = new HashMap<>();

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public final void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public final void setChannel(String channel) {
        this.channel = channel;
    }

    public final SkillIndex getRouting() {
        return routing;
    }

    public final void setRouting(SkillIndex routing) {
        this.routing = routing;
    }

    public final void markClosed() {
        closed = true;
    }

    public final int getWaitTime() {
        return waitTime;
    }

    public final void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public final int getQueuePosition() {
        return queuePosition;
    }

    public final void setQueuePosition(int queuePosition) {
        this.queuePosition = queuePosition;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void markTransferred() {
        transferred = true;
    }

    public final ProfileProperties getContext() {
        return context;
    }

    public final void setContext(ProfileProperties context) {
        this.context = context;
    }

    public final List<String> getTags() {
        return tags;
    }

    public final List<String> getNotes() {
        return notes;
    }

    public final List<ProfileDetails> getMessages() {
        return messages;
    }

    public final void setLastActivity(Long lastActivity) {
        this.lastActivity = lastActivity;
    }
}
