/*
 * Fetches a script from the tag server and hands its text to a callback. loadTagScript builds a
 * GET URL from the ijsInfo map, queues it on the shared request queue, and reads the text of the
 * first script element in the XML reply. The callback gets null when loading is disabled, the map
 * is null, neither opID nor opName is present, the request fails, or no script is parsed.
 */
package com.ixnotec.chat;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class TagScriptLoader {

    public interface ScriptCallback {
        void onScriptLoaded(String tag);
    }

    public static void loadTagScript(final HashMap<String, String> ijsInfo, final ScriptCallback callback){
        if(ijsInfo == null || NuanMessaging.getInstance().isScriptLoadingDisabled()) {
            callback.onScriptLoaded(null);
            return;
        }

        final String opID = ijsInfo.get("opID");
        final String opName = ijsInfo.get("opName");

        // At least one script identifier is needed. When both are present, opID is sent as
        // scriptID and opName is not sent.
        if(opID == null && opName == null) {
            callback.onScriptLoaded(null);
            return;
        }

        // A tagUrl in the map takes precedence over the configured tag server URL.
        String url = ijsInfo.get("tagUrl");
        if(url == null) {
            url = NuanMessaging.getInstance().getTagServerUrl().toString();
        }

        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        // The path is appended as already encoded, and then siteID and js=no are added as query
        // parameters.
        uriBuilder.appendEncodedPath("tagserver/scripts/getScript");

        uriBuilder.appendQueryParameter("siteID", ijsInfo.get("siteID"));
        uriBuilder.appendQueryParameter("js", "no");

        if(opID != null) {
            uriBuilder.appendQueryParameter("scriptID", opID);
        }
        else {
            uriBuilder.appendQueryParameter("scriptName", opName);
        }

        final String finalUrl = uriBuilder.toString();

        final StringRequest stringRequest =  new StringRequest(Request.Method.GET, finalUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String body) {

                        String script = null;
                        // A null or empty body skips parsing, so the callback gets null.
                        if(body != null && !body.isEmpty()) {
                            try {

                                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                                parserFactory.setNamespaceAware(true);
                                XmlPullParser xmlPullParser  = parserFactory.newPullParser();
                                xmlPullParser.setInput(new StringReader(body));
                                int eventType = xmlPullParser .getEventType ();
                                // Stops at the first script start tag, where nextText reads its
                                // text content; any later script elements are ignored.
                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    if (eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals("script")) {
                                        script = xmlPullParser.nextText();
                                        break;
                                    }
                                    eventType = xmlPullParser .next();
                                }
                            } catch (XmlPullParserException e) {
                                // Parse errors are only logged, and the callback below still runs
                                // with null.
                                Log.e("Nuance IJSF", e.getMessage());
                            }
                            catch (IOException e) {
                                Log.e("Nuance IJSF", e.getMessage());
                            }

                        }
                        callback.onScriptLoaded(script);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // Network and HTTP failures are reported the same way as a missing script.
                        callback.onScriptLoaded(null);

                    }
                });

        // The tag lets this request be found on the queue by tag, for example to cancel it.
        stringRequest.setTag("CHAT_TAG");
        NuanMessaging.getInstance().getRequestQueue().add(stringRequest);

    }
}
