/*
 * Stand-in for the monitoring runtime's com.appdynamics.eumagent.runtime.private_.AgentConfig
 * (not served by Maven Central). Only the fields the beacon classes read.
 */
package com.appdynamics.eumagent.runtime.private_;

/**
 * How the app identifies itself to the collector.
 */
public final class AgentConfig {

	public String appKey;
	public String appName;
	public String buildId;
}
