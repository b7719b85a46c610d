/*
 * Callback that GestureListener runs once a single tap is confirmed.
 */
package com.callerix.magg.view;

public interface OnSingleTapListener {
    void onTap();
}
