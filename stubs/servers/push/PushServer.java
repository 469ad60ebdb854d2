/*
 * Stands in for the push notification server that the push SDK (com.galbevel) registers devices
 * with; that server cannot be had here. For tests and the launcher only.
 */
package servers.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small push server on 127.0.0.1 and an ephemeral port. It takes the push SDK's requests:
 * <ul>
 * <li>POST /appnotify/register {"registeruserinfo":{appid, pushid, deviceid, projectid, os, ..., tags}}</li>
 * <li>PUT /appnotify/register {"updateuserinfo":{pushid, appid, pushnotify, tags}}</li>
 * <li>PUT /appnotify/updatedelivery {"updatedelivery":{appid, pushid, transid, status}}</li>
 * </ul>
 * The apps it serves (app id = project number) come from push-apps.properties beside this file;
 * registrations are kept in memory. Every answer is HTTP 200 with
 * {"response":{"code":..., "message":...}}: code "0" when the request is well formed and fits
 * what is held, otherwise one of the error codes below.
 */
public final class PushServer {

	public static final String CODE_OK = "0";
	/** Not JSON, or a field is missing or empty. */
	public static final String CODE_MALFORMED = "1";
	/** The app id is not served, or the project number is not that app's. */
	public static final String CODE_UNKNOWN_APP = "2";
	/** The push id was never registered for the app. */
	public static final String CODE_NOT_REGISTERED = "3";

	private final Properties apps;
	/** Registrations by app id and push id. */
	private final Map<String, JSONObject> registrations = new HashMap<String, JSONObject>();
	/** Key of the registration made last, and the number of messages sent. */
	private String lastRegistered;
	private int sent;
	private final HttpServer server;

	private PushServer(Properties apps) throws IOException {
		this.apps = apps;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/appnotify/register", this::handle);
		server.createContext("/appnotify/updatedelivery", this::handle);
		server.start();
	}

	/**
	 * Starts a server serving the apps listed in stubs/servers/push/push-apps.properties (found
	 * from the "basedir" property, else the working directory).
	 */
	public static PushServer start() throws IOException {
		Properties apps = new Properties();
		File seed = new File(System.getProperty("basedir", "."), "stubs/servers/push/push-apps.properties");
		try (Reader reader = new InputStreamReader(new FileInputStream(seed), "UTF-8")) {
			apps.load(reader);
		}
		return new PushServer(apps);
	}

	/** The address to give the push SDK as its "push.domain" setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** A copy of what is held for the device, or null when it is not registered. */
	public synchronized JSONObject registration(String appId, String pushId) throws JSONException {
		JSONObject held = registrations.get(key(appId, pushId));
		return held == null ? null : new JSONObject(held.toString());
	}

	/**
	 * Sends a message to the device registered last: the message gets a new transaction id and is
	 * kept with the registration ("sent"). Returns what the push service hands the device
	 * ({"from": project number, "alert": text, "tid": transaction id}), or null when no device is
	 * registered.
	 */
	public synchronized JSONObject send(String text) throws JSONException {
		if (lastRegistered == null) {
			return null;
		}
		JSONObject held = registrations.get(lastRegistered);
		String tid = "T" + (++sent);
		JSONArray messages = held.optJSONArray("sent");
		if (messages == null) {
			messages = new JSONArray();
			held.put("sent", messages);
		}
		messages.put(new JSONObject().put("tid", tid).put("alert", text));
		return new JSONObject().put("from", held.getString("projectid")).put("alert", text).put("tid", tid);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			String code;
			if (path.equals("/appnotify/register") && method.equals("POST")) {
				code = register(readJson(exchange, "registeruserinfo"));
			} else if (path.equals("/appnotify/register") && method.equals("PUT")) {
				code = updateUserInfo(readJson(exchange, "updateuserinfo"));
			} else if (path.equals("/appnotify/updatedelivery") && method.equals("PUT")) {
				code = updateDelivery(readJson(exchange, "updatedelivery"));
			} else {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			JSONObject response = new JSONObject();
			response.put("code", code);
			response.put("message", message(code));
			byte[] body = new JSONObject().put("response", response).toString().getBytes("UTF-8");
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

	private synchronized String register(JSONObject info) throws JSONException {
		if (!hasFields(info, "appid", "pushid", "deviceid", "projectid", "os") || info.optJSONObject("tags") == null) {
			return CODE_MALFORMED;
		}
		String appId = info.getString("appid");
		if (!info.getString("projectid").equals(apps.getProperty(appId))) {
			return CODE_UNKNOWN_APP;
		}
		lastRegistered = key(appId, info.getString("pushid"));
		registrations.put(lastRegistered, new JSONObject(info.toString()));
		return CODE_OK;
	}

	private synchronized String updateUserInfo(JSONObject info) throws JSONException {
		if (!hasFields(info, "appid", "pushid", "pushnotify") || info.optJSONObject("tags") == null) {
			return CODE_MALFORMED;
		}
		JSONObject held = held(info);
		if (held == null) {
			return apps.getProperty(info.getString("appid")) == null ? CODE_UNKNOWN_APP : CODE_NOT_REGISTERED;
		}
		held.put("pushnotify", info.getString("pushnotify"));
		JSONObject tags = info.getJSONObject("tags");
		JSONObject heldTags = held.getJSONObject("tags");
		for (Iterator<String> keys = tags.keys(); keys.hasNext();) {
			String name = keys.next();
			heldTags.put(name, tags.get(name));
		}
		return CODE_OK;
	}

	private synchronized String updateDelivery(JSONObject info) throws JSONException {
		if (!hasFields(info, "appid", "pushid", "transid", "status")) {
			return CODE_MALFORMED;
		}
		JSONObject held = held(info);
		if (held == null) {
			return apps.getProperty(info.getString("appid")) == null ? CODE_UNKNOWN_APP : CODE_NOT_REGISTERED;
		}
		JSONArray deliveries = held.optJSONArray("deliveries");
		if (deliveries == null) {
			deliveries = new JSONArray();
			held.put("deliveries", deliveries);
		}
		deliveries.put(new JSONObject().put("transid", info.getString("transid")).put("status", info.getString("status")));
		return CODE_OK;
	}

	private JSONObject held(JSONObject info) throws JSONException {
		return registrations.get(key(info.getString("appid"), info.getString("pushid")));
	}

	/** The wrapper object of the body, or null when the body is not JSON or lacks it. */
	private static JSONObject readJson(HttpExchange exchange, String wrapper) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try (InputStream in = exchange.getRequestBody()) {
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
		}
		try {
			return new JSONObject(new String(bytes.toByteArray(), "UTF-8")).optJSONObject(wrapper);
		} catch (JSONException e) {
			return null;
		}
	}

	private static boolean hasFields(JSONObject info, String... names) {
		if (info == null) {
			return false;
		}
		for (String name : names) {
			if (info.isNull(name) || info.optString(name).trim().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	private static String message(String code) {
		switch (code) {
			case CODE_OK: return "ok";
			case CODE_MALFORMED: return "malformed request";
			case CODE_UNKNOWN_APP: return "app id not found";
			default: return "device not registered";
		}
	}

	private static String key(String appId, String pushId) {
		return appId + "\n" + pushId;
	}
}
