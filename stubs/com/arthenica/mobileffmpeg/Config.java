// Stand-in for mobile-ffmpeg's Config (not served by the registry): the return codes the app compares
// with and the one statistics callback shared by every run, as the real library has it.
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    /** ffmpeg's exit code when it is stopped by a signal. */
    public static final int RETURN_CODE_CANCEL = 255;

    private static volatile StatisticsCallback statisticsCallback;

    public static void enableStatisticsCallback(StatisticsCallback newStatisticsCallback) {
        statisticsCallback = newStatisticsCallback;
    }

    static StatisticsCallback getStatisticsCallback() {
        return statisticsCallback;
    }
}
