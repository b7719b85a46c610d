/*
 * Serializable holder of region, video, page and final sizes; it scales a video to the final size
 * and converts crop offsets to match.
 */
package com.callerix.magg.object;

import android.util.Log;

import java.io.Serializable;

public class VideoResizingInfo implements Serializable {
    public int x;
    public int y;
    public int w;
    public int h;

    public int videoW;
    public int videoH;
    public int pageX;
    public int pageY;

    public int finalW;
    public int finalH;

    // Rounded up to an even number of pixels
    public int getResizeW () {
        Log.d("magg_logging_tag", "" + finalW+ ", " + w + ", " + videoW);
        // For finalW 720, w 360 and videoW 1081, the result is 2 * 1081 = 2162, which is already
        // even.
        int w = (int)(((float)finalW/(float)this.w)*videoW);
        if (w % 2 != 0) {
            w++;
        }
        return w;
    }

    public int getResizeH () {
        int h = (int)(((float)finalH/(float)this.h)*videoH);
        if (h % 2 != 0) {
            h++;
        }
        return h;
    }

    public int getCropX() {
        // x is scaled by finalW over w, the same ratio the resize uses.
        return (int)(((float)x*(float)finalW)/(float)w);
    }

    public int getCropY() {
        return (int)(((float)y*(float)finalH)/(float)h);
    }
}
