/*
 * Shows a link preview for a URL inside a message view holder. A cached PreviewData is bound at
 * once. Otherwise the views are hidden, and a MetaDataRequest fetches the page through a shared
 * Volley queue, extracts title, description and image, caches them under the first URL, and binds
 * them if the holder still exists. 301, 302 and 303 responses are followed through their Location
 * header.
 */
package com.ixnotec.chatui.linkpreview;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixnotec.chat.components.RichMessagesAdapter;
import com.ixnotec.preview.UrlMetaDataLookupManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class LinkPreviewLoader {
    private static final String TAG = "b";

    /**
     * One queue for the whole process, built lazily from the application context so it does not
     * keep an activity alive.
     */
    private static RequestQueue requestQueue;

    private static synchronized RequestQueue getRequestQueue(FragmentActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        return requestQueue;
    }

    public final void showPreview(final FragmentActivity activity, final String url,
                            final RichMessagesAdapter.UrlPreviewViewHolder ui, final ImageLoadHolder image) {
        // hasPreview returns false for a null url, so a null URL always takes the server branch.
        final PreviewData data = PreviewCache.getInstance().hasPreview(url) ? PreviewCache.getInstance()
                .getPreview(url) : null;
        if(data != null) {
            // Show the preview!
            Log.i(TAG, "@@@from cache");
            data.bind(activity, ui, image);
        }
        else
        {
            Log.i(TAG, "@@@from server");
            // The views stay hidden until a response binds them; failures other than redirects
            // leave them hidden.
            ui.hideViews();
            new MetaDataRequest(activity, ui, image).load(url);
        }
    }

    /**
     * Carries one preview fetch, including any redirects, for one holder.
     */
    private class MetaDataRequest{

        private String url;

        private final FragmentActivity activity;

        private final String tag = MetaDataRequest.class
                .getSimpleName();

        /**
         * Held weakly so a pending request does not keep the holder reachable; the callbacks skip
         * the UI once it has been collected.
         */
        private WeakReference<RichMessagesAdapter.UrlPreviewViewHolder> uiRef;

        private ImageLoadHolder holder;

        public MetaDataRequest(FragmentActivity activity, RichMessagesAdapter.UrlPreviewViewHolder ui, ImageLoadHolder holder) {
            this.activity = activity;
            uiRef = new WeakReference<>(ui);
            this.holder= holder;
        }

        public final void load(final String url) {

            // Only the first URL is kept, so when A redirects to B, the metadata parsed from B is
            // cached under A, which is the key showPreview looks up.
            if(this.url == null)
            {
                this.url=url;
            }
            final StringRequest request = new StringRequest(url,
                    new Response.Listener() {

                        @Override
                        public final void onResponse(Object response) {

                            // The parser receives the URL actually requested, while the cache key
                            // stays the first one.
                            HashMap metaData = new UrlMetaDataLookupManager(url).getUrlMetaDataLookUp((String) response);
                            RichMessagesAdapter.UrlPreviewViewHolder ui = uiRef.get();

                            if (metaData != null) {

                                PreviewData data=new PreviewData();

                                String title = (String) metaData.get("title");
                                data.setTitle(title);

                                String desc = (String) metaData.get("desc");
                                data.setDescription(desc);

                                String image = (String) metaData.get("image");
                                data.setImageUrl(image);

                                // Cached even if the holder is gone, so a later showPreview for
                                // this URL binds without a request.
                                PreviewCache.getInstance().putPreview(MetaDataRequest.this.url, data);

                                if(ui != null) {
                                    Log.i(tag, "@@@ Setting ui");
                                    // Show the preview!
                                    data.bind(activity, ui, holder);
                                }
                            } else if (ui != null) {

                                ui.hideViews();
                            }
                        } },
                    new Response.ErrorListener() {

                        @Override
                        public final void onErrorResponse(VolleyError error) {

                            // networkResponse is null when no response arrived, e.g. on a timeout;
                            // the resulting NullPointerException is caught and only logged.
                            try {
                                int responseCode = error.networkResponse.statusCode;
                                // The new request reuses this MetaDataRequest, so the holder and
                                // the first URL carry over.
                                if (301 == responseCode || 302 == responseCode
                                        || 303 == responseCode) {
                                    String redirectLocation = error.networkResponse.headers
                                            .get("Location");
                                    Log.d(tag, "Location: "
                                            + redirectLocation);
                                    load(redirectLocation);
                                } else {
                                    RichMessagesAdapter.UrlPreviewViewHolder ui = uiRef.get();
                                    if (ui != null) {
                                        ui.hideViews();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                Log.i(tag, npe
                                        .getLocalizedMessage());
                            }
                        }
                    });

            // Adding the request starts the fetch asynchronously; Volley runs the listeners later
            // on the main thread.
            getRequestQueue(activity)
                    .add(request);
        }
    }
}
