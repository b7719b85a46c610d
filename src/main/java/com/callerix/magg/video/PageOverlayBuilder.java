/*
 * Runs as a started service that turns a page video into a shareable file and hands it to the
 * chosen target. onStartCommand reads the intent extras, then either downloads the page video with
 * Ion or, in creating mode, composes the resized clips with FFmpeg into a cache file. Both paths
 * record the video's duration and continue into overlayLogo. overlayLogo runs a second FFmpeg pass
 * that stacks the overlay image and the looping logo gif on a 720x960 canvas, while FFmpeg
 * statistics drive a progress notification measured against that duration. On success the cache
 * files are deleted, the output is scanned and shared by type, and the service stops; failure
 * paths delete the cache files and stop.
 */
package com.callerix.magg.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.callerix.magg.R;
import com.callerix.magg.activity.SplashActivity;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Page;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PageOverlayBuilder extends Service {

    /**
     * Share targets passed under SHARE_TYPE_TAG and switched on in shareFile; DOWNLOAD_TYPE (0) is
     * also the value used when the extra is absent.
     */
    public static final int INSTAGRAM_TYPE = 1;
    public static final int FACEBOOK_TYPE = 2;
    public static final int YOUTUBE_TYPE = 3;
    public static final int TWITTER_TYPE = 4;
    public static final int LINE_TYPE = 5;
    public static final int KAKAOTALK_TYPE = 6;
    public static final int SHARE_MORE_TYPE = 7;
    public static final int DOWNLOAD_TYPE = 0;
    /**
     * Fractions of canvas width and height for the logo's top-left corner; through
     * getPositionString on 720x960 they give 0.752*720=541.44→541→542 and 0.9*960=864, so
     * "542:864".
     */
    public final static float LOGO_X = 0.752f;
    public final static float LOGO_Y = 0.9f;
    /**
     * Used both as the progress channel id and as the builder's channel; MAGG_PROGRESS_ID is the
     * notification id that notify and cancel must share.
     */
    public static final String MAGG_PROGRESS_NOTIFICATION_ID = "magg progress notification id";
    public static final int MAGG_PROGRESS_ID = 12;
    /**
     * Extra keys read in onStartCommand; callers must put values under exactly these strings.
     */
    public static final String SHARE_TYPE_TAG = "magg share type";
    public static final String PAGE_TAG = "magg page tag";
    public static final String LAYOUT_TAG = "magg layout tag";
    public static final String OVERLAY_IMAGE_PATH_TAG = "magg overlay image path tag";
    public static final String CREATING_MODE_TAG = "magg creating mode";
    public static final String RESIZED_VIDEOS_TAG = "magg resized videos tag";
    /**
     * Cache file holding the downloaded or composed video; it is input 0 of the overlay pass and
     * is deleted by removeCacheFiles.
     */
    private String videoPath;
    private int type;
    /**
     * Path of the image drawn over the whole canvas at 0:0; removeCacheFiles deletes it too, so
     * the service consumes the file it is given.
     */
    private String overlayImage;
    private String logoGifPath;
    /**
     * Final output in storage; it is not among the deleted cache files, because it is scanned and
     * shared after the overlay pass.
     */
    private String overlayVideoPath;
    private Page page;
    private ArrayList<String> resizedVideos;
    private Layout layout;
    private boolean creatingMode = false;
    /**
     * Stays 1 until the video is ready (downloaded, or composed in creating mode); after that it
     * holds milliseconds.
     */
    private int videoDuration = 1;
    private NotificationCompat.Builder progressNotificationBuilder;
    /**
     * Set by clearProgressNotification; once true, later statistics updates cancel the
     * notification instead of re-posting it, so a late update cannot bring back a finished bar.
     */
    private boolean haveFinishedProcess = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there are no extras to build from, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        creatingMode = intent.getBooleanExtra(CREATING_MODE_TAG, false);
        type = intent.getIntExtra(SHARE_TYPE_TAG, DOWNLOAD_TYPE);
        overlayImage = intent.getStringExtra(OVERLAY_IMAGE_PATH_TAG);
        // page is read only in download mode, while resizedVideos and layout are read only in
        // creating mode, so the other set may be absent.
        page = (Page) intent.getSerializableExtra(PAGE_TAG);
        resizedVideos = intent.getStringArrayListExtra(RESIZED_VIDEOS_TAG);
        layout = (Layout) intent.getSerializableExtra(LAYOUT_TAG);

        if (creatingMode)
            composeVideos();
        else
            downloadVideo();
        return START_NOT_STICKY;
    }

    private void downloadVideo() {
        Log.d("magg_logging_tag", "Started downloading video");
        videoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());
        String url;
        // A ready page uses its processed video; otherwise the original upload is downloaded.
        if (page.is_ready)
            url = page.video;
        else
            url = page.original_video;
        Ion.with(getApplicationContext())
                .load(url)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Multiplying in long before the int cast keeps large sizes from
                        // overflowing, e.g. 3,000,000 of 12,000,000 bytes gives 25.
                        int progress = (int) (downloaded * 100 / total);
                        sendDownloadProgressBroadcast(progress);
                    }
                })
                .write(new File(videoPath))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        // On a download error the partial video and the overlay image are deleted
                        // and the service stops without sending any failure broadcast.
                        if (e != null) {
                            removeCacheFiles();
                            stopSelf();
                            return;
                        }
                        // Order matters: receivers get "download done" then "process start", and
                        // the duration is read from the finished file before overlayLogo so the
                        // progress bar has a real maximum.
                        sendDownloadDoneBroadcast();

                        sendProcessStartBroadcast();

                        videoDuration = getVideoDurationMs(videoPath);

                        overlayLogo();
                    }
                });
    }

    /**
     * Creating mode: the page is not uploaded yet, so there is nothing to download. Its clips,
     * already sized to their layout slots, are laid out on the 720x960 canvas the way
     * OverlayBuilder lays them out, and that video goes on to overlayLogo.
     */
    private void composeVideos() {
        videoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());
        // Builds one space-joined command; with two clips it reads "-i a -i b -filter_complex
        // [0:v]pad=720:960:x0:y0[int1];[int1][1:v]overlay=x1:y1[vid] -map [vid] -map 0:a? -vb 5M
        // out".
        String command = "";
        for (int i = 0; i < resizedVideos.size(); i++)
            command += "-i " + resizedVideos.get(i) + " ";
        // Clip 0 is padded onto the canvas at its slot offset; each later clip i is overlaid on
        // the previous label at slot i, and the last result is closed with [vid].
        String filter = "[0:v]pad=720:960:" + layout.content.getOverlayVideoX(0) + ":" + layout.content.getOverlayVideoY(0);
        for (int i = 1; i < resizedVideos.size(); i++)
            filter += "[int" + i + "];[int" + i + "][" + i + ":v]overlay=" + layout.content.getOverlayVideoX(i) + ":" + layout.content.getOverlayVideoY(i);
        // "0:a?" takes audio only from the first clip and only if it has any; the video is encoded
        // at 5 Mbit/s.
        command += "-filter_complex " + filter + "[vid] -map [vid] -map 0:a? -vb 5M " + videoPath;
        FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(final long executionId, final int returnCode) {
                // Creating mode sends only the "process start" broadcast, since nothing was
                // downloaded.
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    sendProcessStartBroadcast();
                    videoDuration = getVideoDurationMs(videoPath);
                    overlayLogo();
                } else {
                    removeCacheFiles();
                    stopSelf();
                }
            }
        });
    }

    /**
     * Reads the container's duration metadata in milliseconds; any exception while opening the
     * file or parsing the value, including a missing value, leaves the 30,000 ms default.
     */
    private int getVideoDurationMs(String videoPath) {
        int duration = 1000 * 30; // 30 seconds
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            File file = new File(videoPath);
            retriever.setDataSource(getApplicationContext(), Uri.fromFile(file));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(time);
            retriever.release();
        } catch (Exception e) {
        }
        return duration;
    }

    /**
     * Every stage broadcast uses the same action, and receivers tell stages apart by the
     * process-type extra; the progress broadcast also carries its percent under a key equal to its
     * stage value.
     */
    private void sendDownloadStartBroadcast() {
        Intent videoProcessIntent = new Intent("magg page video process update intent tag");
        videoProcessIntent.putExtra("magg page process type tag", "magg page download start tag");
        sendBroadcast(videoProcessIntent);
    }

    private void sendDownloadProgressBroadcast(int progress) {
        Intent videoProcessIntent = new Intent("magg page video process update intent tag");
        videoProcessIntent.putExtra("magg page process type tag", "magg page download progress tag");
        videoProcessIntent.putExtra("magg page download progress tag", progress);
        sendBroadcast(videoProcessIntent);
    }

    private void sendDownloadDoneBroadcast() {
        Intent videoProcessIntent = new Intent("magg page video process update intent tag");
        videoProcessIntent.putExtra("magg page process type tag", "magg page download done tag");
        sendBroadcast(videoProcessIntent);
    }

    private void sendProcessStartBroadcast() {
        Intent videoProcessIntent = new Intent("magg page video process update intent tag");
        videoProcessIntent.putExtra("magg page process type tag", "magg page video process start tag");
        sendBroadcast(videoProcessIntent);
    }

    /**
     * Copies the bundled logo gif into the cache in 1 KB chunks; errors are only logged, and the
     * path is returned even when the copy did not succeed.
     */
    private String copyGifToInternal() {
        String gifPath = VideoPlayerResource.getCacheGifPath(getApplicationContext());
        try {
            InputStream is = getAssets().open("magg_logo.gif");
            OutputStream output = new FileOutputStream(gifPath);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buf)) != -1) {
                output.write(buf, 0, bytesRead);
            }
            is.close();
            output.flush();
            output.close();
        } catch (FileNotFoundException ex) {
            Log.e("tag", ex.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

        return gifPath;
    }

    /**
     * Inputs are 0 the video, 1 the overlay image and 2 the logo gif; "-ignore_loop 0" applies
     * only to the gif input, letting it follow its own loop setting, and shortest=1 on the final
     * overlay ends the output when the shorter input ends.
     */
    private void overlayLogo() {
        Log.d("magg_logging_tag", "Started overlaying logo");

        logoGifPath = copyGifToInternal();
        overlayVideoPath = VideoPlayerResource.getStorageVideoPath();

        ArrayList<String> subCommand = new ArrayList<String>();

        subCommand.add("-i");
        subCommand.add(videoPath);

        subCommand.add("-i");
        subCommand.add(overlayImage);

        subCommand.add("-ignore_loop");
        subCommand.add("0");

        subCommand.add("-i");
        subCommand.add(logoGifPath);


        String subCommand3 = "";

        // The video sits at the canvas's top-left, the overlay image covers the canvas from 0:0,
        // and the logo goes on last so it is drawn above both.
        subCommand3 += "[0:v]pad=720:960:0:0";
        subCommand3 += "[int0];[int0][1:v]overlay=0:0";
        subCommand3 += "[int1];[int1][2:v]overlay=" + getPositionString(LOGO_X, LOGO_Y, 720, 960) + ":shortest=1";

        subCommand3 += "[vid]";

        subCommand.add("-filter_complex");
        subCommand.add(subCommand3);
        subCommand.add("-map");
        subCommand.add("[vid]");
        subCommand.add("-map");
        subCommand.add("0:a?");
        subCommand.add("-vb");
        subCommand.add("5M");
        subCommand.add(overlayVideoPath);


        // FFmpeg.executeAsync takes a single string, so the arguments are joined with single
        // spaces.
        String ffmpeg_command = "";
        for (int i = 0; i < subCommand.size(); i++) {
            ffmpeg_command += subCommand.get(i);
            ffmpeg_command += " ";
        }

        Log.d("magg_logging_tag", ffmpeg_command);
        FFmpeg.executeAsync(ffmpeg_command, new ExecuteCallback() {
            @Override
            public void apply(final long executionId, final int returnCode) {
                // On success the notification is cleared first so late statistics cannot re-post
                // it, then the cache files are removed, the output is scanned, and shareFile
                // shares it and stops the service.
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    clearProgressNotification();
                    removeCacheFiles();
                    scanMedia();
                    shareFile();
                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    // A cancelled run only logs; cache files are kept and the service is not
                    // stopped here.
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                    clearProgressNotification();
                    removeCacheFiles();
                    stopSelf();
                }
            }
        });

        // Each update passes FFmpeg's processed time in milliseconds against videoDuration, e.g.
        // 15,000 of 30,000 fills half the bar; when time reaches the duration,
        // sendProgressNotification clears the bar instead.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                int progress = newStatistics.getTime();
                sendProgressNotification(getString(R.string.overlaying_video), progress, videoDuration);
                Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
            }
        });
    }

    // Scales relative coordinates to pixels, rounding odd values up to even ones
    private String getPositionString(float x, float y, int videoW, int videoH) {
        // Casting truncates toward zero before the even adjustment, so 0.5*721=360.5 becomes 360,
        // which stays as is.
        int xPosition = (int) (x * (float) videoW);
        int yPosition = (int) (y * (float) videoH);
        if (xPosition % 2 != 0)
            xPosition += 1;
        if (yPosition % 2 != 0)
            yPosition += 1;
        return xPosition + ":" + yPosition;
    }

    /**
     * Called on every ending path, success or failure; the output file at overlayVideoPath is left
     * in place.
     */
    private void removeCacheFiles() {
        VideoPlayerResource.delete(videoPath);
        VideoPlayerResource.delete(logoGifPath);
        VideoPlayerResource.delete(overlayImage);
    }

    /**
     * Each social type maps to a fixed package name and its own analytics event; every type,
     * including unknown ones, then logs "share_page" and "user_engagement" and stops the service.
     * A download in creating mode logs the event without a toast or notification.
     */
    private void shareFile() {
        switch (type) {
            case INSTAGRAM_TYPE:
                shareToExternalApp("com.instagram.android");
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_page_instagram");
                break;
            case FACEBOOK_TYPE:
                shareToExternalApp("com.facebook.katana");
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_page_facebook");
                break;
            case YOUTUBE_TYPE:
                shareToExternalApp("com.google.android.youtube");
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_page_youtube");
                break;
            case TWITTER_TYPE:
                shareToExternalApp("com.twitter.android");
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_page_twitter");
                break;
            case LINE_TYPE:
                shareToExternalApp("jp.naver.line.android");
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_page_line");
                break;
            case KAKAOTALK_TYPE:
                shareToExternalApp("com.kakao.talk");
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_page_kakaotalk");
                break;
            case SHARE_MORE_TYPE:
                defaultShareIntent();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_page_more");
                break;
            case DOWNLOAD_TYPE:
                if (!creatingMode)
                    alertDownloadComplete();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("download_page");
                break;
            default:
                break;
        }
        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("share_page");
        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("user_engagement");
        stopSelf();
    }

    private void sendDefaultNotification() {
        // Tapping the resulting notification opens the splash screen, clearing any activities
        // above it.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sendShareNotification(intent);
    }

    private void sendShareNotification(Intent shareIntent) {
        // Request code 0 with FLAG_UPDATE_CURRENT means a newer share notification replaces the
        // previous pending intent's extras, and the fixed id 11 replaces the old notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_magg_notification_icon)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.share_ready_message))
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(getString(R.string.share_ready_message)))
                        .setChannelId("MaGg default notification")
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a channel must exist before notify; registering the same id again is
        // allowed, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null)
                return;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("MaGg default notification",
                    getString(R.string.app_name), importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(getResources().getColor(R.color.colorAccent));
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = notificationBuilder.build();

        if (notificationManager != null)
            notificationManager.notify(11, notification);
    }

    private void sendProgressNotification(String title, int progress, int max) {
        Log.d("magg_logging_tag", "Sending progress: " + progress + ", " + max);
        // A finished run cancels rather than posts, and reaching the maximum clears the bar, which
        // also sets the finished flag so later updates stay silent.
        if (haveFinishedProcess) {
            Log.d("magg_logging_tag", "Sending progress, but already finished");
            clearProgressNotification();
            return;
        }
        if (progress >= max) {
            clearProgressNotification();
            return;
        }
        // The builder and its title are set once; later calls only move the bar, so a different
        // title passed later is not shown.
        if (progressNotificationBuilder == null) {
            progressNotificationBuilder = new NotificationCompat.Builder(this)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_magg_notification_icon)
                    .setContentTitle(title)
                    .setChannelId(MAGG_PROGRESS_NOTIFICATION_ID)
                    .setProgress(max, progress, false);
        } else {
            progressNotificationBuilder.setProgress(max, progress, false);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (notificationManager == null)
                return;
            String channelId = MAGG_PROGRESS_NOTIFICATION_ID;
            String channelName = getString(R.string.app_name);
            // Low importance keeps frequent progress updates from making sound or popping up.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(getResources().getColor(R.color.colorAccent));

            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = progressNotificationBuilder.build();

        if (notificationManager != null)
            notificationManager.notify(MAGG_PROGRESS_ID, notification);
    }

    private void clearProgressNotification() {
        Log.d("magg_logging_tag", "Removing notification");
        // The flag is set before cancelling so a statistics update arriving afterwards cannot
        // re-post the bar; this runs on success, failure, a full bar and onDestroy.
        haveFinishedProcess = true;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(MAGG_PROGRESS_ID);
    }

    private void alertDownloadComplete() {
        // The toast is shown only while an activity is visible; otherwise the user learns of the
        // finished download through a notification that opens the app.
        if (MaGg.isActivityVisible()) {
            Toast.makeText(getApplicationContext(), getString(R.string.process_done_toast_message), Toast.LENGTH_SHORT).show();
        } else {
            sendDefaultNotification();
        }
    }

    private boolean checkIfAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is the
            // false case.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e1) {
            return false;
        }
    }

    /**
     * The output is exposed through FileProvider with the "<package>.provider" authority, and
     * setPackage sends the intent only to the target app. When no activity is visible, the intent
     * is wrapped in a share notification instead of started. If the app is missing, a long toast
     * is shown and nothing is shared.
     */
    private void shareToExternalApp(String packageName) {
        if (checkIfAppInstalled(packageName)) {
            File imageFileToShare = new File(overlayVideoPath);
            Uri imageUri = FileProvider.getUriForFile(
                    getApplicationContext(),
                    getPackageName() + ".provider",
                    imageFileToShare);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setPackage(packageName);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (MaGg.isActivityVisible()) {
                startActivity(shareIntent);
            } else {
                sendShareNotification(shareIntent);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.app_not_installed_error), Toast.LENGTH_LONG).show();
        }
    }

    public void defaultShareIntent() {

        File fileWithinMyDir = new File(overlayVideoPath);
        Uri imageUri = FileProvider.getUriForFile(
                getApplicationContext(),
                getPackageName() + ".provider",
                fileWithinMyDir);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        sendIntent.setType("video/*");
        // The read-permission flag lets the chosen app open the content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooserIntent = Intent.createChooser(sendIntent, "Share video...");
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (MaGg.isActivityVisible()) {
            startActivity(chooserIntent);
        } else {
            // The notification carries the plain send intent, not the chooser, so tapping it goes
            // through the system's normal resolution.
            sendShareNotification(sendIntent);
        }
    }

    private void scanMedia() {
        // Hands the output path to PhoneController so the new video can show up in media listings
        // before it is shared.
        PhoneController.scanMedia(getApplicationContext(), overlayVideoPath);
    }

    @Override
    public void onDestroy() {
        // Removes any ongoing progress bar so it does not outlive the service.
        clearProgressNotification();
        super.onDestroy();
    }
}
