/*
 * GET request whose queued requests carry their own tag in place of the default, and which adds no
 * query parameters to the URL.
 */
package com.ixnotec.chat.BR;

import android.net.Uri;

import com.android.volley.toolbox.StringRequest;
import com.ixnotec.chat.request.GetRequest;

public final class BRGetRequest extends GetRequest {
   private boolean enabled = false;


    @Override
    protected void setTag(StringRequest request) {
        request.setTag("BR TAG");
    }

    @Override
    protected void addQueryParams(Uri.Builder builder)
    {

    }
}
