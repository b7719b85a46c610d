/*
 * Hosts the magazine cover editor canvas: up to three videos play in loops inside sized frames
 * over a background image, with movable text overlays and a username and gradient strip on top.
 * newInstance packs the video lists and layout into arguments, onCreate unpacks them and derives a
 * 3:4 canvas height, and onCreateView binds the views and runs setLayout, which sizes each frame,
 * registers surface listeners and starts a 10 ms polling loop. Each slot's MediaPlayer and Surface
 * fields are shared by that slot's texture listener, the lifecycle callbacks and the polling
 * Runnable; a player is created only after its texture's surface becomes available. On export,
 * createCoverVideo turns each frame's zoom and pan into a crop rectangle in source pixels, renders
 * the overlay to a PNG and hands both to the CoverBuilder service.
 */
package com.callerix.magg.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.callerix.magg.R;
import com.callerix.magg.activity.MagazineCoverEditorActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.Text;
import com.callerix.magg.object.Video;
import com.callerix.magg.object.VideoResizingInfo;
import com.callerix.magg.video.CoverBuilder;
import com.callerix.magg.view.CustomizedTextLayout;
import com.callerix.magg.view.CustomizedTextureView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Slots are addressed by index 0, 1 and 2, and every per-slot field comes in three matching copies
 * (player1, surface1, videoTexture1, videoPaused1 for slot 0, and so on) that the methods select
 * with if/else chains on the index.
 */
public class CoverEditingFragment extends Fragment {

    /**
     * Compared against MediaPlayer.getCurrentPosition, which reports milliseconds, so a player
     * seen at 2010 ms on a 10 ms check is sent back to 0.
     */
    public static final int COVER_VIDEO_DURATION = 2000; // cover videos loop after 2 seconds

    /**
     * Argument bundle keys; VIDEO_PATHS_TAG and VIDEO_LENGTHS_TAG are also reused as Intent extra
     * keys when the cover service is started.
     */
    public static final String LAYOUT_TAG = "magg layout tag";
    public static final String VIDEO_PATHS_TAG = "magg video paths tag";
    public static final String VIDEO_WIDTHS_TAG = "magg video widths tag";
    public static final String VIDEO_HEIGHTS_TAG = "magg video heights tag";
    public static final String VIDEO_ROTATIONS_TAG = "magg video rotations tag";
    public static final String VIDEO_LENGTHS_TAG = "magg video lengths tag";
    public static final String FRAGMENT_WIDTH_TAG = "magg fragment width tag";

    private Layout layout;
    private int fragmentWidth;
    private int fragmentHeight;
    /**
     * Index of the entry in videoLengths with the largest value; it stays 0 when the list is
     * empty, and because the comparison is strict the first of several equal longest entries wins.
     */
    private int longestVideoPos = 0;
    private View view;

    private RelativeLayout videoLayoutParent;
    private RelativeLayout videoLayoutTexture1, videoLayoutTexture2, videoLayoutTexture3;
    /**
     * Filled in onCreateView in slot order, so get(i) returns the frame of video i; the thumbnail
     * and texture lists follow the same rule.
     */
    private ArrayList<RelativeLayout> videoLayoutTextures = new ArrayList<>();

    private ArrayList<String> videoPaths;
    private ArrayList<Integer> videoWidths, videoHeights, videoRotations, videoLengths;

    private ImageView videoThumbnail1, videoThumbnail2, videoThumbnail3;
    private ArrayList<ImageView> videoThumbnails = new ArrayList<>();

    private CustomizedTextureView videoTexture1, videoTexture2, videoTexture3;
    private ArrayList<CustomizedTextureView> videoTextures = new ArrayList<>();

    private ImageView videoPaused1, videoPaused2, videoPaused3;
    private RelativeLayout videoLayoutOverlay;
    private ImageView videoLayoutOverlayImage;
    private RelativeLayout videoLayoutOverlayText;
    private ArrayList<CustomizedTextLayout> videoOverlayTexts = new ArrayList<>();
    /**
     * One entry per video, appended in setTextures; values are zero or negative, because they are
     * the padding that centers an oversized texture inside its frame.
     */
    private ArrayList<Integer> horizontalPaddings = new ArrayList<>();
    private ArrayList<Integer> verticalPaddings = new ArrayList<>();
    /**
     * Reused by getVideoResizingInfos, which clears and refills this same list, so a list returned
     * earlier changes when the method runs again.
     */
    private ArrayList<VideoResizingInfo> videoResizingInfos = new ArrayList<>();
    private ArrayList<Float> videoVolumes = new ArrayList<>();

    /**
     * Volumes use a 0 to 10000 scale where 10000 is full level; setVolume divides by 10000 to get
     * the 0.0 to 1.0 range MediaPlayer expects.
     */
    public int musicVolume = 0;
    public int videoVolume1 = 10000;
    public int videoVolume2 = 10000;
    public int videoVolume3 = 10000;
    private RelativeLayout videoLayoutOverlayExport;
    private ImageView videoLayoutOverlayGradient;
    private TextView videoLayoutOverlayUsername;
    /**
     * Number of video paths, or -1 when no path list was passed; -1 makes onCreateView return
     * before setLayout, so no frames, players or polling loop are set up.
     */
    private int videoCount;

    /**
     * A null player means the slot has nothing playing: either no video uses it, its surface is
     * not yet available, or it was released.
     */
    private MediaPlayer player1, player2, player3;
    private Surface surface1, surface2, surface3;

    /**
     * Created in setHandler, so it stays null when setLayout never runs; onDestroy checks for that
     * before removing the callback.
     */
    private Handler handler;

    /**
     * The lists are parallel: index i of paths, widths, heights, rotations and lengths all
     * describe video i. Putting them in the arguments Bundle lets onCreate read them back when the
     * framework recreates the fragment.
     */
    public static CoverEditingFragment newInstance(
            Layout layout, ArrayList<String> videoPaths, ArrayList<Integer> videoWidths, ArrayList<Integer> videoHeights,
            ArrayList<Integer> videoRotations, ArrayList<Integer> videoLengths, int fragmentWidth) {
        CoverEditingFragment fragment = new CoverEditingFragment();
        Bundle args = new Bundle();
        args.putSerializable(LAYOUT_TAG, layout);
        args.putStringArrayList(VIDEO_PATHS_TAG, videoPaths);
        args.putIntegerArrayList(VIDEO_WIDTHS_TAG, videoWidths);
        args.putIntegerArrayList(VIDEO_HEIGHTS_TAG, videoHeights);
        args.putIntegerArrayList(VIDEO_ROTATIONS_TAG, videoRotations);
        args.putIntegerArrayList(VIDEO_LENGTHS_TAG, videoLengths);
        args.putInt(FRAGMENT_WIDTH_TAG, fragmentWidth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            layout = (Layout)getArguments().getSerializable(LAYOUT_TAG);
            videoPaths = getArguments().getStringArrayList(VIDEO_PATHS_TAG);
            videoWidths = getArguments().getIntegerArrayList(VIDEO_WIDTHS_TAG);
            videoHeights = getArguments().getIntegerArrayList(VIDEO_HEIGHTS_TAG);
            videoRotations = getArguments().getIntegerArrayList(VIDEO_ROTATIONS_TAG);
            videoLengths = getArguments().getIntegerArrayList(VIDEO_LENGTHS_TAG);
            fragmentWidth = getArguments().getInt(FRAGMENT_WIDTH_TAG);
            // The canvas is portrait 3:4; for a width of 1080 the height is (int)(1080 * 1.3333) =
            // 1440.
            fragmentHeight = (int)(fragmentWidth * (4.0f / 3.0f));
            if (videoPaths != null) {
                videoCount = videoPaths.size();
            } else {
                // Sentinel that tells onCreateView to skip building the layout.
                videoCount = -1;
            }

            // find the longest video among all videos
            for (int i = 0; videoLengths != null && i < videoLengths.size(); i++) {
                if (videoLengths.get(longestVideoPos) < videoLengths.get(i)) {
                    longestVideoPos = i;
                }
            }
        }
        // Arguments are read before the superclass call; nothing in this method depends on the
        // order.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_page_editing, container, false);

        // bind res id
        this.videoLayoutParent = view.findViewById(R.id.videoLayoutParent);
        this.videoLayoutTexture1 = view.findViewById(R.id.videoLayoutTexture1);
        this.videoLayoutTexture2 = view.findViewById(R.id.videoLayoutTexture2);
        this.videoLayoutTexture3 = view.findViewById(R.id.videoLayoutTexture3);
        this.videoThumbnail1 = view.findViewById(R.id.videoThumbnail1);
        this.videoThumbnail2 = view.findViewById(R.id.videoThumbnail2);
        this.videoThumbnail3 = view.findViewById(R.id.videoThumbnail3);
        this.videoTexture1 = view.findViewById(R.id.videoTexture1);
        this.videoTexture2 = view.findViewById(R.id.videoTexture2);
        this.videoTexture3 = view.findViewById(R.id.videoTexture3);
        this.videoPaused1 = view.findViewById(R.id.videoPaused1);
        this.videoPaused2 = view.findViewById(R.id.videoPaused2);
        this.videoPaused3 = view.findViewById(R.id.videoPaused3);
        this.videoLayoutOverlay = view.findViewById(R.id.videoLayoutOverlay);
        this.videoLayoutOverlayImage = view.findViewById(R.id.videoLayoutOverlayImage);
        this.videoLayoutOverlayText = view.findViewById(R.id.videoLayoutOverlayText);
        this.videoLayoutOverlayExport = view.findViewById(R.id.videoLayoutOverlayExport);
        this.videoLayoutOverlayGradient = view.findViewById(R.id.videoLayoutOverlayGradient);
        this.videoLayoutOverlayUsername = view.findViewById(R.id.videoLayoutOverlayUsername);
        // Clearing before adding keeps each list at exactly three entries if the view is created
        // again, so slot indices keep pointing at the current views.
        videoLayoutTextures.clear();
        videoLayoutTextures.add(videoLayoutTexture1);
        videoLayoutTextures.add(videoLayoutTexture2);
        videoLayoutTextures.add(videoLayoutTexture3);
        videoThumbnails.clear();
        videoThumbnails.add(videoThumbnail1);
        videoThumbnails.add(videoThumbnail2);
        videoThumbnails.add(videoThumbnail3);
        videoTextures.clear();
        videoTextures.add(videoTexture1);
        videoTextures.add(videoTexture2);
        videoTextures.add(videoTexture3);

        // prepare stuff in canvas texture
        videoTexture1.init(getActivity(), this, 0);
        videoTexture2.init(getActivity(), this, 1);
        videoTexture3.init(getActivity(), this, 2);

        if (videoCount == -1) {
            return view;
        }

        setLayout();

        return view;
    }

    /**
     * Builds the canvas in a fixed order: texts, frame and texture sizes, background and
     * thumbnails, surface listeners that start playback, the username overlay, and finally the
     * polling loop that caps playback at COVER_VIDEO_DURATION.
     */
    private void setLayout() {
        addTexts();
        setTextures();
        loadBackground();
        loadVideos();
        setOverlays();
        setHandler();
    }

    /**
     * new Handler() binds to the looper of the calling thread, here the one running onCreateView,
     * so CoverVideoChecker runs on that thread after 10 ms and then reposts itself.
     */
    private void setHandler() {
        handler = new Handler();
        handler.postDelayed(CoverVideoChecker, 10);
    }

    /**
     * Removes every text view first, so calling this again does not duplicate the layout's texts;
     * when the layout or its content is null the overlay is left empty.
     */
    private void addTexts() {
        clearTexts();

        if (layout != null && layout.content != null) {
            for (int i = 0; i < layout.content.texts.size(); i++) {
                addText(layout.content.texts.get(i));
            }
        }
    }

    /**
     * Text position and width are fractions of the canvas, and -1 on an axis means center on that
     * axis. With a 1080x1440 canvas and w 0.5, x 0.1, y 0.25, the text is 540 px wide with left
     * margin 108 and top margin 360.
     */
    public void addText(Text text) {
        CustomizedTextLayout editingText = new CustomizedTextLayout(getActivity(), this, getContext(), text);
        int textWidth = (int)(text.w * fragmentWidth);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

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

        // negative margins let the text extend past the parent's bounds
        params.rightMargin = ScreenInfo.getScreenWidth(getActivity()) * (-5);
        // With a 1080 px wide screen the right margin is -5400 px, and the bottom margin is minus
        // one full screen height.
        params.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
        editingText.setLayoutParams(params);

        videoLayoutOverlayText.addView(editingText);
        videoOverlayTexts.add(editingText);
    }

    /**
     * Delegates to the editor activity; once the fragment is detached it returns a fixed fallback
     * string instead.
     */
    public String getRandomText(String lang) {
        if (getActivity() != null) {
            return ((MagazineCoverEditorActivity)getActivity()).getRandomText(lang);
        }

        return "MaGg";
    }

    /**
     * Adds a new empty text at the activity's default width, centered horizontally and placed 40%
     * down the canvas; with canvas width 1080, default width 600 and height 1440, the margins are
     * left 240 and top 576. The activity's text editor is then opened for it.
     */
    public void addText() {
        if (getActivity() == null) {
            return;
        }

        CustomizedTextLayout editingText = new CustomizedTextLayout(getActivity(), this, getContext(), null);
        int textWidth = ((MagazineCoverEditorActivity)getActivity()).getEditTextDefaultWidth();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.leftMargin = (fragmentWidth - ((MagazineCoverEditorActivity)getActivity()).getEditTextDefaultWidth()) / 2;
        params.topMargin = (int)(fragmentHeight * 0.4f);
        params.rightMargin = ScreenInfo.getScreenWidth(getActivity()) * (-5);
        params.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
        editingText.setLayoutParams(params);

        videoLayoutOverlayText.addView(editingText);
        videoOverlayTexts.add(editingText);

        if (getActivity() != null) {
            ((MagazineCoverEditorActivity)getActivity()).editText(editingText);
        }

        // Every other text is deselected first, so the new text ends up the only selected one.
        unselectAllContents();
        editingText.selectLayout(true);
    }

    /**
     * Same placement as addText(), but the text view is built with the extra true constructor
     * argument and its content is aligned to the top center.
     */
    public void addDateText() {
        if (getActivity() == null) {
            return;
        }

        CustomizedTextLayout editingText = new CustomizedTextLayout(getActivity(), this, getContext(), null, true);
        editingText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        int textWidth = ((MagazineCoverEditorActivity)getActivity()).getEditTextDefaultWidth();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.leftMargin = (fragmentWidth - ((MagazineCoverEditorActivity)getActivity()).getEditTextDefaultWidth()) / 2;
        params.topMargin = (int)(fragmentHeight * 0.4f);
        params.rightMargin = ScreenInfo.getScreenWidth(getActivity()) * (-5);
        params.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());
        editingText.setLayoutParams(params);

        videoLayoutOverlayText.addView(editingText);
        videoOverlayTexts.add(editingText);

        if (getActivity() != null) {
            ((MagazineCoverEditorActivity)getActivity()).editText(editingText);
        }

        unselectAllContents();
        editingText.selectLayout(true);
    }

    /**
     * Removes the view from both the overlay and the tracking list, keeping the two in step for
     * the selection and export methods.
     */
    public void removeText(CustomizedTextLayout text) {
        videoLayoutOverlayText.removeView(text);
        videoOverlayTexts.remove(text);
    }

    /**
     * Empties the overlay views and the tracking list together so they stay matched.
     */
    private void clearTexts() {
        videoLayoutOverlayText.removeAllViews();
        videoOverlayTexts.clear();
    }

    /**
     * Returns on the first selected text; an empty list gives false.
     */
    public boolean hasSelectedContent() {
        for (int i = 0; i < videoOverlayTexts.size(); i++) {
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
     * For each video, sizes its frame as a fraction of the canvas, then sizes the texture inside
     * it to cover the frame while keeping the video's aspect ratio, with negative padding
     * centering the overflow. For a 1080x720 frame and a 1920x1080 video the texture is 1280x720
     * and the side padding is (1080 - 1280) / 2 = -100, so 100 px is cut off at each side.
     */
    private void setTextures() {
        int textureWidth, textureHeight;

        // Unused frames are hidden; a count of three or more keeps all three visible.
        if (videoCount == 1) {
            videoLayoutTexture2.setVisibility(View.GONE);
            videoLayoutTexture3.setVisibility(View.GONE);
        } else if (videoCount == 2) {
            videoLayoutTexture3.setVisibility(View.GONE);
        }

        // Without a layout the frames keep the sizes from the inflated XML.
        if (layout == null) {
            return;
        }

        // Expects layout.content.videos and the width, height and rotation lists to hold at least
        // videoCount entries.
        for (int i = 0; i < videoCount; i++) {
            Video video = layout.content.videos.get(i);
            int layoutW = (int)(fragmentWidth * video.w);
            int layoutH = (int)(fragmentHeight * video.h);
            RelativeLayout.LayoutParams paramLayout = new RelativeLayout.LayoutParams(layoutW, layoutH);

            if (video.x == -1) {
                paramLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                paramLayout.leftMargin = (int)(video.x * fragmentWidth);
            }
            if (video.y == -1) {
                paramLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            } else {
                paramLayout.topMargin = (int)(video.y * fragmentHeight);
            }

            // A 1920x1080 recording with rotation 90 is treated below as 1080x1920 for sizing.
            int videoW = videoWidths.get(i);
            int videoH = videoHeights.get(i);
            int videoRotation = videoRotations.get(i);
            if (videoRotation == 90 || videoRotation == 270) {
                // videos in portrait mode is stored differently than others
                int temp = videoH;
                videoH = videoW;
                videoW = temp;
            }
            textureWidth = getTextureWidth(layoutW, layoutH, videoW, videoH);
            textureHeight = getTextureHeight(layoutW, layoutH, videoW, videoH);

            RelativeLayout.LayoutParams paramTexture = new RelativeLayout.LayoutParams(textureWidth, textureHeight);
            int paddingWidth = 0;
            int paddingHeight = 0;
            // Padding is applied only on an axis where the texture is larger than the frame; the
            // result is zero or negative.
            if (layoutW < textureWidth) {
                paddingWidth = (layoutW - textureWidth) / 2;
            }
            if (layoutH < textureHeight) {
                paddingHeight = (layoutH - textureHeight) / 2;
            }
            videoLayoutTextures.get(i).setPadding(paddingWidth, paddingHeight, paddingWidth, paddingHeight);
            horizontalPaddings.add(paddingWidth);
            verticalPaddings.add(paddingHeight);
            videoTextures.get(i).setSize(textureWidth, textureHeight, layoutW, layoutH);
            videoTextures.get(i).setLayoutParams(paramTexture);
            videoLayoutTextures.get(i).setLayoutParams(paramLayout);
        }
    }

    /**
     * Maps what is visible in frame num back to a crop rectangle in source video pixels. It reads
     * the sizes set by setTextures from the LayoutParams, the zoom from getScalediff and the pan
     * from getXMove and getYMove. For a 1920x1080 video in a 1280x720 texture and a 1080x720 frame
     * with zoom 1 and no pan, the crop is 1620x1080 at (150, 0), which is centered because (1920 -
     * 1620) / 2 = 150.
     */
    public VideoResizingInfo getVideoResizingInfo(int num) {
        VideoResizingInfo info = new VideoResizingInfo();
        RelativeLayout layout = videoLayoutTextures.get(num);
        CustomizedTextureView texture = videoTextures.get(num);
        int textureW = texture.getLayoutParams().width;
        int textureH = texture.getLayoutParams().height;
        int layoutW = layout.getLayoutParams().width;
        int layoutH = layout.getLayoutParams().height;

        int videoW = videoWidths.get(num);
        int videoH = videoHeights.get(num);
        int videoRotation = videoRotations.get(num);
        if (videoRotation == 90 || videoRotation == 270) {
            // videos in portrait mode is stored differently than others
            int temp = videoH;
            videoH = videoW;
            videoW = temp;
        }
        info.videoW = videoW;
        info.videoH = videoH;

        // Source pixels per texture pixel, computed in float so it is not truncated to an integer;
        // 1920 / 1280 gives 1.5.
        float videoTextureRatio = videoW / (float) textureW;
        float textureRatio = texture.getScalediff();

        int paddingX = 0;
        int paddingY = 0;
        if (layoutW < textureW) {
            paddingX = (textureW - layoutW) / 2;
        }
        if (layoutH < textureH) {
            paddingY = (textureH - layoutH) / 2;
        }
        // Dividing by the zoom shrinks the crop as the user zooms in: a 1080 px frame at ratio 1.5
        // covers 1620 source px at zoom 1 and 810 px at zoom 2.
        info.w = (int) (layoutW * videoTextureRatio / textureRatio);
        info.h = (int) (layoutH * videoTextureRatio / textureRatio);

        // Width and height are made even, first by rounding up and then, if that passes the video
        // size, by clamping to the video size and rounding down; a width of 1621 becomes 1622, or
        // 1620 when the video is only 1621 wide.
        if (info.w % 2 != 0) { info.w++; }
        if (info.w > videoW) { // out of bound
            info.w = videoW;
            if (info.w % 2 != 0) { info.w--; }
        }
        if (info.h % 2 != 0) { info.h++; }
        if (info.h > videoH) { // out of bound
            info.h = videoH;
            if (info.h % 2 != 0) { info.h--; }
        }

        // Half of how far the zoomed texture overflows the frame, which is where the frame's left
        // or top edge sits inside the texture when it is centered; adding the user's pan gives the
        // actual offset in screen pixels.
        int zoomDiffX = (int) (textureW * textureRatio - layoutW) / 2;
        int zoomDiffY = (int) (textureH * textureRatio - layoutH) / 2;

        int moveX = zoomDiffX + texture.getXMove();
        int moveY = zoomDiffY + texture.getYMove();

        // Converts the on-screen offset to source pixels: undo the zoom, then scale by source
        // pixels per texture pixel. An offset of 100 at zoom 1 and ratio 1.5 gives 150.
        info.x = (int) (moveX / textureRatio * videoTextureRatio);
        info.y = (int) (moveY / textureRatio * videoTextureRatio);

        // Shifts the crop back inside the video, first so it does not run past the right or bottom
        // edge and then so it does not start before 0.
        if (info.x + info.w > videoW) { // out of bound
            info.x = videoW - info.w;
        }
        if (info.x < 0) { // out of bound
            info.x = 0;
        }
        if (info.y + info.h > videoH) { // out of bound
            info.y = videoH - info.h;
        }
        if (info.y < 0) { // out of bound
            info.y = 0;
        }

        // Placement values for this slot are taken from the layout content and passed along with
        // the crop.
        info.pageX = this.layout.content.getOverlayVideoX(num);
        info.pageY = this.layout.content.getOverlayVideoY(num);
        info.finalW = this.layout.content.getOverlayVideoWidth(num);
        info.finalH = this.layout.content.getOverlayVideoHeight(num);

        // Debug output only; none of these lines change the returned info.
        Log.d("magg_logging_tag", "layout: " + this.layout.content.videos.get(0).w + ", " + this.layout.content.videos.get(0).h);
        Log.d("magg_logging_tag", "video: " + videoW + ", " + videoH);
        Log.d("magg_logging_tag", "fragment: " + fragmentWidth + ", " + fragmentHeight);
        Log.d("magg_logging_tag", "parent: " + layoutW + ", " + layoutH);
        Log.d("magg_logging_tag", "padding: " + paddingX + ", " + paddingY);
        Log.d("magg_logging_tag", "texture move x, y: " + texture.getXMove() + ", " + texture.getYMove());
        Log.d("magg_logging_tag", "scale, zoom: " + videoTextureRatio + ", " + textureRatio);
        Log.d("magg_logging_tag", "info x, y: " + info.x + ", " + info.y);
        return info;
    }

    /**
     * Recomputes and logs the same crop values for every video, including a crop=w:h:x:y line, and
     * re-attaches this fragment to each texture. Unlike getVideoResizingInfo, width and height are
     * only rounded up to even, not clamped to the video size. It also calls getVideoResizingInfos
     * first, which refreshes the shared list.
     */
    public void positionLog() {
        getVideoResizingInfos();

        for (int i = 0; i < videoCount; i++) {
            VideoResizingInfo info = new VideoResizingInfo();
            RelativeLayout layout = videoLayoutTextures.get(i);
            CustomizedTextureView texture = videoTextures.get(i);

            texture.setFragment(this);
            int textureW = texture.getLayoutParams().width;
            int textureH = texture.getLayoutParams().height;
            int layoutW = layout.getLayoutParams().width;
            int layoutH = layout.getLayoutParams().height;

            int videoW = videoWidths.get(i);
            int videoH = videoHeights.get(i);
            int videoRotation = videoRotations.get(i);
            if (videoRotation == 90 || videoRotation == 270) {
                // videos in portrait mode is stored differently than others
                int temp = videoH;
                videoH = videoW;
                videoW = temp;
            }

            float videoTextureRatio = videoW / (float) textureW;
            float textureRatio = texture.getScalediff();

            int paddingX = 0;
            int paddingY = 0;
            if (layoutW < textureW) {
                paddingX = (textureW - layoutW) / 2;
            }
            if (layoutH < textureH) {
                paddingY = (textureH - layoutH) / 2;
            }
            info.w = (int) (layoutW * videoTextureRatio / textureRatio);
            info.h = (int) (layoutH * videoTextureRatio / textureRatio);

            if (info.w % 2 != 0) { info.w++; }
            if (info.h % 2 != 0) { info.h++; }

            int zoomDiffX = (int) (textureW * textureRatio - layoutW) / 2;
            int zoomDiffY = (int) (textureH * textureRatio - layoutH) / 2;

            int moveX = zoomDiffX + texture.getXMove();
            int moveY = zoomDiffY + texture.getYMove();

            info.x = (int) (moveX / textureRatio * videoTextureRatio);
            info.y = (int) (moveY / textureRatio * videoTextureRatio);

            if (info.x + info.w > videoW) { // out of bound
                info.x = videoW - info.w;
            }
            if (info.x < 0) { // out of bound
                info.x = 0;
            }
            if (info.y + info.h > videoH) { // out of bound
                info.y = videoH - info.h;
            }
            if (info.y < 0) { // out of bound
                info.y = 0;
            }

            info.pageX = this.layout.content.getOverlayVideoX(i);
            info.pageY = this.layout.content.getOverlayVideoY(i);
            info.finalW = this.layout.content.getOverlayVideoWidth(i);
            info.finalH = this.layout.content.getOverlayVideoHeight(i);

            Log.d("magg_logging_tag", i + "layout: " + this.layout.content.videos.get(0).w + ", " + this.layout.content.videos.get(0).h);
            Log.d("magg_logging_tag", i + "video: " + videoW + ", " + videoH);
            Log.d("magg_logging_tag", i + "parent: " + layoutW + ", " + layoutH);
            Log.d("magg_logging_tag", i + "texture: " + textureW + ", " + textureH);
            Log.d("magg_logging_tag", i + "padding: " + paddingX + ", " + paddingY);
            Log.d("magg_logging_tag", i + "texture move x, y: " + texture.getXMove() + ", " + texture.getYMove());
            Log.d("magg_logging_tag", i + "scale, zoom: " + videoTextureRatio + ", " + textureRatio);
            Log.d("magg_logging_tag", i + "info x, y: " + info.x + ", " + info.y);
            Log.d("magg_logging_tag", i + "crop=" + info.w + ":" + info.h + ":" + info.x + ":" + info.y);
        }
    }

    /**
     * Together with getTextureWidth this gives a cover fit. When the frame is relatively wider
     * than the video, the width matches the frame and the height grows past it; otherwise the
     * height matches and the width grows. A 1080x720 frame with a 1080x1920 portrait video gives a
     * 1080x1920 texture, overflowing by 1200 px vertically.
     */
    private int getTextureHeight(int layoutW, int layoutH, int videoW, int videoH) {
        if ((float) layoutW / layoutH > (float) videoW / videoH) { // clamp on height
            return (int) (videoH * ((float) layoutW / videoW));
        } else { // clamp on width
            return layoutH;
        }
    }

    /**
     * Uses the same ratio test as getTextureHeight, so the two methods always choose the same
     * branch for the same inputs.
     */
    private int getTextureWidth(int layoutW, int layoutH, int videoW, int videoH) {
        if ((float) layoutW / layoutH > (float) videoW / videoH) { // clamp on height
            return layoutW;
        } else { // clamp on width
            return (int) (videoW * ((float) layoutH / videoH));
        }
    }

    /**
     * With no context or no background image nothing loads, including the video thumbnails.
     */
    private void loadBackground() {
        if (getContext() == null || layout.content.background == null) {
            return;
        }

        Glide.with(getContext()).load(layout.content.background).into(videoLayoutOverlayImage);

        for (int i = 0; i < videoPaths.size(); i++) {
            // Glide loads each video path into the thumbnail view of the same slot.
            Glide.with(getContext()).load(videoPaths.get(i)).into(videoThumbnails.get(i));
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each texture's size and position, so hideThumbnails can
     * bring it back without a new layout pass.
     */
    public void showThumbnails() {
        for (int i = 0; i < videoCount; i ++) {
            videoTextures.get(i).setVisibility(View.INVISIBLE);
        }
    }

    public void hideThumbnails() {
        for (int i = 0; i < videoCount; i ++) {
            videoTextures.get(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Players and surfaces of unused slots are set to null, and listeners are registered only for
     * used slots. Playback does not start here; it starts when each texture reports that its
     * surface is available.
     */
    private void loadVideos() {
        if (videoCount == 1) {
            player2 = null;
            player3 = null;
            surface2 = null;
            surface3 = null;
        } else if (videoCount == 2) {
            player3 = null;
            surface3 = null;
        }

        setTexture(0);
        if (videoCount >= 2) {
            setTexture(1);
        }
        if (videoCount >= 3) {
            setTexture(2);
        }
    }

    /**
     * Each listener owns one slot's surface: when the surface becomes available it wraps the
     * SurfaceTexture and starts that slot from the beginning; when the surface is destroyed it
     * releases the player and then the surface.
     */
    private void setTexture(int pos) {
        if (pos == 0) {
            videoTexture1.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                    surface1 = new Surface(surfaceTexture);
                    playVideo(0);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    // The player is released before its surface so it is not left pointing at a
                    // released output. Returning true tells the TextureView that it may release
                    // the SurfaceTexture itself.
                    releaseVideo(0);
                    if (surface1 != null) {
                        surface1.release();
                        surface1 = null;
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                }
            });
        } else if (pos == 1) {
            videoTexture2.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                    surface2 = new Surface(surfaceTexture);
                    playVideo(1);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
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
        } else if (pos == 2) {
            videoTexture3.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                    surface3 = new Surface(surfaceTexture);
                    playVideo(2);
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

    // play video from start
    private void playVideo(int pos) {
        // Each call releases any existing player for the slot and creates a new MediaPlayer. The
        // matching surface must already be set by the texture listener.
        releaseVideo(pos);
        // prepareAsync returns immediately; the player starts only in onPrepared. If setDataSource
        // throws, the exception is printed and the slot gets no playback.
        if (pos == 0) {
            try {
                player1 = new MediaPlayer();
                player1.setDataSource(videoPaths.get(pos));
                player1.setSurface(surface1);
                player1.prepareAsync();
                player1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // If the slot was released before preparation finished, the field is null
                        // and playback is not started.
                        if (player1 == null) {
                            return;
                        }

                        // VideoPlayerResource is given the prepared player and this slot's texture
                        // before playback starts.
                        VideoPlayerResource.updateTextureViewSize(mediaPlayer, videoTexture1);
                        mediaPlayer.start();
                    }
                });
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener, which would seek to 0 and start the errored player again.
                player1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        return true;
                    }
                });
                // Videos shorter than COVER_VIDEO_DURATION loop here on completion, while longer
                // ones are sent back to 0 by CoverVideoChecker before they end. The paused icon is
                // hidden because the video is playing again.
                player1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        mp.start();
                        videoPaused1.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (pos == 1) {
            // Same sequence as slot 0, using player2, surface2, videoTexture2 and videoPaused2.
            try {
                player2 = new MediaPlayer();
                player2.setDataSource(videoPaths.get(pos));
                player2.setSurface(surface2);
                player2.prepareAsync();
                player2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if (player2 == null) {
                            return;
                        }

                        VideoPlayerResource.updateTextureViewSize(mediaPlayer, videoTexture2);
                        mediaPlayer.start();
                    }
                });
                player2.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        return true;
                    }
                });
                player2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        mp.start();
                        videoPaused2.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (pos == 2) {
            // Same sequence as slot 0, using player3, surface3, videoTexture3 and videoPaused3.
            try {
                player3 = new MediaPlayer();
                player3.setDataSource(videoPaths.get(pos));
                player3.setSurface(surface3);
                player3.prepareAsync();
                player3.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if (player3 == null) {
                            return;
                        }

                        VideoPlayerResource.updateTextureViewSize(mediaPlayer, videoTexture3);
                        mediaPlayer.start();
                    }
                });
                player3.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        return true;
                    }
                });
                player3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        mp.start();
                        videoPaused3.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pauses only a player that is playing and then shows that slot's paused icon; an empty slot
     * or an index outside 0 to 2 does nothing.
     */
    private void pauseVideo(int pos) {
        if (pos == 0) {
            if (player1 != null && player1.isPlaying()) {
                player1.pause();
                videoPaused1.setVisibility(ImageView.VISIBLE);
            }
        } else if (pos == 1) {
            if (player2 != null && player2.isPlaying()) {
                player2.pause();
                videoPaused2.setVisibility(ImageView.VISIBLE);
            }
        } else if (pos == 2) {
            if (player3 != null && player3.isPlaying()) {
                player3.pause();
                videoPaused3.setVisibility(ImageView.VISIBLE);
            }
        }
    }

    /**
     * Starts only a player that is not playing and hides that slot's paused icon.
     */
    private void resumeVideo(int pos) {
        if (pos == 0) {
            if (player1 != null && !player1.isPlaying()) {
                player1.start();
                videoPaused1.setVisibility(ImageView.INVISIBLE);

            }
        } else if (pos == 1) {
            if (player2 != null && !player2.isPlaying()) {
                player2.start();
                videoPaused2.setVisibility(ImageView.INVISIBLE);
            }
        } else if (pos == 2) {
            if (player3 != null && !player3.isPlaying()) {
                player3.start();
                videoPaused3.setVisibility(ImageView.INVISIBLE);
            }
        }
    }

    /**
     * Toggles slot num between paused and playing; an empty slot or an index outside 0 to 2 does
     * nothing.
     */
    public void switchPlayingVideo(int num) {
        if (num == 0) {
            if (player1 != null) {
                if (player1.isPlaying()) {
                    pauseVideo(0);
                } else {
                    resumeVideo(0);
                }
            }
        } else if (num == 1) {
            if (player2 != null) {
                if (player2.isPlaying()) {
                    pauseVideo(1);
                } else {
                    resumeVideo(1);
                }
            }
        } else if (num == 2) {
            if (player3 != null) {
                if (player3.isPlaying()) {
                    pauseVideo(2);
                } else {
                    resumeVideo(2);
                }
            }
        }
    }

    /**
     * Resets and releases the player, then clears the field, so repeated calls are harmless and
     * the onPrepared guard sees an empty slot.
     */
    private void releaseVideo(int pos) {
        if (pos == 0) {
            if (player1 != null) {
                player1.reset();
                player1.release();
                player1 = null;
            }
        } else if (pos == 1) {
            if (player2 != null) {
                player2.reset();
                player2.release();
                player2 = null;
            }
        } else if (pos == 2) {
            if (player3 != null) {
                player3.reset();
                player3.release();
                player3 = null;
            }
        }
    }

    /**
     * Maps the 0 to 10000 scale to MediaPlayer's 0.0 to 1.0 range, so 5000 becomes 0.5 on both
     * channels. The stored value changes only when the slot has a player.
     */
    public void setVolume(int pos, int volume) {
        float tempVolume = (float)volume / 10000;

        if (pos == 0) {
            if (player1 != null) {
                videoVolume1 = volume;
                player1.setVolume(tempVolume, tempVolume);
            }
        } else if (pos == 1) {
            if (player2 != null) {
                videoVolume2 = volume;
                player2.setVolume(tempVolume, tempVolume);
            }
        } else if (pos == 2) {
            if (player3 != null) {
                videoVolume3 = volume;
                player3.setVolume(tempVolume, tempVolume);
            }
        }
    }

    /**
     * For one to three paths this acts on exactly that many slots, and with more than three only
     * the first three are used; the same pattern is used by pauseVideo, resumeVideo and
     * releaseVideo below.
     */
    public void playVideo() {
        if (videoPaths == null) {
            return;
        }

        playVideo(0);
        if (videoPaths.size() == 1) { return; }
        playVideo(1);
        if (videoPaths.size() == 2) { return; }
        playVideo(2);
        if (videoPaths.size() == 3) { return; }
    }

    public void pauseVideo() {
        if (videoPaths == null) {
            return;
        }

        pauseVideo(0);
        if (videoPaths.size() == 1) { return; }
        pauseVideo(1);
        if (videoPaths.size() == 2) { return; }
        pauseVideo(2);
        if (videoPaths.size() == 3) { return; }
    }

    public void resumeVideo() {
        if (videoPaths == null) {
            return;
        }

        resumeVideo(0);
        if (videoPaths.size() == 1) { return; }
        resumeVideo(1);
        if (videoPaths.size() == 2) { return; }
        resumeVideo(2);
        if (videoPaths.size() == 3) { return; }
    }

    public void releaseVideo() {
        if (videoPaths == null) {
            return;
        }

        releaseVideo(0);
        if (videoPaths.size() == 1) { return; }
        releaseVideo(1);
        if (videoPaths.size() == 2) { return; }
        releaseVideo(2);
        if (videoPaths.size() == 3) { return; }
    }

    /**
     * Shows "@" plus the saved user's name, or a string resource when no user is saved, pinned
     * bottom right. On a 1080x1440 canvas the margins are right 46 and bottom 31, and the gradient
     * is (int)(1440 * 0.136) = 195 px tall.
     */
    private void setOverlays() {
        if (InfoSaver.getInstance(getContext()).getUser() != null) {
            videoLayoutOverlayUsername.setText("@" + InfoSaver.getInstance(getContext()).getUser().username);
        } else {
            videoLayoutOverlayUsername.setText(getString(R.string.made_by_magg));
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = (int) (fragmentWidth * 0.0426);
        params.bottomMargin = (int) (fragmentHeight * 0.022);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoLayoutOverlayUsername.setLayoutParams(params);
        videoLayoutOverlayGradient.getLayoutParams().height = (int) (fragmentHeight * 0.136f);
    }

    /**
     * Reads the position of the player at longestVideoPos; any other index falls back to slot 0.
     */
    private int getLongestVideoCurrentPosition() {
        switch (longestVideoPos) {
            case 0: return player1.getCurrentPosition();
            case 1: return player2.getCurrentPosition();
            case 2: return player3.getCurrentPosition();
            default: return player1.getCurrentPosition();
        }
    }

    /**
     * Fraction of the slot's length already played, for example a position of 1500 with a length
     * of 3000 gives 0.5; an empty slot or an unknown index gives 0.
     */
    public float getVideoProgress(int num) {
        switch(num) {
            case 0: return player1 == null ? 0 : player1.getCurrentPosition() / (float) videoLengths.get(0);
            case 1: return player2 == null ? 0 : player2.getCurrentPosition() / (float) videoLengths.get(1);
            case 2: return player3 == null ? 0 : player3.getCurrentPosition() / (float) videoLengths.get(2);
            default: return 0;
        }
    }

    /**
     * Builds one crop entry per video in slot order and returns the shared list.
     */
    public ArrayList<VideoResizingInfo> getVideoResizingInfos() {
        videoResizingInfos.clear();

        for (int i = 0; i < videoCount; i++) {
            videoResizingInfos.add(getVideoResizingInfo(i));
        }

        return videoResizingInfos;
    }

    /**
     * Deselects every text first, so the captured overlay shows the texts unselected. Returns an
     * empty string when there is no context or the file cannot be opened, otherwise the cache path
     * of the written PNG.
     */
    public String getOverlayImage() {
        unselectAllContents();

        String saveImagePath;

        try {
            if (getContext() == null) {
                return "";
            }

            saveImagePath = VideoPlayerResource.getCacheImagePath(getContext());
            // Captures the overlay as a bitmap, scales it to CoverBuilder's export size and writes
            // it as PNG; PNG is lossless, so the quality argument of 100 has no effect.
            VideoPlayerResource.resizeBitmap(VideoPlayerResource.getBitmapFromView(videoLayoutOverlay, 0), CoverBuilder.EXPORTING_VIDEO_WIDTH, CoverBuilder.EXPORTING_VIDEO_HEIGHT).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(saveImagePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        return saveImagePath;
    }

    /**
     * Uses the editor activity's language while attached, and otherwise derives it from the
     * context through StringConverter.
     */
    private String getLang()
    {
        if (getActivity() == null) {
            return StringConverter.getLanguage(getContext());
        }

        return ((MagazineCoverEditorActivity) getActivity()).getLang();
    }

    /**
     * Joins all overlay texts, each followed by a space, so "A" and "B" give "A B " and no texts
     * give "".
     */
    private String getContentText() {
        String result = "";

        for (int i = 0; i < videoOverlayTexts.size(); i++) {
            result += videoOverlayTexts.get(i).textView.getText().toString() + " ";
        }

        return result;
    }

    /**
     * Returns null while detached, which is then passed on as the pages extra.
     */
    private ArrayList<Page> getPages() {
        if (getActivity() == null) {
            return null;
        }

        return ((MagazineCoverEditorActivity)getActivity()).getPages();
    }

    /**
     * Collects everything the CoverBuilder service needs: paths, lengths, crop rectangles read
     * from the current frames, the overlay PNG path, the joined text, the layout id, the language
     * and the pages. It then starts the service and returns to the main screen. The crops and
     * overlay are computed here, before the screen is left, while the views still hold the user's
     * edits.
     */
    public void createCoverVideo() {
        unselectAllContents();

        if (getContext() == null) {
            return;
        }

        Intent intent = new Intent(getContext(), CoverBuilder.class);
        intent.putExtra(VIDEO_PATHS_TAG, videoPaths);
        intent.putExtra(VIDEO_PATHS_TAG, videoPaths);
        intent.putExtra(VIDEO_LENGTHS_TAG, videoLengths);
        // The ArrayList goes in as a Serializable extra, so each VideoResizingInfo has to be
        // serializable as well for the intent to be delivered.
        intent.putExtra("magg video resizing infos tag", getVideoResizingInfos());
        intent.putExtra("magg overlay image tag", getOverlayImage());
        intent.putExtra("magg content tag", getContentText());
        intent.putExtra("magg layout id tag", layout.id);
        intent.putExtra("magg lang tag", getLang());
        intent.putExtra("magg pages tag", getPages());

        getContext().startService(intent);
        if (getActivity() != null) {
            ((MagazineCoverEditorActivity)getActivity()).goMainActivity();
        }
    }

    /**
     * Pausing shows each slot's paused icon; players stay allocated so onResume can continue from
     * the same position.
     */
    @Override
    public void onPause() {
        pauseVideo();

        super.onPause();
    }

    /**
     * Only existing players are resumed; slots whose surfaces were destroyed had their players
     * released and restart from the beginning when the surface becomes available again.
     */
    @Override
    public void onResume() {
        resumeVideo();

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Releases every player before the polling loop is stopped.
        releaseVideo();
        // the handler is only created once a layout has been set up
        if (handler != null) {
            handler.removeCallbacks(CoverVideoChecker);
        }

        super.onDestroy();
    }

    /**
     * Polls every 10 ms on the handler's thread, the same thread that runs the lifecycle
     * callbacks, and keeps reposting itself until onDestroy removes it; a player can therefore run
     * at most about one poll past COVER_VIDEO_DURATION before it is reset.
     */
    private Runnable CoverVideoChecker = new Runnable() {
        @Override
        public void run() {
            // check if player has passed the cover video duration and reset its position
            if (player1 != null && player1.isPlaying() && player1.getCurrentPosition() > COVER_VIDEO_DURATION) {
                player1.seekTo(0);
            }
            if (player2 != null && player2.isPlaying() && player2.getCurrentPosition() > COVER_VIDEO_DURATION) {
                player2.seekTo(0);
            }
            if (player3 != null && player3.isPlaying() && player3.getCurrentPosition() > COVER_VIDEO_DURATION) {
                player3.seekTo(0);
            }
            // The unconditional repost is what keeps the loop running; removeCallbacks in
            // onDestroy is the only place that stops it.
            handler.postDelayed(this, 10);
        }
    };
}
