/*
 * A GestureDetector listener that forwards two gestures to optional callbacks.
 * onSingleTapConfirmed calls OnSingleTapListener.onTap, and onDoubleTap calls
 * OnDoubleTapListener.onDoubleTap. Either listener may be left null or replaced at any time. When
 * one is missing, its callback returns false, so the detector reports that gesture as unhandled.
 */
package com.callerix.magg.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Hands a confirmed single tap and a double tap on to the listeners set here. A single tap is only
 * reported once it can no longer become a double tap.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
    private OnSingleTapListener onSingleTapListener;
    private OnDoubleTapListener onDoubleTapListener;

    public GestureListener(Context context) {
        super();
    }

    public void setOnSingleTapListener(OnSingleTapListener onSingleTapListener) {
        this.onSingleTapListener = onSingleTapListener;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener onDoubleTapListener) {
        this.onDoubleTapListener = onDoubleTapListener;
    }

    /**
     * Claims the down event, or the detector would never see the taps that follow it.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (onSingleTapListener == null)
            return false;
        onSingleTapListener.onTap();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The detector calls this on the second tap's down event, before the finger lifts.
        if (onDoubleTapListener == null)
            return false;
        onDoubleTapListener.onDoubleTap();
        return true;
    }
}
