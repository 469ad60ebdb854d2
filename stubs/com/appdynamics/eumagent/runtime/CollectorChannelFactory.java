/*
 * Stand-in for the monitoring runtime's com.appdynamics.eumagent.runtime.CollectorChannelFactory
 * (not served by Maven Central). The beacon classes in private_ only hold one; they call none of
 * its members, so it has none here.
 */
package com.appdynamics.eumagent.runtime;

/**
 * Source of the {@link CollectorChannel}s that the runtime sends beacons through.
 */
public interface CollectorChannelFactory {
}
