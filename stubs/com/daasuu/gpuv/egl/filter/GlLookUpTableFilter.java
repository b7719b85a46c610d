// Stand-in for GPUVideo-android's GlLookUpTableFilter (com.daasuu, not served by the registry): a filter
// holding a colour look-up table bitmap, which releaseLutBitmap frees; it renders nothing.
package com.daasuu.gpuv.egl.filter;

import android.graphics.Bitmap;

public class GlLookUpTableFilter extends GlFilter {
    private Bitmap lutBitmap;

    public GlLookUpTableFilter(Bitmap lutBitmap) {
        this.lutBitmap = lutBitmap;
    }

    public void releaseLutBitmap() {
        if (lutBitmap != null && !lutBitmap.isRecycled()) {
            lutBitmap.recycle();
        }
        lutBitmap = null;
    }
}
