/*
 * Gives the pager the caller's fragments by index, so a position always maps to the same fragment
 * object and the page count follows the list's size.
 */
package com.callerix.magg.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages through a fixed list of fragments built by the caller. The owners keep references to
 * these fragments and call into them, so a FragmentPagerAdapter is used: a page that leaves the
 * screen only loses its view, never the fragment itself. The one-argument super constructor keeps
 * setUserVisibleHint calls, which ProfileFragment relies on.
 */
public class CustomPagerAdapter extends FragmentPagerAdapter {
    /**
     * The reference is stored as given, so changing the caller's list afterwards changes the pages
     * and getCount.
     */
    private final List<Fragment> fragments;

    public CustomPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A position outside the list throws from List.get.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
