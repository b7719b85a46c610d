// Stand-in for mobile-ffmpeg's Statistics (not served by the registry): the two figures the app reads
// from one progress report of ffmpeg: frames written and output time in milliseconds.
package com.arthenica.mobileffmpeg;

/**
 * The library's Statistics also carries size, bitrate and speed.
 */
public class Statistics {
    private final int videoFrameNumber;
    private final int time;

    Statistics(int videoFrameNumber, int time) {
        this.videoFrameNumber = videoFrameNumber;
        this.time = time;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    public int getTime() {
        return time;
    }
}
