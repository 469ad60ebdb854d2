/*
 * Feeds a ViewPager one CarouselItemView per list entry. instantiateItem formats the entry's
 * points and date through NectarAccountUtils, builds the view and adds it to the pager.
 * destroyItem removes that view again. The key returned for each page is the view itself, so
 * isViewFromObject can match pages by identity. The list reference is kept as given, so after
 * changing it the pager must be told through notifyDataSetChanged.
 */
package com.lantenex.android.britishgas.nectar;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lantenex.android.britishgas.accounts.NectarAccountUtils;

import java.util.List;

/**
 * Adapter class for nectar carousel
 *
 */
public final class CarouselPagerAdapter extends PagerAdapter {

    private Activity activity;
    private List<CarouselItem> items;
    /**
     * Overwritten on every instantiateItem call, so it holds whichever entry the pager built last,
     * which need not be the page on screen.
     */
    private CarouselItem currentItem;

    /**
     * constructor of <code>CarouselPagerAdapter</code>
     *
     * @param activity
     *            {@link Activity}
     * @param list
     *            List<CarouselItem>
     */
    public CarouselPagerAdapter(final Activity activity, final List<CarouselItem> list) {
        super();
        this.items = list;
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object instantiateItem(final View collection, final int position) {
        // The position is the pager's page index, from 0 to getCount() - 1, so it indexes the list
        // directly.
        currentItem = items.get(position);
        String pointsScored = NectarAccountUtils.formatNumber(currentItem.getPoints());
        String settlementDate = NectarAccountUtils.formatDate(currentItem.getDate());
        CarouselItemView carouselItemView = new CarouselItemView(activity, currentItem.getDescription(), settlementDate,
                pointsScored);
        ((ViewPager) collection).addView(carouselItemView, 0);
        return carouselItemView;
    }

    @Override
    public final void destroyItem(final View view, final int position, final Object obj) {
        ((ViewPager) view).removeView((View) obj);
    }

    @Override
    public final boolean isViewFromObject(final View view, final Object object) {
        // This is an identity check: it matches only the exact view instance that instantiateItem
        // returned as the key.
        return view == ((View) object);
    }

}
