/*
 * A RelativeLayout that feeds each MotionEvent to an optional GestureDetector before dispatching
 * it in the usual way. With no detector set it behaves as a plain RelativeLayout. The detector
 * sees each event before the children do, so a child that handles a touch cannot hide the tap from
 * it.
 */
package com.callerix.magg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that shows every touch on it to its gesture detector, while its children still
 * receive the touches as usual.
 */
public class GestureRelativeLayout extends RelativeLayout {
    private GestureDetector gestureDetector;

    public GestureRelativeLayout(Context context) {
        super(context);
    }

    public GestureRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    /**
     * With a detector set the whole touch stream is kept here, even when no child takes the down
     * event, so taps and double taps can be recognised.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector == null)
            return super.dispatchTouchEvent(ev);
        // Goes first so the detector sees every event in order, including the up that confirms a
        // tap.
        gestureDetector.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        // The children's result is ignored, so a parent of this layout never sees the touch as
        // unhandled.
        return true;
    }
}
