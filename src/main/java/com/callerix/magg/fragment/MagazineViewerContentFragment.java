/*
 * Shows one page of a magazine viewer: a thumbnail image loaded with Glide, covered by a video
 * that MediaPlayer plays onto a TextureView, and a double-tap "like" gesture with a spring-scaled
 * image. newInstance packs the magazine and position into arguments, onCreate reads them back, and
 * onCreateView binds views, builds animations, sizes the content box and loads the thumbnail. A
 * layout listener resizes the box and installs the surface listener; once a surface exists and the
 * activity's current position equals this fragment's position, playVideo builds a player whose
 * prepare callback starts playback and fades the thumbnail. Position 0 is the magazine cover and
 * position n maps to pages[n-1]; completion or error asks the activity to advance.
 */
package com.callerix.magg.fragment;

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
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Page;
import com.callerix.magg.view.GestureListener;
import com.callerix.magg.view.GestureRelativeLayout;
import com.callerix.magg.view.OnDoubleTapListener;

import java.io.IOException;

/**
 * One instance per viewer position; the hosting activity must be a MagazineViewerActivity, because
 * every activity call casts to it.
 */
public class MagazineViewerContentFragment extends Fragment {

    private View view;
    private GestureRelativeLayout magazineViewerContentParent;
    private TextureView magazineViewerTexture;
    private ImageView magazineViewerThumbnail;
    private Animation fadeOut;
    private Surface surface;
    private ProgressBar magazineViewerProgress;
    public static final String MAGAZINE_TAG = "magg magazine tag";
    public static final String POSITION_TAG = "magg position tag";
    private Magazine magazine = null;
    /**
     * -1 means no position was supplied; onCreateView then returns the bare layout with nothing
     * bound.
     */
    private int position = -1;
    /**
     * Set only in onPrepared and cleared in releaseVideo; gates getProgress and the restart branch
     * of resumeVideo.
     */
    private boolean prepared = false;
    /**
     * Duration in milliseconds from the prepared player; while it is 0, getProgress returns 0
     * instead of dividing by it.
     */
    private int videoDuration = 0;
    private MediaPlayer player;
    /**
     * Last measured size of the content parent, compared on each layout pass so that resizing
     * happens only when the size really changes.
     */
    private int parentWidth;
    private int parentHeight;
    private int viewWidth;
    private int viewHeight;
    private ImageView magazineViewerLikeImage;
    private ImageView magazineViewerShadow;
    private Handler centerHandler;
    /**
     * Spring value 1 maps to an image scale of 0.5 and value 0 to a scale of 1 (see
     * CenterLikeSpringListener).
     */
    private Spring centerSpring;
    BaseSpringSystem centerSpringSystem = SpringSystem.create();
    CenterLikeSpringListener centerSpringListener = new CenterLikeSpringListener();
    /**
     * Guards centerLikeAnimation against overlapping runs while the 400 ms reset is pending.
     */
    private boolean showingCenterLikeAnimation = false;

    /**
     * Magazine is stored with putSerializable, so it must be Serializable; position selects the
     * cover (0) or page position-1.
     */
    public static MagazineViewerContentFragment newInstance(Magazine magazine, int position) {
        MagazineViewerContentFragment fragment = new MagazineViewerContentFragment();
        Bundle args = new Bundle();
        args.putSerializable(MAGAZINE_TAG, magazine);
        args.putInt(POSITION_TAG, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate; a missing position falls back to -1.
        if (getArguments() != null) {
            magazine = (Magazine) getArguments().getSerializable(MAGAZINE_TAG);
            position = getArguments().getInt(POSITION_TAG, -1);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_magazine_viewer_content, container, false);
        // Without a magazine or position, nothing is bound, sized or loaded.
        if (magazine == null || position == -1) {
            return view;
        }

        magazineViewerShadow = view.findViewById(R.id.magazineViewerShadow);
        magazineViewerContentParent = view.findViewById(R.id.magazineViewerContentParent);
        magazineViewerTexture = view.findViewById(R.id.magazineViewerTexture);
        magazineViewerThumbnail = view.findViewById(R.id.magazineViewerThumbnail);
        magazineViewerProgress = view.findViewById(R.id.magazineViewerProgress);
        magazineViewerLikeImage = view.findViewById(R.id.magazineViewerLikeImage);

        // setAnimation must run before setLayout and playback, because the double-tap handler uses
        // centerSpring and onPrepared uses fadeOut.
        setAnimation();
        setLayout();
        loadContents();
        return view;
    }

    private void setLayout() {
        // Width is the screen width minus both paddings on each side; e.g. a 1080 px screen with
        // 16 px and 8 px paddings gives 1080 - 48 = 1032, and height 1032 * 1.3333334 truncates to
        // 1376, a 3:4 box.
        viewWidth = ScreenInfo.getScreenWidth(getActivity()) -
                (getResources().getDimensionPixelSize(R.dimen.magazine_viewer_horizontal_padding) +
                        getResources().getDimensionPixelSize(R.dimen.magazine_viewer_content_horizontal_padding)) * 2;
        viewHeight = (int) (viewWidth * 1.3333334f);
        if (isAdded() && getActivity() != null) {
            magazineViewerShadow.getLayoutParams().height = viewHeight;
            magazineViewerContentParent.getLayoutParams().width = viewWidth;
            magazineViewerContentParent.getLayoutParams().height = viewHeight;
        }

        // Global layout fires on every layout pass, so the size comparison keeps this from
        // recomputing and reinstalling the texture listener on unchanged passes.
        magazineViewerContentParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (parentWidth != magazineViewerContentParent.getMeasuredWidth() || parentHeight != magazineViewerContentParent.getMeasuredHeight()) {
                    parentWidth = magazineViewerContentParent.getMeasuredWidth();
                    parentHeight = magazineViewerContentParent.getMeasuredHeight();
                    if (isAdded() && getActivity() != null) {
                        viewWidth = ScreenInfo.getScreenWidth(getActivity()) -
                                (getResources().getDimensionPixelSize(R.dimen.magazine_viewer_horizontal_padding) +
                                        getResources().getDimensionPixelSize(R.dimen.magazine_viewer_content_horizontal_padding)) * 2;
                        viewHeight = (int) (viewWidth * 1.3333334f);
                        // When the 3:4 height does not fit, height is capped to the parent and
                        // width recomputed; e.g. parentHeight 1200 gives viewWidth 1200 /
                        // 1.3333334 = 899 after truncation.
                        if (viewHeight > parentHeight) {
                            viewHeight = parentHeight;
                            viewWidth = (int) (viewHeight / 1.3333334f);
                        }
                        magazineViewerShadow.getLayoutParams().height = viewHeight;
                        magazineViewerContentParent.getLayoutParams().width = viewWidth;
                        magazineViewerContentParent.getLayoutParams().height = viewHeight;
                        // The surface listener is installed only after a real measurement, so
                        // playback cannot start before the box has its final size.
                        setTexture();
                    }
                }
            }
        });

        GestureListener gestureListener = new GestureListener(getContext());
        // A double tap always runs the activity and center like animations, but likeMagazine is
        // called only when the magazine is not already liked.
        gestureListener.setOnDoubleTapListener(new OnDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                if (getActivity() != null) {
                    ((MagazineViewerActivity) getActivity()).likeAnimation(true);
                    centerLikeAnimation();
                }
                if (magazine != null && !magazine.like_status) {
                    if (getActivity() != null) {
                        ((MagazineViewerActivity) getActivity()).likeMagazine();
                    }
                }
            }
        });
        // The custom layout feeds its touch events to this detector, which routes double taps to
        // the listener above.
        GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);
        magazineViewerContentParent.setGestureDetector(gestureDetector);
    }

    private void setTexture() {
        magazineViewerTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                // The surface is kept in a field for playVideo and resumeVideo; playback starts
                // here only for the page the activity is currently showing.
                surface = new Surface(surfaceTexture);
                if (haveToPlayCondition()) {
                    playVideo();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // The surface field is cleared after release so that later players are not given a
                // released surface.
                VideoPlayerResource.releaseSurface(player, surface);
                surface = null;
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
    }

    private void setAnimation() {
        // Fades the thumbnail from opaque to transparent over 800 ms, speeding up toward the end.
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(800);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An AlphaAnimation without fillAfter snaps back to full alpha when it ends, so
                // the thumbnail is hidden explicitly to keep the video visible.
                magazineViewerThumbnail.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Handler() binds to the looper of the calling thread, here the main thread running
        // onCreateView, so the delayed reset may touch views.
        centerHandler = new Handler();
        centerSpring = centerSpringSystem.createSpring();
        // The spring starts at 0 and is sent to 1, so the like image settles at scale 0.5.
        centerSpring.setEndValue(1);
        centerSpring.addListener(centerSpringListener);
    }

    public void centerLikeAnimation() {
        if (showingCenterLikeAnimation) {
            return;
        }
        showingCenterLikeAnimation = true;
        magazineViewerLikeImage.setVisibility(View.VISIBLE);
        // End value 0.5 maps to scale 0.75; after 400 ms the spring returns to 1 (scale 0.5) and
        // the image is hidden again.
        centerSpring.setEndValue(0.5);

        centerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                centerSpring.setEndValue(1);
                magazineViewerLikeImage.setVisibility(View.INVISIBLE);
                showingCenterLikeAnimation = false;
            }
        }, 400);
    }

    /**
     * Returns playback position scaled to the progress bar's maximum; e.g. a maximum of 1000 at
     * 15000 of 60000 ms gives 1000 * 0.25 = 250. The float cast stops integer division from
     * truncating the ratio to 0.
     */
    public int getProgress() {
        if (prepared == false || videoDuration == 0) {
            return 0;
        }
        return (int) ((float) getResources().getInteger(R.integer.progress_bar_max) * ((float) player.getCurrentPosition() / (float) videoDuration));
    }

    // Surface 생성 후 prepare 완료시 재생
    public void playVideo() {
        // Any previous player is paused and released first, so each fragment holds at most one
        // player.
        pauseVideo();
        releaseVideo();

        String videoUrl = "";
        if (position == 0) {
            if (magazine.is_ready) {
                videoUrl = magazine.video;
            } else {
                videoUrl = magazine.original_video;
            }
        } else if (position - 1 < magazine.pages.size()) {
            Page page = magazine.pages.get(position - 1);
            if (page.is_ready) {
                videoUrl = page.video;
            } else {
                videoUrl = page.original_video;
            }
        }
        if (videoUrl.equals("")) {
            return;
        }
        videoUrl = StringConverter.getCachedVideoUrl(getContext(), videoUrl);
        try {
            // setDataSource is the call declared to throw IOException; the player is still
            // assigned before it runs.
            player = new MediaPlayer();
            player.setDataSource(videoUrl);
            player.setSurface(surface);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The current-page check is repeated because the user may have moved to
                    // another page while preparation was running; prepared is set either way so
                    // that resumeVideo can start it later.
                    VideoPlayerResource.updateTextureViewSize(player, magazineViewerTexture);
                    if (haveToPlayCondition()) {
                        player.start();
                        magazineViewerThumbnail.startAnimation(fadeOut);
                    } else {
                        pauseVideo();
                    }
                    magazineViewerProgress.setVisibility(View.INVISIBLE);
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
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and goNextPage runs once.
                    goNextPage();
                    return true;
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int i1) {
                    // The progress spinner is shown only while the player reports buffering;
                    // returning false leaves the info event unconsumed.
                    switch(what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            magazineViewerProgress.setVisibility(View.VISIBLE);
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            magazineViewerProgress.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        } catch (IOException e) {
            // The exception is only printed; player keeps the unprepared instance and prepared
            // stays false.
            e.printStackTrace();
        }
    }

    /**
     * Pauses only an active playback; a player that is not yet prepared or already paused is left
     * untouched.
     */
    public void pauseVideo() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    /**
     * A prepared, paused player is restarted in place; an unprepared one is left for onPrepared,
     * and with no player a new one is built with whatever surface is currently stored.
     */
    public void resumeVideo() {
        if (player != null) {
            if (prepared && !player.isPlaying()) {
                player.start();
            }
        } else {
            if (player == null) {
                playVideo();
            }
        }
    }

    public void releaseVideo() {
        if (player != null) {
            // reset before release, then the field and the prepared flag are cleared so that
            // getProgress and resumeVideo see no player.
            player.reset();
            player.release();
            player = null;
            prepared = false;
        }
    }

    private void goNextPage() {
        if (getActivity() != null) {
            ((MagazineViewerActivity) getActivity()).goNextPage();
        }
    }

    /**
     * True only when the activity is attached and its current position equals this fragment's
     * position.
     */
    private boolean haveToPlayCondition() {
        if (getActivity() == null) {
            return false;
        } else {
            return ((MagazineViewerActivity) getActivity()).getCurrentPosition() == position;
        }
    }

    private void loadContents() {
        if (position < 0) {
            return;
        }

        String imageUrl = "";
        if (position == 0) {
            // The cover uses the magazine image and other positions use the page preview; an
            // out-of-range position passes an empty string to Glide.
            imageUrl = magazine.image;
        } else if (position - 1 < magazine.pages.size()) {
            Page page = magazine.pages.get(position - 1);
            imageUrl = page.preview_image;
        }
        if (getContext() != null) {
            Glide.with(getContext()).load(imageUrl).into(magazineViewerThumbnail);
        }
    }

    @Override
    public void onPause() {
        // The player is kept on pause so that onResume can continue from the same position.
        pauseVideo();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the page the activity is showing resumes or starts playback.
        if (haveToPlayCondition()) {
            resumeVideo();
        }
    }

    @Override
    public void onDestroy() {
        // Releasing here frees the player when the fragment is destroyed rather than when it
        // merely leaves the screen.
        releaseVideo();
        super.onDestroy();
    }

    private class CenterLikeSpringListener extends SimpleSpringListener {
        @Override
        public void onSpringUpdate(Spring spring) {
            // Maps spring value 0..1 linearly to scale 1..0.5; e.g. 0.5 gives 0.75.
            float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 1, 0.5);
            // Skips updates while the like image is not bound.
            if (magazineViewerLikeImage == null) {
                return;
            }
            magazineViewerLikeImage.setScaleX(mappedValue);
            magazineViewerLikeImage.setScaleY(mappedValue);
        }
    }
}
