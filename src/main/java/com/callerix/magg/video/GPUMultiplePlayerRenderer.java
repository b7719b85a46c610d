/*
 * Renders video frames that an ExoPlayer writes into a SurfaceTexture into a framebuffer,
 * optionally passing them through a GlFilter. Several renderers can serve one
 * GPUMultiplePlayerView; each has an id, and only the renderer whose id matches the view's id
 * attaches its surface to the player and latches new frames. For that renderer, setSimpleExoPlayer
 * must be called before onSurfaceCreated runs on the GL thread. Filter changes are queued onto the
 * GL thread, and the new filter is set up lazily in the next onDrawFrame.
 */
package com.callerix.magg.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.daasuu.gpuv.egl.EglUtil;
import com.daasuu.gpuv.egl.GlFrameBufferObjectRenderer;
import com.daasuu.gpuv.egl.GlFramebufferObject;
import com.daasuu.gpuv.egl.GlPreviewFilter;
import com.daasuu.gpuv.egl.GlSurfaceTexture;
import com.daasuu.gpuv.egl.filter.GlFilter;
import com.daasuu.gpuv.egl.filter.GlLookUpTableFilter;
import com.google.android.exoplayer2.SimpleExoPlayer;

import javax.microedition.khronos.egl.EGLConfig;

public class GPUMultiplePlayerRenderer extends GlFrameBufferObjectRenderer implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "GPUMultiplePlayerRenderer";

    private final GPUMultiplePlayerView glPreview;
    private GlPreviewFilter previewFilter;
    private GlFramebufferObject filterFramebufferObject;

    private SimpleExoPlayer simpleExoPlayer;
    private GlSurfaceTexture previewTexture;
    /**
     * Set by onFrameAvailable on the producer's thread and cleared on the GL thread; both sides
     * lock this object.
     */
    private boolean updateSurface = false;

    /**
     * MVPMatrix is built each frame as ProjMatrix * VMatrix * MMatrix. STMatrix holds the
     * SurfaceTexture transform and stays identity until the first frame is latched.
     */
    private float[] MVPMatrix = new float[16];
    private float[] ProjMatrix = new float[16];
    private float[] MMatrix = new float[16];
    private float[] VMatrix = new float[16];
    private float[] STMatrix = new float[16];

    private int texName;

    private GlFilter glFilter;
    private float aspectRatio = 1f;
    private boolean isNewFilter;
    public int id;
    private int width;
    private int height;

    public GPUMultiplePlayerRenderer(final GPUMultiplePlayerView glPreview) {
        Matrix.setIdentityM(STMatrix, 0);
        this.glPreview = glPreview;
    }

    /**
     * width and height become the SurfaceTexture's default buffer size in onSurfaceCreated; the
     * one-argument constructor leaves them, and id, at 0.
     */
    public GPUMultiplePlayerRenderer(final GPUMultiplePlayerView glPreview, int id, int width, int height) {
        Matrix.setIdentityM(STMatrix, 0);
        this.glPreview = glPreview;

        this.id = id;
        this.width = width;
        this.height = height;
    }

    /**
     * Runs on the GL thread because the old filter's GL resources, and its lookup bitmap for a LUT
     * filter, must be freed on that thread. isNewFilter defers the new filter's setup to the next
     * draw.
     */
    void setGlFilter(final GlFilter filter) {
        glPreview.queueEvent(new Runnable() {
            @Override
            public void run() {

                if (glFilter != null) {
                    glFilter.release();
                    if (glFilter instanceof GlLookUpTableFilter) {
                        ((GlLookUpTableFilter) glFilter).releaseLutBitmap();
                    }
                    glFilter = null;
                }

                glFilter = filter;
                isNewFilter = true;
                glPreview.requestRender();
            }
        });

    }


    @Override
    public void onSurfaceCreated(EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        int[] texNames = new int[1];
        GLES20.glGenTextures(1, texNames, 0);
        texName = texNames[0];

        previewTexture = new GlSurfaceTexture(texName);
        previewTexture.setOnFrameAvailableListener(this);
        // Frames from the player are buffered at the size given to the constructor.
        previewTexture.getSurfaceTexture().setDefaultBufferSize(width, height);

        GLES20.glBindTexture(previewTexture.getTextureTarget(), texName);
        EglUtil.setupSampler(previewTexture.getTextureTarget(), GLES20.GL_LINEAR, GLES20.GL_NEAREST);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        filterFramebufferObject = new GlFramebufferObject();

        previewFilter = new GlPreviewFilter(previewTexture.getTextureTarget());
        previewFilter.setup();

        final Surface surface = new Surface(previewTexture.getSurfaceTexture());

        // Only the renderer matching the view's active id feeds the player output
        if(id == glPreview.id){
            // For the active renderer, simpleExoPlayer must already be set here; other renderers
            // create a surface that never receives frames.
            simpleExoPlayer.setVideoSurface(surface);
        }

        // Places the camera at z = 5, looking at the origin with y up.
        Matrix.setLookAtM(VMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

        synchronized (this) {
            updateSurface = false;
        }

        // A filter assigned before this point gets set up again on the first draw in the new GL
        // context.
        if (glFilter != null) {
            isNewFilter = true;
        }

        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, texNames, 0);


    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        Log.d(TAG, "onSurfaceChanged width = " + width + "  height = " + height);
        filterFramebufferObject.setup(width, height);
        previewFilter.setFrameSize(width, height);

        if (glFilter != null) {
            glFilter.setFrameSize(width, height);
        }

        // For 720x960 the ratio is 0.75, so the frustum spans x from -0.75 to 0.75, y from -1 to 1
        // and depth from 5 to 7 in front of the camera at z = 5.
        aspectRatio = (float) width / height;
        Matrix.frustumM(ProjMatrix, 0, -aspectRatio, aspectRatio, -1, 1, 5, 7);
        Matrix.setIdentityM(MMatrix, 0);

    }


    @Override
    public void onDrawFrame(GlFramebufferObject fbo) {

        synchronized (this) {
            // Only the active renderer latches a new frame. An inactive one keeps updateSurface
            // set and redraws its last texture.
            if (updateSurface) {
                if (id == glPreview.id) {
                    previewTexture.updateTexImage();
                    previewTexture.getTransformMatrix(STMatrix);
                    updateSurface = false;
                }
            }
        }

        // Filter setup happens here on the GL thread, sized to the target framebuffer, once after
        // each filter change.
        if (isNewFilter) {
            if (glFilter != null) {
                glFilter.setup();
                glFilter.setFrameSize(fbo.getWidth(), fbo.getHeight());
            }
            isNewFilter = false;
        }

        // With a filter, the video is first drawn into an intermediate framebuffer, then the
        // filter draws that texture into fbo; without one, the video is drawn straight into fbo.
        if (glFilter != null) {
            filterFramebufferObject.enable();
            GLES20.glViewport(0, 0, filterFramebufferObject.getWidth(), filterFramebufferObject.getHeight());
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        Matrix.multiplyMM(MVPMatrix, 0, VMatrix, 0, MMatrix, 0);
        Matrix.multiplyMM(MVPMatrix, 0, ProjMatrix, 0, MVPMatrix, 0);
        previewFilter.draw(texName, MVPMatrix, STMatrix, aspectRatio);

        if (glFilter != null) {
            fbo.enable();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            glFilter.draw(filterFramebufferObject.getTexName(), fbo);
        }


    }

    /**
     * May be called on any thread; synchronized with the flag check in onDrawFrame, then it asks
     * the view for a redraw.
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        updateSurface = true;
        glPreview.requestRender();
    }

    void setSimpleExoPlayer(final SimpleExoPlayer simpleExoPlayer) {
        this.simpleExoPlayer = simpleExoPlayer;
    }

    /**
     * Frees the filter and the surface texture if they were created.
     */
    void release() {
        if (glFilter != null) {
            glFilter.release();
        }

        if (previewTexture != null) {
            previewTexture.release();
        }
    }

    /**
     * Surface attachment to the player is decided only in onSurfaceCreated, so changing the id
     * later does not move the player's output. It only changes which renderer latches frames in
     * onDrawFrame.
     */
    public void setId(int id){
        this.id = id;
    }
}
