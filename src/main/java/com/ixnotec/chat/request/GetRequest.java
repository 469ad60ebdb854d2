/*
 * Base for authorized GET calls queued on Volley. sendRequest appends a path to the API base URL
 * and lets the subclass add query parameters. It makes sure an access token exists and has not
 * expired, requesting one first if needed. doGet then queues a StringRequest with a Bearer header
 * and the subclass's tag.
 */
package com.ixnotec.chat.request;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.RequestErrors;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.NuanMessaging;

import java.util.HashMap;
import java.util.Map;

public abstract class GetRequest extends BaseRequest
{

    protected final void sendRequest(String str, final Response.Listener<String> listener, final ErrorCallback errorListener)
    {
        Uri.Builder builder = Uri.parse(NuanMessaging.getInstance().getApiUrl() + str).buildUpon();

        // Parameters are added once, before the token check, so the same builder is used whether
        // the request goes out now or from the token callback.
        addQueryParams(builder);

        if ((NuanMessaging.getInstance().getAccessToken() == null) || NuanMessaging.getInstance().getTokenService().isExpired())
        {
            NuanMessaging.getInstance().requestAccessToken(new ResponseCallback()
            {
                @Override
                public void onResponse(Object value)
                {
                    doGet(builder, listener, errorListener);
                }
            }, errorListener);
        } else
        {
            doGet(builder, listener, errorListener);
        }
    }

    private void doGet(final Uri.Builder builder, final Response.Listener<String> listener, final ErrorCallback errorListener)
    {
        // Method 0 is Volley's GET; failures are turned into ErrorCallback calls by
        // RequestErrors.handleError.
        StringRequest request = new StringRequest(
                0,
                builder.toString(),
                listener,
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {
                        RequestErrors.handleError(volleyError, errorListener);
                    }
                }
        )
        {
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError
            {
                // Built each time Volley asks for headers, so the token is read at send time, not
                // when the request object was created.
                HashMap headers = new HashMap();
                headers.put("Authorization", "Bearer " + NuanMessaging.getInstance().getAccessToken());
                return headers;
            }
        };
        // Zero initial timeout and zero retries, so each request is attempted once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        setTag(request);
        NuanMessaging.getInstance().getRequestQueue().add(request);
    }

    /**
     * Default tag; subclasses override it, and the tag lets queued requests be cancelled together
     * through the request queue.
     */
    protected void setTag(StringRequest request)
    {
        request.setTag("CHAT_TAG");
    }

    protected abstract void addQueryParams(Uri.Builder builder);
}
