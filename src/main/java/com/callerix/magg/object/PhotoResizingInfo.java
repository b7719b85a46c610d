/*
 * Starts with zero margins and a 1.0 scale for the position passed in.
 */
package com.callerix.magg.object;

public class PhotoResizingInfo {
    public int marginX = 0;
    public int marginY = 0;
    public float scale = 1.0f;
    public int position;

    public PhotoResizingInfo(int position) {
        this.position = position;
    }
}
