package com.ixnotec.guide.render.util;

import com.ixnotec.guide.event.GlobalBus;
import com.ixnotec.guide.store.StoreFactory;
import com.ixnotec.guide.store.TriggerStore;

public final class RenderSession {

    private SessionListener listener;
    private String currentKey;
    private TriggerStore store;

    /**
     * Each new session registers itself on the bus.
     */
    public RenderSession() {
        GlobalBus.getBus().register(this);
        store = (TriggerStore) StoreFactory.getStore(StoreFactory.Type.TS);
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * Drops only the key and the listener. The session stays on the bus and keeps its store.
     */
    public void reset() {
        currentKey = null;
        listener = null;
    }

    public interface SessionListener {
    }

}
