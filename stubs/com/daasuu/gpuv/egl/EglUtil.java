// Stand-in for GPUVideo-android's EglUtil (com.daasuu, not served by the registry): only setupSampler,
// which sets the bound texture's filters and clamps it at the edges.
package com.daasuu.gpuv.egl;

import android.opengl.GLES20;

public class EglUtil {
    public static void setupSampler(int target, int mag, int min) {
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, mag);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, min);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
