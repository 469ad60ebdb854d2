/*
 * Stand-in for the monitoring runtime's com.appdynamics.eumagent.runtime.private_.AppReadyEvent
 * (not served by Maven Central).
 */
package com.appdynamics.eumagent.runtime.private_;

/**
 * Posted on the {@link EventBus} once the app has started.
 */
public final class AppReadyEvent {
}
