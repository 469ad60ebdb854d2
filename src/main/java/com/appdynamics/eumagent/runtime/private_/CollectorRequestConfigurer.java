/*
 * Holds the collector URLs, channel factory and agent config, and prepares a channel for a
 * request. configure sets fixed timeouts and identifying request properties, then returns the same
 * channel it was given.
 */
package com.appdynamics.eumagent.runtime.private_;

import com.appdynamics.eumagent.runtime.CollectorChannel;
import com.appdynamics.eumagent.runtime.CollectorChannelFactory;

import java.net.URL;

public final class CollectorRequestConfigurer {

	final URL beaconUrl;
	final URL reportUrl;
	final CollectorChannelFactory channelFactory;
	final AgentConfig config;

	public CollectorRequestConfigurer(URL beaconUrl, URL reportUrl, AgentConfig config, CollectorChannelFactory channelFactory) {
		this.beaconUrl = beaconUrl;
		this.reportUrl = reportUrl;
		this.channelFactory = channelFactory;
		this.config = config;
	}

	final CollectorChannel configure(CollectorChannel channel) {

		// Set the connection parameters
		channel.setConnectTimeout(30000);
		// Both timeouts are 30000 ms, which is 30 seconds.
		channel.setReadTimeout(30000);

		AgentConfig config = this.config;
		
		// Values are read from the config on every call, not copied at construction.
		channel.addRequestProperty("ky", config.appKey);
		channel.addRequestProperty("an", config.appName);
		channel.addRequestProperty("osn", "Android");
		channel.addRequestProperty("bid", config.buildId);
		channel.addRequestProperty("cap", "s:1");

		return channel;
	}
}
