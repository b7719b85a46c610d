/*
 * Shows one feed page as a pager item: it plays the page's looping video on a TextureView,
 * overlays user info with like, comment, share, subscribe and copy-layout controls, and sends
 * those actions to the server. The parent NewFeedFragment decides which position is current and
 * whether sound is on. Playback starts only when haveToPlayCondition passes, and that is checked
 * at three points: when the surface appears, when the fragment resumes, and again once MediaPlayer
 * finishes preparing. Likes and subscriptions are sent by Volley POST or OkHttp DELETE, and the
 * page, user and icon state change only after the server reports a true "status". A spring pair
 * and a set of Handlers drive the like pulses, the sound icon and a 10 ms progress-bar loop.
 */
package com.callerix.magg.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.callerix.magg.R;
import com.callerix.magg.activity.CameraActivity;
import com.callerix.magg.activity.CustomLayoutSelectActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.PermissionActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;
import com.callerix.magg.view.GestureListener;
import com.callerix.magg.view.GestureRelativeLayout;
import com.callerix.magg.view.OnDoubleTapListener;
import com.callerix.magg.view.OnSingleTapListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through newInstance, which stores the page and pager position in the arguments
 * bundle. onCreate reads them back, so both survive fragment re-creation.
 */
public class FeedPageFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    public static final String PAGE_TAG = "magg page tag";
    public static final String POSITION_TAG = "magg position tag";
    /**
     * Relative path of the single-page endpoint. updatePage appends the page id directly after
     * "feed_id=".
     */
    public static final String FEED_SINGLE_URL = "api/feed/specific?feed_id=";

    private View view;
    private RelativeLayout feedLoadingProgressLayout;
    private GestureRelativeLayout feedTextureParent;
    private TextureView feedTexture;
    private ImageView feedThumbnail, feedOverlayImage, feedCommentImage, feedShareImage;
    private TextView feedOverlayUsername, feedSubscribeBtn, feedUserAboutBtn, feedUsername;
    private LinearLayout feedTextLayout, feedCopyLayoutBtn, feedCommentBtn;
    private RelativeLayout feedOverlay, feedScrapThumbnailLayout, feedSoundOnOffLayout;
    private RelativeLayout feedProfileImageBtn, feedShareBtn;
    private RelativeLayout feedMoreBtn;
    private CircleImageView feedProfileImage;
    private ProgressBar feedLoadingProgress;
    private ProgressBar feedVideoProgress;
    private LinearLayout feedUserBtn, feedLikeBtn;
    private ImageView feedLikeImage, feedScrapThumbnail, feedSoundOnOffBtn, feedCenterLikeImage;

    /**
     * handler times the like-button pulse, positionHandler runs the progress loop,
     * soundIconHandler hides the sound icon and centerHandler ends the double-tap heart. All are
     * created on the main thread, so their runnables run there too.
     */
    private Handler handler, positionHandler, soundIconHandler, centerHandler;
    private Animation fadeOut, soundIconFadeOut;
    /**
     * True only between MediaPlayer's onPrepared and the next releaseVideo. updateSound and
     * PositionRunnable check it before touching the player.
     */
    private boolean prepared = false;
    /**
     * Set in onResume and cleared in onPause and onDestroy. haveToPlayCondition refuses playback
     * while it is false, so a prepare that finishes after the fragment was paused leaves the video
     * paused.
     */
    private boolean fragmentResumed = false;
    /**
     * The currently pending hide task, kept so that a new sound toggle can cancel it and restart
     * the 2000 ms countdown.
     */
    private HideSoundIcon soundIconRunnable;
    private int position;
    private Page page;
    /**
     * Wraps the TextureView's SurfaceTexture. It exists only between onSurfaceTextureAvailable and
     * onSurfaceTextureDestroyed, and playVideo hands it to each new MediaPlayer.
     */
    private Surface surface;
    /**
     * Duration in milliseconds, read in onPrepared. It stays 0 until then, and PositionRunnable
     * uses that 0 to skip the division.
     */
    private int videoDuration = 0;
    /**
     * Last measured size of feedTextureParent, so the global-layout listener recomputes child
     * sizes only when the size actually changes.
     */
    private int parentWidth = 0, parentHeight = 0;
    private int screenWidth;
    private Spring spring;
    private Spring centerSpring;
    /**
     * Each spring gets its own Rebound system and listener. The like button and the centre heart
     * can then animate at the same time without sharing values.
     */
    BaseSpringSystem springSystem = SpringSystem.create();
    LikeSpringListener springListener = new LikeSpringListener();
    BaseSpringSystem centerSpringSystem = SpringSystem.create();
    CenterLikeSpringListener centerSpringListener = new CenterLikeSpringListener();
    /**
     * At most one player exists at a time. playVideo releases the old one before creating a new
     * one, and releaseVideo nulls the reference.
     */
    private MediaPlayer player;
    /**
     * Guard that stops a second double tap from restarting the centre heart while one is still
     * showing.
     */
    private boolean showingCenterLikeAnimation = false;
    private float scrapBtnFirstPos = -1.0f;
    /**
     * Filled by checkCameraPermissions and passed to PermissionActivity by goCameraActivity.
     */
    private ArrayList<String> deniedPermissions = new ArrayList<>();

    /**
     * Factory that puts the page (Serializable) and its position in the parent's pager into the
     * arguments, so the fragment can be rebuilt with the same data.
     */
    public static FeedPageFragment newInstance(Page page, int position) {
        FeedPageFragment fragment = new FeedPageFragment();
        Bundle args = new Bundle();
        args.putSerializable(PAGE_TAG, page);
        args.putInt(POSITION_TAG, position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Arguments are read before super.onCreate, so page and position are set before any later
     * lifecycle callback. With no arguments, page stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(getArguments() != null) {
            page = (Page) getArguments().getSerializable(PAGE_TAG);
            position = getArguments().getInt(POSITION_TAG);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, binds every view, then runs setup in order. setAnimation must come
     * before setButtons because the like handlers use spring and handler. setTexture registers for
     * the surface, and loadContents fills text and images from page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_feed_page, container, false);

        feedMoreBtn = (RelativeLayout) view.findViewById(R.id.feedMoreBtn);
        feedShareBtn = (RelativeLayout) view.findViewById(R.id.feedShareBtn);
        feedShareImage = (ImageView) view.findViewById(R.id.feedShareImage);
        feedCopyLayoutBtn = (LinearLayout) view.findViewById(R.id.feedCopyLayoutBtn);

        feedTextureParent = (GestureRelativeLayout) view.findViewById(R.id.feedTextureParent);
        feedTexture = (TextureView) view.findViewById(R.id.feedTexture);
        feedThumbnail = (ImageView) view.findViewById(R.id.feedThumbnail);
        feedLoadingProgressLayout = (RelativeLayout) view.findViewById(R.id.feedLoadingProgressLayout);
        feedLoadingProgress = (ProgressBar) view.findViewById(R.id.feedLoadingProgress);

        feedOverlay = (RelativeLayout) view.findViewById(R.id.feedOverlay);
        feedOverlayImage = (ImageView) view.findViewById(R.id.feedOverlayImage);
        feedOverlayUsername = (TextView) view.findViewById(R.id.feedOverlayUsername);
        feedSubscribeBtn = (TextView) view.findViewById(R.id.feedSubscribeBtn);

        feedTextLayout = (LinearLayout) view.findViewById(R.id.feedTextLayout);
        feedProfileImageBtn = (RelativeLayout) view.findViewById(R.id.feedProfileImageBtn);
        feedProfileImage = (CircleImageView) view.findViewById(R.id.feedProfileImage);
        feedVideoProgress = (ProgressBar) view.findViewById(R.id.feedVideoProgress);

        feedUserBtn = (LinearLayout) view.findViewById(R.id.feedUserBtn);
        feedUsername = (TextView) view.findViewById(R.id.feedUsername);
        feedUserAboutBtn = (TextView) view.findViewById(R.id.feedUserAboutBtn);

        feedLikeBtn = (LinearLayout) view.findViewById(R.id.feedLikeBtn);
        feedCommentBtn = (LinearLayout) view.findViewById(R.id.feedCommentBtn);
        feedLikeImage = (ImageView) view.findViewById(R.id.feedLikeImage);
        feedCommentImage = (ImageView) view.findViewById(R.id.feedCommentImage);
        feedScrapThumbnailLayout = (RelativeLayout) view.findViewById(R.id.feedScrapThumbnailLayout);
        feedScrapThumbnail = (ImageView) view.findViewById(R.id.feedScrapThumbnail);

        feedSoundOnOffLayout = (RelativeLayout) view.findViewById(R.id.feedSoundOnOffLayout);
        feedSoundOnOffBtn = (ImageView) view.findViewById(R.id.feedSoundOnOffBtn);

        feedCenterLikeImage = (ImageView) view.findViewById(R.id.feedCenterLikeImage);

        // setAnimation also starts the 10 ms progress loop, which keeps running until onDestroy
        // removes it.
        setAnimation();
        setLayout();
        setButtons();
        setTexture();
        loadContents();

        return view;
    }

    /**
     * Wires every tap target. Profile picture and username both open the user's profile. Like
     * toggles, comment and more open panels in StackedActivity, share opens the share panel, and
     * copy-layout starts content creation with this page's layout and music. Taps on the video
     * area go through a GestureDetector: a single tap toggles sound and a double tap likes.
     */
    private void setButtons() {
        feedProfileImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToUser(page.user);
            }
        });

        feedUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToUser(page.user);
            }
        });

        // Toggles the like. The icon pulse is shown at once with the new state, while
        // page.like_status and likes_cnt change only in the request callbacks.
        feedLikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the state the user is moving to, so when the page is currently liked this
                // shows the unliked icon before unlikePage runs.
                likeAnimation(!page.like_status);
                if (page != null) {
                    if (page.like_status == true)
                        unlikePage(page);
                    else
                        likePage(page);
                }
            }
        });

        // The more panel exists only in StackedActivity, so the tap does nothing in any other
        // host. When a slider panel is already open, the tap closes it instead of opening the
        // menu.
        feedMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null)
                    return;

                // Compares the simple class name rather than using instanceof, so only an activity
                // whose simple name is exactly StackedActivity gets the cast.
                if (getActivity().getClass().getSimpleName().equals("StackedActivity")) {
                    StackedActivity activity = (StackedActivity) getActivity();
                    if (activity.isSliderLayoutOpened())
                        activity.closeSliderLayout();
                    else
                        activity.openMoreLayout();
                }
            }
        });

        feedCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCommentLayout();
            }
        });

        // Opens the share panel when hosted in StackedActivity. The analytics event is sent
        // whatever the host.
        feedShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null)
                    return;

                if (getActivity().getClass().getSimpleName().equals("StackedActivity"))
                    ((StackedActivity) getActivity()).openShareLayout();

                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("click_share_instagram");
            }
        });

        // Starts creating content with this page's layout. Layout types whose string contains
        // "custom" go to CustomLayoutSelectActivity, and all others go to the camera, through the
        // permission screen if needed.
        feedCopyLayoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (page != null && page.layout != null) {
                    if (page.layout.type.contains("custom"))
                        goCustomLayoutSelectActivity();
                    else
                        goCameraActivity();
                }

                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("click_same_layout");
            }
        });

        // GestureListener turns the detector's events into single-tap and double-tap callbacks.
        // GestureRelativeLayout feeds touch events on the video area into the detector.
        GestureListener l = new GestureListener(getContext());
        // Sound is a setting on the parent, so one tap toggles it there instead of on this
        // fragment's player.
        l.setOnSingleTapListener(new OnSingleTapListener() {
            @Override
            public void onTap() {
                if (getParentFragment() == null)
                    return;

                ((NewFeedFragment) getParentFragment()).switchSound();
            }
        });
        // A double tap only ever likes: it sends a like when the page is not yet liked and never
        // unlikes. The centre heart shows either way.
        l.setOnDoubleTapListener(new OnDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                if (page != null && !page.like_status)
                    likePage(page);
                centerLikeAnimation();
            }
        });
        GestureDetector detector = new GestureDetector(getContext(), l);
        feedTextureParent.setGestureDetector(detector);

        // Hidden for the user's own pages, but the listener still checks isUserMe so that a tap on
        // one does nothing. subs_state 0 sends a subscribe request. States 1 and 2 ask for
        // confirmation first through showUnsubscribeDialog. Any other value just logs the event.
        feedSubscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!InfoSaver.getInstance(getContext()).isUserMe(page.user)) {
                    if (page.user.subs_state == 0)
                        subscribeUser(page.user);
                    else if (page.user.subs_state == 1 || page.user.subs_state == 2) {
                        showUnsubscribeDialog(page.user);
                    }

                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("subscribe_user_from_page");
                }
            }
        });
    }

    /**
     * Returns true only when all five permissions are granted. Otherwise it fills
     * deniedPermissions with exactly the missing ones; for example, only RECORD_AUDIO missing
     * gives a one-element list.
     */
    private boolean checkCameraPermissions() {
        // Cleared first so a permission granted since the last call does not stay in the list, and
        // repeated calls do not duplicate entries.
        deniedPermissions.clear();

        int checkCamera = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        int checkWrite = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int checkRead = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int checkAudio = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        int checkVibrate = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.VIBRATE);

        if (checkCamera == PackageManager.PERMISSION_GRANTED
                && checkWrite == PackageManager.PERMISSION_GRANTED
                && checkRead == PackageManager.PERMISSION_GRANTED
                && checkAudio == PackageManager.PERMISSION_GRANTED
                && checkVibrate == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else {
            if (checkCamera != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(Manifest.permission.CAMERA);
            if (checkWrite != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkRead != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkAudio != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(Manifest.permission.RECORD_AUDIO);
            if (checkVibrate != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(Manifest.permission.VIBRATE);
        }
        return false;
    }

    /**
     * The layout and music id are passed on both paths, so PermissionActivity receives the same
     * data the camera would.
     */
    private void goCameraActivity() {
        if (checkCameraPermissions()) {
            Intent intent = new Intent(getContext(), CameraActivity.class);
            intent.putExtra("magg passed layout tag", page.layout);
            intent.putExtra("magg passed music id tag", page.music_id);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), PermissionActivity.class);
            intent.putExtra("magg denied permissions tag", deniedPermissions);
            intent.putExtra("magg passed layout tag", page.layout);
            intent.putExtra("magg passed music id tag", page.music_id);
            startActivity(intent);
        }
    }

    private void goCustomLayoutSelectActivity() {
        Intent intent = new Intent(getContext(), CustomLayoutSelectActivity.class);
        intent.putExtra("magg passed layout tag", page.layout);
        intent.putExtra("magg passed music id tag", page.music_id);
        startActivity(intent);
    }

    /**
     * Sends a Volley POST with JSON {"r_user_id": id}. Volley delivers the callbacks on the main
     * thread, so the user object and the views are updated directly. On status true, level 1 users
     * move to subs_state 2 with the subscribe_requested toast. Everyone else moves to subs_state
     * 1, gets subscribers_cnt incremented and shows the subscribe_done toast.
     */
    private void subscribeUser(User user) {
        JSONObject jsonBody = new JSONObject();
        final String requestBody;

        try {
            // If building the JSON fails, no request is sent and the user state is left unchanged.
            jsonBody.put("r_user_id", user.id);
            requestBody = jsonBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        HeaderStringRequest postRequest = new HeaderStringRequest(getContext(), com.android.volley.Request.Method.POST, "http://api-server.example/api/subscribe",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean status = false;
                            if (jsonObject.has("status") && !jsonObject.isNull("status"))
                                status = jsonObject.getBoolean("status");

                            String toastMsg = "";
                            if (status) {
                                // user.level 1 gets subs_state 2 rather than 1, and the subscriber
                                // count is left unchanged in that branch.
                                if (user.level == 1) {
                                    user.subs_state = 2;
                                    if (getActivity() != null) {
                                        toastMsg = getString(R.string.subscribe_requested) + user.username;
                                        PhoneController.makeToast(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    user.subscribers_cnt++;
                                    user.subs_state = 1;
                                    if (getActivity() != null) {
                                        toastMsg = getString(R.string.subscribe_done) + user.username;
                                        PhoneController.makeToast(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // Redraws the subscribe button from the new subs_state. For
                                // example, 0 becoming 1 changes its text to "subscribing" and
                                // makes it invisible.
                                loadContents();
                            }
                        } catch (JSONException e) {
                            if (getActivity() != null)
                                PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null)
                    PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Both overrides make the request body the JSON string in UTF-8 with a matching
            // content type. That is how the anonymous subclass turns a string request into a JSON
            // POST.
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }
        };

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(postRequest);
    }

    /**
     * Sends an OkHttp DELETE with form field r_user_id and a bearer token from InfoSaver. OkHttp
     * calls back on a background thread, so every user and UI change is posted through
     * runOnUiThread. Public so that the UnsubscribeCheckingDialog, which receives this fragment,
     * can trigger it.
     */
    public void unsubscribeUser(User user) {
        // A new OkHttpClient per call, so this request shares no connection pool with the Volley
        // queue.
        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("r_user_id", String.valueOf(user.id))
                .build();

        Request request = new Request.Builder()
                .url("http://api-server.example/api/subscribe")
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getContext()).getToken())
                .delete(formBody)
                .build();

        // enqueue returns at once. Nothing changes locally until onResponse reports a status of
        // true.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            // responseBody.string() reads the stream on this background thread. A null body leaves
            // everything unchanged.
            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                ResponseBody responseBody;
                responseBody = response.body();

                try {
                    if (responseBody != null) {
                        JSONObject jsonObject = new JSONObject(responseBody.string());

                        boolean status = false;
                        if (jsonObject.has("status") && !jsonObject.isNull("status"))
                            status = jsonObject.getBoolean("status");

                        // Skipped when the activity is gone, because runOnUiThread needs it. In
                        // that case the user object is not updated even though the server
                        // succeeded.
                        if (status && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String toastMsg = "";
                                    // State 1 decrements subscribers_cnt, floored at 0 so a stale
                                    // count of 0 cannot go negative. State 2 only resets the state
                                    // with the request-cancelled toast. Any other state changes
                                    // nothing but still redraws.
                                    if (user.subs_state == 1) {
                                        user.subscribers_cnt--;
                                        if (user.subscribers_cnt < 0) {
                                            user.subscribers_cnt = 0;
                                        }
                                        user.subs_state = 0;
                                        if (getActivity() != null) {
                                            toastMsg = getString(R.string.unsubscribe_done) + user.username;
                                            PhoneController.makeToast(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (user.subs_state == 2) {
                                        user.subs_state = 0;
                                        if (getActivity() != null)
                                            PhoneController.makeToast(getActivity(), getString(R.string.subscribe_request_canceled), Toast.LENGTH_SHORT).show();
                                    }
                                    loadContents();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the confirmation dialog with a transparent background and full-width window. The user
     * is passed along so that confirming can call unsubscribeUser.
     */
    public void showUnsubscribeDialog(User user) {
        if (getActivity() == null)
            return;

        UnsubscribeCheckingDialog dialog = new UnsubscribeCheckingDialog(getActivity(), this, user);

        // The window attributes are copied and changed only after show(), so the width set here is
        // applied to the window as displayed.
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        // Only the width is overridden. The height and other attributes come from the copied
        // current values.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Volley POST with JSON {"feed_id": id}. On status true, scraps_cnt is incremented,
     * scrap_status is set and two analytics events are sent. A parse failure or network error sets
     * scrap_status to false and shows the error toast.
     */
    private void scrapPage(Page page) {
        JSONObject jsonBody = new JSONObject();
        final String requestBody;

        try {
            jsonBody.put("feed_id", page.id);
            requestBody = jsonBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        HeaderStringRequest postRequest = new HeaderStringRequest(getContext(), com.android.volley.Request.Method.POST, "http://api-server.example/api/scrap",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean status = false;
                            if (jsonObject.has("status") && !jsonObject.isNull("status"))
                                status = jsonObject.getBoolean("status");

                            // A response whose status is false or missing leaves the count and
                            // scrap_status as they were.
                            if (status) {
                                page.scraps_cnt++;
                                page.scrap_status = true;
                                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("scrap_page");
                                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("user_engagement");
                            }
                        } catch (JSONException e) {
                            // Resets scrap_status to false on failure. Whatever set it to true
                            // before the call relies on this to undo it.
                            page.scrap_status = false;
                            if (getActivity() != null)
                                PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();

                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                page.scrap_status = false;

                if (getActivity() != null)
                    PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }
        };

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(postRequest);
    }

    /**
     * OkHttp DELETE with form field feed_id, the reverse of scrapPage. On success the count is
     * decremented, floored at 0, and scrap_status is cleared. On network or parse failure
     * scrap_status is set back to true, since the page stays scrapped.
     */
    private void unscrapPage(Page page) {
        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("feed_id", String.valueOf(page.id))
                .build();

        Request request = new Request.Builder()
                .url("https://api-server.example/api/scrap")
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getContext()).getToken())
                .delete(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Restores the scrapped state on the UI thread, matching the success
                            // path, so that page is only changed from the main thread.
                            page.scrap_status = true;
                            PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                ResponseBody responseBody;
                responseBody = response.body();

                try {
                    if (responseBody != null) {
                        JSONObject jsonObject = new JSONObject(responseBody.string());

                        boolean status = false;
                        if (jsonObject.has("status") && !jsonObject.isNull("status"))
                            status = jsonObject.getBoolean("status");

                        if (status && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Floors at 0 so an out-of-date local count of 0 does not
                                    // become -1.
                                    page.scraps_cnt--;
                                    if (page.scraps_cnt < 0) {
                                        page.scraps_cnt = 0;
                                    }
                                    page.scrap_status = false;
                                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("unscrap_page");
                                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("user_engagement");
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                page.scrap_status = true;
                                PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Plays the scrap thumbnail animation on a fixed timeline. The thumbnail is visible at once.
     * At 500 ms it slides down out of view over 150 ms. At 650 ms, as the slide ends, it is made
     * INVISIBLE and the host activity's scrap animation starts.
     */
    public void scrapThumbnailAnimation() {
        feedScrapThumbnailLayout.setVisibility(View.VISIBLE);
        // A fresh Handler per call with no reference kept, so these delayed steps cannot be
        // cancelled and still run after the fragment goes away.
        Handler displayHandler = new Handler();
        displayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Slide slide = new Slide(Gravity.BOTTOM);
                slide.setDuration(150);
                TransitionManager.beginDelayedTransition(feedScrapThumbnailLayout, slide);
                feedScrapThumbnailLayout.setVisibility(View.GONE);
            }
        }, 500);
        Handler coverHandler = new Handler();
        coverHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE rather than GONE keeps the layout's size, so the next call starts from
                // the same place.
                feedScrapThumbnailLayout.setVisibility(View.INVISIBLE);
                scrapSpringAnimation();
            }
        }, 650);
    }

    /**
     * Only StackedActivity has the scrap animation, so in any other host the sequence ends after
     * the slide.
     */
    private void scrapSpringAnimation() {
        if (getActivity() == null)
            return;

        if (getActivity().getClass().getSimpleName().equals("StackedActivity")) {
            ((StackedActivity) getActivity()).scrapAnimation();
        }
    }

    /**
     * Same toggle as the more button. An open slider panel is closed first, and the comment panel
     * opens only when none is open.
     */
    private void openCommentLayout() {
        if (getActivity() == null)
            return;

        if (getActivity().getClass().getSimpleName().equals("StackedActivity")) {
            StackedActivity activity = (StackedActivity) getActivity();
            if (activity.isSliderLayoutOpened())
                activity.closeSliderLayout();
            else
                activity.openCommentLayout();
        }
    }

    /**
     * Volley POST with JSON {"feed_id": id}. A true status increments likes_cnt, sets like_status
     * and sends two analytics events. Parse or network failure sets like_status to false. The icon
     * is not redrawn here, since the caller already switched it.
     */
    private void likePage(Page page) {
        JSONObject jsonBody = new JSONObject();
        final String requestBody;

        try {
            jsonBody.put("feed_id", page.id);
            requestBody = jsonBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        HeaderStringRequest postRequest = new HeaderStringRequest(getContext(), com.android.volley.Request.Method.POST, "http://api-server.example/api/like",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean status = false;
                            if (jsonObject.has("status") && !jsonObject.isNull("status"))
                                status = jsonObject.getBoolean("status");

                            // A status that is false or missing leaves likes_cnt and like_status
                            // untouched.
                            if (status) {
                                page.likes_cnt++;
                                page.like_status = true;
                                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("like_page");
                                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("user_engagement");
                            }
                        } catch (JSONException e) {
                            page.like_status = false;
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                page.like_status = false;
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }
        };

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(postRequest);
    }

    /**
     * OkHttp DELETE with form field feed_id. Success decrements likes_cnt, floored at 0, and
     * clears like_status on the UI thread. Network or parse failure sets like_status back to true.
     */
    private void unlikePage(Page page) {
        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("feed_id", String.valueOf(page.id))
                .build();

        Request request = new Request.Builder()
                .url("https://api-server.example/api/like")
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getContext()).getToken())
                .delete(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Restores the liked flag, but the icon the tap already switched to
                            // "unliked" is not redrawn here.
                            page.like_status = true;
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                ResponseBody responseBody;
                responseBody = response.body();

                try {
                    if (responseBody != null) {
                        JSONObject jsonObject = new JSONObject(responseBody.string());

                        boolean status = false;
                        if (jsonObject.has("status") && !jsonObject.isNull("status"))
                            status = jsonObject.getBoolean("status");

                        if (status && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // For example, likes_cnt 3 becomes 2, and a stale 0 stays 0
                                    // instead of going to -1.
                                    page.likes_cnt--;
                                    if (page.likes_cnt < 0)
                                        page.likes_cnt = 0;
                                    page.like_status = false;
                                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("unlike_page");
                                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("user_engagement");
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                page.like_status = true;
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Plays the double-tap heart. The centre spring's rest value of 1.0 maps to scale 0.5. Moving
     * it to 0.5 grows the heart to scale 0.75. After CENTER_LIKE_ANIMATION_DURATION the spring
     * returns to 1.0, the heart is hidden and the guard is cleared. The small like button pulses
     * in the liked state at the same time.
     */
    public void centerLikeAnimation() {
        // Any double tap during a running heart is ignored, which keeps the timing of the running
        // one intact.
        if (showingCenterLikeAnimation)
            return;

        showingCenterLikeAnimation = true;
        feedCenterLikeImage.setVisibility(View.VISIBLE);

        centerSpring.setEndValue(0.5f);
        centerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                centerSpring.setEndValue(1.0f);
                feedCenterLikeImage.setVisibility(View.INVISIBLE);
                showingCenterLikeAnimation = false;
            }
        }, NewFeedFragment.CENTER_LIKE_ANIMATION_DURATION);

        likeAnimation(true);
    }

    /**
     * Sets the like icon, then pulses it. Spring value 1.3 maps to scale 1 − 1.3 × 0.5 = 0.35.
     * After LIKE_ANIMATION_DURATION the value goes back to 0, which is scale 1.
     */
    public void likeAnimation(boolean liked) {
        if (liked)
            feedLikeImage.setImageResource(R.drawable.btn_liked);
        else
            feedLikeImage.setImageResource(R.drawable.btn_like);

        spring.setEndValue(1.3f);
        // This uses handler, so setAnimation must have run before any like tap or double tap.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                spring.setEndValue(0.0f);
            }
        }, NewFeedFragment.LIKE_ANIMATION_DURATION);
    }

    /**
     * Opens the user's profile in a new StackedActivity of profile type, with the host's current
     * tab (-1 when there is no known host) and with the transition animation suppressed.
     */
    private void goToUser(User user) {
        Intent intent = new Intent(getActivity(), StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.PROFILE_TYPE);
        intent.putExtra("magg activated tab tag", getCurrentTab());
        intent.putExtra("magg user tag", user);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("go_user_from_feed");
    }

    /**
     * Decides whether this page should be playing. It needs a parent, an attached activity, a
     * resumed fragment, and the parent's current position equal to this page's position. In
     * MainActivity the feed tab must also be the current tab.
     */
    private boolean haveToPlayCondition() {
        if (getParentFragment() == null || getActivity() == null)
            return false;

        if (!fragmentResumed)
            return false;

        // In any host other than MainActivity, the tab check is skipped and only the position
        // counts.
        if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
            if (getCurrentTab() == MainActivity.FEED_TAB && getCurrentPosition() == position)
                return true;
            else
                return false;
        }
        else {
            if (getCurrentPosition() == position)
                return true;
            else
                return false;
        }
    }

    /**
     * Returns -1 with no parent fragment. The parent is cast to NewFeedFragment, so any other
     * parent type would throw here.
     */
    private int getCurrentPosition() {
        if (getParentFragment() == null)
            return -1;
        else
            return ((NewFeedFragment) getParentFragment()).getCurrentPosition();
    }

    /**
     * Supports only the two known host activities by simple class name, and returns -1 for
     * anything else or when detached.
     */
    private int getCurrentTab() {
        if (getActivity() == null)
            return -1;

        String activityName = getActivity().getClass().getSimpleName();
        if (activityName.equals("MainActivity"))
            return ((MainActivity) getActivity()).getCurrentTab();
        else if (activityName.equals("StackedActivity"))
            return ((StackedActivity) getActivity()).getCurrentTab();
        else
            return -1;
    }

    /**
     * Ties playback to the surface lifecycle. The video can only start once the TextureView has a
     * SurfaceTexture, and it is torn down when that texture goes away.
     */
    private void setTexture() {
        feedTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // A new Surface wraps each new SurfaceTexture, so a surface recreated after a
                // destroy gets a fresh wrapper.
                surface = new Surface(surfaceTexture);
                // Refreshing the page data together with starting playback means only the page
                // actually on screen triggers the network fetch.
                if (haveToPlayCondition()) {
                    playVideo();
                    updatePage();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // The player is released before the surface it renders into, so MediaPlayer never
                // holds a released Surface.
                releaseVideo();
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Returning true tells TextureView that the SurfaceTexture may be released now.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    /**
     * Starts a fresh player for the page's video. It first tears down any existing player, picks
     * page.video when is_ready is set and original_video otherwise, then prepares asynchronously.
     * Playback itself begins in onPrepared, and only if the page is still the one to play.
     */
    public void playVideo() {
        // Pause then release, so each call begins with player null and prepared false.
        pauseVideo();
        releaseVideo();

        try {
            String videoUrl = null;
            if (page.is_ready)
                videoUrl = StringConverter.getCachedVideoUrl(getContext(), page.video);
            else {
                videoUrl = StringConverter.getCachedVideoUrl(getContext(), page.original_video);
            }
            // getCachedVideoUrl returning null aborts the call, leaving player null and the
            // loading overlay as it was.
            if (videoUrl == null)
                return;

            player = new MediaPlayer();
            player.setDataSource(videoUrl);

            // surface may be null if this runs before the texture is available. The surface
            // callback then calls playVideo again once it appears.
            player.setSurface(surface);
            // prepareAsync returns at once, so the looping flag and the listeners set below are in
            // place before onPrepared can fire on the main thread.
            player.prepareAsync();
            player.setLooping(true);

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Resizes the texture to the video's own dimensions, and records the duration
                    // the progress loop divides by.
                    VideoPlayerResource.updateTextureViewSize(player, feedTexture);
                    videoDuration = player.getDuration();

                    // Re-checked because the user may have swiped away or paused while preparation
                    // ran. In that case the player stays prepared but paused.
                    if (haveToPlayCondition()) {
                        player.start();

                        if (getSound())
                            player.setVolume(1.0f, 1.0f);
                        else
                            player.setVolume(0.0f, 0.0f);

                        // Fades the preview image out over 800 ms. Its listener then hides the
                        // image, so the video shows through only after real frames exist.
                        feedThumbnail.startAnimation(fadeOut);
                    }
                    else {
                        pauseVideo();
                    }

                    // The loading overlay is hidden and prepared is set on both branches, so
                    // updateSound and the progress loop can use a player that is prepared but
                    // paused.
                    feedLoadingProgressLayout.setVisibility(View.INVISIBLE);
                    prepared = true;
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    // Returning false means the error is reported as not handled.
                    return false;
                }
            });

            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Shows the loading overlay while MediaPlayer reports buffering and hides it
                    // when buffering ends. Other info codes are ignored.
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            feedLoadingProgressLayout.setVisibility(View.VISIBLE);
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            feedLoadingProgressLayout.setVisibility(View.INVISIBLE);
                            break;
                    }
                    return false;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call with no player. It only pauses one that is actually playing.
     */
    public void pauseVideo() {
        if (player != null && player.isPlaying())
            player.pause();
    }

    /**
     * Restarts a paused player. With no player it builds a new one through playVideo, whose
     * onPrepared then checks haveToPlayCondition again.
     */
    public void resumeVideo() {
        if (player != null && !player.isPlaying())
            player.start();
        else if (player == null)
            playVideo();
    }

    /**
     * reset before release, then both the reference and prepared are cleared, so later calls see
     * "no player" instead of a released one.
     */
    public void releaseVideo() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
            prepared = false;
        }
    }

    /**
     * Lets the parent check whether this page's player is ready before applying sound or playback
     * changes.
     */
    public boolean getPrepared() { return prepared; }

    /**
     * Applies the sound setting to the player only when it is prepared, but always shows the sound
     * icon. The previous hide task is cancelled and a new one scheduled 2000 ms out, so quick taps
     * keep the icon up until 2 s after the last one.
     */
    public void updateSound(boolean soundOn) {
        if (prepared) {
            if (soundOn) {
                player.setVolume(1.0f, 1.0f);
                feedSoundOnOffBtn.setImageResource(R.drawable.img_sound_on);
            }
            else {
                player.setVolume(0.0f, 0.0f);
                feedSoundOnOffBtn.setImageResource(R.drawable.img_sound_off);
            }
        }

        feedSoundOnOffLayout.setVisibility(View.VISIBLE);
        // soundIconHandler is created in the first global-layout callback of setLayout, so this
        // method relies on layout having happened.
        if (soundIconRunnable != null)
            soundIconHandler.removeCallbacks(soundIconRunnable);
        soundIconRunnable = new HideSoundIcon();
        soundIconHandler.postDelayed(soundIconRunnable, 2000);
    }

    /**
     * Sound state lives on the parent NewFeedFragment. Without a parent it defaults to sound on.
     */
    public boolean getSound() {
        if (getParentFragment() != null) {
            return ((NewFeedFragment) getParentFragment()).isPlayingSound();
        }
        else {
            return true;
        }
    }

    /**
     * Builds both fade-outs, the like springs and their handlers, and starts the progress loop.
     * onCreateView runs this first because the click handlers and onDestroy rely on these fields.
     */
    private void setAnimation() {
        // 800 ms thumbnail fade. Its end listener makes the thumbnail INVISIBLE so it does not
        // snap back to full opacity once the animation finishes.
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(800);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                feedThumbnail.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // 300 ms fade for the sound icon, started by HideSoundIcon. Its end listener hides the
        // layout for the same reason.
        soundIconFadeOut = new AlphaAnimation(1.0f, 0.0f);
        soundIconFadeOut.setInterpolator(new AccelerateInterpolator());
        soundIconFadeOut.setDuration(300);
        soundIconFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                feedSoundOnOffLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        handler = new Handler();
        // Rest value 0 maps to like-button scale 1 in LikeSpringListener.
        spring = springSystem.createSpring();
        spring.setEndValue(0);
        spring.addListener(springListener);

        centerHandler = new Handler();
        centerSpring = centerSpringSystem.createSpring();
        // Rest value 1.0 maps to centre-heart scale 0.5, the small starting size that
        // centerLikeAnimation grows from.
        centerSpring.setEndValue(1.0f);
        centerSpring.addListener(centerSpringListener);

        // The first progress tick is posted here. Each tick re-posts itself every
        // UPDATING_INTERVAL_MS until onDestroy removes it.
        positionHandler = new Handler();
        positionHandler.postDelayed(PositionRunnable, UPDATING_INTERVAL_MS);
    }

    /**
     * Fits a 3:4 (width:height) box inside the video area and gives the same size to the texture,
     * thumbnail, overlay, loading layer and sound layer. The scrap thumbnail is set to a fifth of
     * the screen width.
     */
    private void setLayout() {
        // Global layout fires on many passes. The size cache below makes the resizing run only
        // when the parent's measured size actually changes.
        feedTextureParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (parentWidth == feedTextureParent.getMeasuredWidth()
                        && parentHeight == feedTextureParent.getMeasuredHeight())
                    return;
                else {
                    parentWidth = feedTextureParent.getMeasuredWidth();
                    parentHeight = feedTextureParent.getMeasuredHeight();
                }

                int textureWidth, textureHeight;
                // Height-to-width ratio of 4:3 portrait. For example, a 900-wide parent gives a
                // 1200-tall box.
                float defaultRatio = 1.333333333333f;
                // A tall parent, such as 900×1600 (1200 ≤ 1600), keeps the full width and takes
                // height 1200. A wide parent, such as 1200×1200 (1600 > 1200), keeps the full
                // height and takes a width of about 900, truncated by the int cast.
                if ((int) (parentWidth * defaultRatio) <= parentHeight) {
                    textureWidth = parentWidth;
                    textureHeight = (int) (parentWidth * defaultRatio);
                } else {
                    textureHeight = parentHeight;
                    textureWidth = (int) (parentHeight / defaultRatio);
                }

                // Each view gets its own LayoutParams object centred in the parent, so all five
                // layers cover exactly the same rectangle.
                RelativeLayout.LayoutParams texture = new RelativeLayout.LayoutParams(textureWidth, textureHeight);
                texture.addRule(RelativeLayout.CENTER_IN_PARENT);
                feedTexture.setLayoutParams(texture);

                RelativeLayout.LayoutParams thumbnail = new RelativeLayout.LayoutParams(textureWidth, textureHeight);
                thumbnail.addRule(RelativeLayout.CENTER_IN_PARENT);
                feedThumbnail.setLayoutParams(thumbnail);

                RelativeLayout.LayoutParams overlay = new RelativeLayout.LayoutParams(textureWidth, textureHeight);
                overlay.addRule(RelativeLayout.CENTER_IN_PARENT);
                feedOverlay.setLayoutParams(overlay);

                RelativeLayout.LayoutParams progress = new RelativeLayout.LayoutParams(textureWidth, textureHeight);
                progress.addRule(RelativeLayout.CENTER_IN_PARENT);
                feedLoadingProgressLayout.setLayoutParams(progress);

                RelativeLayout.LayoutParams sound = new RelativeLayout.LayoutParams(textureWidth, textureHeight);
                sound.addRule(RelativeLayout.CENTER_IN_PARENT);
                feedSoundOnOffLayout.setLayoutParams(sound);

                // The sound-icon Handler is created here, on the main thread, the first time the
                // size is known.
                soundIconHandler = new Handler();
            }
        });

        // getActivity() is the host at this point in onCreateView. The scrap thumbnail width is
        // screenWidth / 5, for example 216 px on a 1080-px screen.
        screenWidth = ScreenInfo.getScreenWidth(getActivity());
        feedScrapThumbnailLayout.getLayoutParams().width = screenWidth / 5;
    }

    /**
     * Fills the views from page: username, about text, like icon, overlay username, subscribe
     * button state, then images through Glide. It is called after each subscribe change and
     * whenever updatePage adopts new data.
     */
    private void loadContents() {
        // Returns early when detached, since getString and getResources below need an attached
        // fragment.
        if (getActivity() == null || !isAdded())
            return;

        if (page.user != null && page.user.username != null)
            feedUsername.setText(page.user.username);

        if (page.user != null && page.user.about != null)
            feedUserAboutBtn.setText(page.user.about);
        else
            feedUserAboutBtn.setText("");

        if (page.like_status)
            feedLikeImage.setImageResource(R.drawable.btn_liked);
        else
            feedLikeImage.setImageResource(R.drawable.btn_like);

        if (page.user != null && page.user.username != null)
            feedOverlayUsername.setText("@" + page.user.username);

        // The subscribe button is visible only in state 0. In states 1 and 2 it gets its text and
        // grey colour but stays INVISIBLE so the row keeps its layout. The user's own pages drop
        // it entirely with GONE.
        if (InfoSaver.getInstance(getContext()).isUserMe(page.user))
            feedSubscribeBtn.setVisibility(View.GONE);
        else if (page.user.subs_state == 0) {
            feedSubscribeBtn.setText("· " + getString(R.string.subscribe));
            feedSubscribeBtn.setTextColor(getResources().getColor(R.color.magg_primary));
            feedSubscribeBtn.setVisibility(View.VISIBLE);
        }
        else if (page.user.subs_state == 1) {
            feedSubscribeBtn.setText("· " + getString(R.string.subscribing));
            feedSubscribeBtn.setTextColor(getResources().getColor(R.color.profileGreyTextColor));
            feedSubscribeBtn.setVisibility(View.INVISIBLE);
        }
        else if (page.user.subs_state == 2) {
            feedSubscribeBtn.setText("· " + getString(R.string.requested));
            feedSubscribeBtn.setTextColor(getResources().getColor(R.color.profileGreyTextColor));
            feedSubscribeBtn.setVisibility(View.INVISIBLE);
        }
        else
            feedSubscribeBtn.setVisibility(View.INVISIBLE);

        // Glide.with needs a context, so images are skipped when there is none.
        if (getContext() == null)
            return;

        if (page.user != null) {
            // Loads the avatar at the view's layout width for both sides, so Glide decodes at
            // display size.
            int targetSize = feedProfileImage.getLayoutParams().width;
            Glide.with(getContext()).load(page.user.profile_image).apply(new RequestOptions().override(targetSize, targetSize)).into(feedProfileImage);
        }

        // The same preview image feeds both the video's placeholder thumbnail and the small
        // scrap-animation thumbnail.
        Glide.with(getContext()).load(page.preview_image).into(feedThumbnail);
        Glide.with(getContext()).load(page.preview_image).into(feedScrapThumbnail);
    }

    /**
     * Renders the overlay layer to a PNG and returns the file path. The overlay is made visible so
     * that it draws, captured, scaled to 720×960 (the same 3:4 shape as the video box), and
     * written to a path from VideoPlayerResource. It is then hidden again whether or not the write
     * succeeded.
     */
    public String createOverlayImage() {
        String overlayPath = "";
        try {
            feedOverlay.setVisibility(View.VISIBLE);
            overlayPath = VideoPlayerResource.getCacheImagePath(getContext());
            // getBitmapFromView measures with MeasureSpec.UNSPECIFIED, so the captured size comes
            // from the overlay's own content before resizeBitmap scales it.
            Bitmap bitmap = VideoPlayerResource.resizeBitmap(
                    VideoPlayerResource.getBitmapFromView(feedOverlay, View.MeasureSpec.UNSPECIFIED),
                    720, 960);
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(overlayPath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        feedOverlay.setVisibility(View.INVISIBLE);
        return overlayPath;
    }

    /**
     * Tick period of the progress loop in milliseconds.
     */
    public static final int UPDATING_INTERVAL_MS = 10;
    /**
     * Updates the progress bar each tick as progress_bar_max × position / duration. For example,
     * with a maximum of 1000, 2500 ms into a 10000 ms video gives 250. When the player is not
     * prepared or the duration is still 0, the bar reads 0.
     */
    private Runnable PositionRunnable = new Runnable() {
        @Override
        public void run() {
            int progress = 0;
            if (prepared && videoDuration != 0)
                progress = (int) (getResources().getInteger(R.integer.progress_bar_max) * ((float) player.getCurrentPosition() / videoDuration));
            feedVideoProgress.setProgress(progress);
            // Re-posts itself whether or not a player exists. Only onDestroy's removeCallbacks
            // stops the loop.
            positionHandler.postDelayed(this, UPDATING_INTERVAL_MS);
        }
    };

    /**
     * Fetches fresh data for this page and then the comment count. The new Page always goes to the
     * parent's list through replacePage. This fragment switches to it only if the parent's current
     * page has the same code, so a late response for a page the user already left does not redraw.
     */
    public void updatePage() {
            HeaderStringRequest myRequest = new HeaderStringRequest(getContext(), com.android.volley.Request.Method.GET, "http://api-server.example/" + FEED_SINGLE_URL + page.id,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        boolean status = false;
                        if (jsonObject.has("status") && !jsonObject.isNull("status"))
                            status = jsonObject.getBoolean("status");

                        if (status) {
                            if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                                // JsonParser.getPage builds the Page from the "data" object. A
                                // missing or null "data" leaves everything as it was.
                                Page newPage = JsonParser.getPage(jsonObject.getJSONObject("data"));

                                // Without a parent fragment the fetched page is dropped, because
                                // both the list update and the current-page check go through
                                // NewFeedFragment.
                                if (getParentFragment() != null) {
                                    ((NewFeedFragment) getParentFragment()).replacePage(newPage);
                                    Page currentPage = ((NewFeedFragment) getParentFragment()).getCurrentPage();
                                    if (getActivity() == null || currentPage == null)
                                        return;

                                    // Pages are matched by code, not by object identity, since
                                    // replacePage may have replaced the parent's instance.
                                    if (currentPage.code.equals(newPage.code)) {
                                        page = newPage;
                                        loadContents();
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            MaggSingleton.getInstance(getContext()).getRequestQueue().add(myRequest);

            // Sent right after the page request is queued. The two responses arrive independently,
            // in any order.
            updateCommentInfo();
    }

    /**
     * GETs the comments for this page's id and switches the comment icon to its active form when
     * "total_count" is above 0. A missing or null count counts as 0, and request errors are
     * ignored.
     */
    private void updateCommentInfo() {
        HeaderStringRequest myRequest = new HeaderStringRequest(getContext(), com.android.volley.Request.Method.GET, "http://api-server.example/api/comment" + "?feed_id=" + page.id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            int total_count = 0;
                            if (jsonObject.has("total_count") && !jsonObject.isNull("total_count"))
                                total_count = jsonObject.getInt("total_count");

                            if (getParentFragment() != null) {
                                Page currentPage = ((NewFeedFragment) getParentFragment()).getCurrentPage();
                                if (currentPage != null && currentPage.code.equals(page.code))
                                    updateCommentBtn(total_count > 0);
                            }

                            updateCommentBtn(total_count > 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(myRequest);
    }

    /**
     * Chooses the comment icon: btn_comment_active when the page has at least one comment,
     * btn_comment otherwise.
     */
    public void updateCommentBtn(boolean hasComment) {
        if (hasComment)
            feedCommentImage.setImageResource(R.drawable.btn_comment_active);
        else
            feedCommentImage.setImageResource(R.drawable.btn_comment);
    }

    /**
     * The flag is cleared before pausing, so an onPrepared that fires later sees the fragment as
     * not resumed and leaves the video paused.
     */
    @Override
    public void onPause() {
        fragmentResumed = false;
        pauseVideo();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The flag is set before the check, because haveToPlayCondition requires it. When this
        // page is current, playback resumes or rebuilds and the page data is refreshed.
        fragmentResumed = true;
        super.onResume();
        if (haveToPlayCondition()) {
            resumeVideo();
            updatePage();
        }
    }

    /**
     * Releases the player and stops the progress loop. Without removing it, PositionRunnable would
     * keep re-posting itself after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        fragmentResumed = false;
        releaseVideo();
        positionHandler.removeCallbacks(PositionRunnable);
        super.onDestroy();
    }

    /**
     * Maps the like spring's value to the button's scale as 1 − value × 0.5. Value 0 gives 1.0 and
     * value 1.3 gives 0.35, so the pulse shrinks the icon before it springs back.
     */
    private class LikeSpringListener extends SimpleSpringListener {
        @Override
        public void onSpringUpdate(Spring spring) {
            float value = (float) spring.getCurrentValue();
            // Computed before the null check. Updates that arrive with no view bound simply skip
            // the scale.
            float scale = 1f - (value * 0.5f);
            if (feedLikeImage == null)
                return;

            feedLikeImage.setScaleX(scale);
            feedLikeImage.setScaleY(scale);
        }
    }

    /**
     * Maps the centre spring's value from 0..1 linearly onto scale 1.0..0.5. The resting 1.0 gives
     * 0.5 and the target 0.5 gives 0.75.
     */
    private class CenterLikeSpringListener extends SimpleSpringListener {
        @Override
        public void onSpringUpdate(Spring spring) {
            float value = (float) spring.getCurrentValue();
            float scale = (float) SpringUtil.mapValueFromRangeToRange(value, 0.0, 1.0, 1.0, 0.5);
            if (feedCenterLikeImage == null)
                return;

            feedCenterLikeImage.setScaleX(scale);
            feedCenterLikeImage.setScaleY(scale);
        }
    }

    /**
     * Posted 2000 ms after the last sound toggle. It starts the 300 ms fade, and that fade's end
     * listener hides the icon layout.
     */
    private class HideSoundIcon implements Runnable {
        @Override
        public void run() {
            feedSoundOnOffLayout.startAnimation(soundIconFadeOut);
        }
    }
}
