/*
 * Pages through a sample magazine in a ViewPager with one content fragment per position, using one
 * more position than there are pages. It keeps a position-to-fragment map so callers can reach a
 * live fragment through getFragment. Entries are added when fragments are created or restored and
 * removed when they are destroyed, and updatePages makes every fragment rebuild.
 */
package com.callerix.magg.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.callerix.magg.fragment.SampleMagazineViewerContentFragment;
import com.callerix.magg.object.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SampleMagazineViewerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds only fragments currently instantiated, so getFragment returns null for any other key.
     */
    private Map<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();
    private ArrayList<Page> pages;

    public SampleMagazineViewerAdapter(FragmentManager fm, ArrayList<Page> pages) {
        super(fm);
        this.pages = pages;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Each fragment receives the full list plus its own position.
        SampleMagazineViewerContentFragment fragment = SampleMagazineViewerContentFragment.newInstance(pages, position);
        mPageReferenceMap.put(position, fragment);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mPageReferenceMap.put(position, fragment);
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mPageReferenceMap.remove(position);
    }

    @Override
    public int getCount() {
        // For n pages, positions 0 to n exist.
        return pages.size() + 1;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Recreate every fragment so each one picks up the current page list.
        return POSITION_NONE;
    }

    public SampleMagazineViewerContentFragment getFragment(int key) {
        return (SampleMagazineViewerContentFragment) mPageReferenceMap.get(key);
    }

    public void updatePages(ArrayList<Page> pages) {
        this.pages = pages;
        notifyDataSetChanged();
    }
}
