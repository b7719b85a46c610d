/*
 * Turns a set of user-selected photos, with optional music, into a video and publishes it as a
 * feed page, running as a started Android service. onStartCommand reads the inputs from the
 * intent. With music, it first re-encodes the track at the chosen volume (skipped at volume 1.0)
 * and then merges photos and music with FFmpeg; without music, it merges the photos alone. Each
 * successful callback starts the next step: fetch a presigned URL and page code, PUT the video
 * there with OkHttp, then POST the page metadata to the feed API. Steps share state through
 * instance fields, report progress and completion as broadcasts, and end in stopSelf, most after
 * deleting cached files.
 */
package com.callerix.magg.video;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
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
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.network.ProgressRequestBody;
import com.callerix.magg.object.Page;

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

public class PhotoPageBuilder extends Service {
    /**
     * The *_TAG strings are the intent extra keys a caller must use when starting the service;
     * onStartCommand reads each input by these keys.
     */
    public static final String MUSIC_PATH_TAG = "magg music path tag"; //music path intent tag
    public static final String MUSIC_VOLUME_TAG = "magg music volume tag"; //music volume intent tag
    public static final String PHOTO_PATHS_TAG = "magg photo paths tag"; //photo paths intent tag
    public static final String CONTENT_TAG = "magg content tag";
    public static final String LAYOUT_ID_TAG = "magg layout id tag";
    public static final String MUSIC_ID_TAG = "magg music id tag";
    public static final String LANG_TAG = "magg lang tag";

    /**
     * Prefix for analytics event names; a step number from 1 to 4 is appended as each stage
     * finishes, for example "photo_page_building_progress_2" after the photo merge.
     */
    public static final String PHOTO_PAGE_BUILDING_PROGRESS = "photo_page_building_progress_";
    public static final int TOTAL_PROCESS_COUNT = 3; // adjust music volume, photo merge, upload

    /**
     * Width of one stage on the 0–100 progress scale: stage n (from 0) maps its own 0–1 fraction
     * onto n*33.3 up to (n+1)*33.3, and the int casts truncate, so the first boundary is reported
     * as 33.
     */
    public static final float SINGLE_PROCESS_PROGRESS
            = (float) 100 / (float) TOTAL_PROCESS_COUNT; // 33.3 if total is 3

    /**
     * Appended to SERVER_URL; the response supplies the upload target and the code later sent with
     * the feed post.
     */
    public static final String GET_PRESIGNED_URL = "api/make/presigned_url?type=feed";

    private static final String SERVER_URL = "https://api.example/";
    private static final String LOGGING_TAG = "magg_logging_tag";

    private boolean hasMusic; // if user selected music
    private float musicVolume; // current music volume setting
    private String musicPath; // music audio path selected by user
    private int layoutId;
    private int musicId;
    private String content = "";
    private String lang;
    private ArrayList<String> photoPaths; // photo paths selected by user
    /**
     * Set by whichever merge method runs; read by the media scan, the upload and cleanup.
     */
    private String pageVideoPath; // page video path created with photos and music audio
    /**
     * Equals musicPath when the volume is 1.0, so cleanup then deletes the same file through both
     * fields.
     */
    private String volumeAdjustedMusicPath; // music audio path created with volume setting
    private int photoCount; // count of selected photo
    /**
     * Filled from the presigned-URL response and posted by sendFeedApi; stays null if the response
     * omitted it.
     */
    private String code;
    /**
     * Presigned target of the PUT in uploadVideo, filled from the same response as code.
     */
    private String source_url;
    /**
     * Last broadcast progress; sendUploadProgressBroadCast compares against it to drop any lower
     * value.
     */
    private int progress = 0;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With no intent there are no inputs to build from, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        photoPaths = intent.getStringArrayListExtra(PHOTO_PATHS_TAG);
        photoCount = photoPaths.size();
        musicPath = intent.getStringExtra(MUSIC_PATH_TAG);
        // Defaults to 1.0, which adjustMusicVolume treats as unchanged and skips the re-encode.
        musicVolume = intent.getFloatExtra(MUSIC_VOLUME_TAG, 1.0f);
        content = intent.getStringExtra(CONTENT_TAG);

        hasMusic = (musicPath != null);

        // -1 marks an absent id; sendFeedApi leaves the matching field out of the post in that
        // case.
        layoutId = intent.getIntExtra(LAYOUT_ID_TAG, -1);
        musicId = intent.getIntExtra(MUSIC_ID_TAG, -1);

        lang = intent.getStringExtra(LANG_TAG);

        // Either branch only starts asynchronous FFmpeg work and returns; the rest of the pipeline
        // runs from the FFmpeg callbacks.
        if (hasMusic) {
            //if music volume is not 1.0f, adjust music volume
            adjustMusicVolume();
        } else {
            FirebaseLogEvent.getInstance(getApplicationContext())
                    .sendFirebaseEvent(PHOTO_PAGE_BUILDING_PROGRESS + "1");
            mergePhotos();
        }
        // START_NOT_STICKY: the system does not recreate the service if it is killed mid-build.
        return Service.START_NOT_STICKY;
    }

    /**
     * Reads the file's duration in milliseconds through MediaMetadataRetriever, used only to scale
     * progress. Any failure, including a missing duration key that makes parseInt throw, leaves
     * the 30000 ms fallback.
     */
    private float getVideoDurationMs(String path) {
        int duration = 30000;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getApplicationContext(), Uri.fromFile(new File(path)));
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
        } catch (Exception e) {
            // fall back to the default duration
        }
        return (float) duration;
    }

    /**
     * adjust music volume by ffmpeg command
     * command 1   : ffmpeg -i [music path] -filter:a volume={music volume} [volume adjusted music path]
     * description : adjust music volume by [music volume]
     */
    private void adjustMusicVolume() {
        Log.d(LOGGING_TAG, "Music volume: " + musicVolume);

        // At full volume no re-encode is needed: the original file is used directly, the merge
        // starts at once, and the first stage is reported as done (33).
        if (musicVolume == 1.0f) {
            volumeAdjustedMusicPath = musicPath;

            mergePhotosWithMusic();
            sendUploadProgressBroadCast((int) SINGLE_PROCESS_PROGRESS);
            return;
        }

        // Denominator for this stage's progress, compared against the Statistics time in
        // milliseconds.
        final float videoDuration = getVideoDurationMs(musicPath);

        ArrayList<String> command = new ArrayList<>();
        // Output goes to a cache path that removeCacheFiles deletes later.
        volumeAdjustedMusicPath = VideoPlayerResource.getCacheMusicPath(getApplicationContext());

        command.add("-i");
        command.add(musicPath);
        command.add("-filter:a");
        command.add("volume=" + musicVolume);
        command.add(volumeAdjustedMusicPath);

        //join to command string
        String cmd = "";
        for (int i = 0; i < command.size(); i++) {
            cmd = cmd + command.get(i) + " ";
        }

        // Runs in the background. The callback starts the merge on success; on failure it deletes
        // cached files and stops the service.
        FFmpeg.executeAsync(cmd, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {
                if (returnCode == RETURN_CODE_SUCCESS) {
                    Log.i(LOGGING_TAG, "Async command execution completed successfully.");

                    FirebaseLogEvent.getInstance(getApplicationContext())
                            .sendFirebaseEvent(PHOTO_PAGE_BUILDING_PROGRESS + "1");

                    //start merging photos with volume adjusted music
                    mergePhotosWithMusic();
                    sendUploadProgressBroadCast((int) SINGLE_PROCESS_PROGRESS);
                } else if (returnCode == RETURN_CODE_CANCEL) {
                    Log.i(LOGGING_TAG, "Async command execution cancelled by user.");

                } else {
                    Log.i(LOGGING_TAG, String.format("Async command execution failed with rc=%d.", returnCode));

                    removeCacheFiles(); //remove cache

                    //stop uploading process
                    stopSelf();
                }
            }
        });

        // report ffmpeg progress
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                // Example: 15000 ms processed of a 30000 ms track gives 0.5, broadcast as
                // (int)(0.5*33.3) = 16.
                float progress = (float) newStatistics.getTime() / videoDuration;
                sendUploadProgressBroadCast((int) (progress * SINGLE_PROCESS_PROGRESS));
                Log.d(LOGGING_TAG, String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));

            }
        });
    }

    /**
     * merge photos with music audio by ffmpeg command
     * command 2   : ffmpeg -framerate 1/2 -i [photo paths]%02d.png -i [volume adjusted music path] -r 30 -pix_fmt yuv420p -shortest -vb 5M [output video path]
     * description : create output video that has selected music audio and photos. each photo
     * is shown for 2 seconds, and frame rate is 30.
     */
    private void mergePhotosWithMusic() {
        final ArrayList<String> command = new ArrayList<>();
        pageVideoPath = VideoPlayerResource.getStorageVideoPath();

        // With -framerate 1/2 each photo lasts 2 s, so 5 photos give 10000 ms of expected output.
        final float videoDuration = photoCount * 2000f; // 2 sec * 1000 ms

        // A numbered file pattern, so FFmpeg reads all the photos in sequence as one input.
        String input = getInputText(photoPaths);

        command.add("-framerate");
        command.add("1/2");
        command.add("-i");
        command.add(input);
        command.add("-i");
        command.add(volumeAdjustedMusicPath);
        command.add("-r");
        command.add("30");
        command.add("-pix_fmt");
        command.add("yuv420p");
        // -shortest ends the output with the shorter of the photo stream and the music, so a long
        // track is cut to the slideshow length.
        command.add("-shortest");
        command.add("-vb");
        command.add("5M");
        command.add(pageVideoPath);

        //join to command string
        String cmd = "";
        for (int i = 0; i < command.size(); i++) {
            cmd = cmd + command.get(i) + " ";
        }

        FFmpeg.executeAsync(cmd, new ExecuteCallback() {

            @Override
            public void apply(long executionId, int returnCode) {
                if (returnCode == RETURN_CODE_SUCCESS) {
                    Log.i(LOGGING_TAG, "Async command execution completed successfully.");
                    Log.d(LOGGING_TAG, "Created page video: " + pageVideoPath);

                    // When the user keeps originals, the finished video is passed to
                    // PhoneController.scanMedia, and cleanup will not delete it.
                    if (InfoSaver.getInstance(getApplicationContext()).getSaveOriginal()) {
                        PhoneController.scanMedia(getApplicationContext(), pageVideoPath);
                    }
                    FirebaseLogEvent.getInstance(getApplicationContext())
                            .sendFirebaseEvent(PHOTO_PAGE_BUILDING_PROGRESS + "2");
                    // Reports full progress before the presigned-URL request starts.
                    sendUploadProgressBroadCast(100);
                    getPresignedUrl();

                } else if (returnCode == RETURN_CODE_CANCEL) {
                    Log.i(LOGGING_TAG, "Async command execution cancelled by user.");
                } else {
                    Log.i(LOGGING_TAG, String.format("Async command execution failed with rc=%d.", returnCode));

                    removeCacheFiles(); //remove cache

                    //stop uploading process
                    stopSelf();
                }
            }
        });

        // report ffmpeg progress
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                // Second-stage band: 5000 of 10000 ms gives 33.3 + 0.5*33.3 = 50.
                float progress = (float) newStatistics.getTime() / videoDuration;
                sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS + (progress * SINGLE_PROCESS_PROGRESS)));
                Log.d(LOGGING_TAG, String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));

            }
        });
    }

    /**
     * create video without music audio by ffmpeg command
     * command 3   : ffmpeg -framerate 1/2 -i [photo paths]%02d.png -r 30 -pix_fmt yuv420p -vb 5M [output video path]
     * description : create output video that has photos. each photo
     * is shown for 2 seconds, and frame rate is 30.
     */
    private void mergePhotos() {
        // Same two-seconds-per-photo estimate as the music variant.
        final float videoDuration = photoCount * 2000f; // 2 sec * 1000 ms
        ArrayList<String> command = new ArrayList<>();
        pageVideoPath = VideoPlayerResource.getStorageVideoPath();

        String input = getInputText(photoPaths); // input text used on ffmpeg input

        command.add("-framerate");
        command.add("1/2");
        command.add("-i");
        command.add(input);
        command.add("-r");
        command.add("30");
        command.add("-pix_fmt");
        command.add("yuv420p");
        command.add("-vb");
        command.add("5M");
        command.add(pageVideoPath);

        //join to command string
        String cmd = "";
        for (int i = 0; i < command.size(); i++) {
            cmd = cmd + command.get(i) + " ";
        }

        // Same success, cancel and failure handling as the music merge; there is no -shortest
        // because there is no audio input.
        FFmpeg.executeAsync(cmd, new ExecuteCallback() {

            @Override
            public void apply(long executionId, int returnCode) {

                if (returnCode == RETURN_CODE_SUCCESS) {
                    Log.i(LOGGING_TAG, "Async command execution completed successfully.");
                    Log.d(LOGGING_TAG, "Created page video: " + pageVideoPath);

                    if (InfoSaver.getInstance(getApplicationContext()).getSaveOriginal()) {
                        PhoneController.scanMedia(getApplicationContext(), pageVideoPath);
                    }

                    sendUploadProgressBroadCast(100);

                    FirebaseLogEvent.getInstance(getApplicationContext())
                            .sendFirebaseEvent(PHOTO_PAGE_BUILDING_PROGRESS + "2");

                    // Done making video
                    // now get presigned url from server
                    getPresignedUrl();

                } else if (returnCode == RETURN_CODE_CANCEL) {
                    Log.i(LOGGING_TAG, "Async command execution cancelled by user.");
                } else {
                    Log.i(LOGGING_TAG, String.format("Async command execution failed with rc=%d.", returnCode));

                    removeCacheFiles(); //remove cache

                    //stop uploading process
                    stopSelf();
                }
            }
        });

        // report ffmpeg progress
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                float progress = (float) newStatistics.getTime() / videoDuration;
                sendUploadProgressBroadCast((int) (progress));
                Log.d(LOGGING_TAG, String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));

            }
        });
    }

    // get presign url for uploading video
    private void getPresignedUrl() {
        // A GET added to the shared Volley queue; Volley delivers these listeners on the main
        // thread.
        HeaderStringRequest stringRequest = new HeaderStringRequest(getApplicationContext(),
                com.android.volley.Request.Method.GET,
                SERVER_URL + GET_PRESIGNED_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);

                            // Defaults to false, so a missing or null "status" is treated as
                            // failure.
                            boolean status = false;
                            if (jObj.has("status") && !jObj.isNull("status")) {
                                status = jObj.getBoolean("status");
                            }

                            if (status) {

                                // Expected shape is
                                // {"status":true,"result":{"code":…,"source_url":…}}; a missing
                                // key inside result leaves its field unchanged.
                                if (jObj.has("result") && !jObj.isNull("result")) {
                                    JSONObject result = jObj.getJSONObject("result");

                                    if (result.has("code") && !result.isNull("code")) {
                                        code = result.getString("code");
                                    }
                                    if (result.has("source_url") && !result.isNull("source_url")) {
                                        source_url = result.getString("source_url");
                                    }

                                    // Now upload the video to the presigned url
                                    sendUploadProgressBroadCast(100);
                                    FirebaseLogEvent.getInstance(getApplicationContext())
                                            .sendFirebaseEvent(PHOTO_PAGE_BUILDING_PROGRESS + "3");
                                    uploadVideo();
                                    return;

                                }
                            }

                            // Reached when status is false or result is missing: cached files are
                            // deleted and the service stops without a done broadcast.
                            removeCacheFiles(); //remove cache

                            //stop uploading process
                            stopSelf();

                        } catch (JSONException e) {
                            // A malformed body only stops the service.
                            e.printStackTrace();

                            stopSelf();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        //stop uploading process
                        stopSelf();

                    }
                });

        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    private void uploadVideo() {
        // With a null media type, the file bytes are sent as-is and the body sets no Content-Type.
        RequestBody uploadFile = RequestBody.create(null, new File(pageVideoPath));

        RequestBody uploadBody = new ProgressRequestBody(uploadFile, new ProgressRequestBody.Listener() {
            @Override
            public void onProgress(int percentage) {
                // Third-stage band: a 50% upload maps to 66.7 + 50*33.3/100 = 83.
                sendUploadProgressBroadCast((int) (SINGLE_PROCESS_PROGRESS*2 + (float)percentage * SINGLE_PROCESS_PROGRESS / 100f));
            }
        });

        Request request = new Request.Builder()
                .url(source_url)
                .put(uploadBody)
                .build();

        // A new client per upload; enqueue runs the call on OkHttp's threads, so these callbacks
        // are not on the main thread.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, receivers get a done broadcast with a null page before
                // cleanup.
                sendUploadDoneBroadCast(null);

                removeCacheFiles(); //remove cache

                //stop uploading process
                stopSelf();
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // Only a 2xx status continues to the feed post; any other status just stops the
                // service.
                if (response.isSuccessful()) {
                    // Now make a new page with the video we just uploaded
                    FirebaseLogEvent.getInstance(getApplicationContext())
                            .sendFirebaseEvent(PHOTO_PAGE_BUILDING_PROGRESS + "4");
                    sendFeedApi();
                } else {
                    //stop uploading process
                    stopSelf();
                }
            }
        });

    }

    /**
     * Posts the page metadata as JSON to api/feed and refers to the uploaded video by the code
     * from the presigned-URL step.
     */
    private void sendFeedApi() {

        JSONObject object = new JSONObject();

        String requestBody;
        try {
            object.put("code", code);
            object.put("content", content);
            // Optional ids are sent only when the caller supplied them, that is, not -1.
            if (layoutId != -1) {
                object.put("layout_id", layoutId);
            }
            if (musicId != -1) {
                object.put("music_id", musicId);
            }
            // In org.json, putting a null value removes the key, so a null lang or code is simply
            // absent from the body.
            object.put("lang", lang);

            requestBody = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();

            stopSelf();

            return;
        }

        HeaderStringRequest postRequest = new HeaderStringRequest(getApplicationContext(),
                com.android.volley.Request.Method.POST,
                SERVER_URL + "api/feed",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(LOGGING_TAG, "Upload done!");
                        Log.d(LOGGING_TAG, response);
                        // Stays null unless status is true, result is present and it parses into a
                        // Page.
                        Page page = null;

                        try {
                            JSONObject jObj = new JSONObject(response);

                            boolean status = false;
                            if (jObj.has("status") && !jObj.isNull("status")) {
                                status = jObj.getBoolean("status");
                            }

                            if (status) {

                                if (jObj.has("result") && !jObj.isNull("result")) {

                                    JSONObject result = jObj.getJSONObject("result");
                                    page = JsonParser.getPage(result);

                                    Log.d(LOGGING_TAG, "Got page");

                                    FirebaseLogEvent.getInstance(getApplicationContext())
                                            .sendFirebaseEvent("click_upload_complete");

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            Log.d(LOGGING_TAG, "Page null");
                        }

                        // The done broadcast goes out for every response body, with a null page
                        // when the body did not describe a created page.
                        sendUploadDoneBroadCast(page);

                        // Records in InfoSaver that the profile needs updating before cleanup and
                        // stop.
                        InfoSaver.getInstance(getApplicationContext()).saveHaveToUpdateProfile();

                        removeCacheFiles(); //remove cache

                        // stop service
                        stopSelf();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        //stop uploading process
                        stopSelf();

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
                // Declares the body as JSON so it matches the bytes from getBody.
                return "application/json; charset=utf-8";
            }
        };

        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(postRequest);

    }

    /**
     * make input text with ArrayList of photo paths
     *
     * @param photoPaths ArrayList of photo paths
     * @return              input text that has path information
     */
    private String getInputText(ArrayList<String> photoPaths) {
        // Only the first path is used, so every photo must share its prefix and differ only in a
        // two-digit index.
        String photoPath = photoPaths.get(0);
        String input;

        // Drops the last six characters, a two-digit index plus ".png": "/cache/img00.png" becomes
        // "/cache/img%02d.png".
        input = photoPath.substring(0, photoPath.length() - 6) + "%02d.png";
        return input;
    }

    /**
     * remove cache files created by photo page builder
     */
    private void removeCacheFiles() {
        // Can run before every path is set: without music, musicPath is null, and after a failed
        // volume step pageVideoPath is still null. Those values are passed to
        // VideoPlayerResource.delete as they are.
        int i;

        //remove photos
        for (i = 0; i < photoPaths.size(); i++) {
            VideoPlayerResource.delete(photoPaths.get(i));
        }

        //remove music
        VideoPlayerResource.delete(musicPath);
        VideoPlayerResource.delete(volumeAdjustedMusicPath);

        // remove video only when not saving original files
        if (!InfoSaver.getInstance(getApplicationContext()).getSaveOriginal()) {
            VideoPlayerResource.delete(pageVideoPath);
        }
    }

    /**
     * binding is not supported
     *
     * @return null
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * broadcast the uploading progress
     */
    private void sendUploadProgressBroadCast(int progress) {
        // Keeps broadcast progress non-decreasing and no higher than 100, while a repeat of the
        // current value still goes out. For example, after 50, a later 40 is dropped.
        if (this.progress > progress || progress > 100) {
            return;
        }
        // Receivers match this action and read the type extra to tell progress updates apart from
        // the done message.
        Intent broadcast = new Intent("magg page video process update intent tag");
        broadcast.putExtra("magg page process type tag", "magg page upload process tag");
        broadcast.putExtra("magg page upload process tag", progress);
        sendBroadcast(broadcast);
        this.progress = progress;
    }

    /**
     * uploadedPage is null after an upload failure or a feed response that did not yield a page.
     */
    private void sendUploadDoneBroadCast(Page uploadedPage) {
        Intent broadcast = new Intent("magg page video process update intent tag");
        broadcast.putExtra("magg page process type tag", "magg page upload done tag");
        broadcast.putExtra("magg page upload done tag", true);
        broadcast.putExtra("magg upload type tag", 0);
        broadcast.putExtra("magg uploaded page tag", uploadedPage);

        sendBroadcast(broadcast);
    }

}
