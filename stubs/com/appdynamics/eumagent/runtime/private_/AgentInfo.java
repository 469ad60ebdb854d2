/*
 * Stand-in for the monitoring runtime's com.appdynamics.eumagent.runtime.private_.AgentInfo (not
 * served by Maven Central). Only the fields the beacon classes read.
 */
package com.appdynamics.eumagent.runtime.private_;

import java.util.Map;

/**
 * Facts about the app, the monitoring agent and the device that each beacon carries.
 */
public final class AgentInfo {

	/** The app's version code, or -1 when unknown. */
	public int appVersionCode = -1;
	public String appVersion;
	public String agentVersion;
	public String agentBuild;
	public String deviceManufacturer;
	public String deviceModel;
	public long diskSpace;
	public long totalMemory;
	public long cpuFrequency;
	public int cpuCount;
	public String osVersion;
	public String carrier;
	public String connectionType;
	public String buildId;
	/** Values the app attached, by value class (String, Long, Boolean, Double, Date). */
	public Map<Class, Map<String, Object>> userData;
}
