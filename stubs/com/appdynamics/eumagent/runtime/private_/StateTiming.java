/*
 * Stand-in for the monitoring runtime's com.appdynamics.eumagent.runtime.private_.StateTiming
 * (not served by Maven Central). Only the members the beacon classes read.
 */
package com.appdynamics.eumagent.runtime.private_;

/**
 * A moment as wall-clock time and as time since the device started, both in milliseconds.
 */
public final class StateTiming {

	public final long timestamp;
	public final long uptime;

	public StateTiming(long timestamp, long uptime) {
		this.timestamp = timestamp;
		this.uptime = uptime;
	}
}
