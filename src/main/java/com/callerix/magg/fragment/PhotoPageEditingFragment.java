/*
 * Fragment that previews a photo slideshow page: one photo at a time fills a frame taken from the
 * layout's first video slot, under editable text overlays, a username badge and optional looping
 * music. onCreate reads the layout, photo paths, sizes and rotations from the arguments, and
 * onCreateView binds the views and runs setLayout. A Handler-driven PhotoSlider advances a
 * millisecond counter, videoPosition, which showCurrentPhoto maps to the photo index
 * currentPosition; setTexture then reloads that photo with its saved pan and zoom. For export,
 * createPageVideo optionally downloads the music, getOverlayImage renders each photo's page to a
 * PNG in turn, and pageVideoService passes the frame paths to the PhotoPageBuilder service.
 */
package com.callerix.magg.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.callerix.magg.R;
import com.callerix.magg.activity.PageEditorActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Music;
import com.callerix.magg.object.PhotoResizingInfo;
import com.callerix.magg.object.Text;
import com.callerix.magg.object.Video;
import com.callerix.magg.video.PhotoPageBuilder;
import com.callerix.magg.view.CustomizedImageView;
import com.callerix.magg.view.CustomizedTextLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoPageEditingFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back by onCreate; both sides must use the same
     * constant.
     */
    public static final String LAYOUT_TAG = "magg layout tag";
    public static final String VIDEO_PATHS_TAG = "magg video paths tag";
    public static final String VIDEO_WIDTHS_TAG = "magg video widths tag";
    public static final String VIDEO_HEIGHTS_TAG = "magg video heights tag";
    public static final String VIDEO_ROTATIONS_TAG = "magg video rotations tag";
    public static final String FRAGMENT_WIDTH_TAG = "magg fragment width tag";

    /**
     * Milliseconds each photo stays on screen, and the divisor that turns a timeline position into
     * a photo index or a progress fraction.
     */
    public static final int SLIDE_SHOW_INTERVAL = 2000;
    /**
     * Tick period of PhotoSlider; each tick adds this many milliseconds to videoPosition, so the
     * timeline counts ticks rather than measured wall-clock time.
     */
    public static final int UPDATING_INTERVAL = 10;

    private View view;

    // Layout Information
    private int fragmentWidth;
    /**
     * Set in onCreate as a 3:4 portrait height from the width, e.g. width 720 gives height 960.
     */
    private int fragmentHeight;
    private RelativeLayout videoLayoutParent;
    private RelativeLayout videoLayoutTexture1;
    private RelativeLayout videoLayoutTexture2;
    private RelativeLayout videoLayoutTexture3;

    private CustomizedImageView videoTexture1;
    private CustomizedImageView videoTexture2;
    private CustomizedImageView videoTexture3;

    private ImageView videoPaused1;
    private ImageView videoPaused2;
    private ImageView videoPaused3;

    private RelativeLayout videoLayoutOverlay;
    private ImageView videoLayoutOverlayImage;
    private RelativeLayout videoLayoutOverlayText;
    private RelativeLayout videoLayoutOverlayExport;
    private ImageView videoLayoutOverlayGradient;
    private TextView videoLayoutOverlayUsername;

    private Layout layout;

    private int videoCount = 1;
    /**
     * setTexture only ever uses the first entry of videoLayoutTextures and videoTextures;
     * onCreateView hides the other two frames.
     */
    private ArrayList<RelativeLayout> videoLayoutTextures = new ArrayList<>();
    private ArrayList<CustomizedImageView> videoTextures = new ArrayList<>();
    private ArrayList<CustomizedTextLayout> videoOverlayTexts = new ArrayList<>();
    /**
     * Each setTexture call that reaches the padding step appends one value to each of these lists.
     */
    private ArrayList<Integer> horizontalPaddings = new ArrayList<>();
    private ArrayList<Integer> verticalPaddings = new ArrayList<>();
    /**
     * One PhotoResizingInfo per photo, indexed like videoPaths; it holds the pan offsets and scale
     * that updatePhotoResizingInfo records and setTexture reapplies whenever that photo is shown.
     */
    private ArrayList<PhotoResizingInfo> photoResizingInfos = new ArrayList<>();

    /**
     * Becomes true only after the player finishes preparing; it decides whether the slider
     * restarts music on wrap and whether export downloads a music file.
     */
    private boolean hasMusic = false;
    /**
     * Volume on the progress-bar scale: set to progress_bar_max on prepare, divided by 10000 for
     * the player in setMusicVolume, and divided by progress_bar_max when sent to the builder
     * service.
     */
    public int musicVolume = 0;
    private MediaPlayer musicPlayer;

    private int photoCount;
    /**
     * Total timeline length in ms, e.g. 3 photos give 3 * 2000 = 6000.
     */
    private int maxPosition;

    private Handler handler;
    private PhotoSlider photoSlider;
    /**
     * currentPosition is the index of the photo on screen; videoPosition below is the elapsed
     * slideshow time in ms.
     */
    private int currentPosition = 0;
    private int videoPosition = 0;

    private boolean isPlaying = false;

    private ArrayList<String> videoPaths;
    private ArrayList<Integer> videoWidths;
    private ArrayList<Integer> videoHeights;
    private ArrayList<Integer> videoRotations;

    /**
     * PNG paths of the rendered pages, appended in photo order during export.
     */
    private ArrayList<String> videoFramePaths = new ArrayList<>();
    private String musicFilePath;

    /**
     * The lists are passed through the Bundle; widths, heights and rotations must line up index by
     * index with videoPaths.
     */
    public static PhotoPageEditingFragment newInstance(Layout layout, ArrayList<String> videoPaths,
                                                       ArrayList<Integer> videoWidths, ArrayList<Integer> videoHeights,
                                                       ArrayList<Integer> videoRotations, int fragmentWidth) {
        PhotoPageEditingFragment fragment = new PhotoPageEditingFragment();
        Bundle args = new Bundle();
        args.putSerializable(LAYOUT_TAG, layout);
        args.putStringArrayList(VIDEO_PATHS_TAG, videoPaths);
        args.putIntegerArrayList(VIDEO_WIDTHS_TAG, videoWidths);
        args.putIntegerArrayList(VIDEO_HEIGHTS_TAG, videoHeights);
        args.putIntegerArrayList(VIDEO_ROTATIONS_TAG, videoRotations);
        args.putInt(FRAGMENT_WIDTH_TAG, fragmentWidth);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads the arguments before calling super; without arguments every field keeps its default
     * value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            layout = (Layout) getArguments().getSerializable(LAYOUT_TAG);
            videoPaths = getArguments().getStringArrayList(VIDEO_PATHS_TAG);
            videoWidths = getArguments().getIntegerArrayList(VIDEO_WIDTHS_TAG);
            videoHeights = getArguments().getIntegerArrayList(VIDEO_HEIGHTS_TAG);
            videoRotations = getArguments().getIntegerArrayList(VIDEO_ROTATIONS_TAG);
            fragmentWidth = getArguments().getInt(FRAGMENT_WIDTH_TAG);
            fragmentHeight = (int) (fragmentWidth * 4 / 3f);
            if (videoPaths != null) {
                photoCount = videoPaths.size();
            }
            else {
                // -1 marks a missing path list: onCreateView then skips setLayout, and maxPosition
                // becomes -2000.
                photoCount = -1;
            }
            maxPosition = photoCount * SLIDE_SHOW_INTERVAL;
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Binds all views, gathers the three frames into lists, and builds the page only when a path
     * list was supplied.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_photo_page_editing, container, false);

        videoLayoutParent = (RelativeLayout) view.findViewById(R.id.videoLayoutParent);

        videoLayoutTexture1 = (RelativeLayout) view.findViewById(R.id.videoLayoutTexture1);
        videoLayoutTexture2 = (RelativeLayout) view.findViewById(R.id.videoLayoutTexture2);
        videoLayoutTexture3 = (RelativeLayout) view.findViewById(R.id.videoLayoutTexture3);

        videoTexture1 = (CustomizedImageView) view.findViewById(R.id.videoTexture1);
        videoTexture2 = (CustomizedImageView) view.findViewById(R.id.videoTexture2);
        videoTexture3 = (CustomizedImageView) view.findViewById(R.id.videoTexture3);

        videoPaused1 = (ImageView) view.findViewById(R.id.videoPaused1);
        videoPaused2 = (ImageView) view.findViewById(R.id.videoPaused2);
        videoPaused3 = (ImageView) view.findViewById(R.id.videoPaused3);

        videoLayoutOverlay = (RelativeLayout) view.findViewById(R.id.videoLayoutOverlay);
        videoLayoutOverlayImage = (ImageView) view.findViewById(R.id.videoLayoutOverlayImage);
        videoLayoutOverlayText = (RelativeLayout) view.findViewById(R.id.videoLayoutOverlayText);
        videoLayoutOverlayExport = (RelativeLayout) view.findViewById(R.id.videoLayoutOverlayExport);
        videoLayoutOverlayGradient = (ImageView) view.findViewById(R.id.videoLayoutOverlayGradient);
        videoLayoutOverlayUsername = (TextView) view.findViewById(R.id.videoLayoutOverlayUsername);

        // Clearing before re-adding keeps each list at three entries if the view is created again
        // for the same fragment instance.
        videoLayoutTextures.clear();
        videoLayoutTextures.add(videoLayoutTexture1);
        videoLayoutTextures.add(videoLayoutTexture2);
        videoLayoutTextures.add(videoLayoutTexture3);

        videoTextures.clear();
        videoTextures.add(videoTexture1);
        videoTextures.add(videoTexture2);
        videoTextures.add(videoTexture3);

        // Each texture receives this fragment and its index, which matches its position in
        // videoTextures.
        videoTexture1.init(getActivity(), this, 0);
        videoTexture2.init(getActivity(), this, 1);
        videoTexture3.init(getActivity(), this, 2);

        // This loop does not run when photoCount is -1, so no resizing info exists in that case.
        for (int i = 0; i < photoCount; i++) {
            photoResizingInfos.add(new PhotoResizingInfo(i));
        }

        // Only the first frame is used by this page, so the other two stay hidden.
        videoLayoutTexture2.setVisibility(View.GONE);
        videoLayoutTexture3.setVisibility(View.GONE);

        if (photoCount == -1) {
            return view;
        }

        setLayout();

        return view;
    }

    /**
     * playVideo runs last, so the slider starts ticking only after texts, photo, background and
     * overlays are in place.
     */
    private void setLayout() {
        addTexts();
        setTexture();
        loadBackground();
        setOverlays();
        playVideo();
    }

    /**
     * clearTexts runs first, so repeated calls rebuild the overlays rather than adding duplicates.
     */
    private void addTexts() {
        clearTexts();

        for (int i = 0; i < layout.content.texts.size(); i++) {
            addText(layout.content.texts.get(i));
        }
    }

    // Add text from Layout
    public void addText(Text text) {
        // The text's w, x and y are fractions of the fragment size, and -1 for x or y means
        // centred; e.g. w 0.5, x 0.1 and y 0.2 at 720x960 give width 360, left margin 72 and top
        // margin 192.
        CustomizedTextLayout newTextLayout = new CustomizedTextLayout(getActivity(), this, getContext(), text);
        int textWidth = (int) (fragmentWidth * text.w);
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(textWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (text.x == -1) {
            textLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        else {
            textLayoutParams.leftMargin = (int) (text.x * fragmentWidth);
        }
        if (text.y == -1) {
            textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        else {
            textLayoutParams.topMargin = (int) (text.y * fragmentHeight);
        }
        // Large negative right and bottom margins let the text keep its set width when its left or
        // top margin pushes it toward or past the parent's edge.
        textLayoutParams.rightMargin = -ScreenInfo.getScreenWidth(getActivity()) * 5;
        textLayoutParams.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
        newTextLayout.setLayoutParams(textLayoutParams);
        videoLayoutOverlayText.addView(newTextLayout);
        videoOverlayTexts.add(newTextLayout);
    }

    /**
     * Delegates to the host activity and falls back to a fixed literal when the fragment is
     * detached.
     */
    public String getRandomText(String clip) {
        if (getActivity() != null) {
            return ((PageEditorActivity) getActivity()).getRandomText(clip);
        }
        return "MaGg";
    }

    // Add New Empty Text
    public void addText() {
        // Places an empty text at the activity's default width, centred horizontally with its top
        // at 40% of the height; e.g. default 400 in a 720x960 fragment gives left 160 and top 384.
        // It then opens the editor for the new text.
        if (getActivity() == null) {
            return;
        }
        CustomizedTextLayout newTextLayout = new CustomizedTextLayout(getActivity(), this, getContext(), null);
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(((PageEditorActivity) getActivity()).getEditTextDefaultWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.leftMargin = (fragmentWidth - ((PageEditorActivity) getActivity()).getEditTextDefaultWidth()) / 2;
        textLayoutParams.topMargin = (int) (fragmentHeight * 0.4f);
        textLayoutParams.rightMargin = -ScreenInfo.getScreenWidth(getActivity()) * 5;
        textLayoutParams.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
        newTextLayout.setLayoutParams(textLayoutParams);
        videoLayoutOverlayText.addView(newTextLayout);
        videoOverlayTexts.add(newTextLayout);
        if (getActivity() != null) {
            ((PageEditorActivity) getActivity()).editText(newTextLayout);
        }
        // Clearing every selection first leaves the new text as the only selected overlay.
        unselectAllContents();
        newTextLayout.selectLayout(true);
    }

    public void addDateText() {
        if (getActivity() == null) {
            return;
        }
        // Uses the same placement and editing flow as addText(), but passes a trailing true to the
        // constructor and centres the content with gravity.
        CustomizedTextLayout newTextLayout = new CustomizedTextLayout(getActivity(), this, getContext(), null, true);
        newTextLayout.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(((PageEditorActivity) getActivity()).getEditTextDefaultWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.leftMargin = (fragmentWidth - ((PageEditorActivity) getActivity()).getEditTextDefaultWidth()) / 2;
        textLayoutParams.topMargin = (int) (fragmentHeight * 0.4f);
        textLayoutParams.rightMargin = -ScreenInfo.getScreenWidth(getActivity()) * 5;
        textLayoutParams.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
        newTextLayout.setLayoutParams(textLayoutParams);
        videoLayoutOverlayText.addView(newTextLayout);
        videoOverlayTexts.add(newTextLayout);
        if (getActivity() != null) {
            ((PageEditorActivity) getActivity()).editText(newTextLayout);
        }
        unselectAllContents();
        newTextLayout.selectLayout(true);
    }

    public void removeText(CustomizedTextLayout removedLayout) {
        // The text is removed from both the view tree and the list, so selection checks and
        // getContentText no longer see it.
        videoLayoutOverlayText.removeView(removedLayout);
        videoOverlayTexts.remove(removedLayout);
    }

    private void clearTexts() {
        videoLayoutOverlayText.removeAllViews();
        videoOverlayTexts.clear();
    }

    public boolean hasSelectedContent() {
        for (int i = 0; i < videoOverlayTexts.size(); i++) {
            // The tap listener uses this to decide whether a touch on the background should be
            // claimed.
            if (videoOverlayTexts.get(i).isSelected) {
                return true;
            }
        }
        return false;
    }

    public void unselectAllContents() {
        for (int i = 0; i < videoOverlayTexts.size(); i++) {
            videoOverlayTexts.get(i).selectLayout(false);
        }
    }

    /**
     * Sizes and loads the photo at currentPosition into the frame defined by the layout's first
     * video slot, and re-applies that photo's saved pan and zoom.
     */
    private void setTexture() {
        if (layout == null) {
            return;
        }

        // Empty size lists close the host activity with an error toast.
        if ((videoWidths.size() == 0 || videoHeights.size() == 0) && getActivity() != null) {
            PhoneController.makeToast(getActivity(), getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        Video video = layout.content.videos.get(0);
        // Frame size as fractions of the fragment; e.g. w 1 and h 0.75 at 720x960 give a 720x720
        // frame.
        int videoLayoutWidth = (int) (fragmentWidth * video.w);
        int videoLayoutHeight = (int) (fragmentHeight * video.h);
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(videoLayoutWidth, videoLayoutHeight);
        if (video.x == -1) {
            videoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        else {
            videoLayoutParams.leftMargin = (int) (video.x * fragmentWidth);
        }
        if (video.y == -1) {
            videoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        else {
            videoLayoutParams.topMargin = (int) (video.y * fragmentHeight);
        }
        // An index beyond any of the three metadata lists closes the activity with an error toast
        // and stops here.
        if ((currentPosition >= videoWidths.size() || currentPosition >= videoHeights.size()
                || currentPosition >= videoRotations.size())) {
            if (getActivity() != null) {
                PhoneController.makeToast(getActivity(),
                        getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
            return;
        }
        int videoWidth = videoWidths.get(currentPosition);
        int videoHeight = videoHeights.get(currentPosition);

        int videoRotation = videoRotations.get(currentPosition);
        // At 90 or 270 degrees the stored width and height are swapped, so the aspect ratio
        // matches the photo as displayed; e.g. 1920x1080 becomes 1080x1920.
        if (videoRotation == 90 || videoRotation == 270) {
            int temp = videoWidth;
            videoWidth = videoHeight;
            videoHeight = temp;
        }
        // Centre-crop fit: one side equals the frame and the other overflows it. For a 720x720
        // frame and a 1080x1920 photo, the frame ratio 1 is greater than the photo ratio 0.5625,
        // so the texture is 720 wide and 1920 * 720 / 1080 = 1280 high.
        int videoTextureWidth = getTextureWidth(videoLayoutWidth, videoLayoutHeight, videoWidth, videoHeight);
        int videoTextureHeight = getTextureHeight(videoLayoutWidth, videoLayoutHeight, videoWidth, videoHeight);
        RelativeLayout.LayoutParams videoTextureParams = new RelativeLayout.LayoutParams(videoTextureWidth, videoTextureHeight);
        int horizontalPadding;
        // Padding is half the overflow and negative, e.g. (720 - 1280) / 2 = -280 vertically,
        // which centres the oversized texture so equal amounts are cropped at each edge.
        if (videoLayoutWidth < videoTextureWidth) {
            horizontalPadding = (videoLayoutWidth - videoTextureWidth) / 2;
        }
        else {
            horizontalPadding = 0;
        }
        int verticalPadding;
        if (videoLayoutHeight < videoTextureHeight) {
            verticalPadding = (videoLayoutHeight - videoTextureHeight) / 2;
        }
        else {
            verticalPadding = 0;
        }

        videoLayoutTextures.get(0).setPadding(horizontalPadding, verticalPadding,
                horizontalPadding, verticalPadding);
        horizontalPaddings.add(horizontalPadding);
        verticalPaddings.add(verticalPadding);

        videoTextures.get(0).setSize(videoTextureWidth, videoTextureHeight, videoLayoutWidth, videoLayoutHeight);
        // Pan offsets are applied as equal and opposite margins, which shifts the texture without
        // changing its size; the saved scale is handed to setScalediff.
        PhotoResizingInfo photoInfo = photoResizingInfos.get(currentPosition);
        videoTextureParams.leftMargin = photoInfo.marginX;
        videoTextureParams.rightMargin = -photoInfo.marginX;
        videoTextureParams.topMargin = photoInfo.marginY;
        videoTextureParams.bottomMargin = -photoInfo.marginY;
        videoTextures.get(0).setLayoutParams(videoTextureParams);
        videoTextures.get(0).setScalediff(photoInfo.scale);

        videoLayoutTextures.get(0).setLayoutParams(videoLayoutParams);
        if (getContext() != null) {
            // videoTexture1 is the same view as videoTextures.get(0), the texture that was sized
            // above.
            Glide.with(getContext()).load(videoPaths.get(currentPosition)).into(videoTexture1);
        }
    }

    public void updatePhotoResizingInfo(int marginX, int marginY, float scale) {
        // Values are stored under the photo currently shown, so they are re-applied when the
        // slideshow returns to that photo.
        PhotoResizingInfo info = photoResizingInfos.get(currentPosition);
        info.marginX = marginX;
        info.marginY = marginY;
        info.scale = scale;
    }

    private void loadBackground() {
        // The background image is optional, but touches on it are always routed to TapsListener.
        if (getContext() != null && layout.content.background != null) {
            Glide.with(getContext())
                    .load(layout.content.background)
                    .into(videoLayoutOverlayImage);
        }

        final GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(getContext(), new TapsListener());

        videoLayoutOverlayImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorCompat.onTouchEvent(event);
            }
        });
    }

    /**
     * onDown returns true only while some text is selected; otherwise GestureDetector leaves the
     * touch unclaimed, and the later tap that clears the selection is never delivered to this
     * view.
     */
    private final class TapsListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            Log.d("magg_logging_tag", "Down Detected");
            if (hasSelectedContent()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Log.d("magg_logging_tag", "Double Tap Detected");
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            Log.d("magg_logging_tag", "Long Press Detected IMAGE");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.d("magg_logging_tag", "Single Tap Detected");
            if (hasSelectedContent()) {
                unselectAllContents();
            }
            return true;
        }
    }

    /**
     * The runnable reposts itself every tick even while paused, so pausing and resuming only flip
     * isPlaying; the loop ends only when releaseVideo removes its callbacks.
     */
    private class PhotoSlider implements Runnable {
        @Override
        public void run() {
            if (isPlaying) {
                videoPosition += UPDATING_INTERVAL;
                // On wrap the timeline returns to 0 and music restarts from its start; e.g. with 3
                // photos, 600 ticks of 10 ms reach 6000 and reset.
                if (videoPosition >= maxPosition) {
                    videoPosition = 0;
                    if (hasMusic) {
                        musicPlayer.seekTo(0);
                        musicPlayer.start();
                    }
                }
                showCurrentPhoto(videoPosition);
            }

            handler.postDelayed(this, UPDATING_INTERVAL);
        }
    }

    /**
     * Shows the stored username with an @ prefix, or a default string, pinned bottom-right at
     * 4.26% of the width and 2.2% of the height; the gradient is 13.6% of the height, e.g. 130 px
     * at 960.
     */
    private void setOverlays() {

        if (InfoSaver.getInstance(getContext()).getUser() != null) {
            videoLayoutOverlayUsername.setText("@" + InfoSaver.getInstance(getContext()).getUser().username);
        }
        else {
            videoLayoutOverlayUsername.setText(getString(R.string.made_by_magg));
        }

        RelativeLayout.LayoutParams overlayUsernameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        overlayUsernameLayoutParams.rightMargin = (int) (fragmentWidth * 0.0426);
        overlayUsernameLayoutParams.bottomMargin = (int) (fragmentHeight * 0.022);
        overlayUsernameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        overlayUsernameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoLayoutOverlayUsername.setLayoutParams(overlayUsernameLayoutParams);
        videoLayoutOverlayGradient.getLayoutParams().height = (int) (fragmentHeight * 0.136f);
    }

    private int getCurrentPosition() {
        return videoPosition;
    }

    /**
     * Any previous player is released first. Preparation is asynchronous; once ready, the player
     * seeks to the current slideshow time so the audio lines up with the photos, sets volume to
     * the bar maximum and marks music present.
     */
    public void playMusic(Music music) {
        releaseMusic();

        try {
            musicPlayer = new MediaPlayer();
            musicPlayer.setDataSource(music.url);
            musicPlayer.prepareAsync();
            musicPlayer.setLooping(true);
            musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Covers releaseMusic running before preparation completes.
                    if (musicPlayer == null) {
                        return;
                    }
                    int position = getCurrentPosition();
                    mediaPlayer.seekTo(position);
                    mediaPlayer.start();
                    musicVolume = getResources().getInteger(R.integer.progress_bar_max);
                    hasMusic = true;
                }
            });
            musicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Returning false reports the error as unhandled to MediaPlayer.
                    return false;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void pauseMusic() {
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    private void resumeMusic() {
        if (musicPlayer != null && !musicPlayer.isPlaying()) {
            musicPlayer.start();
        }
    }

    public void releaseMusic() {
        if (musicPlayer != null) {
            // Clearing hasMusic stops the slider from restarting music and makes export skip the
            // download.
            musicPlayer.reset();
            musicPlayer.release();
            musicPlayer = null;
            hasMusic = false;
        }
    }

    public void setMusicVolume(int progress) {
        // Progress is divided by 10000, e.g. 5000 gives volume 0.5; musicVolume changes only while
        // a player exists.
        float volume = (float) progress / 10000;
        if (musicPlayer != null) {
            musicVolume = progress;
            musicPlayer.setVolume(volume, volume);
        }
    }

    private boolean isMusicPlaying() {
        if (musicPlayer == null) {
            return false;
        }
        return musicPlayer.isPlaying();
    }

    public void playVideo() {
        // Stopping the old loop first keeps a single PhotoSlider running; videoPosition is not
        // reset, so playback continues from the current time.
        releaseVideo();
        handler = new Handler();
        photoSlider = new PhotoSlider();
        handler.postDelayed(photoSlider, UPDATING_INTERVAL);
        isPlaying = true;

        if (videoPaused1 != null) {
            videoPaused1.setVisibility(View.INVISIBLE);
        }
    }

    public void pauseVideo() {
        // Only the flag changes; the slider keeps ticking without advancing the timeline.
        isPlaying = false;
        if (videoPaused1 != null) {
            videoPaused1.setVisibility(View.VISIBLE);
        }
    }

    public void resumeVideo() {
        isPlaying = true;
        if (videoPaused1 != null) {
            videoPaused1.setVisibility(View.INVISIBLE);
        }
    }

    public void switchPlayingVideo() {
        isPlaying = !isPlaying;
        if (isPlaying) {
            if (videoPaused1 != null) {
                videoPaused1.setVisibility(View.INVISIBLE);
            }
        }
        else {
            if (videoPaused1 != null) {
                videoPaused1.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows no pause icon and stops the tick loop, but leaves isPlaying unchanged.
     */
    public void releaseVideo() {
        if (videoPaused1 != null) {
            videoPaused1.setVisibility(View.INVISIBLE);
        }
        if (handler != null) {
            if (photoSlider != null) {
                handler.removeCallbacks(photoSlider);
                photoSlider = null;
            }
            handler = null;
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setVideoPosition(int position) {
        // Seeks the timeline and shows the matching photo; e.g. 4500 ms selects photo index 2.
        videoPosition = position;
        showCurrentPhoto(position);
    }

    private void showCurrentPhoto(int position) {
        int tempPosition = getPhotoPosition(position);
        if (currentPosition != tempPosition) {
            currentPosition = tempPosition;
            setTexture();
        }
    }

    private int getPhotoPosition(int position) {
        // Integer division gives 0 for 0 to 1999 ms and 1 for 2000 to 3999 ms; a position equal to
        // the full length maps back to photo 0.
        int photoPosition = position / SLIDE_SHOW_INTERVAL;
        if (photoPosition == videoPaths.size()) {
            photoPosition = 0;
        }
        return photoPosition;
    }

    public float getVideoProgress(int photoPosition) {
        // Progress for one photo's bar: earlier photos are full, later ones empty, and the current
        // one is a fraction; e.g. photo 1 at 3000 ms gives (3000 - 2000) / 2000 = 0.5.
        if (currentPosition > photoPosition) {
            return 1f;
        }
        else if (currentPosition == photoPosition) {
            return (videoPosition - (currentPosition) * SLIDE_SHOW_INTERVAL) / (float) SLIDE_SHOW_INTERVAL;
        }
        return 0f;
    }

    public void getVideoFramePaths() {
        // The slideshow and music stop before capture because getOverlayImage sets currentPosition
        // itself; one timestamp names every frame file of this export.
        releaseVideo();
        pauseMusic();
        long timestamp = System.currentTimeMillis();
        videoFramePaths.clear();
        getOverlayImage(timestamp, 0);
    }

    /**
     * Captures frames as a chain: show photo i, wait 200 ms for loading and layout, render
     * videoLayoutParent, scale it to 720x960 (the 3:4 page ratio), write a PNG, then recurse with
     * i + 1. The last photo triggers pageVideoService; a FileNotFoundException only logs, and the
     * chain stops at that frame.
     */
    public void getOverlayImage(long timestamp, int i) {
        unselectAllContents();
        if (getContext() == null) {
            return;
        }
        currentPosition = i;
        setTexture();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("magg_logging_tag", "Generating " + i + " Frame - " + videoPaths.get(currentPosition));
                    String photoPath = VideoPlayerResource.getVideoFramePath(getContext(), timestamp, i);
                    Bitmap overlayBitmap = VideoPlayerResource.getBitmapFromView(videoLayoutParent, 0);
                    overlayBitmap = VideoPlayerResource.resizeBitmap(overlayBitmap, 720, 960);
                    FileOutputStream out = new FileOutputStream(photoPath);
                    overlayBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                    videoFramePaths.add(photoPath);
                    if (i == photoCount - 1) {
                        pageVideoService();
                    } else {
                        getOverlayImage(timestamp, i + 1);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    /**
     * Downloads the selected track to the cache with spaces encoded as %20; success starts frame
     * capture, and failure notifies the activity.
     */
    public void getMusicPath(Music music) {

        if (getContext() == null) {
            return;
        }
        musicFilePath = VideoPlayerResource.getCacheMusicPath(getContext());

        Ion.with(getContext())
                .load(music.url.replace(" ", "%20"))
                .write(new File(musicFilePath))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (e != null) {
                            e.printStackTrace();
                            if (getActivity() != null) ((PageEditorActivity) getActivity()).uploadFailed();
                            return;
                        }
                        getVideoFramePaths();
                    }
                });
    }

    /**
     * Export entry point: with music the download runs first, otherwise frame capture starts at
     * once.
     */
    public void createPageVideo() {
        unselectAllContents();
        if (getActivity() != null && getContext() != null) {
            if (hasMusic) {
                getMusicPath(((PageEditorActivity) getActivity()).getSelectedMusic());
            }
            else {
                getVideoFramePaths();
            }
        }
    }

    private int getSelectedMusicId() {
        if (getActivity() == null) {
            // -1 stands for detached or no selected music.
            return -1;
        }
        Music selectedMusic = ((PageEditorActivity) getActivity()).getSelectedMusic();
        if (selectedMusic == null) {
            return -1;
        }
        return selectedMusic.id;
    }

    // Service to Create Video of Page
    public void pageVideoService() {
        // Both intents carry frame paths, overlay text, layout id and language; the music branch
        // adds the file path, its id and a 0 to 1 volume, e.g. musicVolume equal to
        // progress_bar_max sends 1.0. The activity then returns to its main screen.
        if (getContext() == null) {
            return;
        }
        if (hasMusic) {
            Intent intent = new Intent(getContext(), PhotoPageBuilder.class);
            intent.putExtra("magg photo paths tag", videoFramePaths);
            intent.putExtra("magg music path tag", musicFilePath);
            intent.putExtra("magg music volume tag", (float) musicVolume / getResources().getInteger(R.integer.progress_bar_max));
            intent.putExtra("magg content tag", getContentText());
            intent.putExtra("magg layout id tag", layout.id);
            intent.putExtra("magg music id tag", getSelectedMusicId());
            intent.putExtra("magg lang tag", getLang());
            getContext().startService(intent);
        } else {
            Intent intent = new Intent(getContext(), PhotoPageBuilder.class);
            intent.putExtra("magg photo paths tag", videoFramePaths);
            intent.putExtra("magg content tag", getContentText());
            intent.putExtra("magg layout id tag", layout.id);
            intent.putExtra("magg lang tag", getLang());
            getContext().startService(intent);
        }
        if (getActivity() != null) {
            ((PageEditorActivity) getActivity()).goMainActivity();
        }
    }

    private String getLang() {
        // Without an activity, the language comes from StringConverter for the context.
        if (getActivity() == null) {
            return StringConverter.getLanguage(getContext());
        }
        return ((PageEditorActivity) getActivity()).getLang();
    }

    private String getContentText() {
        // Joins every overlay's text, each followed by a space; e.g. "Hello" and "World" give
        // "Hello World ", and no overlays give "".
        String content = "";
        for (int i = 0; i < videoOverlayTexts.size(); i++) {
            content += videoOverlayTexts.get(i).textView.getText().toString() + " ";
        }
        return content;
    }

    /**
     * Pauses the slideshow and any playing music while the fragment is not in the foreground.
     */
    @Override
    public void onPause() {
        pauseVideo();
        if (isMusicPlaying()) {
            pauseMusic();
        }
        super.onPause();
    }

    /**
     * Always resumes the slideshow, and resumes music only when a prepared track exists.
     */
    @Override
    public void onResume() {
        resumeVideo();
        if (hasMusic) {
            resumeMusic();
        }
        super.onResume();
    }

    /**
     * Stops the tick loop and frees the player so neither outlives the fragment.
     */
    @Override
    public void onDestroy() {
        releaseVideo();
        releaseMusic();
        super.onDestroy();
    }

    /**
     * When the frame is wider than the photo, the photo is scaled to the frame's width and its
     * height overflows; otherwise the height equals the frame's.
     */
    private int getTextureHeight(int screenWidth, int screenHeight, int videoWidth, int videoHeight) {
        float screenRatio = (float) screenWidth / screenHeight;
        float videoRatio = (float) videoWidth / videoHeight;
        if (screenRatio > videoRatio) {
            return (int) (videoHeight * ((float) screenWidth / videoWidth));
        }
        else {
            return screenHeight;
        }
    }

    /**
     * Mirror of getTextureHeight: the frame's width when the frame is relatively wider, otherwise
     * the photo scaled to the frame's height.
     */
    private int getTextureWidth(int screenWidth, int screenHeight, int videoWidth, int videoHeight) {
        float screenRatio = (float) screenWidth / screenHeight;
        float videoRatio = (float) videoWidth / videoHeight;
        if (screenRatio > videoRatio) {
            return screenWidth;
        }
        else {
            return (int) (videoWidth * ((float) screenHeight / videoHeight));
        }
    }
}
