package com.lantenex.android.britishgas.util;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps a copy of a web service response in the app's cache folder, so that test builds can look
 * at what the server sent.
 */
public final class ResponseFileCache {

    private ResponseFileCache() {
    }

    /**
     * Reads the response, writes it to the cache file of the given name and returns a new stream
     * over the same bytes.
     * 
     * @param response
     *            the response body
     * @param name
     *            the cache file name
     * @return a stream over the response, or null when the response cannot be read
     */
    public static InputStream cacheResponse(final InputStream response, final String name) {
        if (response == null) {
            return null;
        }
        final byte[] body;
        try {
            body = CommonUtils.readBytes(response);
        } catch (final IOException e) {
            TestLog.warning("ResponseFileCache", "Cannot read the response", e);
            return null;
        }
        try {
            final File file = new File(BritishGasApplication.getAppContext().getCacheDir(), name);
            final FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(body);
            } finally {
                out.close();
            }
        } catch (final IOException e) {
            TestLog.warning("ResponseFileCache", "Cannot cache the response as " + name, e);
        }
        return new ByteArrayInputStream(body);
    }
}
