/*
 * Supplies one PageVideoFragment per Page to a ViewPager and keeps a position-to-fragment map so
 * callers can reach the live fragment for a page. getItem builds new fragments, instantiateItem
 * records whichever fragment the state adapter actually returns, and destroyItem drops the entry.
 * As a result, the map covers only instantiated positions.
 */
package com.callerix.magg.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.callerix.magg.fragment.PageVideoFragment;
import com.callerix.magg.object.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PagePagerAdapter extends FragmentStatePagerAdapter
{
    public ArrayList<Page> pages;
    public Map<Integer, Fragment> mPageReferenceMap = new HashMap<>();


    public PagePagerAdapter(FragmentManager fm, ArrayList<Page> pages)
    {
        super(fm);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position)
    {
        PageVideoFragment videoFragment = PageVideoFragment.newInstance(pages.get(position), position);
        mPageReferenceMap.put(position, videoFragment);
        return videoFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Super may return a restored fragment rather than one from getItem, so the map is updated
        // with this result.
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
        // save the appropriate reference depending on position
        mPageReferenceMap.put(position, createdFragment);
        return createdFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);
        mPageReferenceMap.remove(position);
    }

    @Override
    public int getCount()
    {
        return pages.size();
    }

    /**
     * Returns null for any position not currently instantiated.
     */
    public PageVideoFragment getFragment(int position)
    {
        return (PageVideoFragment)mPageReferenceMap.get(position);
    }

    /**
     * Replaces the list and asks the pager to refresh; the map is left as is until items are
     * destroyed or recreated.
     */
    public void updatePages(ArrayList<Page> pages)
    {
        this.pages = pages;
        notifyDataSetChanged();
    }
}
