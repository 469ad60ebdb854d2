/*
 * Process-wide map from URL to PreviewData, created lazily under LOCK and reached through methods
 * synchronized on the single instance. The map is private and no method removes from it, so
 * entries stay for the life of the process.
 */
package com.ixnotec.chatui.linkpreview;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PreviewCache {

    private final static Object LOCK = new Object();

    private final Map previews;

    private static PreviewCache instance;

    private PreviewCache() {
        previews = new ConcurrentHashMap();
    }

    public static PreviewCache getInstance() {

        synchronized (LOCK) {
            if(instance == null) {
                instance = new PreviewCache();
            }
        }

        return instance;
    }

    final synchronized PreviewData getPreview(String url) {
        return (PreviewData) this.previews.get(url);
    }

    /**
     * A null url reports false without reaching the map.
     */
    final synchronized boolean hasPreview(String url) {
        if(url != null) {
            return this.previews.containsKey(url);
        } else {
            return false;
        }
    }

    final synchronized void putPreview(String url, PreviewData data) {
        this.previews.put(url, data);
    }
}
