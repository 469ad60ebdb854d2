/*
 * Stand-in for the monitoring agent's call hooks (class "c" of com.appdynamics.eumagent.runtime),
 * which the agent's build step put where the app sets listeners and opens connections. This
 * stand-in does what the replaced calls did and records nothing.
 */
package com.appdynamics.eumagent.runtime;

import android.view.View;
import android.widget.AdapterView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public final class c {

    private c() {
    }

    /** Sets the click listener. */
    public static void a(final View view, final View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    /** Sets the focus change listener. */
    public static void a(final View view, final View.OnFocusChangeListener listener) {
        view.setOnFocusChangeListener(listener);
    }

    /** Sets the item click listener. */
    public static void a(final AdapterView<?> view, final AdapterView.OnItemClickListener listener) {
        view.setOnItemClickListener(listener);
    }

    /** Marks the start of a request on the connection; nothing to do here. */
    public static void a(final URLConnection connection) {
    }

    /** Marks a request step that ended normally; nothing to do here. */
    public static void b(final URLConnection connection) {
    }

    /** Marks a request step that failed; nothing to do here. */
    public static void a(final URLConnection connection, final IOException e) {
    }

    /** Marks the end of reporting for the connection; nothing to do here. */
    public static void c(final URLConnection connection) {
    }

    /** Opens the connection's input stream. */
    public static InputStream d(final URLConnection connection) throws IOException {
        return connection.getInputStream();
    }
}
