package com.lantenex.android.britishgas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lantenex.android.britishgas.service.security.CertificateTrustManager;
import com.lantenex.android.britishgas.svc.impl.ServiceFuturesManager;
import com.lantenex.android.britishgas.testing.BackEndServer;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.URL;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import servers.backend.BackendServer;
import servers.chat.ChatServer;
import servers.push.PushServer;
import standin.androidkeystore.AndroidKeyStoreStandIn;

/**
 * Does the host's part for the app under Robolectric, for the launcher and the tests: starts the
 * servers' replacements and points the app at them, launches the manifest's launcher activity,
 * runs the services that the app starts or binds, keeps the activity stack (results, finishing,
 * clear-top), and after each step waits until the app's background work is done. Steps, one per
 * line: "click id", "type id text" (a slider: its value), "item id position", "tap text" (the view that shows it), "back",
 * "dialog id" (a view of the dialog
 * that shows), "notification" (taps the latest one), "dials id digits" (turns a meter's dials), "open pkg.Activity" (starts a screen that nothing in the app starts), "debuggable" (the test build), "popup id [item]" (a view of the latest popup window; a wheel is turned to the item), "web [name=value ...]" (the browser's part
 * for the showing WebView's page), "agent text" (the chat agent's side: a line, or "state S",
 * "command C", "script ID text", "connect text"; see ChatServer.agent). An intent that leaves
 * the app is printed, not started.
 */
public final class AppDriver {

    public final BackendServer backend;
    public final PushServer push;
    public final ChatServer chat;
    public final Application app;
    private final PrintStream out;
    private final Deque<Entry> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /** AsyncTasks run here, so that the driver sees when they are done. */
    private final ThreadPoolExecutor tasks =
            new ThreadPoolExecutor(0, 64, 1, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
                @Override protected void afterExecute(Runnable task, Throwable t) {
                    pendingTasks.decrementAndGet();
                }
            };
    /**
     * AsyncTasks handed over, counted from the hand-over (which getActiveCount() misses). Those
     * handed over while holding (a step, until the screens that it started are up) wait, as on a
     * device, where a screen opens well before the network answers; later ones start at once.
     */
    private final java.util.Queue<Runnable> handedOver = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private volatile boolean holding = true;
    private final java.util.concurrent.atomic.AtomicInteger pendingTasks = new java.util.concurrent.atomic.AtomicInteger();
    /** Intents that left the app, notifications posted, in order. */
    public final List<Intent> leftApp = new ArrayList<>();
    private final List<Notification> notificationsSeen = new ArrayList<>();
    private CharSequence lastToast;
    /** The page (or its form's target) that each WebView holds after a "web" step. */
    private final Map<WebView, String[]> webPages = new java.util.WeakHashMap<>();

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /** Starts the replacements and points the app at them; prints to out (may be null). */
    public AppDriver(PrintStream out) throws Exception {
        this.out = out;
        AndroidKeyStoreStandIn.install();
        push = PushServer.start();
        System.setProperty("push.domain", push.url());
        chat = ChatServer.start();
        System.setProperty(com.ixnotec.chat.NuanMessaging.SERVER_SETTING, chat.url());
        backend = BackendServer.start();
        System.setProperty(BackEndServer.ADDRESS_SETTING, backend.url());
        servers.twitter.TwitterServer.start().point();   // twitter4j's base-URL settings
        app = RuntimeEnvironment.getApplication();
        if (System.getProperty("log") != null) {   // -Dlog: the app's log too, which its test build writes
            org.robolectric.shadows.ShadowLog.stream = System.out;
            testBuild();
        }
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            if (holding) {
                handedOver.add(task);
            } else {
                tasks.execute(task);
            }
        });
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        System.setProperty("robolectric.bindRealServices", "true");   // bindService creates and binds the service
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);   // a phone
        new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Download").mkdirs();   // with its Download folder
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        ResolveInfo pdfViewer = new ResolveInfo();                     // and a PDF viewer app
        pdfViewer.activityInfo = new android.content.pm.ActivityInfo();
        pdfViewer.activityInfo.packageName = "pdf.viewer";
        pdfViewer.activityInfo.name = "pdf.viewer.ViewActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://pdf/test.pdf"), "application/pdf"), pdfViewer);
    }

    public void stop() {
        backend.stop();
        push.stop();
        chat.stop();
        try {   // the chat SDK's profile syncs still waiting belong to this run: a later run's would
                // take its token request's callback (the SDK keeps one)
            java.lang.reflect.Field queue = com.ixnotec.profile.ProfileManager.class.getDeclaredField("syncQueue");
            queue.setAccessible(true);
            Object sync = queue.get(com.ixnotec.profile.ProfileManager.getInstance());
            java.lang.reflect.Field pending = sync.getClass().getDeclaredField("pending");
            pending.setAccessible(true);
            ((java.util.Collection<?>) pending.get(sync)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        System.clearProperty(com.ixnotec.chat.NuanMessaging.SERVER_SETTING);
        System.clearProperty(BackEndServer.ADDRESS_SETTING);
        System.clearProperty("push.domain");
    }

    /** Launches the launcher activity, as the home screen would. */
    public AppDriver launch() throws Exception {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle("launch");
        return this;
    }

    /** Starts an activity of the app with the intent its caller gives. */
    public AppDriver open(Intent intent) throws Exception {
        start(intent, -1);
        settle("open");
        return this;
    }

    /** Logs in from the login screen with the given details and closes the what's-new popup if it shows. */
    public AppDriver logIn(String email, String password) throws Exception {
        step("type login " + email).step("type password " + password).step("click btnLogin");
        for (Dialog d : dialogs()) {
            View close = find(d.getWindow().getDecorView(), "closeNewButton");
            if (close != null && close.isShown()) {
                step("dialog closeNewButton");
            }
        }
        return this;
    }

    /** The activity on top, or null when none is left. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Carries out the step lines in order. */
    public AppDriver steps(String... lines) throws Exception {
        for (String line : lines) {
            step(line);
        }
        return this;
    }

    /** Carries out one step line. */
    public AppDriver step(String line) throws Exception {
        if (stack.isEmpty() && !line.trim().equals("launch")) {
            throw new IllegalStateException("app finished before: " + line);
        }
        String[] w = line.trim().split("\\s+", 3);
        Activity a = top();
        switch (w[0]) {
            case "click": view(a.getWindow().getDecorView(), w[1]).performClick(); break;
            case "type":
                View field = view(a.getWindow().getDecorView(), w[1]);
                if (field instanceof android.widget.SeekBar) {          // a slider: dragged to the value
                    ((android.widget.SeekBar) field).setProgress(Integer.parseInt(w[2]));
                } else {
                    ((TextView) field).setText(w.length > 2 ? w[2] : "");
                }
                break;
            case "item": item((ViewGroup) view(a.getWindow().getDecorView(), w[1]), Integer.parseInt(w[2])); break;
            case "tap": tap(a.getWindow().getDecorView(), line.trim().substring(4).trim()); break;
            case "drag": drag(view(a.getWindow().getDecorView(), w[1])); break;
            case "back":                                    // the back key, as the device sends it
                a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                break;
            case "dialog": dialogView(w[1]).performClick(); break;
            case "notification": tapNotification(); break;
            case "dials": dials((ViewGroup) view(a.getWindow().getDecorView(), w[1]), w[2]); break;
            case "upgrade": upgrade(); break;
            case "push": push(line.trim().substring(4).trim()); break;
            case "debuggable": testBuild(); break;
            case "launch": start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1); break;
            case "agent":                                          // the chat agent's side
                chat.agent(line.trim().substring(5));
                print("-- chat agent holds the customer's lines: " + chat.latest().customerLines());
                break;
            case "open": start(new Intent().setClassName(app, app.getPackageName() + "." + w[1]), -1); break;
            case "web": web(a, w.length > 1 ? line.trim().substring(3).trim() : ""); break;
            case "popup":                                          // a view of the latest popup window
                View inPopup = find(shadowOf(app).getLatestPopupWindow().getContentView(), w[1]);
                if (inPopup instanceof kankan.wheel.widget.WheelView) {            // a wheel: turned to the item
                    ((kankan.wheel.widget.WheelView) inPopup).setCurrentItem(Integer.parseInt(w[2]));
                } else {
                    inPopup.performClick();
                }
                break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        settle(line);
        return this;
    }

    /** Clicks the first shown view whose text holds the given text, or its nearest clickable parent. */
    private void tap(View root, String text) {
        View v = withText(root, text);
        if (v == null) {
            throw new IllegalArgumentException("no view shows '" + text + "' in " + top());
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private View withText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().replace("\n", " / ").contains(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Turns the meter dials in the group to the digits, left to right, as a user's swipes would. */
    private static void dials(ViewGroup group, String digits) {
        for (int i = 0, d = 0; i < group.getChildCount() && d < digits.length(); i++) {
            if (group.getChildAt(i) instanceof com.lantenex.android.britishgas.component.Dial) {
                ((com.lantenex.android.britishgas.component.Dial) group.getChildAt(i)).setSelectedIndex(digits.charAt(d++) - '0');
            }
        }
    }

    /** The host runs the app's test build (debuggable): BritishGasApplication.isTesting() holds from here on. */
    public void testBuild() throws Exception {
        app.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        Field testing = BritishGasApplication.class.getDeclaredField("testing");
        testing.setAccessible(true);
        testing.set(null, true);
    }

    /** The host's broadcast after the app is updated, to the receivers that the manifest declares for it. */
    public void upgrade() throws Exception {
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, android.net.Uri.parse("package:" + app.getPackageName()));
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(replaced, 0)) {
            ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, replaced);
        }
    }

    /**
     * The push service's part: the push replacement sends the text to the device registered last,
     * and it is handed to the app's message listener service as the device would.
     */
    public void push(String text) throws Exception {
        org.json.JSONObject message = push.send(text);
        if (message == null) {
            throw new IllegalStateException("no device is registered for push");
        }
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(receive, 0);
        android.os.Bundle data = new android.os.Bundle();
        data.putString("alert", message.getString("alert"));
        data.putString("tid", message.getString("tid"));
        ((com.google.android.gms.gcm.GcmListenerService) Robolectric.buildService(
                Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class), receive).create().get())
                .onMessageReceived(message.getString("from"), data);
    }

    /** A finger drags the view up to the top of the screen (the home handle is worked so). */
    private void drag(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        float[] ys = {at[1] + v.getHeight() / 2f, 1, 1};
        for (int i = 0; i < actions.length; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100 * i, actions[i], x, ys[i], 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void item(ViewGroup list, int position) {
        if (list instanceof android.widget.AbsSpinner) {       // a spinner: picks the entry
            ((android.widget.AbsSpinner) list).setSelection(position);
            return;
        }
        if (list instanceof kankan.wheel.widget.WheelView) {   // a wheel: turns it to the entry
            ((kankan.wheel.widget.WheelView) list).setCurrentItem(position);
            return;
        }
        if (list instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) list;
            if (position < av.getFirstVisiblePosition() || position > av.getLastVisiblePosition()) {
                av.setSelection(position);              // scrolls it into view
                shadowOf(Looper.getMainLooper()).idle();
            }
            View child = av.getChildAt(position - av.getFirstVisiblePosition());
            if (av.getOnItemClickListener() != null) {
                av.performItemClick(child, position, av.getAdapter().getItemId(position));
                return;
            }
            child.performClick();
            return;
        }
        list.getChildAt(position).performClick();
    }

    // ---- web pages ----

    /**
     * Does the browser's part for the page that the showing WebView holds (the URL it was told to
     * load, or the iframe of the page it was given as data): submits it to the replacement with the
     * given fields (a GET without fields), follows the redirects, and hands each URL to the
     * WebView's client as a page load would, keeping the cookies in the WebView's CookieManager.
     */
    private void web(Activity a, String fields) throws Exception {
        WebView webView = webView(a.getWindow().getDecorView());
        if (webView == null) {
            throw new IllegalArgumentException("no WebView shows in " + a);
        }
        String loaded = shadowOf(webView).getLastLoadedUrl();
        String[] held = webPages.get(webView);               // {URL loaded then, page reached}
        String url = held != null && String.valueOf(loaded).equals(held[0]) ? held[1] : loaded;
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        if (url == null && data != null) {
            Matcher iframe = Pattern.compile("<iframe[^>]*\\ssrc=\"([^\"]*)\"").matcher(data.data);
            url = iframe.find() ? iframe.group(1).replace("&amp;", "&") : null;
        }
        WebViewClient client = webView.getWebViewClient();
        CookieManager cookies = CookieManager.getInstance();
        CookieHandler appCookies = CookieHandler.getDefault();
        CookieHandler.setDefault(null);                      // the WebView keeps its own cookies
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, CertificateTrustManager.createTrustManagerFactory(app).getTrustManagers(), null);
            String body = fields.isEmpty() ? null : fields.replace(' ', '&');
            for (int hop = 0; url != null && hop < 10; hop++) {
                final String page = url;
                if (hop > 0 && client.shouldOverrideUrlLoading(webView, (WebResourceRequest) Proxy.newProxyInstance(
                        WebResourceRequest.class.getClassLoader(), new Class<?>[] { WebResourceRequest.class },
                        (proxy, m, args) -> m.getName().equals("getUrl") ? Uri.parse(page)
                                : m.getName().equals("getMethod") ? "GET" : m.getReturnType() == boolean.class
                                ? Boolean.valueOf(!m.getName().equals("hasGesture")) : new HashMap<String, String>()))) {
                    print("-- web: the app took " + page);
                    return;
                }
                if (!"127.0.0.1".equals(new URL(page).getHost())) {
                    print("-- web: not a replacement's page, left alone: " + page);
                    return;
                }
                client.onPageStarted(webView, page, null);
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(page).openConnection();
                if (c instanceof HttpsURLConnection) {                 // the chat's replacement is plain HTTP
                    ((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
                }
                c.setInstanceFollowRedirects(false);
                if (cookies.getCookie(page) != null) {
                    c.setRequestProperty("Cookie", cookies.getCookie(page));
                }
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    c.getOutputStream().write(body.getBytes("UTF-8"));
                }
                int status = c.getResponseCode();
                print("-- web " + (body == null ? "GET " : "POST ") + page + " -> " + status);
                for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
                    for (int i = 0; "Set-Cookie".equalsIgnoreCase(header.getKey()) && i < header.getValue().size(); i++) {
                        cookies.setCookie(page, header.getValue().get(i));
                    }
                }
                String location = c.getHeaderField("Location");
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                String text = in == null ? "" : new String(BackendServer.read(in), "UTF-8");
                client.onPageFinished(webView, page);
                url = status / 100 == 3 && location != null ? java.net.URI.create(page).resolve(location).toString() : null;   // any scheme
                body = null;
                if (url == null) {
                    Matcher form = Pattern.compile("<form[^>]*\\saction=\"([^\"]*)\"").matcher(text);
                    webPages.put(webView, new String[] { String.valueOf(loaded),
                            form.find() ? new URL(new URL(page), form.group(1).replace("&amp;", "&")).toString() : page });
                    print("   " + text.replaceAll("(?s)<(script|style).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                }
            }
        } finally {
            CookieHandler.setDefault(appCookies);
        }
    }

    private static WebView webView(View v) {
        if (v instanceof WebView && v.isShown()) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---- activities ----

    private void start(Intent intent, int requestCode) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        Class<?> cls = null;
        if (component != null && app.getPackageName().equals(component.getPackageName())) {
            try {
                cls = Class.forName(component.getClassName());
            } catch (ClassNotFoundException e) {
                cls = null;
            }
        }
        if (cls == null || !Activity.class.isAssignableFrom(cls)) {
            leftApp.add(intent);
            print("-- intent leaves the app: action=" + intent.getAction() + " data=" + intent.getDataString()
                    + " type=" + intent.getType() + (intent.getExtras() == null ? "" : " extras=" + intent.getExtras()));
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().controller.pause().stop().destroy();
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            boolean present = false;
            for (Entry e : stack) {
                present |= e.controller.get().getClass() == cls;
            }
            while (present && !stack.isEmpty()) {
                Entry e = stack.pop();
                boolean target = e.controller.get().getClass() == cls;
                e.controller.pause().stop().destroy();
                if (target) {
                    break;
                }
            }
        }
        if (!stack.isEmpty()) {
            stack.peek().controller.pause().stop();
        }
        intent.setComponent(new ComponentName(app, cls));
        print("-- start " + cls.getSimpleName());
        stack.push(new Entry(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup(), requestCode));
    }

    /** Starts what the activities started, drops the finished ones and hands their results back. */
    private boolean followActivities() throws Exception {
        boolean changed = false;
        // an activity's start shows both in its own list (with the request code) and in the app's
        List<org.robolectric.shadows.ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (Entry e : new ArrayList<>(stack)) {
            for (org.robolectric.shadows.ShadowActivity.IntentForResult next;
                    (next = shadowOf(e.controller.get()).getNextStartedActivityForResult()) != null;) {
                started.add(next);
            }
        }
        List<Intent> fromActivities = new ArrayList<>();
        for (org.robolectric.shadows.ShadowActivity.IntentForResult next : started) {
            fromActivities.add(next.intent);
        }
        List<Intent> others = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
            boolean seen = false;
            for (Iterator<Intent> it = fromActivities.iterator(); !seen && it.hasNext();) {
                Intent i = it.next();
                if (i == next || (i.filterEquals(next) && String.valueOf(i.getExtras()).equals(String.valueOf(next.getExtras())))) {
                    it.remove();
                    seen = true;
                }
            }
            if (!seen) {
                others.add(next);
            }
        }
        for (org.robolectric.shadows.ShadowActivity.IntentForResult next : started) {
            start(next.intent, next.requestCode);
            changed = true;
        }
        for (Intent next : others) {
            start(next, -1);
            changed = true;
        }
        for (Iterator<Entry> it = stack.iterator(); it.hasNext();) {
            Entry e = it.next();
            Activity a = e.controller.get();
            if (!a.isFinishing()) {
                continue;
            }
            boolean wasTop = e == stack.peek();
            it.remove();
            e.controller.pause().stop().destroy();
            changed = true;
            if (wasTop && !stack.isEmpty()) {
                Activity parent = stack.peek().controller.get();
                if (e.requestCode >= 0) {
                    Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onResult.setAccessible(true);
                    onResult.invoke(parent, e.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                if (!parent.isFinishing()) {
                    stack.peek().controller.restart().resume();   // one that finished on the result is not resumed
                }
            }
            it = stack.iterator();
        }
        return changed;
    }

    // ---- services ----

    private boolean followServices() throws Exception {
        boolean changed = false;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
            changed = true;
            ComponentName component = next.getComponent();
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveService(next, 0);
                if (info == null) {
                    continue;
                }
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            Class<?> cls;
            try {
                cls = Class.forName(component.getClassName());
            } catch (ClassNotFoundException e) {
                continue;
            }
            ServiceController<?> controller = services.get(cls.getName());
            if (controller == null) {
                controller = Robolectric.buildService(cls.asSubclass(android.app.Service.class), next).create();
                services.put(cls.getName(), controller);
            }
            controller.withIntent(next).startCommand(0, services.size());
        }
        return changed;
    }

    // ---- waiting ----

    /** Runs the main looper and the started services until the background work is done. */
    public void settle(String step) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean changed = followServices() | followActivities();
            holding = false;
            for (Runnable task; (task = handedOver.poll()) != null;) {
                tasks.execute(task);
            }
            if (changed || busy()) {
                quiet = 0;
                Thread.sleep(10);
            } else {
                quiet++;
                Thread.sleep(5);   // quiet for a little real time too: a worker may be between hand-over and run
            }
        }
        holding = true;
        report(step);
    }

    private boolean busy() throws Exception {
        if (!backend.isIdle() || !chat.isIdle() || pendingTasks.get() > 0) {
            return true;
        }
        com.android.volley.RequestQueue queue = com.ixnotec.chat.NuanMessaging.getInstance().getRequestQueue();
        Field current = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        if (queue != null && ((java.util.Set<?>) current.get(queue)).size() > chat.parkedPolls()) {
            return true;                                            // chat requests other than waiting polls
        }
        Field field = ServiceFuturesManager.class.getDeclaredField("executor");
        field.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
        if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
            return true;
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                return true;
            }
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    // ---- dialogs and notifications ----

    /** The dialogs that show over the top screen, latest last. */
    public List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context owner = d.getContext();
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (d.isShowing() && (!(owner instanceof Activity) || owner == top())) {
                showing.add(d);
            }
        }
        return showing;
    }

    private View dialogView(String idName) {
        List<Dialog> showing = dialogs();
        for (int i = showing.size() - 1; i >= 0; i--) {
            View v = find(showing.get(i).getWindow().getDecorView(), idName);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view with id '" + idName + "' in a dialog that shows");
    }

    private void tapNotification() throws Exception {
        List<Notification> all = notifications();
        if (all.isEmpty()) {
            throw new IllegalStateException("no notification to tap");
        }
        PendingIntent pending = all.get(all.size() - 1).contentIntent;
        Intent saved = shadowOf(pending).getSavedIntent();
        if (shadowOf(pending).isActivityIntent()) {
            start(saved, -1);
        } else if (shadowOf(pending).isServiceIntent()) {
            app.startService(saved);
        } else {
            app.sendBroadcast(saved);
        }
    }

    /** The notifications that the app has posted and not cancelled. */
    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    // ---- views ----

    public View view(String idName) {
        return view(top().getWindow().getDecorView(), idName);
    }

    private View view(View root, String idName) {
        View v = find(root, idName);
        if (v == null) {
            throw new IllegalArgumentException("no view with id '" + idName + "' in " + top());
        }
        return v;
    }

    private View find(View root, String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        return id == 0 ? null : root.findViewById(id);
    }

    /** The texts that show on the top screen, one per view. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (!stack.isEmpty()) {
            collect(top().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The texts of the dialogs that show. */
    public List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog d : dialogs()) {
            collect(d.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private void report(String step) {
        if (out == null) {
            return;
        }
        StringBuilder below = new StringBuilder();
        for (Iterator<Entry> it = stack.descendingIterator(); it.hasNext();) {
            below.append(below.length() == 0 ? "" : " > ").append(it.next().controller.get().getClass().getSimpleName());
        }
        print("== " + step + " -> " + (stack.isEmpty() ? "(no activity)" : top().getClass().getName())
                + "   [" + below + "]");
        for (String t : texts()) {
            print("   " + t);
        }
        List<String> dialog = dialogTexts();
        if (!dialog.isEmpty()) {
            print("-- dialog");
            for (String t : dialog) {
                print("   " + t);
            }
        }
        for (Notification n : notifications()) {
            if (notificationsSeen.contains(n)) {
                continue;
            }
            notificationsSeen.add(n);
            print("-- notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            print("-- toast: " + toast);
        }
        lastToast = toast;
    }

    private void collect(View v, List<String> texts) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = v.getId() > 0 ? idName(v) : "-";
            texts.add("[" + id + "] " + ((TextView) v).getText().toString().replace("\n", " / "));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "-";
        }
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }
}
