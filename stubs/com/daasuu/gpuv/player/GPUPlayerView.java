// Stand-in for GPUVideo-android's GPUPlayerView (com.daasuu, not served by the registry): a plain
// SurfaceView that holds the player it is given and shows its video, sized by the scale type to the
// video's aspect ratio. The GL filter it is given is kept but not rendered.
package com.daasuu.gpuv.player;

import android.content.Context;
import android.view.SurfaceView;

import com.daasuu.gpuv.egl.filter.GlFilter;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoSize;

public class GPUPlayerView extends SurfaceView implements Player.Listener {
    private SimpleExoPlayer player;
    private PlayerScaleType playerScaleType = PlayerScaleType.RESIZE_FIT_WIDTH;
    private GlFilter glFilter;

    public GPUPlayerView(Context context) {
        super(context);
    }

    public GPUPlayerView setSimpleExoPlayer(SimpleExoPlayer player) {
        if (this.player != null) {
            this.player.removeListener(this);
            this.player.clearVideoSurfaceView(this);
        }
        this.player = player;
        player.addListener(this);
        player.setVideoSurfaceView(this);
        return this;
    }

    public void setPlayerScaleType(PlayerScaleType playerScaleType) {
        this.playerScaleType = playerScaleType;
        requestLayout();
    }

    public void setGlFilter(GlFilter glFilter) {
        if (this.glFilter != null) {
            this.glFilter.release();
        }
        this.glFilter = glFilter;
    }

    /** Stops showing the player's video, as pausing the GL view does. */
    public void onPause() {
        if (player != null) {
            player.clearVideoSurfaceView(this);
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        VideoSize size = player == null ? VideoSize.UNKNOWN : player.getVideoSize();
        if (size.width == 0 || size.height == 0) {
            return;
        }
        float aspect = size.width * size.pixelWidthHeightRatio / size.height;
        if (playerScaleType == PlayerScaleType.RESIZE_FIT_WIDTH) {
            setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() / aspect));
        } else {
            setMeasuredDimension((int) (getMeasuredHeight() * aspect), getMeasuredHeight());
        }
    }
}
