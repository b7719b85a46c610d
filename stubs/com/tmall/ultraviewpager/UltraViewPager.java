// Stand-in for UltraViewPager (com.tmall.ultraviewpager, not served by the registry): the app only uses
// what a ViewPager has (adapter, offscreen limit, page listener, transformer, current item), so this
// is a ViewPager that shows its adapter's pages.
package com.tmall.ultraviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The library's UltraViewPager is a layout wrapping a ViewPager; this one is the ViewPager itself.
 */
public class UltraViewPager extends ViewPager {

    public UltraViewPager(Context context) {
        super(context);
    }

    public UltraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
