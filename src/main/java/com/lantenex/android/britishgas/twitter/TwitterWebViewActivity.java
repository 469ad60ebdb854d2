package com.lantenex.android.britishgas.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.testing.TestLog;

/**
 * Twitter sign-in page. It loads the OAuth authentication URL passed in {@link #AUTHENTICATION_URL}
 * and waits for the redirect to the callback URL held in the twitter_callback string. The verifier
 * from that redirect goes back to the caller with RESULT_OK, in an extra whose key is the value of
 * the twitter_oauth_verifier string.
 */
public class TwitterWebViewActivity extends Activity {

    /** Extra that carries the authentication URL of the request token. */
    public static final String AUTHENTICATION_URL = "AUTHENTICATION_URL";

    private static final String TAG = "TwitterWebViewActivity";

    private String callbackUrl;

    private String oauthVerifier;

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackUrl = getString(R.string.twitter_callback);
        oauthVerifier = getString(R.string.twitter_oauth_verifier);
        String authUrl = getIntent().getStringExtra(AUTHENTICATION_URL);
        if (authUrl == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                return handleRedirect(url) || super.shouldOverrideUrlLoading(view, url);
            }
        });
        setContentView(webView);
        webView.loadUrl(authUrl);
    }

    /**
     * Ends the page when the given URL is the callback: the verifier query parameter of the
     * redirect is returned to the caller.
     *
     * @param url the URL the page is about to load
     * @return true when the URL was the callback and the page has finished
     */
    final boolean handleRedirect(final String url) {
        if (url == null || !url.startsWith(callbackUrl)) {
            return false;
        }
        TestLog.debug(TAG, "Sign-in redirect received");
        Intent result = new Intent();
        result.putExtra(oauthVerifier, Uri.parse(url).getQueryParameter(oauthVerifier));
        setResult(RESULT_OK, result);
        finish();
        return true;
    }
}
