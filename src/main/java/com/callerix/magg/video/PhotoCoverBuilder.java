/*
 * Turns a numbered sequence of PNG photos into a video with FFmpeg, then uploads it and registers
 * it as a magazine on the server. Each stage starts only from the success callback of the one
 * before: mergePhotos, then getPresignedUrl, then uploadVideo, then sendMagazineApi. Fields read
 * from the start intent are shared by every stage, while code and source_url are filled in by the
 * presigned-URL response and read by the later two stages. Failures in the FFmpeg run and the
 * network steps go through exitServiceOnError, which broadcasts a fail intent, deletes temporary
 * files and stops the service. Progress reaches listeners as broadcasts that never report a lower
 * value than the last one sent.
 */
package com.callerix.magg.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.callerix.magg.R;
import com.callerix.magg.activity.SplashActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.network.ProgressRequestBody;
import com.callerix.magg.object.Magazine;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoCoverBuilder extends Service {


    /**
     * Intent extra keys read in onStartCommand; a caller must supply at least the photo path list
     * and the pages list, because both are used without a null check.
     */
    public static final String PHOTO_PATHS_TAG = "magg photo paths tag";
    public static final String CONTENT_TAG = "magg content tag";
    public static final String LAYOUT_ID_TAG = "magg layout id tag";
    public static final String LANG_TAG = "magg lang tag";
    public static final String PAGES_TAG = "magg pages tag";

    /**
     * Prefix for Firebase event names: a stage number ("1", "2", "3") or an error suffix is
     * appended to it.
     */
    public static final String PHOTO_COVER_BUILDING_PROGRESS = "photo_cover_building_progress_";

    /**
     * Three stages share the 0–100 progress range, so SINGLE_PROCESS_PROGRESS is 100/3 ≈ 33.33;
     * uploadVideo uses it to place upload progress in the last third.
     */
    public static final int TOTAL_PROCESS_COUNT = 3;
    public static final float SINGLE_PROCESS_PROGRESS = (float) 100/TOTAL_PROCESS_COUNT;

    public static final String GET_PRESIGNED_URL = "api/make/presigned_url?type=magazine";

    private String lang;
    private String content = "";
    /**
     * Stays -1 when the extra is missing, and sendMagazineApi then leaves layout_id out of the
     * request.
     */
    private int layoutId;
    private int photoCount;
    private ArrayList<String> photoPaths;
    private ArrayList<Page> pages;
    private String code;
    private String source_url;
    private String volumeAdjustedMusicPath;
    private String pageVideoPath;

    /**
     * Last progress value broadcast; sendUploadProgressBroadCast uses it to drop any value lower
     * than this.
     */
    private int progress = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A null intent gives no work to do, so the service stops at once; START_NOT_STICKY keeps
        // the system from restarting it without an intent.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        photoPaths = intent.getStringArrayListExtra(PHOTO_PATHS_TAG);
        // photoPaths must be non-empty, since getInputText reads its first element to build the
        // FFmpeg input pattern.
        photoCount = photoPaths.size();
        content = intent.getStringExtra(CONTENT_TAG);
        layoutId = intent.getIntExtra(LAYOUT_ID_TAG, -1);
        lang = intent.getStringExtra(LANG_TAG);
        pages = (ArrayList<Page>) intent.getSerializableExtra(PAGES_TAG);

        // Returns right after starting the work, because FFmpeg runs asynchronously and every
        // later stage is chained from callbacks.
        mergePhotos();

        return START_NOT_STICKY;
    }

    private void mergePhotos() {
        // Expected output length in milliseconds, at two seconds per photo to match the 1/2 input
        // frame rate; for example, 5 photos give 10000 ms.
        final float videoDuration = (float) (photoCount * 2000);
        ArrayList<String> order = new ArrayList<>();
        pageVideoPath = VideoPlayerResource.getStorageVideoPath();
        String inputText = getInputText(photoPaths);
        // An input frame rate of 1/2 shows each image for two seconds, and -r 30 repeats frames to
        // a 30 fps output; yuv420p and a 5M video bitrate set the encoding.
        order.add("-framerate");
        order.add("1/2");
        order.add("-i");
        // A printf-style pattern, so FFmpeg reads the images in numeric order from one path
        // template instead of from separate inputs.
        order.add(inputText);
        order.add("-r");
        order.add("30");
        order.add("-pix_fmt");
        order.add("yuv420p");
        order.add("-vb");
        order.add("5M");
        order.add(pageVideoPath);

        // Arguments are joined with single spaces into one command string, which executeAsync
        // splits again.
        String orders = "";
        for (int i = 0; i < order.size(); i++) {
            orders += order.get(i) + " ";
        }

        FFmpeg.executeAsync(orders, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");

                    //갤러리 새로고침 및 완료 코드
                    if (InfoSaver.getInstance(getApplicationContext()).getSaveOriginal()) {
                        PhoneController.scanMedia(getApplicationContext(), pageVideoPath);
                    }

                        // Marks the merge stage complete at 100 before the presigned-URL request
                        // starts.
                        sendUploadProgressBroadCast(100);
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(PHOTO_COVER_BUILDING_PROGRESS + 1);

                        getPresignedUrl();

                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                } else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(PHOTO_COVER_BUILDING_PROGRESS + "merge_photos_error");
                    exitServiceOnError();
                }
            }
        });


        // Registered after the command starts, and applies globally to FFmpeg statistics. The
        // encoded time is divided by the expected duration; for example, 4000 / 10000 gives 0.4,
        // which the int cast truncates to 0.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                float temp = newStatistics.getTime() / videoDuration;
                sendUploadProgressBroadCast((int) temp);

                Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
            }
        });
    }


    /**
     * Fetches the upload target with a Volley GET. Success needs "status" to be true and a
     * "result" object to be present; "code" and "source_url" are each copied only when present and
     * not null.
     */
    private void getPresignedUrl() {
        RequestQueue requestQueue = MaggSingleton.getInstance(getApplicationContext()).getRequestQueue();

        HeaderStringRequest getPresignedUrl = new HeaderStringRequest(getApplicationContext(),
                com.android.volley.Request.Method.GET,
                "https://server.example/" + GET_PRESIGNED_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            boolean isSuccess = false;

                            // A missing or null status leaves isSuccess false, which counts as
                            // failure.
                            if (jsonObject.has("status") && !jsonObject.isNull("status")) {
                                isSuccess = jsonObject.getBoolean("status");
                            }

                            if (isSuccess) {

                                if (jsonObject.has("result") && !jsonObject.isNull("result")) {
                                    JSONObject result = jsonObject.getJSONObject("result");

                                    if (result.has("code") && !result.isNull("code")) {
                                        code = result.getString("code");
                                    }

                                    if (result.has("source_url") && !result.isNull("source_url")) {
                                        source_url = result.getString("source_url");
                                    }

                                    sendUploadProgressBroadCast(100);
                                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(PHOTO_COVER_BUILDING_PROGRESS + "2");


                                    uploadVideo();
                                    return;
                                }
                            }
                            // Reached when status is false or result is absent; both are treated
                            // the same as a parse error.
                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(PHOTO_COVER_BUILDING_PROGRESS + "get_presigned_url_error");
                            exitServiceOnError();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(PHOTO_COVER_BUILDING_PROGRESS + "get_presigned_url_error");
                            exitServiceOnError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(PHOTO_COVER_BUILDING_PROGRESS + "get_presigned_url_error");

                        exitServiceOnError();

                    }
                });

        requestQueue.add(getPresignedUrl);
    }


    /**
     * PUTs the raw video bytes to source_url with no media type. ProgressRequestBody reports
     * 0–100, which is mapped into the last third: 50 becomes 50 × 33.33 / 100 + 66.67 ≈ 83.33,
     * then 83.
     */
    private void uploadVideo() {
        File file = new File(pageVideoPath);

        ProgressRequestBody progressRequestBody = new ProgressRequestBody(RequestBody.create(null, file), new ProgressRequestBody.Listener() {
            @Override
            public void onProgress(int progress) {
                sendUploadProgressBroadCast((int)(progress * SINGLE_PROCESS_PROGRESS / 100.0f + (2 * SINGLE_PROCESS_PROGRESS)));
            }
        });

        OkHttpClient okHttpClient = new OkHttpClient();

        Request request = new Request.Builder()
                .url(source_url)
                .put(progressRequestBody)
                .build();

        // OkHttp runs these callbacks on its own background thread, so sendMagazineApi and the
        // failure path start from there.
        okHttpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(PHOTO_COVER_BUILDING_PROGRESS + "upload_video_error");

                        exitServiceOnError();

                    }

                    @Override
                    public void onResponse(Call call, okhttp3.Response response) throws IOException {
                        // Only a 2xx response moves on to the magazine API; any other status is
                        // handled like a network failure.
                        if (response.isSuccessful()) {
                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(PHOTO_COVER_BUILDING_PROGRESS + "3");

                            sendMagazineApi();

                        } else {

                            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(PHOTO_COVER_BUILDING_PROGRESS + "upload_video_error");

                            exitServiceOnError();

                        }
                    }
                });
    }

    /**
     * Builds a JSON body with the upload code, the page ids as feed_ids in list order, content,
     * layout_id (only when set) and lang, then POSTs it. content_str is final so the anonymous
     * request subclass can read it in getBody.
     */
    private void sendMagazineApi() {
        JSONObject jsonObject = new JSONObject();
        final String content_str;
        try {
            JSONArray feed_ids = new JSONArray();

            for (int i = 0; i < pages.size(); i++) {
                feed_ids.put(pages.get(i).id);
            }

            jsonObject.put("code", code);
            jsonObject.put("feed_ids", feed_ids);
            jsonObject.put("content", content);
            if (layoutId != -1) {
                jsonObject.put("layout_id", layoutId);
            }
            jsonObject.put("lang", lang);

            content_str = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();

            // A failure while building the body only stops the service; it sends no fail broadcast
            // and does no file cleanup.
            stopSelf();
            return;
        }

        RequestQueue requestQueue = MaggSingleton.getInstance(getApplicationContext()).getRequestQueue();
        HeaderStringRequest magazineRequest = new HeaderStringRequest(getApplicationContext(), com.android.volley.Request.Method.POST, "https://server.example/api/magazine",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("magg_logging_tag", "Upload done!");
                        Log.d("magg_logging_tag", response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            boolean isSuccess = false;

                                if (jsonObject.has("status") && !jsonObject.isNull("status")) {
                                    isSuccess = jsonObject.getBoolean("status");
                                }

                            // Success needs both a true status and a non-null data object;
                            // anything else goes to the shared failure path.
                            if (jsonObject.has("data") && !jsonObject.isNull("data") && isSuccess) {
                                JSONObject data = jsonObject.getJSONObject("data");

                                Magazine tempMagazine = JsonParser.getMagazine(data);

                                // The parsed magazine goes out in the done broadcast before the
                                // notification and the analytics event.
                                sendUploadDoneBroadCast(tempMagazine);
                                sendNotification();
                                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_magazine_upload_complete");
                            } else {
                                exitServiceOnError();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            exitServiceOnError();
                            return;
                        }

                        // Runs only on success, because every failure branch above returns first.
                        InfoSaver.getInstance(getApplicationContext()).saveHaveToUpdateProfile();

                        removeCacheFiles();
                        stopSelf();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(PHOTO_COVER_BUILDING_PROGRESS + "send_api_error");

                        exitServiceOnError();

                    }
                }) {
            // Overrides the content type and body so Volley sends the prepared JSON string instead
            // of form parameters.
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body is encoded as UTF-8; if that encoding throws, the superclass body
                    // is used instead.
                    return content_str == null ? null : content_str.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }
        };

        requestQueue.add(magazineRequest);
    }

    /**
     * Shared failure path: listeners are told first, then temporary files are deleted, then the
     * service stops.
     */
    private void exitServiceOnError() {
        sendUploadFailBroadCast();
        removeCacheFiles();
        stopSelf();
    }

    /**
     * Drops the last six characters of the first path and appends "%02d.png"; for example,
     * ".../img_00.png" becomes ".../img_%02d.png". The name must therefore end in two digits plus
     * ".png", and the other photos must follow the same numbering.
     */
    private String getInputText(ArrayList<String> photoPaths) {
        String inputFilePath = photoPaths.get(0);
        return inputFilePath.substring(0, inputFilePath.length() - 6) + "%02d.png";
    }

    private void sendNotification() {
        // Only notifies when the app's activity is not visible; otherwise the done broadcast is
        // left to update the screen.
        if (!MaGg.isActivityVisible()) {
            Intent gotoSplashIntent = new Intent(this, SplashActivity.class);
            gotoSplashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its
            // extras on each call.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, gotoSplashIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_magg_notification_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.upload_complete))
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.upload_complete)))
                    .setChannelId("MaGg default notification")
                    .setContentIntent(contentIntent);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // From Android O on, a notification needs a channel, so one is created with the same
            // id the builder uses; if the manager is unavailable there, nothing is shown.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (mNotificationManager == null) {
                    return;
                }
                NotificationChannel notificationChannel = new NotificationChannel("MaGg default notification", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(getResources().getColor(R.color.colorAccent));
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            Notification notification = mBuilder.build();

            if (mNotificationManager != null) {
                // The fixed id 11 means a newer completion notification replaces an older one.
                mNotificationManager.notify(11, notification);
            }
        }
    }

    /**
     * Deletes every source photo and the music path, and deletes the merged video only when
     * originals are not kept, because the kept video was added to the media store.
     */
    private void removeCacheFiles() {
        for (int i = 0; i < photoPaths.size(); i++) {
            VideoPlayerResource.delete(photoPaths.get(i));
        }

        VideoPlayerResource.delete(volumeAdjustedMusicPath);

        if (!InfoSaver.getInstance(PhotoCoverBuilder.this.getApplicationContext()).getSaveOriginal()) {
            VideoPlayerResource.delete(pageVideoPath);
        }
    }

    private void sendUploadProgressBroadCast(int progress) {
        // Sends only values from the last sent one up to 100; for example, once the merge stage
        // has sent 100, upload progress of 83 is dropped, and a repeated 100 still goes out.
        if (this.progress <= progress && progress <= 100) {
            Intent intent = new Intent("magg page video process update intent tag");
            intent.putExtra("magg page process type tag", "magg page upload process tag");
            intent.putExtra("magg page upload process tag", progress);
            sendBroadcast(intent);

            this.progress = progress;
        }
    }

    /**
     * Besides the done flag, the broadcast carries upload type 1 and the parsed magazine under the
     * same action as the progress updates.
     */
    private void sendUploadDoneBroadCast(Magazine uploadedMagazine) {
        Intent intent = new Intent("magg page video process update intent tag");
        intent.putExtra("magg page process type tag", "magg page upload done tag");
        intent.putExtra("magg page upload done tag", true);
        intent.putExtra("magg upload type tag", 1);
        intent.putExtra("magg uploaded oldMagazine tag", uploadedMagazine);
        sendBroadcast(intent);
    }

    /**
     * Carries only the process type, so listeners learn that a stage failed but not which one.
     */
    private void sendUploadFailBroadCast() {
        Intent intent = new Intent("magg page video process update intent tag");
        intent.putExtra("magg page process type tag", "magg page upload fail tag");
        sendBroadcast(intent);
    }
}
