/*
 * Supplies one FeedPageFragment per Page to a ViewPager and keeps a map from position to live
 * fragment, so callers can reach the fragment at a position. instantiateItem records whatever
 * fragment the base class returns, including ones restored from saved state without a getItem
 * call. destroyItem removes the entry, so getFragment returns null for positions not currently
 * instantiated.
 */
package com.callerix.magg.fragment;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.callerix.magg.object.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FeedPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Page> pages;

    private Map<Integer, Fragment> mPageReferenceMap = new HashMap<>();

    public FeedPagerAdapter(FragmentManager fragmentManager, ArrayList<Page> data) {
        super(fragmentManager);
        pages = data;
    }

    @Override
    public Fragment getItem(int position) {
        FeedPageFragment fragment = FeedPageFragment.newInstance(pages.get(position), position);
        // instantiateItem records the same fragment again right after the base class calls this
        // method.
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
        mPageReferenceMap.put(position, createdFragment);
        return createdFragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        mPageReferenceMap.remove(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public FeedPageFragment getFragment(int position) {
        // Returns null for any position that is not currently instantiated.
        return (FeedPageFragment) mPageReferenceMap.get(position);
    }

    public void updatePages(ArrayList<Page> newPages) {
        pages = newPages;
        // The count comes from the new list from now on; map entries change only as items are
        // instantiated or destroyed.
        notifyDataSetChanged();
    }
}
