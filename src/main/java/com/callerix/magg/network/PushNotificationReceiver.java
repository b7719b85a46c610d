/*
 * Routes the push-type broadcast to whichever activity the receiver was built with, calling its
 * showBubble and then updateNotification(true).
 */
package com.callerix.magg.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.SplashActivity;
import com.callerix.magg.activity.StackedActivity;

/**
 * Receives the "magg push notification intent tag" broadcast sent when a push arrives while the
 * app is open. The push type travels under SplashActivity.INTENT_TYPE_TAG, as in the pushes that
 * open SplashActivity. The activity shows the bubble for that type and marks the notification tab
 * as having something new.
 */
public class PushNotificationReceiver extends BroadcastReceiver {
    /**
     * Only the field for the activity it was built with is set; the other stays null.
     */
    private MainActivity activity;
    private StackedActivity stackedActivity;

    /**
     * Each constructor sets one target, which decides which branch of onReceive runs.
     */
    public PushNotificationReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }

    public PushNotificationReceiver(StackedActivity stackedActivity) {
        super();
        this.stackedActivity = stackedActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 when the broadcast carries no type; it is passed to showBubble unchanged.
        int type = intent.getIntExtra(SplashActivity.INTENT_TYPE_TAG, -1);

        // As in FeedUpdateReceiver, a broadcast that arrives after the activity cleared
        // receiverRegistered is dropped.
        if (activity != null) {
            if (!activity.receiverRegistered) return;
            // The bubble for the type is shown before the notification tab is marked.
            activity.showBubble(type);
            activity.updateNotification(true);
        } else if (stackedActivity != null) {
            if (!stackedActivity.receiverRegistered) return;
            stackedActivity.showBubble(type);
            stackedActivity.updateNotification(true);
        }
    }
}
