package com.ixnotec.guide;

import android.content.Context;
import android.view.ViewGroup;

import com.ixnotec.guide.render.ViewRenderer;
import com.ixnotec.guide.render.util.RenderSession;
import com.ixnotec.guide.store.NodeStore;
import com.ixnotec.guide.store.StoreFactory;
import com.ixnotec.guide.store.model.PageList;

/**
 * Renders guide pages from the node store into a container. Its state moves from ENDED to STARTING
 * to STARTED, and stop() returns it to ENDED.
 */
public final class RenderingEngine {

    enum GUIDESTATE {
        STARTING, STARTED, ENDED
    }

    private GUIDESTATE state;
    private Context context;
    private String currentState;
    private ViewGroup container;
    private NodeStore nodeStore;
    private RenderSession renderUtil;

    private String lastRendered;

    RenderingEngine() {
        state = GUIDESTATE.ENDED;
        renderUtil = new RenderSession();
    }

    //  Start the rendering engine with the stored initial state, or the automaton's
    //  initial state if none is stored
    public final void start(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;

        // The initial state is resolved only when there is no current state, that is on the first
        // start or after stop(). A later start re-renders the same page and logs no start
        // analytics.
        if (currentState == null) {
            // A stored initialState in the DVS store takes precedence over the automaton's own
            // initial state.
            Object initState = StoreFactory.getStore(StoreFactory.Type.DVS).get("initialState");

            currentState = initState != null ? String.valueOf(initState) : GuideManager.getInstance().getAutomatonInfo().getInitialState();
            //  state will be set to STARTED once we finished render the page so that we can
            //  call GuideAnalytics.logAutomatonStarted() with correct parameters.
            state = GUIDESTATE.STARTING;
        }

        nodeStore = (NodeStore) StoreFactory.getStore(StoreFactory.Type.NS);

        String targetUid = currentState;

        lastRendered = ViewRenderer.renderPage(this.context, (PageList) nodeStore.get(targetUid), this.container);

        // Logged once per run, and only after rendering, so that lastRendered can be sent as the
        // questions of the first node.
        if (state == GUIDESTATE.STARTING) {
            state = GUIDESTATE.STARTED;
            GuideAnalytics.logAutomatonStarted(currentState, lastRendered);
        }

        currentState = targetUid;
    }


    /**
     * Follows a transition: the target state's page replaces the one shown, and is logged as
     * content sent to the customer.
     */
    public final void moveTo(String targetState) {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        currentState = targetState;
        lastRendered = ViewRenderer.renderPage(context, (PageList) nodeStore.get(targetState), container);
        GuideAnalytics.logContentSent(targetState, lastRendered);
    }

    /**
     * Clears the CS, DVS and TS stores and the node store. Because currentState becomes null, the
     * next start resolves the initial state again.
     */
    public final void stop() {
        currentState = null;
        context = null;
        container = null;
        if (nodeStore != null) {
            nodeStore.clear();
        }
        renderUtil.reset();
        state = GUIDESTATE.ENDED;
        StoreFactory.getStore(StoreFactory.Type.CS).clear();
        StoreFactory.getStore(StoreFactory.Type.DVS).clear();
        StoreFactory.getStore(StoreFactory.Type.TS).clear();
        lastRendered = null;
    }

    public final String getCurrentState() {
        return currentState;
    }

    public final RenderSession getRenderUtil() {
        return renderUtil;
    }

    public final boolean isEnded() {
        return state == GUIDESTATE.ENDED;
    }
}
