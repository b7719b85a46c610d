/*
 * Shows one feed page as a 3:4 frame of one to three looping videos over a background image, with
 * positioned content and date text and an author label. The creation arguments supply the page,
 * its list position and the screen size, and setLayout sizes every view from the frame width and
 * height. Each video has its own TextureView; when its surface becomes available a MediaPlayer is
 * prepared on it, and it starts only when haveToPlayCondition holds. The numbered player, surface
 * and prepared fields are shared by the surface listeners, the tap handlers, the lifecycle
 * callbacks and the public play, pause, resume and release methods. The fragment also posts a
 * seen-video request and can render its overlay layer to a PNG file.
 */
package com.callerix.magg.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.Text;
import com.callerix.magg.object.Video;
import com.volokh.danylo.hashtaghelper.HashTagHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three numbered sets of views, players, surfaces, flags and animations map to video indices
 * 0, 1 and 2, so a change to one index usually has to be repeated for the other two.
 */
public class VideoLayoutFragment extends Fragment {

    // the fragment initialization parameters
    public static final String PAGE_TAG = "magg page tag";
    /**
     * Bundle keys written by newInstance and read back in onCreate; the stored position is later
     * compared with the parent's current position to decide whether this page may play.
     */
    public static final String POSITION_TAG = "magg position tag";
    public static final String SCREENWIDTH_TAG = "magg screenwidth tag";
    public static final String SCREENHEIGHT_TAG = "magg screenheight tag";
    /**
     * Stays -1 when no arguments were given, and getCurrentPosition returns -10 without a parent,
     * so the two sentinels never match.
     */
    private int position = -1;
    /**
     * Frame size is a 3:4 box: fragmentHeight starts as 4/3 of the screen width and both values
     * are replaced from the measured height when the screen is too short for that box.
     */
    private int screenWidth;
    private int fragmentWidth;
    private int screenHeight;
    private int fragmentHeight;

    // constants
    private static final char[] HASHTAG_SYMBOL = {'_'};

    // layout object
    private RelativeLayout videoLayoutParent;

    /**
     * Containers that hold each TextureView, its thumbnail overlay and its spinner; setTextures
     * sizes and positions them, and the click listeners are attached to them.
     */
    private RelativeLayout videoLayoutTexture1;
    private RelativeLayout videoLayoutTexture2;
    private RelativeLayout videoLayoutTexture3;
    /**
     * Index 0..2 of this list must line up with the video indices in page.layout.content.videos,
     * which is why onCreateView clears it before adding the three containers in order.
     */
    private ArrayList<RelativeLayout> videoLayoutTextures = new ArrayList<>();

    /**
     * Each TextureView supplies the Surface its matching MediaPlayer renders into;
     * VideoPlayerResource.updateTextureViewSize adjusts it once the video size is known.
     */
    private TextureView videoTexture1;
    private TextureView videoTexture2;
    private TextureView videoTexture3;
    /**
     * Thumbnail images drawn over each texture; they fade out when their video starts and are
     * shown again whenever the player is released.
     */
    private ImageView videoTextureOverlay1;
    private ImageView videoTextureOverlay2;
    private ImageView videoTextureOverlay3;
    /**
     * Spinners shown while a player reports buffering and hidden once it is prepared or buffering
     * ends.
     */
    private ProgressBar videoTextureLoading1;
    private ProgressBar videoTextureLoading2;
    private ProgressBar videoTextureLoading3;
    /**
     * Filled in the same order as the containers; loadContents loads page image idx into entry
     * idx.
     */
    private ArrayList<ImageView> videoTextureOverlays = new ArrayList<>();

    /**
     * The layer holding the background image, the text views, the gradient and the username;
     * createOverlayImage snapshots this layer.
     */
    private RelativeLayout videoLayoutOverlay;
    private ImageView videoLayoutOverlayImage;
    private ImageView videoLayoutOverlayGradient;
    private TextView videoLayoutOverlayUsername;

    /**
     * A player is non-null only between playVideo and releaseVideo; a surface is non-null only
     * between its texture's available and destroyed callbacks.
     */
    private MediaPlayer player1;
    private Surface surface1;
    private MediaPlayer player2;
    private Surface surface2;
    private MediaPlayer player3;
    private Surface surface3;

    // for video duration.
    private int longestVideoIdx = 0;
    /**
     * videoDuration is the largest duration seen among prepared players and longestVideoIdx names
     * the player with it. For example, durations of 5000 ms and 8000 ms leave index 1 and 8000;
     * neither is reset when players are released.
     */
    private int videoDuration = 0;

    // text object
    private TextView contentText;
    /**
     * Created anew by every addTexts call and removed by clearTexts, so at most one of each sits
     * in the overlay layer.
     */
    private TextView dateText;

    // object
    private Page page;
    /**
     * videoCount equals page.videos.size() and decides which containers are shown and which
     * players are used.
     */
    private int videoCount;
    /**
     * Set true at the end of each onPrepared callback and cleared by releaseVideo; taps,
     * getVideoPosition, resumeVideo and isPrepared all rely on them to avoid calling a player that
     * is not prepared.
     */
    private boolean prepared1 = false;
    private boolean prepared2 = false;
    private boolean prepared3 = false;

    // for activity visibility
    private boolean fragmentResumed = false;

    // animation
    public static final int FADE_OUT_DURATION = 800;
    /**
     * One fade per overlay so each thumbnail can fade independently; built in setAnimations before
     * setLayout so they exist before any player can prepare.
     */
    private Animation fadeOut1;
    private Animation fadeOut2;
    private Animation fadeOut3;

    // view
    private View view;

    // request URL
    public static final String VIEW_URL = "api/seenvideo";

    public VideoLayoutFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the page and sizes into the arguments bundle so onCreate can read them back, including
     * when the framework recreates the fragment with its saved arguments.
     */
    public static VideoLayoutFragment newInstance(Page page, int position, int screenwidth, int screenheight) {
        VideoLayoutFragment fragment = new VideoLayoutFragment();
        Bundle args = new Bundle();
        args.putSerializable(PAGE_TAG, page);
        args.putInt(POSITION_TAG, position);
        args.putInt(SCREENWIDTH_TAG, screenwidth);
        args.putInt(SCREENHEIGHT_TAG, screenheight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments page stays null and videoCount stays 0, and the layout code later
        // reads page without a check, so callers are expected to use newInstance.
        if (getArguments() != null) {
            page = (Page) getArguments().getSerializable(PAGE_TAG);
            videoCount = page.videos.size();
            position = getArguments().getInt(POSITION_TAG);
            // The 1440 and 2560 defaults apply only when the keys are missing from the bundle.
            screenWidth = getArguments().getInt(SCREENWIDTH_TAG, 1440);
            screenHeight = getArguments().getInt(SCREENHEIGHT_TAG, 2560);
            fragmentWidth = screenWidth;
            // A 3:4 frame height from the width; for example a width of 1080 gives (int)(1080 *
            // 1.3333334F) = 1440.
            fragmentHeight = (int) (fragmentWidth * 1.3333334F);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_video_layout, container, false);

        videoLayoutParent = (RelativeLayout) view.findViewById(R.id.videoLayoutParent);

        videoLayoutTexture1 = (RelativeLayout) view.findViewById(R.id.videoLayoutTexture1);
        videoLayoutTexture2 = (RelativeLayout) view.findViewById(R.id.videoLayoutTexture2);
        videoLayoutTexture3 = (RelativeLayout) view.findViewById(R.id.videoLayoutTexture3);

        videoTexture1 = (TextureView) view.findViewById(R.id.videoTexture1);
        videoTexture2 = (TextureView) view.findViewById(R.id.videoTexture2);
        videoTexture3 = (TextureView) view.findViewById(R.id.videoTexture3);

        videoTextureOverlay1 = (ImageView) view.findViewById(R.id.videoTextureOverlay1);
        videoTextureOverlay2 = (ImageView) view.findViewById(R.id.videoTextureOverlay2);
        videoTextureOverlay3 = (ImageView) view.findViewById(R.id.videoTextureOverlay3);

        videoTextureLoading1 = (ProgressBar) view.findViewById(R.id.videoTextureLoading1);
        videoTextureLoading2 = (ProgressBar) view.findViewById(R.id.videoTextureLoading2);
        videoTextureLoading3 = (ProgressBar) view.findViewById(R.id.videoTextureLoading3);

        videoLayoutOverlay = (RelativeLayout) view.findViewById(R.id.videoLayoutOverlay);
        videoLayoutOverlayImage = (ImageView) view.findViewById(R.id.videoLayoutOverlayImage);
        videoLayoutOverlayGradient = (ImageView) view.findViewById(R.id.videoLayoutOverlayGradient);
        videoLayoutOverlayUsername = (TextView) view.findViewById(R.id.videoLayoutOverlayUsername);

        // Clearing first keeps the three containers at indices 0..2 if the view is inflated again.
        videoLayoutTextures.clear();
        videoLayoutTextures.add(videoLayoutTexture1);
        videoLayoutTextures.add(videoLayoutTexture2);
        videoLayoutTextures.add(videoLayoutTexture3);

        // Same order as the containers so the overlay for video idx is entry idx.
        videoTextureOverlays.add(videoTextureOverlay1);
        videoTextureOverlays.add(videoTextureOverlay2);
        videoTextureOverlays.add(videoTextureOverlay3);

        // setAnimations has to run before setLayout, because the layout step may start preparing
        // players whose onPrepared uses the fade animations.
        setAnimations();
        setLayout();
        setButtons();

        return view;
    }

    /**
     * A tap on a container pauses its video if playing and resumes it otherwise; taps are ignored
     * until that player exists and has been prepared.
     */
    private void setButtons() {
        videoLayoutTexture1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before preparation finishes does nothing, since start or pause on an
                // unprepared MediaPlayer would put it in an error state.
                if (player1 == null || !prepared1) {
                    return;
                } else if (player1.isPlaying()) {
                    pauseVideo(0);
                } else {
                    resumeVideo(0);
                }
            }
        });

        videoLayoutTexture2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Containers 2 and 3 also check videoCount, so taps do nothing when the page has
                // fewer videos.
                if (videoCount < 2) {
                    return;
                } else if (player2 == null || !prepared2) {
                    return;
                } else if (player2.isPlaying()) {
                    pauseVideo(1);
                } else {
                    resumeVideo(1);
                }
            }
        });

        videoLayoutTexture3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoCount < 3) {
                    return;
                } else if (player3 == null || !prepared3) {
                    return;
                } else if (player3.isPlaying()) {
                    pauseVideo(2);
                } else {
                    resumeVideo(2);
                }
            }
        });
    }

    /**
     * Without a page layout nothing is sized, no text is added and no videos are loaded. When 4/3
     * of the width is taller than the screen, the real frame height is taken from the measured
     * parent instead.
     */
    private void setLayout() {
        if (page.layout == null) {
            return;
        } else if ((int) (screenWidth * 1.3333334F) > screenHeight) {
            // screen is shorter than 3:4, wait for the measured height
            ViewTreeObserver vto = videoLayoutParent.getViewTreeObserver();
            // Example: a 1440 by 1800 screen needs 1920 for the 3:4 frame, more than 1800, so this
            // path waits; a measured height of 1600 then gives a width just under 1200, which the
            // int cast truncates to 1199.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener runs on every layout pass; comparing against the stored height
                    // lets it rebuild only on the first pass and when the measured height changes,
                    // otherwise every pass would rebuild the texts and players.
                    if (fragmentHeight != videoLayoutParent.getMeasuredHeight()) {
                        fragmentHeight = videoLayoutParent.getMeasuredHeight();
                        fragmentWidth = (int) (fragmentHeight / 1.3333334F);
                        // Texts are rebuilt first (clearTexts drops the old ones), then containers
                        // are sized before videos are loaded, and overlays are sized last from the
                        // new width.
                        addTexts();
                        setTextures();
                        loadContents();
                        loadVideos();
                        setOverlays();
                    }
                }
            });
        } else {
            // Screen is tall enough, so the 3:4 size from onCreate is used directly, in the same
            // order as the measured branch.
            addTexts();
            setTextures();
            loadContents();
            loadVideos();
            setOverlays();
        }
    }

    /**
     * Labels the frame with "@" plus the username, or a fixed app string when the page has no
     * user, and sizes the label and gradient from the frame width.
     */
    private void setOverlays() {
        // set overlay items.
        if (page.user != null) {
            videoLayoutOverlayUsername.setText("@" + page.user.username);
        } else {
            videoLayoutOverlayUsername.setText(getString(R.string.made_by_magg));
        }

        // For a width of 1080 the right margin is (int)(1080 * 0.0426) = 46 and the bottom margin
        // is (int)(1440 * 0.022) = 31; the gradient height is (int)(1440 * 0.136) = 195.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = (int) (fragmentWidth * 0.0426);
        params.bottomMargin = (int) (fragmentWidth * 1.3333334F * 0.022);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        videoLayoutOverlayUsername.setLayoutParams(params);

        // overlay height
        videoLayoutOverlayGradient.getLayoutParams().height = (int) (fragmentWidth * 1.3333334F * 0.136f);
    }

    /**********************
     * Add/Modify textView *
     **********************/
    private void clearTexts() {
        // Removing the old views keeps repeated addTexts calls from the layout listener from
        // stacking duplicate text views.
        if (contentText != null) {
            videoLayoutOverlay.removeView(contentText);
            contentText = null;
        }

        if (dateText != null) {
            videoLayoutOverlay.removeView(dateText);
            dateText = null;
        }
    }
    
    /**
     * Builds the content text view from the page layout: the font comes from VideoPlayerResource,
     * horizontal alignment -1 centers, 1 aligns to the end and any other value to the start, and
     * width, x and y are fractions of the frame. Unlike the date text, contentText is read without
     * a null check.
     */
    private void addContentText() {
        // content text
        Text text = page.layout.content.contentText;

        // set textView font
        contentText = VideoPlayerResource.setTextFont(getContext(), text.font);

        // set hor_align
        switch (text.hor_align) {
            // hor_align codes: -1 centered, 1 end, any other value start.
            case -1:
                contentText.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case 1:
                contentText.setGravity(Gravity.END);
                break;
            default:
                contentText.setGravity(Gravity.START);
                break;
        }

        // text width.
        int textWidth = (int) (fragmentWidth * text.w);

        // set textView layout params.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        // An exact -1.0f in x or y means center on that axis; otherwise the value is a fraction of
        // the frame, so x = 0.1 on a 1080-wide frame gives a left margin of 108.
        if (text.x == -1.0f) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            params.leftMargin = (int) (text.x * fragmentWidth);
        }
        if (text.y == -1.0f) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            params.topMargin = (int) (text.y * fragmentHeight);
        }
        contentText.setRotation(text.rotation);
        // Without a layout color the view keeps the color it was created with, and hashtag
        // highlighting further down is skipped as well.
        if (text.color != null) {
            contentText.setTextColor(Color.parseColor(StringConverter.RGBString(text.color.red, text.color.green, text.color.blue)));
        }

        // TextView.setTextSize(float) reads the size in scaled pixels.
        contentText.setTextSize(text.size);
        contentText.setLayoutParams(params);


        // set text
        contentText.setText(page.content);

        // to concern about taghash
        if (text.color != null) {
            // Highlights hashtags in the content text in the same color as the text and makes each
            // one open a search; HASHTAG_SYMBOL is passed to the helper as its extra character
            // set.
            HashTagHelper.Creator.create(Color.parseColor(StringConverter.RGBString(text.color.red, text.color.green, text.color.blue)), new HashTagHelper.OnHashTagClickListener() {
                @Override
                public void onHashTagClicked(String hashTag) {
                    goPageSearch(hashTag);
                }
            }, HASHTAG_SYMBOL).handle(contentText);
        }

        // add to overlay layout
        videoLayoutOverlay.addView(contentText);
    }

    /**
     * Opens StackedActivity in search mode with the clicked tag as the search text, using the
     * extra keys that activity reads, and without a transition animation.
     */
    private void goPageSearch(String hashTag) {
        Intent intent = new Intent(getActivity(), StackedActivity.class);
        intent.putExtra("magg fragment type tag", StackedActivity.SEARCH_TYPE);
        intent.putExtra("magg activated tab tag", 1);
        intent.putExtra("magg searching page tag", true);
        intent.putExtra("magg searching tab tag", 1);
        intent.putExtra("magg searching text tag", hashTag);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Same placement rules as the content text, but the date text is optional: without a dateText
     * entry no view is added and dateText stays null.
     */
    private void addDateText() {
        // date text
        if (page.layout.content.dateText == null) {
            return;
        }
        // Gravity, width, margins, rotation, color and size follow the content text exactly, so a
        // change to one text's placement normally applies to both.
        Text text = page.layout.content.dateText;

        // set textView font
        dateText = VideoPlayerResource.setTextFont(getContext(), text.font);

        // set hor_align
        switch (text.hor_align) {
            case -1:
                dateText.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case 1:
                dateText.setGravity(Gravity.END);
                break;
            default:
                dateText.setGravity(Gravity.START);
                break;
        }

        // text width.
        int textWidth = (int) (fragmentWidth * text.w);

        // set textView layout params.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        // -1.0f again means center on that axis; any other value is a fraction of the frame width
        // or height.
        if (text.x == -1.0f) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            params.leftMargin = (int) (text.x * fragmentWidth);
        }
        if (text.y == -1.0f) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            params.topMargin = (int) (text.y * fragmentHeight);
        }
        dateText.setRotation(text.rotation);
        if (text.color != null) {
            dateText.setTextColor(Color.parseColor(StringConverter.RGBString(text.color.red, text.color.green, text.color.blue)));
        }

        dateText.setTextSize(text.size);
        dateText.setLayoutParams(params);

        // add to overlay layout
        videoLayoutOverlay.addView(dateText);
    }

    /***********************************
     * Add/Modify texts & textureViews *
     ***********************************/
    private void addTexts() {
        // remove previous layout if exists.
        clearTexts();

        // set full contentView & set gravity
        addContentText();

        // add dateText View
        addDateText();
    }

    /**
     * Hides the containers beyond videoCount and sizes and positions the remaining ones by
     * fractions of the frame. It reads page.layout.content.videos up to videoCount, which comes
     * from page.videos, so the layout list must be at least that long.
     */
    private void setTextures() {
        // hide unused textures.
        if (videoCount == 1) {
            videoLayoutTexture2.setVisibility(View.GONE);
            videoLayoutTexture3.setVisibility(View.GONE);
        }
        else if (videoCount == 2) {
            videoLayoutTexture3.setVisibility(View.GONE);
        }

        // set texture
        Video video;
        // Example: on a 1080 by 1440 frame a video with w = 0.5 and h = 0.5 gets a 540 by 720
        // container.
        for (int idx = 0; idx < videoCount; idx++) {
            video = page.layout.content.videos.get(idx);
            int textureWidth = (int) (fragmentWidth * video.w);
            int textureHeight = (int) (fragmentHeight * video.h);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textureWidth, textureHeight);

            // -1.0f centers the container on that axis, as with the text views.
            if (video.x == -1.0f)
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            else
                params.leftMargin = (int) (video.x * fragmentWidth);

            if (video.y == -1.0f)
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            else
                params.topMargin = (int) (video.y * fragmentHeight);

            // Replacing the params drops any earlier rules, so each rebuild from the layout
            // listener positions the container from scratch.
            videoLayoutTextures.get(idx).setLayoutParams(params);
        }
    }


    /******************
     * Load contents. *
     ******************/
    private void loadContents() {
        // Returns when the fragment is detached, since Glide needs a context.
        if (getContext() == null) {
            return;
        }

        // set background
        if (page.layout.content.background != null) {
            // The background image is optional; without it the overlay image view is left as it
            // is.
            Glide.with(getContext())
                    .load(page.layout.content.background)
                    .into(videoLayoutOverlayImage);
        }

        // set overlay
        for (int idx = 0; idx < page.images.size(); idx++) {
            // Page image idx goes into thumbnail idx, with a placeholder drawable on failure, so
            // page.images must not hold more than three entries.
            Glide.with(getContext())
                    .load(page.images.get(idx))
                    .error(R.drawable.img_page_placeholder)
                    .into(videoTextureOverlays.get(idx));
        }
    }
    /****************************************************
     * Send network request of video isSeen instantly. *
     ****************************************************/
    private void updateViewCount() {
        // Posts the page id as {"feed_id": id} so the server records the page as seen; the
        // response and any error are ignored.
        JSONObject jsonBody = new JSONObject();
        final String requestBody;
        try {
            jsonBody.put("feed_id", page.id);
            requestBody = jsonBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // request to update data on server.
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(getContext(), Request.Method.POST, "http://server.example/" + VIEW_URL, new Response.Listener<String>() {
            // Both listeners are empty, so a failed request is neither retried nor reported.
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body is sent as UTF-8 JSON; if that encoding is not supported the request
                // falls back to Volley's default body.
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return super.getBody();
                }
            }
        });
    }

    /*******************
     * Load video data. *
     *******************/
    private void loadVideos() {
        // Drops references for indices beyond videoCount so the lifecycle and tap code find no
        // player there.
        if (videoCount == 1) {
            player2 = null;
            player3 = null;
            surface2 = null;
            surface3 = null;
        } else if (videoCount == 2) {
            player3 = null;
            surface3 = null;
        }

        // Only the surface listeners are attached here; players are created later, when each
        // surface becomes available.
        setTexture(0);
        if (videoCount >= 2)
            setTexture(1);
        if (videoCount >= 3)
            setTexture(2);
    }

    /**
     * Attaches a surface listener to texture idx: when the surface appears it is wrapped and the
     * video plays if playback is allowed, and when it is destroyed the player is released before
     * its surface.
     */
    private void setTexture(int textureIdx) {
        if (textureIdx == 0) {
            videoTexture1.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    // The Surface wraps the texture so MediaPlayer can draw into it; playVideo
                    // reads this field when it creates the player.
                    surface1 = new Surface(surfaceTexture);
                    if (haveToPlayCondition()) {
                        playVideo(0);
                    }
                    // Only texture 0 sends the seen request, so one request is sent for a page
                    // however many videos it has.
                    if (haveToPlayCondition())
                        updateViewCount();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    // The player is released before the surface it renders into is released.
                    releaseVideo(0);
                    if (surface1 != null) {
                        surface1.release();
                        surface1 = null;
                    }
                    // Returning true tells the TextureView it may release the SurfaceTexture
                    // itself, since nothing renders into it after this.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });
        } else if (textureIdx == 1) {
            videoTexture2.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    // Same flow as texture 0, but without sending the seen request.
                    surface2 = new Surface(surfaceTexture);
                    if (haveToPlayCondition()) {
                        playVideo(1);
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    // Releases player 2 and then its surface, as for texture 0.
                    releaseVideo(1);
                    if (surface2 != null) {
                        surface2.release();
                        surface2 = null;
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });
        } else if (textureIdx == 2) {
            videoTexture3.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    surface3 = new Surface(surfaceTexture);
                    if (haveToPlayCondition()) {
                        playVideo(2);
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    releaseVideo(2);
                    if (surface3 != null) {
                        surface3.release();
                        surface3 = null;
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });
        }
    }

    /**
     * Playback is allowed only when the fragment is nested in a parent, attached and resumed, and
     * the parent's current position is this page's position; in MainActivity the feed tab must
     * also be the current tab.
     */
    private boolean haveToPlayCondition() {
        if (getParentFragment() == null)
            return false;
        else if (getActivity() == null)
            return false;
        else if (!fragmentResumed)
            return false;

        // The host is recognised by its simple class name, so renaming MainActivity would route it
        // through the branch below, which checks only the position.
        String activityName = getActivity().getClass().getSimpleName();
        if (activityName.equals("MainActivity")) {
            if (getCurrentTab() != MainActivity.FEED_TAB) {
                return false;
            } else if (getCurrentPosition() != position) {
                return false;
            } else {
                return true;
            }
        } else {
            if (getCurrentPosition() != position) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * True when every player the page uses is null, or when videoCount is not 1, 2 or 3. For
     * example, with two videos, player1 null and player2 set, it returns false.
     */
    private boolean isPlayerNull() {
        if (videoCount == 1) {
            if (player1 == null)
                return true;
        } else if (videoCount == 2) {
            if (player1 == null && player2 == null) {
                return true;
            }
        } else if (videoCount == 3) {
            if (player1 == null && player2 == null && player3 == null) {
                return true;
            }
        } else {
            // With zero or more than three videos the page is treated as having no players, so
            // onResume never resumes.
            return true;
        }
        return false;
    }

    /**
     * Returns -10 without a parent, which never equals a position read from the arguments, so
     * haveToPlayCondition stays false.
     */
    private int getCurrentPosition() {
        if (getParentFragment() == null)
            return -10;
        // The parent must be a PageVideoFragment, or this cast throws.
        return ((PageVideoFragment) getParentFragment()).getCurrentPosition();
    }

    /**
     * Returns -1 when detached or hosted by any activity other than MainActivity or
     * StackedActivity.
     */
    private int getCurrentTab() {
        if (getActivity() == null)
            return -1;
        String activityName = getActivity().getClass().getSimpleName();
        if (activityName.equals("MainActivity")) {
            return ((MainActivity) getActivity()).getCurrentTab();
        } else if (activityName.equals("StackedActivity")) {
            return ((StackedActivity) getActivity()).getCurrentTab();
        }
        return -1;
    }

    /**
     * 0 until a player has prepared; after that the longest duration seen, even if that player has
     * since been released.
     */
    public int getVideoDuration() {
        return videoDuration;
    }

    /**
     * Reports the playback position of the longest video; returns 0 when that player has been
     * released or is not yet prepared.
     */
    public int getVideoPosition() {
        if (longestVideoIdx == 0 && player1 != null && prepared1) {
            return player1.getCurrentPosition();
        } else if (longestVideoIdx == 1 && player2 != null && prepared2) {
            return player2.getCurrentPosition();
        } else if (longestVideoIdx == 2 && player3 != null && prepared3) {
            return player3.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /***************
     * Video Play *
     ***************/
    private void playVideo(int idx) {
        // Releasing first means any earlier player for this index is freed before a new one is
        // bound to the same surface.
        releaseVideo(idx);
        if (idx == 0) {
            try {
                // get video source path.
                String source = page.is_ready ? StringConverter.getCachedVideoUrl(getContext(), page.videos.get(0)) : page.originalVideos.get(0);

                // When the page is ready the video is played from the URL
                // StringConverter.getCachedVideoUrl returns, otherwise from the original video
                // URL.
                player1 = new MediaPlayer();

                player1.setDataSource(source);
                player1.setSurface(surface1);
                // Preparation runs asynchronously; playback starts in the prepared callback, not
                // here.
                player1.prepareAsync();
                player1.setLooping(true);
                // The callback records the duration, fits the texture to the video and starts only
                // if playback is still allowed, since the user may have scrolled or paused while
                // it was preparing.
                player1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // A release before preparation finished leaves player1 null, and the
                        // callback then stops.
                        if (player1 == null) {
                            return;
                        }
                        // Keeps the longest duration among prepared players; getVideoPosition
                        // reads the player at longestVideoIdx.
                        if (videoDuration < player1.getDuration()) {
                            longestVideoIdx = 0;
                            videoDuration = player1.getDuration();
                        }
                        VideoPlayerResource.updateTextureViewSize(mediaPlayer, videoTexture1);
                        // If conditions no longer hold the player stays paused yet is still marked
                        // prepared, so a later resumeVideo can start it directly.
                        if (haveToPlayCondition()) {
                            mediaPlayer.start();
                            videoTextureOverlay1.startAnimation(fadeOut1);
                        } else {
                            pauseVideo(0);
                        }
                        // Spinner hidden and prepared set true on both branches.
                        videoTextureLoading1.setVisibility(View.INVISIBLE);
                        prepared1 = true;
                    }
                });
                player1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        // Returning false lets MediaPlayer go on to its completion callback; none
                        // is registered here.
                        return false;
                    }
                });
                player1.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                        // Shows the spinner while the player buffers and hides it when buffering
                        // ends.
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            videoTextureLoading1.setVisibility(View.VISIBLE);
                        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            videoTextureLoading1.setVisibility(View.INVISIBLE);
                        }
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (idx == 1) {
            try {
                // Same flow as index 0 for the second video, with its own surface, flags, spinner
                // and fade.
                String source = page.is_ready ? StringConverter.getCachedVideoUrl(getContext(), page.videos.get(1)) : page.originalVideos.get(1);
                player2 = new MediaPlayer();
                player2.setDataSource(source);
                player2.setSurface(surface2);
                player2.prepareAsync();
                player2.setLooping(true);
                player2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Same release guard as player1, for player 2.
                        if (player2 == null) {
                            return;
                        }
                        if (videoDuration < player2.getDuration()) {
                            longestVideoIdx = 1;
                            videoDuration = player2.getDuration();
                        }
                        VideoPlayerResource.updateTextureViewSize(mediaPlayer, videoTexture2);
                        if (haveToPlayCondition()) {
                            mediaPlayer.start();
                            videoTextureOverlay2.startAnimation(fadeOut2);
                        } else {
                            pauseVideo(1);
                        }
                        videoTextureLoading2.setVisibility(View.INVISIBLE);
                        prepared2 = true;
                    }
                });
                player2.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        return false;
                    }
                });
                player2.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            videoTextureLoading2.setVisibility(View.VISIBLE);
                        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            videoTextureLoading2.setVisibility(View.INVISIBLE);
                        }
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (idx == 2) {
            try {
                String source = page.is_ready ? StringConverter.getCachedVideoUrl(getContext(), page.videos.get(2)) : page.originalVideos.get(2);
                player3 = new MediaPlayer();
                player3.setDataSource(source);
                player3.setSurface(surface3);
                player3.prepareAsync();
                player3.setLooping(true);
                player3.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Same release guard as player1, for player 3.
                        if (player3 == null) {
                            return;
                        }
                        if (videoDuration < player3.getDuration()) {
                            longestVideoIdx = 2;
                            videoDuration = player3.getDuration();
                        }
                        VideoPlayerResource.updateTextureViewSize(mediaPlayer, videoTexture3);
                        if (haveToPlayCondition()) {
                            mediaPlayer.start();
                            videoTextureOverlay3.startAnimation(fadeOut3);
                        } else {
                            pauseVideo(2);
                        }
                        videoTextureLoading3.setVisibility(View.INVISIBLE);
                        prepared3 = true;
                    }
                });
                player3.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        return false;
                    }
                });
                player3.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            videoTextureLoading3.setVisibility(View.VISIBLE);
                        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            videoTextureLoading3.setVisibility(View.INVISIBLE);
                        }
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pauses only a player that is playing; a null player or an index outside 0..2 is ignored.
     */
    private void pauseVideo(int idx) {
        if (idx == 0) {
            if (player1 != null && player1.isPlaying()) {
                player1.pause();
            }
        } else if (idx == 1) {
            if (player2 != null && player2.isPlaying()) {
                player2.pause();
            }
        } else if (idx == 2) {
            if (player3 != null && player3.isPlaying()) {
                player3.pause();
            }
        }
    }

    /**
     * A prepared, paused player is simply started; a missing player is rebuilt through playVideo;
     * a player still preparing is left for its own prepared callback.
     */
    private void resumeVideo(int idx) {
        if (idx == 0) {
            if (player1 != null && prepared1 && !player1.isPlaying()) {
                player1.start();
            } else if (player1 == null) {
                playVideo(0);
            }
        } else if (idx == 1) {
            if (player2 != null && prepared2 && !player2.isPlaying()) {
                player2.start();
            } else if (player2 == null) {
                playVideo(1);
            }
        } else if (idx == 2) {
            if (player3 != null && prepared3 && !player3.isPlaying()) {
                player3.start();
            } else if (player3 == null) {
                playVideo(2);
            }
        }
    }

    /**
     * Resets and releases the player, clears its reference and prepared flag, and shows the
     * thumbnail again so it covers the texture until a new video starts.
     */
    private void releaseVideo(int idx) {
        if (idx == 0) {
            if (player1 != null) {
                // reset before release returns the player to its idle state first.
                player1.reset();
                player1.release();
                player1 = null;
                prepared1 = false;
            }
            // The thumbnail is shown even when no player existed, so the texture is covered again
            // after every release.
            videoTextureOverlay1.setVisibility(View.VISIBLE);
        } else if (idx == 1) {
            if (player2 != null) {
                player2.reset();
                player2.release();
                player2 = null;
                prepared2 = false;
            }
            videoTextureOverlay2.setVisibility(View.VISIBLE);
        } else if (idx == 2) {
            if (player3 != null) {
                player3.reset();
                player3.release();
                player3 = null;
                prepared3 = false;
            }
            videoTextureOverlay3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public entry points for the parent: each applies the indexed method to video 0 and then to 1
     * and 2 only while page.videos has that many entries. This one also sends the seen request
     * before restarting the players.
     */
    public void playVideo() {
        updateViewCount();
        playVideo(0);
        // The early returns stop at the page's video count, so unused indices are never touched.
        if (page.videos.size() == 1) return;
        playVideo(1);
        if (page.videos.size() == 2) return;
        playVideo(2);
    }

    /**
     * Pauses every player of the page; onPause also uses this.
     */
    public void pauseVideo() {
        pauseVideo(0);
        if (page.videos.size() == 1) return;
        pauseVideo(1);
        if (page.videos.size() == 2) return;
        pauseVideo(2);
    }

    /**
     * Resumes every video, rebuilding any player that has been released.
     */
    public void resumeVideo() {
        resumeVideo(0);
        if (page.videos.size() == 1) return;
        resumeVideo(1);
        if (page.videos.size() == 2) return;
        resumeVideo(2);
    }

    /**
     * Releases every player; surfaces are left to the texture destroyed callbacks.
     */
    public void releaseVideo() {
        releaseVideo(0);
        if (page.videos.size() == 1) return;
        releaseVideo(1);
        if (page.videos.size() == 2) return;
        releaseVideo(2);
    }


    /**
     * Builds the three 800 ms fades for the thumbnails. Each hides its overlay when it ends,
     * because an AlphaAnimation without fillAfter returns the view to full opacity once it
     * finishes.
     */
    private void setAnimations() {
        fadeOut1 = new AlphaAnimation(1.0f, 0.0f);
        fadeOut1.setInterpolator(new AccelerateInterpolator());
        fadeOut1.setDuration(FADE_OUT_DURATION);
        fadeOut1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Keeps thumbnail 1 hidden after the fade; releaseVideo makes it visible again.
                videoTextureOverlay1.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeOut2 = new AlphaAnimation(1.0f, 0.0f);
        fadeOut2.setInterpolator(new AccelerateInterpolator());
        fadeOut2.setDuration(FADE_OUT_DURATION);
        fadeOut2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                videoTextureOverlay2.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeOut3 = new AlphaAnimation(1.0f, 0.0f);
        fadeOut3.setInterpolator(new AccelerateInterpolator());
        fadeOut3.setDuration(FADE_OUT_DURATION);
        fadeOut3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                videoTextureOverlay3.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Briefly shows the gradient and username, renders the overlay layer to a bitmap, scales it to
     * 720 by 960 and writes it as PNG to the cache path, then hides both again. It returns an
     * empty string when detached, and the computed path even if opening the file fails.
     */
    public String createOverlayImage() {
        FileOutputStream out = null;
        String filePath = "";

        try {
            if (getContext() != null) {
                // Made visible before the snapshot so the rendered image includes the gradient and
                // the author label.
                videoLayoutOverlayGradient.setVisibility(View.VISIBLE);
                videoLayoutOverlayUsername.setVisibility(View.VISIBLE);

                // The path comes from VideoPlayerResource and is the value this method returns.
                filePath = VideoPlayerResource.getCacheImagePath(getContext());

                // get bitmap from videoLayoutOverlay
                Bitmap src = VideoPlayerResource.getBitmapFromView(videoLayoutOverlay, 0);
                // 720 by 960 keeps the 3:4 frame ratio; filter set to false scales without
                // bilinear filtering.
                Bitmap res = Bitmap.createScaledBitmap(src, 720, 960, false);

                // PNG is a lossless format, the compression factor (100) is ignored
                out = new FileOutputStream(filePath);
                // The quality argument has no effect for PNG output.
                res.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (FileNotFoundException fne) {
            fne.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Hidden again on every path, so on screen the gradient and username are visible only
        // while the snapshot is taken.
        videoLayoutOverlayGradient.setVisibility(View.INVISIBLE);
        videoLayoutOverlayUsername.setVisibility(View.INVISIBLE);
        return filePath;
    }

    /**
     * True only when every player the page uses has finished preparing.
     */
    public boolean isPrepared() {
        if (videoCount == 1) {
            return prepared1;
        }
        else if (videoCount == 2) {
            if (!prepared1 || !prepared2) {
                return false;
            }
            return true;
        }
        else if (videoCount == 3) {
            if (!prepared1 || !prepared2 || !prepared3) {
                return false;
            }
            return true;
        }

        // Pages with zero or more than three videos never count as prepared.
        return false;
    }

    /****************
     * LifeCycle. *
     ****************/
    @Override
    public void onPause() {
        // The flag is cleared before pausing so a prepared callback that arrives later pauses
        // instead of starting.
        fragmentResumed = false;
        pauseVideo();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The flag must be set before the check, since haveToPlayCondition requires it.
        fragmentResumed = true;
        super.onResume();
        // Resumes only when at least one player exists; otherwise players are created by the
        // surface callbacks or by playVideo().
        if (haveToPlayCondition() && !isPlayerNull())
            resumeVideo();
    }

    @Override
    public void onDestroy() {
        // release videos.
        fragmentResumed = false;
        // Releases every player; each surface is released by its texture's destroyed callback.
        releaseVideo();
        super.onDestroy();
    }
}
