/*
 * Feeds a ViewPager from a fixed, caller-supplied list of fragments, giving each one the same
 * account arguments. getItem packs the selected account id and the gas and electricity account ids
 * and numbers into a new Bundle under string keys. It sets that Bundle on the fragment at the
 * position and returns that same instance.
 */
package com.lantenex.android.britishgas.prepay.topup.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public final class TopUpAccountPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private int selectedAccountId;
    private int gasAccountId;
    private String gasAccountNumber;
    private int elecAccountId;
    private String elecAccountNumber;

    public TopUpAccountPagerAdapter(FragmentManager fm, List<Fragment> fragments, int selectedAccountId,
                                    int gasAccountId, String gasAccountNumber, int elecAccountId, String elecAccountNumber) {
        super(fm);
        this.fragments = fragments;
        this.selectedAccountId = selectedAccountId;
        this.gasAccountId = gasAccountId;
        this.gasAccountNumber = gasAccountNumber;
        this.elecAccountId = elecAccountId;
        this.elecAccountNumber = elecAccountNumber;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("selectedAccountId", selectedAccountId);
        bundle.putInt("gasAccountId", gasAccountId);
        bundle.putString("gasAccountNumber", gasAccountNumber);
        bundle.putInt("elecAccountId", elecAccountId);
        bundle.putString("elecAccountNumber", elecAccountNumber);
        fragments.get(position).setArguments(bundle);
        fragments.get(position).setArguments(bundle);
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The page count follows the supplied list, so an empty list gives no pages.
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every item as no longer present makes the ViewPager destroy and re-create
        // every page on each notifyDataSetChanged call, instead of keeping them in place.
        return -2; // PagerAdapter.POSITION_NONE
    }
}
