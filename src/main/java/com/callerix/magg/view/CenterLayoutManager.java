/*
 * A LinearLayoutManager whose smooth scrolls bring the target item to the centre of the list
 * rather than just into view, at a fixed physical speed. smoothScrollToPosition builds a fresh
 * scroller on every call, and that scroller overrides both how far to move and how fast.
 */
package com.callerix.magg.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenterLayoutManager extends LinearLayoutManager {
    private static final float MILLISECONDS_PER_INCH = 75f;

    public CenterLayoutManager(Context context) {
        super(context);
    }

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CenterLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Returns the distance from the view's centre to the box's centre and ignores
            // snapPreference; e.g. box 0..1000 and view 800..1000 give 500 - 900 = -400.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return super.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Milliseconds per pixel: 75 ms per inch divided by the screen's dots per inch, so the
            // physical speed matches across densities; at 480 dpi that is about 0.156 ms per
            // pixel.
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }
    }
}
