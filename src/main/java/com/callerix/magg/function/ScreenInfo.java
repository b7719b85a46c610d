/*
 * Reads display sizes in pixels: width and height from the activity's default display metrics, and
 * the status bar height from the platform's status_bar_height dimension.
 */
package com.callerix.magg.function;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenInfo {

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when no such dimension exists, and the height is then reported
        // as 0 instead of failing.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
