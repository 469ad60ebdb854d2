package com.ixnotec.guide.event;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide's event bus. Views post what the customer did; registered objects that are
 * {@link Subscriber}s receive each post in registration order.
 */
public final class GlobalBus {

    /**
     * Kinds of posted events.
     */
    public enum TYPE {
        ON_ITEM_CLICKED,
        /** A transition's engagement (an EngageEvent) for the chat screen to start. */
        ENGAGE
    }

    /**
     * Receives posted events.
     */
    public interface Subscriber {
        void onEvent(Object source, TYPE type);
    }

    private static final GlobalBus BUS = new GlobalBus();

    private final List<Object> registered = new ArrayList<Object>();

    private GlobalBus() {
    }

    public static GlobalBus getBus() {
        return BUS;
    }

    public synchronized void register(Object subscriber) {
        if (!registered.contains(subscriber)) {
            registered.add(subscriber);
        }
    }

    public synchronized void unregister(Object subscriber) {
        registered.remove(subscriber);
    }

    public synchronized boolean isRegistered(Object subscriber) {
        return registered.contains(subscriber);
    }

    /**
     * Hands source and type to every registered subscriber.
     */
    public static void post(Object source, TYPE type) {
        List<Object> targets;
        synchronized (BUS) {
            targets = new ArrayList<Object>(BUS.registered);
        }
        for (Object target : targets) {
            if (target instanceof Subscriber) {
                ((Subscriber) target).onEvent(source, type);
            }
        }
    }
}
