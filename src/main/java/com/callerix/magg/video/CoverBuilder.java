/*
 * Turns several picked video clips into one 720 by 960 page video and publishes it as a magazine,
 * running as an Android Service that takes its job from intent extras. The work is a chain of
 * asynchronous stages: trim each clip to two seconds, resize, crop, composite the clips under an
 * overlay image, fetch an upload target, PUT the file, then POST the magazine record. Each
 * per-clip stage starts a job for every clip and counts completions; the callback that brings a
 * counter up to videoCount starts the next stage. Per-clip results go into index-matched path
 * lists, so later stages and cleanup line up with the inputs. Progress, completion and failure
 * leave as broadcasts on one shared action, and stages that end the build on error broadcast
 * failure, delete intermediate files and stop the service.
 */
package com.callerix.magg.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.coremedia.iso.boxes.Container;
import com.daasuu.gpuv.composer.GPUMp4Composer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.callerix.magg.R;
import com.callerix.magg.activity.SplashActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.network.ProgressRequestBody;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.VideoResizingInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binding is not supported, since onBind returns null. onStartCommand does not reset the counters
 * or path lists, so a second start while the service is alive continues from the first run's
 * counts.
 */
public class CoverBuilder extends Service {



    /**
     * string
     */
    public static final String LANG_TAG = "magg lang tag";

    /**
     * string
     */
    public static final String CONTENT_TAG = "magg content tag";

    /**
     * string path
     */
    public static final String OVERLAY_IMAGE_TAG = "magg overlay image tag";

    /**
     * ArrayList<String> paths
     */
    public static final String VIDEO_PATHS_TAG = "magg video paths tag";

    /**
     * ArrayList<VideoResizingInfo>
     */
    public static final String VIDEO_RESIZING_INFOS_TAG = "magg video resizing infos tag";

    /**
     * array int millisec
     */
    public static final String VIDEO_LENGTHS_TAG = "magg video lengths tag";

    /**
     * int
     */
    public static final String LAYOUT_ID_TAG = "magg layout id tag";

    /**
     * ArrayList<Page>
     */
    public static final String PAGES_TAG = "magg pages tag";


    /**
     * Relative API path appended to the backend base URL in getPresignedUrl; its reply supplies
     * the upload target and the magazine code.
     */
    public static final String GET_PRESIGNED_URL = "api/make/presigned_url?type=magazine";

    /**
     * Canvas size of the composed page video: createPageVideo pads clip 0 onto a 720 by 960 frame,
     * then draws the other clips and the overlay image onto it.
     */
    public static final int EXPORTING_VIDEO_WIDTH = 720;
    public static final int EXPORTING_VIDEO_HEIGHT = 960;
    /**
     * Clips at or under 2000 ms are used as they are, and longer ones are cut to their first two
     * seconds. The ffmpeg commands hardcode -t 00:00:02, so changing this value alone changes only
     * the skip threshold and the mp4parser cut.
     */
    public static final int VIDEO_MAXIMUM_MILLISEC = 2000;

    /**
     * Progress is split into seven equal bands of about 14.29 percent. Trim fills band 0 to 1,
     * resize 1 to 2, crop 2 to 3, page composition 4 to 5 and upload 6 to 7.
     */
    public static final int TOTAL_PROCESS_COUNT = 7;
    public static final float SINGLE_PROCESS_PROGRESS = 100f/TOTAL_PROCESS_COUNT;

    /**
     * Prefix for analytics event names: a step number from 1 to 6 is appended as each stage
     * finishes, or a suffix such as resize_video_error on failure.
     */
    public static final String COVER_BUILDING_PROGRESS = "cover_building_progress_";

    /**
     * Magazine code from the presigned-URL reply, sent back as "code" in sendMagazineApi.
     */
    private String code;
    /**
     * Upload target from the same reply; uploadVideo PUTs the page video to it.
     */
    private String source_url;

    /**
     * videoPaths, videoLengths and videoResizingInfos come from the start intent and are matched
     * by index, one entry per clip.
     */
    private ArrayList<String> videoPaths;
    private ArrayList<VideoResizingInfo> videoResizingInfos;
    private String overlayImage;
    private ArrayList<Integer> videoLengths;
    private String content = "";
    private ArrayList<Page> pages;
    private int layoutId;
    private String lang;
    private int musicId;


    /**
     * Taken from videoPaths.size(). Each stage compares its completion counter with this value to
     * know when every clip is done.
     */
    private int videoCount;
    /**
     * Rises once per clip, whether the clip was trimmed, skipped or fell back to its original
     * file.
     */
    private int trimmedVideoCount = 0;
    private ArrayList<String> trimmedVideoPaths = new ArrayList<>();
    /**
     * Rank of each clip by length, 1 for the longest, filled by getVideoLengthLongestOrders.
     */
    private ArrayList<Integer> videoLengthLongestOrder = new ArrayList<>();

    /**
     * Crop stage counter and outputs, fed from resizedVideoPaths.
     */
    private int croppedVideoCount = 0;
    private ArrayList<String> croppedVideoPaths = new ArrayList<>();

    /**
     * Resize stage counter and outputs, fed from trimmedVideoPaths.
     */
    private int resizedVideoCount = 0;
    private ArrayList<String> resizedVideoPaths = new ArrayList<>();

    /**
     * Output of createPageVideo in storage. It is uploaded, and it survives cleanup only when the
     * save-original setting is on.
     */
    private String pageVideoPath;

    /**
     * Last progress value broadcast. sendUploadProgressBroadCast drops any lower value, so the bar
     * never moves back.
     */
    private int progress = 0;


    /**
     * Reads the job from intent extras and starts the chain at trimVideos. Everything after that
     * is driven by callbacks, so this returns at once. START_NOT_STICKY keeps the system from
     * recreating the service if it is killed mid-build.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no job, so the service stops itself right away.
        if (intent == null) {
            this.stopSelf();

            return START_NOT_STICKY;
        }

        Log.d("magg_logging_tag", "Entered Service");

        videoPaths = intent.getStringArrayListExtra(VIDEO_PATHS_TAG);
        videoLengths = intent.getIntegerArrayListExtra(VIDEO_LENGTHS_TAG);
        videoResizingInfos = (ArrayList<VideoResizingInfo>) intent.getSerializableExtra(VIDEO_RESIZING_INFOS_TAG);
        overlayImage = intent.getStringExtra(OVERLAY_IMAGE_TAG);
        // videoLengths and videoResizingInfos must hold at least as many entries as videoPaths,
        // since every stage indexes them by clip.
        videoCount = videoPaths.size();
        // getStringExtra returns null when the extra is absent, replacing the "" default.
        content = intent.getStringExtra(CONTENT_TAG);
        // -1 marks an absent layout; sendMagazineApi then leaves layout_id out of the request.
        layoutId = intent.getIntExtra(LAYOUT_ID_TAG, -1);
        lang = intent.getStringExtra(LANG_TAG);
        pages = (ArrayList<Page>) intent.getSerializableExtra(PAGES_TAG);

        // Without pages there are no feed ids for the final request, so no processing starts.
        if (pages == null) {
            return START_NOT_STICKY;
        }

        trimVideos();

        return START_NOT_STICKY;
    }





    /**
     * Ranks one clip by length, with 1 for the longest. The rank starts at videoCount and loses
     * one for each other clip strictly shorter. For lengths [3000, 1000, 2000] this gives 1, 3 and
     * 2. Equal lengths do not count as shorter, so [2000, 2000] gives 2 and 2.
     */
    private int getVideoLengthLongestOrder(int index) {
        int order = videoCount;
        int length = videoLengths.get(index);

        for (int i = 0; i < videoCount; i++) {
            if (i == index) {
                continue;
            }

            if (length > videoLengths.get(i)) {
                order--;
            }
        }

        return order;
    }



    /**
     * Appends one rank per clip in index order. It adds to the existing list, so it relies on the
     * list being empty when trimming starts.
     */
    private void getVideoLengthLongestOrders() {
        for (int i = 0; i < videoCount; i++) {
            videoLengthLongestOrder.add(getVideoLengthLongestOrder(i));
        }
    }





    /**
     * Ranks are computed before any trim callback can run. Each trimVideo call either finishes in
     * place or starts async work, and whichever clip completes last calls resizeVideos.
     */
    private void trimVideos() {
        Log.d("magg_logging_tag", "Start Trimming Video");

        getVideoLengthLongestOrders();

        //=========Trim video ========
        for (int i = 0; i < videoPaths.size(); i++) {
            trimVideo(i);
        }
    }

    /**
     * Produces the trimmed file for one clip index and counts it done. Short clips pass through
     * unchanged, clips without audio go to ffmpeg, and clips with audio are cut in-process with
     * mp4parser. When mp4parser throws IndexOutOfBoundsException, the clip falls back to ffmpeg.
     * Failed trims still count the clip, keeping the original file, so the chain continues.
     */
    private void trimVideo(final int order) {
        final String originalPath = videoPaths.get(order);
        int videoLength = videoLengths.get(order);

        if (videoLength <= VIDEO_MAXIMUM_MILLISEC) {
            // Results can arrive in any order; each path goes into its clip's slot.
            VideoPlayerResource.putAtOrder(trimmedVideoPaths, order, originalPath);

            // Trim progress fills the first band in equal steps per clip. With three clips, the
            // second one finishing gives 14.29 * 2 / 3 = 9.52, sent as 9.
            sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS * (float)(++trimmedVideoCount)/(float)videoCount));

            // Only the clip that brings the counter to videoCount starts resizing, so the resize
            // stage starts once whichever clip finishes last.
            if (videoCount == trimmedVideoCount) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 1);

                resizeVideos();
            }

            return;
        }

        // New cache file for this clip's output. removeCacheFiles later deletes it because it
        // differs from the original path.
        final String trimmedVideoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());

        // Clips without an audio track are trimmed by ffmpeg instead of the mp4parser path below.
        if (!hasAudio(originalPath)) { // ffmpeg
            // Keeps the first two seconds: -ss 00:00:00 -t 00:00:02 set the start and length,
            // -async 1 is ffmpeg's audio sync option, and -vb 5M sets a 5 Mbit/s video bitrate.
            // The pieces are joined with spaces into one command string.
            ArrayList<String> commandList = new ArrayList<>();
            commandList.add("-i");
            commandList.add(StringConverter.wrapFilePath(originalPath));

            commandList.add("-ss");
            commandList.add("00:00:00");

            commandList.add("-t");
            commandList.add("00:00:02");
            commandList.add("-async");
            commandList.add("1");
            commandList.add("-vb");
            commandList.add("5M");

            commandList.add(trimmedVideoPath);

            String command = "";
            for (int i = 0; i < commandList.size(); i ++) {
                command = command + commandList.get(i) + " ";
            }

            FFmpeg.executeAsync(command, new ExecuteCallback() {
                @Override
                public void apply(final long executionId, final int returnCode) {
                    // On success the new file takes this clip's slot. On cancel nothing is
                    // recorded and the counter does not advance.
                    if (returnCode == Config.RETURN_CODE_SUCCESS) {
                        Log.i("magg_logging_tag", "Async command execution completed successfully.");

                        VideoPlayerResource.putAtOrder(trimmedVideoPaths, order, trimmedVideoPath);

                        sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS * (float)(++trimmedVideoCount)/(float)videoCount));

                        if (videoCount == trimmedVideoCount) {
                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 1);

                            resizeVideos();
                        }
                    } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                        Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                    } else {
                        Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                        Log.d("magg_logging_tag", "error in trimming with ffmpeg");


                        VideoPlayerResource.putAtOrder(trimmedVideoPaths, order, originalPath);

                        sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS * (float)(++trimmedVideoCount)/(float)videoCount));

                        if (videoCount == trimmedVideoCount) {
                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 1);

                            resizeVideos();
                        }
                    }
                }
            });
            // Statistics are only logged here; trim progress moves per finished clip, not per
            // frame.
            Config.enableStatisticsCallback(new StatisticsCallback() {
                @Override
                public void apply(Statistics newStatistics) {
                    Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(),newStatistics.getTime()));
                }
            });
            return;
        }

        // mp4parser path: the movie is rebuilt from its own tracks, each replaced by a cropped
        // copy covering the cut range.
        try {
            final Movie originalVideo = MovieCreator.build(originalPath);
            List<Track> tracks = originalVideo.getTracks();
            // Tracks are cleared and re-added below as CroppedTrack wrappers, so the output keeps
            // the original track order.
            originalVideo.setTracks(new LinkedList<Track>());

            double startTime = 0;
            // Integer division: 2000 / 1000 gives 2, so the cut runs from 0 to 2 seconds before
            // sync-sample correction.
            double endTime = VIDEO_MAXIMUM_MILLISEC / 1000;

            boolean timeCorrected = false;

            // Here we try to find a track that has sync samples. Since we can only start decoding
            // at such a sample we SHOULD make sure that the start of the new fragment is exactly
            // such a frame
            for (Track track : tracks) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    if (timeCorrected) {
                        // This exception here could be a false positive in case we have multiple tracks
                        // with sync samples at exactly the same positions. E.g. a single movie containing
                        // multiple qualities of the same video (Microsoft Smooth Streaming file)

                        throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                    }
                    // Both bounds are moved using this track's sync samples, and every track below
                    // is then cut with the same corrected times.
                    startTime = StringConverter.correctTimeToSyncSample(track, startTime, false);
                    endTime = StringConverter.correctTimeToSyncSample(track, endTime, true);
                    timeCorrected = true;
                }
            }

            // Walks each track's sample durations to find where the cut begins and ends.
            // cropStartSample ends as the last sample starting at or before startTime, and
            // cropEndSample as the last one starting at or before endTime. Times are in seconds:
            // each duration is divided by the track timescale, so 1001 at timescale 30000 is about
            // 0.0334 s.
            for (Track track : tracks) {
                long currentSample = 0;
                double currentTime = 0;
                long cropStartSample = -1;
                long cropEndSample = -1;
                double lastTime = -1;

                for (int i = 0; i < track.getSampleDurations().length; i++) {
                    long delta = track.getSampleDurations()[i];

                    // lastTime starts at -1, so sample 0 qualifies at time 0. When a zero-duration
                    // sample makes two samples start at the same time, only the first of them can
                    // become a bound.
                    if (currentTime > lastTime && currentTime <= startTime) {
                        // current sample is still before the new starttime
                        cropStartSample = currentSample;
                    }
                    if (currentTime > lastTime && currentTime <= endTime) {
                        // current sample is after the new start time and still before the new endtime
                        cropEndSample = currentSample;
                    }
                    lastTime = currentTime;
                    currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                    currentSample++;
                }
                originalVideo.addTrack(new CroppedTrack(track, cropStartSample, cropEndSample));
            }

            long start1 = System.currentTimeMillis();
            // Builds the whole output MP4 as a box container before writing; the timings around it
            // are only printed.
            Container out = new DefaultMp4Builder().build(originalVideo);
            long start2 = System.currentTimeMillis();

            @SuppressWarnings("resource")
            FileOutputStream fos = null;
            // A missing target is rethrown as FileNotFoundException, an IOException, so it lands
            // in the catch below and the clip falls back to its original file.
            try {
                fos = new FileOutputStream(trimmedVideoPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            }

            FileChannel fc = fos.getChannel();
            // A write failure is only printed; the clip is still counted as trimmed with the new
            // path.
            try {
                out.writeContainer(fc);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                fc.close();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            long start3 = System.currentTimeMillis();
            System.err.println("Building IsoFile took : " + (start2 - start1) + "ms");
            System.err.println("Writing IsoFile took  : " + (start3 - start2) + "ms");
            // Bytes per millisecond divided by 1000 gives kilobytes per millisecond, roughly
            // megabytes per second. Math.max keeps the divisor at least 1 ms.
            System.err.println("Writing IsoFile speed : " + (new File(trimmedVideoPath).length() / Math.max(1, start3 - start2) / 1000) + "MB/s");

            Log.d("magg_logging_tag", "trim ended");

            VideoPlayerResource.putAtOrder(trimmedVideoPaths, order, trimmedVideoPath);

            sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS * (float)(++trimmedVideoCount)/(float)videoCount));

            if (videoCount == trimmedVideoCount) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 1);

                resizeVideos();
            }
        } catch (IOException e) {
            e.printStackTrace();

            Log.d("magg_logging_tag","error in trimming: " + e.getMessage());

            VideoPlayerResource.putAtOrder(trimmedVideoPaths, order, originalPath);

            sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS * (float)(++trimmedVideoCount)/(float)videoCount));

            if (videoCount == trimmedVideoCount) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 1);

                resizeVideos();
            }

            return;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            ArrayList<String> commandList = new ArrayList<>();
            commandList.add("-i");
            commandList.add(StringConverter.wrapFilePath(originalPath));

            commandList.add("-ss");
            commandList.add("00:00:00");

            commandList.add("-t");
            commandList.add("00:00:02");
            commandList.add("-async");
            commandList.add("1");
            commandList.add("-vb");
            commandList.add("5M");

            commandList.add(trimmedVideoPath);

            String command = "";
            for (int i = 0; i < commandList.size(); i ++) {
                command = command + commandList.get(i) + " ";
            }

            FFmpeg.executeAsync(command, new ExecuteCallback() {
                @Override
                public void apply(final long executionId, final int returnCode) {
                    if (returnCode == Config.RETURN_CODE_SUCCESS) {
                        Log.i("magg_logging_tag", "Async command execution completed successfully.");

                        VideoPlayerResource.putAtOrder(trimmedVideoPaths, order, trimmedVideoPath);

                        sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS * (float)(++trimmedVideoCount)/(float)videoCount));

                        if (videoCount == trimmedVideoCount) {
                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 1);

                            resizeVideos();
                        }
                    } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                        Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                    } else {
                        Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                        Log.d("magg_logging_tag", "error in trimming with ffmpeg");


                        VideoPlayerResource.putAtOrder(trimmedVideoPaths, order, originalPath);

                        sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS * (float)(++trimmedVideoCount)/(float)videoCount));

                        if (videoCount == trimmedVideoCount) {
                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 1);

                            resizeVideos();
                        }
                    }
                }
            });
            Config.enableStatisticsCallback(new StatisticsCallback() {
                @Override
                public void apply(Statistics newStatistics) {
                    Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(),newStatistics.getTime()));
                }
            });
        }
    }




    /**
     * Reads the container duration in milliseconds. Any failure, including missing metadata that
     * makes parseInt throw, returns 2000, so the progress math still has a positive divisor.
     */
    private int getVideoDurationMs(String videoPath) {
        int millisec = 2000;

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            File file = new File(videoPath);
            retriever.setDataSource(getApplicationContext(), Uri.fromFile(file));

            millisec = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            retriever.release();
        } catch (Exception e) {
        }

        return millisec;
    }






    /**
     * Runs once every clip is resized, iterating over resizedVideoPaths, which by then holds one
     * slot per clip.
     */
    private void cropVideos() {
        Log.d("magg_logging_tag", "Start Cropping Video");

        for (int i = 0; i < resizedVideoPaths.size(); i++) {
            cropVideo(i);
        }
    }

    /**
     * Crops one resized clip with ffmpeg to finalW by finalH at offset (cropX, cropY). If the
     * offset is 0,0 and the resized size already equals the final size, the file passes through as
     * it is. Unlike trimming, an ffmpeg failure here ends the whole build.
     */
    private void cropVideo(final int order) {
        final String videoPath = resizedVideoPaths.get(order);
        final VideoResizingInfo videoResizingInfo = videoResizingInfos.get(order);

        if (videoResizingInfo.getCropX() == 0 && videoResizingInfo.getCropY() == 0
                && videoResizingInfo.getResizeW() == videoResizingInfo.finalW && videoResizingInfo.getResizeH() == videoResizingInfo.finalH) {
            Log.d("magg_logging_tag", "Skipping crop");

            VideoPlayerResource.putAtOrder(croppedVideoPaths, order, videoPath);

            // Crop progress fills band 2 to 3. With two clips, the first one done gives 14.29 * 1
            // / 2 + 28.57 = 35.71, sent as 35.
            sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS * (float)(++croppedVideoCount)/(float)videoCount + 2 * SINGLE_PROCESS_PROGRESS));

            if (videoCount == croppedVideoCount) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 3);

                createPageVideo();
            }

            return;
        }

        final float videoDuration = getVideoDurationMs(videoPath);
        final String croppedVideoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());
        // ffmpeg's crop filter takes width:height:x:y, so crop=720:480:0:120 keeps a 720 by 480
        // window starting 120 pixels down.
        String cropTag = "crop=" + videoResizingInfo.finalW + ":" + videoResizingInfo.finalH + ":" + videoResizingInfo.getCropX() + ":" + videoResizingInfo.getCropY();


        ArrayList<String> commandList = new ArrayList<>();
        commandList.add("-i");
        commandList.add(StringConverter.wrapFilePath(videoPath));

        commandList.add("-filter:v");
        commandList.add(cropTag);
        commandList.add("-vb");
        commandList.add("5M");

        commandList.add(croppedVideoPath);

        String command = "";
        for (int i = 0; i < commandList.size(); i ++) {
            command = command + commandList.get(i) + " ";
        }

        FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");

                    VideoPlayerResource.putAtOrder(croppedVideoPaths, order, croppedVideoPath);

                    sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS * (float)(++croppedVideoCount)/(float)videoCount + 2 * SINGLE_PROCESS_PROGRESS));

                    if (videoCount == croppedVideoCount) {
                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 3);

                        createPageVideo();
                    }
                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));

                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + "crop_video_error");

                    exitServiceOnError();
                }
            }
        });
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                // The fraction of this clip processed is ffmpeg time over the clip duration, both
                // in milliseconds, added to the finished-clip share inside band 2 to 3. Half of a
                // 2000 ms clip, with one of two clips done, gives 14.29 * (0.5 + 0.5 + 2) = 42.86,
                // sent as 42.
                float followed = (float) newStatistics.getTime() / videoDuration;

                sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS * (followed + (float)(croppedVideoCount)/(float)videoCount + 2)));

                Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(),newStatistics.getTime()));
            }
        });
    }



    /**
     * Starts after trimming with one resize job per clip; the last completion hands over to
     * cropVideos.
     */
    private void resizeVideos() {
        Log.d("magg_logging_tag", "Start Resizing Video");

        for (int i = 0; i < trimmedVideoPaths.size(); i++) {
            resizeVideo(i);
        }
    }

    /**
     * Scales one trimmed clip on the GPU with GPUMp4Composer to getResizeW by getResizeH. A clip
     * whose source size videoW by videoH already equals the target passes through as it is. A
     * failed resize ends the whole build, and a cancel does nothing.
     */
    private void resizeVideo(final int order) {
        final String videoPath = trimmedVideoPaths.get(order);
        final VideoResizingInfo videoResizingInfo = videoResizingInfos.get(order);

        if (videoResizingInfo.videoW == videoResizingInfo.getResizeW() && videoResizingInfo.videoH == videoResizingInfo.getResizeH()) {
            Log.d("magg_logging_tag", "Skipping resizing");

            VideoPlayerResource.putAtOrder(resizedVideoPaths, order, videoPath);

            sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS * (float)(++resizedVideoCount)/(float)videoCount + SINGLE_PROCESS_PROGRESS));

            if (videoCount == resizedVideoCount) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 2);

                cropVideos();
            }

            return;
        }

        final String resizedVideoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());
        int resizeW = videoResizingInfo.getResizeW();
        int resizeH = videoResizingInfo.getResizeH();

        new GPUMp4Composer(videoPath, resizedVideoPath)
                        .size(resizeW, resizeH).listener(new GPUMp4Composer.Listener() {
            @Override
            public void onProgress(double progress) {
                Log.d("magg_logging_tag","Resizing progress: " + progress);

                // Band 1 to 2 is the finished-clip share plus this job's own fraction. With two
                // clips, none done, and a progress of 0.5, this gives 0 + 14.29 + 14.29 * 0.5 =
                // 21.43, sent as 21.
                sendUploadProgressBroadCast((int)((SINGLE_PROCESS_PROGRESS * (float)(resizedVideoCount)/(float)videoCount + SINGLE_PROCESS_PROGRESS) + SINGLE_PROCESS_PROGRESS * progress));
            }

            @Override
            public void onCompleted() {
                VideoPlayerResource.putAtOrder(resizedVideoPaths, order, resizedVideoPath);

                sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS * (float)(++resizedVideoCount)/(float)videoCount + SINGLE_PROCESS_PROGRESS));

                if (videoCount == resizedVideoCount) {
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 2);

                    cropVideos();
                }
            }

            @Override
            public void onCanceled() {

            }

            @Override
            public void onFailed(Exception exception) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + "resize_video_error");

                exitServiceOnError();
            }
        }).start();

    }


    /**
     * True only when the retriever reports "yes" for the has-audio key; null metadata counts as no
     * audio.
     */
    private boolean hasAudio(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);

        String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

        return (hasAudio != null && hasAudio.equals("yes"));
    }


    /**
     * Composites all cropped clips onto one 720 by 960 canvas, draws the overlay image on top and
     * writes the result to a new storage path. Inputs are numbered in order: clips are 0 to
     * videoCount - 1, and the overlay image is input videoCount.
     */
    private void createPageVideo() {
        Log.d("magg_logging_tag", "Start Creating Page Video");

        // Progress for this stage is measured against the first cropped clip's duration only.
        final float videoDuration = getVideoDurationMs(croppedVideoPaths.get(0));

        pageVideoPath = VideoPlayerResource.getStorageVideoPath();

        ArrayList<String> commandList = new ArrayList<>();
        for (int i = 0; i < croppedVideoPaths.size(); i++) {
            commandList.add("-i");
            commandList.add(StringConverter.wrapFilePath(croppedVideoPaths.get(i)));
        }

        commandList.add("-i");
        commandList.add(StringConverter.wrapFilePath(overlayImage));


        // Chains the filter graph: clip 0 is padded onto the canvas at its page position, each
        // following clip is overlaid at its position, and the image goes last at 0:0 so it covers
        // the clips. For two clips:
        // [0:v]pad=720:960:x0:y0[int1];[int1][1:v]overlay=x1:y1[int2];[int2][2:v]overlay=0:0[vid].
        String filterComplex = "";
        filterComplex = filterComplex + "[0:v]pad=";
        filterComplex = filterComplex + EXPORTING_VIDEO_WIDTH + ":" + EXPORTING_VIDEO_HEIGHT + ":" + getVideoPositionString(0);
        int i;
        for (i = 1; i < videoCount; i++) {
            filterComplex = filterComplex +  "[int" + i + "];[int" + i + "][" + i + ":v]overlay=";
            filterComplex = filterComplex + getVideoPositionString(i);
        }
        // After the loop i equals videoCount, which is the overlay image's input index.
        filterComplex = filterComplex +  "[int" + i + "];[int" + i + "][" + i + ":v]overlay=0:0[vid]";

        commandList.add("-filter_complex");
        commandList.add(filterComplex);
        // Only the composed [vid] stream is mapped, so the output holds that single video stream.
        commandList.add("-map");
        commandList.add("[vid]");
        commandList.add("-vb");
        commandList.add("5M");

        commandList.add(pageVideoPath);

        String command = "";
        for (i = 0; i < commandList.size(); i ++) {
            command = command + commandList.get(i) + " ";
        }

        FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(long executionId, final int returnCode) {
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");

                    // With the save-original setting on, the file goes to
                    // PhoneController.scanMedia, and removeCacheFiles later keeps it.
                    if (InfoSaver.getInstance(getApplicationContext()).getSaveOriginal()) {
                        PhoneController.scanMedia(getApplicationContext(), pageVideoPath);
                    }

                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 4);

                    getPresignedUrl();
                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));

                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + "create_page_video_error");

                    exitServiceOnError();
                }
            }
        });
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                float followed = (float) newStatistics.getTime() / videoDuration;

                // Band 4 to 5: half of a 2000 ms first clip gives 14.29 * (0.5 + 4) = 64.29, sent
                // as 64.
                sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS * (followed + 4)));

                Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(),newStatistics.getTime()));
            }
        });
    }

    /**
     * The clip's pageX:pageY on the canvas, in the x:y form that pad and overlay take.
     */
    private String getVideoPositionString(int order) {
        return videoResizingInfos.get(order).pageX + ":" + videoResizingInfos.get(order).pageY;
    }


    /**
     * Asks the backend for an upload target. A usable reply has status true and a result object;
     * code and source_url are copied from it when present, then uploadVideo runs. Any other reply,
     * unparsable JSON or a network error ends the build.
     */
    private void getPresignedUrl() {
        MaggSingleton.getInstance(this.getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                this.getApplicationContext(),
                com.android.volley.Request.Method.GET,
                "https://backend.example/" + GET_PRESIGNED_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseData = new JSONObject(response);

                            boolean status = false;
                            if (responseData.has("status") && !responseData.isNull("status")) {
                                status = responseData.getBoolean("status");
                            }

                            if (status && responseData.has("result") && !responseData.isNull("result")) {
                                JSONObject result = responseData.getJSONObject("result");

                                if (result.has("code") && !result.isNull("code")) {
                                    code = result.getString("code");
                                }

                                if (result.has("source_url") && !result.isNull("source_url")) {
                                    source_url = result.getString("source_url");
                                }

                                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 5);

                                uploadVideo();
                            } else {
                                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + "get_presigned_url_error");

                                exitServiceOnError();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + "get_presigned_url_error");

                            exitServiceOnError();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + "get_presigned_url_error");

                        exitServiceOnError();
                    }
                }
        ));
    }



    /**
     * PUTs the page video file to source_url with OkHttp, reporting upload progress through
     * ProgressRequestBody. A success status moves on to sendMagazineApi, while a failure status or
     * a transport error ends the build.
     */
    private void uploadVideo() {

        // No media type is given, so the body declares none.
        ProgressRequestBody fileBody = new ProgressRequestBody(RequestBody.create(null, new File(pageVideoPath)), new ProgressRequestBody.Listener() {
            @Override
            public void onProgress(int percentage) {
                // Band 6 to 7: an upload at 50 percent gives 14.29 * 0.5 + 14.29 * 6 = 92.86, sent
                // as 92.
                sendUploadProgressBroadCast((int)(SINGLE_PROCESS_PROGRESS * 0.01 * percentage + SINGLE_PROCESS_PROGRESS * (TOTAL_PROCESS_COUNT - 1)));
            }
        });

        OkHttpClient fileUploadClient = new OkHttpClient();

        Request fileUploadRequest = new Request.Builder().url(source_url).put(fileBody).build();

        // enqueue runs the call in the background and delivers its callbacks off the main thread.
        fileUploadClient.newCall(fileUploadRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                exitServiceOnError();
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) { // when upload file succeeded
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + 6);

                    sendMagazineApi();
                } else {
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + "upload_video_error");

                    exitServiceOnError();
                }
            }
        });

    }

    /**
     * Registers the magazine by posting JSON with the upload code, the ids of all pages in order,
     * content, an optional layout_id and lang. On a good reply it broadcasts the parsed Magazine,
     * notifies, flags the profile for update, deletes temporary files and stops the service.
     */
    private void sendMagazineApi() {
        final String requestBody;

        JSONObject requestDataJson = new JSONObject();

        try {
            JSONArray feedIdsJson = new JSONArray();
            for (int i = 0; i < pages.size(); i++) {
                feedIdsJson.put(pages.get(i).id);
            }

            // org.json drops a key whose value is null, so a missing code, content or lang is left
            // out rather than sent as null.
            requestDataJson.put("code", code);
            requestDataJson.put("feed_ids", feedIdsJson);
            requestDataJson.put("content", content);
            if (layoutId != -1) {
                requestDataJson.put("layout_id", layoutId);
            }
            requestDataJson.put("lang", lang);

            requestBody = requestDataJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();

            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + "send_api_error");

            exitServiceOnError();

            return;
        }

        MaggSingleton.getInstance(this.getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(
                this.getApplicationContext(),
                com.android.volley.Request.Method.POST,
                "https://backend.example/api/magazine",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("magg_logging_tag","Upload done!");
                        Log.d("magg_logging_tag",response);

                        try {
                            JSONObject responseData = new JSONObject(response);

                            boolean status = false;
                            if (responseData.has("status") && !responseData.isNull("status")) {
                                status = responseData.getBoolean("status");
                            }
                            // Both status true and a non-null data object are needed; otherwise
                            // the build is reported as failed.
                            if (responseData.has("data") && !responseData.isNull("data") && status) {
                                sendUploadDoneBroadCast(JsonParser.getMagazine(responseData.getJSONObject("data")));
                                sendNotification();
                            } else {
                                exitServiceOnError();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            exitServiceOnError();
                            return;
                        }

                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_magazine_upload_complete");

                        InfoSaver.getInstance(getApplicationContext()).saveHaveToUpdateProfile();

                        removeCacheFiles();

                        stopSelf();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(COVER_BUILDING_PROGRESS + "send_api_error");

                exitServiceOnError();
            }
        }
        ) {
            // Volley sends the prepared JSON string as UTF-8 bytes, with the JSON content type set
            // below.
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        });
    }



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Shared failure exit: tells listeners the upload failed, deletes intermediate files and stops
     * the service.
     */
    private void exitServiceOnError() {
        sendUploadFailBroadCast();

        removeCacheFiles();

        stopSelf();

        return;
    }

    /**
     * Shows a completion notification only when MaGg reports no activity visible. Tapping it opens
     * SplashActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void sendNotification() {
        if (!MaGg.isActivityVisible()) {

            Intent notificationIntent = new Intent(this, SplashActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_magg_notification_icon)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.upload_complete))
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.upload_complete)))
                            .setChannelId("MaGg default notification")
                            .setContentIntent(pendingIntent);


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android O a notification needs a channel; the id here matches setChannelId
            // above. Creating a channel that already exists does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager == null) {
                    return;
                }
                NotificationChannel notificationChannel = new NotificationChannel(
                        "MaGg default notification",
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(getResources().getColor(R.color.colorAccent));

                notificationManager.createNotificationChannel(notificationChannel);
            }
            Notification notification = mBuilder.build();
            if (notificationManager != null) {
                // Fixed id 11, so a new completion notification replaces the previous one.
                notificationManager.notify(11, notification);
            }
        }
    }

    /**
     * Deletes stage outputs that differ from the user's original at the same index. Skipped or
     * failed steps reuse an earlier path, and any slot still holding videoPaths.get(i) is kept.
     */
    private void removeCacheFiles() {
        for (int i = 0; i < trimmedVideoPaths.size(); i++) {
            if (trimmedVideoPaths.get(i) != null && !trimmedVideoPaths.get(i).equals(videoPaths.get(i))) {
                VideoPlayerResource.delete(trimmedVideoPaths.get(i));
            }
        }

        for (int i = 0; i < croppedVideoPaths.size(); i++) {
            if (croppedVideoPaths.get(i) != null && !croppedVideoPaths.get(i).equals(videoPaths.get(i))) {
                VideoPlayerResource.delete(croppedVideoPaths.get(i));
            }
        }

        for (int i = 0; i < resizedVideoPaths.size(); i++) {
            if (resizedVideoPaths.get(i) != null && !resizedVideoPaths.get(i).equals(videoPaths.get(i))) {
                VideoPlayerResource.delete(resizedVideoPaths.get(i));
            }
        }

        if (!InfoSaver.getInstance(getApplicationContext()).getSaveOriginal()) {
            VideoPlayerResource.delete(pageVideoPath);
        }
    }

    /**
     * Broadcasts progress only when the value is not lower than the last one sent and at most 100,
     * then remembers it. Overlapping callbacks that compute a lower or over-range value are
     * dropped.
     */
    private void sendUploadProgressBroadCast(int process) {
        if (progress <= process && process <= 100) {
            Intent intent = new Intent("magg page video process update intent tag");
            intent.putExtra("magg page process type tag", "magg page upload process tag");
            intent.putExtra("magg page upload process tag", process);

            sendBroadcast(intent);

            progress = process;
        }
    }

    /**
     * Completion broadcast on the shared action, carrying the parsed Magazine and upload type 1 as
     * extras.
     */
    private void sendUploadDoneBroadCast(Magazine oldMagazine) {
        Intent intent = new Intent("magg page video process update intent tag");

        intent.putExtra("magg page process type tag", "magg page upload done tag");
        intent.putExtra("magg page upload done tag", true);
        intent.putExtra("magg upload type tag", 1);
        intent.putExtra("magg uploaded oldMagazine tag", oldMagazine);

        sendBroadcast(intent);
    }

    /**
     * Failure broadcast on the shared action with only the type extra set.
     */
    private void sendUploadFailBroadCast() {
        Intent intent = new Intent("magg page video process update intent tag");

        intent.putExtra("magg page process type tag", "magg page upload fail tag");

        sendBroadcast(intent);
    }
}
