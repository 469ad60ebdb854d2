/*
 * Hands out one shared instance of each of four stores by enum type. The instances are created
 * once, when the class loads, so every call with the same type returns the same object and data
 * put by one caller is seen by all.
 */
package com.ixnotec.guide.store;

import com.ixnotec.guide.store.keyvalue.KeyValueStore;

public final class StoreFactory {

    public static enum Type {
        NS,
        CS,
        DVS,
        TS
    }

    private static NodeStore nodeStore = new NodeStore();
    private static ControlStore controlStore = new ControlStore();
    private static ValueStore valueStore = new ValueStore();
    private static TriggerStore triggerStore = new TriggerStore();

    public static KeyValueStore getStore(Type type) {
        switch (type) {
            case NS:
                return nodeStore;
            case CS:
                return controlStore;
            case DVS:
                return valueStore;
            case TS:
                return triggerStore;
            default:
                // Unreachable for the four constants; a null type throws NullPointerException at
                // the switch.
                return null;
        }
    }
}
