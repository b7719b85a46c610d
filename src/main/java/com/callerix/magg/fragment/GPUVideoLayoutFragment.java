/*
 * Builds an on-screen preview of a post layout: text views and up to three video tiles are placed
 * inside a fixed 3:4 frame using fractional coordinates from a serialized Layout, over a
 * background image and a username badge. newInstance packs the inputs into the argument Bundle,
 * onCreate unpacks them and derives the frame size, and onCreateView binds the views and runs
 * setLayout. Each tile's MediaPlayer is created only when its TextureView reports a ready surface,
 * and onPause, onResume and onDestroy pause, resume and release those players. A separate
 * ExoPlayer path renders tiles through GPUPlayerView with a GL filter and has its own pause,
 * resume and release methods. The overlay can also be captured as a 720x960 PNG for export.
 */
package com.callerix.magg.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.daasuu.gpuv.player.GPUPlayerView;
import com.daasuu.gpuv.player.PlayerScaleType;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.callerix.magg.R;
import com.callerix.magg.activity.UploadSelectLayoutActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Text;
import com.callerix.magg.object.Video;
import com.callerix.magg.video.FilterType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import lombok.SneakyThrows;

public class GPUVideoLayoutFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance and onCreate. A value written under one key is read back
     * under the same key, so renaming one side breaks the hand-off.
     */
    public static final String LAYOUT_TAG = "magg layout tag";
    public static final String VIDEO_COUNT_TAG = "magg video count tag";
    public static final String VIDEO_PATHS_TAG = "magg video paths tag";
    public static final String CONTENT_TAG = "magg content tag";
    public static final String SCREENWIDTH_TAG = "screenwidth tag";

    /**
     * The export size has a 3:4 ratio (960 / 720 = 1.333), the same as fragmentHeight /
     * fragmentWidth, so scaling the captured overlay to this size keeps its proportions.
     */
    public static final int EXPORTING_VIDEO_WIDTH = 720;
    public static final int EXPORTING_VIDEO_HEIGHT = 960;

    private View view;
    private int videoCount;
    private ArrayList<String> videoPaths;
    private Layout layout;
    private String content;

    /**
     * Slot i uses videoTexture(i+1) and surface(i+1). A surface is non-null only between its
     * TextureView's available and destroyed callbacks.
     */
    private TextureView videoTexture1, videoTexture2, videoTexture3;
    private Surface surface1, surface2, surface3;

    private RelativeLayout videoLayoutParent, videoLayoutTexture1, videoLayoutTexture2, videoLayoutTexture3, videoLayoutOverlay;
    private ImageView videoLayoutOverlayImage, videoLayoutOverlayGradient;
    private TextView videoLayoutOverlayUsername;
    private TextView contentText, dateText;
    /**
     * Index i holds the container for slot i (0 to 2). onCreateView rebuilds it and setTextures
     * reads it.
     */
    private ArrayList<RelativeLayout> videoLayoutTextures = new ArrayList<>();

    /**
     * A player field is null when its slot is unused or its player has been released. The
     * onPrepared callbacks check this to skip players released before preparation finished.
     */
    private MediaPlayer player1, player2, player3;

    /**
     * fragmentWidth equals screenWidth, and fragmentHeight is 4/3 of it. Every fractional x, y, w
     * and h in the Layout is multiplied by one of these two.
     */
    private int screenWidth, fragmentWidth, fragmentHeight;

    /**
     * The only path that fills the arguments onCreate expects. Without them, layout stays null and
     * setLayout fails on its first access to layout.content.
     */
    public static GPUVideoLayoutFragment newInstance(Layout eLayout, int eVideoCount, ArrayList<String> eVideoPaths, String eContent, int screenWidth) {
        GPUVideoLayoutFragment fragment = new GPUVideoLayoutFragment();
        Bundle args = new Bundle();
        args.putSerializable(LAYOUT_TAG, eLayout);
        args.putInt(VIDEO_COUNT_TAG, eVideoCount);
        args.putStringArrayList(VIDEO_PATHS_TAG, eVideoPaths);
        args.putString(CONTENT_TAG, eContent);
        args.putInt(SCREENWIDTH_TAG, screenWidth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are read before super.onCreate, so the fields are set before any later
        // lifecycle callback uses them.
        if (getArguments() != null) {
            layout = (Layout) getArguments().getSerializable(LAYOUT_TAG);
            videoCount = getArguments().getInt(VIDEO_COUNT_TAG);
            videoPaths = getArguments().getStringArrayList(VIDEO_PATHS_TAG);
            content = getArguments().getString(CONTENT_TAG);
            // Falls back to 1440 pixels when the width key is absent.
            screenWidth = getArguments().getInt(SCREENWIDTH_TAG, 1440);
            fragmentWidth = screenWidth;
            // Worked example: width 1440 gives (int)(1440 * 1.3333334) = 1920, and width 1080
            // gives 1440. This is a 3:4 portrait frame.
            fragmentHeight = (int) (screenWidth * 1.3333334F);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_gpu_video_layout, container, false);
        videoLayoutParent = (RelativeLayout) view.findViewById(R.id.videoLayoutParent);
        videoLayoutTexture1 = (RelativeLayout) view.findViewById(R.id.videoLayoutTexture1);
        videoLayoutTexture2 = (RelativeLayout) view.findViewById(R.id.videoLayoutTexture2);
        videoLayoutTexture3 = (RelativeLayout) view.findViewById(R.id.videoLayoutTexture3);
        videoTexture1 = (TextureView) view.findViewById(R.id.videoTexture1);
        videoTexture2 = (TextureView) view.findViewById(R.id.videoTexture2);
        videoTexture3 = (TextureView) view.findViewById(R.id.videoTexture3);

        videoLayoutOverlay = (RelativeLayout) view.findViewById(R.id.videoLayoutOverlay);
        videoLayoutOverlayImage = (ImageView) view.findViewById(R.id.videoLayoutOverlayImage);
        videoLayoutOverlayGradient = (ImageView) view.findViewById(R.id.videoLayoutOverlayGradient);
        videoLayoutOverlayUsername = (TextView) view.findViewById(R.id.videoLayoutOverlayUsername);
        // The view can be created again for the same fragment instance, so the list is emptied
        // first. This keeps it at exactly three entries for the current views.
        videoLayoutTextures.clear();
        videoLayoutTextures.add(videoLayoutTexture1);
        videoLayoutTextures.add(videoLayoutTexture2);
        videoLayoutTextures.add(videoLayoutTexture3);
        exoPlayers.add(exoPlayer1);
        exoPlayers.add(exoPlayer2);
        exoPlayers.add(exoPlayer3);

        // setLayout must run after all findViewById calls above, because each step it runs writes
        // to these views.
        setLayout();

        return view;
    }

    /**
     * Order of steps: the text views are placed on the overlay, then the tiles are sized, the
     * background is loaded, surface listeners are attached so playback starts when surfaces
     * appear, and finally the username badge is set up.
     */
    private void setLayout() {
        addTexts();
        setTextures();
        loadContents();
        loadVideos();
        setOverlays();
    }

    private void setOverlays() {
        // Shows "@" plus the saved user's username when a user is stored, otherwise a fixed app
        // string.
        if (InfoSaver.getInstance(getContext()).getUser() != null)
            videoLayoutOverlayUsername.setText("@" + InfoSaver.getInstance(getContext()).getUser().username);
        else
            videoLayoutOverlayUsername.setText(getString(R.string.made_by_magg));
        RelativeLayout.LayoutParams videoOverlayUsernameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The margins scale with the screen width against a 1440 x 1920 baseline. At width 1440:
        // right margin (int)(1440 * 0.0426) = 61, and bottom margin (int)(1920 * 0.022) = 42.
        videoOverlayUsernameParams.rightMargin = (int) (screenWidth * 0.0426);
        videoOverlayUsernameParams.bottomMargin = (int) ((1920 / 1440f) * screenWidth * 0.022);
        videoOverlayUsernameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        videoOverlayUsernameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoLayoutOverlayUsername.setLayoutParams(videoOverlayUsernameParams);
        // The gradient height is 13.6% of the frame height. At width 1440 this is (int)(1920 *
        // 0.136) = 261 pixels.
        videoLayoutOverlayGradient.getLayoutParams().height = (int) ((1920 / 1440f) * screenWidth * 0.136f);
    }

    /**
     * Removes the previous text views from the overlay so that running addTexts again does not
     * stack duplicate copies.
     */
    private void clearTexts() {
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
     * Builds the editable caption from the layout's content text spec, using the font view
     * returned by VideoPlayerResource, and adds it to the overlay.
     */
    private void addContentText() {
        Text text = layout.content.contentText;
        contentText = VideoPlayerResource.setTextFont(getContext(), text.font);

        int gravity = Gravity.START;
        // hor_align maps -1 to centered, 0 to start and 1 to end. Any other value keeps the START
        // default set above.
        switch (text.hor_align) {
            case -1:
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case 0:
                gravity = Gravity.START;
                break;
            case 1:
                gravity = Gravity.END;
                break;
        }
        contentText.setGravity(gravity);

        // The width is a fraction of the frame width. For example, w = 0.8 at width 1440 gives
        // 1152 pixels. The height wraps the text.
        int width = (int) (fragmentWidth * text.w);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A coordinate of -1 means "center on this axis" and adds a rule instead of a margin.
        // Otherwise x = 0.1 at width 1440 gives a left margin of 144, and y = 0.5 at height 1920
        // gives a top margin of 960.
        if (text.x == -1) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            params.leftMargin = (int) (text.x * fragmentWidth);
        }
        if (text.y == -1) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            params.topMargin = (int) (text.y * fragmentHeight);
        }
        contentText.setRotation(text.rotation);

        // The color is optional. When present, its RGB parts are turned into a string for
        // Color.parseColor, which throws IllegalArgumentException on a string it cannot parse.
        if (text.color != null) {
            contentText.setTextColor(Color.parseColor(StringConverter.RGBString(text.color.red, text.color.green, text.color.blue)));
        }
        // TextView.setTextSize(float) treats the value as scaled pixels (sp), so the layout's size
        // is not scaled by the frame width.
        contentText.setTextSize(text.size);
        contentText.setLayoutParams(params);
        contentText.setText(content);
        contentText.setClickable(true);
        // Tapping the caption opens the edit box, but only when the host activity is the upload
        // layout picker.
        contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null)
                    return;

                // The host is checked by its simple class name before the cast. With any other
                // activity the tap does nothing instead of throwing ClassCastException.
                if (getActivity().getClass().getSimpleName().equals("UploadSelectLayoutActivity"))
                    ((UploadSelectLayoutActivity) getActivity()).showEditTextLayout();
            }
        });
        videoLayoutOverlay.addView(contentText);
    }

    /**
     * Requires the view to exist, because contentText is set in onCreateView. The stored content
     * is reused as the caption when the view is built again.
     */
    public void updateText(String text) {
        this.content = text;
        contentText.setText(content);
    }

    /**
     * The date text is optional and is skipped when the layout defines none. Unlike the caption,
     * it gets no text and no click handler here.
     */
    private void addDateText() {
        if (layout.content.dateText == null)
            return;
        Text text = layout.content.dateText;
        dateText = VideoPlayerResource.setTextFont(getContext(), text.font);

        int gravity = Gravity.START;
        switch (text.hor_align) {
            case -1:
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case 0:
                gravity = Gravity.START;
                break;
            case 1:
                gravity = Gravity.END;
                break;
        }
        dateText.setGravity(gravity);

        int width = (int) (fragmentWidth * text.w);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (text.x == -1) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            params.leftMargin = (int) (text.x * fragmentWidth);
        }
        if (text.y == -1) {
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
        videoLayoutOverlay.addView(dateText);
    }

    /**
     * The clear step runs first so each call leaves at most one caption view and one date view on
     * the overlay.
     */
    private void addTexts() {
        clearTexts();
        addContentText();
        addDateText();
    }

    /**
     * Hides the tiles beyond videoCount, then sizes and positions each visible tile. This uses the
     * same -1 centering and fractional-margin rules as the text views.
     */
    private void setTextures() {
        if (videoCount == 1) {
            videoLayoutTexture2.setVisibility(View.GONE);
            videoLayoutTexture3.setVisibility(View.GONE);
        } else if (videoCount == 2) {
            videoLayoutTexture3.setVisibility(View.GONE);
        }

        // videoCount must not exceed the size of layout.content.videos or the three-entry tile
        // list. Otherwise get(i) throws IndexOutOfBoundsException.
        for (int i = 0 ; i < videoCount ; i++) {
            Video video = layout.content.videos.get(i);

            int width = (int) (fragmentWidth * video.w);
            int height = (int) (fragmentHeight * video.h);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    width, height);
            if (video.x == -1) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                params.leftMargin = (int) (video.x * fragmentWidth);
            }
            if (video.y == -1) {
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            } else {
                params.topMargin = (int) (video.y * fragmentHeight);
            }
            videoLayoutTextures.get(i).setLayoutParams(params);
        }
    }

    /**
     * Glide needs a Context, so nothing loads while the fragment is detached or when the layout
     * has no background.
     */
    private void loadContents() {
        if (getContext() == null)
            return;
        if (layout.content.background != null)
            Glide.with(getContext()).load(layout.content.background).into(videoLayoutOverlayImage);
    }

    /**
     * Captures the overlay (text and background, no video) as a PNG and returns its path. It
     * returns an empty string when detached or when the file cannot be opened.
     */
    public String createOverlayImage() {
        try {
            if (getContext() == null)
                return "";
            String path = VideoPlayerResource.getCacheImagePath(getContext());

            // Turns on the overlay's drawing cache so getDrawingCache returns a bitmap of its
            // current contents.
            videoLayoutOverlay.setDrawingCacheEnabled(true);
            // Scales the capture to 720x960 without bilinear filtering. At screen width 1440 the
            // 1440x1920 overlay is halved on both axes.
            Bitmap b = Bitmap.createScaledBitmap(videoLayoutOverlay.getDrawingCache(), EXPORTING_VIDEO_WIDTH, EXPORTING_VIDEO_HEIGHT, false);
            FileOutputStream out = new FileOutputStream(path);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            return path;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same capture as createOverlayImage, but the gradient and username badge are made visible for
     * the snapshot so they appear in the exported image.
     */
    public String createOverlayImageWithUsername() {
        String path = "";
        try {
            if (getContext() != null) {
                videoLayoutOverlayGradient.setVisibility(View.VISIBLE);
                videoLayoutOverlayUsername.setVisibility(View.VISIBLE);

                path = VideoPlayerResource.getCacheImagePath(getContext());

                videoLayoutOverlay.setDrawingCacheEnabled(true);
                Bitmap b = Bitmap.createScaledBitmap(videoLayoutOverlay.getDrawingCache(), EXPORTING_VIDEO_WIDTH, EXPORTING_VIDEO_HEIGHT, false);
                FileOutputStream out = new FileOutputStream(path);
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // After the capture, whether it succeeded or not, the gradient and badge are set
        // INVISIBLE, so the on-screen preview does not show them.
        videoLayoutOverlayGradient.setVisibility(View.INVISIBLE);
        videoLayoutOverlayUsername.setVisibility(View.INVISIBLE);
        return path;
    }

    /**
     * Clears the player and surface fields for unused slots, then attaches surface listeners to
     * the used ones. Playback itself starts later, from onSurfaceTextureAvailable.
     */
    private void loadVideos() {
        if (videoCount == 1) {
            player2 = player3 = null;
            surface2 = surface3 = null;
        } else if (videoCount == 2) {
            player3 = null;
            surface3 = null;
        }

        // Slot 0 is always wired up, so videoCount is expected to be at least 1.
        setTexture(0);
        if (videoCount >= 2)
            setTexture(1);
        if (videoCount >= 3)
            setTexture(2);
    }

    /**
     * Attaches a listener that ties slot index to its TextureView's surface lifecycle. All three
     * branches behave the same way, and an index outside 0 to 2 does nothing.
     */
    private void setTexture(int index) {
        if (index == 0) {
            videoTexture1.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // Wraps the new SurfaceTexture in a Surface that MediaPlayer can render into,
                    // then starts playback for this slot.
                    surface1 = new Surface(surface);
                    playVideo(0);
                }
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // The player is released before its Surface. This stops the player from
                    // drawing into a surface that has already been released.
                    releaseVideo(0);
                    if (surface1 != null) {
                        surface1.release();
                        surface1 = null;
                    }
                    // Returning true lets the TextureView release the SurfaceTexture itself after
                    // this callback.
                    return true;
                }
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        } else if (index == 1) {
            videoTexture2.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    surface2 = new Surface(surface);
                    playVideo(1);
                }
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    releaseVideo(1);
                    if (surface2 != null) {
                        surface2.release();
                        surface2 = null;
                    }
                    return true;
                }
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        } else if (index == 2) {
            videoTexture3.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    surface3 = new Surface(surface);
                    playVideo(2);
                }
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    releaseVideo(2);
                    if (surface3 != null) {
                        surface3.release();
                        surface3 = null;
                    }
                    return true;
                }
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    /**
     * Creates a fresh looping MediaPlayer for slot index, using videoPaths[index] and the slot's
     * current surface. Playback starts in onPrepared once asynchronous preparation completes.
     */
    private void playVideo(int index) {
        try {
            // Any existing player for this slot is released first. A repeated call, from a new
            // surface or from the public playVideo(), replaces the player instead of leaving two
            // playing.
            releaseVideo(index);
            if (index == 0) {
                player1 = new MediaPlayer();
                player1.setDataSource(videoPaths.get(index));
                player1.setSurface(surface1);
                // prepareAsync returns at once. The prepared listener registered just below is
                // what starts playback and resizes the TextureView to the video.
                player1.prepareAsync();
                player1.setLooping(true);
                player1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // If releaseVideo ran while preparation was pending, the field is null and
                        // this callback does nothing.
                        if (player1 == null) return;
                        VideoPlayerResource.updateTextureViewSize(mp, videoTexture1);
                        mp.start();
                    }
                });
                player1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        // Returning false means the error is not handled here, so MediaPlayer goes
                        // on to call its completion listener, if one is set.
                        return false;
                    }
                });
            } else if (index == 1) {
                player2 = new MediaPlayer();
                player2.setDataSource(videoPaths.get(index));
                player2.setSurface(surface2);
                player2.prepareAsync();
                player2.setLooping(true);
                player2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (player2 == null) return;
                        VideoPlayerResource.updateTextureViewSize(mp, videoTexture2);
                        mp.start();
                    }
                });
                player2.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        return false;
                    }
                });
            } else if (index == 2) {
                player3 = new MediaPlayer();
                player3.setDataSource(videoPaths.get(index));
                player3.setSurface(surface3);
                player3.prepareAsync();
                player3.setLooping(true);
                player3.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (player3 == null) return;
                        VideoPlayerResource.updateTextureViewSize(mp, videoTexture3);
                        mp.start();
                    }
                });
                player3.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        return false;
                    }
                });
            }
        } catch (IOException e) {
            // An IOException from setDataSource is only logged, and the slot shows no video.
            e.printStackTrace();
        }
    }

    /**
     * Each guard makes pausing a missing or already paused player a no-op, so the method can be
     * called again safely.
     */
    private void pauseVideo(int index) {
        if (index == 0) {
            if (player1 == null || !player1.isPlaying())
                return;
            player1.pause();
        } else if (index == 1) {
            if (player2 == null || !player2.isPlaying())
                return;
            player2.pause();
        } else if (index == 2) {
            if (player3 == null || !player3.isPlaying())
                return;
            player3.pause();
        }
    }

    /**
     * Starts only an existing player that is not currently playing. Calling it on a playing player
     * does nothing.
     */
    private void resumeVideo(int index) {
        if (index == 0) {
            if (player1 == null || player1.isPlaying())
                return;
            player1.start();
        } else if (index == 1) {
            if (player2 == null || player2.isPlaying())
                return;
            player2.start();
        } else if (index == 2) {
            if (player3 == null || player3.isPlaying())
                return;
            player3.start();
        }
    }

    /**
     * Resets and releases the slot's player, then nulls the field. The prepared callback depends
     * on that null to tell that the player has been released.
     */
    private void releaseVideo(int index) {
        if (index == 0) {
            if (player1 == null)
                return;
            player1.reset();
            player1.release();
            player1 = null;
        } else if (index == 1) {
            if (player2 == null)
                return;
            player2.reset();
            player2.release();
            player2 = null;
        } else if (index == 2) {
            if (player3 == null)
                return;
            player3.reset();
            player3.release();
            player3 = null;
        }
    }

    /**
     * Restarts every slot using the surfaces stored at the time of the call. The number of slots
     * comes from videoPaths.size(): 1 stops after slot 0, 2 stops after slot 1, and any larger
     * size covers all three.
     */
    public void playVideo() {
        playVideo(0);
        if (videoPaths.size() == 1) return;
        playVideo(1);
        if (videoPaths.size() == 2) return;
        playVideo(2);
    }

    /**
     * Pause, resume and release cover the same slots as playVideo(), based on the path count
     * rather than videoCount.
     */
    public void pauseVideo() {
        pauseVideo(0);
        if (videoPaths.size() == 1) return;
        pauseVideo(1);
        if (videoPaths.size() == 2) return;
        pauseVideo(2);
    }

    public void resumeVideo() {
        resumeVideo(0);
        if (videoPaths.size() == 1) return;
        resumeVideo(1);
        if (videoPaths.size() == 2) return;
        resumeVideo(2);
    }

    public void releaseVideo() {
        releaseVideo(0);
        if (videoPaths.size() == 1) return;
        releaseVideo(1);
        if (videoPaths.size() == 2) return;
        releaseVideo(2);
    }

    /**
     * State for the ExoPlayer path. Each slot pairs a player with the GPUPlayerView that renders
     * it through a GL filter inside that slot's tile container.
     */
    private SimpleExoPlayer exoPlayer1;
    private SimpleExoPlayer exoPlayer2;
    private SimpleExoPlayer exoPlayer3;
    private GPUPlayerView gpuPlayerView1;
    private GPUPlayerView gpuPlayerView2;
    private GPUPlayerView gpuPlayerView3;
    private ArrayList<SimpleExoPlayer> exoPlayers = new ArrayList<>();

    @SneakyThrows
    private void setExoPlayer(int i) {
        Context c = getContext();
        if (c == null) return;
        // videoPaths[i] is treated as a local file path and turned into a file URI. This URI feeds
        // both the metadata read and the media source.
        Uri videoUri = Uri.fromFile(new File(videoPaths.get(i)));
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(getContext(), videoUri);

        Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // Integer.valueOf throws NumberFormatException if the file lacks a width, height or
        // rotation entry. The file must therefore contain a readable video track.
        int videoWidth = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int videoHeight = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int videoRotation = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        // Rotated videos report width and height swapped
        if (videoRotation == 90 || videoRotation == 270) {
            // Example: a 1920x1080 recording with rotation 90 becomes 1080x1920, so it counts as
            // portrait when the scale type is chosen below.
            int h = videoWidth;
            videoWidth = videoHeight;
            videoHeight = h;
        }

        // The data source factory and ProgressiveMediaSource play the single local file. The user
        // agent string is built from the app name.
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(c, Util.getUserAgent(c, getString(R.string.app_name)));
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(videoUri));
        // The retriever is released once the dimensions are read, because the media source above
        // does not use it.
        metaRetriever.release();

        // Each branch builds the same setup for its slot. An i outside 0 to 2 builds the media
        // source but creates no player.
        if (i == 0) {
            exoPlayer1 = new SimpleExoPlayer.Builder(getContext()).build();
            // The player starts as soon as it is ready, loops forever, and crops to fill rather
            // than letterboxing.
            exoPlayer1.setPlayWhenReady(true);
            exoPlayer1.setRepeatMode(Player.REPEAT_MODE_ALL);
            exoPlayer1.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            exoPlayer1.prepare(mediaSource);
            gpuPlayerView1 = new GPUPlayerView(c);
            gpuPlayerView1.setSimpleExoPlayer(exoPlayer1);
            gpuPlayerView1.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // Landscape or square video (width >= height) is fitted to the tile's height, and
            // portrait video to its width. For example, 1080x1920 uses RESIZE_FIT_WIDTH.
            if (videoWidth >= videoHeight)
                gpuPlayerView1.setPlayerScaleType(PlayerScaleType.RESIZE_FIT_HEIGHT);
            else
                gpuPlayerView1.setPlayerScaleType(PlayerScaleType.RESIZE_FIT_WIDTH);
            videoLayoutTexture1.addView(gpuPlayerView1);
            // The params are read back after addView so the centering rule is applied to the
            // RelativeLayout params the view actually holds inside the tile.
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) gpuPlayerView1.getLayoutParams();
            params1.addRule(RelativeLayout.CENTER_IN_PARENT);
            gpuPlayerView1.setLayoutParams(params1);
            // The GL filter is chosen from the filter name stored for this slot in the layout.
            setFilter(gpuPlayerView1, layout.content.videos.get(i).filter);
        } else if (i == 1) {
            exoPlayer2 = new SimpleExoPlayer.Builder(getContext()).build();
            exoPlayer2.setPlayWhenReady(true);
            exoPlayer2.setRepeatMode(Player.REPEAT_MODE_ALL);
            exoPlayer2.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            exoPlayer2.prepare(mediaSource);
            gpuPlayerView2 = new GPUPlayerView(c);
            gpuPlayerView2.setSimpleExoPlayer(exoPlayer2);
            gpuPlayerView2.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            if (videoWidth >= videoHeight)
                gpuPlayerView2.setPlayerScaleType(PlayerScaleType.RESIZE_FIT_HEIGHT);
            else
                gpuPlayerView2.setPlayerScaleType(PlayerScaleType.RESIZE_FIT_WIDTH);
            videoLayoutTexture2.addView(gpuPlayerView2);
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) gpuPlayerView2.getLayoutParams();
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            gpuPlayerView2.setLayoutParams(params2);
            setFilter(gpuPlayerView2, layout.content.videos.get(i).filter);
        } else if (i == 2) {
            exoPlayer3 = new SimpleExoPlayer.Builder(getContext()).build();
            exoPlayer3.setPlayWhenReady(true);
            exoPlayer3.setRepeatMode(Player.REPEAT_MODE_ALL);
            exoPlayer3.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            exoPlayer3.prepare(mediaSource);
            gpuPlayerView3 = new GPUPlayerView(c);
            gpuPlayerView3.setSimpleExoPlayer(exoPlayer3);
            gpuPlayerView3.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            if (videoWidth >= videoHeight)
                gpuPlayerView3.setPlayerScaleType(PlayerScaleType.RESIZE_FIT_HEIGHT);
            else
                gpuPlayerView3.setPlayerScaleType(PlayerScaleType.RESIZE_FIT_WIDTH);
            videoLayoutTexture3.addView(gpuPlayerView3);
            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) gpuPlayerView3.getLayoutParams();
            params3.addRule(RelativeLayout.CENTER_IN_PARENT);
            gpuPlayerView3.setLayoutParams(params3);
            setFilter(gpuPlayerView3, layout.content.videos.get(i).filter);
        }
    }

    /**
     * The filter name is matched as a string. Both the literal "null" and any unknown name fall
     * back to DEFAULT. Passing a Java null throws NullPointerException, because switch on a String
     * dereferences it.
     */
    private void setFilter(GPUPlayerView gpuPlayerView, String filter) {
        switch (filter) {
            case "Luminance":
                gpuPlayerView.setGlFilter(FilterType.createGlFilter(FilterType.LUMINANCE, getContext()));
                break;
            case "null":
                gpuPlayerView.setGlFilter(FilterType.createGlFilter(FilterType.DEFAULT, getContext()));
                break;
            case "Lumi_Threshold":
                gpuPlayerView.setGlFilter(FilterType.createGlFilter(FilterType.LUMINANCE_THRESHOLD, getContext()));
                break;
            default:
                gpuPlayerView.setGlFilter(FilterType.createGlFilter(FilterType.DEFAULT, getContext()));
        }
    }

    /**
     * These loop over slots 0 to videoCount-1. Each per-slot method skips slots whose objects are
     * null, so they are safe to call before the players exist.
     */
    public void pauseExoPlayer() {
        for (int i = 0 ; i < videoCount ; i++)
            pauseExoPlayer(i);
    }

    public void resumeExoPlayer() {
        for (int i = 0 ; i < videoCount ; i++)
            resumeExoPlayer(i);
    }

    public void releaseExoPlayer() {
        for (int i = 0 ; i < videoCount ; i++)
            releaseExoPlayer(i);
    }

    private void pauseExoPlayer(int j) {
        if (j == 0) {
            if (exoPlayer1 == null) return;
            // Clearing playWhenReady pauses playback but keeps the loaded media, so setting it
            // true again resumes from the same position.
            exoPlayer1.setPlayWhenReady(false);
            exoPlayer1.getPlaybackState();
        } else if (j == 1) {
            if (exoPlayer2 == null) return;
            exoPlayer2.setPlayWhenReady(false);
            exoPlayer2.getPlaybackState();
        } else if (j == 2) {
            if (exoPlayer3 == null) return;
            exoPlayer3.setPlayWhenReady(false);
            exoPlayer3.getPlaybackState();
        }
    }

    private void resumeExoPlayer(int j) {
        if (j == 0) {
            if (exoPlayer1 == null) return;
            exoPlayer1.setPlayWhenReady(true);
            exoPlayer1.getPlaybackState();
        } else if (j == 1) {
            if (exoPlayer2 == null) return;
            exoPlayer2.setPlayWhenReady(true);
            exoPlayer2.getPlaybackState();
        } else if (j == 2) {
            if (exoPlayer3 == null) return;
            exoPlayer3.setPlayWhenReady(true);
            exoPlayer3.getPlaybackState();
        }
    }

    /**
     * Tears down slot j: it pauses the GL view, removes it from the tile, then stops and releases
     * the player. Because of the early return, the player is released only when its view field is
     * non-null.
     */
    private void releaseExoPlayer(int j) {
        if (j == 0) {
            if (gpuPlayerView1 == null) return;
            // Pausing the GPUPlayerView stops its rendering before the view is detached and its
            // player released.
            gpuPlayerView1.onPause();
            videoLayoutTexture1.removeAllViews();
            gpuPlayerView1 = null;

            if (exoPlayer1 == null) return;
            // The player is stopped before release, and the field is nulled so later pause and
            // resume calls skip this slot.
            exoPlayer1.stop();
            exoPlayer1.release();
            exoPlayer1 = null;
        } else if (j == 1) {
            if (gpuPlayerView2 == null) return;
            gpuPlayerView2.onPause();
            videoLayoutTexture2.removeAllViews();
            gpuPlayerView2 = null;

            if (exoPlayer2 == null) return;
            exoPlayer2.stop();
            exoPlayer2.release();
            exoPlayer2 = null;
        } else if (j == 2) {
            if (gpuPlayerView3 == null) return;
            gpuPlayerView3.onPause();
            videoLayoutTexture3.removeAllViews();
            gpuPlayerView3 = null;

            if (exoPlayer3 == null) return;
            exoPlayer3.stop();
            exoPlayer3.release();
            exoPlayer3 = null;
        }
    }

    /**
     * Pauses only the MediaPlayer path. ExoPlayer slots are paused through pauseExoPlayer.
     */
    @Override
    public void onPause() {
        pauseVideo();
        super.onPause();
    }

    @Override
    public void onResume() {
        resumeVideo();
        super.onResume();
    }

    /**
     * Releases only the MediaPlayers. ExoPlayer instances and their views are freed only by
     * releaseExoPlayer.
     */
    @Override
    public void onDestroy() {
        releaseVideo();
        super.onDestroy();
    }
}
