/*
 * Serializable holder for an RGB colour with public fields and setters; this class does not check
 * the range of the channels.
 */
package com.callerix.magg.object;

import java.io.Serializable;

public class Color implements Serializable {
    public int red;
    public int green;
    public int blue;

    public void setRed(int red) {
        this.red = red;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }
}
