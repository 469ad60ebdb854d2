/*
 * Stand-in for the monitoring runtime's com.appdynamics.eumagent.runtime.private_.BeaconStore
 * (not served by Maven Central). Only the members the beacon classes call.
 */
package com.appdynamics.eumagent.runtime.private_;

/**
 * Keeps beacons that are waiting to be sent.
 */
public interface BeaconStore {

	/** Prepares the store for use. */
	void initialize();

	/** Reads back the beacons kept from earlier runs. */
	void load();

	/** Drops every kept beacon. */
	void clear();
}
