/*
 * Starts a local collector server and builds a channel to its beacon URL.
 * CollectorRequestConfigurer sets the request up from an agent config, and the test posts a JSON
 * array holding one breadcrumb. It then checks the HTTP status, that the reply carries the token
 * the server issued for the app key, and that exactly one beacon with the breadcrumb's text and
 * type arrived.
 */
package com.appdynamics.eumagent.runtime.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.appdynamics.eumagent.runtime.CollectorChannelFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import servers.collector.CollectorServer;

/**
 * Does the monitoring runtime's part (which is not here): a beacon is written through
 * HttpCollectorChannel, configured by CollectorRequestConfigurer, to the collector replacement,
 * and the reply is read back.
 */
public class HttpCollectorChannelTest {

	@Test
	public void beaconReachesCollectorAndReplyIsReadBack() throws Exception {
		CollectorServer collector = CollectorServer.start();
		// Stopping the server in finally keeps a failed assertion from leaving it running.
		try {
			AgentConfig config = new AgentConfig();
			config.appKey = "APPDYNAMICS_APP_KEY";
			config.appName = "the app";
			config.buildId = "build-1";
			Breadcrumb crumb = new Breadcrumb();
			crumb.text = "Opened the meter reading screen";

			HttpCollectorChannel channel = new HttpCollectorChannel();
			channel.setURL(collector.beaconUrl());
			channel.setRequestMethod("POST");
			// Configuration happens before getOutputStream is first called, so what it sets is in
			// place when the body is written.
			new CollectorRequestConfigurer(collector.beaconUrl(), null, config, new CollectorChannelFactory() { })
					.configure(channel);
			// Try-with-resources closes the writer, which flushes and ends the body before the
			// response code is read.
			try (Writer out = new OutputStreamWriter(channel.getOutputStream(), "UTF-8")) {
				out.write("[");
				crumb.writeTo(out);
				out.write("]");
			}

			assertEquals(200, channel.getResponseCode());
			JSONObject reply = new JSONObject(read(channel.getInputStream()));
			assertNotNull(collector.tokenFor("APPDYNAMICS_APP_KEY"));
			// The reply has to match the token the server holds for this key, not just contain any
			// string.
			assertEquals(collector.tokenFor("APPDYNAMICS_APP_KEY"), reply.getString("mobileAgentToken"));
			List<JSONObject> received = collector.beacons("APPDYNAMICS_APP_KEY");
			assertEquals(1, received.size());
			assertEquals("Opened the meter reading screen", received.get(0).getString("text"));
			assertEquals("breadcrumb", received.get(0).getString("type"));
		} finally {
			collector.stop();
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Copies until read returns 0 or -1, then closes the stream.
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return new String(bytes.toByteArray(), "UTF-8");
	}
}
