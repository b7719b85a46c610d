// Stand-in for GPUVideo-android's GlFilter (com.daasuu, not served by the registry): a plain stand-in of
// the GL filter the app passes around; it builds no GL program and renders nothing.
package com.daasuu.gpuv.egl.filter;

import com.daasuu.gpuv.egl.GlFramebufferObject;

public class GlFilter {

    public void setup() {
        // no GL program is built
    }

    public void setFrameSize(int width, int height) {
        // nothing is drawn at any size
    }

    public void draw(int texName, GlFramebufferObject fbo) {
        // renders nothing
    }

    public void release() {
        // nothing was allocated
    }
}
