/*
 * Stand-in for the monitoring runtime's
 * com.appdynamics.eumagent.runtime.private_.AppKeyChangedEvent (not served by Maven Central).
 */
package com.appdynamics.eumagent.runtime.private_;

/**
 * Posted on the {@link EventBus} when the app key differs from the one used before.
 */
public final class AppKeyChangedEvent {
}
