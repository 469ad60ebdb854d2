/*
 * A process-wide registry of VisibilityListener objects grouped under a string id. It is created
 * lazily as a single instance, using the same double-checked locking as EnableStateHandler, and
 * registers itself on GlobalBus when first built.
 */
package com.ixnotec.guide.render.util;

import com.ixnotec.guide.event.GlobalBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class VisibilityHandler implements Serializable {

    private static volatile VisibilityHandler instance;

    HashMap< String, ArrayList<VisibilityListener>> listenerHashMap = new HashMap<String, ArrayList<VisibilityListener>>();

    private VisibilityHandler(){
        GlobalBus.getBus().register(this);
    }

    public static VisibilityHandler getInstance() {
        if(instance == null) {
            synchronized (VisibilityHandler.class) {
                if(instance == null) {
                    instance = new VisibilityHandler() ;
                }
            }
        }
        return instance;
    }

    /**
     * Creates the list for an id on first use, then appends, so the same listener added twice is
     * held twice. clearListeners drops every id at once.
     */
    public void addListener(String id, VisibilityListener l){
        if(listenerHashMap.get(id) == null)
            listenerHashMap.put(id , new ArrayList<VisibilityListener>());
        listenerHashMap.get(id).add(l);
    }

    public void clearListeners(){
        listenerHashMap.clear();
    }

    /**
     * Declares no methods; implementing it only lets an object be stored in the registry.
     */
    public interface VisibilityListener {
    }


}
