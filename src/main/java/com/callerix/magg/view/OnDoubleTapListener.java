/*
 * Callback that GestureListener runs when its detector reports a double tap.
 */
package com.callerix.magg.view;

public interface OnDoubleTapListener {
    void onDoubleTap();
}
