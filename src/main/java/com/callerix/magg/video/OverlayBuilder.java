/*
 * Takes recorded videos and an overlay image handed over in an Intent, builds a short composite
 * clip from them, uploads the videos and the clip to presigned URLs, and then registers the post
 * with the feed API. The work runs as a chain: trim, resize for upload, resize to layout slots,
 * FFmpeg overlay, presigned-URL fetch, upload, feed post. From the resize steps on, asynchronous
 * callbacks bump a counter, and the callback that makes it equal the expected total starts the
 * next step. Per-video lists are indexed by input position, so one index links a source path, its
 * sizes, its trimmed and resized copies and its upload URL. Progress, completion and failure go
 * out as broadcasts that share one action and differ by a type extra.
 */
package com.callerix.magg.video;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.coremedia.iso.boxes.Container;
import com.daasuu.gpuv.composer.FillMode;
import com.daasuu.gpuv.composer.GPUMp4Composer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.network.ProgressRequestBody;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Page;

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
 * Used as a started service; one instance holds a single job's state in its fields across
 * callbacks that arrive from the GPU composer, FFmpeg, Volley and OkHttp.
 */
public class OverlayBuilder extends Service {

    /**
     * Intent extra key for the post text, which is copied into the feed request's content field.
     */
    public static final String CONTENT_TAG = "magg content tag";

    /**
     * Intent extra keys for the per-video lists; every list is read by the same input index, so a
     * caller has to fill them all in the same order.
     */
    public static final String VIDEO_COUNT_TAG = "magg video count tag";
    public static final String VIDEO_PATHS_TAG = "magg video paths tag";
    public static final String VIDEO_WIDTHS_TAG = "magg video widths tag";
    public static final String VIDEO_HEIGHTS_TAG = "magg video heights tag";
    public static final String VIDEO_LENGTHS_TAG = "magg video lengths tag";
    public static final String VIDEO_ROTATIONS_TAG = "magg video rotations tag";
    /**
     * The plain overlay is composited by FFmpeg here; the username variant is only passed on to
     * PageOverlayBuilder.
     */
    public static final String OVERLAY_IMAGE_TAG = "magg overlay image tag";
    public static final String OVERLAY_WITH_USERNAME_IMAGE_TAG = "magg overlay with username image tag";

    /**
     * Key for the serialized Layout, which supplies each video's slot size and position and the
     * layout id sent to the feed API; the same key forwards it to PageOverlayBuilder.
     */
    public static final String LAYOUT_TAG = "magg layout tag";

    /**
     * Query path for the presigned-URL request; the video count is appended, so a two-video job
     * asks for video_cnt=2.
     */
    public static final String PRESIGNED_URL_FEED = "api/make/presigned_url?type=feed&video_cnt=";

    /* Video Length in Millisec */
    public static final int VIDEO_MAXIMUM_MILLISEC = 30 * 1000;

    // video numbers
    private int videoCount = 0;
    /**
     * Step counters: each completion increments one, and the call that sees it equal videoCount
     * starts the next step; uploadedVideoCount instead waits for videoCount + 1 because the
     * composite clip is uploaded as well.
     */
    private int trimmedVideoCount = 0;
    private int resizedVideoCount = 0;
    private int resizedVideoForUploadCount = 0;
    private int uploadedVideoCount = 0;

    // video datas
    private ArrayList<String> videoPaths;
    /**
     * Per-source metadata indexed like videoPaths; lengths are milliseconds compared against
     * VIDEO_MAXIMUM_MILLISEC, and a rotation of 90 or 270 swaps the computed upload size.
     */
    private ArrayList<Integer> videoWidths;
    private ArrayList<Integer> videoHeights;
    private ArrayList<Integer> videoRotations;
    private ArrayList<Integer> videoLengths;
    /**
     * Upload sizes computed in step 2, sent to the feed API by index as the sizes array.
     */
    private ArrayList<Integer> resizedVideoWidths = new ArrayList<>();
    private ArrayList<Integer> resizedVideoHeights = new ArrayList<>();
    /**
     * Path of the overlay image that FFmpeg takes as its last input; removeCacheFiles deletes it.
     */
    private String overlayImage;
    private String overlayWithUsernameImage;

    private Layout layout;
    private String content;

    // paths for cache files
    private ArrayList<String> trimmedVideoPaths = new ArrayList<>();
    /**
     * Step outputs by input index: upload-size copies from step 2, layout-size copies from step 3,
     * and the single FFmpeg composite; trimmedVideoPaths may hold the original source path when no
     * trim was made.
     */
    private ArrayList<String> resizedVideoForUploadPaths = new ArrayList<>();
    private ArrayList<String> resizedVideoPaths = new ArrayList<>();
    private String overlayVideoPath;
    /**
     * Holds only the most recently started composer, since each resize call replaces it.
     */
    private GPUMp4Composer gpuMp4Composer;

    // info for uploading
    private String code;
    /**
     * Filled from the presigned-URL response; video_urls is appended to and read by the same index
     * as resizedVideoForUploadPaths, and code is sent back in the feed request.
     */
    private ArrayList<String> video_urls = new ArrayList<>();
    private String overlay_url;

    // uploading progress
    private int uploadProgress1 = 0;
    /**
     * Latest progress values for upload positions 0, 1 and 2; positions beyond these are not
     * tracked.
     */
    private int uploadProgress2 = 0;
    private int uploadProgress3 = 0;

    /**
     * Reads the job from the Intent and runs trimVideos synchronously, which in turn sets off the
     * later asynchronous steps. A null Intent or a zero count stops the service at once;
     * START_NOT_STICKY means the system does not recreate the service with a null Intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // error check and init variables
        if(intent == null){
            this.stopSelf();
            return START_NOT_STICKY;
        }else{
            // Only the count is checked, so the lists must be present whenever the count is
            // nonzero.
            videoCount = intent.getIntExtra(VIDEO_COUNT_TAG, 0);
            videoPaths = intent.getStringArrayListExtra(VIDEO_PATHS_TAG);
            videoWidths = intent.getIntegerArrayListExtra(VIDEO_WIDTHS_TAG);
            videoHeights = intent.getIntegerArrayListExtra(VIDEO_HEIGHTS_TAG);
            videoLengths = intent.getIntegerArrayListExtra(VIDEO_LENGTHS_TAG);
            videoRotations = intent.getIntegerArrayListExtra(VIDEO_ROTATIONS_TAG);
            overlayImage = intent.getStringExtra(OVERLAY_IMAGE_TAG);
            overlayWithUsernameImage = intent.getStringExtra(OVERLAY_WITH_USERNAME_IMAGE_TAG);
            layout = (Layout) intent.getSerializableExtra(LAYOUT_TAG);
            content = intent.getStringExtra(CONTENT_TAG);

            if (videoCount == 0) {
                this.stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Start the processing chain: trim, resize, overlay, upload
        trimVideos();

        return START_NOT_STICKY;
    }

    /*
       Step 1. Trim Videos if needed
     */
    private void trimVideos() {
        // Iterates over videoPaths rather than videoCount; the next step starts only when the trim
        // counter reaches videoCount, so the two must agree.
        for(int videoPos = 0; videoPos < videoPaths.size(); videoPos++)
            trimVideo(videoPos);
    }

    /**
     * Writes the first 30 seconds of one source to a new cache file, or reuses the source path
     * when it is already shorter; an IOException or IndexOutOfBoundsException also falls back to
     * the source path. Every path records a result and bumps trimmedVideoCount, so the last video
     * handled starts step 2 from inside this call.
     */
    private void trimVideo(final int position){
        final String videoPath = videoPaths.get(position);
        long videoLength = videoLengths.get(position);

        // A length of exactly 30000 ms takes the trim branch even though nothing is cut.
        if(videoLength < VIDEO_MAXIMUM_MILLISEC) {
            // Videos are handled in order 0, 1, 2, so position equals the list size here and the
            // add lands at the end; the else branch covers a position past the end.
            if(position <= trimmedVideoPaths.size())
                trimmedVideoPaths.add(position, videoPath);
            else
                trimmedVideoPaths.add(videoPath);
            trimmedVideoCount++;
            if (videoCount == trimmedVideoCount)
                resizeVideosForUpload();
        }else {
            Log.d("magg_logging_tag", "trim started");
            final String newVideoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());

            double startSec = 0;
            // Integer division: 30000 / 1000 gives exactly 30 seconds.
            double endSec = VIDEO_MAXIMUM_MILLISEC / 1000; // length of the cropped video in seconds

            try {
                Movie movie = MovieCreator.build(videoPath);

                List<Track> tracks = movie.getTracks();
                // The original tracks stay in the local list while the movie is emptied, so each
                // cropped track can be added back below.
                movie.setTracks(new LinkedList<Track>());
                // remove all tracks we will create new tracks from the old

                boolean timeCorrected = false;

                // Here we try to find a track that has sync samples. Since we can only start decoding
                // at such a sample we SHOULD make sure that the start of the new fragment is exactly
                // such a frame
                for (Track track : tracks) {
                    // Both bounds are moved by StringConverter.correctTimeToSyncSample against the
                    // first track that has sync samples; the flag makes a second such track throw
                    // a RuntimeException instead.
                    if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                        if (timeCorrected) {
                            // This exception here could be a false positive in case we have multiple tracks
                            // with sync samples at exactly the same positions. E.g. a single movie containing
                            // multiple qualities of the same video (Microsoft Smooth Streaming file)
                            throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                        }
                        startSec = StringConverter.correctTimeToSyncSample(track, startSec, false);
                        endSec = StringConverter.correctTimeToSyncSample(track, endSec, true);
                        timeCorrected = true;
                    }
                }

                // For each track, walks the sample durations to find indices: startSample is the
                // last sample starting at or before startSec and endSample the last starting at or
                // before endSec. With a timescale of 1000, 33-unit samples and endSec still 30,
                // sample 909 starts at 29.997 s and sample 910 at 30.03 s, so endSample is 909.
                for (Track track : tracks) {
                    long currentSample = 0;
                    double currentTime = 0;
                    double lastTime = -1;
                    long startSample = -1;
                    long endSample = -1;

                    for (int i = 0; i < track.getSampleDurations().length; i++) {
                        long delta = track.getSampleDurations()[i];


                        // The currentTime > lastTime check skips a sample that starts at the same
                        // time as the one before it, so the first sample of such a group is the
                        // one kept.
                        if (currentTime > lastTime && currentTime <= startSec) {
                            // current sample is still before the new starttime
                            startSample = currentSample;
                        }
                        if (currentTime > lastTime && currentTime <= endSec) {
                            // current sample is after the new start time and still before the new endtime
                            endSample = currentSample;
                        }
                        lastTime = currentTime;
                        // Durations are in timescale units; dividing by the timescale converts
                        // them to seconds.
                        currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                        currentSample++;
                    }
                    // Every track, audio included, is cut to its own sample range and added back
                    // to the emptied movie.
                    movie.addTrack(new CroppedTrack(track, startSample, endSample));
                }

                FileChannel fc = null;
                long start = System.currentTimeMillis();
                // The rebuilt movie is serialized into the new cache file through a FileChannel.
                Container out = new DefaultMp4Builder().build(movie);
                long start1 = System.currentTimeMillis();
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(newVideoPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Rethrowing hands the error to the outer IOException handler, which falls
                    // back to the source path.
                    throw e;
                }
                fc = stream.getChannel();
                try {
                    out.writeContainer(fc);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    fc.close();
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                long start2 = System.currentTimeMillis();
                System.err.println("Building IsoFile took : " + (start1 - start) + "ms");
                System.err.println("Writing IsoFile took  : " + (start2 - start1) + "ms");
                // Bytes divided by milliseconds gives kilobytes per second, and the further
                // division by 1000 gives megabytes per second; Math.max avoids dividing by zero
                // when writing takes under a millisecond.
                System.err.println("Writing IsoFile speed : " + (new File(newVideoPath).length() / Math.max(1, start2 - start1) / 1000) + "MB/s");
                Log.d("magg_logging_tag", "trim ended");

                // Same ordered insert as the short-video branch, now with the trimmed file's path.
                if(position <= trimmedVideoPaths.size())
                    trimmedVideoPaths.add(position, newVideoPath);
                else
                    trimmedVideoPaths.add(newVideoPath);
                trimmedVideoCount++;
                if (videoCount == trimmedVideoCount)
                    resizeVideosForUpload();

            } catch (IOException e) {
                e.printStackTrace();
                Log.d("magg_logging_tag", "error in trimming: " + e.getMessage());
                if(position <= trimmedVideoPaths.size())
                    trimmedVideoPaths.add(position, videoPath);
                else
                    trimmedVideoPaths.add(videoPath);
                trimmedVideoCount++;
                if (videoCount == trimmedVideoCount)
                    resizeVideosForUpload();
            }catch (IndexOutOfBoundsException e){
                e.printStackTrace();
                Log.d("magg_logging_tag", "error in trimming: " + e.getMessage());
                if(position <= trimmedVideoPaths.size())
                    trimmedVideoPaths.add(position, videoPath);
                else
                    trimmedVideoPaths.add(videoPath);
                trimmedVideoCount++;
                if (videoCount == trimmedVideoCount)
                    resizeVideosForUpload();
            }
        }

    }

    /*
       Step 2. Resize Videos for upload
     */
    private void resizeVideosForUpload() {
        // Starts one composition per trimmed video; they run concurrently and may finish in any
        // order.
        for (int videoPos = 0; videoPos < trimmedVideoPaths.size(); videoPos++) {
            resizeVideoForUpload(videoPos);
        }
    }

    /**
     * Computes an upload size whose shorter side is 720 and whose other side keeps the aspect
     * ratio, rounded up to even, records it for the feed request, and starts a GPU composition
     * into a new cache file. The result is what uploadVideos sends, not what the overlay uses.
     */
    private void resizeVideoForUpload(final int position) {
        final String videoPath = trimmedVideoPaths.get(position);
        final String newVideoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());

        int videoWidth = videoWidths.get(position);
        int videoHeight = videoHeights.get(position);

        int maxSize = 720;
        int videoWidthNew = maxSize;
        int videoHeightNew = maxSize;

        // scale so that the shorter side becomes maxSize, keeping sides even
        if (videoWidth > videoHeight) {
            videoWidthNew = (int) (videoWidth * ((float) maxSize / videoHeight));
            if(videoWidthNew % 2 != 0)
                videoWidthNew += 1;
        } else {
            videoHeightNew = (int) ((float) videoHeight * maxSize / videoWidth);
            if(videoHeightNew % 2 != 0)
                videoHeightNew += 1;
        }

        int videoRotation = videoRotations.get(position);
        // Example: 1920x1080 with rotation 90 becomes 1280x720 and is then swapped to 720x1280.
        if(videoRotation == 90 || videoRotation == 270){
            //before applying rotation
            int temp = videoWidthNew;
            videoWidthNew = videoHeightNew;
            videoHeightNew = temp;
        }

        Log.d("magg_logging_tag", "vw, vh: " + videoWidth + ", " + videoHeight + ", new: " + videoWidthNew + ", " + videoHeightNew);

        int resizeVideoWidth = videoWidthNew;
        int resizeVideoHeight = videoHeightNew;
        Log.d("magg_logging_tag", "new video width, height: " + resizeVideoWidth + ", " + resizeVideoHeight);

        // Calls run in input order, so each size lands at the end of its list and both lists stay
        // indexed by position.
        if(position <= resizedVideoPaths.size()) {
            resizedVideoWidths.add(position, resizeVideoWidth);
            resizedVideoHeights.add(position, resizeVideoHeight);
        }else {
            resizedVideoWidths.add(resizeVideoWidth);
            resizedVideoHeights.add(resizeVideoHeight);
        }

        // make composer resize video
        gpuMp4Composer = new GPUMp4Composer(videoPath, newVideoPath)
                .size(resizeVideoWidth, resizeVideoHeight)
                .fillMode(FillMode.PRESERVE_ASPECT_CROP)
                .listener(new GPUMp4Composer.Listener() {
                    @Override
                    public void onProgress(double progress) {  }
                    @Override
                    public void onCompleted() {
                        // Only onCompleted advances the counter. A failed composition ends the
                        // job; a cancelled one leaves the count short.
                        VideoPlayerResource.putAtOrder(resizedVideoForUploadPaths, position, newVideoPath);
                        resizedVideoForUploadCount++;
                        if(videoCount == resizedVideoForUploadCount)
                            resizeVideos();
                    }
                    @Override
                    public void onCanceled() { }
                    @Override
                    public void onFailed(Exception exception) {
                        exitServiceOnError();
                    }
                })
                .start();

    }

    /*
       Step 3. Resize Videos
     */
    private void resizeVideos() {
        // Reads the same trimmed inputs as step 2, not step 2's outputs, so each layout-size copy
        // is made from the trimmed file.
        for (int videoPos = 0; videoPos < trimmedVideoPaths.size(); videoPos++) {
            resizeVideo(videoPos);
        }
    }

    /**
     * Resizes one trimmed video to the width and height of its layout slot; these copies are
     * FFmpeg's inputs and are also handed to PageOverlayBuilder.
     */
    private void resizeVideo(final int position) {
        final String videoPath = trimmedVideoPaths.get(position);
        final String newVideoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());

        int videoWidthNew = layout.content.getOverlayVideoWidth(position);
        int videoHeightNew = layout.content.getOverlayVideoHeight(position);

        int videoRotation = videoRotations.get(position);

        int resizeVideoWidth = videoWidthNew;
        int resizeVideoHeight = videoHeightNew;

        // make composer resize video
        gpuMp4Composer = new GPUMp4Composer(videoPath, newVideoPath)
                .size(resizeVideoWidth, resizeVideoHeight)
                .fillMode(FillMode.PRESERVE_ASPECT_CROP)
                .listener(new GPUMp4Composer.Listener() {
                    @Override
                    public void onProgress(double progress) {  }
                    @Override
                    public void onCompleted() {
                        // Each entry goes into its input's slot, whatever order the compositions
                        // finish in, because createOverlayVideo reads them by input index.
                        VideoPlayerResource.putAtOrder(resizedVideoPaths, position, newVideoPath);
                        resizedVideoCount++;
                        if (videoCount == resizedVideoCount)
                            createOverlayVideo();
                    }
                    @Override
                    public void onCanceled() { }
                    @Override
                    public void onFailed(Exception exception) {
                        exitServiceOnError();
                    }
                })
                .start();

    }

    /**
     * Formats a slot's x and y offsets as the x:y argument that FFmpeg's pad and overlay filters
     * take.
     */
    private String getVideoPosString(int videoPos){
        return layout.content.getOverlayVideoX(videoPos) + ":" + layout.content.getOverlayVideoY(videoPos);
    }

    /*
       Step 4. Build Overlay With New Videos
     */
    private void createOverlayVideo() {
        // Builds and runs an FFmpeg command that places every resized video on a 720x960 canvas at
        // its slot, draws the overlay image on top at 0:0, and writes the clip at a 5M video
        // bitrate to a new cache file.
        overlayVideoPath = VideoPlayerResource.getCacheVideoPath(getApplicationContext());

        ArrayList<String> commandList = new ArrayList<>();
        // Inputs 0 to videoCount - 1 are the resized videos and input videoCount is the overlay
        // image; the filter graph depends on this numbering.
        for (int videoCnt = 0; videoCnt < videoCount; videoCnt++) {
            commandList.add("-i");
            commandList.add(resizedVideoPaths.get(videoCnt));
        }

        commandList.add("-i");
        commandList.add(overlayImage);

        // Placed after the inputs, -ss and -to apply to the output, keeping only its first two
        // seconds.
        commandList.add("-ss");
        commandList.add("00:00:00");
        commandList.add("-to");
        commandList.add("00:00:02");

        // Example for two videos:
        // [0:v]pad=720:960:x0:y0[int1];[int1][1:v]overlay=x1:y1[int2];[int2][2:v]overlay=0:0[vid],
        // where input 2 is the overlay image drawn last at the top-left.
        String commandMiddle = "";
        commandMiddle += "[0:v]pad=" + "720:960:" + getVideoPosString(0);
        int videoCnt = 1;
        for (; videoCnt < videoCount; videoCnt++) {
            commandMiddle += "[int" + videoCnt + "];[int"+ videoCnt +"][" + videoCnt + ":v]overlay=";
            commandMiddle += getVideoPosString(videoCnt);
        }
        commandMiddle += "[int" + videoCnt + "];[int"+ videoCnt +"][" + videoCnt + ":v]overlay=";
        commandMiddle += "0:0";
        commandMiddle += "[vid]";

        commandList.add("-filter_complex");
        commandList.add(commandMiddle);
        commandList.add("-map");
        commandList.add("[vid]");
        // Each video input's audio is mapped with a trailing ?, so an input without audio is
        // skipped instead of failing the command; the image input gets no audio map.
        for (videoCnt = 0; videoCnt < videoCount; videoCnt++) {
            commandList.add("-map");
            commandList.add(videoCnt + ":a?");
        }

        commandList.add("-vb");
        commandList.add("5M");
        commandList.add(overlayVideoPath);

        // Arguments are joined with single spaces into one string, which ends in a trailing space.
        String commandString = "";
        for(int i = 0; i < commandList.size(); i++){
            commandString += commandList.get(i) + " ";
        }

        // Runs asynchronously; the callback decides whether the chain continues.
        FFmpeg.executeAsync(commandString, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {
                // Only return code 0 moves on; 255 and any other code are just logged and nothing
                // further runs.
                if (returnCode == 0) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    Log.d("magg_logging_tag", overlayVideoPath);

                    // copy overlay to save original video option
                    if(InfoSaver.getInstance(getApplicationContext()).getSaveOriginal())
                        startBuildingOverlay();

                    getURLs();
                } else if (returnCode == 255) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                }
            }
        });

        //  Enable Statistics Callback
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(),newStatistics.getTime()));
            }
        });

    }

    /**
     * Starts PageOverlayBuilder with the username overlay image, the layout-size videos and the
     * layout; the mode and share-type extras are fixed values.
     */
    private void startBuildingOverlay(){
        Intent buildOverlayIntent = new Intent(getApplicationContext(), PageOverlayBuilder.class);

        buildOverlayIntent.putExtra("magg creating mode", true);
        buildOverlayIntent.putExtra("magg share type", 0);
        buildOverlayIntent.putExtra("magg overlay image path tag", overlayWithUsernameImage);
        buildOverlayIntent.putExtra("magg resized videos tag", resizedVideoPaths);
        buildOverlayIntent.putExtra(LAYOUT_TAG, layout);

        startService(buildOverlayIntent);
    }

    /**
     * Deletes this job's intermediate files. A trimmed path equal to its source is skipped so an
     * untrimmed user video is kept, layout-size videos are kept when save-original is on, and the
     * username overlay image is not touched.
     */
    private void removeCacheFiles(){
        for(int videoCnt = 0; videoCnt < trimmedVideoPaths.size(); videoCnt++){
            if(!trimmedVideoPaths.get(videoCnt).equals(videoPaths.get(videoCnt)))
                VideoPlayerResource.delete(trimmedVideoPaths.get(videoCnt));
        }

        for(int videoCnt = 0; videoCnt < resizedVideoForUploadPaths.size(); videoCnt++)
            VideoPlayerResource.delete(resizedVideoForUploadPaths.get(videoCnt));

        if(!InfoSaver.getInstance(getApplicationContext()).getSaveOriginal()){
            for(int videoCnt = 0; videoCnt < resizedVideoPaths.size(); videoCnt++)
                VideoPlayerResource.delete(resizedVideoPaths.get(videoCnt));
        }

        VideoPlayerResource.delete(overlayImage);

        VideoPlayerResource.delete(overlayVideoPath);
    }

    /**
     * Requests presigned upload URLs for videoCount videos; the response's code, video_urls and
     * overlay_url fill the fields read by uploadVideos and sendFeedAPI, and the request goes on
     * the shared Volley queue.
     */
    private void getURLs(){
        HeaderStringRequest getPresignedURLsRequest = new HeaderStringRequest(
                getApplicationContext(),
                com.android.volley.Request.Method.GET,
                "https://api.example/" + PRESIGNED_URL_FEED + videoCount,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean checkStatus = jsonObject.has("status") && !jsonObject.isNull("status") &&
                                    jsonObject.getBoolean("status");
                            // uploadVideos runs only when status is true and result is present.
                            // Any other response, or an error, stops the service.
                            if(checkStatus){
                                boolean checkResult = jsonObject.has("result") && !jsonObject.isNull("result");
                                if(checkResult){
                                    JSONObject result = jsonObject.getJSONObject("result");
                                    if(result.has("code") && !result.isNull("code"))
                                        code = result.getString("code");
                                    if(result.has("video_urls") && !result.isNull("video_urls")){
                                        JSONArray jsonArray = result.getJSONArray("video_urls");
                                        // URLs are appended in response order, which uploadVideos
                                        // pairs with input positions.
                                        for(int cnt = 0; cnt < jsonArray.length(); cnt++)
                                            video_urls.add(jsonArray.getString(cnt));
                                    }
                                    if(result.has("overlay_url") && !result.isNull("overlay_url"))
                                        overlay_url = result.getString("overlay_url");
                                    uploadVideos();
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        exitServiceOnError();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        exitServiceOnError();
                    }
                });
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(getPresignedURLsRequest);
    }

    /**
     * Every failure ends here: fail broadcast, cache cleanup, then stop.
     */
    private void exitServiceOnError(){
        sendUploadFailBroadCast();
        removeCacheFiles();
        stopSelf();
    }

    /**
     * Every broadcast uses one action, and the process type extra marks it as a start, progress,
     * done or failure update.
     */
    private void sendUploadFailBroadCast(){
        Intent uploadFailUpdateIntent = new Intent("magg page video process update intent tag");
        uploadFailUpdateIntent.putExtra("magg page process type tag", "magg page upload fail tag");
        sendBroadcast(uploadFailUpdateIntent);
    }

    private void sendUploadStartBroadCast(){
        Intent uploadStartUpdateIntent = new Intent("magg page video process update intent tag");
        uploadStartUpdateIntent.putExtra("magg page process type tag", "magg page upload start tag");
        sendBroadcast(uploadStartUpdateIntent);
    }

    private void sendUploadProgressBroadCast(int progress){
        Intent uploadProgressUpdateIntent = new Intent("magg page video process update intent tag");
        uploadProgressUpdateIntent.putExtra("magg page process type tag", "magg page upload process tag");
        uploadProgressUpdateIntent.putExtra("magg page upload process tag", progress);
        sendBroadcast(uploadProgressUpdateIntent);
    }

    private void sendUploadDoneBroadCast(){
        Intent uploadProgressUpdateIntent = new Intent("magg page video process update intent tag");
        uploadProgressUpdateIntent.putExtra("magg page process type tag", "magg page upload done tag");
        uploadProgressUpdateIntent.putExtra("magg page upload done tag", true);
        sendBroadcast(uploadProgressUpdateIntent);
    }

    /**
     * Done broadcast that also carries the Page parsed from the feed response and an upload type
     * of 0.
     */
    private void sendUploadDoneBroadCast(Page page){
        Intent uploadProgressUpdateIntent = new Intent("magg page video process update intent tag");
        uploadProgressUpdateIntent.putExtra("magg page process type tag", "magg page upload done tag");
        uploadProgressUpdateIntent.putExtra("magg page upload done tag", true);
        uploadProgressUpdateIntent.putExtra("magg upload type tag", 0);
        uploadProgressUpdateIntent.putExtra("magg uploaded page tag", page);
        sendBroadcast(uploadProgressUpdateIntent);
    }

    /**
     * Sums the three tracked slots and divides by videoCount; with two videos at 50 and 100 the
     * result is 150 / 2 = 75. videoCount is nonzero here because onStartCommand stops on zero.
     */
    private int calculateProgress(){
        return (uploadProgress1 + uploadProgress2 + uploadProgress3) / videoCount;
    }

    /**
     * Sends every upload-size video and the composite with HTTP PUT to their presigned URLs, all
     * at once on OkHttp's threads. Each successful response increments uploadedVideoCount, and the
     * one that brings it to videoCount + 1 deletes the cache files and posts the feed; a failed
     * call or unsuccessful response goes to exitServiceOnError.
     */
    private void uploadVideos(){
        sendUploadStartBroadCast();

        for(int videoCnt = 0; videoCnt < videoCount; videoCnt++){
            final int position = videoCnt;
            OkHttpClient client = new OkHttpClient();
            // Video bodies are wrapped to report progress under their position; the null media
            // type sends the file with no content type of its own.
            ProgressRequestBody requestFile = new ProgressRequestBody(RequestBody.create(null, new File(resizedVideoForUploadPaths.get(videoCnt))), new ProgressRequestBody.Listener() {
                @Override
                public void onProgress(int progress) {
                    switch (position){
                        case 0:
                            uploadProgress1 = progress;
                            break;
                        case 1:
                            uploadProgress2 = progress;
                            break;
                        case 2:
                            uploadProgress3 = progress;
                            break;
                    }
                    sendUploadProgressBroadCast(calculateProgress());
                }
            });
            // video_urls is read by the same index as the file, so the server's URL order must
            // match the input order.
            Request request = new Request.Builder()
                    .url(video_urls.get(videoCnt))
                    .put(requestFile)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    exitServiceOnError();
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    if (response.isSuccessful()) {
                        uploadedVideoCount++;
                        // all videos plus the overlay video are uploaded
                        if (uploadedVideoCount == videoCount + 1) {
                            Log.d("magg_logging_tag", "Finished uploading files to AWS");
                            removeCacheFiles();

                            sendFeedAPI();
                        }
                    } else {
                        exitServiceOnError();
                    }
                }
            });
        }

        // The composite is uploaded without progress reporting, so it does not move the progress
        // broadcast.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(overlay_url)
                .put(RequestBody.create(null, new File(overlayVideoPath)))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                exitServiceOnError();
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                if (response.isSuccessful()) {
                    uploadedVideoCount++;
                    // Same completion check as the video uploads; whichever upload finishes last
                    // triggers cleanup and the feed post.
                    if (uploadedVideoCount == videoCount + 1) {
                        Log.d("magg_logging_tag", "Finished uploading files to AWS");
                        removeCacheFiles();

                        sendFeedAPI();
                    }
                } else {
                    exitServiceOnError();
                }
            }
        });
    }

    /**
     * Posts the post's metadata as JSON with code, layout_id, content, count and sizes, for one
     * video for example count 1 and sizes holding width 1282 and height 720. The service stops
     * after any response or error, and the cache files were already removed before this runs.
     */
    private void sendFeedAPI(){
        String requestBody = null;
        JSONObject jsonObject = new JSONObject();
        try{
            JSONArray jsonArray = new JSONArray();
            for(int videoCnt = 0; videoCnt < videoCount; videoCnt++){
                JSONObject object = new JSONObject();
                object.put("width", resizedVideoWidths.get(videoCnt));
                object.put("height", resizedVideoHeights.get(videoCnt));
                jsonArray.put(object);
            }
            jsonObject.put("code", code);
            jsonObject.put("layout_id", layout.id);
            jsonObject.put("content", content);
            jsonObject.put("count", videoCount);
            jsonObject.put("sizes", jsonArray);
            requestBody = jsonObject.toString();
        }catch (JSONException e){
            e.printStackTrace();
            Log.e("magg_logging_tag", "Failed creating JSON Object");
            // A JSON build failure stops the service without sending any request.
            stopSelf();
            return;
        }

        final String finalRequestBody = requestBody;
        HeaderStringRequest uploadPageStringRequest = new HeaderStringRequest(
                getApplicationContext(),
                com.android.volley.Request.Method.POST,
                "https://api.example/api/feed",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            JSONObject feedPostResult = new JSONObject(response);
                            boolean checkStatus = feedPostResult.has("status") && !feedPostResult.isNull("status");
                            // The profile-update flag is saved whenever a status field is present,
                            // even when it is false; the done broadcast needs status true and a
                            // result.
                            if(checkStatus){
                                if(feedPostResult.getBoolean("status")) {
                                    boolean checkResult = feedPostResult.has("result") && !feedPostResult.isNull("result");
                                    if (checkResult) {
                                        JSONObject result = feedPostResult.getJSONObject("result");
                                        Page page = JsonParser.getPage(result);
                                        sendUploadDoneBroadCast(page);
                                    }
                                }

                                InfoSaver.getInstance(getApplicationContext()).saveHaveToUpdateProfile();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        Log.d("magg_logging_tag", "Successfully posted feed api");
                        // stopSelf runs after every response, whether or not it parsed.
                        stopSelf();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error != null){
                            Log.e("magg_logging_tag", error.networkResponse + ", " + error.toString());
                        }
                        Log.e("magg_logging_tag", "Failed posting api");
                        stopSelf();
                    }
                }
        ) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return finalRequestBody == null ? null : finalRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(uploadPageStringRequest);
    }

    /**
     * Binding returns null, so the service is driven only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
