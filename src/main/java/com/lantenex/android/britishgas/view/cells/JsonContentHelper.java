/*
 * Reads the app-private StaticContent.txt into one string and offers a lenient string lookup on
 * JSON objects.
 */
package com.lantenex.android.britishgas.view.cells;

import android.content.Context;

import com.lantenex.android.britishgas.testing.TestLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonContentHelper {
   
    private final static String logTag = "JsonContentHelper";

    public final static String STATIC_CONTENT_FILE_NAME = "StaticContent.txt";

    /**
     * Lines are appended with no separator, so line breaks are lost. Any failure, including a
     * missing file, is logged and the text read so far is returned, which is empty when the file
     * cannot be opened. The try-with-resources closes the reader chain.
     */
    public static String readStaticContent(Context context) {
        String ret = "";
        StringBuilder builder = new StringBuilder();
        try (FileInputStream inputStream = context.openFileInput(STATIC_CONTENT_FILE_NAME);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

            while ((ret = bufferedReader.readLine()) != null) {
                builder.append(ret);
            }

        } catch (Exception e) {

            TestLog.error(logTag, " Error in reading file ");
        }
        return builder.toString();
    }

    /**
     * Returns the default when the key is absent or getString throws; the exception is logged, not
     * passed on.
     */
    public static String optString(JSONObject object, String key, String defaultValue) {
        if (object.has(key)) {
            try {
                return object.getString(key);
            } catch (JSONException ex) {
                TestLog.debug(logTag, "JSON Exception reading string ]" + key + "[", ex);
            }
        }
        return defaultValue;
    }
}
