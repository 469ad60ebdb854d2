/*
 * Holds the title, subtitle and image URL of one carousel page. ExploreAppSubItemActivity fills it
 * from a SubItems JSON entry, and ExploreAppPagerAdapter passes the values to each
 * ExploreAppCarouselView.
 */
package com.lantenex.android.britishgas.explore.app;

public final class ExploreAppSubItem {

    private String title;
    private String subtitle;
    private String imageUrl;

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final void setSubtitle(String detail) {
        this.subtitle = detail;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final void setImageUrl(String link) {
        this.imageUrl = link;
    }
}
