/*
 * Stands in for the chat service that the chat SDK (com.ixnotec) talks to: its token, API,
 * file-transfer and tag hosts, which cannot be had here. For tests and the launcher only.
 */
package servers.chat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat service's replacement: plain HTTP on 127.0.0.1 and an ephemeral port, one address for
 * the token (/oauth-server), API (/engagementAPI, /tagserver/v1, /tagserver/surveys), file-transfer
 * (/filetransfer, /chatfiles) and tag (/tagserver/scripts, /tagserver/v1/getNativeAutomaton,
 * /tagserver/logging) hosts. The SDK reaches it through the "chat.server.url" setting.
 * <p>
 * Seeded from chat-seed.json beside this file: the API clients, the agent groups per site,
 * business unit and group with their agents and whether the group is within its hours, opener
 * scripts, guide automatons and the pages that agents link to (their title, description, image). Tokens, engagements and their messages are held in memory. The
 * customer's side is the app; the agent's side is driven by {@link #agent(String)} (the
 * launcher's "agent" step and the tests), so every agent line comes from a run.
 */
public final class ChatServer {

	/** One engagement: its ids, agent group, assigned agent and the messages of both sides. */
	public static final class Engagement {
		public final String id;
		public final String customerId;
		public final JSONObject group;
		public String status;
		public JSONObject agent;
		public boolean closed;
		public boolean customerTyping;
		public final List<JSONObject> messages = new ArrayList<JSONObject>();
		public final Map<String, String> dataPass = new LinkedHashMap<String, String>();
		public final List<String> activities = new ArrayList<String>();
		public final List<String> transcriptsEmailed = new ArrayList<String>();
		public final List<JSONObject> events = new ArrayList<JSONObject>();
		/** How many messages the customer has been given; the polls that wait for more. */
		int delivered;
		int waiting;
		/** When a poll was last answered with messages: the next one follows shortly. */
		long answeredAt;

		Engagement(String id, String customerId, JSONObject group) {
			this.id = id;
			this.customerId = customerId;
			this.group = group;
		}

		/** The texts of the customer's chat lines after the initial message, in order. */
		public synchronized List<String> customerLines() throws JSONException {
			List<String> lines = new ArrayList<String>();
			for (JSONObject m : messages) {
				if (m.optBoolean("fromCustomer") && !m.optBoolean("initial") && "chatLine".equals(m.getString("messageType"))) {
					lines.add(m.getString("messageText"));
				}
			}
			return lines;
		}
	}

	private final JSONObject seed;
	private final HttpServer server;
	/** Access tokens to their expiry (ms). */
	private final Map<String, Long> tokens = new HashMap<String, Long>();
	private final Map<String, Engagement> engagements = new LinkedHashMap<String, Engagement>();
	/** Uploaded files by site id and file name. */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** The transcript e-mails sent, in order: {"to", "text"}, as the backend's replacement keeps its own. */
	private final List<JSONObject> emails = new ArrayList<JSONObject>();
	/** What the customer's side sent, in order: its messages after the engagement and its files. */
	private final List<String> received = new ArrayList<String>();
	/** Profiles and guide events posted, in order. */
	public final List<JSONObject> profiles = new ArrayList<JSONObject>();
	public final List<JSONObject> guideEvents = new ArrayList<JSONObject>();
	private final AtomicInteger inFlight = new AtomicInteger();
	private int nextId = 1;
	private int parked;
	/** Long polls wait this long for a message before answering with none. */
	long pollMillis = 20000;

	private ChatServer(JSONObject seed) throws IOException {
		this.seed = seed;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "chat-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Starts a server seeded from stubs/servers/chat/chat-seed.json (found from the "basedir"
	 * property, else the working directory).
	 */
	public static ChatServer start() throws Exception {
		File file = new File(System.getProperty("basedir", "."), "stubs/servers/chat/chat-seed.json");
		return new ChatServer(new JSONObject(new String(read(new FileInputStream(file)), StandardCharsets.UTF_8)));
	}

	/** The address to give the SDK as its "chat.server.url" setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		synchronized (this) {
			pollMillis = 0;
			notifyAll();
		}
		server.stop(0);
	}

	/** The transcript e-mails sent so far, in order: {"to", "text"}. */
	public synchronized List<JSONObject> emails() {
		return new ArrayList<JSONObject>(emails);
	}

	/** What the customer's side has sent so far, in order: each message (its type and fields) and each file. */
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	/** The long polls that wait for a message. */
	public synchronized int parkedPolls() {
		return parked;
	}

	/**
	 * True while no request is being handled, other than long polls that wait for a message and
	 * have none to take yet, and no poll that follows an answered one is due.
	 */
	public synchronized boolean isIdle() {
		for (Engagement e : engagements.values()) {
			if ((e.waiting > 0 && (pending(e) > 0 || e.closed))
					|| (!e.closed && System.currentTimeMillis() - e.answeredAt < 1000)) {
				return false;
			}
		}
		return inFlight.get() == 0;
	}

	/** The latest engagement, or null. */
	public synchronized Engagement latest() {
		Engagement last = null;
		for (Engagement e : engagements.values()) {
			last = e;
		}
		return last;
	}

	/** Makes every token issued so far invalid, as when the service forgets them. */
	public synchronized void revokeTokens() {
		tokens.clear();
	}

	/** The seed entry of an agent (mutable: its "status" decides availability), or null. */
	public synchronized JSONObject agentById(String agentId) throws JSONException {
		JSONArray groups = seed.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONArray agents = groups.getJSONObject(i).getJSONArray("agents");
			for (int j = 0; j < agents.length(); j++) {
				if (agents.getJSONObject(j).getString("agentID").equals(agentId)) {
					return agents.getJSONObject(j);
				}
			}
		}
		return null;
	}

	/**
	 * The agent's side of the latest open engagement. The line is a chat line from the agent,
	 * unless it starts with a keyword: "state S" (assigned, closed, agentIsTyping, transfer,
	 * queued), "command C" (a command whose chat.cmd and text are C, e.g. "Show File Upload" or
	 * SWITCH_TO_CALL), "script ID TEXT" (a chat line carrying script.id, which opens the push
	 * form), "connect TEXT" (a member-connected notice). An agent that says anything first takes
	 * the engagement: "assigned" goes out before the line.
	 */
	public synchronized void agent(String line) throws JSONException {
		Engagement e = latest();
		if (e == null || e.closed) {
			throw new IllegalStateException("no open engagement for the agent");
		}
		String[] w = line.trim().split("\\s+", 2);
		String rest = w.length > 1 ? w[1] : "";
		if (e.agent == null && !(w[0].equals("state") && rest.equals("assigned"))) {
			assign(e);
		}
		JSONObject m;
		switch (w[0]) {
			case "state":
				if (rest.equals("assigned")) {
					assign(e);
					notifyAll();
					return;
				}
				m = message("stateChange", e).put("state", rest).put("display.text", stateText(e, rest))
						.put("client.display.text", stateText(e, rest)).put("escalate", "false");
				if (rest.equals("closed")) {
					e.closed = true;
				}
				break;
			case "command":
				m = message("command", e).put("chat.cmd", rest).put("messageText", rest).put("initiator", "agent");
				break;
			case "script":
				String[] s = rest.split("\\s+", 2);
				m = message("chatLine", e).put("script.id", s[0]).put("messageText", s.length > 1 ? s[1] : "");
				break;
			case "connect":
				m = message("chatroom.member_connected", e).put("display.text", rest)
						.put("chatroom.member.id", e.agent.getString("agentID")).put("chatroom.member.type", "agent");
				break;
			default:
				m = message("chatLine", e).put("messageText", line.trim());
		}
		e.messages.add(m);
		notifyAll();
	}

	private void assign(Engagement e) throws JSONException {
		JSONArray agents = e.group.getJSONArray("agents");
		e.agent = agents.length() > 0 ? agents.getJSONObject(0) : new JSONObject().put("agentID", "agent").put("alias", "Agent");
		e.status = "accepted";
		e.messages.add(message("stateChange", e).put("state", "assigned")
				.put("display.text", e.agent.getString("alias") + " has joined the chat"));
	}

	private String stateText(Engagement e, String state) throws JSONException {
		String alias = e.agent.getString("alias");
		switch (state) {
			case "closed": return alias + " has closed the chat";
			case "agentIsTyping": return alias + " is typing";
			case "transfer": return alias + " is transferring you";
			default: return state;
		}
	}

	/** A message from the agent's side with the fields the SDK reads (all strings). */
	private JSONObject message(String type, Engagement e) throws JSONException {
		JSONObject m = new JSONObject().put("messageType", type).put("messageTimestamp", String.valueOf(System.currentTimeMillis()))
				.put("agentGroupID", e.group.getString("agentGroupID")).put("business_unit.id", e.group.getString("businessUnitID"));
		if (e.agent != null) {
			m.put("agentID", e.agent.getString("agentID")).put("agent.alias", e.agent.getString("alias"));
		}
		return m;
	}

	// ---- requests ----

	private void handle(HttpExchange ex) throws IOException {
		inFlight.incrementAndGet();
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			byte[] body = read(ex.getRequestBody());
			Map<String, String> p = query(ex.getRequestURI().getRawQuery());
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("application/x-www-form-urlencoded")) {
				p.putAll(query(new String(body, StandardCharsets.UTF_8)));
			}
			if (path.equals("/oauth-server/oauth/token") && method.equals("POST")) {
				token(ex, p);
			} else if (path.startsWith("/chatfiles/")) {
				byte[] file;
				synchronized (this) {
					file = files.get(path.substring("/chatfiles/".length()));
				}
				send(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
			} else if (path.equals("/survey/postchat") || path.equals("/tagserver/surveys/launchNativePostChatSurvey")) {
				page(ex, path, p);
			} else if (seed.getJSONObject("pages").has(path)) {
				JSONObject page = seed.getJSONObject("pages").getJSONObject(path);   // pages that agents link to
				send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + page.getString("title")
						+ "</title><meta name=\"description\" content=\"" + page.getString("description")
						+ "\"><meta property=\"og:image\" content=\"" + page.getString("image")
						+ "\"></head><body>" + page.getString("title") + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/filetransfer/rest/cont/uploadFile") && method.equals("POST")) {
				upload(ex, body, type);                   // the file-transfer host takes no token
			} else if (!path.startsWith("/tagserver/scripts/") && !path.startsWith("/tagserver/logging/")
					&& !path.equals("/tagserver/v1/getNativeAutomaton") && !authorized(ex)) {   // the tag host takes no token
				json(ex, 401, new JSONObject().put("error", "invalid_token"));
			} else if (path.equals("/engagementAPI/v1/customer/message") && method.equals("GET")) {
				inFlight.decrementAndGet();
				try {
					poll(ex, p);
				} finally {
					inFlight.incrementAndGet();
				}
			} else {
				api(ex, path, p, body, type);
			}
		} catch (JSONException | RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
			inFlight.decrementAndGet();
		}
	}

	/** A1: client credentials in Basic auth, client_id and grant type in the form. */
	private void token(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String[] idSecret = auth == null || !auth.startsWith("Basic ") ? new String[0]
				: new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		JSONObject clients = seed.getJSONObject("clients");
		if (idSecret.length != 2 || !idSecret[1].equals(clients.optString(idSecret[0], null))
				|| !idSecret[0].equals(p.get("client_id")) || !"client_credentials".equals(p.get("grant_type"))) {
			json(ex, 401, new JSONObject().put("error", "invalid_client"));
			return;
		}
		String token = "tok-" + newId();
		long seconds = seed.optLong("tokenSeconds", 3600);
		synchronized (this) {
			tokens.put(token, System.currentTimeMillis() + seconds * 1000);
		}
		json(ex, 200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", seconds));
	}

	private synchronized boolean authorized(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Long expiry = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
		return expiry != null && expiry > System.currentTimeMillis();
	}

	private void api(HttpExchange ex, String path, Map<String, String> p, byte[] body, String type)
			throws IOException, JSONException {
		switch (path) {
			case "/engagementAPI/v1/customer/agentAvailability":
				availability(ex, p);
				return;
			case "/engagementAPI/v1/customer/engagement":
				engage(ex, p);
				return;
			case "/tagserver/scripts/getScript":
				String script = seed.getJSONObject("scripts").optString(String.valueOf(p.get("scriptID")), null);
				send(ex, script == null ? 404 : 200, "text/xml; charset=utf-8",
						("<scripts><script>" + script + "</script></scripts>").getBytes(StandardCharsets.UTF_8));
				return;
			case "/tagserver/v1/getNativeAutomaton":
				JSONObject automaton = seed.getJSONObject("automatons").optJSONObject(String.valueOf(p.get("automatonID")));
				json(ex, automaton == null ? 404 : 200, automaton == null ? new JSONObject() : automaton);
				return;
			case "/tagserver/logging/logDataEvtList":
				JSONArray events = new JSONArray(p.get("stringifiedDataArray"));
				synchronized (this) {
					for (int i = 0; i < events.length(); i++) {
						guideEvents.add(events.getJSONObject(i));
					}
				}
				json(ex, 200, new JSONObject());
				return;
			case "/tagserver/v1/dataCollection/exposed":
				JSONObject posted = new JSONObject(new String(body, StandardCharsets.UTF_8));
				synchronized (this) {
					profiles.add(posted);
				}
				// a post without a session starts one: the reply names the visitor's session
				json(ex, 200, new JSONObject().put("sessionID", posted.has("sessionID") ? posted.getString("sessionID") : "session-" + newId()));
				return;
			case "/engagementAPI/v1/customer/conversationTranscript":
				history(ex, p);
				return;
			default:
		}
		// the rest belong to an engagement of the customer
		String engagementId = p.containsKey("engagementID") ? p.get("engagementID") : jsonField(body, "engagementID");
		Engagement e;
		synchronized (this) {
			e = engagements.get(engagementId);
		}
		String customerId = p.containsKey("customerID") ? p.get("customerID") : jsonField(body, "tcCustomerID");
		if (e == null || !e.customerId.equals(customerId)) {
			json(ex, 404, new JSONObject().put("error", "no such engagement"));
			return;
		}
		synchronized (this) {
			switch (path) {
				case "/engagementAPI/v1/customer/message":
					String messageType = p.get("messageType");
					if (messageType == null || (messageType.equals("chatLine") && isBlank(p.get("messageText")))) {
						json(ex, 400, new JSONObject().put("error", "messageType and messageText are required"));
						return;
					}
					JSONObject m = new JSONObject().put("fromCustomer", true);
					for (Map.Entry<String, String> f : p.entrySet()) {
						m.put(f.getKey(), f.getValue());
					}
					e.messages.add(m);
					Map<String, String> fields = new LinkedHashMap<String, String>(p);
					fields.keySet().removeAll(java.util.Arrays.asList("customerID", "engagementID", "messageType"));
					received.add(messageType + " " + fields);
					e.customerTyping = false;
					if ("closed".equals(p.get("state"))) {
						e.closed = true;
					}
					break;
				case "/engagementAPI/v1/customer/customerIsTyping":
					e.customerTyping = Boolean.parseBoolean(p.get("isTyping"));
					break;
				case "/engagementAPI/v1/customer/activity":
					e.activities.add(p.get("activityType"));
					break;
				case "/engagementAPI/v1/customer/dataPass":
					if (e.agent == null || !e.agent.getString("agentID").equals(p.get("agentID"))) {
						json(ex, 400, new JSONObject().put("error", "agentID is not the engagement's agent"));
						return;
					}
					for (Map.Entry<String, String> f : p.entrySet()) {
						if (!f.getKey().equals("customerID") && !f.getKey().equals("engagementID") && !f.getKey().equals("agentID")) {
							e.dataPass.put(f.getKey(), f.getValue());
						}
					}
					break;
				case "/engagementAPI/v1/customer/emailTranscript":
					String address = String.valueOf(p.get("emailAddress"));
					if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
						json(ex, 400, new JSONObject().put("error", "invalid emailAddress"));
						return;
					}
					e.transcriptsEmailed.add(address);
					emails.add(new JSONObject().put("to", address).put("text", transcript(e)));
					break;
				case "/engagementAPI/v1/customer/surveyUrl":
					json(ex, 200, new JSONObject().put("surveyUrl", url() + "/survey/postchat").put("surveyLaunchData",
							"siteID=" + e.group.getString("siteID") + "&engagementID=" + e.id + "&customerID=" + e.customerId));
					return;
				case "/engagementAPI/v1/customer/event/assisted":
					e.events.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
					break;
				default:
					json(ex, 404, new JSONObject().put("error", "unknown path " + path));
					return;
			}
		}
		json(ex, 200, new JSONObject().put("status", "ok"));
	}

	/**
	 * A12: the customer's conversation on the site, both sides: one conversation of all their
	 * engagements in order, or with mode=ALL each engagement as a conversation of its own; outcome
	 * "active" while the latest is open.
	 */
	private void history(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		JSONArray conversations = new JSONArray();
		JSONObject whole = new JSONObject().put("outcome", "none").put("messages", new JSONArray());
		synchronized (this) {
			for (Engagement e : engagements.values()) {
				if (e.customerId.equals(p.get("customerID")) && e.group.getString("siteID").equals(p.get("siteID"))) {
					JSONArray messages = new JSONArray();
					for (JSONObject m : e.messages) {
						messages.put(m);
						whole.getJSONArray("messages").put(m);
					}
					whole.put("outcome", e.closed ? "closed" : "active");
					conversations.put(new JSONObject().put("outcome", e.closed ? "closed" : "active").put("messages", messages));
				}
			}
		}
		json(ex, 200, "ALL".equals(p.get("mode")) ? new JSONObject().put("customerID", p.get("customerID"))
				.put("conversations", conversations) : whole.put("customerID", p.get("customerID")));
	}

	/** A2: availability of a group: online agents with room, else busy ones, and its hours. */
	private void availability(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		JSONObject group = group(p);
		if (group == null) {
			json(ex, 404, new JSONObject().put("error", "unknown agent group"));
			return;
		}
		String status = status(group);
		boolean available = status.equals("online")
				|| (status.equals("busy") && queued(group) < Double.parseDouble(p.containsKey("queueThreshold") ? p.get("queueThreshold") : "0"));
		json(ex, 200, new JSONObject().put("status", status).put("availability", String.valueOf(available))
				.put("inHOP", String.valueOf(group.getBoolean("inHOP"))));
	}

	/** A3: accepted when an agent is free, queued when they are all busy, else denied. */
	private void engage(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		JSONObject group = group(p);
		if (group == null || isBlank(p.get("InitialMessage")) || isBlank(p.get("businessRuleID"))) {
			json(ex, 400, new JSONObject().put("error", "siteID, businessUnitID, agentGroupID, InitialMessage and businessRuleID are required"));
			return;
		}
		String status = status(group);
		String result = !group.getBoolean("inHOP") ? "denied"
				: status.equals("online") ? "accepted" : status.equals("busy") ? "queued" : "denied";
		JSONObject reply = new JSONObject().put("status", result);
		if (!result.equals("denied")) {
			synchronized (this) {
				String customerId = p.containsKey("customerID") ? p.get("customerID") : "cust-" + newId();
				Engagement e = new Engagement("eng-" + newId(), customerId, group);
				e.status = result;
				e.messages.add(new JSONObject().put("fromCustomer", true).put("messageType", "chatLine")
						.put("messageText", p.get("InitialMessage")).put("initial", true));
				if (p.containsKey("customerName")) {
					e.dataPass.put("customerName", p.get("customerName"));
				}
				engagements.put(e.id, e);
				reply.put("customerID", customerId).put("engagementID", e.id);
			}
		}
		json(ex, 200, reply);
	}

	/** A4: the messages from the agent's side since the last poll; waits a while for one. */
	private void poll(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		JSONArray out = new JSONArray();
		synchronized (this) {
			Engagement e = engagements.get(p.get("engagementID"));
			if (e == null || !e.customerId.equals(p.get("customerID"))) {
				inFlight.incrementAndGet();
				json(ex, 401, new JSONObject().put("error", "no such engagement"));
				inFlight.decrementAndGet();
				return;
			}
			boolean whole = "true".equals(p.get("requestEntireTranscript"));
			e.answeredAt = 0;
			long until = System.currentTimeMillis() + pollMillis;
			parked++;
			e.waiting++;
			while (!whole && pending(e) == 0 && !e.closed && System.currentTimeMillis() < until) {
				try {
					wait(Math.max(1, until - System.currentTimeMillis()));
				} catch (InterruptedException ie) {
					break;
				}
			}
			parked--;
			e.waiting--;
			inFlight.incrementAndGet();
			for (int i = whole ? 0 : e.delivered; i < e.messages.size(); i++) {
				JSONObject m = e.messages.get(i);
				if (whole || !m.optBoolean("fromCustomer")) {
					out.put(m);
				}
			}
			e.delivered = e.messages.size();
			e.answeredAt = out.length() > 0 ? System.currentTimeMillis() : 0;
		}
		try {
			json(ex, 200, new JSONObject().put("messages", out));
		} finally {
			inFlight.decrementAndGet();
		}
	}

	/** The e-mail of an engagement's transcript: the chat lines of both sides, in order. */
	private static String transcript(Engagement e) throws JSONException {
		StringBuilder text = new StringBuilder("Your chat with " + (e.agent == null ? "us" : e.agent.getString("alias")) + ":");
		for (JSONObject m : e.messages) {
			if ("chatLine".equals(m.getString("messageType"))) {
				text.append('\n').append(m.optBoolean("fromCustomer") ? "You" : m.getString("agent.alias")).append(": ")
						.append(m.getString("messageText"));
			}
		}
		return text.toString();
	}

	private int pending(Engagement e) {
		int n = 0;
		for (int i = e.delivered; i < e.messages.size(); i++) {
			n += e.messages.get(i).optBoolean("fromCustomer") ? 0 : 1;
		}
		return n;
	}

	/** F1: a multipart upload with siteId and file; refused when too large or of a type not taken. */
	private void upload(HttpExchange ex, byte[] body, String type) throws IOException, JSONException {
		int b = type.indexOf("boundary=");
		if (b < 0) {
			json(ex, 400, new JSONObject().put("responseStatus", "FAILURE"));
			return;
		}
		String boundary = "--" + type.substring(b + 9).replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String siteId = null;
		String fileName = null;
		byte[] content = null;
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split);
			String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (file.find()) {
				fileName = new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				content = value.getBytes(StandardCharsets.ISO_8859_1);
			} else if (name.find() && name.group(1).equals("siteId")) {
				siteId = value;
			}
		}
		String extension = fileName == null || fileName.lastIndexOf('.') < 0 ? "" : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		boolean typeTaken = seed.getJSONArray("fileTypes").toString().contains("\"" + extension + "\"");
		if (siteId == null || content == null || !typeTaken || content.length > seed.getLong("maxFileBytes")) {
			json(ex, 200, new JSONObject().put("responseStatus", "FAILURE").put("fileName", String.valueOf(fileName)));
			return;
		}
		synchronized (this) {
			files.put(siteId + "/" + URLEncoder.encode(fileName, "UTF-8"), content);
			received.add("file " + fileName + " (" + content.length + " bytes) for site " + siteId);
		}
		json(ex, 200, new JSONObject().put("responseStatus", "SUCCESS").put("fileName", fileName));
	}

	/** S and A14: the post-chat survey page and the push form page, made for the engagement. */
	private void page(HttpExchange ex, String path, Map<String, String> p) throws IOException, JSONException {
		Engagement e;
		synchronized (this) {
			e = engagements.get(p.get("engagementID"));
		}
		if (e == null) {
			send(ex, 404, "text/html; charset=utf-8", "<html><body>No such chat</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String who = e.agent == null ? "our adviser" : e.agent.getString("alias");
		String title = path.startsWith("/survey") ? "How was your chat with " + who + "?" : "Form " + p.get("surveyID");
		send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><form><input name=\"rating\"/></form></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	// ---- helpers ----

	private synchronized JSONObject group(Map<String, String> p) throws JSONException {
		JSONArray groups = seed.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject g = groups.getJSONObject(i);
			if (g.getString("siteID").equals(p.get("siteID")) && g.getString("businessUnitID").equals(p.get("businessUnitID"))
					&& g.getString("agentGroupID").equals(p.get("agentGroupID"))) {
				return g;
			}
		}
		return null;
	}

	/** "online" when an agent is online with room for a chat, "busy" when one is busy or full, else "offline". */
	private synchronized String status(JSONObject group) throws JSONException {
		JSONArray agents = group.getJSONArray("agents");
		String status = "offline";
		for (int i = 0; i < agents.length(); i++) {
			JSONObject a = agents.getJSONObject(i);
			int chats = 0;
			for (Engagement e : engagements.values()) {
				chats += !e.closed && e.agent == a ? 1 : 0;
			}
			if (a.getString("status").equals("online") && chats < seed.getInt("maxChatsPerAgent")) {
				return "online";
			}
			if (!a.getString("status").equals("offline")) {
				status = "busy";
			}
		}
		return status;
	}

	private synchronized int queued(JSONObject group) {
		int n = 0;
		for (Engagement e : engagements.values()) {
			n += !e.closed && e.group == group && "queued".equals(e.status) ? 1 : 0;
		}
		return n;
	}

	private synchronized int newId() {
		return nextId++;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String jsonField(byte[] body, String name) {
		try {
			return new JSONObject(new String(body, StandardCharsets.UTF_8)).optString(name, null);
		} catch (JSONException e) {
			return null;
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = input.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			return bytes.toByteArray();
		}
	}
}
