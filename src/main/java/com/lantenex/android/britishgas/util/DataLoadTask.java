package com.lantenex.android.britishgas.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.lantenex.android.britishgas.view.cells.JsonContentHelper;

/**
 * Reads the stored static content JSON off the UI thread, shows the progress view meanwhile and
 * hands the text to the screen's {@link ResultCallback#onResult(String)}.
 */
public class DataLoadTask extends AsyncTask<String, Void, String> {

    private final Activity activity;

    private final ResultCallback callback;

    private final View progressView;

    /**
     * @param host the screen, which receives the result
     * @param progressView shown while loading, hidden afterwards; may be null
     */
    public <T extends Activity & ResultCallback> DataLoadTask(final T host, final View progressView) {
        this.activity = host;
        this.callback = host;
        this.progressView = progressView;
    }

    @Override
    protected void onPreExecute() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String doInBackground(final String... params) {
        return JsonContentHelper.readStaticContent(activity);
    }

    @Override
    protected void onPostExecute(final String result) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (!activity.isFinishing()) {
            callback.onResult(result);
        }
    }
}
