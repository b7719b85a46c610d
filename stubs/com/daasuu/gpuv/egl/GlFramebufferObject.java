// Stand-in for GPUVideo-android's GlFramebufferObject (com.daasuu, not served by the registry): a plain
// holder of the frame buffer's size; it allocates no GL frame buffer and draws nothing.
package com.daasuu.gpuv.egl;

public class GlFramebufferObject {
    private int width;
    private int height;

    public void setup(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void enable() {
        // nothing is bound: the stand-in renders nothing
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTexName() {
        // Always 0, where the library gives the texture that setup created.
        return 0;
    }
}
