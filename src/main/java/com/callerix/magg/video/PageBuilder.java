/*
 * Builds one 720×960 page video from a list of source clips, an optional music track and an
 * overlay image, uploads it and registers it with the server, all inside a started Android
 * service. onStartCommand copies the intent extras into fields and calls trimVideos. From there
 * each stage starts per-clip work, records each result in a list slot indexed by clip position and
 * counts completions, and the completion that brings the counter to videoCount starts the next
 * stage: trim, resize, crop, audio mix, overlay composition, audio merge, then the presigned-URL
 * request, the video and frame uploads and the feed POST. The shared progress field keeps
 * broadcast progress from moving backwards, and hard failures go through exitServiceOnError, which
 * broadcasts failure, removes cached files and stops the service.
 */
package com.callerix.magg.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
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
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

/**
 * All pipeline state lives in instance fields that onStartCommand sets once per start command and
 * that the stage callbacks read later, so each stage depends on the lists filled by the stage
 * before it.
 */
public class PageBuilder extends Service {

    /**
     * Keys of the intent extras read in onStartCommand; the caller must store each value under
     * these names with the matching type (string list, integer list, serializable list, string,
     * float, boolean or int).
     */
    public final static String VIDEO_PATHS_TAG = "magg video paths tag";
    public final static String MUSIC_PATH_TAG = "magg music path tag";
    public final static String MUSIC_VOLUME_TAG = "magg music volume tag";
    public final static String VIDEO_LENGTHS_TAG = "magg video lengths tag";
    public final static String VIDEO_RESIZING_INFOS_TAG = "magg video resizing infos tag";
    public final static String VIDEO_VOLUMES_TAG = "magg video volumes tag";
    public final static String OVERLAY_IMAGE_TAG = "magg overlay image tag";
    public final static String CONTENT_TAG = "magg content tag";
    public final static String HAVE_TO_DELETE_TAG = "magg have to delete tag";
    public final static String LAYOUT_ID_TAG = "magg layout id tag";
    public final static String MUSIC_ID_TAG = "magg music id tag";
    public final static String LANG_TAG = "magg lang tag";

    /**
     * 30 000 ms. Clips longer than this are trimmed, its seconds value 30 becomes the FFmpeg -t
     * duration, and getVideoDurationMs returns it when the metadata cannot be read.
     */
    public final static int VIDEO_MAXIMUM_MILLISEC = 1000 * 30;

    /**
     * Original clip paths in page order; the list index is the clip index used by every per-clip
     * list below, and its size sets videoCount.
     */
    private ArrayList<String> videoPaths;
    private boolean hasMusic;
    private String musicPath;
    private float musicVolume;
    /**
     * Clip lengths in milliseconds, in videoPaths order; compared with VIDEO_MAXIMUM_MILLISEC and
     * used for the longest-first ranks.
     */
    private ArrayList<Integer> videoLengths;
    /**
     * Per-clip volume factors in videoPaths order; a clip whose factor is 0 is left out of the
     * audio mix entirely.
     */
    private ArrayList<Float> videoVolumes;
    /**
     * Fixed from videoPaths.size() at start; each stage counter is compared with it to detect that
     * the stage is finished.
     */
    private int videoCount;
    /**
     * Per-clip geometry: source size (videoW, videoH), resize target, crop offset, final size and
     * the pageX, pageY position on the page canvas.
     */
    private ArrayList<VideoResizingInfo> videoResizingInfos;
    /**
     * Image path fed as the last FFmpeg input in createPageVideo and laid over the whole canvas.
     */
    private String overlayImage;
    private String content = "";
    /**
     * layoutId and musicId stay -1 when their extras are absent, and sendFeedApi then leaves
     * layout_id or music_id out of the request body.
     */
    private int layoutId;
    private int musicId;
    private String lang;
    /**
     * When true, removeCacheFiles also deletes the original clips listed in videoPaths.
     */
    private boolean haveToDelete;

    // step 1
    private int trimmedVideoCount = 0;
    /**
     * Step 1 output per clip index: a new cache file, or the original path when trimming was
     * skipped or failed.
     */
    private ArrayList<String> trimmedVideoPaths = new ArrayList<>();
    /**
     * videoLengthLongestOrder.get(i) is the 1-based length rank of clip i, 1 being the longest;
     * indexOf(r) maps a rank back to a clip index.
     */
    private ArrayList<Integer> videoLengthLongestOrder = new ArrayList<>();

    // step 3
    private int croppedVideoCount = 0;
    /**
     * Step 3 output; these files are the inputs of both the audio mix and the page composition.
     */
    private ArrayList<String> croppedVideoPaths = new ArrayList<>();

    // step 2
    private int resizedVideoCount = 0;
    /**
     * Step 2 output; cropVideos walks this list, so resizing runs before cropping even though the
     * fields are declared in the other order.
     */
    private ArrayList<String> resizedVideoPaths = new ArrayList<>();

    // step 4 ~ 6
    private boolean hasAudio = true;
    /**
     * pageVideoPathNoSound is the composed page without audio, and pageVideoPath is the file that
     * gets uploaded; they are the same file when extractAudio cleared hasAudio, which starts true
     * and is cleared only when neither clip audio nor music exists.
     */
    private String pageVideoPathNoSound;
    private String pageVideoPath;
    /**
     * Either the mixed audio cache file or, when music alone at volume 1 is used, musicPath
     * itself.
     */
    private String extractedAudioPath;

    // step 7
    private String code;
    /**
     * Filled from the presigned URL response: source_url is the PUT target for the page video,
     * frameUrls the PUT targets for still frames, and code is sent back in the feed body.
     */
    private String source_url;
    private ArrayList<String> frameUrls = new ArrayList<>();
    /**
     * Local PNG paths, one appended per extracted frame.
     */
    private ArrayList<String> framePaths = new ArrayList<>();

    /**
     * Size of the page canvas: createPageVideo pads the first clip to 720×960 and overlays
     * everything else on it.
     */
    public final static int EXPORTING_VIDEO_WIDTH = 720;
    public final static int EXPORTING_VIDEO_HEIGHT = 960;

    /**
     * Path and query appended to the server base URL in getPresignedUrl.
     */
    public final static String GET_PRESIGNED_URL = "api/make/presigned_url?type=feed";

    // processes : trimVideos, resize, crop, extractAudio, createVideo, mergeVideo, upload
    public static final int TOTAL_PROCESS_COUNT = 7;
    /**
     * 100 / 7, the share of the 0–100 progress bar owned by each of the seven processes; process k
     * starts at k times this value, e.g. cropping starts at 2 × 14.29 ≈ 28.
     */
    public static final float SINGLE_PROCESS_PROGRESS = 14.285714F;

    /**
     * Prefix of the analytics event names; a stage number 1 to 8 or an error suffix is appended,
     * e.g. page_building_progress_3 once cropping has finished.
     */
    public static final String PAGE_BUILDING_PROGRESS = "page_building_progress_";
    /**
     * Last value broadcast; sendUploadProgressBroadCast never sends a lower one.
     */
    private int progress = 0;

    /**
     * Set when a long clip could not be trimmed and its original was passed on; createPageVideo
     * then caps the page output at 30 seconds.
     */
    private boolean trimFailed = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent carries no job, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        Log.d("magg_logging_tag", "Entered Service");

        videoPaths = intent.getStringArrayListExtra(VIDEO_PATHS_TAG);
        videoLengths = intent.getIntegerArrayListExtra(VIDEO_LENGTHS_TAG);
        // Resizing infos and volumes are read as serializable extras, so the caller must put these
        // lists with the Serializable form of putExtra.
        videoResizingInfos = (ArrayList<VideoResizingInfo>) intent.getSerializableExtra(VIDEO_RESIZING_INFOS_TAG);
        videoVolumes = (ArrayList<Float>) intent.getSerializableExtra(VIDEO_VOLUMES_TAG);
        overlayImage = intent.getStringExtra(OVERLAY_IMAGE_TAG);
        musicPath = intent.getStringExtra(MUSIC_PATH_TAG);
        // Music volume defaults to 1, and a missing music path turns hasMusic off.
        musicVolume = intent.getFloatExtra(MUSIC_VOLUME_TAG, 1);
        hasMusic = musicPath != null;
        videoCount = videoPaths.size();
        content = intent.getStringExtra(CONTENT_TAG);
        haveToDelete = intent.getBooleanExtra(HAVE_TO_DELETE_TAG, false);
        layoutId = intent.getIntExtra(LAYOUT_ID_TAG, -1);
        musicId = intent.getIntExtra(MUSIC_ID_TAG, -1);
        lang = intent.getStringExtra(LANG_TAG);

        // When every clip finishes synchronously (short clips, or long ones cut by the mp4
        // parser), resizeVideos is entered before this method returns.
        trimVideos();

        return Service.START_NOT_STICKY;
    }

    /**
     * Starts at videoCount and subtracts one for every other clip that is strictly shorter, or of
     * equal length and later in the list, so every rank is distinct. For lengths [10, 30, 20] this
     * gives 3, 1 and 2.
     */
    private int getVideoLengthLongestOrder(int videoIndex) {
        int thisVideoOrder = videoCount;
        int thisVideoLength = videoLengths.get(videoIndex);
        for (int i = 0; i < videoCount; i++) {
            if (i == videoIndex) {
                continue;
            }

            if (thisVideoLength > videoLengths.get(i) || (thisVideoLength == videoLengths.get(i) && i > videoIndex)) {
                thisVideoOrder--;
            }
        }

        return thisVideoOrder;
    }

    /**
     * Ranks are appended in clip order, so each list position equals the clip index; this must run
     * before extractAudio calls indexOf on the list.
     */
    private void getVideoLengthLongestOrders() {
        for (int i = 0; i < videoCount; i++) {
            videoLengthLongestOrder.add(getVideoLengthLongestOrder(i));
        }
    }

    // Slots not yet filled hold the original path, which removeCacheFiles skips.
    private void setPathAt(ArrayList<String> paths, int videoIndex, String path) {
        // Example: if clip 2 finishes first on an empty list, the loop appends videoPaths entries
        // 0, 1 and 2 and set then replaces slot 2, leaving slots 0 and 1 holding originals until
        // their own clips finish.
        while (paths.size() <= videoIndex) {
            paths.add(videoPaths.get(paths.size()));
        }
        paths.set(videoIndex, path);
    }

    // step 1. 30초 넘는 영상은 30초로 자름
    private void trimVideos() {
        Log.d("magg_logging_tag", "Start Trimming Video");

        // The ranks are used only later, by extractAudio, but are computed here once, before any
        // clip is processed.
        getVideoLengthLongestOrders();

        // Each trimVideo call either finishes its clip immediately or schedules an FFmpeg job;
        // whichever call completes the last clip starts resizeVideos.
        for (int i = 0; i < videoPaths.size(); i++) {
            trimVideo(i);
        }
    }

    /**
     * Produces the step 1 file for one clip: short clips pass through, long clips with audio are
     * cut synchronously by the mp4 parser, and long clips without audio are cut asynchronously by
     * FFmpeg; each finished branch records the slot, raises trimmedVideoCount and sends progress.
     */
    private void trimVideo(int videoIndex) {
        String originalVideoPath = videoPaths.get(videoIndex);
        // Lengths are in milliseconds, so a clip of exactly 30 000 ms is kept as it is.
        if (videoLengths.get(videoIndex) <= VIDEO_MAXIMUM_MILLISEC) {
            // 30초 이하인 것은 trim 과정 생략
            // The entry goes into the slot at videoIndex, whatever order the clips finish in.
            setPathAt(trimmedVideoPaths, videoIndex, originalVideoPath);
            trimmedVideoCount++;
            // With three clips, the second one to finish sends (2 / 3) × 14.29 = 9.52, truncated
            // to 9.
            sendUploadProgressBroadCast((int) (((float) trimmedVideoCount / videoCount) * SINGLE_PROCESS_PROGRESS));
            // Only the call that brings the count up to videoCount moves on, so resizeVideos runs
            // once no matter which clip finishes last.
            if (videoCount == trimmedVideoCount) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                        PAGE_BUILDING_PROGRESS + 1
                );
                resizeVideos();
            }
            return;
        }

        // New cache file path for the trimmed result; both trimming branches write here.
        final String trimmedVideoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());

        // 오디오가 있는 영상은 mp4 parser로, 없는 영상은 ffmpeg로 자름
        if (hasAudio(originalVideoPath)) {
            // The mp4 parser branch copies samples without re-encoding; the track list is kept
            // aside and the movie emptied so that cropped copies can be added back one by one.
            try {
                Movie movie = MovieCreator.build(originalVideoPath);
                List<Track> tracks = movie.getTracks();
                movie.setTracks(new LinkedList<>());

                // Cut window in seconds, 0 to 30, the same span as VIDEO_MAXIMUM_MILLISEC.
                double startTime1 = 0;
                double endTime1 = 30;

                boolean timeCorrected = false;

                // Here we try to find a track that has sync samples. Since we can only start decoding
                // at such a sample we SHOULD make sure that the start of the new fragment is exactly
                // such a frame
                for (Track track : tracks) {
                    if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                        // Only one track may move the window; a second track with sync samples
                        // throws a RuntimeException, which neither catch clause below handles, so
                        // it propagates out of trimVideo.
                        if (timeCorrected) {
                            // This exception here could be a false positive in case we have multiple tracks
                            // with sync samples at exactly the same positions. E.g. a single movie containing
                            // multiple qualities of the same video (Microsoft Smooth Streaming file)

                            throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                        }
                        // Both bounds are adjusted through
                        // StringConverter.correctTimeToSyncSample, the start with the flag false
                        // and the end with true, so every track is then cut on the same corrected
                        // window.
                        startTime1 = StringConverter.correctTimeToSyncSample(track, startTime1, false);
                        endTime1 = StringConverter.correctTimeToSyncSample(track, endTime1, true);
                        timeCorrected = true;
                    }
                }

                // For each track, walks the sample durations, converting timescale units to
                // seconds: startSample1 ends as the last sample starting at or before startTime1,
                // endSample1 as the last one starting at or before endTime1.
                for (Track track : tracks) {
                    long currentSample = 0;
                    double currentTime = 0;
                    long startSample1 = -1;
                    long endSample1 = -1;
                    double lastTime = -1;

                    for (int i = 0; i < track.getSampleDurations().length; i++) {
                        long delta = track.getSampleDurations()[i];
                        // The currentTime > lastTime test skips samples of zero duration, so a run
                        // of samples sharing one start time keeps the first of them.
                        if (currentTime > lastTime && currentTime <= startTime1) {
                            // current sample is still before the new starttime
                            startSample1 = currentSample;
                        }
                        if (currentTime > lastTime && currentTime <= endTime1) {
                            // current sample is after the new start time and still before the new endtime
                            endSample1 = currentSample;
                        }
                        lastTime = currentTime;
                        // Example: timescale 1000 and 500-unit samples give start times 0, 0.5,
                        // 1.0 and so on; with the window 0 to 30 s, startSample1 is 0 and
                        // endSample1 is 60, the sample starting at 30.0.
                        currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                        currentSample++;
                    }
                    // CroppedTrack keeps the samples from startSample1 up to but not including
                    // endSample1, so the example keeps samples 0 to 59, exactly 30 seconds.
                    movie.addTrack(new CroppedTrack(track, startSample1, endSample1));
                }

                long start1 = System.currentTimeMillis();
                // Builds the MP4 box structure in memory from the cropped tracks; the bytes are
                // written only by writeContainer below.
                Container out = new DefaultMp4Builder().build(movie);
                long start2 = System.currentTimeMillis();

                FileOutputStream fos = null;
                try {
                    // A FileNotFoundException is rethrown, and since it is an IOException the
                    // outer catch turns it into the fall back to the original clip.
                    fos = new FileOutputStream(trimmedVideoPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw e;
                }
                FileChannel fc = fos.getChannel();
                try {
                    // A write error here is only printed; the method still goes on to record the
                    // trimmed path as a success.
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
                long end = System.currentTimeMillis();
                System.err.println("Building IsoFile took : " + (start2 - start1) + "ms");
                long writingTime = end - start2;
                System.err.println("Writing IsoFile took  : " + writingTime + "ms");
                // Bytes per millisecond equal kilobytes per second, so dividing by 1000 gives
                // MB/s; e.g. 6 000 000 bytes written in 200 ms gives 30. Math.max keeps a 0 ms
                // write from dividing by zero.
                System.err.println("Writing IsoFile speed : " + (new File(trimmedVideoPath).length() / Math.max(1, writingTime) / 1000) + "MB/s");

                Log.d("magg_logging_tag", "trim ended");

                setPathAt(trimmedVideoPaths, videoIndex, trimmedVideoPath);

                trimmedVideoCount++;
                sendUploadProgressBroadCast((int) (((float) trimmedVideoCount / videoCount) * SINGLE_PROCESS_PROGRESS));
                if (videoCount == trimmedVideoCount) {
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                            PAGE_BUILDING_PROGRESS + 1
                    );
                    resizeVideos();
                }
                return;

            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                // An IndexOutOfBoundsException from the parser sets trimFailed so the final
                // composition still limits the length; an IOException only logs and reaches the
                // same fall back.
                trimFailed = true;
                Log.d("magg_logging_tag", "error in trimming: " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("magg_logging_tag", "error in trimming: " + e.getMessage());
            }

            // trim에 실패하면 원본 영상을 그대로 사용
            // On failure the untrimmed original takes this slot, so the later steps still
            // receive videoCount entries.
            setPathAt(trimmedVideoPaths, videoIndex, originalVideoPath);

            trimmedVideoCount++;
            sendUploadProgressBroadCast((int) (((float) trimmedVideoCount / videoCount) * SINGLE_PROCESS_PROGRESS));
            if (videoCount == trimmedVideoCount) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                        PAGE_BUILDING_PROGRESS + 1
                );
                resizeVideos();
            }
        } else {
            // Clips without audio go through FFmpeg instead: read from 00:00:00 for 30 seconds and
            // re-encode at a 5 Mbit/s video bitrate.
            ArrayList<String> argList = new ArrayList<>();
            argList.add("-i");
            argList.add(StringConverter.wrapFilePath(originalVideoPath));
            argList.add("-ss");
            argList.add("00:00:00");
            argList.add("-t");
            // VIDEO_MAXIMUM_MILLISEC / 1000 is 30, giving the duration 00:00:30.
            argList.add("00:00:" + VIDEO_MAXIMUM_MILLISEC / 1000);
            argList.add("-async");
            argList.add("1");
            argList.add("-vb");
            argList.add("5M");
            argList.add(trimmedVideoPath);
            String cmd = "";
            // Joins the arguments with single spaces into the one command string passed to
            // FFmpeg.executeAsync.
            for (int j = 0; j < argList.size(); j++) {
                cmd += argList.get(j) + " ";
            }
            Log.d("magg_logging_tag", "ffmpeg: " + cmd);
            // The callback updates the same slot and counter as the synchronous branches, so both
            // kinds of clip can finish in any order.
            FFmpeg.executeAsync(cmd, new ExecuteCallback() {

                @Override
                public void apply(final long executionId, final int returnCode) {
                    if (returnCode == RETURN_CODE_SUCCESS) {
                        Log.i("magg_logging_tag", "Async command execution completed successfully.");
                        setPathAt(trimmedVideoPaths, videoIndex, trimmedVideoPath);
                        trimmedVideoCount++;
                        sendUploadProgressBroadCast((int) (((float) trimmedVideoCount / videoCount) * SINGLE_PROCESS_PROGRESS));
                        if (videoCount == trimmedVideoCount) {
                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                                    PAGE_BUILDING_PROGRESS + 1
                            );
                            resizeVideos();
                        }
                    } else if (returnCode == RETURN_CODE_CANCEL) {
                        Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                    } else {
                        Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                        Log.d("magg_logging_tag", "error in trimming with ffmpeg");

                        // A failed FFmpeg trim keeps the original clip and sets trimFailed, so
                        // createPageVideo caps the page at 30 seconds.
                        trimFailed = true;

                        setPathAt(trimmedVideoPaths, videoIndex, originalVideoPath);

                        trimmedVideoCount++;
                        sendUploadProgressBroadCast((int) (((float) trimmedVideoCount / videoCount) * SINGLE_PROCESS_PROGRESS));
                        if (videoCount == trimmedVideoCount) {
                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                                    PAGE_BUILDING_PROGRESS + 1
                            );
                            resizeVideos();
                        }
                    }
                }
            });
            // mobile-ffmpeg keeps one statistics callback in Config, so this registration replaces
            // any earlier one; this one only logs frame numbers and times.
            Config.enableStatisticsCallback(new StatisticsCallback() {
                public void apply(Statistics newStatistics) {
                    Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
                }
            });

        }
    }


    /**
     * Reads the container duration in milliseconds; any failure, including a missing duration
     * string that Integer.parseInt rejects, is swallowed and the 30 000 ms default is returned.
     */
    private int getVideoDurationMs(String path) {
        int duration = VIDEO_MAXIMUM_MILLISEC;

        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

            File file = new File(path);
            metaRetriever.setDataSource(getApplicationContext(), Uri.fromFile(file));

            String strDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(strDuration);

            metaRetriever.release();
        } catch (Exception e) {
        }

        return duration;
    }

    /********************************************* Resize video for upload *********************************************/

    // step 3. 정해진 영역에 맞게 영상을 crop 함
    private void cropVideos() {
        Log.d("magg_logging_tag", "Start Cropping Video");
        for (int i = 0; i < resizedVideoPaths.size(); i++) {
            cropVideo(i);
        }
    }

    /**
     * Produces the step 3 file for one clip from its resized file; unlike trimming, a failed crop
     * ends the whole build.
     */
    private void cropVideo(final int videoIndex) {
        String originalVideoPath = resizedVideoPaths.get(videoIndex);
        Log.d("logging", "crop start - " + originalVideoPath + ", " + resizedVideoPaths.size());
        VideoResizingInfo videoResizingInfo = videoResizingInfos.get(videoIndex);
        // Cropping is skipped when the offset is 0,0 and the resized size already equals the final
        // size, since the crop would return the same frame.
        if (videoResizingInfo.getCropX() == 0 && videoResizingInfo.getCropY() == 0
                && videoResizingInfo.getResizeW() == videoResizingInfo.finalW
                && videoResizingInfo.getResizeH() == videoResizingInfo.finalH) {
            // 길이가 딱 맞는 비디오면 crop하는 과정 생략
            Log.d("magg_logging_tag", "Skipping crop");
            setPathAt(croppedVideoPaths, videoIndex, originalVideoPath);
            croppedVideoCount++;
            // Crop progress sits on top of the two finished processes, e.g. the first of two clips
            // gives 0.5 × 14.29 + 28.57 = 35.7, sent as 35.
            sendUploadProgressBroadCast(
                    (int) (((float) croppedVideoCount / videoCount) * SINGLE_PROCESS_PROGRESS
                            + 2 * SINGLE_PROCESS_PROGRESS));
            if (videoCount == croppedVideoCount) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                        PAGE_BUILDING_PROGRESS + 3
                );
                extractAudio();
            }
            return;
        }
        // Duration in ms of this clip, used only to turn FFmpeg's statistics time into a fraction;
        // it falls back to 30 000 ms.
        final float duration = (float) getVideoDurationMs(originalVideoPath);

        final String croppedVideoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());
        // 정해진 영역에 맞게 crop
        String cropFilter = "crop=" + videoResizingInfo.finalW + ":" + videoResizingInfo.finalH
                + ":" + videoResizingInfo.getCropX() + ":" + videoResizingInfo.getCropY();
        // The filter cuts a finalW × finalH window whose top-left corner is at cropX, cropY of the
        // resized frame; e.g. 360, 480, 20 and 0 give crop=360:480:20:0.
        ArrayList<String> argList = new ArrayList<>();
        argList.add("-i");
        argList.add(StringConverter.wrapFilePath(originalVideoPath));
        argList.add("-filter:v");
        argList.add(cropFilter);
        argList.add("-vb");
        argList.add("5M");
        argList.add(croppedVideoPath);
        String cmd = "";
        for (int j = 0; j < argList.size(); j++) {
            cmd += argList.get(j) + " ";
        }
        Log.d("magg_logging_tag", "ffmpeg: " + cmd);
        FFmpeg.executeAsync(cmd, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    setPathAt(croppedVideoPaths, videoIndex, croppedVideoPath);
                    croppedVideoCount++;
                    sendUploadProgressBroadCast(
                            (int) (((float) croppedVideoCount / videoCount) * SINGLE_PROCESS_PROGRESS
                                    + 2 * SINGLE_PROCESS_PROGRESS));
                    if (videoCount == croppedVideoCount) {
                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                                PAGE_BUILDING_PROGRESS + 3
                        );
                        extractAudio();
                    }
                } else if (returnCode == RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                    // A failed crop has no second attempt: the error event is logged and the build
                    // is abandoned through exitServiceOnError.
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                            PAGE_BUILDING_PROGRESS + "crop_error"
                    );
                    exitServiceOnError();

                }
            }
        });
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                // getTime is the processed media time in ms, so dividing by the clip duration
                // gives this clip's share; the clips already counted are added on top, and
                // sendUploadProgressBroadCast drops any lower value that concurrent runs produce.
                float durationProgress = (float) (newStatistics.getTime()) / duration;
                sendUploadProgressBroadCast(
                        (int) (durationProgress * SINGLE_PROCESS_PROGRESS +
                                (((float) croppedVideoCount / videoCount) * SINGLE_PROCESS_PROGRESS)
                                        + 2 * SINGLE_PROCESS_PROGRESS));
                Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
            }
        });

    }

    // step 2. 정해진 크기로 영상을 resize 함
    private void resizeVideos() {
        // Started once every clip is trimmed; each resizeVideo runs independently and the last
        // completion starts cropVideos.
        Log.d("magg_logging_tag", "Start Resizing Video");
        for (int i = 0; i < trimmedVideoPaths.size(); i++) {
            resizeVideo(i);
        }
    }

    /**
     * Produces the step 2 file for one clip from its trimmed file with GPUMp4Composer, retrying
     * with FFmpeg when the composer fails.
     */
    private void resizeVideo(final int videoIndex) {
        String originalVideoPath = trimmedVideoPaths.get(videoIndex);
        VideoResizingInfo videoResizingInfo = videoResizingInfos.get(videoIndex);
        // Resizing is skipped when the source size already equals the resize target.
        if (videoResizingInfo.videoW == videoResizingInfo.getResizeW() &&
                videoResizingInfo.videoH == videoResizingInfo.getResizeH()) {
            // 길이가 딱 맞는 비디오면 resize하는 과정 생략
            Log.d("magg_logging_tag", "Skipping resizing");
            setPathAt(resizedVideoPaths, videoIndex, originalVideoPath);
            resizedVideoCount++;
            sendUploadProgressBroadCast(
                    (int) (((float) resizedVideoCount / videoCount) * SINGLE_PROCESS_PROGRESS
                            + SINGLE_PROCESS_PROGRESS));
            if (videoCount == resizedVideoCount) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                        PAGE_BUILDING_PROGRESS + 2
                );
                cropVideos();
            }
            return;
        }

        // The composer re-encodes the clip scaled to resizeW × resizeH into this new cache file.
        final String resizedVideoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());
        // grag별로 정해진 영상 크기에 맞게 resize

        final int resizeW = videoResizingInfo.getResizeW();
        final int resizeH = videoResizingInfo.getResizeH();

        new GPUMp4Composer(originalVideoPath, resizedVideoPath)
                .size(resizeW, resizeH)
                .listener(new GPUMp4Composer.Listener() {
                    @Override
                    public void onProgress(double progress) {
                        Log.d("magg_logging_tag", "Resizing progress: " + progress);
                        // progress is this clip's 0–1 fraction; e.g. halfway through the first of
                        // two clips gives 0.5 × 14.29 + 0 + 14.29 = 21.4, sent as 21.
                        sendUploadProgressBroadCast(
                                (int) (progress * SINGLE_PROCESS_PROGRESS +
                                        ((float) resizedVideoCount / videoCount) * SINGLE_PROCESS_PROGRESS + SINGLE_PROCESS_PROGRESS));
                    }

                    @Override
                    public void onCompleted() {
                        setPathAt(resizedVideoPaths, videoIndex, resizedVideoPath);
                        resizedVideoCount++;
                        sendUploadProgressBroadCast(
                                (int) (((float) resizedVideoCount / videoCount) * SINGLE_PROCESS_PROGRESS
                                        + SINGLE_PROCESS_PROGRESS));
                        if (videoCount == resizedVideoCount) {
                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                                    PAGE_BUILDING_PROGRESS + 2
                            );
                            cropVideos();
                        }
                    }

                    // A cancelled compose neither records the clip nor counts it.
                    @Override
                    public void onCanceled() {
                    }

                    @Override
                    public void onFailed(Exception exception) {
                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                                PAGE_BUILDING_PROGRESS + "resize_error"
                        );
                        // When the composer fails, the same clip is resized again with FFmpeg's
                        // scale filter, which reports into the same slot and counter.
                        resizeVideoWithFFMpeg(videoIndex);
                    }
                })
                .start();
    }

    /**
     * Second resize attempt: reads the trimmed clip again, scales it with FFmpeg into a new cache
     * file, and abandons the whole build if FFmpeg fails too.
     */
    private void resizeVideoWithFFMpeg(final int videoIndex) {
        String originalVideoPath = trimmedVideoPaths.get(videoIndex);
        VideoResizingInfo videoResizingInfo = videoResizingInfos.get(videoIndex);

        final String resizedVideoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());
        // grag별로 정해진 영상 크기에 맞게 resize

        final int resizeW = videoResizingInfo.getResizeW();
        final int resizeH = videoResizingInfo.getResizeH();

        ArrayList<String> argList = new ArrayList<>();

        argList.add("-i");
        argList.add(StringConverter.wrapFilePath(originalVideoPath));
        argList.add("-vf");
        // scale=W:H sets the exact output size, e.g. scale=540:720 for a 540 × 720 target.
        argList.add("scale=" + resizeW + ":" + resizeH);
        argList.add("-vb");
        argList.add("5M");
        argList.add(StringConverter.wrapFilePath(resizedVideoPath));

        String cmd = "";
        for (int i = 0; i < argList.size(); i++) {
            cmd += argList.get(i) + " ";
        }

        FFmpeg.executeAsync(cmd, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    Log.d("logging", "resize ffmpeg done - " + resizedVideoPath);
                    setPathAt(resizedVideoPaths, videoIndex, resizedVideoPath);
                    resizedVideoCount++;
                    sendUploadProgressBroadCast(
                            (int) (((float) resizedVideoCount / videoCount) * SINGLE_PROCESS_PROGRESS
                                    + SINGLE_PROCESS_PROGRESS));
                    if (videoCount == resizedVideoCount) {
                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                                PAGE_BUILDING_PROGRESS + 2
                        );
                        cropVideos();
                    }
                } else if (returnCode == RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                    Log.d("logging", "1212121212");
                    exitServiceOnError();
                }
            }
        });
        // Sends the fixed value 14, SINGLE_PROCESS_PROGRESS cast to int, which is at or below the
        // resize stage's starting value, so it never moves a bar that has already passed it.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                sendUploadProgressBroadCast(
                        (int) (SINGLE_PROCESS_PROGRESS));
            }
        });

    }

    /************************************ Extract audios from videos ************************************/

    private boolean hasAudio(String videoPath) {
        // Asks MediaMetadataRetriever whether the file has an audio track; the key yields yes when
        // it does, and null or any other value counts as no audio.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

        return hasAudio != null && hasAudio.equals("yes");
    }

    // step 4. 모든 영상의 오디오를 추출함
    private void extractAudio() {
        // Builds one FFmpeg input list with the music first (input 0) and then each clip that has
        // audio and a non-zero volume, taken longest first; the filter loops below must keep this
        // order because input numbers are positional.
        ArrayList<String> argList = new ArrayList<>();

        // Used only as the denominator for progress: the music length, else the longest clip's
        // length when that clip has audio; otherwise it stays 1.
        float duration = 1;

        if (hasMusic) {
            argList.add("-i");
            argList.add(StringConverter.wrapFilePath(musicPath));

            duration = getVideoDurationMs(musicPath);
        }

        int soundCount = 0;
        for (int i = 0; i < croppedVideoPaths.size(); i++) {
            // The position of rank i + 1 in the rank list is that clip's list index. As i goes
            // from 0 upward, the clips are visited from longest to shortest.
            String videoPath = croppedVideoPaths.get(videoLengthLongestOrder.indexOf(i + 1));
            // A clip with volume 0 is not opened as an input, so soundCount counts only the clips
            // that are actually mixed.
            if (hasAudio(videoPath) && videoVolumes.get(videoLengthLongestOrder.indexOf(i + 1)) != 0) {
                argList.add("-i");
                argList.add(StringConverter.wrapFilePath(videoPath));

                if (!hasMusic && i == 0) {
                    duration = getVideoDurationMs(videoPath);
                }
                soundCount++;
            }
        }

        // With no clip audio and no music there is nothing to mix: hasAudio becomes false and the
        // page is composed straight to its final storage path.
        if (soundCount == 0 && !hasMusic) {
            hasAudio = false;
            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                    PAGE_BUILDING_PROGRESS + 4
            );
            createPageVideo();
            sendUploadProgressBroadCast((int) (4 * SINGLE_PROCESS_PROGRESS));
            return;
        } else if (soundCount == 0 && hasMusic && musicVolume == 1) {
            extractedAudioPath = musicPath;
            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                    PAGE_BUILDING_PROGRESS + 4
            );
            createPageVideo();
            sendUploadProgressBroadCast((int) (4 * SINGLE_PROCESS_PROGRESS));
            return;
        }

        extractedAudioPath = VideoPlayerResource.getCacheMusicPath(getApplicationContext());
        String audioFilter = "";

        if (hasMusic) {
            // amix lowers each input by the number of inputs, so each volume is multiplied by that
            // number first; e.g. music at 0.5 with two clips at 1.0 gives volume=1.5 for the music
            // and 3.0 for each clip, with inputs=3.
            audioFilter += "[0:a]volume=" + musicVolume * (soundCount + 1) + "[int0];";
            int cnt = 0;
            // cnt is raised before use because input 0 is the music, so clip inputs start at 1;
            // the skip test matches the input loop above, keeping each [cnt:a] aligned with the
            // file added in that position.
            for (int i = 0; i < videoCount; i++) {
                if (!hasAudio(croppedVideoPaths.get(videoLengthLongestOrder.indexOf(i + 1))) || videoVolumes.get(videoLengthLongestOrder.indexOf(i + 1)) == 0) {
                    continue;
                }
                cnt++;
                audioFilter += "[" + cnt + ":a]volume=" + videoVolumes.get(videoLengthLongestOrder.indexOf(i + 1)) * (soundCount + 1) + "[int" + cnt + "];";
            }

            for (int i = 0; i < soundCount + 1; i++) {
                audioFilter += "[int" + i + "]";
            }
            // duration=first ends the mix with input 0, the music here; without music the first
            // input is the longest clip with audio, which is why the clips are ordered longest
            // first.
            audioFilter += "amix=inputs=" + (soundCount + 1) + ":duration=first[out]";

        } else {
            // Without music the clip inputs start at 0, so cnt is used before it is raised.
            int cnt = 0;
            for (int i = 0; i < videoCount; i++) {
                if (!hasAudio(croppedVideoPaths.get(videoLengthLongestOrder.indexOf(i + 1))) || videoVolumes.get(videoLengthLongestOrder.indexOf(i + 1)) == 0) {
                    continue;
                }
                // Example without music, two clips at 0.8 and 1.0 in longest-first order:
                // [0:a]volume=1.6[int0];[1:a]volume=2.0[int1];[int0][int1]amix=inputs=2:duration=first[out].
                audioFilter += "[" + cnt + ":a]volume=" + videoVolumes.get(videoLengthLongestOrder.indexOf(i + 1)) * soundCount + "[int" + cnt + "];";
                cnt++;
            }

            for (int i = 0; i < soundCount; i++) {
                audioFilter += "[int" + i + "]";
            }
            audioFilter += "amix=inputs=" + soundCount + ":duration=first[out]";

        }

        argList.add("-filter_complex");
        argList.add(audioFilter);
        // -map [out] writes only the mixed stream, and -y lets FFmpeg replace the cache file
        // without asking.
        argList.add("-map");
        argList.add("[out]");
        argList.add("-c:v");
        argList.add("copy");
        argList.add("-y"); // 덮어쓰시겠습니까? 로딩에 시간가는 부분
        argList.add("-vb");
        argList.add("5M");
        argList.add(extractedAudioPath);
        String cmd = "";
        for (int j = 0; j < argList.size(); j++) {
            cmd += argList.get(j) + " ";
        }
        Log.d("magg_logging_tag", "ffmpeg: " + cmd);
        FFmpeg.executeAsync(cmd, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                // On success the audio file is ready and composition starts; the 4 × 14.29 = 57
                // progress is sent after createPageVideo has started its own command.
                if (returnCode == RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                            PAGE_BUILDING_PROGRESS + 4
                    );
                    createPageVideo();
                    sendUploadProgressBroadCast((int) (4 * SINGLE_PROCESS_PROGRESS));
                } else if (returnCode == RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                            PAGE_BUILDING_PROGRESS + "extract_audio_error"
                    );
                    exitServiceOnError();
                }
            }
        });
        float finalDuration = duration;
        // finalDuration copies duration into an effectively final variable so the anonymous
        // callback can read it.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                float durationProgress = (float) (newStatistics.getTime()) / finalDuration;
                sendUploadProgressBroadCast((int) (durationProgress * SINGLE_PROCESS_PROGRESS + (3 * SINGLE_PROCESS_PROGRESS)));
                Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
            }
        });


    }

    /************************************ Create the video for the page ************************************/

    // step 5. overlay해서 업로드를 위한 영상을 제작함
    private void createPageVideo() {
        // Inputs are the cropped clips in page order, numbered 0 to videoCount - 1, then the
        // overlay image as input videoCount; the filter graph refers to them by these numbers.
        Log.d("magg_logging_tag", "Start Creating Page Video");
        // Progress for this step is measured against the duration of the first clip in page order.
        final float duration = (float) getVideoDurationMs(croppedVideoPaths.get(0));
        // With audio still to merge, the silent result is an intermediate cache file; without
        // audio it is already the final video and goes to storage.
        if (hasAudio)
            pageVideoPathNoSound = VideoPlayerResource.getCacheVideoPath(getApplicationContext());
        else
            pageVideoPathNoSound = VideoPlayerResource.getStorageVideoPath();

        ArrayList<String> argList = new ArrayList<>();

        for (int i = 0; i < croppedVideoPaths.size(); i++) {
            argList.add("-i");
            argList.add(StringConverter.wrapFilePath(croppedVideoPaths.get(i)));
        }

        argList.add("-i");
        argList.add(StringConverter.wrapFilePath(overlayImage));

        // Placed after the last -i, these options apply to the output, cutting the page to 30
        // seconds when an untrimmed original was used.
        if (trimFailed){
            argList.add("-ss");
            argList.add("00:00:00");
            argList.add("-t");
            argList.add("00:00:" + VIDEO_MAXIMUM_MILLISEC / 1000);
        }

        String videoFilter = "";
        int pos = 0;
        // The first clip is padded onto a 720 × 960 canvas at its page position, and each later
        // clip is overlaid at its own position on the running result.
        videoFilter += "[" + pos + ":v]pad=";
        videoFilter += EXPORTING_VIDEO_WIDTH + ":" + EXPORTING_VIDEO_HEIGHT + ":" + getVideoPositionString(0);

        int i;
        for (i = 1; i < videoCount; i++) {
            videoFilter += "[int" + i + "];";
            videoFilter += "[int" + i + "][" + i + ":v]overlay=";
            videoFilter += getVideoPositionString(i);
        }

        // After the loop i equals videoCount, the overlay image's input number, so the image is
        // applied last and lies on top. For two clips the graph is
        // [0:v]pad=720:960:x0:y0[int1];[int1][1:v]overlay=x1:y1[int2];[int2][2:v]overlay=0:0[vid],
        // where xk:yk is clip k's pageX:pageY.
        videoFilter += "[int" + i + "];";
        videoFilter += "[int" + i + "][" + i + ":v]overlay=";
        videoFilter += "0:0"; // overlay 크기와 일치시켜줘서 0:0
        videoFilter += "[vid]";

        argList.add("-filter_complex");
        argList.add(videoFilter);
        argList.add("-map");
        argList.add("[vid]");
        argList.add("-vb");
        argList.add("5M");
        argList.add(pageVideoPathNoSound);
        String cmd = "";
        for (int j = 0; j < argList.size(); j++) {
            cmd += argList.get(j) + " ";
        }
        Log.d("magg_logging_tag", "ffmpeg: " + cmd);
        FFmpeg.executeAsync(cmd, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    // With audio, mergeVideoAndAudio adds it next; without, the silent file
                    // already is the page video, so it goes to the media scanner when originals
                    // are saved and the upload starts.
                    if (hasAudio) {
                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                                PAGE_BUILDING_PROGRESS + 5
                        );
                        mergeVideoAndAudio();
                        sendUploadProgressBroadCast((int) (5 * SINGLE_PROCESS_PROGRESS));
                    } else {
                        if (InfoSaver.getInstance(getApplicationContext()).getSaveOriginal())
                            PhoneController.scanMedia(getApplicationContext(), pageVideoPathNoSound);
                        pageVideoPath = pageVideoPathNoSound;
                        getPresignedUrl();
                    }
                } else if (returnCode == RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                            PAGE_BUILDING_PROGRESS + "create_page_video_error"
                    );
                    exitServiceOnError();
                }
            }
        });
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                float durationProgress = (float) (newStatistics.getTime()) / duration;
                sendUploadProgressBroadCast((int) (durationProgress * SINGLE_PROCESS_PROGRESS + (4 * SINGLE_PROCESS_PROGRESS)));
                Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
            }
        });
    }

    /**
     * Formats a clip's pageX and pageY as the x:y argument of pad and overlay.
     */
    private String getVideoPositionString(int index) {
        return videoResizingInfos.get(index).pageX + ":" + videoResizingInfos.get(index).pageY;
    }

    // step 6. 만들어진 페이지 영상파일과 오디오파일을 합침
    private void mergeVideoAndAudio() {
        // Copies the silent page's video stream unchanged and takes the first audio stream of the
        // mixed file; -shortest ends the output with the shorter of the two.
        final float duration = (float) getVideoDurationMs(pageVideoPathNoSound);

        // The merged result is the final video and goes to storage, where removeCacheFiles keeps
        // it only when originals are saved.
        pageVideoPath = VideoPlayerResource.getStorageVideoPath();
        ArrayList<String> argList = new ArrayList<>();

        argList.add("-i");
        argList.add(StringConverter.wrapFilePath(pageVideoPathNoSound));
        argList.add("-i");
        argList.add(StringConverter.wrapFilePath(extractedAudioPath));
        argList.add("-c:v");
        argList.add("copy");
        argList.add("-map");
        argList.add("0:v:0");
        argList.add("-map");
        argList.add("1:a:0");
        argList.add("-shortest"); // 낮은 쪽으로 길이 맞추기
        argList.add("-vb");
        argList.add("5M");
        argList.add(pageVideoPath);

        String cmd = "";
        for (int i = 0; i < argList.size(); i++) {
            cmd += argList.get(i) + " ";
        }

        Log.d("magg_logging_tag", "ffmpeg: " + cmd);
        FFmpeg.executeAsync(cmd, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    // The file is handed to the media scanner only when the user keeps originals,
                    // matching the rule removeCacheFiles applies.
                    if (InfoSaver.getInstance(getApplicationContext()).getSaveOriginal())
                        PhoneController.scanMedia(getApplicationContext(), pageVideoPath);
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                            PAGE_BUILDING_PROGRESS + 6
                    );
                    getPresignedUrl();
                } else if (returnCode == RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                            PAGE_BUILDING_PROGRESS + "merge_video_and_audio_error"
                    );
                    exitServiceOnError();
                }
            }
        });
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                float durationProgress = (float) (newStatistics.getTime()) / duration;
                // Merge progress runs from 5 × 14.29 ≈ 71 up to 6 × 14.29 ≈ 86, where the video
                // upload takes over.
                sendUploadProgressBroadCast((int) (durationProgress * SINGLE_PROCESS_PROGRESS + (5 * SINGLE_PROCESS_PROGRESS)));
                Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
            }
        });
    }

    // step 7. 만들어진 영상을 업로드
    private void getPresignedUrl() {
        // Asks the server for upload targets; the build goes on only when the status is true and a
        // result object is present, otherwise it is abandoned.
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(
                new HeaderStringRequest(
                        getApplicationContext(),
                        Request.Method.GET,
                        "https://server.example/" + GET_PRESIGNED_URL,

                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // A missing or null status counts as false.
                                    boolean status = jsonObject.has("status") && !jsonObject.isNull("status") ? jsonObject.getBoolean("status") : false;
                                    if (status) {
                                        if (jsonObject.has("result") && !jsonObject.isNull("result")) {
                                            JSONObject resultObj = jsonObject.getJSONObject("result");
                                            if (resultObj.has("code") && !resultObj.isNull("code"))
                                                code = resultObj.getString("code");
                                            // Frame URLs are appended in video1, video2, video3
                                            // order, skipping absent keys, so frameUrls.get(i)
                                            // pairs with clip i only when the keys come without
                                            // gaps.
                                            if (resultObj.has("video1_frame") && !resultObj.isNull("video1_frame"))
                                                frameUrls.add(resultObj.getString("video1_frame"));
                                            if (resultObj.has("video2_frame") && !resultObj.isNull("video2_frame"))
                                                frameUrls.add(resultObj.getString("video2_frame"));
                                            if (resultObj.has("video3_frame") && !resultObj.isNull("video3_frame"))
                                                frameUrls.add(resultObj.getString("video3_frame"));
                                            if (resultObj.has("source_url") && !resultObj.isNull("source_url"))
                                                source_url = resultObj.getString("source_url");

                                            // Frame uploads are started but not awaited; only the
                                            // video upload decides success and the next step.
                                            uploadFrames();
                                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                                                    PAGE_BUILDING_PROGRESS + 7
                                            );
                                            uploadVideo();
                                            return;
                                        }
                                    }
                                    exitServiceOnError();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    exitServiceOnError();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                                        PAGE_BUILDING_PROGRESS + "getting_presigned_url_error"
                                );
                                exitServiceOnError();
                            }
                        }
                )
        );
    }

    private void uploadFrames() {
        for (int i = 0; i < videoPaths.size(); i++) {
            extractFrame(i);
        }
    }

    /**
     * Decodes a still from the original clip with Glide, writes it as a PNG cache file and PUTs it
     * to the frame URL with the same index; frameUrls must hold an entry for each index requested.
     */
    private void extractFrame(int index) {
        if (index >= videoPaths.size()) {
            return;
        }

        String path = videoPaths.get(index);

        final String framePath = VideoPlayerResource.getCacheImagePath(getApplicationContext());
        // The path is recorded before the bitmap exists; the file is written only when Glide
        // delivers it.
        framePaths.add(framePath);

        final String uploadUrl = frameUrls.get(index);

        Glide.with(
                getApplicationContext()
        ).asBitmap().load(path).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                try {
                    // PNG is lossless, so the quality argument 100 has no effect on the output.
                    resource.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(framePath));
                    uploadFrame(framePath, uploadUrl);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * PUTs the raw PNG bytes with no content type to the presigned frame URL; the outcome is only
     * logged or ignored and does not affect the build.
     */
    private void uploadFrame(String framePath, String uploadUrl) {
        ProgressRequestBody body = new ProgressRequestBody(
                RequestBody.create(null, new File(framePath)),
                new ProgressRequestBody.Listener() {
                    @Override
                    public void onProgress(int percentage) {

                    }
                }
        );

        OkHttpClient client = new OkHttpClient();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(uploadUrl)
                .put(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.d("magg_logging_tag", "Uploaded frame - " + framePath);
                } else {
                    Log.e("magg_logging_tag", "Failed to upload frame - " + framePath);
                }
            }
        });
    }

    /**
     * PUTs the page video's raw bytes to source_url; the body wrapper reports percentages that
     * become the last process's progress.
     */
    private void uploadVideo() {
        RequestBody body;

        ProgressRequestBody requestBody = new ProgressRequestBody(
                RequestBody.create(null, new File(pageVideoPath)),
                new ProgressRequestBody.Listener() {
                    @Override
                    public void onProgress(int percentage) {
                        // E.g. 50 % gives 50 × 14.29 / 100 + 85.71 = 92.86, sent as 92; 100 %
                        // gives 99.999998, which the cast turns into 99.
                        sendUploadProgressBroadCast((int) (percentage * SINGLE_PROCESS_PROGRESS / 100 + (6 * SINGLE_PROCESS_PROGRESS)));
                    }
                }
        );

        body = requestBody;

        OkHttpClient client = new OkHttpClient();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(source_url)
                .put(body)
                .build();

        // OkHttp calls these methods on its own background thread, not the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure abandons the build the same way as a response outside the 2xx
                // range.
                exitServiceOnError();
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                            PAGE_BUILDING_PROGRESS + 8
                    );
                    sendFeedApi();
                } else {
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                            PAGE_BUILDING_PROGRESS + "upload_video_error"
                    );
                    exitServiceOnError();
                }
            }
        });

    }

    /**
     * Registers the uploaded video with the server by POSTing the presigned code together with the
     * page text, layout, music and language; the response finishes the service either way.
     */
    private void sendFeedApi() {
        JSONObject jsonObject = new JSONObject();
        String body = null;
        try {
            jsonObject.put("code", code);
            jsonObject.put("content", content);
            // -1 means the extra was absent, so the key is left out of the body.
            if (layoutId != -1)
                jsonObject.put("layout_id", layoutId);
            if (musicId != -1)
                jsonObject.put("music_id", musicId);
            jsonObject.put("lang", lang);
            body = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            exitServiceOnError();
            return;
        }

        final String requestBody = body;

        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(
                new HeaderStringRequest(
                        getApplicationContext(),
                        Request.Method.POST,
                        "https://server.example/api/feed",

                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("magg_logging_tag", "Upload done!");
                                Log.d("magg_logging_tag", response);

                                // page stays null when the status is false, the result is missing
                                // or parsing fails; the done broadcast is still sent, so receivers
                                // must accept a null page.
                                Page page = null;
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    boolean status = jsonObject.has("status") && !jsonObject.isNull("status") ? jsonObject.getBoolean("status") : false;
                                    if (status) {
                                        if (jsonObject.has("result") && !jsonObject.isNull("result")) {
                                            JSONObject pageObj = jsonObject.getJSONObject("result");
                                            page = JsonParser.getPage(pageObj);
                                            Log.d("magg_logging_tag", "Got page");
                                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_upload_complete");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("magg_logging_tag", "Page null");
                                }
                                // Success order: tell listeners, notify, mark the profile for
                                // refresh, delete cached files, then stop the service.
                                sendUploadDoneBroadCast(page);
                                sendNotification();
                                InfoSaver.getInstance(getApplicationContext()).saveHaveToUpdateProfile();
                                removeCacheFiles();
                                stopSelf();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(
                                        PAGE_BUILDING_PROGRESS + "send_api_error"
                                );
                                exitServiceOnError();
                            }
                        }) {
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
                }
        );
    }


    /************************************ Additional Helper Methods ************************************/

    private void exitServiceOnError() {
        // Shared failure exit: listeners get the fail broadcast, the build's files are removed and
        // the service stops.
        sendUploadFailBroadCast();
        removeCacheFiles();
        stopSelf();
    }

    /**
     * Shows the upload-complete notification only when MaGg.isActivityVisible() is false; tapping
     * it opens SplashActivity with CLEAR_TOP.
     */
    private void sendNotification() {
        if (MaGg.isActivityVisible()) {
            return;
        }

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT keeps a single pending intent for request code 0 and refreshes its
        // contents.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_magg_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.upload_complete))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.upload_complete)))
                .setChannelId("MaGg default notification")
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8.0 (API 26); creating one with an id that
        // already exists leaves it in place, so this can run on every notification. The id must
        // equal the one passed to setChannelId above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                return;
            }
            NotificationChannel channel = new NotificationChannel(
                    "MaGg default notification",
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.enableLights(true);
            channel.setLightColor(getResources().getColor(R.color.colorAccent));
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = builder.build();

        if (notificationManager != null) {
            // The fixed id 11 means a newer upload notification replaces an earlier one still
            // shown.
            notificationManager.notify(11, notification);
        }
    }

    /**
     * Deletes the files this build created, plus the originals when haveToDelete is set; a stage
     * slot is deleted only when it differs from the original path at that index, since skipped
     * slots hold the original or an earlier stage's file.
     */
    private void removeCacheFiles() {
        if (haveToDelete) {
            for (int i = 0; i < videoPaths.size(); i++) {
                VideoPlayerResource.delete(videoPaths.get(i));
            }
        }
        // Slots beyond the length of videoPaths are skipped so the comparison stays in range.
        for (int i = 0; i < trimmedVideoPaths.size(); i++) {
            if (i >= videoPaths.size()) {
                continue;
            }
            if (!trimmedVideoPaths.get(i).equals(videoPaths.get(i)))
                VideoPlayerResource.delete(trimmedVideoPaths.get(i));
        }
        for (int i = 0; i < croppedVideoPaths.size(); i++) {
            if (i >= videoPaths.size()) {
                continue;
            }
            if (!croppedVideoPaths.get(i).equals(videoPaths.get(i)))
                VideoPlayerResource.delete(croppedVideoPaths.get(i));
        }
        for (int i = 0; i < resizedVideoPaths.size(); i++) {
            if (i >= videoPaths.size()) {
                continue;
            }
            if (!resizedVideoPaths.get(i).equals(videoPaths.get(i)))
                VideoPlayerResource.delete(resizedVideoPaths.get(i));
        }
        for (int i = 0; i < frameUrls.size(); i++) {
            VideoPlayerResource.delete(frameUrls.get(i));
        }

        VideoPlayerResource.delete(extractedAudioPath);
        // The silent page is an intermediate when audio was merged; without audio it is the final
        // file and, like pageVideoPath below, is kept only when originals are saved.
        if (hasAudio)
            VideoPlayerResource.delete(pageVideoPathNoSound);
        else if (!InfoSaver.getInstance(getApplicationContext()).getSaveOriginal())
            VideoPlayerResource.delete(pageVideoPathNoSound);
        if (!InfoSaver.getInstance(getApplicationContext()).getSaveOriginal())
            VideoPlayerResource.delete(pageVideoPath);
    }


    // send broadcasts

    private void sendUploadProgressBroadCast(int progress) {
        // Sends only when the value is at least the last one sent and at most 100, so overlapping
        // per-clip callbacks cannot move the bar backwards; an equal value is sent again, and
        // after 21 a computed 20 is dropped.
        if (this.progress <= progress && progress <= 100) {
            Intent broadcast = new Intent("magg page video process update intent tag");
            broadcast.putExtra("magg page process type tag", "magg page upload process tag");
            broadcast.putExtra("magg page upload process tag", progress);
            sendBroadcast(broadcast);
            this.progress = progress;
        }
    }

    /**
     * Done broadcast on the shared action: the type tag marks completion, the upload type is 0 and
     * the parsed page, possibly null, rides along.
     */
    private void sendUploadDoneBroadCast(Page page) {
        Intent broadcast = new Intent("magg page video process update intent tag");
        broadcast.putExtra("magg page process type tag", "magg page upload done tag");
        broadcast.putExtra("magg page upload done tag", true);
        broadcast.putExtra("magg upload type tag", 0);
        broadcast.putExtra("magg uploaded page tag", page);
        sendBroadcast(broadcast);
    }

    private void sendUploadFailBroadCast() {
        // The failure broadcast carries only the type tag; receivers tell it apart from progress
        // and done by that value.
        Intent broadcast = new Intent("magg page video process update intent tag");
        broadcast.putExtra("magg page process type tag", "magg page upload fail tag");
        sendBroadcast(broadcast);
    }
}
