/*
 * Builds one Volley queue on the application context the first time it is asked for, then hands
 * that same queue to every caller.
 */
package com.callerix.magg.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app.
 */
public class MaggSingleton {
    private static MaggSingleton instance;
    private final RequestQueue requestQueue;

    private MaggSingleton(Context context) {
        // The application context keeps the long-lived queue from holding on to an activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized so two threads calling at once cannot each build a queue.
     */
    public static synchronized MaggSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new MaggSingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
