// Helper of the mobile-ffmpeg and GPUVideo stand-ins (not a class of either library): runs Debian's
// `ffmpeg` program with the given arguments, reports its progress read from `-progress pipe:1`, and
// returns its exit code.
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpegProcess {
    private static final String TAG = "mobile-ffmpeg";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+)\\.(\\d+)");

    /** Progress of one run: frames written, output time in ms, and the first input's length in ms (0 if unknown). */
    public interface ProgressListener {
        void onProgress(int videoFrameNumber, int timeMs, long durationMs);
    }

    private FFmpegProcess() {
    }

    public static int run(List<String> arguments, ProgressListener listener) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-hide_banner");
        command.add("-nostdin");
        command.add("-nostats");
        command.add("-progress");
        command.add("pipe:1");
        command.addAll(arguments);

        final Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            Log.e(TAG, "ffmpeg could not start", e);
            return 1;
        }

        // stderr carries the log: keep its tail for a failure and the input's duration for progress
        final ArrayDeque<String> tail = new ArrayDeque<>();
        final long[] durationMs = {0};
        Thread errorReader = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = DURATION.matcher(line);
                    synchronized (durationMs) {
                        if (durationMs[0] == 0 && m.find()) {
                            durationMs[0] = ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60
                                    + Long.parseLong(m.group(3))) * 1000 + Long.parseLong(m.group(4)) * 10;
                        }
                    }
                    tail.addLast(line);
                    if (tail.size() > 20) {
                        tail.removeFirst();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        }, "ffmpeg-stderr");
        errorReader.start();

        int frame = 0;
        int timeMs = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq);
                String value = line.substring(eq + 1).trim();
                if (key.equals("frame")) {
                    frame = (int) parseLong(value, frame);
                } else if (key.equals("out_time_us")) {
                    timeMs = (int) Math.max(0, parseLong(value, timeMs * 1000L) / 1000);
                } else if (key.equals("progress") && listener != null) {
                    long duration;
                    synchronized (durationMs) {
                        duration = durationMs[0];
                    }
                    listener.onProgress(frame, timeMs, duration);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "ffmpeg progress could not be read", e);
        }

        int rc;
        try {
            rc = process.waitFor();
            errorReader.join();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return Config.RETURN_CODE_CANCEL;
        }
        if (rc != Config.RETURN_CODE_SUCCESS) {
            Log.w(TAG, "ffmpeg " + arguments + " exited with " + rc + ":\n" + String.join("\n", tail));
        }
        return rc;
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
