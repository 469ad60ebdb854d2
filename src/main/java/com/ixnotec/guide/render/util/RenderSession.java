/*
 * Turns item clicks on the bus into guide moves. It subscribes to GlobalBus on construction, looks
 * up the clicked node's event in the trigger store, and either reports the chosen state through
 * SessionListener.onTransition or posts an ENGAGE event. A listener must be set with setListener
 * before clicks do anything. reset clears both the listener and currentKey, after which clicks are
 * ignored until a new listener is set.
 */
package com.ixnotec.guide.render.util;

import android.util.Log;

import com.ixnotec.guide.GuideManager;
import com.ixnotec.guide.event.GlobalBus;
import com.ixnotec.guide.store.StoreFactory;
import com.ixnotec.guide.store.TriggerStore;
import com.ixnotec.guide.store.model.node.Node;
import com.ixnotec.guide.store.request.Batch;
import com.ixnotec.guide.store.request.Response;
import com.ixnotec.guide.store.request.Wrapper;

public final class RenderSession implements GlobalBus.Subscriber {

    private SessionListener listener;
    private String currentKey;
    private TriggerStore store;

    public RenderSession() {
        GlobalBus.getBus().register(this);
        // The store is fetched once per session; the cast requires the factory to return a
        // TriggerStore for type TS.
        store = (TriggerStore) StoreFactory.getStore(StoreFactory.Type.TS);
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    public void reset() {
        currentKey = null;
        listener = null;
    }

    /**
     * A clicked node follows the transition that its event triggers (the event's name is the
     * transition's trigger): to its target state, or through its guards in order, the first that
     * decides giving a state or an engagement, which is posted for the chat screen.
     */
    @Override
    public void onEvent(Object source, GlobalBus.TYPE type) {
        // Only clicks on nodes that carry an event are handled, and only while a listener is set.
        if (listener == null || type != GlobalBus.TYPE.ON_ITEM_CLICKED || !(source instanceof Node)
                || ((Node) source).getEvent() == null) {
            return;
        }
        Wrapper transition = (Wrapper) store.get(((Node) source).getEvent().getName());
        Batch to = transition != null ? transition.getBatch() : null;
        if (to == null) {
            return;
        }
        // A batch with an id is a direct transition, and its guards are not looked at.
        if (to.getId() != null) {
            listener.onTransition(to.getId());
            return;
        }
        // A passing guard ends the loop only if it has an action; a failing guard ends it only if
        // it has a header. Example: if guard 1 fails with no header and guard 2 passes with an
        // action of kind "s2", onTransition("s2") is called. If no guard decides, nothing happens.
        for (Response guard : to.getActions()) {
            if (GuideManager.getInstance().evaluateCondition(guard.getUrl())) {
                if (guard.getAction() != null) {
                    if (guard.getAction().getEvent() != null) {
                        // An action with an event posts it as ENGAGE and calls no transition. An
                        // action with neither event nor kind still ends the loop, without any
                        // move.
                        GlobalBus.post(guard.getAction().getEvent(), GlobalBus.TYPE.ENGAGE);
                    } else if (guard.getAction().getKind() != null) {
                        listener.onTransition(guard.getAction().getKind());
                    }
                    return;
                }
            } else if (guard.getHeader() != null) {
                if (guard.getHeader().getName() != null) {
                    listener.onTransition(guard.getHeader().getName());
                } else {
                    // A failing guard whose header has no name logs the header value and stops,
                    // with no transition.
                    Log.e("Nuance Guide", "Guard refused: " + guard.getHeader().getValue());
                }
                return;
            }
        }
    }

    /**
     * Receives every state chosen by onEvent, whether it comes from a batch id, an action kind or
     * a guard header name.
     */
    public interface SessionListener {
        /** The guide moves to the given state. */
        void onTransition(String state);
    }

}
