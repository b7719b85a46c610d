/*
 * Turns each incoming push's data map into a notification and, while the app is open, also a
 * broadcast. onMessageReceived reads the move and push type as ints and builds the SplashActivity
 * intent with any page, user or magazine that JsonParser parses. It passes that intent to
 * sendNotification, then checks MaGg's on-screen flag. sendNotification wraps the intent in a
 * PendingIntent, creates the channel on Android O and later, and posts under one fixed id.
 */
package com.callerix.magg.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.callerix.magg.R;
import com.callerix.magg.activity.SplashActivity;
import com.callerix.magg.function.MaGg;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Receives the app's pushes. Each one posts a notification whose tap opens SplashActivity with
 * the extras it reads, and, while one of the app's activities is on screen, sends the
 * "magg push notification intent tag" broadcast for PushNotificationReceiver.
 */
public class MaggFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Data keys of a push: the move and push type of SplashActivity, the page, user or magazine
     * (as the server's JSON) that the move opens, and the notification's title and text.
     */
    public static final String MOVE_KEY = "move";
    public static final String TYPE_KEY = "type";
    public static final String PAGE_KEY = "page";
    public static final String USER_KEY = "user";
    public static final String MAGAZINE_KEY = "magazine";
    public static final String TITLE_KEY = "title";
    public static final String TEXT_KEY = "text";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // getInt returns -1 for a missing or non-numeric value, because Integer.parseInt throws
        // NumberFormatException for both. SplashActivity then receives -1 rather than the push
        // failing.
        int movingType = getInt(data, MOVE_KEY);
        int pushType = getInt(data, TYPE_KEY);

        Intent intent = new Intent(this, SplashActivity.class);
        // If SplashActivity is already in the task, the activities above it are cleared and it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(SplashActivity.INTENT_MOVE_TAG, movingType);
        intent.putExtra(SplashActivity.INTENT_TYPE_TAG, pushType);
        // One try covers all three parts. A bad page JSON skips the user and magazine as well, but
        // the notification is still sent with whatever extras were already put.
        try {
            if (data.containsKey(PAGE_KEY)) {
                intent.putExtra(SplashActivity.PAGE_TAG, JsonParser.getPage(new JSONObject(data.get(PAGE_KEY))));
            }
            if (data.containsKey(USER_KEY)) {
                intent.putExtra(SplashActivity.USER_TAG, JsonParser.getUser(new JSONObject(data.get(USER_KEY))));
            }
            if (data.containsKey(MAGAZINE_KEY)) {
                intent.putExtra(SplashActivity.MAGAZINE_TAG, JsonParser.getMagazine(new JSONObject(data.get(MAGAZINE_KEY))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing title falls back to the app name in sendNotification; a missing text leaves
        // the body empty.
        sendNotification(data.get(TITLE_KEY), data.get(TEXT_KEY), intent);

        if (MaGg.isActivityVisible()) {
            // Carries only the push type, on the action string that PushNotificationReceiver
            // handles.
            Intent pushIntent = new Intent("magg push notification intent tag");
            pushIntent.putExtra(SplashActivity.INTENT_TYPE_TAG, pushType);
            sendBroadcast(pushIntent);
        }
    }

    private static int getInt(Map<String, String> data, String key) {
        try {
            return Integer.parseInt(data.get(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void sendNotification(String title, String text, Intent intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every push and
        // replaces its extras with the latest push's. FLAG_IMMUTABLE stops the system from filling
        // in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "MaGg default notification")
                        .setSmallIcon(R.drawable.ic_magg_notification_icon)
                        .setContentTitle(title != null ? title : getString(R.string.app_name))
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists updates it instead of adding another, so
            // doing this for every push is harmless. The id must match the one passed to the
            // builder.
            NotificationChannel notificationChannel = new NotificationChannel("MaGg default notification",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // SplashActivity cancels this id when it opens.
        Notification notification = notificationBuilder.build();
        // The id is the same for every push, so each new push replaces the previous notification.
        notificationManager.notify(12, notification);
    }
}
