// Stand-in for GPUVideo-android's GPUMp4Composer (com.daasuu, not served by the registry): the members the
// app calls. It encodes the source clip to the output file with Debian's `ffmpeg` program, at the size
// and fill mode given (no size keeps the source's); the app sets no GL filter here. The listener is
// called on the main thread, where the app's handlers go on to touch views.
package com.daasuu.gpuv.composer;

import android.os.Handler;
import android.os.Looper;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpegProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GPUMp4Composer {
    private final String srcPath;
    private final String destPath;
    private int width;
    private int height;
    private FillMode fillMode = FillMode.PRESERVE_ASPECT_FIT;
    private Listener listener;

    public GPUMp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public GPUMp4Composer size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public GPUMp4Composer fillMode(FillMode fillMode) {
        this.fillMode = fillMode;
        return this;
    }

    public GPUMp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public GPUMp4Composer start() {
        final List<String> arguments = new ArrayList<>(Arrays.asList("-y", "-i", srcPath));
        if (width > 0 && height > 0) {
            String size = width + ":" + height;
            arguments.add("-vf");
            if (fillMode == FillMode.PRESERVE_ASPECT_CROP) {
                arguments.add("scale=" + size + ":force_original_aspect_ratio=increase,crop=" + size + ",setsar=1");
            } else {
                arguments.add("scale=" + size + ":force_original_aspect_ratio=decrease,pad=" + size
                        + ":(ow-iw)/2:(oh-ih)/2,setsar=1");
            }
        }
        arguments.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", destPath));

        final Handler main = new Handler(Looper.getMainLooper());
        // The library composes on an executor thread and calls every listener method from that
        // thread; this stub posts progress and the outcome to the main looper instead.
        Thread thread = new Thread(() -> {
            final int returnCode = FFmpegProcess.run(arguments, (videoFrameNumber, timeMs, durationMs) -> {
                if (listener != null && durationMs > 0) {
                    final double progress = Math.min(1.0, (double) timeMs / durationMs);
                    main.post(() -> listener.onProgress(progress));
                }
            });
            if (listener == null) {
                return;
            }
            main.post(() -> {
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    listener.onCompleted();
                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    listener.onCanceled();
                } else {
                    listener.onFailed(new IOException("ffmpeg could not compose " + destPath + " (exit code " + returnCode + ")"));
                }
            });
        }, "GPUMp4Composer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }
}
