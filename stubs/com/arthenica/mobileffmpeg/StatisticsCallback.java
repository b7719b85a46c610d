// Stand-in for mobile-ffmpeg's StatisticsCallback (not served by the registry): told each progress
// report of a running command.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics newStatistics);
}
