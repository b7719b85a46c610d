/*
 * Shows a vertically paged video feed of pages and the action bar for the page on screen: author,
 * like, scrap, comments and a "more" menu. Pages come either from the feed endpoint, paged
 * backwards by cursor, or from a list and URL passed in the arguments. Each selected page plays
 * its video, resets and refetches its comment state, and refreshes the text bar through
 * updateTextInfo. Like, scrap, block and delete calls update the shared Page objects, so the UI
 * reflects the server result. It also tracks video-upload progress pushed through a broadcast
 * receiver, and can merge a page's videos and overlay image into one file with FFmpeg.
 */
package com.callerix.magg.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.daasuu.gpuv.composer.FillMode;
import com.daasuu.gpuv.composer.GPUMp4Composer;
import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.callerix.magg.R;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.adapter.CommentAdapter;
import com.callerix.magg.adapter.PagePagerAdapter;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.FeedUpdateReceiver;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Comment;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;
import com.callerix.magg.view.VerticalViewPager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment owns both the page list and the comment list of the current page. Many callbacks
 * talk to the host only when it is a StackedActivity, which is found by comparing the simple class
 * name, so any other host gets no comment, slider or scrap callbacks.
 */
public class FeedFragment extends Fragment {

    //URL
    public static final String COMMENT_URL = "api/comment?feed_id=";
    /**
     * Relative paths joined to the server base. COMMENT_URL ends in "feed_id=" so a page id can be
     * appended, and CURSOR_ID_URL is appended after that to ask for comments older than a cursor
     * id.
     */
    public static final String UPLOAD_COMMENT_URL = "api/comment";
    public static final String CURSOR_ID_URL = "&direction=before&cursor_id=";
    public static final String BLOCK_USER_URL = "api/block_user";
    public static final String LIKE_URL = "api/like";
    public static final String SCRAP_URL = "api/scrap";
    public static final String NOTI_URL = "api/noti";
    public static final String FEED_URL = "api/feed";

    //Tag for passing arguments
    public static final String PAGES_TAG = "magg pages tag";
    /**
     * Bundle keys written by the newInstance overloads and read back in onCreate; the two sides
     * must use the same constants.
     */
    public static final String POSITION_TAG = "magg position tag";
    public final static String URL_TAG = "magg url tag";
    public final static String HAS_BEFORE_TAG = "magg has before tag";
    public final static String LAST_ID_TAG = "magg last id tag";
    public final static String HAVE_TO_OPEN_COMMENT_TAG = "magg have to open comment tag";

    /**
     * Milliseconds the like spring stays at its raised end value before likeAnimation sets it back
     * to 0.
     */
    public final static int LIKE_ANIMATION_DURATION = 100;

    /**
     * Header bar that scrolls the pager to the top when tapped; hidden when the fragment was
     * opened with arguments.
     */
    private RelativeLayout feedUpperBar;

    /**
     * Pull-to-refresh wrapper around the pager. onPageSelected enables it only on position 0, so a
     * downward swipe on a later page moves the pager instead of refreshing.
     */
    private SwipeRefreshLayout pageRefreshLayout;
    private RelativeLayout pageVerticalPagerLayout;
    private LinearLayout pageLoadAnimation;
    private VerticalViewPager pageVerticalPager;
    private RelativeLayout pageLoadFailedLayout;

    /**
     * Scrap button moved by a horizontal drag gesture, with the colour transitions, label and pin
     * rotation that mirror the scrap state.
     */
    private RelativeLayout feedMoreBtn;
    private RelativeLayout feedScrapBtn;
    private View feedScrapBackground;
    private View feedScrapOctagon;
    private TextView feedScrapText;
    private ImageView feedScrapPin;
    private LinearLayout feedTextLayout;
    private RelativeLayout feedProfileImageBtn;
    private CircleImageView feedProfileImage;
    private LinearLayout feedUserBtn;
    private TextView feedUsername;
    private TextView feedSubscribeBtn;
    private LinearLayout feedLikeBtn;
    private LinearLayout feedCommentBtn;
    private ImageView feedLikeImage;
    private ImageView feedCommentImage;
    /**
     * Playback bar for the current video, updated every UPDATING_INTERVAL_MS by PositionRunnable.
     */
    private ProgressBar feedVideoProgress;
    private RelativeLayout feedScrapThumbnailLayout;
    private ImageView feedScrapThumbnail;
    /**
     * Overlay showing video upload progress. The public show/hide/progress methods below drive it,
     * and hidingProgress records that the user dismissed it.
     */
    private RelativeLayout videoUploadProcessLayout;
    private ProgressBar videoUploadProgressBar;
    private TextView videoUploadProcessText;
    private RelativeLayout videoUploadProcessCloseBtn;

    /**
     * Built in setPager and rebuilt by clearPages; getFragment(position) on it may return null for
     * positions whose fragment does not exist.
     */
    private PagePagerAdapter pagePagerAdapter;

    /**
     * Backing list for the pager. updatePager replaces the reference and hands the same list to
     * the adapter, so adding to it must be followed by updatePager.
     */
    private ArrayList<Page> pages = new ArrayList<>();
    /**
     * Paging metadata copied from the last feed response. pageHasBefore decides whether reaching
     * the last page loads more, and pageLastId is the cursor for that request.
     */
    private int pageCount = 0;
    private boolean pageHasBefore = false;
    private boolean pageHasAfter = false;
    private int pageFirstId;
    private int pageLastId;

    /**
     * Comments of the current page. removeAllComments resets them on each page change, and the
     * activity pushes them into its comment view through updateComments.
     */
    private ArrayList<Comment> comments = new ArrayList<>();
    private int commentCount = 0;
    /**
     * Public so the hosting activity can read whether older comments exist and whether the current
     * page's comments have arrived.
     */
    public boolean commentHasBefore = false;
    public boolean commentHasAfter = false;
    public boolean isCommentsLoaded = false;
    private int commentFirstId;
    private int commentLastId;
    /**
     * URL for the next older batch of comments, rebuilt from the current page id and commentLastId
     * each time a response reports has_before.
     */
    public String commentPaginationUrl;

    // Periodically updates the video progress bar of the current page
    private Runnable PositionRunnable = new Runnable() {
        @Override
        public void run() {
            // The current fragment or page may be missing while the pager is empty or being
            // rebuilt; in that case the bar is left unchanged but the loop keeps running.
            PageVideoFragment fragment = getCurrentFragment();
            if (fragment != null && getCurrentPage() != null) {
                int progress = 0;
                // Scales position/duration to the bar's maximum. With a maximum of 1000, a
                // position of 2500 ms in a 10000 ms video gives 1000 × 0.25 = 250. A zero duration
                // or an unprepared player gives 0 and avoids dividing by zero.
                if (fragment.isPrepared() && fragment.getVideoDuration() != 0) {
                    progress = (int) (getResources().getInteger(R.integer.progress_bar_max)
                            * ((float) fragment.getVideoPosition() / fragment.getVideoDuration()));
                }
                feedVideoProgress.setProgress(progress);
            }
            // Reposts itself, so the update repeats until onDestroy removes the callback.
            positionHandler.postDelayed(this, UPDATING_INTERVAL_MS);
        }
    };
    /**
     * Delay in milliseconds between progress updates.
     */
    public final int UPDATING_INTERVAL_MS = 10;
    /**
     * Created in setHandler during onCreateView; onDestroy relies on it being set there.
     */
    private Handler positionHandler;

    /**
     * Set by calculateScreenSize when the 3:4 pager area (width × 4/3) would be taller than the
     * screen.
     */
    private boolean isLandscape = false;
    /**
     * Set by removeUpperBar. calculateScreenSize reads it to decide whether the general upper bar
     * still takes space.
     */
    private boolean isUpperBarHidden = false;

    private int screenWidth;
    private int screenHeight;

    /**
     * Position selected before the latest page change. It is used to stop that page's video and to
     * log whether the user moved by one page forward or back.
     */
    private int lastPosition = 0;

    /**
     * Position to open on when pages were passed in; afterwards mirrors the selected position.
     */
    public int currentPosition = 0;

    /**
     * Result of the notification check; true opens the notice dialog instead of loading pages.
     */
    private boolean hasNotification = false;

    /**
     * Receiver for upload progress broadcasts, constructed with this fragment; receiverRegistered
     * keeps register and unregister paired.
     */
    private FeedUpdateReceiver receiver;

    /**
     * True unless arguments were supplied. It chooses between fetching the main feed and showing
     * the passed list, and whether the upper bar stays visible.
     */
    public boolean isFromMain = true;
    /**
     * Base URL used to page further back in the passed list; getMorePages appends the cursor with
     * "?" or "&" depending on whether it already has a query.
     */
    private String passedUrl;

    /**
     * When true, updatePager opens the comment layout half a second after pages are shown, then
     * clears the flag so it happens once.
     */
    private boolean haveToOpenComment = false;

    private View view;

    /**
     * X position of the scrap button before any drag, captured on the first ACTION_DOWN; -1 means
     * not yet recorded. The pin rotation is measured from it.
     */
    private float scrapBtnFirstPos = -1;
    /**
     * TransitionDrawables taken from the octagon and background views. startTransition and
     * reverseTransition switch between the unscrapped and scrapped looks.
     */
    private TransitionDrawable octagonTransition;
    private TransitionDrawable backgroundTransition;
    /**
     * Scrap look currently shown. It is compared with the page's scrap_status so the transitions
     * run only when the look must change; running forward twice would not toggle correctly.
     */
    private boolean isCurrentPageScrapped = false;

    /**
     * Cache file paths for one page's videos and the number finished. downloadVideos fills them
     * and resizeVideos reads them by the same index.
     */
    private ArrayList<String> downloadedVideos = new ArrayList<>();
    private int downloadedVideoCnt = 0;

    /**
     * Output paths of the resized videos, in input order, and a completion counter that triggers
     * createOverlayVideo once every video is done.
     */
    private ArrayList<String> resizedVideos = new ArrayList<>();
    private int resizedVideoCnt = 0;

    /**
     * Public flag so the pause/resume code registers the receiver only once and unregisters only
     * what was registered.
     */
    public boolean receiverRegistered = false;

    /**
     * Set from outside before the view is created; onCreateView shows the upload overlay when it
     * is true.
     */
    public boolean isUploadingPage = false;

    /**
     * Becomes true when the user closes the upload overlay. Later progress calls then keep only
     * the bar visible instead of reopening the whole overlay.
     */
    private boolean hidingProgress = false;

    public FeedFragment() {
    }

    /**
     * Instance with no arguments; isFromMain stays true and the main feed is fetched from the
     * server.
     */
    public static FeedFragment newInstance() {
        return new FeedFragment();
    }

    /**
     * Instance that shows a given page list, starting at position. url and lastId let it load
     * older pages, and hasBefore says whether any exist.
     */
    public static FeedFragment newInstance (ArrayList<Page> pages, int position, String url, boolean hasBefore, int lastId) {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putSerializable(PAGES_TAG, pages);
        args.putInt(POSITION_TAG, position);
        args.putString(URL_TAG, url);
        args.putBoolean(HAS_BEFORE_TAG, hasBefore);
        args.putInt(LAST_ID_TAG, lastId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the overload above, plus a flag that opens the comment layout once the pages are
     * shown.
     */
    public static FeedFragment newInstance (ArrayList<Page> pages, int position, String url, boolean hasBefore, int lastId, boolean haveToOpenComment) {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putSerializable(PAGES_TAG, pages);
        args.putInt(POSITION_TAG, position);
        args.putString(URL_TAG, url);
        args.putBoolean(HAS_BEFORE_TAG, hasBefore);
        args.putInt(LAST_ID_TAG, lastId);
        args.putBoolean(HAVE_TO_OPEN_COMMENT_TAG, haveToOpenComment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reading arguments before super.onCreate sets up the fields that setLayout and getPages
        // use later in onCreateView. Having any arguments at all switches the fragment out of
        // main-feed mode.
        if(getArguments() != null) {
            pages = (ArrayList<Page>) getArguments().getSerializable(PAGES_TAG);
            currentPosition = getArguments().getInt(POSITION_TAG);
            passedUrl = getArguments().getString(URL_TAG, "");
            pageHasBefore = getArguments().getBoolean(HAS_BEFORE_TAG, false);
            // -1 is the fallback cursor when no last id was passed.
            pageLastId = getArguments().getInt(LAST_ID_TAG, -1);
            haveToOpenComment = getArguments().getBoolean(HAVE_TO_OPEN_COMMENT_TAG, false);
            isFromMain = false;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.fragment_feed, container, false);

        // Binds every view before the setup calls below, because they all reach the fields
        // directly.
        PhoneController.setupUI(getActivity(), view.findViewById(R.id.feedLayout));

        feedUpperBar = (RelativeLayout) view.findViewById(R.id.feedUpperBar);

        pageRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pageRefreshLayout);
        pageVerticalPagerLayout = (RelativeLayout) view.findViewById(R.id.pageVerticalPagerLayout);
        pageLoadAnimation = (LinearLayout) view.findViewById(R.id.pageLoadAnimation);
        pageVerticalPager = (VerticalViewPager) view.findViewById(R.id.pageVerticalPager);
        pageLoadFailedLayout = (RelativeLayout) view.findViewById(R.id.pageLoadFailedLayout);
        feedMoreBtn = (RelativeLayout) view.findViewById(R.id.feedMoreBtn);
        feedScrapBtn = (RelativeLayout) view.findViewById(R.id.feedScrapBtn);
        feedScrapBackground = (View) view.findViewById(R.id.feedScrapBackground);
        feedScrapOctagon = (View) view.findViewById(R.id.feedScrapOctagon);
        feedScrapText = (TextView) view.findViewById(R.id.feedScrapText);
        feedScrapPin = (ImageView) view.findViewById(R.id.feedScrapPin);
        feedTextLayout = (LinearLayout) view.findViewById(R.id.feedTextLayout);
        feedProfileImageBtn = (RelativeLayout) view.findViewById(R.id.feedProfileImageBtn);
        feedProfileImage = (CircleImageView) view.findViewById(R.id.feedProfileImage);
        feedVideoProgress = (ProgressBar) view.findViewById(R.id.feedVideoProgress);
        feedUserBtn = (LinearLayout) view.findViewById(R.id.feedUserBtn);
        feedUsername = (TextView) view.findViewById(R.id.feedUsername);
        feedSubscribeBtn = (TextView) view.findViewById(R.id.feedSubscribeBtn);
        feedLikeBtn = (LinearLayout) view.findViewById(R.id.feedLikeBtn);
        feedCommentBtn = (LinearLayout) view.findViewById(R.id.feedCommentBtn);
        feedLikeImage = (ImageView) view.findViewById(R.id.feedLikeImage);
        feedCommentImage = (ImageView) view.findViewById(R.id.feedCommentImage);
        feedScrapThumbnailLayout = (RelativeLayout) view.findViewById(R.id.feedScrapThumbnailLayout);
        feedScrapThumbnail = (ImageView) view.findViewById(R.id.feedScrapThumbnail);

        videoUploadProcessLayout = (RelativeLayout) view.findViewById(R.id.videoUploadProcessLayout);
        videoUploadProgressBar = (ProgressBar) view.findViewById(R.id.videoUploadProgressBar);
        videoUploadProcessText = (TextView) view.findViewById(R.id.videoUploadProcessText);
        videoUploadProcessCloseBtn = (RelativeLayout) view.findViewById(R.id.videoUploadProcessCloseBtn);

        // These casts require the backgrounds of the octagon and background views to be
        // TransitionDrawables; scrapAnimation depends on them.
        octagonTransition = (TransitionDrawable) feedScrapOctagon.getBackground();
        backgroundTransition = (TransitionDrawable) feedScrapBackground.getBackground();

        // Order matters. setLayout measures the screen, setButtons then reads screenWidth for the
        // scrap drag limits, and setPager creates the adapter that getPages fills. setAnimation
        // must run before likeAnimation is first used.
        setLayout();
        setButtons();
        setPager();

        getPages();

        // Starts the progress loop, which keeps running until onDestroy.
        setHandler();

        setAnimation();

        // Restores the upload overlay when the view is recreated while an upload is still in
        // progress.
        if (isUploadingPage) {
            showUploadProcess();
        }

        return view;
    }

    /**
     * Shows the notice dialog stretched to full width on a transparent window. The attributes are
     * changed after show(), when the dialog window is available.
     */
    private void showNoti() {
        if (getActivity() == null) return;
        UpdateNotiDialog updateNotiDialog = new UpdateNotiDialog(getActivity());
        updateNotiDialog.show();
        updateNotiDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(updateNotiDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        updateNotiDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Asks the server whether a notice is pending. When the status is true the dialog is shown and
     * pages are not loaded. Otherwise the feed loads through getPages. A parse or network error
     * does neither.
     */
    private void checkNoti() {
        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(
                getContext(),
                com.android.volley.Request.Method.GET,
                "http://backend.example/" + NOTI_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            hasNotification = responseObject.getBoolean("status");
                            if (hasNotification) {
                                showNoti();
                            } else {
                                getPages();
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
                }
        ));
    }

    /**
     * Sizes the pager and text bar from the screen. The pager aims for 3:4 (height = width × 4/3).
     * For example, a 1080×1920 screen wants a 1440 px pager, which fits, so the portrait branch
     * runs. With a screen height of 1280 it would not fit, so the landscape branch shrinks the
     * pager's width instead.
     */
    private void calculateScreenSize() {
        screenWidth = ScreenInfo.getScreenWidth(getActivity());
        screenHeight = ScreenInfo.getScreenHeight(getActivity());

        // The scrap thumbnail takes a fifth of the screen width, for example 216 px on a 1080 px
        // screen.
        feedScrapThumbnailLayout.getLayoutParams().width = screenWidth / 5;

        if ((int) (screenWidth * (4f/3f)) > screenHeight) {
            isLandscape = true;
            feedTextLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // On each layout pass, the text bar is cut to the medium height and its extra
                    // height goes to the pager. The pager width is then set from that height at
                    // 3:4. For example, a 900 px pager with a 300 px text bar and a 200 px medium
                    // height becomes 1000 px tall and 750 px wide.
                    int pagerHeight = pageRefreshLayout.getMeasuredHeight();
                    int textHeight = feedTextLayout.getMeasuredHeight();
                    int dummyHeight = getResources().getDimensionPixelSize(R.dimen.feed_text_info_layout_medium);
                    pagerHeight += textHeight - dummyHeight;
                    feedTextLayout.getLayoutParams().height = dummyHeight;
                    pageRefreshLayout.getLayoutParams().height = pagerHeight;
                    pageVerticalPager.getLayoutParams().width = (int) (pagerHeight / (4f/3f));
                }
            });
        } else {
            // Portrait: the pager is exactly width × 4/3 tall. The text bar gets what remains
            // after the status bar and bottom tab height are removed.
            pageRefreshLayout.getLayoutParams().height = (int) (screenWidth * (4f/3f));
            // Before any upper bar is taken out, this is the space below the status bar and above
            // the bottom tabs.
            int leftSpaceForTextLayout = ScreenInfo.getScreenHeight(getActivity()) -
                    //상태바의 높이를 뺀다
                    ScreenInfo.getStatusBarHeight(getContext()) -
                    //하단바의 높이를 뺀다
                    getResources().getDimensionPixelSize(R.dimen.general_bottom_tab_height);
            //꽉 차있는 경우 무조건 상단 바를 삭제함
            if (leftSpaceForTextLayout < getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height) +
                    getResources().getDimensionPixelSize(R.dimen.feed_upper_bar_height) +
                    (int) (ScreenInfo.getScreenWidth(getActivity()) * (4f/3f)) +
                    getResources().getDimensionPixelSize(R.dimen.feed_text_info_layout_minimum)) {
                removeUpperBar();
            }
            // Takes off the feed bar and the pager height. The general upper bar is also
            // subtracted unless removeUpperBar has hidden it, leaving the height actually left for
            // the text bar.
            leftSpaceForTextLayout = leftSpaceForTextLayout -
                    getResources().getDimensionPixelSize(R.dimen.feed_upper_bar_height) -
                    (int) (ScreenInfo.getScreenWidth(getActivity()) * (4f/3f));
            if (!isUpperBarHidden) {
                leftSpaceForTextLayout -= getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height);
            }
            // When even the minimum text height does not fit, the profile image button is narrowed
            // by the minimum margin.
            if (leftSpaceForTextLayout < getResources().getDimensionPixelSize(R.dimen.feed_text_info_layout_minimum)) {
               int marginSize = getResources().getDimensionPixelSize(R.dimen.feed_text_info_minimum_margin);
               feedProfileImageBtn.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.feed_profile_image_size) -
                       marginSize;
                feedProfileImageBtn.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.feed_profile_image_size) -
                        marginSize;
            }
            // If the measured text bar is taller than the maximum, it is capped at the maximum.
            // The extra goes to the refresh layout, while the pager itself is held at width × 4/3.
            feedTextLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int pagerHeight = pageRefreshLayout.getMeasuredHeight();
                    int textHeight = feedTextLayout.getMeasuredHeight();
                    int dummyHeight = getResources().getDimensionPixelSize(R.dimen.feed_text_info_layout_maximum);
                    if (textHeight > dummyHeight) {
                        feedTextLayout.getLayoutParams().height = dummyHeight;
                        pageRefreshLayout.getLayoutParams().height = pagerHeight + textHeight - dummyHeight;
                        pageVerticalPager.getLayoutParams().height = (int) (screenWidth * (4f/3f));
                    }
                }
            });
        }
    }

    /**
     * Asks a StackedActivity host to drop its upper bar. The flag is set in every case, so the
     * size calculation always treats the bar as gone.
     */
    private void removeUpperBar() {
        if (getActivity() == null) return;
        if (getActivity().getClass().getSimpleName().equals("StackedActivity")) {
            ((StackedActivity) getActivity()).removeUpperBar();
        }
        isUpperBarHidden = true;
    }

    /**
     * A Handler created on the main thread, so PositionRunnable can touch the progress bar.
     */
    private void setHandler() {
        positionHandler = new Handler();
        positionHandler.postDelayed(PositionRunnable, UPDATING_INTERVAL_MS);
    }

    private void setButtons() {
        feedUpperBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });

        feedProfileImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCurrentPage() == null) return;
                goToUser(getCurrentPage().user);
            }
        });

        feedUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCurrentPage() == null) return;
                goToUser(getCurrentPage().user);
            }
        });

        // The icon flips and the spring pops before the request is sent. likePage and unlikePage
        // then set like_status from the response, and on failure they restore it and redraw
        // through updateTextInfo.
        feedLikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Page current = getCurrentPage();
                if (current == null) return;

                //좋아요는 클릭과 동시에 바뀜
                likeAnimation(!current.like_status);

                // The branch uses the state before the tap, so a liked page sends the unlike
                // request.
                if (current.like_status) {
                    unlikePage(current);
                } else {
                    likePage(current);
                }
            }
        });

        // With a StackedActivity host, a tap closes an open slider; otherwise it opens the more
        // menu. Any other host ignores the tap.
        feedMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                if (getActivity().getClass().getSimpleName().equals("StackedActivity")) {
                    StackedActivity stackedActivity = (StackedActivity) getActivity();
                    if (stackedActivity.isSliderLayoutOpened()) {
                        stackedActivity.closeSliderLayout();
                    } else {
                        stackedActivity.openMoreLayout();
                    }
                }
            }
        });

        feedCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCommentLayout();
            }
        });

        // Drag-to-scrap. The button follows the finger horizontally but never goes left of
        // maxPoint. Once it passes left of activatingPoint the phone vibrates once, and releasing
        // there toggles the scrap. Releasing anywhere else springs the pin back to the current
        // state.
        feedScrapBtn.setOnTouchListener(new View.OnTouchListener() {
            PointF DownPT = new PointF();
            PointF StartPT = new PointF();
            // Computed when the listener is created, so screenWidth must already be set by
            // calculateScreenSize. For a 1000 px screen, maxPoint is 550 and activatingPoint is
            // 650.
            int maxPoint = (int) (screenWidth * 0.55);
            int activatingPoint = (int) (screenWidth * 0.65);
            // ifRinged limits the vibration to once per gesture. doAction remembers whether the
            // last move ended past activatingPoint.
            boolean ifRinged = false;
            boolean doAction = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eid = event.getAction();
                switch (eid) {
                    case MotionEvent.ACTION_MOVE:
                        // Finger offset from the down point, added to the button's X at the last
                        // event to give the new X.
                        PointF mv = new PointF(event.getX() - DownPT.x, event.getY() - DownPT.y);
                        int newPoint = (int) (StartPT.x + mv.x);
                        // Below maxPoint the button is pinned at maxPoint, so it cannot be dragged
                        // further left.
                        if (newPoint >= maxPoint) {
                            feedScrapBtn.setX(newPoint);

                            Page current = getCurrentPage();
                            if (current != null && current.scrap_status) {
                                // Scrapped pages unwind the pin from 90 degrees as the button is
                                // pulled. With first X 850 and activating X 650, newPoint 750
                                // gives 90 − (100/200) × 90 = 45 degrees, clamped at 0.
                                float rotateArg = 90 - (((scrapBtnFirstPos - (float) newPoint) / (scrapBtnFirstPos - (float) activatingPoint)) * 90);
                                if (rotateArg > 0)
                                    feedScrapPin.setRotation(rotateArg);
                                else
                                    feedScrapPin.setRotation(0);
                            } else {
                                // Unscrapped pages turn the pin from 0 toward 90 with the same
                                // ratio: newPoint 750 gives 45 degrees, and at or past 650 it is
                                // held at 90.
                                float rotateArg = ((scrapBtnFirstPos - (float) newPoint) / (scrapBtnFirstPos - (float) activatingPoint)) * 90;
                                if (rotateArg < 90)
                                    feedScrapPin.setRotation(rotateArg);
                                else
                                    feedScrapPin.setRotation(90);
                            }
                        } else {
                            feedScrapBtn.setX(maxPoint);
                        }
                        if (newPoint < activatingPoint) {
                            doAction = true;
                            if (!ifRinged) {
                                PhoneController.vibratePhone(getContext());
                                ifRinged = true;
                            }
                        } else {
                            doAction = false;
                        }
                        // Stored as the base for the next move event, so each move is applied from
                        // where the button now sits.
                        StartPT = new PointF(feedScrapBtn.getX(), feedScrapBtn.getY());
                        break;
                    case MotionEvent.ACTION_DOWN:
                        DownPT.x = event.getX();
                        DownPT.y = event.getY();
                        StartPT = new PointF(feedScrapBtn.getX(), feedScrapBtn.getY());

                        // Only the first press records the resting X, so later drags measure
                        // rotation from the same origin.
                        if (scrapBtnFirstPos == -1) {
                            scrapBtnFirstPos = feedScrapBtn.getX();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Slides the button back to its layout position whatever the outcome, and
                        // re-arms the vibration for the next drag.
                        feedScrapBtn.animate().translationX(0).withLayer();
                        ifRinged = false;
                        Page current = getCurrentPage();
                        if (current == null) return true;
                        if (doAction) {
                            if (current.scrap_status) {
                                unscrapPage(current);
                            } else {
                                scrapPage(current);
                            }
                            doAction = false;
                            // The flag is flipped at once, before the request answers. scrapPage
                            // and unscrapPage correct it from the response or restore it on
                            // failure.
                            current.scrap_status = !current.scrap_status;
                            if (current.scrap_status) {
                                if (!isCurrentPageScrapped) {
                                    scrapAnimation(true);
                                }
                                scrapThumbnailAnimation();
                            } else {
                                if (isCurrentPageScrapped) {
                                    scrapAnimation(false);
                                }
                            }
                            // Keeps the shown look in step, so the next updateTextInfo does not
                            // replay the transition.
                            isCurrentPageScrapped = current.scrap_status;
                        } else {
                            // Drag not far enough: the pin returns to 90 or 0 degrees to match the
                            // unchanged state.
                            if (current.scrap_status) {
                                feedScrapPin.animate().rotation(90).withLayer();
                            } else {
                                feedScrapPin.animate().rotation(0).withLayer();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        videoUploadProcessCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the overlay as dismissed, so later progress updates show only the bar.
                hidingProgress = true;
                hideUploadProcessLayout();
            }
        });

        // Tapping the failure view retries the same load as a pull-to-refresh.
        pageLoadFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPages();
            }
        });
    }

    /**
     * Toggles the host's slider: an open slider is closed, otherwise the comment layout opens.
     * Used by the comment button and by the delayed open in updatePager.
     */
    private void openCommentLayout() {
        if (getActivity() == null) return;
        if (getActivity().getClass().getSimpleName().equals("StackedActivity")) {
            StackedActivity stackedActivity = (StackedActivity) getActivity();
            if (stackedActivity.isSliderLayoutOpened()) {
                stackedActivity.closeSliderLayout();
            } else {
                stackedActivity.openCommentLayout();
            }
        }
    }

    /**
     * Opens the profile screen in a new StackedActivity, passing the current tab so the new screen
     * can show it, then logs the event.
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
     * Stops the spinner at once and reloads. In main-feed mode that refetches from the server;
     * with passed pages it just shows them again.
     */
    private void refreshPages() {
        pageRefreshLayout.setRefreshing(false);
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("refresh_feed");
        getPages();
    }

    /**
     * Hooks up pull-to-refresh, hides the feed bar when pages were passed in, then sizes the
     * layout.
     */
    private void setLayout() {
        pageRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent);
        pageRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPages();
            }
        });

        if (!isFromMain) {
            feedUpperBar.setVisibility(View.GONE);
        }

        calculateScreenSize();
    }

    /**
     * Pager setup. The adapter shares the pages list, and the listener drives playback, the text
     * bar, comment reset, refresh enabling and loading of older pages on each selection.
     */
    private void setPager() {
        pagePagerAdapter = new PagePagerAdapter(getChildFragmentManager(), pages);
        pageVerticalPager.setAdapter(pagePagerAdapter);
        // Slows page scroll animations by the factor given. Up to three pages on each side stay
        // alive, so their fragments exist when getFragment is called.
        pageVerticalPager.setScrollDurationFactor(4);
        pageVerticalPager.setOffscreenPageLimit(3);
        pageVerticalPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Comments belong to one page, so they are cleared on every change and must be
                // fetched again for the new page.
                removeAllComments();
                if (position == 0) {
                    pageRefreshLayout.setEnabled(true);
                } else {
                    pageRefreshLayout.setEnabled(false);
                }

                //페이지가 바뀌면 전에 있던 페이지의 재생을 멈추고 새로운 페이지의 재생을 시작함
                PageVideoFragment last = pagePagerAdapter.getFragment(lastPosition);
                // Pauses and then releases the previous page's player before starting the new one,
                // so only the selected page keeps a player.
                if (last != null) {
                    last.pauseVideo();
                    last.releaseVideo();
                }
                PageVideoFragment current = pagePagerAdapter.getFragment(position);
                if (current != null) {
                    current.playVideo();
                }

                updateTextInfo();

                // Logs only single-step moves, forward or back. Jumps such as scrollToTop log
                // nothing.
                if (position == lastPosition + 1) {
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("go_next_page");
                } else if (position == lastPosition - 1) {
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("go_previous_page");
                }

                // Both fields are updated after the lastPosition checks above, which need the old
                // value.
                currentPosition = position;
                lastPosition = position;

                // Arriving on the last loaded page starts loading older pages when the server
                // reported some. For example, with 10 pages, position 9 triggers getMorePages.
                if (position == pages.size() - 1 && pageHasBefore) {
                    getMorePages();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Page under the pager's current item, or null when the list is empty.
     */
    public Page getCurrentPage() {
        if (pages.size() == 0) return null;
        return pages.get(pageVerticalPager.getCurrentItem());
    }

    /**
     * Page at lastPosition, which after a selection equals the current position.
     */
    public Page getPreviousPage() {
        if (pages.size() == 0) return null;
        return pages.get(lastPosition);
    }

    public User getCurrentUser() {
        if (getCurrentPage() == null) {
            return null;
        }
        return getCurrentPage().user;
    }

    /**
     * Overlay image of the current page's fragment, or an empty string when no fragment exists
     * yet.
     */
    public String getOverlayImage() {
        if (getCurrentFragment() == null) return "";
        return getCurrentFragment().getOverlayImage();
    }

    /**
     * Redraws the bar from the current page: name, about text, like icon, scrap look and images.
     * The like, scrap, block and delete callbacks all call it after changing a Page.
     */
    private void updateTextInfo() {

        Page current = getCurrentPage();
        if (current == null) return;

        if (current.user != null) {
            feedUsername.setText(current.user.username);
            if (current.user.about != null) {
                feedSubscribeBtn.setText(current.user.about);
            } else {
                feedSubscribeBtn.setText("");
            }
        }

        if (current.like_status) {
            feedLikeImage.setImageResource(R.drawable.btn_liked);
        } else {
            feedLikeImage.setImageResource(R.drawable.btn_like);
        }

        // Runs the scrap transition only when the page's state differs from the look now shown, so
        // moving between two scrapped pages leaves the octagon as it is.
        if (current.scrap_status) {
            if (!isCurrentPageScrapped) {
                scrapAnimation(true);
            }
        } else {
            if (isCurrentPageScrapped) {
                scrapAnimation(false);
            }
        }
        isCurrentPageScrapped = current.scrap_status;

        // Glide needs a context; after detachment the text changes above still apply but the
        // images are skipped.
        if (getContext() == null) return;

        if (current.user != null) {
            int imageSize = feedProfileImage.getLayoutParams().width;
            Glide.with(getContext()).load(current.user.profile_image).apply(
                    new RequestOptions().override(imageSize, imageSize)
            ).into(feedProfileImage);
        }

        // The scrap thumbnail loads at the small thumbnail dimensions, so Glide decodes only that
        // size.
        int  overlayImageWidth = getResources().getDimensionPixelSize(R.dimen.feed_scrap_small_thumbnail_width);
        int  overlayImageHeight = getResources().getDimensionPixelSize(R.dimen.feed_scrap_small_thumbnail_height);


        Glide.with(getContext()).load(current.overlay_image).apply(
                new RequestOptions().override(overlayImageWidth, overlayImageHeight)
        ).into(feedScrapThumbnail);
    }

    /**
     * Forward switches both drawables to their second layer over 150 ms, sets the "scrapped" label
     * and turns the pin to 90 degrees; backward undoes all three.
     */
    private void scrapAnimation(boolean doForward) {
        if (doForward) {
            octagonTransition.startTransition(150);
            backgroundTransition.startTransition(150);
            feedScrapText.setText(getString(R.string.scrapped));
            feedScrapPin.animate().rotation(90).withLayer();
        } else {
            octagonTransition.reverseTransition(150);
            backgroundTransition.reverseTransition(150);
            feedScrapText.setText(R.string.scrap);
            feedScrapPin.animate().rotation(0).withLayer();
        }
    }

    /**
     * Fragment for the pager's current item as held by the adapter; may be null.
     */
    private PageVideoFragment getCurrentFragment() {
        return pagePagerAdapter.getFragment(pageVerticalPager.getCurrentItem());
    }

    /**
     * These four forward to the current page's fragment and do nothing when the adapter or
     * fragment is absent, so the host may call them at any time.
     */
    public void playVideo() {
        if (pagePagerAdapter != null && getCurrentFragment() != null) {
            getCurrentFragment().playVideo();
        }
    }

    public void resumeVideo() {
        if (pagePagerAdapter != null && getCurrentFragment() != null) {
            getCurrentFragment().resumeVideo();
        }
    }

    public void pauseVideo() {
        if (pagePagerAdapter != null && getCurrentFragment() != null) {
            getCurrentFragment().pauseVideo();
        }
    }

    public void releaseVideo() {
        if (pagePagerAdapter != null && getCurrentFragment() != null) {
            getCurrentFragment().releaseVideo();
        }
    }

    /**
     * Loads pages and shows them. Passed-in pages are shown at once at currentPosition. In main
     * mode the list is cleared and the first feed batch is requested; a parse error or network
     * error shows the retry view and a toast.
     */
    public void getPages() {

        pageLoadAnimation.setVisibility(View.VISIBLE);

        // With passed pages there is no request; the loading and refresh indicators are cleared
        // right away.
        if (!isFromMain) {
            updatePager(pages);
            pageVerticalPager.setCurrentItem(currentPosition, false);
            pageLoadAnimation.setVisibility(View.INVISIBLE);
            pageRefreshLayout.setRefreshing(false);
            return;
        }

        // Empties the list and gives the pager a new adapter before the request, so the old pages
        // vanish while loading.
        clearPages();

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(
                getContext(),
                com.android.volley.Request.Method.GET,
                "http://backend.example/" + FEED_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject feedObject = new JSONObject(response);
                            // Each paging field is updated only when present and non-null, so a
                            // missing field keeps its previous value.
                            if (feedObject.has("total_count") && !feedObject.isNull("total_count"))
                                pageCount = feedObject.getInt("total_count");
                            if (feedObject.has("has_before") && !feedObject.isNull("has_before"))
                                pageHasBefore = feedObject.getBoolean("has_before");
                            if (feedObject.has("has_after") && !feedObject.isNull("has_after"))
                                pageHasAfter = feedObject.getBoolean("has_after");
                            if (feedObject.has("first_id") && !feedObject.isNull("first_id"))
                                pageFirstId = feedObject.getInt("first_id");
                            if (feedObject.has("last_id") && !feedObject.isNull("last_id"))
                                pageLastId = feedObject.getInt("last_id");
                            // A missing "data" array throws JSONException and takes the failure
                            // path below.
                            JSONArray feedArray = feedObject.getJSONArray("data");
                            for (int i = 0; i < feedArray.length(); ++i) {
                                Page newPage = JsonParser.getPage(feedArray.getJSONObject(i));
                                pages.add(newPage);
                            }

                            // Hides a retry view left over from an earlier failure.
                            pageLoadFailedLayout.setVisibility(View.INVISIBLE);

                            updatePager(pages);
                        } catch (JSONException error) {
                            if (getActivity() != null) {
                                PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            }
                            pageLoadFailedLayout.setVisibility(View.VISIBLE);
                            error.printStackTrace();
                        }
                        // Stops the refresh spinner after success or parse failure; the error
                        // listener stops it on its own path.
                        pageRefreshLayout.setRefreshing(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() != null) {
                            PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                        pageLoadFailedLayout.setVisibility(View.VISIBLE);
                        pageRefreshLayout.setRefreshing(false);
                    }
                }
        ));
    }

    /**
     * Requests the batch older than pageLastId and appends it to pages. Errors only print a stack
     * trace and leave the list as it was.
     */
    private void getMorePages() {
        String url;
        //전체 게시물을 가지고 오는 경우
        if (isFromMain) {
             // Main feed: cursor and direction go in a fresh query string.
             url = "http://backend.example/" + FEED_URL + "?cursor_id=" + pageLastId + "&direction=before";
        } else {
            //passedUrl.contain 으로 ?가 있는지 확인하고 이에 따라 다르게 작업함
            if (passedUrl.contains("?")) {
                // The passed URL already has a query, so the cursor joins it with "&"; otherwise
                // "?" starts the query.
                url = passedUrl + "&cursor_id=" + pageLastId + "&direction=before";
            } else {
                url = passedUrl + "?cursor_id=" + pageLastId + "&direction=before";
            }
        }

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(
                getContext(),
                com.android.volley.Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject feedObject = new JSONObject(response);
                            if (feedObject.has("total_count") && !feedObject.isNull("total_count"))
                                pageCount = feedObject.getInt("total_count");
                            if (feedObject.has("has_before") && !feedObject.isNull("has_before"))
                                pageHasBefore = feedObject.getBoolean("has_before");
                            if (feedObject.has("has_after") && !feedObject.isNull("has_after"))
                                pageHasAfter = feedObject.getBoolean("has_after");
                            if (feedObject.has("first_id") && !feedObject.isNull("first_id"))
                                pageFirstId = feedObject.getInt("first_id");
                            if (feedObject.has("last_id") && !feedObject.isNull("last_id"))
                                pageLastId = feedObject.getInt("last_id");
                            JSONArray feedArray = feedObject.getJSONArray("data");
                            // Appends after the existing pages. For 10 pages and 5 new items, i
                            // runs 11 to 15 and reads JSON indexes 0 to 4.
                            int posStart = pages.size();
                            int posEnd = posStart + feedArray.length();
                            for (int i = posStart + 1; i <= posEnd; ++i) {
                                Page newPage = JsonParser.getPage(feedArray.getJSONObject(i - posStart - 1));
                                pages.add(newPage);
                            }
                            updatePager(pages);
                        } catch (JSONException error) {
                            error.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ));
    }

    /**
     * Resets comment state for a page change. The activity gets an empty list and its loading
     * state, and isCommentsLoaded stays false until getComments succeeds.
     */
    private void removeAllComments() {
        //댓글을 초기화하고 구성을 시작함
        comments.clear();
        commentCount = 0;
        commentHasBefore = false;
        commentHasAfter = false;
        // updateComments replaces the field with the same list and pushes it to the activity with
        // a count of 0.
        updateComments(comments);
        isCommentsLoaded = false;

        if (getActivity() == null) return;
        if (getActivity().getClass().getSimpleName().equals("StackedActivity")) {
            ((StackedActivity) getActivity()).loadingComments();
        }
    }

    /**
     * Fetches the first batch of comments for the current page and replaces the list. If the
     * server reports older comments, the next-page URL is built from the current page id and
     * last_id.
     */
    public void getComments() {
        final Page current = getCurrentPage();
        if (current == null) return;

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(
                getContext(),
                com.android.volley.Request.Method.GET,
                "http://backend.example/" + COMMENT_URL + current.id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Cleared inside the response, so repeated calls replace the list and
                            // do not append.
                            comments.clear();
                            JSONObject feedObject = new JSONObject(response);
                            if (feedObject.has("total_count") && !feedObject.isNull("total_count"))
                                commentCount = feedObject.getInt("total_count");
                            if (feedObject.has("has_before") && !feedObject.isNull("has_before"))
                                commentHasBefore = feedObject.getBoolean("has_before");
                            if (feedObject.has("has_after") && !feedObject.isNull("has_after"))
                                commentHasAfter = feedObject.getBoolean("has_after");
                            if (feedObject.has("first_id") && !feedObject.isNull("first_id"))
                                commentFirstId = feedObject.getInt("first_id");
                            if (feedObject.has("last_id") && !feedObject.isNull("last_id"))
                                commentLastId = feedObject.getInt("last_id");
                            // Reads getCurrentPage() again instead of using the captured page. If
                            // the pager moved during the request, the URL uses the page shown now.
                            if (commentHasBefore) {
                                commentPaginationUrl = "http://backend.example/" + COMMENT_URL + getCurrentPage().id + CURSOR_ID_URL + commentLastId;
                            }
                            JSONArray feedArray = feedObject.getJSONArray("data");
                            for (int i = 0; i < feedArray.length(); ++i) {
                                Comment newComment = JsonParser.getComment(feedArray.getJSONObject(i));
                                comments.add(newComment);
                            }
                            updateComments(comments);
                            isCommentsLoaded = true;
                        } catch (JSONException error) {
                            error.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ));
    }

    /**
     * Appends the next older batch of comments using commentPaginationUrl, which getComments or an
     * earlier call here must have set.
     */
    public void getMoreComments() {
        final Page current = getCurrentPage();
        if (current == null) return;

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(
                getContext(),
                com.android.volley.Request.Method.GET,
                commentPaginationUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject feedObject = new JSONObject(response);
                            if (feedObject.has("total_count") && !feedObject.isNull("total_count"))
                                commentCount = feedObject.getInt("total_count");
                            if (feedObject.has("has_before") && !feedObject.isNull("has_before"))
                                commentHasBefore = feedObject.getBoolean("has_before");
                            if (feedObject.has("has_after") && !feedObject.isNull("has_after"))
                                commentHasAfter = feedObject.getBoolean("has_after");
                            if (feedObject.has("first_id") && !feedObject.isNull("first_id"))
                                commentFirstId = feedObject.getInt("first_id");
                            if (feedObject.has("last_id") && !feedObject.isNull("last_id"))
                                commentLastId = feedObject.getInt("last_id");
                            if (commentHasBefore) {
                                commentPaginationUrl = "http://backend.example/" + COMMENT_URL + getCurrentPage().id + CURSOR_ID_URL + commentLastId;
                            }
                            JSONArray feedArray = feedObject.getJSONArray("data");
                            // Takes the last entry off the adapter's own list and notifies its
                            // removal before the new comments are appended.
                            CommentAdapter commentAdapter = getCommentAdapter();
                            if (commentAdapter != null) {
                                commentAdapter.comments.remove(commentAdapter.comments.size() - 1);
                                commentAdapter.notifyItemRemoved(commentAdapter.comments.size());
                            }
                            // Same index mapping as getMorePages: new items are read from 0 to
                            // length − 1 and added after the existing comments.
                            int posStart = comments.size();
                            int posEnd = posStart + feedArray.length();
                            for (int i = posStart + 1; i <= posEnd; ++i) {
                                Comment newComment = JsonParser.getComment(feedArray.getJSONObject(i - posStart - 1));
                                comments.add(newComment);
                            }
                            // Hands the grown list to the activity's add path, not the full
                            // replace used by getComments.
                            updateMoreComments(comments);
                            isCommentsLoaded = true;
                        } catch (JSONException error) {
                            error.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ));
    }

    /**
     * Posts a new comment on the current page as JSON. The response carries the refreshed comment
     * list, which replaces the local one.
     */
    public void uploadComment(String content) {
        final Page current = getCurrentPage();
        if (current == null) return;

        // Body built before the request; a JSONException here ends the method before anything is
        // sent.
        JSONObject postJsonObject = new JSONObject();
        String postJsonString;
        try {
            postJsonObject.put("feed_id", current.id);
            postJsonObject.put("content", content);
            postJsonString = postJsonObject.toString();
        } catch (JSONException error) {
            error.printStackTrace();
            return;
        }
        final String requestBody = postJsonString;

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(
                getContext(),
                com.android.volley.Request.Method.POST,
                "http://backend.example/" + UPLOAD_COMMENT_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Unlike getComments, this does not rebuild commentPaginationUrl from
                            // the response.
                            comments.clear();
                            JSONObject feedObject = new JSONObject(response);
                            if (feedObject.has("total_count") && !feedObject.isNull("total_count"))
                                commentCount = feedObject.getInt("total_count");
                            if (feedObject.has("has_before") && !feedObject.isNull("has_before"))
                                commentHasBefore = feedObject.getBoolean("has_before");
                            if (feedObject.has("has_after") && !feedObject.isNull("has_after"))
                                commentHasAfter = feedObject.getBoolean("has_after");
                            if (feedObject.has("first_id") && !feedObject.isNull("first_id"))
                                commentFirstId = feedObject.getInt("first_id");
                            if (feedObject.has("last_id") && !feedObject.isNull("last_id"))
                                commentLastId = feedObject.getInt("last_id");
                            JSONArray feedArray = feedObject.getJSONArray("data");
                            for (int i = 0; i < feedArray.length(); ++i) {
                                Comment newComment = JsonParser.getComment(feedArray.getJSONObject(i));
                                comments.add(newComment);
                            }
                            updateComments(comments);
                            isCommentsLoaded = true;
                        } catch (JSONException error) {
                            error.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            // Sends the prepared JSON as UTF-8 bytes. A null body returns null, and the encoding
            // exception falls back to Volley's default body.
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
                // Declares the body as JSON, since Volley's default content type for string
                // requests is form-encoded.
                return "application/json; charset=utf-8";
            }
        });

        // Logged when the request is queued, before any response.
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("post_comment");
    }

    /**
     * Reply form: same request and response handling as uploadComment, with the parent comment's
     * id added as "comment_id".
     */
    public void uploadComment(String content, Comment reply) {
        final Page current = getCurrentPage();
        if (current == null) return;

        JSONObject postJsonObject = new JSONObject();
        String postJsonString;
        try {
            postJsonObject.put("feed_id", current.id);
            postJsonObject.put("content", content);
            postJsonObject.put("comment_id", reply.id);
            postJsonString = postJsonObject.toString();
        } catch (JSONException error) {
            error.printStackTrace();
            return;
        }
        final String requestBody = postJsonString;

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(
                getContext(),
                com.android.volley.Request.Method.POST,
                "http://backend.example/" + UPLOAD_COMMENT_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            comments.clear();
                            JSONObject feedObject = new JSONObject(response);
                            if (feedObject.has("total_count") && !feedObject.isNull("total_count"))
                                commentCount = feedObject.getInt("total_count");
                            if (feedObject.has("has_before") && !feedObject.isNull("has_before"))
                                commentHasBefore = feedObject.getBoolean("has_before");
                            if (feedObject.has("has_after") && !feedObject.isNull("has_after"))
                                commentHasAfter = feedObject.getBoolean("has_after");
                            if (feedObject.has("first_id") && !feedObject.isNull("first_id"))
                                commentFirstId = feedObject.getInt("first_id");
                            if (feedObject.has("last_id") && !feedObject.isNull("last_id"))
                                commentLastId = feedObject.getInt("last_id");
                            JSONArray feedArray = feedObject.getJSONArray("data");
                            for (int i = 0; i < feedArray.length(); ++i) {
                                Comment newComment = JsonParser.getComment(feedArray.getJSONObject(i));
                                comments.add(newComment);
                            }
                            updateComments(comments);
                            isCommentsLoaded = true;
                        } catch (JSONException error) {
                            error.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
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

        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("post_comment_reply");
    }

    /**
     * Shows the given list. The field, the adapter and the text bar are refreshed, and the loading
     * view is hidden. A pending open-comment request runs after a 500 ms delay so the page can
     * settle first.
     */
    private void updatePager(ArrayList<Page> pages) {
        this.pages = pages;
        pagePagerAdapter.updatePages(pages);
        pageLoadAnimation.setVisibility(View.INVISIBLE);
        updateTextInfo();
        if (haveToOpenComment) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openCommentLayout();
                    haveToOpenComment = false;
                }
            }, 500);
        }
    }

    /**
     * Variant that also jumps to a position without animation; used after a page is removed.
     */
    private void updatePager(ArrayList<Page> pages, int position) {
        this.pages = pages;
        pagePagerAdapter.updatePages(pages);
        pageVerticalPager.setCurrentItem(position, false);
        pageLoadAnimation.setVisibility(View.INVISIBLE);
        updateTextInfo();
    }

    /**
     * A new adapter is created instead of only clearing the data, so fragments of removed pages
     * are not reused.
     */
    private void clearPages() {
        pages.clear();
        pagePagerAdapter = new PagePagerAdapter(getChildFragmentManager(), pages);
        pageVerticalPager.setAdapter(pagePagerAdapter);
        pageLoadAnimation.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the list and pushes it with the current total count to a StackedActivity host; other
     * hosts get nothing.
     */
    private void updateComments(ArrayList<Comment> comments) {
        this.comments = comments;
        if (getActivity() == null) return;
        if (getActivity().getClass().getSimpleName().equals("StackedActivity")) {
            ((StackedActivity) getActivity()).changeComments(comments, this.commentCount);
        }
    }

    private void updateMoreComments(ArrayList<Comment> comments) {
        this.comments = comments;
        if (getActivity() == null) return;
        if (getActivity().getClass().getSimpleName().equals("StackedActivity")) {
            ((StackedActivity) getActivity()).changeAddedComments(comments, this.commentCount);
        }
    }

    /**
     * Host's comment adapter, or null when the host is missing or not a StackedActivity.
     */
    private CommentAdapter getCommentAdapter() {
        if (getActivity() == null) return null;
        if (getActivity().getClass().getSimpleName().equals("StackedActivity")) {
            return ((StackedActivity) getActivity()).getCommentAdapter();
        }
        return null;
    }

    /**
     * Tab index reported by the host, or 0 when there is none.
     */
    private int getCurrentTab() {
        if (getActivity() == null) return 0;
        if (getActivity().getClass().getSimpleName().equals("StackedActivity")) {
            return ((StackedActivity) getActivity()).getCurrentTab();
        }
        return 0;
    }

    public int getCurrentPosition() {
        return pageVerticalPager.getCurrentItem();
    }

    /**
     * POSTs a like. Only a response with status true counts it and marks the page liked. A parse
     * or network error sets like_status false and redraws, undoing the optimistic icon.
     */
    private void likePage(final Page page) {
        JSONObject postJsonObject = new JSONObject();
        String postJsonString;

        try {
            postJsonObject.put("feed_id", page.id);
            postJsonString = postJsonObject.toString();
        } catch (JSONException error) {
            error.printStackTrace();
            return;
        }
        final String requestBody = postJsonString;

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(
                getContext(),
                com.android.volley.Request.Method.POST,
                "http://backend.example/" + LIKE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // A missing or null status reads as false; the page is then left as it
                            // was.
                            boolean status = false;
                            if (object.has("status") && !object.isNull("status"))
                                status = object.getBoolean("status");
                            if (status) {
                                page.likes_cnt++;
                                page.like_status = true;
                                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("like_page");
                                updateTextInfo();
                            }
                        } catch (JSONException error) {
                            page.like_status = false;
                            updateTextInfo();
                            if (getActivity() != null) {
                                PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            }
                            error.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        page.like_status = false;
                        updateTextInfo();
                        if (getActivity() != null) {
                            PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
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

    /**
     * Removes a like with an HTTP DELETE through OkHttp and a form body. The token from InfoSaver
     * is sent as a Bearer Authorization header.
     */
    private void unlikePage(final Page page) {
        OkHttpClient client = new OkHttpClient();

        FormBody body = new FormBody.Builder()
                .add("feed_id", String.valueOf(page.id))
                .build();

        Request request = new Request.Builder()
                .url("https://backend.example/" + LIKE_URL)
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getContext()).getToken())
                .delete(body)
                .build();

        // OkHttp callbacks run off the main thread, so every UI or Page change below goes through
        // runOnUiThread. Nothing runs if the fragment is no longer attached.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Network failure: the page goes back to liked and the icon is
                            // redrawn.
                            page.like_status = true;
                            updateTextInfo();
                            PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String result = responseBody.string();
                        JSONObject jsonObject = new JSONObject(result);
                        boolean status = false;
                        if (jsonObject.has("status") && !jsonObject.isNull("status"))
                            status = jsonObject.getBoolean("status");
                        // A successful status lowers the count, never below zero, and clears
                        // like_status. A status of false or a null body changes nothing.
                        if (status && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    page.likes_cnt--;
                                    if (page.likes_cnt < 0) {
                                        page.likes_cnt = 0;
                                    }
                                    page.like_status = false;
                                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("unlike_page");
                                    updateTextInfo();
                                }
                            });
                        }
                    }
                } catch (JSONException error) {
                    // Unparsable body: same restore as a network failure.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                page.like_status = true;
                                updateTextInfo();
                                PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    error.printStackTrace();
                }
            }
        });
    }

    /**
     * Single POST that toggles the like on the server. The reply's "result" says whether the page
     * is now liked ("like") or not ("delete"), and the count is taken from the returned page data.
     */
    private void switchLikePage(final Page page) {
        // Captured before the request so either failure path can restore it.
        final boolean currentStatus = page.like_status;

        JSONObject postJsonObject = new JSONObject();
        String postJsonString;

        try {
            postJsonObject.put("feed_id", page.id);
            postJsonString = postJsonObject.toString();
        } catch (JSONException error) {
            error.printStackTrace();
            return;
        }
        final String requestBody = postJsonString;

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(
                getContext(),
                com.android.volley.Request.Method.POST,
                "http://backend.example/" + LIKE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            boolean status = false;
                            if (object.has("status") && !object.isNull("status"))
                                status = object.getBoolean("status");
                            if (status) {
                                // Without a "result" field the page stays as it was, even when
                                // status is true.
                                if (object.has("result") && !object.isNull("result")) {
                                    Page changedPage = null;
                                    changedPage = JsonParser.getPage(object.getJSONObject("data"));
                                    page.likes_cnt = changedPage.likes_cnt;
                                    String result = object.getString("result");
                                    if (result.equals("like")) {
                                        page.like_status = true;
                                    } else if (result.equals("delete")) {
                                        page.like_status = false;
                                    }
                                    if (page.like_status) {
                                        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("like_page");
                                    } else {
                                        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("unlike_page");
                                    }
                                    updateTextInfo();
                                }
                            }
                        } catch (JSONException error) {
                            page.like_status = currentStatus;
                            updateTextInfo();
                            error.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        page.like_status = currentStatus;
                        updateTextInfo();
                    }
                }
        ) {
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

    /**
     * Shows the scrap thumbnail, slides it out toward the bottom after 500 ms over 150 ms, then at
     * 650 ms resets it to invisible and asks the host for its scrap animation.
     */
    private void scrapThumbnailAnimation() {
        feedScrapThumbnailLayout.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TransitionManager.beginDelayedTransition(feedScrapThumbnailLayout, new Slide(80).setDuration(150));
                feedScrapThumbnailLayout.setVisibility(View.GONE);
            }
        }, 500);
        // Runs at 650 ms, after the 150 ms slide that starts at 500 ms has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                feedScrapThumbnailLayout.setVisibility(View.INVISIBLE);
                scrapSpringAnimation();
            }
        }, 650);
    }

    /**
     * Host scrap animation; only a StackedActivity host shows it.
     */
    private void scrapSpringAnimation() {
        if (getActivity() == null) return;
        if (getActivity().getClass().getSimpleName().equals("StackedActivity")) {
            ((StackedActivity) getActivity()).scrapAnimation();
        }
    }

    /**
     * POSTs a scrap. Success counts it, marks the page and flags the profile for updating. Failure
     * clears scrap_status and, when the page is still on screen, resets the shown look so
     * updateTextInfo does not replay a transition.
     */
    private void scrapPage(final Page page) {
        JSONObject postJsonObject = new JSONObject();
        String postJsonString;

        try {
            postJsonObject.put("feed_id", page.id);
            postJsonString = postJsonObject.toString();
        } catch (JSONException error) {
            error.printStackTrace();
            return;
        }
        final String requestBody = postJsonString;

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(
                getContext(),
                com.android.volley.Request.Method.POST,
                "http://backend.example/" + SCRAP_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            boolean status = false;
                            if (object.has("status") && !object.isNull("status"))
                                status = object.getBoolean("status");
                            if (status) {
                                page.scraps_cnt++;
                                page.scrap_status = true;
                                InfoSaver.getInstance(getContext()).saveHaveToUpdateProfile();
                                FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("scrap_page");
                                updateTextInfo();
                            }
                        } catch (JSONException error) {
                            page.scrap_status = false;
                            if (getCurrentPage() != null) {
                                // Pages are matched by code, so the shown-look flag is touched
                                // only when the failed page is still the current one.
                                if (getCurrentPage().code.equals(page.code)) {
                                    isCurrentPageScrapped = page.scrap_status;
                                }
                            }
                            updateTextInfo();
                            if (getActivity() != null) {
                                PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            }
                            error.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        page.scrap_status = false;
                        if (getCurrentPage() != null) {
                            if (getCurrentPage().code.equals(page.code)) {
                                isCurrentPageScrapped = page.scrap_status;
                            }
                        }
                        updateTextInfo();
                        if (getActivity() != null) {
                            PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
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

    /**
     * DELETE request that removes a scrap, mirroring unlikePage. On failure the page is marked
     * scrapped again, and the shown look is synced when it is still the current page.
     */
    private void unscrapPage(final Page page) {
        OkHttpClient client = new OkHttpClient();

        FormBody body = new FormBody.Builder()
                .add("feed_id", String.valueOf(page.id))
                .build();

        Request request = new Request.Builder()
                .url("https://backend.example/" + SCRAP_URL)
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getContext()).getToken())
                .delete(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread because OkHttp reports failures on its own
                            // threads.
                            page.scrap_status = true;
                            if (getCurrentPage() != null) {
                                if (getCurrentPage().code.equals(page.code)) {
                                    isCurrentPageScrapped = page.scrap_status;
                                }
                            }
                            updateTextInfo();
                            PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String result = responseBody.string();
                        JSONObject jsonObject = new JSONObject(result);
                        boolean status = false;
                        if (jsonObject.has("status") && !jsonObject.isNull("status"))
                            status = jsonObject.getBoolean("status");
                        if (status && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    page.scraps_cnt--;
                                    if (page.scraps_cnt < 0) {
                                        page.scraps_cnt = 0;
                                    }
                                    page.scrap_status = false;
                                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("unscrap_page");
                                    updateTextInfo();
                                }
                            });
                        }
                    }
                } catch (JSONException error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                page.scrap_status = true;
                                if (getCurrentPage() != null) {
                                    if (getCurrentPage().code.equals(page.code)) {
                                        isCurrentPageScrapped = page.scrap_status;
                                    }
                                }
                                updateTextInfo();
                                PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    error.printStackTrace();
                }
            }
        });
    }

    /**
     * Toggle form of the scrap request. The server's "result" sets the new state ("scrap" or
     * "deleted"), and the count is copied from the returned page. Errors leave the page unchanged.
     */
    private void switchScrapPage(final Page page) {
        JSONObject postJsonObject = new JSONObject();
        String postJsonString;

        try {
            postJsonObject.put("feed_id", page.id);
            postJsonString = postJsonObject.toString();
        } catch (JSONException error) {
            error.printStackTrace();
            return;
        }
        final String requestBody = postJsonString;

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(
                getContext(),
                com.android.volley.Request.Method.POST,
                "http://backend.example/" + SCRAP_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            boolean status = false;
                            if (object.has("status") && !object.isNull("status"))
                                status = object.getBoolean("status");
                            if (status) {
                                // Both result values flag the profile for updating, since either
                                // changes the user's scraps.
                                if (object.has("result") && !object.isNull("result")) {
                                    Page changedPage = null;
                                    changedPage = JsonParser.getPage(object.getJSONObject("data"));
                                    page.scraps_cnt = changedPage.scraps_cnt;
                                    String result = object.getString("result");
                                    if (result.equals("scrap")) {
                                        page.scrap_status = true;
                                    } else if (result.equals("deleted")) {
                                        page.scrap_status = false;
                                    }
                                    InfoSaver.getInstance(getContext()).saveHaveToUpdateProfile();
                                    if (page.scrap_status) {
                                        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("scrap_page");
                                    } else {
                                        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("unscrap_page");
                                    }
                                    updateTextInfo();
                                }
                            }
                        } catch (JSONException error) {
                            error.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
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

    /**
     * Blocks the author of a page. On a true status the user is marked blocked and the current
     * page is removed from the pager. Failures print a stack trace only.
     */
    public void blockUser(final User user) {
        JSONObject postJsonObject = new JSONObject();
        String postJsonString;

        try {
            postJsonObject.put("b_user_id", user.id);
            postJsonString = postJsonObject.toString();
        } catch (JSONException error) {
            error.printStackTrace();
            return;
        }
        final String requestBody = postJsonString;

        MaggSingleton.getInstance(getContext()).getRequestQueue().add(new HeaderStringRequest(
                getContext(),
                com.android.volley.Request.Method.POST,
                "http://backend.example/" + BLOCK_USER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            boolean status = false;
                            if (object.has("status") && !object.isNull("status"))
                                status = object.getBoolean("status");
                            // Removes the page now on screen, which is assumed to be the blocked
                            // user's page.
                            if (status) {
                                user.block_status = true;
                                removeCurrentPage();
                            }
                        } catch (JSONException error) {
                            error.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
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

        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("block_user");
    }

    /**
     * Deletes the current page through an authorised DELETE, but only when InfoSaver.isUserMe
     * accepts the page's author. A true status removes it from the pager and flags the profile for
     * updating.
     */
    public void deleteCurrentPage() {
        final Page page = getCurrentPage();
        if (page == null) return;
        if (    !InfoSaver.getInstance(getContext()).isUserMe(page.user)) {
            return;
        }
        OkHttpClient client = new OkHttpClient();

        FormBody body = new FormBody.Builder()
                .add("id", String.valueOf(page.id))
                .build();

        Request request = new Request.Builder()
                .url("https://backend.example/" + FEED_URL)
                .addHeader("Authorization", "Bearer " + InfoSaver.getInstance(getContext()).getToken())
                .delete(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String result = responseBody.string();
                        JSONObject jsonObject = new JSONObject(result);
                        boolean status = false;
                        if (jsonObject.has("status") && !jsonObject.isNull("status"))
                            status = jsonObject.getBoolean("status");
                        // Removal runs on the UI thread because it rebuilds the pager adapter.
                        if (status && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    removeCurrentPage();
                                    InfoSaver.getInstance(getContext()).saveHaveToUpdateProfile();
                                }
                            });
                        }
                    }
                } catch (JSONException error) {
                    error.printStackTrace();
                }
            }
        });

        // Logged once the request is queued, whatever its outcome.
        FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("delete_page");
    }

    /**
     * Removes the current page and rebuilds the pager. The kept position moves back by one when
     * the last page was removed. For example, with 5 pages at index 4, the pager reopens at index
     * 3.
     */
    private void removeCurrentPage() {
        boolean isOnlyPage = false;
        if (pages.size() == 1) {
            isOnlyPage = true;
        }

        int currentPosition = getCurrentPosition();

        // Computed before the removal, while pages.size() still counts the page being removed.
        if (currentPosition == pages.size() - 1) currentPosition--;

        pages.remove(getCurrentPosition());
        // Copied because clearPages empties the shared list; the copy is what the new adapter
        // receives.
        ArrayList<Page> pagesCopy = new ArrayList<>(pages);
        clearPages();
        updatePager(pagesCopy, currentPosition);

        // Removing the only page leaves nothing to show, so the screen is closed with a back
        // press.
        if (isOnlyPage && getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Animated jump to the first page; safe to call before the view exists.
     */
    public void scrollToTop() {
        if (pageVerticalPager != null) {
            pageVerticalPager.setCurrentItem(0, true);
        }
    }

    /**
     * Once the user has dismissed the overlay, it is not shown again.
     */
    public void showUploadProcess() {
        if (hidingProgress) return;
        videoUploadProcessLayout.setVisibility(View.VISIBLE);
        videoUploadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay but leaves the bar visible, matching the state used after the user closes
     * it.
     */
    public void hideUploadProcessLayout() {
        videoUploadProcessLayout.setVisibility(View.INVISIBLE);
        videoUploadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides both the overlay and the bar.
     */
    public void hideUploadProcess() {
        videoUploadProcessLayout.setVisibility(View.INVISIBLE);
        videoUploadProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Updates the progress value. If dismissed, only the bar is kept visible; otherwise the whole
     * overlay is shown.
     */
    public void setUploadProgressBar(int progress) {
        if (hidingProgress) {
            videoUploadProgressBar.setVisibility(View.VISIBLE);
        } else {
            showUploadProcess();
        }
        videoUploadProgressBar.setProgress(progress);
    }

    /**
     * Status text is set only while the overlay is not dismissed.
     */
    public void showUploadProgress(String text) {
        if (hidingProgress) {
            videoUploadProgressBar.setVisibility(View.VISIBLE);
        } else {
            showUploadProcess();
            if (videoUploadProcessText != null) {
                videoUploadProcessText.setText(text);
            }
        }
    }

    /**
     * Starts the merge pipeline for the current page: every video is downloaded with Ion to a new
     * cache file. When all have completed, resizeVideos starts.
     */
    public void downloadVideos() {
        final Page page = getCurrentPage();
        if (page == null) return;

        downloadedVideos.clear();
        downloadedVideoCnt = 0;
        for (int i = 0; i < page.videos.size(); ++i) {
            // A new cache path for each video. Its list index matches the index in page.videos and
            // is used later by the resize step.
            final String fileName = VideoPlayerResource.getCacheVideoPath(getContext());
            downloadedVideos.add(fileName);
            Ion.with(getContext())
                    .load(page.videos.get(i))
                    .write(new File(fileName))
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            // The counter goes up on every completion, including one with an
                            // exception. The callbacks can finish in any order, but the last one
                            // triggers the resize.
                            downloadedVideoCnt++;
                            if (downloadedVideoCnt == page.videos.size()) {
                                resizeVideos(page);
                            }
                        }
                    });
        }
    }

    /**
     * Re-encodes each downloaded video to the overlay size from the page layout, cropping to keep
     * the aspect ratio. When every job has completed, createOverlayVideo runs.
     */
    private void resizeVideos(final Page page) {

        resizedVideos.clear();
        resizedVideoCnt = 0;
        Layout layout = page.layout;

        for (int i = 0; i < page.videos.size(); ++i) {
            final String fileName = VideoPlayerResource.getCacheVideoPath(getContext());
            resizedVideos.add(fileName);
            // The target size for video i comes from the layout content, using the same index as
            // downloadedVideos.
            int overlayVideoWidth = layout.content.getOverlayVideoWidth(i);
            int overlayVideoHeight = layout.content.getOverlayVideoHeight(i);
            // A failed or cancelled job does not increase resizedVideoCnt.
            new GPUMp4Composer(downloadedVideos.get(i), fileName)
                    .size(overlayVideoWidth, overlayVideoHeight)
                    .fillMode(FillMode.PRESERVE_ASPECT_CROP)
                    .listener(new GPUMp4Composer.Listener() {
                        @Override
                        public void onProgress(double progress) {
                        }

                        @Override
                        public void onCompleted() {
                            resizedVideoCnt++;
                            if (resizedVideoCnt == page.videos.size()) {
                                createOverlayVideo(page);
                            }
                        }

                        @Override
                        public void onCanceled() {

                        }

                        @Override
                        public void onFailed(Exception exception) {

                        }
                    })
                    .start();
        }
    }

    /**
     * Formats the layout's overlay offsets for a video as "x:y", the form used by the FFmpeg pad
     * and overlay filters.
     */
    private String getVideoPosString(Layout layout, int position) {
        return layout.content.getOverlayVideoX(position) + ":" + layout.content.getOverlayVideoY(position);
    }

    /**
     * Overlay image path and output path of the last merge; set in createOverlayVideo.
     */
    private String overlayImage;
    private String overlayVideoPath;

    /**
     * Builds and runs one FFmpeg command. Each resized video is an input, followed by the overlay
     * image. A filter chain places them on one canvas, and the result is written to a new storage
     * path at a 5M video bitrate.
     */
    private void createOverlayVideo(final Page page) {
        overlayVideoPath = VideoPlayerResource.getStorageVideoPath();
        overlayImage = getCurrentFragment().getOverlayImage();

        // Inputs in order, so video i is FFmpeg input i and the overlay image is input
        // page.videos.size().
        List<String> inputs = new ArrayList<>();
        for (int i = 0; i < page.videos.size(); ++i) {
            inputs.add("-i");
            inputs.add(resizedVideos.get(i));
        }
        inputs.add("-i");
        inputs.add(overlayImage);

        String filterString = "";

        // Input 0 is padded to 720×960 at its layout offset, and each later video is overlaid at
        // its own offset. For two videos the chain is
        // "[0:v]pad=720:960:x0:y0[int1];[int1][1:v]overlay=x1:y1[int2]", and so on.
        filterString += "[0:v]pad=" + "720:960:" + getVideoPosString(page.layout, 0);
        int i = 1;
        for (; i < page.videos.size(); ++i) {
            filterString += "[int" + i + "];[int" + i + "][" + i + ":v]overlay=";
            filterString += getVideoPosString(page.layout, i);
        }
        // After the loop i equals the video count, so this overlays the image input at 0:0 on top
        // of everything and labels the result [vid]. For two videos:
        // "[int2][2:v]overlay=0:0[vid]".
        filterString += "[int" + i + "];[int" + i + "][" + i + ":v]overlay=";
        filterString += "0:0";
        filterString += "[vid]";

        inputs.add("-filter_complex");
        inputs.add(filterString);

        inputs.add("-map");
        inputs.add("[vid]");

        inputs.add("-vb");
        inputs.add("5M");

        inputs.add(overlayVideoPath);

        // Arguments are joined with single spaces into one command string, leaving a trailing
        // space.
        String command = "";
        for (i = 0; i < inputs.size(); ++i) {
            command += inputs.get(i) + " ";
        }


        // Runs asynchronously; the callback only logs success, cancel or the failure return code.
        FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    Log.i("magg_logging_tag", "Async command execution completed successfully.");
                }
                else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    Log.i("magg_logging_tag", "Async command execution cancelled by user.");
                }
                else {
                    Log.i("magg_logging_tag", String.format("Async command execution failed with rc=%d.", returnCode));
                }
            }
        });

        // Registered after the command has been started. It logs frame number and time for each
        // statistics update.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                Log.d("magg_logging_tag", String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime()));
            }
        });
    }

    /**
     * Listens for upload progress broadcasts only while resumed; the flag stops a second
     * registration.
     */
    @Override
    public void onResume() {
        if (getActivity() != null && !receiverRegistered) {
            receiver = new FeedUpdateReceiver(this);
            getActivity().registerReceiver(receiver, new IntentFilter("magg page video process update intent tag"));
            receiverRegistered = true;
        }
        super.onResume();
    }

    /**
     * Unregisters only what onResume registered, so the calls stay paired.
     */
    @Override
    public void onPause() {
        if (getActivity() != null && receiverRegistered) {
            getActivity().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        super.onPause();
    }

    /**
     * Stops the self-reposting progress loop.
     */
    @Override
    public void onDestroy() {
        positionHandler.removeCallbacks(PositionRunnable);
        super.onDestroy();
    }

    /**
     * Maps the spring value to the like icon's scale with 1 − value × 0.5. At rest (0) the scale
     * is 1; at the end value 1.3 it is 0.35, so a tap shrinks the icon and it springs back.
     */
    private class LikeSpringListener extends SimpleSpringListener {
        @Override
        public void onSpringUpdate(Spring spring) {
            // You can observe the updates in the spring
            // state by asking its current value in onSpringUpdate.
            float value = (float) spring.getCurrentValue();
            float scale = 1f - (value * 0.5f);
            if (feedLikeImage == null) {
                return;
            }
            feedLikeImage.setScaleX(scale);
            feedLikeImage.setScaleY(scale);
        }
    }

    // Handler for the like animation.
    private Handler handler;

    // Spring holding current scale of the button.
    private Spring spring;

    /**
     * Spring system and listener are created with the fragment; setAnimation attaches the listener
     * to a new spring.
     */
    BaseSpringSystem springSystem = SpringSystem.create();

    LikeSpringListener springListener = new LikeSpringListener();

    /**
     * Creates the Handler and a spring resting at 0. It must run before likeAnimation, which uses
     * both.
     */
    private void setAnimation() {

        // Initialize handler.
        handler = new Handler();

        // Create spring.
        spring = springSystem.createSpring();
        // An end value of 0 keeps the icon at full scale until the first tap.
        spring.setEndValue(0);
        // Add listener to spring.
        spring.addListener(springListener);
    }

    /**
     * Sets the icon for the given state, then pushes the spring to 1.3 and back to 0 after
     * LIKE_ANIMATION_DURATION ms. The spring itself animates the scale in between.
     */
    public void likeAnimation(boolean status) {

        // The icon shows the requested state at once, before any server reply; updateTextInfo
        // later redraws it from like_status.
        if (status) {
            feedLikeImage.setImageResource(R.drawable.btn_liked);
        } else {
            feedLikeImage.setImageResource(R.drawable.btn_like);
        }

        // Pop button.
        spring.setEndValue(1.3);

        // Set spring back to 0 in 100 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                spring.setEndValue(0);
            }
        }, LIKE_ANIMATION_DURATION);
    }
}
