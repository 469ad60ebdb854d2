/*
 * Adds the query parameters for the profile lookup GET and tags the request. siteId is always
 * sent, and a keys list made from the customer id and the unique ids is added only while
 * getProfileId returns null.
 */
package com.ixnotec.profile;

import android.net.Uri;

import com.android.volley.toolbox.StringRequest;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.request.GetRequest;

import java.util.Map;

public final class ProfileRequest extends GetRequest {

    private boolean sent = false;

    @Override
    protected final void addQueryParams(Uri.Builder builder) {

        StringBuilder sb = new StringBuilder();

        ProfileManager profileManager = ProfileManager.getInstance();

        builder.appendQueryParameter("siteId", NuanMessaging.getInstance().getSiteId());
        if (profileManager.getProfileId() == null) {
            String userId = NuanMessaging.getInstance().getCustomerId();
            if (userId != null) {
                // Each key ends with a comma, the last one included: customer id c1 and unique id
                // email=e give "c1,email:e,".
                sb.append(userId).append(",");
            }
            for (Map.Entry<String, String> entry : profileManager.getUniqueIds()
                    .entrySet()) {
                sb.append(entry.getKey())
                        .append(":").append(entry.getValue()).append(",");
            }
            // With no customer id and no unique ids, the keys parameter is left out.
            if (!sb.toString().isEmpty()) {
                builder.appendQueryParameter("keys", sb.toString());
            }
        }
    }

    @Override
    protected final void setTag(StringRequest req) {
        // Volley can cancel queued requests by this tag.
        req.setTag("PROFILE TAG");
    }

}
