/*
 * Downloads a magazine's videos, adds a silent audio track to each clip with FFmpeg, joins the
 * clips into one file in storage, then saves, shares or notifies according to the request. The
 * steps run one at a time through callbacks. download(i) starts download(i+1) when it completes,
 * and after the last clip the same chaining runs through addAudio and then mergeVideos. The fields
 * videoPaths, replacedPaths, outputPath and inputFilePath carry state between these steps. running
 * and waitingIntents queue further start requests, and endRun resets the state and starts the next
 * one. Every stage change and progress value is sent as a broadcast that carries the magazine.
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
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class MagazineDownloader extends Service {
    /**
     * Intent extra key for the Serializable Magazine. It is also put on every broadcast, so
     * receivers can tell which magazine an update belongs to.
     */
    public static final String MAGAZINE_TAG = "magg magazine tag";
    /**
     * Intent extra key for the int that shareFile maps to a finishing step; when the extra is
     * absent the value is 0, which means save and notify.
     */
    public static final String TYPE_TAG = "magg type tag";
    /**
     * Cache paths of the downloaded clips, filled by getVideoPaths: index 0 holds the magazine's
     * own video and index i holds page i-1, so there are pages + 1 entries.
     */
    private ArrayList<String> videoPaths = new ArrayList<>();
    /**
     * Cache paths of the clips after audio was added, appended in clip order as each FFmpeg run
     * succeeds; mergeVideos lists them in this order.
     */
    private ArrayList<String> replacedPaths = new ArrayList<>();
    private Magazine magazine;
    /**
     * Path of the merged file in storage; shareFile and the share methods read it after the merge.
     */
    private String outputPath;
    /**
     * Path of the text file listing the clips for the concat step; removeCacheFiles deletes it
     * along with the clips.
     */
    private String inputFilePath;

    private int type;
    private boolean running;
    private final ArrayList<Intent> waitingIntents = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null){
            stopSelf();
            return Service.START_NOT_STICKY;
        } else if (running) {
            // One run at a time: the clip lists and cache paths are shared by the whole service,
            // so a later request waits for the current run to end.
            waitingIntents.add(intent);
            return Service.START_NOT_STICKY;
        } else {
            running = true;
            magazine = (Magazine) intent.getSerializableExtra(MAGAZINE_TAG);
            type = intent.getIntExtra(TYPE_TAG, 0);
            getVideoPaths();
        }
        // Every branch returns START_NOT_STICKY, so if the process is killed the system does not
        // recreate the service and an interrupted run is not resumed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Builds one cache path per clip. For a magazine with 3 pages this adds 4 paths, indices 0 to
     * 3, which is exactly the index range that download walks.
     */
    private void getVideoPaths() {
        for (int i = 0; i < magazine.pages.size() + 1; i++) {
            videoPaths.add(VideoPlayerResource.getCacheMagazinePagesPath(getApplicationContext(), i));
        }
        downloadMagazine();
    }

    private void downloadMagazine() {
        sendDownloadStartBroadcast();
        download(0);
    }

    /**
     * Fetches clip position into its cache path. It prefers the processed video when is_ready is
     * set and otherwise uses original_video. On success it calls itself for the next index, so the
     * downloads never overlap.
     */
    private void download(final int position) {
        String path = videoPaths.get(position);
        String url;
        if (position == 0) {
            url = magazine.is_ready ? magazine.video : magazine.original_video;
        } else if (position == magazine.pages.size() + 1) {
            sendDownloadDoneBroadcast();
            sendProcessStartBroadcast();
            addAudios();
            return;
        } else {
            Page page = magazine.pages.get(position - 1);
            url = page.is_ready ? page.video : page.original_video;
        }
        Log.d("magg_logging_tag", "Downloading video #" + position);
        // Ion writes the response straight to the cache file on a background thread; the
        // FutureCallback fires once, either with the file or with the exception.
        Ion.with(getApplicationContext()).load(url).progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // Downloading covers the first half (0-50) of the overall progress.
                float baseProgress = (float) position * (1f / (float) (magazine.pages.size() + 1));
                // Example with 3 pages (4 clips), clip 2 half downloaded: base = 2 × 0.25 = 0.5,
                // plus 0.5 × 0.25 = 0.625, times 50 gives 31.
                int progress = (int) ((baseProgress + (float) downloaded / total * (1f / (float) (magazine.pages.size() + 1))) * 50);
                sendDownloadProgressBroadcast(progress);
            }
        }).write(new File(path))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        // A failed download ends the run like a failed FFmpeg step: cached clips
                        // are deleted, a fail broadcast goes out, and endRun starts any queued
                        // request.
                        if (e != null) {
                            Log.e("magg_logging_tag", "Download failed for video #" + position + ": " + e.toString());
                            removeCacheFiles();
                            sendProcessFailBroadcast();
                            endRun();
                            return;
                        }
                        // The last valid index is videoPaths.size() - 1; once that clip is
                        // written, the download stage is reported done and the audio stage begins
                        // at clip 0.
                        if (position < videoPaths.size() - 1) {
                            download(position + 1);
                        } else {
                            sendDownloadDoneBroadcast();
                            sendProcessStartBroadcast();
                            addAudios();
                        }
                    }
                });
    }

    private void addAudios() {
        addAudio(0);
    }

    /**
     * Runs FFmpeg on one downloaded clip and writes the result to a new cache path. On success the
     * path is appended to replacedPaths and the next clip is processed; after the last clip
     * mergeVideos runs.
     */
    private void addAudio(final int position) {
        if (position >= videoPaths.size()) {
            mergeVideos();
            return;
        }
        final String inputPath = videoPaths.get(position);
        final String audioAddedPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());
        // Adds a silent audio track so all clips can be concatenated with stream copy.
        ArrayList<String> commands = new ArrayList<>();
        // The video stream is copied, not re-encoded. The 30k timescale is forced on every clip
        // and the audio uses the same codec, channel count (6) and rate (44100) for all, so the
        // concat step can join them by stream copy.
        commands.add("-i");
        commands.add(inputPath);
        commands.add("-f");
        commands.add("lavfi");
        commands.add("-i");
        commands.add("anullsrc");
        commands.add("-c:v");
        commands.add("copy");
        commands.add("-video_track_timescale");
        commands.add("30k");
        commands.add("-c:a");
        commands.add("aac");
        commands.add("-ac");
        commands.add("6");
        commands.add("-ar");
        commands.add("44100");
        // anullsrc produces endless silence, so -shortest ends each output when its video stream
        // ends.
        commands.add("-shortest");
        commands.add(audioAddedPath);

        // The arguments are joined into one space-separated string, which is the form passed to
        // executeAsync here; a trailing space is left at the end.
        String command = "";
        for (int i = 0; i < commands.size(); i++) {
            command += commands.get(i) + " ";
        }

        FFmpeg.executeAsync(command, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int rc) {
                if (rc == Config.RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    replacedPaths.add(audioAddedPath);
                    if (position < videoPaths.size() - 1) {
                        addAudio(position + 1);
                    } else {
                        mergeVideos();
                    }
                    // The second half runs from 50 to 100. With 4 clips, finishing clip 0 gives 1
                    // × 0.25 × 50 + 50 = 62 and finishing the last clip gives 100. The value is
                    // broadcast after the next step has already been started.
                    int progress = (int) ((position + 1) * (1f / (float) (magazine.pages.size() + 1)) * 50 + 50);
                    sendProcessStartBroadcast(progress);
                } else if (rc == Config.RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", rc));
                    // One failed clip abandons the whole run: all cache files are removed, the
                    // viewer is told and the service stops.
                    removeCacheFiles();
                    sendProcessFailBroadcast();
                    endRun();
                }
            }
        });

        // The statistics callback is registered through a static Config call, so it applies to
        // FFmpeg runs in general; here it only logs the frame number and time.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
            }
        });
    }

    /**
     * Reads the container metadata of the file. It returns true only when METADATA_KEY_HAS_AUDIO
     * is "yes"; a null value counts as no audio.
     */
    private boolean hasAudio(final String inputPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(inputPath);
        String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        if (hasAudio != null && hasAudio.equals("yes")) {
            return true;
        }
        return false;
    }

    /**
     * Writes one "file '<path>'" line per entry of replacedPaths to the list file, then runs the
     * concat demuxer with stream copy into outputPath.
     */
    private void mergeVideos() {
        Log.d("magg_logging_tag", "Merging start");
        outputPath = VideoPlayerResource.getStorageVideoPath();
        inputFilePath = VideoPlayerResource.getCacheTextPath(getApplicationContext());
        String inputText = "";
        // For two clips the list reads "file '/a.mp4'\nfile '/b.mp4'\n", and its order is the
        // order of the pages in the output.
        for (int i = 0; i < replacedPaths.size(); i++) {
            String replacedPath = replacedPaths.get(i);
            inputText += "file '" + replacedPath + "'\n";
        }
        Log.d("magg_logging_tag", inputText);
        writeToFile(inputFilePath, inputText);

        ArrayList<String> commands = new ArrayList<>();
        commands.add("-f");
        commands.add("concat");
        // -safe 0 lets the concat demuxer accept the absolute cache paths written in the list.
        commands.add("-safe");
        commands.add("0");
        commands.add("-i");
        commands.add(inputFilePath);
        commands.add("-c");
        commands.add("copy");
        commands.add(outputPath);

        String command = "";
        for (int i = 0; i < commands.size(); i++) {
            command += commands.get(i) + " ";
        }

        FFmpeg.executeAsync(command, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int rc) {
                // The order matters on success. The media scan and cache cleanup come first, then
                // sharing, which reads outputPath. endRun comes last because it may start a queued
                // request that replaces the shared fields.
                if (rc == Config.RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    PhoneController.scanMedia(getApplicationContext(), outputPath);
                    removeCacheFiles();
                    shareFile();
                    sendProcessDoneBroadcast();
                    endRun();
                } else if (rc == Config.RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", rc));
                    removeCacheFiles();
                    sendProcessFailBroadcast();
                    endRun();
                }
            }
        });

        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
            }
        });
    }

    /**
     * A write failure is only logged; mergeVideos still goes on to run FFmpeg with whatever the
     * list file holds.
     */
    private void writeToFile(final String filePath, final String text) {
        try {
            FileOutputStream fOut = new FileOutputStream(new File(filePath));
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write(text);
            myOutWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Maps the type extra to the finishing step: 0 saves and notifies, 1-6 share to a fixed app, 7
     * opens the system chooser, and anything else does nothing.
     */
    private void shareFile() {
        String packageName;
        switch (type) {
            case 0:
                packageName = null;
                alertDownloadComplete();
                break;
            case 1:
                // Cases 1 to 6 each pass a fixed package to shareToExternalApp, which first checks
                // that the app is installed.
                packageName = "com.instagram.android";
                shareToExternalApp(packageName);
                break;
            case 2:
                packageName = "com.facebook.katana";
                shareToExternalApp(packageName);
                break;
            case 3:
                packageName = "com.google.android.youtube";
                shareToExternalApp(packageName);
                break;
            case 4:
                packageName = "com.twitter.android";
                shareToExternalApp(packageName);
                break;
            case 5:
                packageName = "jp.naver.line.android";
                shareToExternalApp(packageName);
                break;
            case 6:
                packageName = "com.kakao.talk";
                shareToExternalApp(packageName);
                break;
            case 7:
                packageName = null;
                defaultShareIntent();
                break;
            default:
                packageName = null;
        }
    }

    /**
     * Ends the current run. A request that arrived meanwhile starts now; otherwise the service
     * stops.
     */
    private void endRun() {
        // Both lists must be cleared before the next start, because getVideoPaths and addAudio
        // only append to them. Leftover entries would shift every clip index of the next run.
        running = false;
        videoPaths.clear();
        replacedPaths.clear();
        if (waitingIntents.isEmpty()) {
            stopSelf();
        } else {
            // A queued request is handled by calling onStartCommand directly, not by the system,
            // so flags and startId are 0; requests are served in arrival order.
            onStartCommand(waitingIntents.remove(0), 0, 0);
        }
    }

    private void alertDownloadComplete() {
        // If the app's screen is visible a toast is shown; otherwise a notification opens
        // SplashActivity.
        if (MaGg.isActivityVisible()) {
            Toast.makeText(getApplicationContext(), getString(R.string.process_done_toast_message), Toast.LENGTH_SHORT).show();
        } else {
            sendDefaultNotification();
        }
    }

    private void sendDefaultNotification() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sendShareNotification(intent);
    }

    /**
     * Shares the merged file through a content URI from FileProvider, with read permission granted
     * to the receiving app. A visible app opens the chooser at once; otherwise a notification
     * carries the plain send intent, not the chooser.
     */
    public void defaultShareIntent() {
        File sendFile = new File(outputPath);

        Uri videoUri = FileProvider.getUriForFile(getApplicationContext(),
                getPackageName() + ".provider",
                sendFile);
        Intent shareIntent = new Intent();


        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        shareIntent.setType("video/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(shareIntent, "Share video...");
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context rather than an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (MaGg.isActivityVisible()) {
            startActivity(chooser);
        } else {
            sendShareNotification(shareIntent);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package the package manager cannot find,
     * which is turned into false.
     */
    private boolean checkIfAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * Sends the merged file to one fixed app. If that app is not installed only an error toast is
     * shown and no notification is posted.
     */
    private void shareToExternalApp(String packageName) {
        if (checkIfAppInstalled(packageName)) {
            File sendFile = new File(outputPath);
            Uri videoUri = FileProvider.getUriForFile(getApplicationContext(),
                    getPackageName() + ".provider",
                    sendFile);
            Intent shareVideo = new Intent(Intent.ACTION_SEND);
            shareVideo.setType("video/*");
            shareVideo.putExtra(Intent.EXTRA_STREAM, videoUri);
            // setPackage limits delivery of the send intent to that one app instead of offering a
            // chooser.
            shareVideo.setPackage(packageName);
            shareVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (MaGg.isActivityVisible()) {
                startActivity(shareVideo);
            } else {
                sendShareNotification(shareVideo);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.app_not_installed_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts a notification that launches the given intent. The fixed id 11 makes each new
     * notification replace the previous one, and FLAG_UPDATE_CURRENT with request code 0 makes the
     * pending intent carry the latest intent's extras.
     */
    private void sendShareNotification(Intent shareVideo) {
        final int NOTIFICATION_ID = 11;
        String NOTIFICATION_CHANNEL_ID = "MaGg default notification";


        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, shareVideo, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_magg_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.share_ready_message))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.share_ready_message)))
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, without a NotificationManager no channel can be created, so
            // nothing is posted.
            if (notificationManager == null) {
                return;
            }
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(getResources().getColor(R.color.colorAccent));
            // The channel is created on every call; creating a channel whose id already exists
            // does not add a second channel.
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = notificationBuilder.build();
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Deletes the downloaded clips, the clips with audio added and the concat list. It is called
     * on success and on each failure path.
     */
    private void removeCacheFiles() {
        for (int i = 0; i < videoPaths.size(); i++) {
            VideoPlayerResource.delete(videoPaths.get(i));
        }
        for (int i = 0; i < replacedPaths.size(); i++) {
            VideoPlayerResource.delete(replacedPaths.get(i));
        }
        VideoPlayerResource.delete(inputFilePath);
    }

    /**
     * All broadcasts use the same action, and the process type extra names the stage. A run sends
     * download start, download progress, download done, process start, video progress, then
     * process done or process fail.
     */
    private void sendDownloadStartBroadcast() {
        Intent broadcastIntent = new Intent("magg magazine download udpate intent tag");
        broadcastIntent.putExtra(MAGAZINE_TAG, magazine);
        broadcastIntent.putExtra("magg magazine process type tag", "magg magazine download start tag");
        sendBroadcast(broadcastIntent);
    }

    private void sendDownloadProgressBroadcast(int progress) {
        Intent broadcastIntent = new Intent("magg magazine download udpate intent tag");
        broadcastIntent.putExtra(MAGAZINE_TAG, magazine);
        broadcastIntent.putExtra("magg magazine process type tag", "magg magazine download progress tag");
        broadcastIntent.putExtra("magg magazine download progress tag", progress);
        sendBroadcast(broadcastIntent);
    }

    private void sendDownloadDoneBroadcast() {
        Intent broadcastIntent = new Intent("magg magazine download udpate intent tag");
        broadcastIntent.putExtra(MAGAZINE_TAG, magazine);
        broadcastIntent.putExtra("magg magazine process type tag", "magg magazine download done tag");
        sendBroadcast(broadcastIntent);
    }

    private void sendProcessStartBroadcast() {
        Intent broadcastIntent = new Intent("magg magazine download udpate intent tag");
        broadcastIntent.putExtra(MAGAZINE_TAG, magazine);
        broadcastIntent.putExtra("magg magazine process type tag", "magg magazine video process start tag");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sends process progress values between 50 and 100 under the video progress extra.
     */
    private void sendProcessStartBroadcast(int progress) {
        Intent broadcastIntent = new Intent("magg magazine download udpate intent tag");
        broadcastIntent.putExtra(MAGAZINE_TAG, magazine);
        broadcastIntent.putExtra("magg magazine process type tag", "magg magazine video progress tag");
        broadcastIntent.putExtra("magg magazine video progress tag", progress);
        sendBroadcast(broadcastIntent);
    }

    private void sendProcessDoneBroadcast() {
        Intent broadcastIntent = new Intent("magg magazine download udpate intent tag");
        broadcastIntent.putExtra(MAGAZINE_TAG, magazine);
        broadcastIntent.putExtra("magg magazine process type tag", "magg magazine video process done tag");
        sendBroadcast(broadcastIntent);
    }

    private void sendProcessFailBroadcast() {
        Intent broadcastIntent = new Intent("magg magazine download udpate intent tag");
        broadcastIntent.putExtra(MAGAZINE_TAG, magazine);
        broadcastIntent.putExtra("magg magazine process type tag", "magg magazine video process fail tag");
        sendBroadcast(broadcastIntent);
    }
}
