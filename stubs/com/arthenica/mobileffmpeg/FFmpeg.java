// Stand-in for mobile-ffmpeg's FFmpeg (com.arthenica:mobile-ffmpeg, not served by the registry): only
// executeAsync(String, ExecuteCallback), as the app calls it. The command string is split into
// arguments as a shell would (spaces separate, single or double quotes group and are removed), and
// Debian's `ffmpeg` program runs them on a background thread. Statistics go to the callback set in
// Config on that thread; the exit code reaches the ExecuteCallback on the main thread, because the
// app's callbacks go on to touch views.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong executionIds = new AtomicLong(3000);

    public static long executeAsync(final String command, final ExecuteCallback executeCallback) {
        final long executionId = executionIds.incrementAndGet();
        final List<String> arguments = parseArguments(command);
        final Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            final int returnCode = FFmpegProcess.run(arguments, (videoFrameNumber, timeMs, durationMs) -> {
                StatisticsCallback statisticsCallback = Config.getStatisticsCallback();
                if (statisticsCallback != null) {
                    statisticsCallback.apply(new Statistics(videoFrameNumber, timeMs));
                }
            });
            main.post(() -> executeCallback.apply(executionId, returnCode));
        }, "ffmpeg-" + executionId);
        thread.setDaemon(true);
        thread.start();
        return executionId;
    }

    private static List<String> parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArgument = true;
            } else if (Character.isWhitespace(c)) {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return arguments;
    }
}
