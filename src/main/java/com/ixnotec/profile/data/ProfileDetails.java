/*
 * Holds three strings (url, title and referrer) that can only be set, plus a properties map with
 * no accessor. It also holds two string lists whose getters return the live lists, so callers
 * append to them in place.
 */
package com.ixnotec.profile.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProfileDetails {
    private String url;
    private String title;
    private String referrer;
    private List<String> tags = new ArrayList<>();
    private List<String> history = new ArrayList<>();
    private Map<String, Object> properties = new HashMap<>();

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final List<String> getTags() {
        return tags;
    }

    public final List<String> getHistory() {
        return history;
    }

    public final void setReferrer(String referrer) {
        this.referrer = referrer;
    }
}
