/*
 * Aggregates a SearchResult, an Envelope, a SessionList and an EntryList of history, plus a tag
 * list and an extras map. The four nested objects stay null until their setters run, so callers of
 * getResult, getSessions and getHistory must handle null. The tag list is created empty and
 * returned live.
 */
package com.ixnotec.profile.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProfileResponse {
    private List<String> tags = new ArrayList<>();
    private SearchResult result;
    private Envelope envelope;
    private SessionList sessions;
    private EntryList history;
    private Map<String, Object> extras = new HashMap<>();

    public final List<String> getTags() {
        return tags;
    }

    public final SearchResult getResult() {
        return result;
    }

    public final void setResult(SearchResult result) {
        this.result = result;
    }

    public final void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    public final SessionList getSessions() {
        return sessions;
    }

    public final void setSessions(SessionList sessions) {
        this.sessions = sessions;
    }

    public final EntryList getHistory() {
        return history;
    }

    public final void setHistory(EntryList history) {
        this.history = history;
    }
}
