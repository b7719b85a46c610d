/*
 * Holds app-wide state in the Application object: a static on-screen flag that activities set from
 * onResume and onPause, and a video cache server built lazily and shared through getProxy.
 */
package com.callerix.magg.function;

import android.app.Application;
import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

/**
 * The app's Application: keeps whether one of its activities is on screen (the builders notify
 * only when none is) and the video cache that every remote video is played through.
 */
public class MaGg extends Application {
    /**
     * One flag for all activities, so a pause clears it even while another of the app's activities
     * is about to resume and set it again.
     */
    private static boolean activityVisible;
    private HttpProxyCacheServer proxy;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static HttpProxyCacheServer getProxy(Context context) {
        // Casts the application context, so this works only when MaGg is the app's Application;
        // the server is built on the first call and reused afterwards.
        MaGg app = (MaGg) context.getApplicationContext();
        if (app.proxy == null) {
            app.proxy = new HttpProxyCacheServer(app, VideoCacheUtils.getVideoCacheDir(app));
        }
        return app.proxy;
    }
}
