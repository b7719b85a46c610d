// Stand-in for GPUVideo-android's PlayerScaleType (com.daasuu, not served by the registry): which side of
// the player view keeps its size while the other follows the video's aspect ratio.
package com.daasuu.gpuv.player;

public enum PlayerScaleType {
    RESIZE_FIT_WIDTH,
    RESIZE_FIT_HEIGHT
}
