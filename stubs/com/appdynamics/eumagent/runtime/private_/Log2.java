/*
 * Stand-in for the monitoring runtime's com.appdynamics.eumagent.runtime.private_.Log2 (not
 * served by Maven Central). Only the members the beacon classes call.
 */
package com.appdynamics.eumagent.runtime.private_;

import java.util.logging.Logger;

/**
 * The monitoring agent's log.
 */
public final class Log2 {

	private static final Logger LOG = Logger.getLogger("monitoring");

	private Log2() {
	}

	public static void info(String message) {
		LOG.info(message);
	}

	public static void warn(String message) {
		LOG.warning(message);
	}
}
