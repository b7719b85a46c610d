/*
 * A ViewPager whose touch paging is gated by one flag. While swipingEnabled is false, both touch
 * methods return false without calling ViewPager, so a drag never moves it. Setting the flag to
 * true gives ViewPager its own handling back.
 */
package com.callerix.magg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that ignores swipes unless they are switched on: its page changes only through
 * setCurrentItem. Touches still reach the page's own views.
 */
public class NonSwipeableViewPager extends ViewPager {
    private boolean swipingEnabled = false;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingEnabled(boolean swipingEnabled) {
        this.swipingEnabled = swipingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // && short-circuits, so with swiping off ViewPager's handler is not called at all.
        return swipingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipingEnabled && super.onTouchEvent(ev);
    }
}
