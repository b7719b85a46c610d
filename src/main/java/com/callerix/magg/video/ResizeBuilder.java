/*
 * Builds a shareable video in a background service: it downloads a page's video, draws it onto a
 * background image with an overlay image and a looping GIF using FFmpeg, then hands the result to
 * a fixed target app. onStartCommand reads the extras, copies the GIF asset to the cache, and
 * starts the download. The download callback measures the duration and calls overlayVideos, whose
 * FFmpeg callback shares and then calls exitService. Progress goes out as broadcasts, 0–50 for the
 * download and 50–100 for encoding, through the shared progress field.
 */
package com.callerix.magg.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.object.Page;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ResizeBuilder extends Service {

    /**
     * Intent extra keys a caller uses to pass the layout type, the serialized Page, and the file
     * paths of the background and overlay images.
     */
    public static final String TYPE_TAG = "magg type tag";
    public static final String PAGE_TAG = "magg page tag";
    public static final String BACKGROUND_TAG = "magg background tag";
    public static final String OVERLAY_TAG = "magg overlay tag";

    /**
     * Canvas size used when the type matches none of the three layout cases in overlayVideos.
     */
    public static final int VIDEO_WIDTH = 720;
    public static final int VIDEO_HEIGHT = 960;

    public static final int SIZE_1_1 = 960;

    public static final int WIDTH_4_5 = 768;
    public static final int HEIGHT_4_5 = 960;

    public static final int WIDTH_9_16 = 720;
    public static final int HEIGHT_9_16 = 1280;

    /**
     * Values expected in the TYPE_TAG extra; onStartCommand falls back to TYPE_1_1 when the extra
     * is absent.
     */
    public static final int TYPE_1_1 = 11;
    public static final int TYPE_4_5 = 45;
    public static final int TYPE_9_16 = 916;

    /**
     * Duration in milliseconds that encoding progress is divided by; the starting value of 1 is
     * replaced once the download finishes.
     */
    private int videoDuration = 1;
    /**
     * Last progress value sent, on a 0–100 scale; sendProgressBroadCast uses it to drop values
     * lower than the last one sent.
     */
    private int progress = 0;

    private int type;
    private Page page;
    private String backgroundImage;
    private String overlayImage;
    private String gifImage;

    private String videoPath;
    private String downloadedVideoPath;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart can deliver a null intent, which carries no page, so the service stops at
        // once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        type = intent.getIntExtra(TYPE_TAG, TYPE_1_1);
        page = (Page) intent.getSerializableExtra(PAGE_TAG);

        backgroundImage = intent.getStringExtra(BACKGROUND_TAG);
        overlayImage = intent.getStringExtra(OVERLAY_TAG);

        // The GIF must be in the cache before overlayVideos runs, because gifImage is one of the
        // FFmpeg inputs.
        copyGifToInternal();
        downloadVideo();

        return START_NOT_STICKY;
    }

    private void copyGifToInternal() {
        gifImage = VideoPlayerResource.getCacheGifPath(getApplicationContext());
        // The asset name depends on the layout type; TYPE_9_16 and unknown types keep this
        // default.
        String gifPath = "magg_grey_gif.gif";
        switch (type) {
            case TYPE_1_1:
                gifPath = "magg_grey_rotate_gif.gif";
                break;
            case TYPE_4_5:
                gifPath = "magg_border_gif.gif";
                break;
            default:
                break;
        }

        // A failed copy is only logged, so the download still starts even if the GIF file is
        // missing or partial.
        try {
            InputStream in = getAssets().open(gifPath);
            OutputStream out = new FileOutputStream(gifImage);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            Log.e("tag", e.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    private void downloadVideo() {
        sendDownloadStartBroadcast();
        Log.d("magg_logging_tag", "Started downloading video");

        downloadedVideoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());
        // A ready page uses its processed video; otherwise the original upload is fetched.
        String url = page.is_ready ? page.video : page.original_video;

        Ion.with(getApplicationContext())
                .load(url)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Download covers the first half of the overall progress
                        float percentage = (float) downloaded / (float) total;
                        // Maps download progress onto the first half of the scale: 5 MB of 10 MB
                        // gives 0.5 × 100 / 2 = 25.
                        progress = (int) ((percentage * 100) / 2);
                        sendDownloadProgressBroadcast(progress);
                    }
                })
                .write(new java.io.File(downloadedVideoPath))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        if (e != null) {
                            Log.e("magg_logging_tag", "Video download failed", e);
                            exitService(false);
                            return;
                        }
                        // The duration is read from the finished file so the encoding stage can
                        // turn FFmpeg time into a percentage.
                        videoDuration = getVideoDurationMs(downloadedVideoPath);
                        overlayVideos();
                    }
                });
    }

    /**
     * Builds one FFmpeg command from four inputs, which the filter refers to by index: 0 is the
     * background image, 1 the downloaded video, 2 the overlay image and 3 the GIF. The output goes
     * to a storage path.
     */
    private void overlayVideos() {

        videoPath = VideoPlayerResource.getStorageVideoPath();

        int overlayX = 0;
        int overlayY = 0;
        int backgroundWidth = VIDEO_WIDTH;
        int backgroundHeight = VIDEO_HEIGHT;
        int videoX = 0;
        int videoY = 0;

        // For TYPE_1_1 the background is padded to 960×960, the video is placed at x=120, and the
        // GIF at (900, 27). An unknown type keeps a 720×960 canvas with everything at the origin.
        switch (type) {
            case TYPE_1_1:
                overlayX = 900;
                overlayY = 27;
                videoX = 120;
                videoY = 0;
                backgroundWidth = SIZE_1_1;
                backgroundHeight = SIZE_1_1;
                break;
            case TYPE_4_5:
                overlayX = 592;
                overlayY = 898;
                videoX = 24;
                videoY = 0;
                backgroundWidth = WIDTH_4_5;
                backgroundHeight = HEIGHT_4_5;
                break;
            case TYPE_9_16:
                overlayX = 554;
                overlayY = 1214;
                videoX = 0;
                videoY = 160;
                backgroundWidth = WIDTH_9_16;
                backgroundHeight = HEIGHT_9_16;
                break;
            default:
                break;
        }

        ArrayList<String> overlayCommands = new ArrayList<>();
        overlayCommands.add("-i");
        overlayCommands.add(StringConverter.wrapFilePath(backgroundImage));
        overlayCommands.add("-i");
        overlayCommands.add(StringConverter.wrapFilePath(downloadedVideoPath));
        overlayCommands.add("-i");
        overlayCommands.add(StringConverter.wrapFilePath(overlayImage));
        // The option comes before the GIF's -i, so it applies to that input; a value of 0 makes
        // the GIF loop instead of stopping after one play.
        overlayCommands.add("-ignore_loop");
        overlayCommands.add("0");
        overlayCommands.add("-i");
        overlayCommands.add(StringConverter.wrapFilePath(gifImage));

        String filter = "";
        // The filter chain pads the background on its right and bottom edges, draws the video at
        // (videoX, videoY), then the overlay image at the top-left, then the GIF. With shortest=1
        // the output ends when the shortest input ends.
        filter += "[0:v]pad=" + backgroundWidth + ":" + backgroundHeight + ":0:0[int0];" +
                "[int0][1:v]overlay=" + videoX + ":" + videoY + "[int1];" +
                "[int1][2:v]overlay=0:0[int2];" +
                "[int2][3:v]overlay=" + overlayX + ":" + overlayY + ":shortest=1[vid]";

        overlayCommands.add("-filter_complex");
        overlayCommands.add(filter);
        overlayCommands.add("-map");
        overlayCommands.add("[vid]");
        overlayCommands.add("-map");
        // The trailing ? makes the audio map optional, so a video with no audio track still
        // encodes.
        overlayCommands.add("1:a?");
        overlayCommands.add("-vb");
        overlayCommands.add("5M");
        overlayCommands.add(StringConverter.wrapFilePath(videoPath));

        // executeAsync takes a single string, so the tokens are joined with spaces, leaving a
        // trailing space.
        String fullCommand = "";
        for (int i = 0; i < overlayCommands.size(); i++) {
            fullCommand += overlayCommands.get(i) + " ";
        }

        Log.d("magg_logging_tag", "ffmpeg: " + fullCommand);

        // A return code of 0 leads to the media scan and the share step. Code 255 is treated as a
        // cancel and is only logged. Any other code ends the service as a failure.
        FFmpeg.executeAsync(fullCommand, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == 0) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    PhoneController.scanMedia(getApplicationContext(), videoPath);
                    shareToInstagram();
                } else if (returnCode == 255) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                    exitService(false);
                }
            }
        });


        // Registered after the command is started; each statistics update turns FFmpeg's elapsed
        // time into the second half of the progress scale.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                // Encoding covers the second half of the overall progress
                progress = (50 + (int) ((((float) newStatistics.getTime() / videoDuration) * 100) / 2));
                sendProgressBroadCast(progress);
                Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
            }
        });
    }

    private void sendProgressBroadCast(int progress) {
        // Drops updates that would move progress backwards or go past 100. For example, after 60
        // has been sent, 58 is ignored, and a time past the measured duration gives more than 100,
        // which is also ignored.
        if (this.progress > progress || progress > 100) {
            return;
        }

        Intent progressUpdateIntent = new Intent("magg page video process update intent tag");
        progressUpdateIntent.putExtra("magg page process type tag", "magg page overlay process tag");
        progressUpdateIntent.putExtra("magg page upload process tag", progress);
        sendBroadcast(progressUpdateIntent);
        this.progress = progress;
    }

    /**
     * Shares the output file through this app's FileProvider authority. It opens the target app
     * directly when MaGg reports an activity as visible, and posts a notification otherwise.
     */
    private void shareToInstagram() {
        if (checkIfAppInstalled("com.instagram.android")) {
            File media = new File(videoPath);
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", media);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setPackage("com.instagram.android");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (MaGg.isActivityVisible()) {
                startActivity(shareIntent);
            } else {
                sendShareNotification(shareIntent);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.app_not_installed_error), Toast.LENGTH_LONG).show();
        }
        // Runs on every path, including when the app is not installed, so the cache inputs are
        // always removed at this point. The output at videoPath is not among the files deleted.
        exitService(true);
    }

    /**
     * Wraps the share intent in a PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, so a
     * repeat call updates the extras of the pending intent already held.
     */
    private void sendShareNotification(Intent shareIntent) {
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        shareIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_magg_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.share_ready_message))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.share_ready_message)))
                .setChannelId("MaGg default notification")
                .setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On API 26 and later the channel with the builder's channel id must exist before notify;
        // creating it again with the same id is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                return;
            }
            NotificationChannel notificationChannel = new NotificationChannel("MaGg default notification", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(getResources().getColor(R.color.colorAccent));
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = mBuilder.build();
        if (notificationManager != null) {
            // The fixed id 11 means a newer share notification replaces the earlier one.
            notificationManager.notify(11, notification);
        }
    }

    /**
     * Returns true when the package manager knows the package, and false when it throws
     * NameNotFoundException.
     */
    private boolean checkIfAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Download updates skip the ordering check in sendProgressBroadCast; they use their own extra
     * key, and the caller writes the progress field directly.
     */
    private void sendDownloadProgressBroadcast(int progress) {
        Intent progressUpdateIntent = new Intent("magg page video process update intent tag");
        progressUpdateIntent.putExtra("magg page process type tag", "magg page download progress tag");
        progressUpdateIntent.putExtra("magg page download progress tag", progress);
        sendBroadcast(progressUpdateIntent);
    }

    private void sendDownloadStartBroadcast() {
        Intent intent = new Intent("magg page video process update intent tag");
        intent.putExtra("magg page process type tag", "magg page download start tag");
        sendBroadcast(intent);
    }

    private void sendProcessDoneBroadcast() {
        Intent progressUpdateIntent = new Intent("magg page video process update intent tag");
        progressUpdateIntent.putExtra("magg page process type tag", "magg page overlay done tag");
        sendBroadcast(progressUpdateIntent);
    }

    /**
     * Sends the done broadcast, shows an error toast only on failure, deletes the cached inputs,
     * and stops the service.
     */
    private void exitService(boolean success) {
        sendProcessDoneBroadcast();
        if (!success) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_toast_message), Toast.LENGTH_LONG).show();
        }
        removeCacheFiles();

        stopSelf();
    }

    /**
     * Deletes the two image files passed in by the caller, along with the cached video and GIF.
     */
    private void removeCacheFiles() {
        VideoPlayerResource.delete(backgroundImage);
        VideoPlayerResource.delete(overlayImage);
        VideoPlayerResource.delete(downloadedVideoPath);
        VideoPlayerResource.delete(gifImage);
    }

    /**
     * Reads the container's duration metadata in milliseconds.
     */
    private int getVideoDurationMs(String path) {
        // Any failure, such as missing or unparsable metadata, leaves this 30-second fallback in
        // place.
        int result = 30000;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            File file = new File(path);

            retriever.setDataSource(getApplicationContext(), Uri.fromFile(file));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            result = Integer.parseInt(time);
            retriever.release();
        } catch (Exception e) {
        }
        return result;
    }
}
