/*
 * Turns ViewPager's horizontal paging vertical in two parts. swapXY remaps touch coordinates
 * before ViewPager sees them, and VerticalPageTransformer repositions each page so that the
 * horizontal scroll shows up as vertical movement. init installs both the transformer and a
 * ScaledScroller, swapped in by reflection, whose factor setScrollDurationFactor changes.
 * Scrolling still runs horizontally inside ViewPager; only what is drawn and what the finger
 * reports are turned.
 */
package com.callerix.magg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager that pages vertically: swipes are read with x and y swapped, and each page is moved
 * from its horizontal slot to the matching vertical one.
 */
public class VerticalViewPager extends ViewPager {
    private ScaledScroller scroller;

    public VerticalViewPager(Context context) {
        super(context);
        init();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // true makes ViewPager draw pages from last to first.
        setPageTransformer(true, new VerticalPageTransformer());
        // Turns off the overscroll glow, which ViewPager would otherwise draw along its horizontal
        // edges.
        setOverScrollMode(OVER_SCROLL_NEVER);

        // ViewPager keeps its Scroller private; a scaled one takes its place so page changes can
        // be slowed down.
        scroller = new ScaledScroller(getContext());
        try {
            // Depends on the private field name mScroller in androidx ViewPager. If the lookup
            // fails, the catch leaves ViewPager's own scroller in place.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, scroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.w("magg_logging_tag", "page changes keep the default duration", e);
        }
    }

    /**
     * Multiplies the duration of page change animations. For example, 3 makes them three times as
     * long.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        // Both constructors run init, so scroller is set here. The new factor applies from the
        // next startScroll.
        scroller.factor = scrollFactor;
    }

    /**
     * Maps a vertical swipe onto the horizontal one ViewPager reads, and back.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // A point's share of the height becomes its share of the width. On a 1080x1920 view, y 960
        // becomes x 540, and x 540 becomes y 960.
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;
        // setLocation changes the caller's event in place.
        ev.setLocation(newX, newY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Swapping twice restores the original point, because each swap only exchanges the width
        // and height fractions.
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // The children receive the event with its own coordinates.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    private static class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // position is the page's offset from the current page, in page widths. Beyond ±1 a
            // page is fully off screen, so it is hidden.
            if (position < -1 || position > 1) {
                page.setAlpha(0);
            } else {
                // Brings back pages hidden while they were out of range, because the same page
                // views return to range.
                page.setAlpha(1);
                // Cancel the horizontal slide and move the page by its height instead.
                page.setTranslationX(page.getWidth() * -position);
                // For a page half scrolled up, at position -0.5, translationX adds back half a
                // width and translationY moves the page half a height up.
                page.setTranslationY(position * page.getHeight());
            }
        }
    }

    /**
     * ViewPager's own easing (a quintic ease-out), with durations multiplied by factor.
     */
    private static class ScaledScroller extends Scroller {
        private static final Interpolator EASE_OUT = new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                // With u = t - 1, the curve is u^5 + 1. It rises fast and flattens at 1: t 0 gives
                // 0, t 0.5 gives 0.96875, and t 1 gives 1.
                t -= 1.0f;
                return t * t * t * t * t + 1.0f;
            }
        };

        /**
         * 1 keeps ViewPager's own durations.
         */
        private double factor = 1;

        ScaledScroller(Context context) {
            super(context, EASE_OUT);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // ViewPager passes its chosen duration here. For example, 600 ms at factor 1.5 becomes
            // 900, and the cast drops any fraction of a millisecond.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
