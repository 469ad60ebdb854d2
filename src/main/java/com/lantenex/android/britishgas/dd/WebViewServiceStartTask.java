/*
 * Requests WebViewSvc from a background thread, then calls the launching activity back through
 * TaskCallback.
 */
package com.lantenex.android.britishgas.dd;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.lantenex.android.britishgas.webview.WebViewSvc;

public final class WebViewServiceStartTask  extends AsyncTask {
    private Activity activity;
    public TaskCallback listener = null;

    public WebViewServiceStartTask(Activity act) {
        activity = act;
        // The activity must implement TaskCallback, or this cast throws ClassCastException at
        // construction.
        listener = (TaskCallback) act;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        // Runs on the main thread after doInBackground returns.
        listener.onComplete();
    }

    @Override
    protected final Object doInBackground(Object[] objArray) {
        Intent privateIntent = new Intent(activity, WebViewSvc.class);
        activity.startService(privateIntent);
        return null;
    }
}
