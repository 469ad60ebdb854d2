/*
 * Stand-in for the monitoring runtime's com.appdynamics.eumagent.runtime.private_.Beacon (not
 * served by Maven Central). Only the members the beacon classes call or override.
 */
package com.appdynamics.eumagent.runtime.private_;

import java.io.Writer;

/**
 * One recorded event that the runtime sends to the collector as JSON.
 */
public abstract class Beacon {

	/** When the beacon was made, in milliseconds since the epoch. */
	public final long time;

	protected Beacon(long time) {
		this.time = time;
	}

	/** The beacon as one JSON value. */
	public abstract String toJson();

	/** Writes the same JSON as {@link #toJson()} to writer. */
	public abstract void writeTo(Writer writer);
}
