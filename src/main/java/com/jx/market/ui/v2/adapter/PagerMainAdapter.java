/*
 * Adds each fragment of the given list, in list order, to a ViewPagerAdapter, so page i shows
 * fragments.get(i).
 */
package com.jx.market.ui.v2.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jx.market.ui.newui.adapter.ViewPagerAdapter;

import java.util.List;

/**
 * ViewPagerAdapter filled from a list at construction.
 */
public class PagerMainAdapter extends ViewPagerAdapter {

    public PagerMainAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        for (Fragment fragment : fragments) {
            addFragment(fragment);
        }
    }
}
