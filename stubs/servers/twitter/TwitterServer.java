/*
 * Stands in for Twitter's API (which can't be had here): a small working replacement for the calls
 * that twitter4j makes for the app: OAuth request token, authorize page, access token, status
 * update, credentials, user, user and mentions timelines, friendships. Plain HTTP on 127.0.0.1 at
 * an ephemeral port; tweets, tokens and friendships are kept in memory.
 */
package servers.twitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Twitter's replacement. Users are known by screen name; the help desk ("EnergyHelp") exists from
 * the start, and a user signs in on the authorize page by giving a screen name (made on first
 * use). The consumer key must be the app's. twitter4j reaches it through its own settings,
 * {@link #point()} sets them. twitter4j keeps the settings it reads first for the life of the
 * process, so {@link #start()} hands out the one server of the process.
 */
public final class TwitterServer {

    /** The app's consumer key (res/values twitter_consumer_key). */
    static final String CONSUMER_KEY = "local-consumer-key";
    /** The help desk's screen name. */
    public static final String HELPDESK = "EnergyHelp";

    private static TwitterServer running;

    private final HttpServer server;
    /** Users by screen name: id, name, screen_name. */
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    /** All tweets, oldest first. */
    public final List<JSONObject> tweets = new ArrayList<JSONObject>();
    /** Who follows whom: "follower>followed". */
    private final Set<String> follows = new HashSet<String>();
    /** Request tokens: token -> callback; then token -> verifier's screen name. */
    private final Map<String, String> requestCallbacks = new HashMap<String, String>();
    private final Map<String, String> verifiers = new HashMap<String, String>();
    /** Access tokens -> screen name. */
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private long nextId = 1000;

    private TwitterServer() throws Exception {
        user(HELPDESK).put("name", "Energy Help");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "twitter-replacement");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server of this process (started on first use). */
    public static synchronized TwitterServer start() throws Exception {
        if (running == null) {
            running = new TwitterServer();
        }
        return running;
    }

    /** Its address, http://127.0.0.1:PORT. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points twitter4j at this server through its own base-URL settings (system properties). */
    public TwitterServer point() {
        System.setProperty("twitter4j.restBaseURL", url() + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", url() + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", url() + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", url() + "/oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", url() + "/oauth/access_token");
        return this;
    }

    /** Whether a user follows another, both by screen name. */
    public synchronized boolean follows(String follower, String followed) {
        return follows.contains(follower + ">" + followed);
    }

    /** A user by screen name, made on first use. */
    private synchronized JSONObject user(String screenName) throws Exception {
        JSONObject u = users.get(screenName);
        if (u == null) {
            long id = nextId++;
            u = new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("name", screenName)
                    .put("screen_name", screenName).put("created_at", date(new Date()));
            users.put(screenName, u);
        }
        return u;
    }

    private static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new HashMap<String, String>();
            form(ex.getRequestURI().getRawQuery(), p);
            form(new String(read(ex.getRequestBody()), "UTF-8"), p);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("OAuth ")) {       // oauth_x="v", ...
                for (String part : auth.substring(6).split(",")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2) {
                        p.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
                    }
                }
            }
            synchronized (this) {
                route(ex, ex.getRequestURI().getPath(), p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", "{\"errors\":[{\"code\":131,\"message\":\"Internal error\"}]}");
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        if (path.startsWith("/oauth/")) {
            // Only the consumer key is compared here; OAuth signatures, timestamps and nonces are
            // never checked, whereas Twitter rejects a request whose signature does not verify.
            if (!CONSUMER_KEY.equals(p.get("oauth_consumer_key")) && !path.startsWith("/oauth/auth")) {
                send(ex, 401, "text/plain", "Invalid consumer key");
            } else if (path.equals("/oauth/request_token")) {
                String token = "rt" + (nextId++);
                requestCallbacks.put(token, p.get("oauth_callback"));
                send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=rs" + token
                        + "&oauth_callback_confirmed=true");
            } else if (!"POST".equals(ex.getRequestMethod())) {     // the authorize page
                send(ex, 200, "text/html", "<html><body><h1>Authorize the app to use your account?</h1>"
                        + "<form method=\"post\"><input type=\"hidden\" name=\"oauth_token\" value=\""
                        + p.get("oauth_token") + "\"/>Username <input name=\"screen_name\"/>"
                        + "<input type=\"submit\" value=\"Authorize app\"/></form></body></html>");
            } else if (path.equals("/oauth/access_token")) {
                String name = verifiers.remove(p.get("oauth_token") + " " + p.get("oauth_verifier"));
                if (name == null) {
                    send(ex, 401, "text/plain", "Invalid request token or verifier");
                    return;
                }
                String token = user(name).getLong("id") + "-at" + (nextId++);
                accessTokens.put(token, name);
                send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=as" + token
                        + "&user_id=" + user(name).getLong("id") + "&screen_name=" + name);
            } else {                                                  // the authorize form posted
                String token = p.get("oauth_token");
                String name = p.get("screen_name");
                // Any non-blank screen name is accepted without a password, and an unknown name
                // becomes a new user, whereas Twitter makes the user sign in to an existing
                // account.
                if (!requestCallbacks.containsKey(token) || name == null || name.trim().isEmpty()) {
                    send(ex, 400, "text/html", "<html><body>Enter your username.</body></html>");
                    return;
                }
                String verifier = "v" + (nextId++);
                verifiers.put(token + " " + verifier, user(name.trim()).getString("screen_name"));
                ex.getResponseHeaders().set("Location", requestCallbacks.remove(token) + "?oauth_token="
                        + token + "&oauth_verifier=" + URLEncoder.encode(verifier, "UTF-8"));
                ex.sendResponseHeaders(302, -1);
            }
            return;
        }
        // The access token alone picks the caller; its secret and the request signature play no
        // part, unlike on Twitter.
        String me = accessTokens.get(p.get("oauth_token"));
        if (me == null) {
            send(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            return;
        }
        String api = path.replaceFirst("^/1\\.1/", "");
        Object reply;
        if (api.equals("account/verify_credentials.json")) {
            reply = user(me);
        } else if (api.equals("users/show.json")) {
            // An unknown screen name makes a new user, and an unknown user_id gives an empty
            // object, whereas Twitter answers 404 for a user it does not have.
            reply = p.containsKey("screen_name") ? user(p.get("screen_name")) : byId(p.get("user_id"));
        } else if (api.equals("statuses/update.json")) {
            // The text is stored as given, with no check on its length, on duplicates or on the
            // HTTP method, all of which Twitter enforces.
            JSONObject tweet = new JSONObject().put("id", nextId).put("id_str", String.valueOf(nextId++))
                    .put("text", p.get("status")).put("created_at", date(new Date())).put("user", user(me));
            tweets.add(tweet);
            reply = tweet;
        } else if (api.equals("statuses/user_timeline.json") || api.equals("statuses/mentions_timeline.json")) {
            boolean mentions = api.startsWith("statuses/m");
            JSONArray list = new JSONArray();                        // newest first, up to count
            // count has no upper limit here, and since_id, max_id and the other paging parameters
            // are ignored; Twitter caps these timelines at 200 tweets per request.
            int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : 20;
            for (int i = tweets.size() - 1; i >= 0 && list.length() < count; i--) {
                JSONObject t = tweets.get(i);
                boolean mine = t.getJSONObject("user").getString("screen_name").equals(me);
                if (mentions ? !mine && t.getString("text").contains("@" + me) : mine) {
                    list.put(t);
                }
            }
            reply = list;
        } else if (api.equals("friendships/show.json")) {
            // Unknown screen names are made into new users here rather than getting Twitter's 404.
            JSONObject source = user(p.get("source_screen_name").replace("@", ""));
            JSONObject target = user(p.get("target_screen_name").replace("@", ""));
            reply = new JSONObject().put("relationship", new JSONObject()
                    .put("source", side(source, target)).put("target", side(target, source)));
        } else if (api.equals("friendships/create.json") || api.equals("friendships/destroy.json")) {
            String followed = p.containsKey("screen_name") ? p.get("screen_name") : byId(p.get("user_id")).getString("screen_name");
            if (api.contains("create")) {
                follows.add(me + ">" + followed);
            } else {
                follows.remove(me + ">" + followed);
            }
            reply = user(followed);
        } else {
            send(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist\"}]}");
            return;
        }
        send(ex, 200, "application/json", reply.toString());
    }

    /** One side of a relationship, seen from user a towards user b. */
    private JSONObject side(JSONObject a, JSONObject b) throws Exception {
        String an = a.getString("screen_name");
        String bn = b.getString("screen_name");
        // Every relationship flag other than following and followed_by is fixed at false.
        return new JSONObject().put("id", a.getLong("id")).put("id_str", a.getString("id_str")).put("screen_name", an)
                .put("following", follows.contains(an + ">" + bn)).put("followed_by", follows.contains(bn + ">" + an))
                .put("notifications_enabled", false).put("can_dm", false).put("blocking", false)
                .put("muting", false).put("want_retweets", false).put("all_replies", false).put("marked_spam", false);
    }

    private JSONObject byId(String id) throws Exception {
        for (JSONObject u : users.values()) {
            if (u.getString("id_str").equals(id)) {
                return u;
            }
        }
        return new JSONObject();
    }

    private static void form(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
