/*
 * Stands in for the monitoring collector that the monitoring beacons
 * (com.appdynamics.eumagent.runtime.private_) are sent to; that service cannot be had here. For
 * tests only.
 */
package servers.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small collector on 127.0.0.1 and an ephemeral port. POST /beacons takes a JSON array of
 * beacons (objects, each with an "eid"), sent with the app key in the "ky" header. The beacons are
 * kept in memory by app key, and the answer is HTTP 200 with {"mobileAgentToken": ...}, a token
 * given to the app key on its first batch and kept after. A missing key or a body that is not
 * such an array is answered with HTTP 400.
 */
public final class CollectorServer {

	private final Map<String, List<JSONObject>> beacons = new HashMap<String, List<JSONObject>>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final HttpServer server;

	private CollectorServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/beacons", this::handle);
		server.start();
	}

	public static CollectorServer start() throws IOException {
		return new CollectorServer();
	}

	/** Where beacons are posted. */
	public URL beaconUrl() throws IOException {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/beacons");
	}

	/** The beacons received for the app key, oldest first. */
	public synchronized List<JSONObject> beacons(String appKey) {
		List<JSONObject> list = beacons.get(appKey);
		return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
	}

	/** The token given to the app key, or null when it has sent nothing yet. */
	public synchronized String tokenFor(String appKey) {
		return tokens.get(appKey);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!exchange.getRequestMethod().equals("POST")) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			String appKey = exchange.getRequestHeaders().getFirst("ky");
			JSONArray batch = readBatch(exchange);
			if (appKey == null || appKey.trim().isEmpty() || batch == null) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			byte[] body = new JSONObject().put("mobileAgentToken", store(appKey, batch)).toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (JSONException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** Keeps the batch under the app key and returns the key's token. */
	private synchronized String store(String appKey, JSONArray batch) throws JSONException {
		List<JSONObject> list = beacons.get(appKey);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			beacons.put(appKey, list);
			tokens.put(appKey, UUID.randomUUID().toString());
		}
		for (int i = 0; i < batch.length(); i++) {
			list.add(batch.getJSONObject(i));
		}
		return tokens.get(appKey);
	}

	/** The body as an array of beacons, or null when it is not one. */
	private static JSONArray readBatch(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try (InputStream in = exchange.getRequestBody()) {
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
		}
		try {
			JSONArray batch = new JSONArray(new String(bytes.toByteArray(), "UTF-8"));
			for (int i = 0; i < batch.length(); i++) {
				JSONObject beacon = batch.optJSONObject(i);
				if (beacon == null || beacon.optString("eid").isEmpty()) {
					return null;
				}
			}
			return batch;
		} catch (JSONException e) {
			return null;
		}
	}
}
