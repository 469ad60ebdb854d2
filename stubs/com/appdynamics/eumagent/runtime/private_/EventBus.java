/*
 * Stand-in for the monitoring runtime's com.appdynamics.eumagent.runtime.private_.EventBus (not
 * served by Maven Central). Only the members the beacon classes call.
 */
package com.appdynamics.eumagent.runtime.private_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the runtime's events to the listeners registered for their class.
 */
public final class EventBus {

	/** Told of each event of the classes it was registered for. */
	public interface EventListener {
		void onEvent(Object event);
	}

	private final Map<Class<?>, List<EventListener>> listeners = new HashMap<Class<?>, List<EventListener>>();

	/**
	 * Registers listener for events of eventClass.
	 */
	public synchronized void register(Class<?> eventClass, EventListener listener) {
		List<EventListener> list = listeners.get(eventClass);
		if (list == null) {
			list = new ArrayList<EventListener>();
			listeners.put(eventClass, list);
		}
		list.add(listener);
	}
}
