/*
 * Feeds a ViewPager from a caller-supplied list of fragments, passing each the selected account
 * id, the gas and electricity account ids, and two account numbers. The constructor's
 * gasAccountNumber and elecAccountNumber arguments are stored as gasScn and elecScn and put into
 * the bundle under the "gasScn" and "elecScn" keys, so receiving fragments must read those keys.
 * getItem sets a new Bundle on the fragment at the position and returns that same instance.
 */
package com.lantenex.android.britishgas.prepay.topup.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public final class TopUpScnPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private int selectedAccountId;
    private int gasAccountId;
    private int elecAccountId;
    private String gasScn;
    private String elecScn;

    public TopUpScnPagerAdapter(FragmentManager fm, List<Fragment> fragments, int selectedAccountId,
                                int gasAccountId, String gasAccountNumber,
                                int elecAccountId, String elecAccountNumber) {
        super(fm);
        this.fragments = fragments;
        this.selectedAccountId = selectedAccountId;
        this.gasAccountId = gasAccountId;
        this.elecAccountId = elecAccountId;
        this.gasScn = gasAccountNumber;
        this.elecScn = elecAccountNumber;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("selectedAccountId", selectedAccountId);
        bundle.putInt("gasAccountId", gasAccountId);
        bundle.putInt("elecAccountId", elecAccountId);
        bundle.putString("gasScn", gasScn);
        bundle.putString("elecScn", elecScn);
        fragments.get(position).setArguments(bundle);
        fragments.get(position).setArguments(bundle);
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The page count follows the list size; getItemPosition is inherited, so pages keep their
        // positions across notifyDataSetChanged.
        return fragments.size();
    }
}
