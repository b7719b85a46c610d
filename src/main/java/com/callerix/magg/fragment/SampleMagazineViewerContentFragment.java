/*
 * Shows one page of a sample magazine viewer inside a pager owned by SampleMagazineViewerActivity.
 * Position 0 is a generated cover that stays on screen for 2000 ms of visible time. Every other
 * position plays the video of pages[position - 1] on a TextureView, with a fading thumbnail. Both
 * kinds of page share one interface (playVideo, pauseVideo, resumeVideo, releaseVideo,
 * getProgress), and the activity and the lifecycle callbacks drive it. Playback only starts when
 * the activity's current position equals this fragment's position. Finishing the timer, completing
 * the video or a player error all ask the activity to move to the next page.
 */
package com.callerix.magg.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.SampleMagazineViewerActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;
import com.callerix.magg.video.PhotoCoverBuilder;
import com.callerix.magg.view.GestureListener;
import com.callerix.magg.view.GestureRelativeLayout;
import com.callerix.magg.view.OnDoubleTapListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SampleMagazineViewerContentFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate, so both sides must use the same constants.
     */
    public static final String PAGES_TAG = "magg pages tag";
    public static final String POSITION_TAG = "magg position tag";

    private ArrayList<Page> pages;
    /**
     * -1 means no position was supplied; onCreateView and loadContents treat it as "build
     * nothing".
     */
    private int position = -1;

    private View view;
    private GestureRelativeLayout magazineViewerContentParent;
    private TextureView magazineViewerTexture;
    private ImageView magazineViewerThumbnail;
    private ProgressBar magazineViewerProgress;
    private ImageView magazineViewerLikeImage;

    private RelativeLayout magazineViewerCoverLayout;
    private ImageView magazineViewerCoverBackground;
    private CircleImageView magazineViewerCoverProfileImage;
    private LinearLayout magazineViewerCoverTextLayout;
    private TextView magazineViewerCoverProfileUsername;
    private TextView magazineViewerCoverTitle;
    private TextView magazineViewerCoverDescription;

    private Animation fadeOut;
    private MediaPlayer player;
    private Surface surface;

    private boolean playingCover = false;
    private boolean prepared = false;
    private int videoDuration = 0;

    private ImageView magazineViewerShadow;

    /**
     * Last measured size of the content parent, used to skip redundant relayouts in
     * onGlobalLayout.
     */
    private int parentWidth, parentHeight;
    private int viewWidth, viewHeight;

    /**
     * Visible time accumulated on the cover page; getProgress maps 0..2000 onto the progress bar
     * and TimeCounter advances at 2000.
     */
    private int firstPageVisibleTimeMs = 0;
    private Handler handler;
    private long pastTime = 0;

    private ArrayList<String> videoFramePaths = new ArrayList<>();

    /**
     * Polling loop for the cover page that re-posts itself every 10 ms until releaseVideo removes
     * it. Elapsed time is added only while playingCover is true, but pastTime is refreshed on
     * every tick, so time spent paused is never counted later.
     */
    private Runnable TimeCounter = new Runnable() {
        @Override
        public void run() {

            // Converts nanoseconds to milliseconds; for example, a 12,000,000 ns gap adds 12 ms.
            if (pastTime != 0 && playingCover) firstPageVisibleTimeMs += (int) ((System.nanoTime() - pastTime) / 1000000);
            pastTime = System.nanoTime();

            // The check runs on every tick, so goNextPage is requested for as long as the cover is
            // still playing and the total is at or above 2000.
            if (playingCover && firstPageVisibleTimeMs >= 2000) {
                goNextPage();
            }

            handler.postDelayed(this, 10);

        }
    };

    /**
     * Factory that stores the page list and position in the arguments, so they are restored when
     * the system recreates the fragment.
     */
    public static SampleMagazineViewerContentFragment newInstance(ArrayList<Page> p, int pos) {
        SampleMagazineViewerContentFragment fragment = new SampleMagazineViewerContentFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PAGES_TAG, p);
        bundle.putInt(POSITION_TAG, pos);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Arguments are read before super.onCreate; if they are missing, pages stays null and
        // position stays -1.
        if (getArguments() != null) {
            pages = (ArrayList<Page>) getArguments().getSerializable(PAGES_TAG);
            position = getArguments().getInt(POSITION_TAG, -1);
        }
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_sample_magazine_viewer_content, container, false);

        // Without valid arguments the empty layout is returned, and none of the view fields are
        // bound. Methods that touch views then depend on position being -1 to return early.
        if (pages == null || position == -1) {
            return view;
        }

        // initialize components
        magazineViewerShadow = view.findViewById(R.id.magazineViewerShadow);
        magazineViewerContentParent = view.findViewById(R.id.magazineViewerContentParent);
        magazineViewerTexture = view.findViewById(R.id.magazineViewerTexture);
        magazineViewerThumbnail = view.findViewById(R.id.magazineViewerThumbnail);
        magazineViewerProgress = view.findViewById(R.id.magazineViewerProgress);
        magazineViewerLikeImage = view.findViewById(R.id.magazineViewerLikeImage);

        magazineViewerCoverLayout = view.findViewById(R.id.magazineViewerCoverLayout);
        magazineViewerCoverBackground = view.findViewById(R.id.magazineViewerCoverBackground);
        magazineViewerCoverProfileImage = view.findViewById(R.id.magazineViewerCoverProfileImage);
        magazineViewerCoverTextLayout = view.findViewById(R.id.magazineViewerCoverTextLayout);
        magazineViewerCoverProfileUsername = view.findViewById(R.id.magazineViewerCoverProfileUsername);
        magazineViewerCoverTitle = view.findViewById(R.id.magazineViewerCoverTitle);
        magazineViewerCoverDescription = view.findViewById(R.id.magazineViewerCoverDescription);

        setAnimation();
        setLayout();

        // load contents
        loadContents();

        return view;

    }

    /**
     * Sizes the content area to a 3:4 portrait box and attaches the gesture detector. The height
     * is the width times 4/3. For example, a 1080 px screen with paddings of 40 and 20 gives 1080
     * - 120 = 960 wide and 1280 high.
     */
    private void setLayout() {

        // video resize
        viewWidth = (ScreenInfo.getScreenWidth(getActivity()) - (getResources().getDimensionPixelSize(R.dimen.magazine_viewer_horizontal_padding) + getResources().getDimensionPixelSize(R.dimen.magazine_viewer_content_horizontal_padding)) * 2);
        viewHeight = (int) (viewWidth * 1.3333334f);

        // Sets a first estimate before layout so the views have a size on their first pass.
        if (isAdded() && getActivity() != null) {
            magazineViewerShadow.getLayoutParams().height = viewHeight;
            magazineViewerContentParent.getLayoutParams().width = viewWidth;
            magazineViewerContentParent.getLayoutParams().height = viewHeight;
        }

        // get scaled size from parent width after parent is generated
        ViewTreeObserver vto = magazineViewerContentParent.getViewTreeObserver();
        // The listener stays attached and fires on every layout pass. Work is done only when the
        // parent's measured size differs from the last recorded one.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (parentWidth != magazineViewerContentParent.getMeasuredWidth() || parentHeight != magazineViewerContentParent.getMeasuredHeight()) {

                    parentWidth = magazineViewerContentParent.getMeasuredWidth();
                    parentHeight = magazineViewerContentParent.getMeasuredHeight();

                    if (isAdded() && getActivity() != null) {
                        viewWidth = ScreenInfo.getScreenWidth(getActivity()) - (getResources().getDimensionPixelSize(R.dimen.magazine_viewer_horizontal_padding) + getResources().getDimensionPixelSize(R.dimen.magazine_viewer_content_horizontal_padding)) * 2;
                        viewHeight = (int) (viewWidth * 1.3333334f);

                        // If the 3:4 box does not fit the parent, the height is clamped and the
                        // width is recomputed. For example, with a parent height of 1100 the box
                        // becomes 1100 high and (int)(1100 / 1.3333334) = 825 wide.
                        if (viewHeight > parentHeight) {
                            viewHeight = parentHeight;
                            viewWidth = (int) (viewHeight / 1.3333334f);
                        }

                        magazineViewerShadow.getLayoutParams().height = viewHeight;
                        magazineViewerContentParent.getLayoutParams().width = viewWidth;
                        magazineViewerContentParent.getLayoutParams().height = viewHeight;

                        // The surface listener is installed only after a real measurement, so
                        // onSurfaceTextureAvailable can start playback for the page that is
                        // current.
                        setTexture();
                    }

                }
            }
        });

        // gesture detector with a no-op double tap handler
        GestureListener gestureListener = new GestureListener(getContext());
        gestureListener.setOnDoubleTapListener(new OnDoubleTapListener() {

            @Override
            public void onDoubleTap() {
            }

        });
        GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);
        magazineViewerContentParent.setGestureDetector(gestureDetector);

    }

    /**
     * Creates the Surface when the texture becomes available and starts playback only if this page
     * is current. When the texture is destroyed, the Surface is handed to VideoPlayerResource and
     * the field is cleared, so a later playVideo gets a null surface until the texture returns.
     */
    private void setTexture() {
        // set thumbnail video player
        magazineViewerTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surface = new Surface(surfaceTexture);
                if (haveToPlayCondition()) playVideo();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int i, int i1) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                VideoPlayerResource.releaseSurface(player, surface);
                surface = null;
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

        });
    }

    /**
     * Builds the 800 ms accelerating fade that hides the thumbnail once a video starts. The end
     * callback switches the thumbnail to INVISIBLE, because an AlphaAnimation on its own does not
     * keep the view hidden.
     */
    private void setAnimation() {

        fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());

        int MAGAZINE_VIEWER_CONTENT_ANIMATION_DURATION = 800;
        fadeOut.setDuration(MAGAZINE_VIEWER_CONTENT_ANIMATION_DURATION);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                magazineViewerThumbnail.setVisibility(View.INVISIBLE);
            }

        });

    }

    /**
     * Returns a value between 0 and progress_bar_max for the activity's progress bar. For the
     * cover, 500 ms of 2000 gives a quarter of the max. For a video, a position of 3000 ms out of
     * 12000 ms also gives a quarter. Before the player is prepared, or while the duration is 0,
     * the result is 0, which also avoids dividing by zero.
     */
    public int getProgress() {
        // if error
        if (getActivity() == null || !isAdded()) return 0;
        
        if (position == 0) return (int) (getResources().getInteger(R.integer.progress_bar_max) * (firstPageVisibleTimeMs / 2000f));
        else {
            if (!prepared || videoDuration == 0) return 0;
            return (int) (getResources().getInteger(R.integer.progress_bar_max) * ((float) player.getCurrentPosition() / videoDuration));
        }
    }

    /**
     * Resets the cover timer and starts the 10 ms loop. A new Handler is created on each call, so
     * releaseVideo only removes callbacks from the most recent one.
     */
    private void startCountingTime() {
        firstPageVisibleTimeMs = 0;
        pastTime = System.nanoTime();
        handler = new Handler();
        handler.postDelayed(TimeCounter, 10);
        playingCover = true;
    }

    /**
     * Always tears down any earlier player first, so a call restarts from the beginning instead of
     * resuming.
     */
    public void playVideo() {

        pauseVideo();
        releaseVideo();

        // play video
        String uri = "";
        // The cover has no media: it only runs the visible-time timer.
        if (position == 0) {
            startCountingTime();
            return;
        }
        else if (position - 1 < pages.size()) {
            Page page = pages.get(position - 1);
            if (page.is_ready) uri = page.video;
            else uri = page.original_video;
        }
        if (uri.equals("")) return;
        
        String cachedVideoUrl = StringConverter.getCachedVideoUrl(getContext(), uri);

        try {
            player = new MediaPlayer();
            player.setDataSource(cachedVideoUrl);
            player.setSurface(surface);
            // Preparation is asynchronous; start, duration and the prepared flag are all handled
            // in onPrepared.
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {

                    VideoPlayerResource.updateTextureViewSize(player, magazineViewerTexture);

                    // play video
                    if (haveToPlayCondition()) {
                        player.start();
                        magazineViewerThumbnail.startAnimation(fadeOut);
                    }
                    // pause video
                    else pauseVideo();

                    // hide progress bar
                    magazineViewerProgress.setVisibility(View.INVISIBLE);

                    // The duration is stored once here and is not reset by releaseVideo;
                    // getProgress relies on prepared to ignore stale values.
                    videoDuration = player.getDuration();
                    prepared = true;

                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    goNextPage();
                }

            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener, and the page advances only once.
                    goNextPage();
                    return true;
                }

            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            magazineViewerProgress.setVisibility(View.VISIBLE);
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            magazineViewerProgress.setVisibility(View.INVISIBLE);
                            break;
                    }
                    // Returning false leaves the info events unconsumed after the spinner has been
                    // toggled for buffering start and end.
                    return false;
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * For the cover, pausing only clears playingCover. The 10 ms loop keeps running but stops
     * adding time, so resumeVideo continues from the same total.
     */
    public void pauseVideo() {

        if (position == 0) playingCover = false;
        else {

            // pause video
            if (player != null && player.isPlaying()) {
                player.pause();
            }

        }

    }

    /**
     * Restarts a prepared player that is paused, or builds a new one if none exists. A player that
     * exists but is still preparing is left alone, because onPrepared will decide whether to start
     * it.
     */
    public void resumeVideo() {

        if (position == 0) playingCover = true;
        else {

            // play video
            if (player != null && prepared && !player.isPlaying()) {
                player.start();
            }
            else if (player == null) playVideo();

        }

    }

    /**
     * For the cover, this stops the timer loop. For a video page, reset and release free the
     * native player, and the flags are cleared so getProgress and resumeVideo treat the page as
     * unprepared.
     */
    public void releaseVideo() {

        if (position == 0) {
            if (handler != null) handler.removeCallbacks(TimeCounter);
        }
        else {

            // destroy video
            if (player != null) {
                player.reset();
                player.release();
                player = null;
                prepared = false;
            }

        }

    }

    private void goNextPage() {
        if (getActivity() != null) {
            ((SampleMagazineViewerActivity) getActivity()).goNextPage();
        }
    }

    /**
     * True only when the activity's pager is showing this fragment's position; false once the
     * fragment is detached.
     */
    private boolean haveToPlayCondition() {
        if (getActivity() == null) return false;
        return ((SampleMagazineViewerActivity) getActivity()).getCurrentPosition() == position;
    }

    /**
     * Fills in either the cover (profile image, username and the text for the magazine type) or
     * the page thumbnail. Cover text is set only when a saved user exists.
     */
    private void loadContents() {

        // if error
        if (position < 0) return;
        
        String imageUri = "";

        if (position == 0) {

            magazineViewerCoverLayout.setVisibility(View.VISIBLE);
            User currentUser = InfoSaver.getInstance(getContext()).getUser();
            if (currentUser != null) {
                if (getContext() != null) Glide.with(getContext()).load(currentUser.profile_image).error(R.drawable.img_profile_placeholder).into(magazineViewerCoverProfileImage);
                magazineViewerCoverProfileUsername.setText(currentUser.username);

                // 0: first magazine, 1: monthly magazine
                if (getType() == SampleMagazineViewerActivity.FIRST_TYPE) {
                    magazineViewerCoverBackground.setImageResource(R.drawable.magazine_cover_first);
                    magazineViewerCoverTitle.setText(getString(R.string.sample_first_magazine_cover_title));
                    magazineViewerCoverDescription.setText(getString(R.string.sample_first_magazine_description_front) + currentUser.username + getString(R.string.sample_first_magazine_description_back));
                }
                else if (getType() == SampleMagazineViewerActivity.MONTHLY_TYPE) {
                    magazineViewerCoverBackground.setImageResource(R.drawable.magazine_cover_plain);
                    magazineViewerCoverTitle.setText(getString(R.string.sample_monthly_magazine_cover_title));
                    magazineViewerCoverDescription.setText(getString(R.string.sample_monthly_magazine_description_front) + currentUser.username + getString(R.string.sample_monthly_magazine_description_middle)
                            + StringConverter.getTodayMonthOnly() + getString(R.string.sample_monthly_magazine_description_back));
                }
            }

        }
        else {

            magazineViewerCoverLayout.setVisibility(View.INVISIBLE);
            // Only non-cover pages with an index inside the list get a preview image for the
            // thumbnail.
            if (position - 1 < pages.size()) imageUri = pages.get(position - 1).preview_image;

        }

        if (getContext() != null) Glide.with(getContext()).load(imageUri).into(magazineViewerThumbnail);

    }

    /**
     * Falls back to MONTHLY_TYPE when the fragment is detached.
     */
    private int getType() {
        // if error
        if (getActivity() == null) return SampleMagazineViewerActivity.MONTHLY_TYPE;
        return ((SampleMagazineViewerActivity) getActivity()).magazineType;
    }

    /**
     * Renders the current cover layout into a 720 x 960 (3:4) PNG at a path keyed by the current
     * time, records the path, and starts the cover-building service. Paths are appended, so every
     * frame captured by earlier calls is sent again on later calls.
     */
    public void createCoverVideo() {

        try {

            String framePath = VideoPlayerResource.getVideoFramePath(getContext(), System.currentTimeMillis(), 0);
            Bitmap bitmap = VideoPlayerResource.resizeBitmap(VideoPlayerResource.getBitmapFromView(magazineViewerCoverLayout, 0), 720, 960);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(framePath));
            videoFramePaths.add(framePath);

            magazineCoverService();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    // start service : make cover video
    private void magazineCoverService() {

        if (getContext() == null) return;

        Intent intent = new Intent(getContext(), PhotoCoverBuilder.class);
        intent.putExtra("magg photo paths tag", videoFramePaths);
        intent.putExtra("magg content tag", "");
        intent.putExtra("magg lang tag", StringConverter.getLanguage(getContext()));
        intent.putExtra("magg pages tag", getPages());

        // start service
        getContext().startService(intent);

        // move to main activity
        if (getActivity() != null) {
            ((SampleMagazineViewerActivity) getActivity()).goMainActivity();
        }

    }

    // get all pages from magg activity
    private ArrayList<Page> getPages() {
        // Uses the activity's list rather than this fragment's copy of the arguments, and returns
        // an empty list when detached.
        if (getActivity() != null) {
            return ((SampleMagazineViewerActivity) getActivity()).getPages();
        }

        return new ArrayList<>();
    }

    @Override
    public void onPause() {
        // Pausing is unconditional, so a page that is not current is also paused; for the cover
        // this stops time from being counted.
        pauseVideo();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only the page the activity reports as current, so neighbouring fragments kept
        // alive by the pager stay silent.
        if (haveToPlayCondition()) resumeVideo();
    }

    @Override
    public void onDestroy() {
        // Frees the player or stops the cover timer before the fragment goes away, so neither
        // keeps calling goNextPage afterwards.
        releaseVideo();
        super.onDestroy();
    }

}
