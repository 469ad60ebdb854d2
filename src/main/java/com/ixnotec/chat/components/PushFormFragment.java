/*
 * Shows a web form in a WebView, loading the "url" argument with JavaScript and DOM storage turned
 * on. A WebViewClient counts pending page loads to keep a progress bar up until they have
 * finished, and loads followed links inside the same WebView. An object is exposed to the page's
 * scripts under SDKPushFormInterface, and on destroy the host activity is told through
 * PushFormHost.
 */
package com.ixnotec.chat.components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixnotec.callback.PushFormHost;
import com.ixnotec.chat.R;

public class PushFormFragment extends Fragment {

    public static final String TAG = "c";
    ProgressBar progressBar;
    private WebView webView;

    public static PushFormFragment newInstance(Bundle arguments) {
        PushFormFragment fragment = new PushFormFragment();
        fragment.setArguments(arguments);
        return fragment;
    }


    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.push_form_fragment, container, false);
        this.webView = (WebView) view.findViewById(R.id.pushFormWebView);
        this.progressBar = (ProgressBar) view.findViewById(R.id.pushFormProgress);
        // Requires arguments with a "url" entry, as set through newInstance.
        String url = this.getArguments().getString("url");
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            // Example: the first load starts at 1 and finishing drops it to 0, hiding the bar; a
            // followed link then raises it to 1, its start keeps max(1, 1) = 1, and its finish
            // returns it to 0.
            private int loadCount = 0;

            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                this.loadCount = Math.max(this.loadCount, 1);
                PushFormFragment.this.progressBar.setVisibility(View.VISIBLE);
            }

            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                ++this.loadCount;
                // Loading the URL here and returning true keeps navigation inside this WebView.
                view.loadUrl(url);
                return true;
            }

            public final void onPageFinished(WebView view, String url) {
                --this.loadCount;
                if (this.loadCount == 0) {
                    PushFormFragment.this.progressBar.setVisibility(View.GONE);
                }
            }
        });
        this.webView.addJavascriptInterface(new PushFormFragment.PushFormJsInterface(), "SDKPushFormInterface");
        this.webView.loadUrl(url);
        return view;
    }

    /**
     * The object returned by getActivity() must implement PushFormHost, or this cast throws.
     */
    public final void onDestroy() {
        super.onDestroy();
        ((PushFormHost) this.getActivity()).onPushFormPaused();
    }

    private final class PushFormJsInterface {
        private PushFormJsInterface() {
        }
    }
}
