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
 * that shows), "notification" (taps the latest one), "dials id digits" (turns a meter's dials), "open pkg.Activity" (starts a screen that nothing in the app starts; "open scheme:..." a link tapped), "shortcut id" (one of the app's shortcuts), "debuggable" (the test build), "popup id [item]" (a view of the latest popup window; a wheel is turned to the item), "swipe id" (a pager to its next page), "web [name=value ...]" (the browser's part
 * for the showing WebView's page), "agent text" (the chat agent's side: a line, or "state S",
 * "command C", "script ID text", "connect text"; see ChatServer.agent), "menu id" (selects the
 * options menu's item), "pick path" (the document picker hands back the file). Steps act on the
 * view that the user sees; "type" acts on the dialog that shows first; "tap" on a link's text
 * inside a text view touches the link. An intent that leaves the app is printed, not started; so
 * are the backend's and the chat replacement's e-mails, what the chat replacement receives, the
 * analytics hits and the video played.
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
    /** The screen that started the document picker (an intent that left the app) for its result, and its request code. */
    private Entry picker;
    /** The chat replacement's e-mails and what it received, printed so far. */
    private int chatEmailsSeen;
    private int receivedSeen;
    /** E-mails of the backend's replacement printed so far; the last analytics hit and video printed. */
    private int emailsSeen;
    private Map<String, String> lastHit;
    private View videoView;
    private String video;
    /** The page (or its form's target) that each WebView holds after a "web" step. */
    private final Map<WebView, String[]> webPages = new java.util.WeakHashMap<>();

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        /** The screen that started this one for its result, or null. */
        Entry caller;
        /** False for one that finished in onCreate: a device destroys it without starting it. */
        boolean started = true;
        /** Results that reached this screen while another stood above it: {requestCode, resultCode, data}. */
        final List<Object[]> results = new ArrayList<>();

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        /** Ends the screen: a started one is paused and stopped first. */
        void destroy() {
            if (started) {
                controller.pause().stop();
            }
            controller.destroy();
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
                View field = inDialog(w[1]) != null ? inDialog(w[1]) : view(a.getWindow().getDecorView(), w[1]);   // a dialog's first
                if (field instanceof android.widget.SeekBar) {          // a slider: dragged to the value
                    ((android.widget.SeekBar) field).setProgress(Integer.parseInt(w[2]));
                } else {
                    CharSequence error = ((TextView) field).getError();
                    ((TextView) field).setText(w.length > 2 ? w[2] : "");
                    if (error != null && error == ((TextView) field).getError()) {
                        ((TextView) field).setError(null);   // typing hides an error that no watcher set again, as the editor does
                    }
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
            case "menu": menu(a, w[1]); break;
            case "pick": pick(line.trim().substring(4).trim()); break;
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
            case "open":
                if (w[1].contains(":")) {                      // a link tapped: the device's VIEW intent for it
                    start(new Intent(Intent.ACTION_VIEW, Uri.parse(w[1])).addCategory(Intent.CATEGORY_BROWSABLE), -1);
                } else {
                    start(new Intent().setClassName(app, app.getPackageName() + "." + w[1]), -1);
                }
                break;
            case "shortcut": shortcut(w[1]); break;
            case "swipe": swipe(view(a.getWindow().getDecorView(), w[1])); break;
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

    /**
     * Clicks the first view that the user sees whose text holds the given text, or its nearest
     * clickable parent; where the screen doesn't show it, in the dialogs that show, newest first.
     */
    private void tap(View root, String text) {
        java.util.function.Predicate<View> shows = t -> t instanceof TextView
                && ((TextView) t).getText().toString().replace("\n", " / ").contains(text);
        View v = seen(root, shows);
        List<Dialog> showing = dialogs();
        for (int i = showing.size() - 1; v == null && i >= 0; i--) {
            v = seen(showing.get(i).getWindow().getDecorView(), shows);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view shows '" + text + "' in " + top());
        }
        if (v instanceof TextView && touchLink((TextView) v, text)) {
            return;
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /**
     * The first view from v down that matches and that the user sees: shown, and on the page that
     * its pager shows (a pager keeps the pages beside the showing one in the tree).
     */
    static View seen(View v, java.util.function.Predicate<View> match) {
        if (!v.isShown() || !onShowingPage(v)) {
            return null;
        }
        if (match.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = seen(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** False for a pager's page other than the one it shows. */
    private static boolean onShowingPage(View v) {
        if (!(v.getParent() instanceof android.support.v4.view.ViewPager)
                || ((android.support.v4.view.ViewPager.LayoutParams) v.getLayoutParams()).isDecor) {
            return true;
        }
        try {
            Field position = android.support.v4.view.ViewPager.LayoutParams.class.getDeclaredField("position");
            position.setAccessible(true);
            return position.getInt(v.getLayoutParams()) == ((android.support.v4.view.ViewPager) v.getParent()).getCurrentItem();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    /**
     * The home screen's part for one of the app's shortcuts (the launcher activity's
     * "android.app.shortcuts" XML): starts its intent, with its extras, as a new task.
     */
    private void shortcut(String shortcutId) throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        android.content.pm.ActivityInfo info = app.getPackageManager().getActivityInfo(launcher.getComponent(), PackageManager.GET_META_DATA);
        String ns = "http://schemas.android.com/apk/res/android";
        android.content.res.XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt("android.app.shortcuts"));
        Intent intent = null;
        boolean wanted = false;
        for (int event; (event = xml.next()) != org.xmlpull.v1.XmlPullParser.END_DOCUMENT;) {
            if (event != org.xmlpull.v1.XmlPullParser.START_TAG) {
                continue;
            }
            if (xml.getName().equals("shortcut")) {
                wanted = shortcutId.equals(xml.getAttributeValue(ns, "shortcutId"));
            } else if (wanted && xml.getName().equals("intent") && intent == null) {
                intent = new Intent(xml.getAttributeValue(ns, "action")).setClassName(
                        xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"));
            } else if (wanted && xml.getName().equals("extra") && intent != null) {
                android.os.Bundle extra = new android.os.Bundle();
                app.getResources().parseBundleExtra("extra", xml, extra);
                intent.putExtras(extra);
            }
        }
        if (intent == null) {
            throw new IllegalArgumentException("no shortcut '" + shortcutId + "'");
        }
        start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), -1);
    }

    /** A finger swipes the view from right to left (a pager turns to its next page). */
    private void swipe(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 5 ? android.view.MotionEvent.ACTION_UP
                    : android.view.MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, action, v.getWidth() * (0.9f - 0.16f * i), y, 0));
        }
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

    // ---- options menu, document picker, links in text ----

    /**
     * The device's options menu: it is made and prepared by the screen (and its fragments), and
     * the item of that id, which must show, is selected.
     */
    private void menu(Activity a, String idName) {
        android.view.Menu menu = new android.support.v7.view.menu.MenuBuilder(a);
        a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        android.view.MenuItem item = menu.findItem(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            throw new IllegalArgumentException("no menu item '" + idName + "' shows in " + a);
        }
        a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
    }

    /**
     * The device's document picker, which a screen started for its result, hands back the file at
     * the path as a document (a content URI whose name and size can be asked and whose content can
     * be read); then waits while the screen shows its progress (an upload).
     */
    private void pick(String path) throws Exception {
        java.io.File file = new java.io.File(path).getAbsoluteFile();
        if (picker == null || !file.isFile()) {
            throw new IllegalStateException(picker == null ? "no document picker was started" : "no file " + path);
        }
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        Entry owner = picker;
        picker = null;
        deliverResult(owner.controller.get(), owner.requestCode, Activity.RESULT_OK, new Intent().setData(new Uri.Builder()
                .scheme("content").authority(Documents.AUTHORITY).appendPath("document").appendPath(file.getPath()).build()));
        for (int i = 0; i < 600 && progressShows(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private boolean progressShows() {
        for (Dialog d : dialogs()) {
            if (d instanceof android.app.ProgressDialog && d.getWindow().getDecorView().isShown()) {
                return true;
            }
        }
        return false;
    }

    /** The device's documents, as its picker hands them out: the files of this machine by path. */
    public static final class Documents extends android.content.ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";

        private static java.io.File file(Uri uri) {
            return new java.io.File(uri.getLastPathSegment());
        }

        @Override public boolean onCreate() {
            return true;
        }

        @Override public android.database.Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(
                    new String[] {android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            c.addRow(new Object[] {file(uri).getName(), file(uri).length()});
            return c;
        }

        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, android.content.ContentValues values) {
            throw new UnsupportedOperationException("read only");
        }

        @Override public int delete(Uri uri, String where, String[] args) {
            throw new UnsupportedOperationException("read only");
        }

        @Override public int update(Uri uri, android.content.ContentValues values, String where, String[] args) {
            throw new UnsupportedOperationException("read only");
        }
    }

    /**
     * A finger's touch (down, up) on the link (a clickable span) that holds the text inside the
     * text view, handed to the view's movement method as the view hands it a touch; false when no
     * link holds the text. Robolectric measures no glyphs, so the layout can't tell where on the
     * line the link lies: the touch goes with a copy of the text in which the link covers it all.
     */
    private static boolean touchLink(TextView view, String text) {
        CharSequence shown = view.getText();
        int at = shown.toString().indexOf(text);
        if (!(shown instanceof android.text.Spanned) || at < 0 || view.getMovementMethod() == null || view.getLayout() == null) {
            return false;
        }
        android.text.style.ClickableSpan[] links = ((android.text.Spanned) shown).getSpans(at, at + text.length(),
                android.text.style.ClickableSpan.class);
        if (links.length == 0) {
            return false;
        }
        android.text.SpannableString touched = new android.text.SpannableString(shown.toString());
        touched.setSpan(links[0], 0, touched.length(), android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        view.getMovementMethod().onTouchEvent(view, touched, android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.getMovementMethod().onTouchEvent(view, touched, android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        return true;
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
        start(intent, requestCode, null);
    }

    /** Starts the activity of the intent above the others, for caller's result when requestCode is 0 or more. */
    private void start(Intent intent, int requestCode, Entry caller) throws Exception {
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
            Intent offered = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : null;
            if (offered != null) {                                       // what the chooser offers to share
                print("   chooser offers: action=" + offered.getAction() + " type=" + offered.getType() + " extras=" + String.valueOf(offered.getExtras()).replace("\n", " / "));
            }
            if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
                picker = requestCode >= 0 && !stack.isEmpty() ? new Entry(stack.peek().controller, requestCode) : null;   // for "pick"
            }
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().destroy();
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            boolean present = false;
            for (Entry e : stack) {
                present |= e.controller.get().getClass() == cls;
            }
            while (present && !stack.isEmpty()) {
                Entry e = stack.pop();
                boolean target = e.controller.get().getClass() == cls;
                e.destroy();
                if (target) {
                    break;
                }
            }
        }
        if (!stack.isEmpty() && stack.peek().started) {
            stack.peek().controller.pause().stop();
        }
        intent.setComponent(new ComponentName(app, cls));
        print("-- start " + cls.getSimpleName());
        Entry entry = new Entry(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).create(), requestCode);
        entry.caller = requestCode >= 0 ? caller : null;
        entry.started = !entry.controller.get().isFinishing();   // one that finished in onCreate is destroyed unstarted
        if (entry.started) {
            entry.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        stack.push(entry);
    }

    /** Hands a result to the activity's onActivityResult, as the device does. */
    private static void deliverResult(Activity a, int requestCode, int resultCode, Intent data) throws Exception {
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(a, requestCode, resultCode, data);
    }

    /** Starts what the activities started, drops the finished ones and hands their results back. */
    private boolean followActivities() throws Exception {
        boolean changed = false;
        // an activity's start shows both in its own list (with the request code) and in the app's
        List<org.robolectric.shadows.ShadowActivity.IntentForResult> started = new ArrayList<>();
        Map<org.robolectric.shadows.ShadowActivity.IntentForResult, Entry> callers = new HashMap<>();
        for (Entry e : new ArrayList<>(stack)) {
            for (org.robolectric.shadows.ShadowActivity.IntentForResult next;
                    (next = shadowOf(e.controller.get()).getNextStartedActivityForResult()) != null;) {
                started.add(next);
                callers.put(next, e);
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
            start(next.intent, next.requestCode, callers.get(next));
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
            e.destroy();
            changed = true;
            // its result goes to the screen that asked for it, which takes it when it next comes to the top
            if (e.caller != null && stack.contains(e.caller)) {
                e.caller.results.add(new Object[] { e.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent() });
            }
            if (wasTop && !stack.isEmpty()) {
                Entry below = stack.peek();
                for (Object[] result : below.results) {
                    deliverResult(below.controller.get(), (Integer) result[0], (Integer) result[1], (Intent) result[2]);
                }
                below.results.clear();
                if (!below.controller.get().isFinishing()) {
                    below.controller.restart().resume();   // one that finished on the result is not resumed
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
        if (picassoBusy()) {
            return true;
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                return true;
            }
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** True while Picasso loads an image or holds finished loads for their batch (a screen may wait for one). */
    private static boolean picassoBusy() throws Exception {
        Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Object picasso = singleton.get(null);
        if (picasso == null) {
            return false;
        }
        Field field = com.squareup.picasso.Picasso.class.getDeclaredField("dispatcher");
        field.setAccessible(true);
        Object dispatcher = field.get(picasso);
        Field hunters = dispatcher.getClass().getDeclaredField("hunterMap");
        Field batch = dispatcher.getClass().getDeclaredField("batch");
        hunters.setAccessible(true);
        batch.setAccessible(true);
        return !((Map<?, ?>) hunters.get(dispatcher)).isEmpty() || !((List<?>) batch.get(dispatcher)).isEmpty();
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
        View v = inDialog(idName);
        if (v == null) {
            throw new IllegalArgumentException("no view with id '" + idName + "' in a dialog that shows");
        }
        return v;
    }

    /** The view of that id in the latest dialog that shows it, or null. */
    View inDialog(String idName) {
        List<Dialog> showing = dialogs();
        for (int i = showing.size() - 1; i >= 0; i--) {
            View v = find(showing.get(i).getWindow().getDecorView(), idName);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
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

    /** The view of the id that the user sees (see seen), else the first in the tree. */
    private View find(View root, String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        if (id == 0) {
            return null;
        }
        final int wanted = id;
        View seen = seen(root, v -> v.getId() == wanted);
        return seen != null ? seen : root.findViewById(id);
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
        chatEmailsSeen = printEmails(chat.emails(), chatEmailsSeen);   // the chat replacement's transcript e-mails
        for (List<String> received = chat.received(); receivedSeen < received.size(); receivedSeen++) {
            print("-- chat service received: " + received.get(receivedSeen));
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            print("-- toast: " + toast);
        }
        lastToast = toast;
        reportSent();
    }

    /** Prints the e-mails ({"to", "text"}) after the first seen ones; returns how many are seen now. */
    private int printEmails(List<org.json.JSONObject> emails, int seen) {
        for (; seen < emails.size(); seen++) {
            print("-- e-mail to " + emails.get(seen).optString("to") + ": " + emails.get(seen).optString("text").replace("\n", " / "));
        }
        return seen;
    }

    /** Prints the e-mails that the backend's replacement sent, the analytics hits and the video that the step caused. */
    private void reportSent() {
        synchronized (backend.emails) {
            emailsSeen = printEmails(backend.emails, emailsSeen);
        }
        List<Map<String, String>> hits = com.omniture.collector.AnalyticsCollector.getLastHits();
        int from = hits.size();
        while (from > 0 && hits.get(from - 1) != lastHit) {    // back to the last one printed
            from--;
        }
        java.util.List<String> kept = java.util.Arrays.asList("package", "reportSuite", "trackingServer", "account",
                "appVersion", "secure", "testMode", "platform", "ucrn", "pageName", "siteSection");   // the app's and user's, or printed first
        for (Map<String, String> hit : hits.subList(from, hits.size())) {
            StringBuilder more = new StringBuilder();
            for (Map.Entry<String, String> v : hit.entrySet()) {
                more.append(kept.contains(v.getKey()) ? "" : ", " + v.getKey() + "=" + v.getValue());
            }
            print("-- analytics: pageName=" + hit.get("pageName") + ", siteSection=" + hit.get("siteSection") + more);
            lastHit = hit;
        }
        View player = stack.isEmpty() ? null : seen(top().getWindow().getDecorView(),
                v -> v instanceof com.google.android.youtube.player.YouTubePlayerView);
        String id = player == null ? null : ((com.google.android.youtube.player.YouTubePlayerView) player).getVideoId();
        if (id != null && (player != videoView || !id.equals(video))) {
            print("-- video: " + id);
        }
        if (player != null) {
            videoView = player;
            video = id;
        }
    }

    private void collect(View v, List<String> texts) {
        if (!v.isShown() || !onShowingPage(v)) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = v.getId() > 0 ? idName(v) : "-";
            texts.add("[" + id + "] " + ((TextView) v).getText().toString().replace("\n", " / "));
        }
        if (v instanceof TextView && ((TextView) v).getError() != null) {   // the error popup on a field
            texts.add("[" + (v.getId() > 0 ? idName(v) : "-") + "] error: " + ((TextView) v).getError());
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
