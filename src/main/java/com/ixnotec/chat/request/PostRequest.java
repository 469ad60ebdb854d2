/*
 * Base for authorized POST calls queued on Volley. sendRequest refuses when there is no engagement
 * yet. sendAuthorized fetches a token if it is missing or expired. doPost builds the request from
 * overridable hooks for the query string, form fields, raw body and content type. Subclasses must
 * supply fillFormParams; the other hooks add customerID, return no raw body and use URL-encoded
 * form content.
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
import com.ixnotec.chat.response.BaseResponse;

import java.util.HashMap;
import java.util.Map;

public abstract class PostRequest extends BaseRequest
{
    protected final void sendRequest(String str, final Response.Listener<String> listener, final ErrorCallback errorListener)
    {
        // With no engagement ID nothing is sent; the error listener, if given, receives an empty
        // BaseResponse whose status code is 0.
        if (NuanMessaging.getInstance().getEngagementId() == null)
        {
            if (errorListener != null)
                errorListener.onError(new BaseResponse());

            return;
        }

        sendAuthorized(str, listener, errorListener);
    }

    /**
     * Skips the engagement check, so it can post before an engagement exists.
     */
    protected final void sendAuthorized(final String url, final Response.Listener<String> listener, final ErrorCallback errorListener)
    {
        if ((NuanMessaging.getInstance().getAccessToken() == null) || NuanMessaging.getInstance().getTokenService().isExpired())
        {
            NuanMessaging.getInstance().requestAccessToken(new ResponseCallback()
            {
                @Override
                public void onResponse(Object value)
                {
                    doPost(url, listener, errorListener);
                }
            }, errorListener);
        } else
        {
            doPost(url, listener, errorListener);
        }
    }

    private void doPost(String str, Response.Listener<String> listener, final ErrorCallback errorListener)
    {
        // The url must already be absolute, unlike GetRequest, which prefixes the API base;
        // sendMessage passes base plus path.
        Uri.Builder builder = Uri.parse(str).buildUpon();
        addQueryParams(builder);
        StringRequest request =
                new StringRequest(1, builder.toString(),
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
                    protected Map<String, String> getParams()
                            throws AuthFailureError
                    {
                        HashMap params = new HashMap();
                        // A fresh map is filled on each call, so the form fields reflect the
                        // subclass's field values when Volley builds the body.
                        fillFormParams(params);
                        return params;
                    }

                    @Override
                    public byte[] getBody()
                            throws AuthFailureError
                    {
                        // A non-null raw body from the subclass wins; otherwise Volley's default
                        // encodes getParams, so form fields reach the body only when getBody
                        // returns null.
                        byte[] body = PostRequest.this.getBody();
                        if (body != null)
                            return body;
                        return super.getBody();
                    }

                    @Override
                    public Map<String, String> getHeaders()
                            throws AuthFailureError
                    {
                        HashMap headers = new HashMap();
                        headers.put("Authorization", "Bearer " + NuanMessaging.getInstance().getAccessToken());
                        return headers;
                    }

                    @Override
                    public String getBodyContentType()
                    {
                        // Taken from the overridable getContentType, so a subclass sending a raw
                        // body can declare its type.
                        return getContentType();
                    }
                };

        // One attempt, no retries; the tag is fixed here instead of going through a setTag hook as
        // in GetRequest.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        request.setTag("CHAT_TAG");
        NuanMessaging.getInstance().getRequestQueue().add(request);
    }

    protected void addQueryParams(Uri.Builder builder)
    {
        // Read from the messaging singleton when the request is built and added to every POST
        // unless a subclass overrides this.
        builder.appendQueryParameter("customerID", NuanMessaging.getInstance().getCustomerId());
    }

    protected abstract void fillFormParams(Map<String, String> map);

    /**
     * Null means the form parameters become the body.
     */
    protected byte[] getBody()
    {
        return null;
    }

    protected String getContentType()
    {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }
}
