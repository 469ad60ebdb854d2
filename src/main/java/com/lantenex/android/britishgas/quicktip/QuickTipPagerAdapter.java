/*
 * Feeds the quick-tip pager one QuickTipCarouselItem per tip. Each item is built fresh when its
 * position is instantiated and removed from the pager when it is destroyed. The module is passed
 * unchanged to every item, and currentQuickTip only holds the tip most recently instantiated.
 */
package com.lantenex.android.britishgas.quicktip;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.lantenex.android.britishgas.testing.TestLog;

import java.util.List;

final public class QuickTipPagerAdapter extends PagerAdapter {

	private List<QuickTip> quickTips;
	private Activity activity;
	private QuickTip currentQuickTip;
	QuickTipModule module;

	public QuickTipPagerAdapter(Activity activity,
			List<QuickTip> quickTips, QuickTipModule module) {
		this.quickTips = quickTips;
		this.activity = activity;
		this.module = module;
	}

	@Override
	public int getCount() {
		return quickTips.size();
	}

	@Override
	public Object instantiateItem(View view, int position) {

		currentQuickTip = quickTips.get(position);
		// Only the final position is marked last: with three tips, position 2. That makes it the
		// only page whose button closes the screen.
		boolean isLast = quickTips.size() - 1 == position ? true
				: false;
		TestLog.debug("", " Image url : "
				+ currentQuickTip.getImageUrl());
		view.getParent();
		QuickTipCarouselItem item = new QuickTipCarouselItem(
				activity, currentQuickTip.getImageUrl(), isLast, module);
		((ViewPager) view).addView(item, 0);
		return item;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	/**
	 * Each page's key object is the view itself, as returned by instantiateItem(View, int).
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
