/*
 * Supplies a ViewPager with one MagazineViewerContentFragment per position, built from the
 * magazine and the position index, for magazine.pages.size() + 1 positions. A map from position to
 * fragment is filled when the pager instantiates an item and emptied when it destroys one, so
 * getFragment reaches only live pages.
 */
package com.callerix.magg.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.callerix.magg.fragment.MagazineViewerContentFragment;
import com.callerix.magg.object.Magazine;

import java.util.HashMap;
import java.util.Map;

public class MagazineViewerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds only the fragments the pager currently keeps; an entry is removed in destroyItem.
     */
    private Map<Integer, Fragment> mPageReferenceMap = new HashMap<>();

    private Magazine magazine;

    public MagazineViewerAdapter(FragmentManager fm, Magazine magazine) {
        super(fm);

        this.magazine = magazine;
    }

    @Override
    public Fragment getItem(int position) {
        MagazineViewerContentFragment fragment = MagazineViewerContentFragment.newInstance(magazine, position);

        mPageReferenceMap.put(position, fragment);

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Records whichever fragment the superclass returns, which is an already active one when
        // it holds a fragment for that position.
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
        // One more position than there are pages; the last one receives index pages.size() in
        // newInstance.
        return magazine.pages.size() + 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // Rebuild every page on notifyDataSetChanged so a new magazine is shown.
        return POSITION_NONE;
    }

    /**
     * Returns null for a position that is not currently instantiated.
     */
    public MagazineViewerContentFragment getFragment(int index) {
        return (MagazineViewerContentFragment) mPageReferenceMap.get(index);
    }

    public void updateMagazine(Magazine magazine) {
        this.magazine = magazine;

        notifyDataSetChanged();
    }

}
