/*
 * Callback run by WebViewServiceStartTask once it has requested the web view service.
 */
package com.lantenex.android.britishgas.dd;

public interface TaskCallback {
    void onComplete();
}
