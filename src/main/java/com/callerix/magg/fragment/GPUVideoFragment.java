/*
 * Plays one local video file in a loop through a GL-rendering player view, with a colour filter
 * chosen from the Video's filter name. newInstance stores the arguments, and onCreate reads them
 * back. onCreateView inflates the layout and calls setExoPlayer, which reads the file's size and
 * rotation, builds the player and its view, centres the view and applies the filter. The lifecycle
 * callbacks then pause and resume the player, and onDestroy releases both objects that
 * setExoPlayer created.
 */
package com.callerix.magg.fragment;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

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
import com.callerix.magg.object.Video;
import com.callerix.magg.video.FilterType;

import java.io.File;
import java.util.Random;

public class GPUVideoFragment extends Fragment {
    // tags
    public static final String VIDEO_TAG = "magg video tag";
    public static final String VIDEO_PATH_TAG = "magg video path tag";
    public static final String FRAGMENT_WIDTH_TAG = "magg fragment width tag";
    public static final String FRAGMENT_HEIGHT_TAG = "magg fragment height tag";

    private View view;
    private Video video;
    private String videoPath;
    private int fragmentWidth;
    private int fragmentHeight;
    private int id;

    private RelativeLayout gpuVideoLayout;

    // media player
    private SimpleExoPlayer exoPlayer;
    private GPUPlayerView gpuPlayerView;

    public GPUVideoFragment() {
        // Required empty public constructor
    }

    // newInstance constructor for creating fragment with arguments
    public static GPUVideoFragment newInstance(Video video, String videoPath, int width, int height) {
        // The Video goes in as a Serializable and the path, width and height as plain values.
        // Fragment arguments are kept when the fragment is recreated, so onCreate can always read
        // them back.
        GPUVideoFragment fragment = new GPUVideoFragment();
        Bundle args = new Bundle();
        args.putSerializable(VIDEO_TAG, video);
        args.putString(VIDEO_PATH_TAG, videoPath);
        args.putInt(FRAGMENT_WIDTH_TAG, width);
        args.putInt(FRAGMENT_HEIGHT_TAG, height);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate. Without arguments every field keeps its
        // default, and videoPath stays null.
        if (getArguments() != null) {
            video = (Video) getArguments().getSerializable(VIDEO_TAG);
            videoPath = getArguments().getString(VIDEO_PATH_TAG);
            fragmentWidth = getArguments().getInt(FRAGMENT_WIDTH_TAG);
            fragmentHeight = getArguments().getInt(FRAGMENT_HEIGHT_TAG);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_gpu_video, container, false);

        gpuVideoLayout = view.findViewById(R.id.gpuVideoLayout);
        id = new Random().nextInt(500);
        // setExoPlayer adds its view to gpuVideoLayout, so it runs only after that layout has been
        // found.
        setExoPlayer();

        return view;
    }

    public void setExoPlayer() {
        Context context = getContext();
        // Returns without building anything when the fragment is not attached. The pause, resume
        // and release methods then see null fields and do nothing.
        if (context == null) {
            return;
        }

        Uri mediaUri = Uri.fromFile(new File(videoPath));
        MediaMetadataRetriever meta = new MediaMetadataRetriever();
        meta.setDataSource(getContext(), mediaUri);
        // Duration, width, height and rotation come back from the retriever as text and are parsed
        // to ints here.
        int videoPlaytime = Integer.parseInt(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        int videoWidth = Integer.valueOf(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int videoHeight = Integer.valueOf(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int videoRotation = Integer.valueOf(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

        // A rotation of 90 or 270 degrees means the stored frame is shown on its side, so width
        // and height are swapped to get the displayed shape. For example, a 1920x1080 file with
        // rotation 90 becomes 1080x1920.
        if (videoRotation == 90 || videoRotation == 270) {
            int temp = videoWidth;
            videoWidth = videoHeight;
            videoHeight = temp;
        }

        // The factory reads the local file URI and tags its requests with a user agent built from
        // the app name.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, getString(R.string.app_name)));

        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(mediaUri));
        // The retriever is released once its numbers are read. A failure here is only logged, so
        // player setup continues.
        try {
            meta.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The player starts as soon as it is prepared and repeats its single item with no end.
        exoPlayer = new SimpleExoPlayer.Builder(context).build();
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        exoPlayer.prepare(videoSource);
        gpuPlayerView = new GPUPlayerView(context);
        gpuPlayerView.setSimpleExoPlayer(exoPlayer);
        gpuPlayerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Landscape or square video fits the view's height, and portrait video fits its width.
        // After the swap above, the 1080x1920 example takes the fit-width branch.
        if (videoWidth >= videoHeight) gpuPlayerView.setPlayerScaleType(PlayerScaleType.RESIZE_FIT_HEIGHT);
        else gpuPlayerView.setPlayerScaleType(PlayerScaleType.RESIZE_FIT_WIDTH);
        gpuVideoLayout.addView(gpuPlayerView);
        // getLayoutParams returns the RelativeLayout params set above, so the cast holds. The
        // centring rule only takes effect once the params are set again.
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)gpuPlayerView.getLayoutParams();
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        gpuPlayerView.setLayoutParams(relativeLayoutParams);

        // The filter is applied last, after the view has been wired to the player and placed in
        // the layout.
        setFilter(gpuPlayerView, video.filter);
    }

    public void pauseVideo() {
        // Does nothing before a player exists or after releaseVideo. Otherwise playback holds its
        // position until resumeVideo sets play-when-ready again.
        if(exoPlayer == null) return;
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.getPlaybackState();
    }

    public void resumeVideo() {
        if(exoPlayer == null) return;
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.getPlaybackState();
    }

    public void releaseVideo() {
        // The view and player are built together in setExoPlayer. The view is paused and detached
        // before the player is stopped and released. Both fields are then set to null, so a second
        // call returns at once.
        if(gpuPlayerView == null) return;
        gpuPlayerView.onPause();
        gpuVideoLayout.removeAllViews();
        gpuPlayerView = null;

        if(exoPlayer == null) return;
        exoPlayer.stop();
        exoPlayer.release();
        exoPlayer = null;
    }

    private void setFilter(GPUPlayerView gpuPlayerView, String filter) {
        // Matches exact, case-sensitive names, and any other name falls back to
        // FilterType.DEFAULT. For example, "Lumi_Threshold" maps to LUMINANCE_THRESHOLD, while
        // "luminance" in lower case gets the default filter.
        switch (filter) {
            case "Luminance":
                gpuPlayerView.setGlFilter(FilterType.createGlFilter(FilterType.LUMINANCE, getContext()));
                break;
            case "Lumi_Threshold":
                gpuPlayerView.setGlFilter(FilterType.createGlFilter(FilterType.LUMINANCE_THRESHOLD, getContext()));
                break;
            default:
                gpuPlayerView.setGlFilter(FilterType.createGlFilter(FilterType.DEFAULT, getContext()));
                break;
        }
    }

    @Override
    public void onPause() {
        // Playback follows the fragment's lifecycle: onPause holds it, onResume restarts it, and
        // onDestroy frees the player for good.
        pauseVideo();
        super.onPause();
    }

    @Override
    public void onResume() {
        resumeVideo();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        releaseVideo();
        super.onDestroy();
    }
}
