/*
 * Names the folder inside the app's cache directory that holds the video cache, and empties it by
 * deleting that folder recursively.
 */
package com.callerix.magg.function;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class VideoCacheUtils {

    /**
     * Package-private and shared with MaGg.getProxy, so the cache server and the cleaner use one
     * path.
     */
    static File getVideoCacheDir(Context context) {
        return new File(context.getCacheDir(), "video-cache");
    }

    public static void cleanVideoCacheDir(Context context) throws IOException {
        delete(getVideoCacheDir(context));
    }

    /**
     * Children go before their folder, since a folder with contents cannot be deleted. A missing
     * path lists as null and is skipped, and the first existing file that won't delete throws and
     * stops the walk.
     */
    private static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }
}
