/*
 * A GLSurfaceView prepared for OpenGL ES 2.0 at construction, before any renderer is attached.
 */
package com.callerix.magg.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GL view that GPUMultiplePlayerRenderers draw into. Several renderers can share it; id names
 * the one whose player currently feeds it.
 */
public class GPUMultiplePlayerView extends GLSurfaceView {
    /**
     * Starts at 0 until a caller sets it.
     */
    public int id;

    public GPUMultiplePlayerView(Context context) {
        this(context, null);
    }

    public GPUMultiplePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before setRenderer; GLSurfaceView rejects a version change once a renderer is
        // set.
        setEGLContextClientVersion(2);
    }
}
