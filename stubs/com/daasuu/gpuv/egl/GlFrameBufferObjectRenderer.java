// Stand-in for GPUVideo-android's GlFrameBufferObjectRenderer (com.daasuu, not served by the registry): a
// GLSurfaceView renderer that hands its subclass the surface events and a frame buffer sized to the
// surface.
package com.daasuu.gpuv.egl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GlFrameBufferObjectRenderer implements GLSurfaceView.Renderer {
    private final GlFramebufferObject framebufferObject = new GlFramebufferObject();

    public abstract void onSurfaceCreated(EGLConfig config);

    public abstract void onSurfaceChanged(int width, int height);

    public abstract void onDrawFrame(GlFramebufferObject fbo);

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        onSurfaceCreated(config);
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        framebufferObject.setup(width, height);
        onSurfaceChanged(width, height);
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        // Unlike the library, nothing binds this frame buffer before the call or copies it to the
        // screen after it.
        onDrawFrame(framebufferObject);
    }
}
