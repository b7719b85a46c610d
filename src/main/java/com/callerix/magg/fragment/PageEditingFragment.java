/*
 * Runs the on-device preview and export of one page: up to three video clips, each cropped into a
 * slot of a Layout, with movable text boxes, a background image and a username tag on top, plus
 * optional looping music. newInstance packs the inputs into arguments, onCreate unpacks them, and
 * onCreateView sizes the slots and registers surface listeners that start one MediaPlayer per slot
 * once its texture is ready. Per-slot state lives in parallel fields and lists indexed 0 to 2,
 * matching the order of the video lists. createPageVideo turns each texture's zoom and pan into a
 * crop rectangle, renders the overlay to a PNG, optionally downloads the music, and passes
 * everything to the PageBuilder service.
 */
package com.callerix.magg.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.callerix.magg.R;
import com.callerix.magg.activity.PageEditorActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Music;
import com.callerix.magg.object.Text;
import com.callerix.magg.object.Video;
import com.callerix.magg.object.VideoResizingInfo;
import com.callerix.magg.video.PageBuilder;
import com.callerix.magg.view.CustomizedTextLayout;
import com.callerix.magg.view.CustomizedTextureView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PageEditingFragment extends Fragment {
    /**
     * Bundle and Intent keys; the paths and lengths keys are also reused as Intent extra names
     * when the export service is started.
     */
    public static final String LAYOUT_TAG = "magg layout tag";
    public static final String VIDEO_PATHS_TAG = "magg video paths tag";
    public static final String VIDEO_WIDTHS_TAG = "magg video widths tag";
    public static final String VIDEO_HEIGHTS_TAG = "magg video heights tag";
    public static final String VIDEO_ROTATIONS_TAG = "magg video rotations tag";
    public static final String VIDEO_LENGTHS_TAG = "magg video lengths tag";
    public static final String FRAGMENT_WIDTH_TAG = "magg fragment width tag";

    private Layout layout;
    /**
     * Derived in onCreate as width times 4/3, so every vertical fraction in the layout is taken
     * against this value.
     */
    private int fragmentHeight;
    private int fragmentWidth;
    /**
     * Number of clips, or -1 when no path list was supplied; onCreateView uses -1 to skip building
     * the page.
     */
    private int videoCount;
    /**
     * Index of the clip with the largest length; the music is restarted whenever this clip loops,
     * so the two stay aligned.
     */
    private int longestVideoPos = 0;

    private View view;
    private RelativeLayout videoLayoutParent;
    private RelativeLayout videoLayoutTexture1;
    private RelativeLayout videoLayoutTexture2;
    private RelativeLayout videoLayoutTexture3;
    private CustomizedTextureView videoTexture1;
    private CustomizedTextureView videoTexture2;
    private CustomizedTextureView videoTexture3;
    private ImageView videoPaused1;
    private ImageView videoPaused2;
    private ImageView videoPaused3;
    private ImageView videoThumbnail1;
    private ImageView videoThumbnail2;
    private ImageView videoThumbnail3;
    private ArrayList<String> videoPaths;
    private ArrayList<Integer> videoWidths;
    private ArrayList<Integer> videoHeights;
    private ArrayList<Integer> videoRotations;
    private ArrayList<Integer> videoLengths;
    /**
     * Slot views grouped by index so loops can address slot i; these lists are filled in
     * onCreateView.
     */
    private ArrayList<RelativeLayout> videoLayoutTextures = new ArrayList<>();
    private ArrayList<ImageView> videoThumbnails = new ArrayList<>();
    private ArrayList<CustomizedTextureView> videoTextures = new ArrayList<>();
    /**
     * Every text box currently on the page, in the order added; used for selection, removal and
     * the exported content text.
     */
    private ArrayList<CustomizedTextLayout> videoOverlayTexts = new ArrayList<>();

    private MediaPlayer player1;
    private MediaPlayer player2;
    private MediaPlayer player3;
    private Surface surface1;
    private Surface surface2;
    private Surface surface3;

    private RelativeLayout videoLayoutOverlay;
    private ImageView videoLayoutOverlayImage;
    private RelativeLayout videoLayoutOverlayText;
    private RelativeLayout videoLayoutOverlayExport;
    private ImageView videoLayoutOverlayGradient;
    private TextView videoLayoutOverlayUsername;

    /**
     * One entry is appended per slot on each setTextures run.
     */
    private ArrayList<Integer> horizontalPaddings = new ArrayList<>();
    private ArrayList<Integer> verticalPaddings = new ArrayList<>();
    private ArrayList<VideoResizingInfo> videoResizingInfos = new ArrayList<>();

    private MediaPlayer musicPlayer;
    /**
     * Set only once the music player has finished preparing, and cleared on release.
     */
    private boolean hasMusic = false;

    private ArrayList<Float> videoVolumes = new ArrayList<>();

    private String musicFilePath;

    /**
     * Slider positions, not gains: video values are divided by 10000 in setVolume and by
     * progress_bar_max at export. The music value stays 0 until music has been prepared.
     */
    public int musicVolume = 0;
    public int videoVolume1 = 10000;
    public int videoVolume2 = 10000;
    public int videoVolume3 = 10000;

    /**
     * Stores every input in the arguments Bundle, which Android keeps across fragment recreation,
     * instead of passing them through a constructor.
     */
    public static PageEditingFragment newInstance(Layout layout, ArrayList<String> videoPaths, ArrayList<Integer> videoWidths, ArrayList<Integer> videoHeights, ArrayList<Integer> videoRotations, ArrayList<Integer> videoLengths, int width) {
        PageEditingFragment fr = new PageEditingFragment();
        Bundle args = new Bundle();

        args.putSerializable(LAYOUT_TAG, layout);
        args.putStringArrayList(VIDEO_PATHS_TAG, videoPaths);
        args.putIntegerArrayList(VIDEO_WIDTHS_TAG, videoWidths);
        args.putIntegerArrayList(VIDEO_HEIGHTS_TAG, videoHeights);
        args.putIntegerArrayList(VIDEO_ROTATIONS_TAG, videoRotations);
        args.putIntegerArrayList(VIDEO_LENGTHS_TAG, videoLengths);
        args.putInt(FRAGMENT_WIDTH_TAG, width);

        fr.setArguments(args);
        return fr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            layout = (Layout) getArguments().getSerializable(LAYOUT_TAG);

            videoPaths = getArguments().getStringArrayList(VIDEO_PATHS_TAG);

            videoWidths = getArguments().getIntegerArrayList(VIDEO_WIDTHS_TAG);
            videoHeights = getArguments().getIntegerArrayList(VIDEO_HEIGHTS_TAG);
            videoRotations = getArguments().getIntegerArrayList(VIDEO_ROTATIONS_TAG);
            videoLengths = getArguments().getIntegerArrayList(VIDEO_LENGTHS_TAG);

            fragmentWidth = getArguments().getInt(FRAGMENT_WIDTH_TAG);
            // Page height is width times 4/3; e.g. a 1080 px wide page is 1440 px tall.
            fragmentHeight = (int) (fragmentWidth * 1.3333334f);

            videoCount = (videoPaths != null) ? videoPaths.size() : -1;

            // Finds the longest clip; the strict comparison keeps the earliest index on ties, e.g.
            // lengths 5000, 12000, 12000 give index 1.
            for (int i = 0; i < videoLengths.size(); ++i) {
                if (videoLengths.get(longestVideoPos) < videoLengths.get(i)) {
                    longestVideoPos = i;
                }
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_page_editing, container, false);

        videoLayoutParent = view.findViewById(R.id.videoLayoutParent);

        videoLayoutTexture1 = view.findViewById(R.id.videoLayoutTexture1);
        videoLayoutTexture2 = view.findViewById(R.id.videoLayoutTexture2);
        videoLayoutTexture3 = view.findViewById(R.id.videoLayoutTexture3);

        videoThumbnail1 = view.findViewById(R.id.videoThumbnail1);
        videoThumbnail2 = view.findViewById(R.id.videoThumbnail2);
        videoThumbnail3 = view.findViewById(R.id.videoThumbnail3);

        videoTexture1 = view.findViewById(R.id.videoTexture1);
        videoTexture2 = view.findViewById(R.id.videoTexture2);
        videoTexture3 = view.findViewById(R.id.videoTexture3);

        videoPaused1 = view.findViewById(R.id.videoPaused1);
        videoPaused2 = view.findViewById(R.id.videoPaused2);
        videoPaused3 = view.findViewById(R.id.videoPaused3);

        videoLayoutOverlay = view.findViewById(R.id.videoLayoutOverlay);
        videoLayoutOverlayImage = view.findViewById(R.id.videoLayoutOverlayImage);
        videoLayoutOverlayText = view.findViewById(R.id.videoLayoutOverlayText);
        videoLayoutOverlayExport = view.findViewById(R.id.videoLayoutOverlayExport);
        videoLayoutOverlayGradient = view.findViewById(R.id.videoLayoutOverlayGradient);
        videoLayoutOverlayUsername = view.findViewById(R.id.videoLayoutOverlayUsername);


        // The lists are fields that outlive the view, so they are cleared before refilling when
        // the view is inflated again.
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

        // Each texture view gets the fragment and its slot index, including slots that may stay
        // hidden for fewer clips.
        videoTexture1.init(getActivity(), this, 0);
        videoTexture2.init(getActivity(), this, 1);
        videoTexture3.init(getActivity(), this, 2);

        // Without paths only the bare views are returned; no slots, texts, images or players are
        // set up.
        if (videoCount == -1) {
            return view;
        }

        setLayout();

        return view;
    }

    /**
     * Runs the setup steps in order: texts first (which clears old ones), then slot sizes, then
     * images and touch handling, then the surface listeners that start playback, and finally the
     * username and gradient overlay.
     */
    private void setLayout() {
        addTexts();
        setTextures();
        loadBackground();
        loadVideos();
        setOverlays();
    }

    private void addTexts() {
        clearTexts();

        // The layout's predefined texts are added with their stored positions; a missing layout or
        // content leaves the page with no texts.
        if (layout != null && layout.content != null) {
            for (int i = 0; i < layout.content.texts.size(); ++i) {
                addText(layout.content.texts.get(i));
            }
        }
    }

    public void addText(Text text) {
        CustomizedTextLayout customizedTextLayout = new CustomizedTextLayout(getActivity(), this, getContext(), text);
        // Layout positions are fractions of the page, e.g. w 0.5 on a 1080 px page gives a 540 px
        // wide box.
        int textW = (int) (fragmentWidth * text.w);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(textW, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A value of -1.0f on an axis means centre on that axis; otherwise the fraction becomes a
        // margin, e.g. x 0.1 on 1080 px gives 108 px.
        if (text.x == -1.0f) {
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            lp.leftMargin = (int) (text.x * fragmentWidth);
        }
        if (text.y == -1.0f) {
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            lp.topMargin = (int) (text.y * fragmentHeight);
        }

        // Large negative right and bottom margins widen the space RelativeLayout measures the box
        // against, so a box near the right or bottom edge keeps its full width and height instead
        // of being squeezed by the parent.
        lp.rightMargin = ScreenInfo.getScreenWidth(getActivity()) * -5;
        lp.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());

        customizedTextLayout.setLayoutParams(lp);
        videoLayoutOverlayText.addView(customizedTextLayout);
        videoOverlayTexts.add(customizedTextLayout);
    }

    /**
     * Asks the host activity for a replacement text; when detached, a fixed fallback string is
     * returned.
     */
    public String getRandomText(String oldText) {
        if (getActivity() != null) {
            return ((PageEditorActivity) getActivity()).getRandomText(oldText);
        }

        return "MaGg";
    }

    /**
     * Adds a new empty text box of the activity's default width, centred horizontally by margin
     * and placed at 40% of the page height, e.g. 576 px on a 1440 px page, then opens it for
     * editing and makes it the only selected box.
     */
    public void addText() {
        if (getActivity() == null) {
            return;
        }

        CustomizedTextLayout customizedTextLayout =
                new CustomizedTextLayout(getActivity(), this, getContext(), null);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(((PageEditorActivity) getActivity()).getEditTextDefaultWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (fragmentWidth - ((PageEditorActivity) getActivity()).getEditTextDefaultWidth()) / 2;
        lp.topMargin = (int) (fragmentHeight * 0.4f);

        lp.rightMargin = ScreenInfo.getScreenWidth(getActivity()) * -5;
        lp.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());

        customizedTextLayout.setLayoutParams(lp);
        videoLayoutOverlayText.addView(customizedTextLayout);
        videoOverlayTexts.add(customizedTextLayout);

        if (getActivity() != null) {
            ((PageEditorActivity) getActivity()).editText(customizedTextLayout);
        }

        unselectAllContents();
        customizedTextLayout.selectLayout(true);
    }

    /**
     * Same placement and selection steps as addText(), but the box is built with the constructor's
     * extra true flag and its content centred by gravity.
     */
    public void addDateText() {
        if (getActivity() == null) {
            return;
        }

        CustomizedTextLayout customizedTextLayout =
                new CustomizedTextLayout(getActivity(), this, getContext(), null, true);
        customizedTextLayout.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(((PageEditorActivity) getActivity()).getEditTextDefaultWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (fragmentWidth - ((PageEditorActivity) getActivity()).getEditTextDefaultWidth()) / 2;
        lp.topMargin = (int) (fragmentHeight * 0.4f);

        lp.rightMargin = ScreenInfo.getScreenWidth(getActivity()) * -5;
        lp.bottomMargin = -ScreenInfo.getScreenHeight(getActivity());

        customizedTextLayout.setLayoutParams(lp);
        videoLayoutOverlayText.addView(customizedTextLayout);
        videoOverlayTexts.add(customizedTextLayout);

        if (getActivity() != null) {
            ((PageEditorActivity) getActivity()).editText(customizedTextLayout);
        }

        unselectAllContents();
        customizedTextLayout.selectLayout(true);
    }

    /**
     * Removes the box from both the overlay container and the tracking list so selection and
     * export no longer see it.
     */
    public void removeText(CustomizedTextLayout customizedTextLayout) {
        videoLayoutOverlayText.removeView(customizedTextLayout);
        videoOverlayTexts.remove(customizedTextLayout);
    }

    /**
     * Empties both the container and the list together so the two stay in step.
     */
    private void clearTexts() {
        videoLayoutOverlayText.removeAllViews();
        videoOverlayTexts.clear();
    }

    /**
     * True as soon as any box reports its isSelected flag; false when there are no boxes.
     */
    public boolean hasSelectedContent() {
        for (int i = 0; i < videoOverlayTexts.size(); ++i) {
            if (videoOverlayTexts.get(i).isSelected) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears every box's selection; called before adding or exporting so at most the new box is
     * selected and no selected state ends up in the rendered overlay.
     */
    public void unselectAllContents() {
        for (int i = 0; i < videoOverlayTexts.size(); ++i) {
            videoOverlayTexts.get(i).selectLayout(false);
        }
    }

    private void setTextures() {
        // Slots beyond the clip count are set GONE so they take no space and catch no touches.
        if (videoCount == 1) {
            videoLayoutTexture2.setVisibility(View.GONE);
            videoLayoutTexture3.setVisibility(View.GONE);
        } else if (videoCount == 2) {
            videoLayoutTexture3.setVisibility(View.GONE);
        }

        // Without a layout only the visibility changes apply and slot geometry stays as inflated.
        if (layout == null) {
            return;
        }

        // Each slot's container gets the size and position of the matching layout video, as
        // fractions of page width and height.
        for (int i = 0; i < videoCount; ++i) {
            Video video = layout.content.videos.get(i);
            int w = (int) (fragmentWidth * video.w);
            int h = (int) (fragmentHeight * video.h);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
            if (video.x == -1.0f) {
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                lp.leftMargin = (int) (video.x * fragmentWidth);
            }
            if (video.y == -1.0f) {
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
            } else {
                lp.topMargin = (int) (video.y * fragmentHeight);
            }

            // For 90 or 270 degree rotation the stored width and height are swapped so the aspect
            // ratio matches how the clip is shown.
            int px = videoWidths.get(i);
            int py = videoHeights.get(i);
            int rotation = videoRotations.get(i);
            if (rotation == 90 || rotation == 270) {
                int temp = px;
                px = py;
                py = temp;
            }

            // The texture is scaled to cover the slot while keeping the clip's aspect ratio, so it
            // is at least as large as the slot on both axes.
            int textureWidth = getTextureWidth(w, h, px, py);
            int textureHeight = getTextureHeight(w, h, px, py);

            RelativeLayout.LayoutParams lpTexture = new RelativeLayout.LayoutParams(textureWidth, textureHeight);

            // Negative padding of half the overflow centres the oversized texture in its slot;
            // e.g. slot 540 wide with texture 1280 wide gives (540 - 1280) / 2 = -370 on each
            // side.
            int horizontalPadding = 0;
            int verticalPadding = 0;
            if (w < textureWidth) {
                horizontalPadding = (w - textureWidth) / 2;
            }
            if (h < textureHeight) {
                verticalPadding = (h - textureHeight) / 2;
            }

            videoLayoutTextures.get(i).setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

            horizontalPaddings.add(horizontalPadding);
            verticalPaddings.add(verticalPadding);

            // The texture view receives both its own size and the visible slot size; the zoom and
            // pan it reports later are read back in getVideoResizingInfo.
            videoTextures.get(i).setSize(textureWidth, textureHeight, w, h);
            videoTextures.get(i).setLayoutParams(lpTexture);
            videoLayoutTextures.get(i).setLayoutParams(lp);
        }
    }

    /**
     * Converts what is visible in slot idx into a crop rectangle in source-video pixels, plus the
     * target position and size on the output page. It reads the current layout params of the slot
     * and texture, so it must run after setTextures and reflects any zoom or pan applied to the
     * texture view since.
     */
    public VideoResizingInfo getVideoResizingInfo(int idx) {
        VideoResizingInfo info = new VideoResizingInfo();

        RelativeLayout layoutParent = videoLayoutTextures.get(idx);

        CustomizedTextureView textureView = videoTextures.get(idx);

        int textureW = textureView.getLayoutParams().width;
        int textureH = textureView.getLayoutParams().height;
        int parentW = layoutParent.getLayoutParams().width;
        int parentH = layoutParent.getLayoutParams().height;

        int videoW = videoWidths.get(idx);
        int videoH = videoHeights.get(idx);

        int rotation = videoRotations.get(idx);

        // Same rotation swap as in setTextures, so scale is taken along the axis the texture was
        // sized from.
        if (rotation == 90 || rotation == 270) {
            int temp = videoW;
            videoW = videoH;
            videoH = temp;
        }

        info.videoW = videoW;
        info.videoH = videoH;

        // Source pixels per texture pixel; e.g. 1920 px video on a 1280 px texture gives 1.5.
        float scale = (float) videoW / (float) textureW;
        float zoom = textureView.getScalediff();

        // These offsets only feed the log lines below; the crop itself is derived from moveX and
        // moveY.
        int paddingX = (parentW < textureW) ? ((textureW - parentW) / 2) : 0;
        int paddingY = (parentH < textureH) ? ((textureH - parentH) / 2) : 0;

        // Visible slot width in source pixels, reduced by zoom; e.g. 540 * 1.5 / 1.0 = 810.
        info.w = (int) ((float) parentW * scale / zoom);
        info.h = (int) ((float) parentH * scale / zoom);

        // crop sizes must be even and fit in the video
        if (info.w % 2 != 0) {
            info.w++;
        }
        // E.g. a computed 1081 becomes 1082; if the video is only 1081 wide it is clamped to 1081
        // and then lowered to 1080.
        if (info.w > videoW) {
            info.w = videoW;
            if (info.w % 2 != 0) {
                info.w--;
            }
        }

        if (info.h % 2 != 0) {
            info.h++;
        }
        if (info.h > videoH) {
            info.h = videoH;
            if (info.h % 2 != 0) {
                info.h--;
            }
        }

        // Left edge of the visible window in zoomed texture pixels: half the overflow that centres
        // the texture plus the user's pan. The int cast applies before dividing by 2.
        int moveX = (int) ((float) textureW * zoom - (float) parentW) / 2 + textureView.getXMove();
        int moveY = (int) ((float) textureH * zoom - (float) parentH) / 2 + textureView.getYMove();

        // Maps the window edge back to source pixels; e.g. (1280 - 540) / 2 = 370, and 370 / 1.0 *
        // 1.5 = 555, which centres an 810 px crop in a 1920 px clip.
        info.x = (int) ((float) moveX / zoom * scale);
        info.y = (int) ((float) moveY / zoom * scale);

        // Keeps the crop inside the frame: first shift it so it ends at the edge, then pin a
        // negative start to 0.
        if (info.x + info.w > videoW)
            info.x = videoW - info.w;
        if(info.x < 0)
            info.x = 0;

        if (info.y + info.h > videoH)
            info.y = videoH - info.h;
        if(info.y < 0)
            info.y = 0;

        // Where and how large the cropped clip is placed on the final page, read from the layout
        // content for this slot.
        info.pageX = layout.content.getOverlayVideoX(idx);
        info.pageY = layout.content.getOverlayVideoY(idx);
        info.finalW = layout.content.getOverlayVideoWidth(idx);
        info.finalH = layout.content.getOverlayVideoHeight(idx);

        Log.d("magg_logging_tag", "layout: " + layout.content.videos.get(0).w + ", " + layout.content.videos.get(0).h);
        Log.d("magg_logging_tag", "video: " + videoW + ", " + videoH);
        Log.d("magg_logging_tag", "fragment: " + fragmentWidth + ", " + fragmentHeight);
        Log.d("magg_logging_tag", "parent: " + parentW + ", " + parentH);
        Log.d("magg_logging_tag", "padding: " + paddingX + ", " + paddingY);
        Log.d("magg_logging_tag", "texture move x, y: " + textureView.getXMove() + ", " + textureView.getYMove());
        Log.d("magg_logging_tag", "scale, zoom: " + scale + ", " + zoom);
        Log.d("magg_logging_tag", "info x, y: " + info.x + ", " + info.y);



        return info;
    }

    /**
     * Recomputes each slot's crop with the same steps as getVideoResizingInfo, minus the clamp of
     * width and height to the video size, and writes every intermediate value to the debug log
     * ending with a crop=w:h:x:y line. It refreshes the shared info list first, and the infos
     * built in the loop are not returned.
     */
    public void positionLog() {
        getVideoResizingInfos();

        for (int i = 0; i < videoCount; ++i) {

            VideoResizingInfo info = new VideoResizingInfo();

            RelativeLayout layoutParent = videoLayoutTextures.get(i);

            CustomizedTextureView textureView = videoTextures.get(i);
            textureView.setFragment(this);

            int textureW = textureView.getLayoutParams().width;
            int textureH = textureView.getLayoutParams().height;
            int parentW = layoutParent.getLayoutParams().width;
            int parentH = layoutParent.getLayoutParams().height;

            int videoW = videoWidths.get(i);
            int videoH = videoHeights.get(i);

            int rotation = videoRotations.get(i);

            if (rotation == 90 || rotation == 270) {
                int temp = videoW;
                videoW = videoH;
                videoH = temp;
            }

            float scale = (float) videoW / (float) textureW;
            float zoom = textureView.getScalediff();

            int paddingX = (parentW < textureW) ? ((textureW - parentW) / 2) : 0;
            int paddingY = (parentH < textureH) ? ((textureH - parentH) / 2) : 0;

            info.w = (int) ((float) parentW * scale / zoom);
            info.h = (int) ((float) parentH * scale / zoom);

            if (info.w % 2 != 0) {
                info.w++;
            }

            if (info.h % 2 != 0) {
                info.h++;
            }

            int moveX = (int) ((float) textureW * zoom - (float) parentW) / 2 + textureView.getXMove();
            int moveY = (int) ((float) textureH * zoom - (float) parentH) / 2 + textureView.getYMove();

            info.x = (int) ((float) moveX / zoom * scale);
            info.y = (int) ((float) moveY / zoom * scale);

            if (info.x + info.w > videoW) {
                info.x = videoW - info.w;
            }
            if (info.x < 0) {
                info.x = 0;
            }

            if (info.y + info.h > videoH) {
                info.y = videoH - info.h;
            }
            if (info.y < 0) {
                info.y = 0;
            }

            info.pageX = layout.content.getOverlayVideoX(i);
            info.pageY = layout.content.getOverlayVideoY(i);
            info.finalW = layout.content.getOverlayVideoWidth(i);
            info.finalH = layout.content.getOverlayVideoHeight(i);

            Log.d("magg_logging_tag", i + "layout: " + layout.content.videos.get(0).w + ", " + layout.content.videos.get(0).h);
            Log.d("magg_logging_tag", i + "video: " + videoW + ", " + videoH);
            Log.d("magg_logging_tag", i + "parent: " + parentW + ", " + parentH);
            Log.d("magg_logging_tag", i + "texture: " + textureW + ", " + textureH);
            Log.d("magg_logging_tag", i + "padding: " + paddingX + ", " + paddingY);
            Log.d("magg_logging_tag", i + "texture move x, y: " + textureView.getXMove() + ", " + textureView.getYMove());
            Log.d("magg_logging_tag", i + "scale, zoom: " + scale + ", " + zoom);
            Log.d("magg_logging_tag", i + "info x, y: " + info.x + ", " + info.y);

            Log.d("magg_logging_tag", i + "crop=" + info.w + ":" + info.h + ":" + info.x + ":" + info.y);

        }
    }

    private void loadBackground() {
        // Loads the layout background into the overlay image and one image per clip path into its
        // thumbnail; skipped when detached or when the layout has no background.
        if (getContext() != null && layout.content.background != null) {
            Glide.with(getContext()).load(layout.content.background).into(videoLayoutOverlayImage);
            for (int i = 0; i < videoPaths.size(); ++i) {
                Glide.with(getContext()).load(videoPaths.get(i)).into(videoThumbnails.get(i));
            }

        }

        // Touches on the overlay image go through a gesture detector driven by TapsListener, so a
        // tap on empty page area can clear the text selection.
        final GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(getContext(), new TapsListener());
        videoLayoutOverlayImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorCompat.onTouchEvent(event);
            }
        });
    }

    /**
     * Makes each active texture INVISIBLE rather than GONE, so slot layout and the sizes used for
     * cropping stay unchanged; hideThumbnails reverses this.
     */
    public void showThumbnails() {
        for (int i = 0; i < videoCount; ++i) {
            videoTextures.get(i).setVisibility(View.INVISIBLE);
        }
    }

    public void hideThumbnails() {
        for (int i = 0; i < videoCount; ++i) {
            videoTextures.get(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unused slot players and surfaces are nulled, and listeners are registered only for active
     * slots; playback itself begins from the surface-available callback.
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

    private void setTexture(int pos) {
        if (pos == 0) {
            // A Surface is wrapped around the texture as soon as it exists and the slot's clip
            // starts; on destruction the player is released before its Surface so it never draws
            // into a released target. Returning true lets the TextureView release the
            // SurfaceTexture itself.
            videoTexture1.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    surface1 = new Surface(surface);
                    playVideo(0);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    releaseVideo(0);
                    if (surface1 != null) {
                        surface1.release();
                        surface1 = null;
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });

        } else if (pos == 1) {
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

        } else if (pos == 2) {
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
     * Any existing player for the slot is released first, so calling this again restarts the clip
     * with a fresh player instead of leaking the old one. Preparation is asynchronous; the clip
     * starts in onPrepared.
     */
    private void playVideo(int pos) {
        releaseVideo(pos);
        if (pos == 0) {
            try {
                player1 = new MediaPlayer();
                player1.setDataSource(videoPaths.get(pos));
                player1.setSurface(surface1);
                player1.prepareAsync();
                player1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        // The slot may have been released while preparing; a null field means this
                        // prepared player is no longer wanted.
                        if (player1 == null) {
                            return;
                        }
                        VideoPlayerResource.updateTextureViewSize(mp, videoTexture1);
                        mp.start();
                    }
                });
                // Returning true from onError marks the error as handled, so MediaPlayer does not
                // call the completion listener and the loop-restart code below does not run.
                player1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return true;
                    }
                });
                // Looping is done by hand so the pause marker can be cleared and, when this slot
                // holds the longest clip and music is playing, the music is restarted from 0 in
                // step with it.
                player1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        mp.start();
                        videoPaused1.setVisibility(View.INVISIBLE);

                        if (hasMusic && isMusicPlaying()) {
                            if (0 == longestVideoPos) {
                                musicPlayer.seekTo(0);
                                musicPlayer.start();
                            }
                        }
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (pos == 1) {
            try {
                player2 = new MediaPlayer();
                player2.setDataSource(videoPaths.get(pos));
                player2.setSurface(surface2);
                player2.prepareAsync();
                player2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        if (player2 == null) {
                            return;
                        }
                        VideoPlayerResource.updateTextureViewSize(mp, videoTexture2);
                        mp.start();
                    }
                });
                player2.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return true;
                    }
                });
                player2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        mp.start();
                        videoPaused2.setVisibility(View.INVISIBLE);


                        if (hasMusic && isMusicPlaying()) {
                            if (1 == longestVideoPos) {
                                musicPlayer.seekTo(0);
                                musicPlayer.start();
                            }
                        }
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (pos == 2) {
            try {
                player3 = new MediaPlayer();
                player3.setDataSource(videoPaths.get(pos));
                player3.setSurface(surface3);
                player3.prepareAsync();
                player3.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        if (player3 == null) {
                            return;
                        }
                        VideoPlayerResource.updateTextureViewSize(mp, videoTexture3);
                        mp.start();
                    }
                });
                player3.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return true;
                    }
                });
                player3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        mp.start();
                        videoPaused3.setVisibility(View.INVISIBLE);


                        if (hasMusic && isMusicPlaying()) {
                            if (2 == longestVideoPos) {
                                musicPlayer.seekTo(0);
                                musicPlayer.start();
                            }
                        }
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Pauses only a playing player and shows the slot's pause marker; a null or already paused
     * player is left alone.
     */
    private void pauseVideo(int pos) {
        if (pos == 0) {
            if (player1 != null && player1.isPlaying()) {
                player1.pause();
                videoPaused1.setVisibility(View.VISIBLE);
            }

        } else if (pos == 1) {
            if (player2 != null && player2.isPlaying()) {
                player2.pause();
                videoPaused2.setVisibility(View.VISIBLE);
            }

        } else if (pos == 2) {
            if (player3 != null && player3.isPlaying()) {
                player3.pause();
                videoPaused3.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts only a non-playing player and hides the slot's pause marker.
     */
    private void resumeVideo(int pos) {
        if (pos == 0) {
            if (player1 != null && !player1.isPlaying()) {
                player1.start();
                videoPaused1.setVisibility(View.INVISIBLE);
            }

        } else if (pos == 1) {
            if (player2 != null && !player2.isPlaying()) {
                player2.start();
                videoPaused2.setVisibility(View.INVISIBLE);
            }

        } else if (pos == 2) {
            if (player3 != null && !player3.isPlaying()) {
                player3.start();
                videoPaused3.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Toggles the given slot between paused and playing; a slot without a player is ignored, as is
     * any index other than 0 to 2.
     */
    public void switchPlayingVideo(int pos) {
        if (pos == 0) {
            if (player1 != null) {
                if (player1.isPlaying()) {
                    pauseVideo(0);
                } else {
                    resumeVideo(0);
                }
            }

        } else if (pos == 1) {
            if (player2 != null) {
                if (player2.isPlaying()) {
                    pauseVideo(1);
                } else {
                    resumeVideo(1);
                }
            }

        } else if (pos == 2) {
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
     * reset and release free the decoder, and the field is nulled so every null check elsewhere
     * sees the slot as empty.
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
     * Progress is read on a 0 to 10000 scale, e.g. 5000 gives a gain of 0.5 on both channels; the
     * value is stored only when the slot has a player.
     */
    public void setVolume(int pos, int progress) {
        float volume = (float) progress / 10000;
        if (pos == 0) {
            if (player1 != null) {
                videoVolume1 = progress;
                player1.setVolume(volume, volume);
            }

        } else if (pos == 1) {
            if (player2 != null) {
                videoVolume2 = progress;
                player2.setVolume(volume, volume);
            }

        } else if (pos == 2) {
            if (player3 != null) {
                videoVolume3 = progress;
                player3.setVolume(volume, volume);
            }
        }
    }

    /**
     * Walks slots 0, 1 and 2 in order and stops after the last slot covered by the path list size,
     * e.g. size 2 handles slots 0 and 1.
     */
    public void playVideo() {
        if (videoPaths == null) {
            return;
        }
        playVideo(0);
        if (videoPaths.size() == 1) {
            return;
        }
        playVideo(1);
        if (videoPaths.size() == 2) {
            return;
        }
        playVideo(2);
        if (videoPaths.size() == 3) {
            return;
        }
    }

    public void pauseVideo() {
        if (videoPaths == null) {
            return;
        }
        pauseVideo(0);
        if (videoPaths.size() == 1) {
            return;
        }
        pauseVideo(1);
        if (videoPaths.size() == 2) {
            return;
        }
        pauseVideo(2);
        if (videoPaths.size() == 3) {
            return;
        }
    }

    public void resumeVideo() {
        if (videoPaths == null) {
            return;
        }
        resumeVideo(0);
        if (videoPaths.size() == 1) {
            return;
        }
        resumeVideo(1);
        if (videoPaths.size() == 2) {
            return;
        }
        resumeVideo(2);
        if (videoPaths.size() == 3) {
            return;
        }
    }

    public void releaseVideo() {
        if (videoPaths == null) {
            return;
        }
        releaseVideo(0);
        if (videoPaths.size() == 1) {
            return;
        }
        releaseVideo(1);
        if (videoPaths.size() == 2) {
            return;
        }
        releaseVideo(2);
        if (videoPaths.size() == 3) {
            return;
        }
    }

    /**
     * Shows the signed-in user's name with an @ prefix, or a fixed string when no user is saved,
     * pinned to the bottom right with margins proportional to the page, e.g. 46 px and 31 px on a
     * 1080 by 1440 page.
     */
    private void setOverlays() {
        if (InfoSaver.getInstance(getContext()).getUser() != null) {
            videoLayoutOverlayUsername.setText("@" + InfoSaver.getInstance(getContext()).getUser().username);
        } else {
            videoLayoutOverlayUsername.setText(getString(R.string.made_by_magg));
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = (int) (fragmentWidth * 0.0426);
        lp.bottomMargin = (int) (fragmentHeight * 0.022);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        videoLayoutOverlayUsername.setLayoutParams(lp);

        // The gradient gets 13.6% of the page height, e.g. 195 px of 1440; the params are changed
        // in place, which takes effect because this runs before the view's first layout.
        videoLayoutOverlayGradient.getLayoutParams().height = (int) (fragmentHeight * 0.136f);
    }

    /**
     * Handles gestures on the overlay image: only taps that land while a text box is selected are
     * consumed, and they clear the selection.
     */
    private final class TapsListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Called when a single tap occurs; unselects any selected content.
         *
         * @param e The up motion event that completed the first tap.
         * @return always <code>true</code>
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("magg_logging_tag", "Single Tap Detected");

            if (hasSelectedContent()) {
                unselectAllContents();
            }

            return true;
        }

        /**
         * The user has performed a down {@link MotionEvent} and not performed a move or up yet.
         *
         * @param e The down motion event.
         * @return <code>true</code> only if some content is selected
         */
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("magg_logging_tag", "Down Detected");

            // Returning false here means the touch is not claimed, so it passes on to the views
            // underneath and onSingleTapUp only fires while something is selected.
            if (hasSelectedContent()) {
                return true;
            }
            return false;
        }

        /**
         * Notified when a double-tap occurs.
         *
         * @param e The down motion event of the first tap of the double-tap.
         * @return always <code>true</code>
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d("magg_logging_tag", "Double Tap Detected");
            return true;
        }

        /**
         * Notified when a long press occurs.
         *
         * @param e The initial down motion event.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("magg_logging_tag", "Long Press Detected IMAGE");
        }
    }

    /**
     * Height of a texture that covers the slot while keeping the clip's ratio; e.g. slot 540 by
     * 720 with video 1080 by 1920 is wider than the video, so height becomes 1920 * 540 / 1080 =
     * 960.
     */
    private int getTextureHeight(int parentW, int parentH, int videoW, int videoH) {
        float parentRatio = (float) parentW / (float) parentH;
        float videoRatio = (float) videoW / (float) videoH;

        if (parentRatio > videoRatio) {
            return (int) ((float) videoH * ((float) parentW / (float) videoW));
        }

        return parentH;
    }

    /**
     * Width counterpart of getTextureHeight; e.g. slot 540 by 720 with a 1920 by 1080 video is
     * narrower than the video, so width becomes 1920 * 720 / 1080 = 1280 and height stays 720.
     */
    private int getTextureWidth(int parentW, int parentH, int videoW, int videoH) {
        float parentRatio = (float) parentW / (float) parentH;
        float videoRatio = (float) videoW / (float) videoH;

        if (parentRatio > videoRatio) {
            return parentW;
        }

        return (int) ((float) videoW * ((float) parentH / (float) videoH));
    }

    /**
     * Null-guarded check so callers need not test the player first.
     */
    private boolean isMusicPlaying() {
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            return true;
        }

        return false;
    }

    /**
     * Replaces any current music with a looping player for the track URL. On prepare it seeks to
     * the longest clip's current position so music and video line up, sets the volume slider to
     * its maximum and only then sets hasMusic.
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
                public void onPrepared(final MediaPlayer mp) {
                    if (musicPlayer == null) {
                        return;
                    }
                    mp.seekTo(getLongestVideoCurrentPosition());
                    mp.start();
                    musicVolume = getResources().getInteger(R.integer.progress_bar_max);
                    hasMusic = true;
                }
            });
            // Returning false leaves the error unhandled, so MediaPlayer goes on to its completion
            // handling; no completion listener is set on this player.
            musicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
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

    /**
     * hasMusic is cleared together with the player, so export and resume treat the page as having
     * no music.
     */
    public void releaseMusic() {
        if (musicPlayer != null) {
            musicPlayer.reset();
            musicPlayer.release();
            musicPlayer = null;

            hasMusic = false;
        }
    }

    /**
     * Maps the slider position onto a 0 to 1 gain using progress_bar_max; stored only while a
     * music player exists.
     */
    public void setMusicVolume(int progress) {
        float volume = ((float) progress / getResources().getInteger(R.integer.progress_bar_max));
        if (musicPlayer != null) {
            musicVolume = progress;
            musicPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Playback position in milliseconds of the longest clip, or 0 when its player is absent; any
     * index outside 0 to 2 falls back to slot 0.
     */
    private int getLongestVideoCurrentPosition() {
        switch (longestVideoPos) {
            case 0:
                if (player1 == null) {
                    return 0;
                }

                return player1.getCurrentPosition();

            case 1:
                if (player2 == null) {
                    return 0;
                }

                return player2.getCurrentPosition();

            case 2:
                if (player3 == null) {
                    return 0;
                }

                return player3.getCurrentPosition();

            default:
                if (player1 == null) {
                    return 0;
                }

                return player1.getCurrentPosition();
        }
    }


    /**
     * Returns playback progress as a fraction of the clip. Clips up to 30 000 ms use their full
     * length. Longer clips are shown only for their first 30 000 ms: past that mark the player is
     * sent back to the start, and the result is position over 30 000, e.g. 15 000 ms gives 0.5.
     * Calling this therefore can move the player.
     */
    public float getVideoProgress(int pos) {
        if (pos == 0) {
            if (player1 == null) {
                return 0;
            }

            if (videoLengths.get(0) <= 30000) {
                return (float) player1.getCurrentPosition() / (float) (videoLengths.get(0));
            } else {
                if (player1.getCurrentPosition() > 30000) {
                    player1.seekTo(0);
                }

                return (float) player1.getCurrentPosition() / (float) 30000;
            }

        } else if (pos == 1) {
            if (player2 == null) {
                return 0;
            }

            if (videoLengths.get(1) <= 30000) {
                return (float) player2.getCurrentPosition() / (float) (videoLengths.get(1));
            } else {
                if (player2.getCurrentPosition() > 30000) {
                    player2.seekTo(0);
                }

                return (float) player2.getCurrentPosition() / (float) 30000;
            }

        } else if (pos == 2) {
            if (player3 == null) {
                return 0;
            }

            if (videoLengths.get(2) <= 30000) {
                return (float) player3.getCurrentPosition() / (float) (videoLengths.get(2));
            } else {
                if (player3.getCurrentPosition() > 30000) {
                    player3.seekTo(0);
                }

                return (float) player3.getCurrentPosition() / (float) 30000;
            }
        }

        return 0.0f;
    }

    /**
     * Rebuilds the shared list in slot order and returns the field itself, so a list kept from an
     * earlier call is refilled by the next one.
     */
    public ArrayList<VideoResizingInfo> getVideoResizingInfos() {
        videoResizingInfos.clear();

        for (int i = 0; i < videoCount; ++i) {
            videoResizingInfos.add(getVideoResizingInfo(i));
        }

        return videoResizingInfos;
    }

    /**
     * Clears selection first so no box is drawn in its selected state, then renders the whole
     * overlay container, scales it to the export video size and writes it as PNG, for which the
     * quality value is ignored. Returns the file path, or an empty string when detached or the
     * file cannot be opened.
     */
    public String getOverlayImage() {
        unselectAllContents();

        FileOutputStream out;
        try {
            if (getContext() == null) {
                return "";
            }

            String filePath = VideoPlayerResource.getCacheImagePath(getContext());
            out = new FileOutputStream(filePath);

            Bitmap bitmap = VideoPlayerResource.getBitmapFromView(videoLayoutOverlay, 0);
            bitmap = VideoPlayerResource.resizeBitmap(bitmap, PageBuilder.EXPORTING_VIDEO_WIDTH, PageBuilder.EXPORTING_VIDEO_HEIGHT);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            return filePath;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Downloads the selected track into the cache with spaces encoded as %20. On success it starts
     * the PageBuilder service with the same extras as the no-music branch of createPageVideo, plus
     * the music path, gain and id, then returns to the main screen; on failure the activity is
     * told the upload failed.
     */
    public void getMusicPath(Music music) {
        if (getActivity() == null || getContext() == null) {
            return;
        }

        musicFilePath = VideoPlayerResource.getCacheMusicPath(getContext());

        Ion.with(getContext())
                .load(music.url.replace(" ", "%20"))
                .write(new File(musicFilePath))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        // The download finishes later; if the fragment has been detached by then
                        // nothing is started.
                        if (getContext() == null) {
                            return;
                        }
                        if (e != null) {
                            e.printStackTrace();
                            if (getActivity() != null) ((PageEditorActivity) getActivity()).uploadFailed();
                            return;
                        }

                        Intent i = new Intent(getContext(), PageBuilder.class);
                        i.putExtra(VIDEO_PATHS_TAG, videoPaths);
                        i.putExtra(VIDEO_LENGTHS_TAG, videoLengths);
                        i.putExtra("magg video resizing infos tag", getVideoResizingInfos());
                        i.putExtra("magg video volumes tag", videoVolumes);
                        i.putExtra("magg overlay image tag", getOverlayImage());
                        i.putExtra("magg content tag", getContentText());
                        i.putExtra("magg music path tag", musicFilePath);
                        // The stored slider value becomes a 0 to 1 gain, e.g. half of
                        // progress_bar_max gives 0.5.
                        i.putExtra("magg music volume tag", (float) musicVolume / getResources().getInteger(R.integer.progress_bar_max));
                        i.putExtra("magg have to delete tag", getHaveToDelete());
                        i.putExtra("magg layout id tag", layout.id);
                        i.putExtra("magg music id tag", getSelectedMusicId());
                        i.putExtra("magg lang tag", getLang());

                        getContext().startService(i);

                        if (getActivity() != null) {
                            ((PageEditorActivity) getActivity()).goMainActivity();
                        }
                    }
                });
    }

    /**
     * Prefers the activity's language and falls back to the one derived from the context when
     * detached.
     */
    private String getLang() {
        if (getActivity() == null) {
            return StringConverter.getLanguage(getContext());
        } else {
            return ((PageEditorActivity) getActivity()).getLang();
        }
    }

    /**
     * -1 stands for no track, both when detached and when the activity has no selected music.
     */
    private int getSelectedMusicId() {
        if (getActivity() == null) {
            return -1;
        }

        Music music = ((PageEditorActivity) getActivity()).getSelectedMusic();
        if (music == null) {
            return -1;
        }

        return music.id;
    }

    /**
     * Returns the stored slider value for the slot, or 0 for any index outside 0 to 2.
     */
    public int getVideoVolume(int pos) {
        if (pos == 0) {
            return videoVolume1;
        } else if (pos == 1) {
            return videoVolume2;
        } else if (pos == 2) {
            return videoVolume3;
        }

        return 0;
    }

    /**
     * Starts export: clears selection and pause markers, converts all three video sliders to 0 to
     * 1 gains, then either downloads the music first or starts the PageBuilder service directly
     * and returns to the main screen. Nothing happens when detached.
     */
    public void createPageVideo() {
        unselectAllContents();

        if (getActivity() == null || getContext() == null) {
            return;
        }

        videoPaused1.setVisibility(View.INVISIBLE);
        videoPaused2.setVisibility(View.INVISIBLE);
        videoPaused3.setVisibility(View.INVISIBLE);

        // Three gains are added whatever the clip count, in slot order, e.g. 10000 over a
        // progress_bar_max of 10000 gives 1.0.
        videoVolumes.clear();
        videoVolumes.add((float) videoVolume1 / getResources().getInteger(R.integer.progress_bar_max));
        videoVolumes.add((float) videoVolume2 / getResources().getInteger(R.integer.progress_bar_max));
        videoVolumes.add((float) videoVolume3 / getResources().getInteger(R.integer.progress_bar_max));

        if (hasMusic) {
            getMusicPath(((PageEditorActivity) getActivity()).getSelectedMusic());

        } else {
            Intent i = new Intent(getContext(), PageBuilder.class);
            i.putExtra(VIDEO_PATHS_TAG, videoPaths);
            i.putExtra(VIDEO_LENGTHS_TAG, videoLengths);
            i.putExtra("magg video resizing infos tag", getVideoResizingInfos());
            i.putExtra("magg video volumes tag", videoVolumes);
            i.putExtra("magg overlay image tag", getOverlayImage());
            i.putExtra("magg content tag", getContentText());
            i.putExtra("magg have to delete tag", getHaveToDelete());
            i.putExtra("magg layout id tag", layout.id);
            i.putExtra("magg lang tag", getLang());

            getContext().startService(i);

            if (getActivity() != null) {
                ((PageEditorActivity) getActivity()).goMainActivity();
            }
        }
    }

    /**
     * Joins every box's current text with a trailing space after each, e.g. boxes "Hello" and
     * "World" give "Hello World ".
     */
    private String getContentText() {
        String contentText = "";
        for (int i = 0; i < videoOverlayTexts.size(); ++i) {
            contentText += videoOverlayTexts.get(i).textView.getText().toString() + " ";
        }

        return contentText;
    }

    /**
     * Detached fragments report false instead of asking the activity.
     */
    private boolean getHaveToDelete() {
        if (getActivity() == null) {
            return false;
        }

        return ((PageEditorActivity) getActivity()).getHaveToDelete();
    }

    /**
     * Pauses every clip, which also shows their pause markers, and pauses the music only if it is
     * playing.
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
     * Restarts paused clips; music is resumed only once it has finished preparing, as marked by
     * hasMusic.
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
     * Releases all video players and the music player so no decoder outlives the fragment.
     */
    @Override
    public void onDestroy() {
        releaseVideo();
        releaseMusic();

        super.onDestroy();
    }
}
