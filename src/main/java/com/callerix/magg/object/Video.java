/*
 * Holds a video slot's frame and filter name in public fields, through setters that pass values
 * through unchanged. Nothing here maps filter to a FilterType.
 */
package com.callerix.magg.object;

import java.io.Serializable;

/**
 * A video slot of a layout. x, y, w and h are fractions of the 720x960 frame; an x or y of -1
 * means centred.
 */
public class Video implements Serializable {
    public float x;
    public float y;
    public float w;
    public float h;
    public String filter;

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setW(float w) {
        this.w = w;
    }

    public void setH(float h) {
        this.h = h;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
