// Stand-in for Facebook's AppEventsLogger (com.facebook.android:facebook-core): the served SDK will not
// log before it is initialized with an app id, which this build has not, so this analytics service is
// a plain stand-in that writes each event to the log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", packageName + ": " + eventName);
    }
}
