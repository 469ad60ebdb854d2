/*
 * A lazily created single instance, registered on GlobalBus when first built, that keeps lists of
 * objects under string ids. clearListeners empties the whole map.
 */
package com.ixnotec.guide.render.util;

import com.ixnotec.guide.event.GlobalBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class EnableStateHandler implements Serializable {

    private static volatile EnableStateHandler instance;

    HashMap< String, ArrayList<Object>> listenerHashMap = new HashMap<String, ArrayList<Object>>();

    private EnableStateHandler(){
        GlobalBus.getBus().register(this);
    }

    public static EnableStateHandler getInstance() {
        if(instance == null) {
            // The volatile field and the second null check inside the lock stop racing first
            // callers from building two instances, which would also register twice on the bus.
            synchronized (EnableStateHandler.class) {
                if(instance == null) {
                    instance = new EnableStateHandler() ;
                }
            }
        }
        return instance;
    }

    public void clearListeners(){
        listenerHashMap.clear();
    }
}
