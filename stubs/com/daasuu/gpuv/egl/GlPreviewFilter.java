// Stand-in for GPUVideo-android's GlPreviewFilter (com.daasuu, not served by the registry): the filter
// that would draw the player's external texture of the given target; a plain stand-in that draws
// nothing.
package com.daasuu.gpuv.egl;

import com.daasuu.gpuv.egl.filter.GlFilter;

public class GlPreviewFilter extends GlFilter {

    /**
     * The target is ignored, where the library builds its fragment shader for it.
     */
    public GlPreviewFilter(int texTarget) {
    }

    public void draw(int texName, float[] mvpMatrix, float[] stMatrix, float aspectRatio) {
        // renders nothing
    }
}
