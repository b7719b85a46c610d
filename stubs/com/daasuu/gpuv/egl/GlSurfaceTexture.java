// Stand-in for GPUVideo-android's GlSurfaceTexture (com.daasuu, not served by the registry): wraps an
// android SurfaceTexture on the given texture name, as an external OES texture.
package com.daasuu.gpuv.egl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

public class GlSurfaceTexture {
    private final SurfaceTexture surfaceTexture;

    public GlSurfaceTexture(int texName) {
        surfaceTexture = new SurfaceTexture(texName);
    }

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        surfaceTexture.setOnFrameAvailableListener(listener);
    }

    public int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    public void updateTexImage() {
        surfaceTexture.updateTexImage();
    }

    public void getTransformMatrix(float[] mtx) {
        surfaceTexture.getTransformMatrix(mtx);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void release() {
        surfaceTexture.release();
    }
}
