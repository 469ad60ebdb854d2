package com.ixnotec.chat.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnotec.chat.R;

/**
 * <p>
 * The SurveyFragment shows the post-chat survey page, given by the "url" argument, in a WebView.
 */

public final class SurveyFragment extends Fragment
{
    // ------------------------------------------------- Class member variables --
    public WebView webView;
    private String url;

    // -------------------------------------------------------- Lifecycle methods --
    @Override public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.url = (String) getArguments().getSerializable("url");
        }
    }

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_survey, container, false);
        webView = (WebView) view.findViewById(R.id.survey_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // keep every navigation inside this WebView instead of an external browser
        webView.setWebViewClient(new WebViewClient() {
            @Override public final boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }
        });
        webView.addJavascriptInterface(new SurveyJsInterface(), "SDKPostSurveyInterface");
        webView.loadUrl(url);
        webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        return view;
    }

    /**
    * Object exposed to the survey page as SDKPostSurveyInterface
    */
    private final class SurveyJsInterface
    {
    }
}
