// Stand-in for GPUVideo-android's FillMode (com.daasuu, not served by the registry): how a clip is fitted
// to the output size: whole with black bars (the default) or filling it, cropped at the centre.
package com.daasuu.gpuv.composer;

/**
 * The library's FillMode also has CUSTOM.
 */
public enum FillMode {
    PRESERVE_ASPECT_FIT,
    PRESERVE_ASPECT_CROP
}
