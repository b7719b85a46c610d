/*
 * Builds a page video from a background image, a list of media files and an overlay image with
 * FFmpeg, optionally adds an extracted audio track, uploads the result to a presigned URL and then
 * registers it as a feed post. onStartCommand copies every input from intent extras into fields
 * that the later steps read. Each step starts the next from its async callback: mergeMedias,
 * mergeVideoAndAudio (only with audio), getPresignedUrl, uploadVideo, sendFeedApi. Progress is
 * broadcast as seven equal stages. A failure in any step goes to exitService(false), which
 * broadcasts a failure, deletes cached files and stops the service.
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
import com.callerix.magg.function.InfoSaver;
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
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomPageBuilder extends Service {
    /**
     * Intent extra keys a caller fills when starting the service; onStartCommand reads each one
     * back into the matching field.
     */
    public static final String BACKGROUND_IMAGE_PATH_TAG = "magg background image path tag";
    public static final String MEDIA_FILE_PATHS_TAG = "magg media file paths tag";
    public static final String MEDIA_RESIZING_INFOS_TAG = "magg media resizing infos tag";
    public static final String OVERLAY_IMAGE_PATH_TAG = "magg overlay image path tag";
    public static final String HAS_AUDIO_TAG = "magg has audio tag";
    public static final String EXTRACTED_AUDIO_PATH_TAG = "magg extracted audio path tag";
    public static final String CONTENT_TAG = "magg content tag";
    public static final String LAYOUT_ID_TAG = "magg layout id tag";
    public static final String MUSIC_ID_TAG = "magg music id tag";
    public static final String LANG_TAG = "magg lang tag";
    public static final String CACHED_FILE_PATHS = "magg cached file paths tag";
    public static final String TRIM_REQUIRED_TAG = "magg trim required tag";
    /**
     * Progress is split into seven equal stages of 100/7 ≈ 14.29 percent each; stage 3 is sent as
     * (int) 42.86 = 42, stage 4 as 57, stage 5 as 71 and stage 6 as 85.
     */
    public static final int PROCESS_COUNT = 7;
    public static final float SINGLE_PROCESS = 100f / PROCESS_COUNT;

    private String backgroundImagePath;
    private String overlayImagePath;
    private ArrayList<String> mediaFilePaths;
    private ArrayList<VideoResizingInfo> mediaResizingInfos;
    private boolean hasAudio = false;
    private String extractedAudioPath;
    private String content;
    private int layoutId;
    private int musicId;
    private String lang;
    private ArrayList<String> cachedFilePaths;
    /**
     * Path of the finished video, set by whichever FFmpeg step produces the last file; upload,
     * media scanning and cache removal all read it.
     */
    private String outputFilePath;
    /**
     * Filled from the presigned-URL response: source_url is the PUT target for the upload, and
     * code is sent to the feed API to identify the uploaded file.
     */
    private String source_url;
    private String code;
    /**
     * Highest percentage broadcast so far; lower values are dropped so the reported progress never
     * goes backwards.
     */
    private int progress = 0;
    /**
     * When true, the merged output is cut to its first 30 seconds.
     */
    private boolean trimRequired = false;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no job, so the service stops at once; START_NOT_STICKY asks the
        // system not to recreate it afterwards.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Log.d("magg_logging_tag", "Entered Service");
        backgroundImagePath = intent.getStringExtra(BACKGROUND_IMAGE_PATH_TAG);
        mediaFilePaths = intent.getStringArrayListExtra(MEDIA_FILE_PATHS_TAG);
        mediaResizingInfos = (ArrayList<VideoResizingInfo>) intent.getSerializableExtra(MEDIA_RESIZING_INFOS_TAG);
        overlayImagePath = intent.getStringExtra(OVERLAY_IMAGE_PATH_TAG);
        hasAudio = intent.getBooleanExtra(HAS_AUDIO_TAG, false);
        extractedAudioPath = intent.getStringExtra(EXTRACTED_AUDIO_PATH_TAG);
        content = intent.getStringExtra(CONTENT_TAG);
        // -1 marks an absent layout or music id; sendFeedApi leaves that field out of the request
        // in that case.
        layoutId = intent.getIntExtra(LAYOUT_ID_TAG, -1);
        musicId = intent.getIntExtra(MUSIC_ID_TAG, -1);
        lang = intent.getStringExtra(LANG_TAG);
        cachedFilePaths = intent.getStringArrayListExtra(CACHED_FILE_PATHS);
        trimRequired = intent.getBooleanExtra(TRIM_REQUIRED_TAG, false);
        // mergeMedias only queues async work, so this returns right away; the rest of the pipeline
        // runs from FFmpeg and network callbacks.
        mergeMedias();
        return START_NOT_STICKY;
    }

    /**
     * True as soon as one media path is recognised as a video; false for an empty list or a list
     * of still images only.
     */
    private boolean hasVideo() {
        for (int i = 0; i < mediaFilePaths.size(); i++) {
            if (VideoPlayerResource.isVideoFile(mediaFilePaths.get(i)))
                return true;
        }
        return false;
    }

    private void mergeMedias() {
        // Stage 3 of 7, about 42 percent.
        sendUploadProgressBroadCast((int) (SINGLE_PROCESS * 3));
        final String output;
        // With audio this result is an intermediate file in the cache that mergeVideoAndAudio
        // reads; without audio it is already the final video in storage.
        if (hasAudio) {
            output = VideoPlayerResource.getCacheVideoPath(getApplicationContext());
        } else {
            output = VideoPlayerResource.getStorageVideoPath();
        }

        ArrayList<String> ffmpegCommandList = new ArrayList<>();
        // Pads the background to the page size, overlays each media at its position,
        // then puts the overlay image on top of everything.
        if (!hasVideo()) {
            // With only still images there is no source frame rate, so the input that follows is
            // read at one frame every two seconds.
            ffmpegCommandList.add("-framerate");
            ffmpegCommandList.add("1/2");
        }
        ffmpegCommandList.add("-i");
        // Input order fixes the stream indexes the filter uses: 0 is the background, 1 to n are
        // the media in list order, and n+1 is the overlay image.
        ffmpegCommandList.add(StringConverter.wrapFilePath(backgroundImagePath));
        for (int i = 0; i < mediaFilePaths.size(); i++) {
            ffmpegCommandList.add("-i");
            ffmpegCommandList.add(StringConverter.wrapFilePath(mediaFilePaths.get(i)));
        }
        ffmpegCommandList.add("-i");
        ffmpegCommandList.add(StringConverter.wrapFilePath(overlayImagePath));
        // Placed after all inputs, -ss and -t act as output options and limit the encoded result
        // to its first 30 seconds.
        if (trimRequired) {
            ffmpegCommandList.add("-ss");
            ffmpegCommandList.add("00:00:00");
            ffmpegCommandList.add("-t");
            ffmpegCommandList.add("00:00:30");
        }
        String filterCommand = "";
        // Pads the background stream to a 720x960 canvas, on which every later overlay is
        // positioned.
        filterCommand += "[0:v]pad=";
        filterCommand += "720:960";
        int i = 1;
        // Chains one overlay per media file. With two media the filter becomes
        // [0:v]pad=720:960[int1];[int1][1:v]overlay=x1:y1[int2];[int2][2:v]overlay=x2:y2[int3],
        // and i ends at 3, the overlay image's input index.
        for (i = 1; i < mediaFilePaths.size() + 1; i++) {
            Log.d("magg_logging_tag", "MEDIA: " + i);
            filterCommand += "[int" + i + "];[int" + i + "][" + i + ":v]overlay=";
            filterCommand += getVideoPositionString(i - 1);
        }
        // The overlay image is laid over the whole canvas at 0:0, and the result is labelled
        // [vid], the only stream mapped to the output.
        filterCommand += "[int" + i + "];" + "[int" + i + "][" + i + ":v]overlay=0:0[vid]";
        ffmpegCommandList.add("-filter_complex");
        ffmpegCommandList.add(filterCommand);
        ffmpegCommandList.add("-map");
        ffmpegCommandList.add("[vid]");
        // Still-image output gets a steady 30 fps and the yuv420p pixel format that most players
        // expect.
        if(!hasVideo()){
            ffmpegCommandList.add("-r");
            ffmpegCommandList.add("30");
            ffmpegCommandList.add("-pix_fmt");
            ffmpegCommandList.add("yuv420p");
        }
        ffmpegCommandList.add("-vb");
        ffmpegCommandList.add("5M");
        ffmpegCommandList.add(StringConverter.wrapFilePath(output));
        // The variable is reused to hold the whole command, with every argument joined by a single
        // space and one trailing space.
        filterCommand = "";
        for (i = 0; i < ffmpegCommandList.size(); i++) {
            filterCommand += ffmpegCommandList.get(i) + " ";
        }
        Log.d("magg_logging_tag", "ffmpeg: " + filterCommand);

        final String mergedPath = output;
        // On success, audio is muxed next or the upload starts directly. A cancel only logs and
        // does not stop the service or send a failure. Any other return code ends the service with
        // a failure broadcast.
        FFmpeg.executeAsync(filterCommand, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    if (hasAudio) {
                        mergeVideoAndAudio(mergedPath);
                    } else {
                        outputFilePath = mergedPath;
                        getPresignedUrl();
                    }
                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                    exitService(false);
                }
            }
        });
        // Registers a global statistics listener that only logs frame number and time while the
        // command runs.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                Log.d("magg_logging_tag", String.format("frame: %d, time: %d",
                        newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
            }
        });
    }

    private void mergeVideoAndAudio(String videoPath) {
        // Stage 4 of 7, about 57 percent.
        sendUploadProgressBroadCast((int) (SINGLE_PROCESS * 4));
        // The muxed file goes to storage and becomes the final video.
        final String videoAudioPath = VideoPlayerResource.getStorageVideoPath();

        ArrayList<String> ffmpegCommandList = new ArrayList<>();
        // ffmpeg -i video.mp4 -i audio.mp3 -map v:0 -map a:0 -shortest output.mp4
        ffmpegCommandList.add("-i");
        ffmpegCommandList.add(StringConverter.wrapFilePath(videoPath));
        ffmpegCommandList.add("-i");
        ffmpegCommandList.add(StringConverter.wrapFilePath(extractedAudioPath));
        // The video stream is copied without re-encoding. The output takes the first video stream
        // of input 0 and the first audio stream of input 1.
        ffmpegCommandList.add("-c:v");
        ffmpegCommandList.add("copy");
        ffmpegCommandList.add("-map");
        ffmpegCommandList.add("0:v:0");
        ffmpegCommandList.add("-map");
        ffmpegCommandList.add("1:a:0");
        // The output ends with the shorter stream; a 20 second video with 60 seconds of audio
        // gives a 20 second file.
        ffmpegCommandList.add("-shortest");
        ffmpegCommandList.add("-vb");
        ffmpegCommandList.add("5M");
        ffmpegCommandList.add(videoAudioPath);

        String filterCommand = "";
        for (int i = 0; i < ffmpegCommandList.size(); i++) {
            filterCommand += ffmpegCommandList.get(i) + " ";
        }
        FFmpeg.executeAsync(filterCommand, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                    outputFilePath = videoAudioPath;
                    getPresignedUrl();
                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                    exitService(false);
                }
            }
        });
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                Log.d("magg_logging_tag", String.format("frame: %d, time: %d",
                        newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
            }
        });
    }

    /**
     * Returns the overlay position "pageX:pageY" for the media at zero-based index i, so pageX 40
     * and pageY 120 give "40:120". mediaResizingInfos must hold one entry per media file, in the
     * same order as mediaFilePaths.
     */
    private String getVideoPositionString(int i) {
        return mediaResizingInfos.get(i).pageX + ":" + mediaResizingInfos.get(i).pageY;
    }

    private void getPresignedUrl() {
        // Stage 5 of 7, about 71 percent. The GET goes through the app's shared Volley queue with
        // the header-adding request class.
        sendUploadProgressBroadCast((int) (SINGLE_PROCESS * 5));
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(getApplicationContext(),
                com.android.volley.Request.Method.GET,
                "https://api.example/api/make/presigned_url?type=feed",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            boolean status = false;
                            // A missing or null status counts as false. Only status true with a
                            // non-null result moves on to the upload; anything else, including
                            // unparsable JSON, fails the job.
                            if (object.has("status") && !object.isNull("status")) {
                                status = object.getBoolean("status");
                            }
                            if (status && object.has("result") && !object.isNull("result")) {
                                JSONObject result = object.getJSONObject("result");
                                if (result.has("code") && !result.isNull("code")) {
                                    code = result.getString("code");
                                }
                                if (result.has("source_url") && !result.isNull("source_url")) {
                                    source_url = result.getString("source_url");
                                }
                                uploadVideo();
                            } else {
                                exitService(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            exitService(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                exitService(false);
            }
        }));
    }

    private void uploadVideo() {
        // Stage 6 of 7, about 85 percent.
        sendUploadProgressBroadCast((int) (SINGLE_PROCESS * 6));
        // The raw file bytes are sent with no media type, as the body of a PUT to the presigned
        // URL.
        RequestBody requestBody = RequestBody.create(null, new File(outputFilePath));
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, new ProgressRequestBody.Listener() {
            @Override
            public void onProgress(int percentage) {
                // Maps upload percentage into the sixth stage: at 50 percent, 85.71 + 50 * 14.29 /
                // 100 = 92.86, which is broadcast as 92.
                sendUploadProgressBroadCast((int) (SINGLE_PROCESS * 6 + percentage * SINGLE_PROCESS / 100));
            }
        });
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(source_url)
                .put(progressRequestBody)
                .build();
        // OkHttp runs this call and its callbacks off the main thread. Only a 2xx response moves
        // on to the feed request.
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        exitService(false);
                    }

                    @Override
                    public void onResponse(Call call, okhttp3.Response response) throws IOException {
                        if (response.isSuccessful()) {
                            sendFeedApi();
                        } else {
                            exitService(false);
                        }
                    }
                });
    }

    private void sendFeedApi() {
        // Stage 7 of 7, which completes the progress.
        sendUploadProgressBroadCast((int) (SINGLE_PROCESS * 7));
        // The body carries the upload code, the text content and the language, plus layout_id and
        // music_id only when they are not -1.
        JSONObject object = new JSONObject();
        final String requestBody;
        try {
            object.put("code", code);
            object.put("content", content);
            if (layoutId != -1) {
                object.put("layout_id", layoutId);
            }
            if (musicId != -1) {
                object.put("music_id", musicId);
            }
            object.put("lang", lang);
            requestBody = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            exitService(false);
            return;
        }
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new HeaderStringRequest(getApplicationContext(),
                com.android.volley.Request.Method.POST,
                "https://api.example/api/feed",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("magg_logging_tag", "Upload done!");
                        Log.d("magg_logging_tag", response);
                        Page page = null;
                        try {
                            JSONObject object = new JSONObject(response);
                            boolean status = false;
                            if (object.has("status") && !object.isNull("status")) {
                                status = object.getBoolean("status");
                            }
                            if (status && object.has("result") && !object.isNull("result")) {
                                JSONObject result = object.getJSONObject("result");
                                page = JsonParser.getPage(result);
                                Log.d("magg_logging_tag", "Got page");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("magg_logging_tag", "Page null");
                        }
                        // Once the server has answered, the upload counts as done. If status is
                        // not true or parsing fails, the done broadcast still goes out, with a
                        // null page.
                        sendUploadDoneBroadCast(page);
                        InfoSaver.getInstance(getApplicationContext()).saveHaveToUpdateProfile();
                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_upload_complete_custom");
                        // Takes the success exit, which may first add the output file to the media
                        // library.
                        exitService(outputFilePath);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        exitService(false);
                    }
                }
        ) {
            // Overrides Volley's form encoding so the prepared JSON string is sent as UTF-8 bytes
            // with a JSON content type.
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

    private void sendUploadProgressBroadCast(int process) {
        // Ignores values below the last one sent and values above 100. The first call, at 42,
        // passes because progress starts at 0.
        if(progress > process || process > 100)
            return;
        Intent messageIntent = new Intent("magg page video process update intent tag");
        messageIntent.putExtra("magg page process type tag", "magg page upload process tag");
        messageIntent.putExtra("magg page upload process tag", process);
        sendBroadcast(messageIntent);
        progress = process;
    }

    /**
     * Reports completion to listeners, with upload type 0 and the parsed page, which may be null.
     */
    private void sendUploadDoneBroadCast(Page page) {
        Intent messageIntent = new Intent("magg page video process update intent tag");
        messageIntent.putExtra("magg page process type tag", "magg page upload done tag");
        messageIntent.putExtra("magg page upload done tag", true);
        messageIntent.putExtra("magg upload type tag", 0);
        messageIntent.putExtra("magg uploaded page tag", page);
        sendBroadcast(messageIntent);
    }

    private void sendUploadFailBroadCast() {
        Intent messageIntent = new Intent("magg page video process update intent tag");
        messageIntent.putExtra("magg page process type tag", "magg page upload fail tag");
        sendBroadcast(messageIntent);
    }

    /**
     * If the user keeps originals, the file is scanned into the media library before the success
     * exit.
     */
    private void exitService(String filePath) {
        if (InfoSaver.getInstance(getApplicationContext()).getSaveOriginal())
            PhoneController.scanMedia(getApplicationContext(), filePath);
        exitService(true);
    }

    /**
     * false marks a failure and sends the fail broadcast. On success the done broadcast has
     * already gone out, so none is sent here.
     */
    private void exitService(boolean sendBroadcast) {
        if (!sendBroadcast)
            sendUploadFailBroadCast();
        removeCacheFiles();

        stopSelf();
    }

    /**
     * Deletes every cached input path. The final output is also deleted unless the keep-originals
     * setting is on.
     */
    private void removeCacheFiles() {
        for (int i = 0; i < cachedFilePaths.size(); i++) {
            VideoPlayerResource.delete(cachedFilePaths.get(i));
        }
        if (!InfoSaver.getInstance(getApplicationContext()).getSaveOriginal())
            VideoPlayerResource.delete(outputFilePath);
    }
}
