/*
 * Feeds a ViewPager with one ExploreAppCarouselView per ExploreAppSubItem, creating each view on
 * demand in instantiateItem. The view itself serves as the page key, so isViewFromObject compares
 * by identity and destroyItem removes that same view from the pager.
 */
package com.lantenex.android.britishgas.explore.app;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import java.util.List;

public final class ExploreAppPagerAdapter extends PagerAdapter {

    private List<ExploreAppSubItem> subItems;
    private Activity activity;
    private ExploreAppSubItem currentItem;

    public ExploreAppPagerAdapter (Activity context, List<ExploreAppSubItem> subItems) {
        this.subItems = subItems;
        this.activity = context;
    }

    @Override
    public final int getCount() {
        return subItems.size();
    }

    @Override
    public final Object instantiateItem(final View container, final int position) {

        // Only records the most recently built item, and nothing else in this class reads it.
        currentItem = subItems.get(position);

        container.getParent();
        ExploreAppCarouselView carouselView = new ExploreAppCarouselView(activity, currentItem.getTitle(), currentItem.getSubtitle(),currentItem.getImageUrl());

        ((ViewPager) container).addView(carouselView, 0);

        return carouselView;
    }

    @Override
    public final void destroyItem(final View container, final int position, final Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

}
