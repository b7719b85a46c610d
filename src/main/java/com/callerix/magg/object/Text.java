/*
 * Holds a text slot's placement and style in public fields, with one setter each. The setters
 * store values unchanged and do no range check, so the -1 centring value and any other number pass
 * straight through.
 */
package com.callerix.magg.object;

import java.io.Serializable;

/**
 * A text slot of a layout. x, y and w are fractions of the 720x960 frame; an x or y of -1 means
 * centred.
 */
public class Text implements Serializable {
    public float x;
    public float y;
    public float w;
    public float rotation;
    /**
     * Serializing a Text also serializes this Color when it is non-null.
     */
    public Color color;
    public String font;
    public int size;
    public int hor_align;
    /**
     * Kept as a string; nothing here parses it.
     */
    public String text_length;

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setW(float w) {
        this.w = w;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setHor_align(int hor_align) {
        this.hor_align = hor_align;
    }

    public void setText_length(String text_length) {
        this.text_length = text_length;
    }
}
