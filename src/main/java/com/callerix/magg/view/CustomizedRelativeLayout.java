/*
 * Hosts one photo or video on a page editor as a draggable, resizable and pinch-zoomable
 * RelativeLayout, with the media filling the layout and overflowing it. loadMedia reads the file's
 * size and rotation, adds an image or texture child sized by getTextureWidth/getTextureHeight, and
 * adds a border plus hidden edge bars and corner dots above it. The bar and dot views call back
 * into adjustMargin or moveLayout, which change this view's LayoutParams and then rerun the fit
 * through adjustImage or adjustVideo. Touches are sent to the host fragment and activity for
 * selection, media picking and delete-zone drops, so both must be set through the five-argument
 * constructor.
 */
package com.callerix.magg.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.CustomPageEditorActivity;
import com.callerix.magg.fragment.CustomPageFragment;
import com.callerix.magg.function.VideoPlayerResource;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * The size and position of this view live in its own RelativeLayout.LayoutParams margins, width
 * and height, so the parent must be a RelativeLayout that gives it explicit pixel sizes.
 */
public class CustomizedRelativeLayout extends RelativeLayout {
    private Activity activity;
    private Fragment fragment;
    private CustomizedRelativeLayout customizedRelativeLayout;

    /**
     * Receives every touch from onTouchEvent before the drag/zoom switch, so taps are handled by
     * TapsListener while the same events also drive moving.
     */
    private GestureDetectorCompat gestureDetectorCompat;

    String ROTATION_TAG = "RotationTag"; // 회전 전용 태그(디버깅용)
    String MOVE_TAG = "MoveTag";         // 이동 전용 태그(디버깅용)
    String ZOOM_TAG = "ZoomTag";          // 확대 전용 태그(디버깅용)

    public long id;

    private ImageView background;
    private ImageView add;
    private ImageView selectedBackground;

    private CustomizedTextureView textureView;
    private ImageView thumbnailView;
    private CustomizedImageView imageView;

    private static final int NONE = 0;          // 모드 : 모드가 없을 때
    private static final int DRAG = 1;         // 모드 : 드래그 중
    private static final int ZOOM = 2;           // 모드 : 확대/축소 중
    /**
     * Current gesture: DRAG from the first finger down, ZOOM once a second finger is far enough
     * away, and NONE after any extra finger is lifted, so no more moves take effect until the next
     * first-finger press.
     */
    private int mode = NONE;

    private static final float ROTATION_OFFSET = 5.0f;

    /**
     * Holds this view's own LayoutParams between the press and the moves that change its margins,
     * so ACTION_MOVE in DRAG depends on a prior ACTION_DOWN having set it.
     */
    private RelativeLayout.LayoutParams params;

    /**
     * Last scale accepted during a pinch, the same value given to setScaleX and setScaleY, and
     * read back through getScalediff.
     */
    private float scalediff = 1f;
    float oldDist = 1f;
    float d = 0f;
    float newRot = 0f;
    float dx = 0;
    float dy = 0;
    /**
     * Last raw screen position of the pointer, written on press and on each move, and read on
     * release to test for a drop on the delete zone.
     */
    float x = 0;
    float y = 0;
    float downX = 0;
    float downY = 0;
    float angle = 0;

    public boolean isSelected = false;
    public boolean isVideo = false;

    /**
     * Null until loadMedia runs; isFileLoaded and the tap handler use null to mean the layout is
     * still empty.
     */
    public String filePath;
    public int fileWidth;
    public int fileHeight;
    /**
     * Degrees taken from video metadata or photo EXIF; only 0, 90, 180 or 270 are set, and 90 or
     * 270 swaps fileWidth and fileHeight.
     */
    public int fileRotation;
    /**
     * Video length in milliseconds from the metadata; it stays 0 for photos and is what
     * trimRequired compares.
     */
    public int fileDuration = 0;

    private MediaPlayer player;
    /**
     * Wraps the SurfaceTexture of textureView once it becomes available; playVideo hands it to
     * each new MediaPlayer.
     */
    private Surface surface;
    /**
     * Read by getVideoVolume as a share of the progress_bar_max resource.
     */
    public int videoVolume = 10000;

    private static final float TRANSPARENT_ALPHA = 0.4f;

    public CustomizedRelativeLayout(Context context) {
        super(context);
        init();
    }

    public CustomizedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomizedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomizedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Only this constructor sets activity, fragment and the fragment size; touch handling, taps
     * and media loading cast and call those two, so layouts built with the other constructors
     * cannot use them.
     */
    public CustomizedRelativeLayout(Activity activity, Fragment fragment, Context context,
                                    int fragmentWidth, int fragmentHeight) {
        super(context);
        this.activity = activity;
        this.fragment = fragment;
        this.fragmentWidth = fragmentWidth;
        this.fragmentHeight = fragmentHeight;
        init();
    }

    /**
     * Builds the empty state: a full-size placeholder image with a centered add button, which
     * loadMedia later hides once media is in place.
     */
    private void init() {
        customizedRelativeLayout = this;

        gestureDetectorCompat = new GestureDetectorCompat(getContext(), new TapsListener());

        // Mixes the creation time in milliseconds with a random offset from 0 to 9999, so a layout
        // made at time T gets an id from T to T + 9999.
        id = System.currentTimeMillis() + new Random().nextInt(10000);

        background = new ImageView(getContext());
        RelativeLayout.LayoutParams backgroundParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        background.setLayoutParams(backgroundParams);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        background.setImageResource(R.drawable.img_media_background);

        add = new ImageView(getContext());
        LayoutParams addParams = new LayoutParams(
                getContext().getResources().getDimensionPixelSize(R.dimen.custom_layout_add_media_btn_in_layout),
                getContext().getResources().getDimensionPixelSize(R.dimen.custom_layout_add_media_btn_in_layout));
        addParams.addRule(CENTER_IN_PARENT);
        add.setLayoutParams(addParams);
        add.setImageResource(R.drawable.btn_add_media_in_layout);

        // Children draw in the order they are added, so these two sit under the media and handles
        // added later.
        addView(background);
        addView(add);
    }

    private CustomBarImageView left;
    private CustomBarImageView right;
    private CustomBarImageView top;
    private CustomBarImageView bottom;
    private CustomDotImageView leftDot;
    private CustomDotImageView rightDot;
    private CustomDragDotImageView dragDot;

    private RelativeLayout.LayoutParams leftParams;
    private RelativeLayout.LayoutParams rightParams;
    private RelativeLayout.LayoutParams topParams;
    private RelativeLayout.LayoutParams bottomParams;

    private RelativeLayout.LayoutParams leftDotParams;
    private RelativeLayout.LayoutParams rightDotParams;
    private RelativeLayout.LayoutParams bottomDotParams;

    /**
     * Builds the selection border, four edge bars and three dots, all hidden; selectLayout shows
     * or hides them together, and adjustImage, adjustVideo and adjustBorder move them later
     * through the params fields kept here.
     */
    private void addSelectedBackground() {
        selectedBackground = new ImageView(getContext());
        int layoutWidth = this.getLayoutParams().width;
        int layoutHeight = this.getLayoutParams().height;

        LayoutParams backgroundParams = new LayoutParams(
                layoutWidth,
                layoutHeight);
        // The padding is zero or negative, so negating it gives margins that pull the border back
        // from the enlarged content area to the view's own edges.
        backgroundParams.setMargins(-hPadding, -vPadding, -hPadding, -vPadding);
        selectedBackground.setLayoutParams(backgroundParams);
        selectedBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        selectedBackground.setImageResource(R.drawable.img_media_border);

        // Added after the media view, so the border and handles draw on top of the photo or video.
        addView(selectedBackground);

        selectedBackground.setVisibility(INVISIBLE);

        // 조절 바 방향 : 0 왼쪽, 1 오른쪽, 2 위, 3 아래
        left = new CustomBarImageView(getContext(), this, CustomBarImageView.LEFT);
        leftParams = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.customized_relative_layout_adjust_bar_short),
                getResources().getDimensionPixelSize(R.dimen.customized_relative_layout_adjust_bar_long));
        // ALIGN_PARENT_LEFT lines the bar up with the padding edge, which lies outside the view
        // when hPadding is negative; a margin of -hPadding moves it back onto the visible edge,
        // for example 66 px when hPadding is -66.
        leftParams.leftMargin = -hPadding;
        leftParams.addRule(CENTER_VERTICAL);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        left.setLayoutParams(leftParams);
        left.setImageResource(R.drawable.img_adjust_left);

        right = new CustomBarImageView(getContext(), this, CustomBarImageView.RIGHT);
        rightParams = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.customized_relative_layout_adjust_bar_short),
                getResources().getDimensionPixelSize(R.dimen.customized_relative_layout_adjust_bar_long));
        rightParams.rightMargin = -hPadding;
        rightParams.addRule(CENTER_VERTICAL);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        right.setLayoutParams(rightParams);
        right.setImageResource(R.drawable.img_adjust_right);

        top = new CustomBarImageView(getContext(), this, CustomBarImageView.TOP);
        topParams = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.customized_relative_layout_adjust_bar_long),
                getResources().getDimensionPixelSize(R.dimen.customized_relative_layout_adjust_bar_short));
        topParams.topMargin = -vPadding;
        topParams.addRule(CENTER_HORIZONTAL);
        topParams.addRule(ALIGN_PARENT_TOP);
        top.setLayoutParams(topParams);
        top.setImageResource(R.drawable.img_adjust_top);

        bottom = new CustomBarImageView(getContext(), this, CustomBarImageView.BOTTOM);
        bottomParams = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.customized_relative_layout_adjust_bar_long),
                getResources().getDimensionPixelSize(R.dimen.customized_relative_layout_adjust_bar_short));
        bottomParams.bottomMargin = -vPadding;
        bottomParams.addRule(CENTER_HORIZONTAL);
        bottomParams.addRule(ALIGN_PARENT_BOTTOM);
        bottom.setLayoutParams(bottomParams);
        bottom.setImageResource(R.drawable.img_adjust_bottom);

        // 조절 점 : 0 왼쪽 위, 1 오른쪽 아래
        leftDot = new CustomDotImageView(getContext(), this, CustomDotImageView.LEFT_TOP);
        leftDotParams = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.custom_layout_dot_size),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_dot_size));
        leftDotParams.leftMargin = -hPadding;
        leftDotParams.topMargin = -vPadding;
        leftDotParams.addRule(ALIGN_PARENT_LEFT);
        leftDotParams.addRule(ALIGN_PARENT_TOP);
        leftDot.setLayoutParams(leftDotParams);
        leftDot.setImageResource(R.drawable.img_adjust_left_top);

        rightDot = new CustomDotImageView(getContext(), this, CustomDotImageView.RIGHT_BOTTOM);
        rightDotParams = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.custom_layout_dot_size),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_dot_size));
        rightDotParams.rightMargin = -hPadding;
        rightDotParams.bottomMargin = -vPadding;
        rightDotParams.addRule(ALIGN_PARENT_RIGHT);
        rightDotParams.addRule(ALIGN_PARENT_BOTTOM);
        rightDot.setLayoutParams(rightDotParams);
        rightDot.setImageResource(R.drawable.img_adjust_right_bottom);

        dragDot = new CustomDragDotImageView(getContext(), this);
        bottomDotParams = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.custom_layout_drag_dot_size),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_drag_dot_size));
        bottomDotParams.rightMargin = -hPadding;
        bottomDotParams.topMargin = -vPadding;
        bottomDotParams.addRule(ALIGN_PARENT_RIGHT);
        bottomDotParams.addRule(ALIGN_PARENT_TOP);
        dragDot.setLayoutParams(bottomDotParams);
        dragDot.setImageResource(R.drawable.img_anchor);

        // The same edge and corner params objects are kept in fields, so later size changes edit
        // them in place and set them again rather than building new ones.
        addView(left);
        addView(right);
        addView(top);
        addView(bottom);
        addView(leftDot);
        addView(rightDot);
        addView(dragDot);

        left.setVisibility(INVISIBLE);
        right.setVisibility(INVISIBLE);
        top.setVisibility(INVISIBLE);
        bottom.setVisibility(INVISIBLE);
        leftDot.setVisibility(INVISIBLE);
        rightDot.setVisibility(INVISIBLE);
        dragDot.setVisibility(INVISIBLE);
    }

    public void setTextureView(CustomizedTextureView textureView) {
        this.textureView = textureView;
    }

    public void setImageView(CustomizedImageView imageView) {
        this.imageView = imageView;
    }

    public CustomizedTextureView getTextureView() {
        return textureView;
    }

    public CustomizedImageView getImageView() {
        return imageView;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Deselects, removes the previous media view (stopping its player first for a video), reads
     * the new file's size and rotation, and then builds the new view; this view must already carry
     * LayoutParams with pixel width and height, since the loaders read them.
     */
    public void loadMedia(String filePath) {
        // 미디어를 불러오기 전 선택을 해제한다.
        selectLayout(false);

        // 이전에 불러온 미디어를 해제한다.
        if (this.filePath != null) {
            // The check runs on the old path before it is replaced, so the view matching the old
            // media type is the one removed.
            if (VideoPlayerResource.isVideoFile(this.filePath)) {
                releaseVideo();
                this.removeView(textureView);
            } else {
                this.removeView(imageView);
            }
        }

        this.filePath = filePath;
        // Has to run before loadVideo or loadPhoto, which size the media from fileWidth and
        // fileHeight.
        getMediaInfo(filePath);

        // Assigns isVideo and branches on it in one step; selectLayout and adjustMargin later use
        // isVideo to choose textureView or imageView.
        if ((isVideo = VideoPlayerResource.isVideoFile(this.filePath))) {
            loadVideo();
        } else {
            loadPhoto();
        }

        // Built after the media view so the handles stack above it; the placeholder and add button
        // are then hidden but kept.
        addSelectedBackground();
        background.setVisibility(INVISIBLE);
        add.setVisibility(INVISIBLE);
    }

    /**
     * True once any media path has been set by loadMedia.
     */
    public boolean isFileLoaded() {
        if(this.filePath != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zero or negative offsets of half the overflow of the media past this view on each axis; set
     * by loadPhoto, loadVideo, adjustImage and adjustVideo, and read back as handle margins.
     */
    private int hPadding = 0;
    private int vPadding = 0;

    /**
     * Adds a CustomizedImageView sized to fill this layout while keeping the photo's ratio,
     * centers it through negative padding, and loads the file into it with Glide.
     */
    private void loadPhoto() {
        int layoutWidth = this.getLayoutParams().width;
        int layoutHeight = this.getLayoutParams().height;

        // For a 400x300 layout and a 1920x1080 photo the fit is 533x300: the height matches the
        // layout and the width overflows.
        int textureWidth = getTextureWidth(layoutWidth, layoutHeight, fileWidth, fileHeight);
        int textureHeight = getTextureHeight(layoutWidth, layoutHeight, fileWidth, fileHeight);

        imageView = new CustomizedImageView(getContext());
        // Touch starts off on the media view and is turned on only while this layout is selected.
        imageView.init(activity, fragment, -1, this);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.touchEnabled = false;

        LayoutParams imageParams = new LayoutParams(textureWidth, textureHeight);

        // With the 533-wide texture in a 400-wide layout, hPadding is (400 - 533) / 2 = -66 after
        // integer truncation, so the image extends about 66 px past each side.
        if(layoutWidth < textureWidth) {
            hPadding = (layoutWidth - textureWidth) / 2;
        } else {
            hPadding = 0;
        }

        if(layoutHeight < textureHeight) {
            vPadding = (layoutHeight - textureHeight) / 2;
        } else {
            vPadding = 0;
        }

        // Negative padding enlarges the area children are laid out in, so the oversized media is
        // centered rather than starting at the left or top edge.
        this.setPadding(hPadding, vPadding, hPadding, vPadding);

        imageView.setSize(textureWidth, textureHeight, layoutWidth, layoutHeight);
        imageView.setLayoutParams(imageParams);

        this.addView(imageView);

        // Glide decodes and scales the file into the view; the FIT_XY scale type set above
        // stretches it to the ratio-matched bounds.
        Glide.with(getContext())
                .load(this.filePath)
                .into(imageView);
    }

    /**
     * Same fit and centering as loadPhoto, but with a CustomizedTextureView for playback and a
     * Glide-filled thumbnail kept hidden above it; playback begins only when the texture's surface
     * becomes available.
     */
    private void loadVideo() {
        int layoutWidth = this.getLayoutParams().width;
        int layoutHeight = this.getLayoutParams().height;

        int textureWidth = getTextureWidth(layoutWidth, layoutHeight, fileWidth, fileHeight);
        int textureHeight = getTextureHeight(layoutWidth, layoutHeight, fileWidth, fileHeight);

        textureView = new CustomizedTextureView(getContext());
        textureView.init(activity, fragment, -1, this);
        textureView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textureView.touchEnabled = false;

        LayoutParams textureParams = new LayoutParams(textureWidth, textureHeight);

        if(layoutWidth < textureWidth) {
            hPadding = (layoutWidth - textureWidth) / 2;
        } else {
            hPadding = 0;
        }

        if(layoutHeight < textureHeight) {
            vPadding = (layoutHeight - textureHeight) / 2;
        } else {
            vPadding = 0;
        }

        this.setPadding(hPadding, vPadding, hPadding, vPadding);

        textureView.setSize(textureWidth, textureHeight, layoutWidth, layoutHeight);
        textureView.setLayoutParams(textureParams);

        // Added before the thumbnail view, so when the thumbnail is shown it covers the video.
        this.addView(textureView);

        // Fills this layout with an image from the same file path, shown only through
        // showThumbnail.
        thumbnailView = new ImageView(getContext());
        thumbnailView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(thumbnailView);

        Glide.with(getContext())
                .load(this.filePath)
                .into(thumbnailView);

        thumbnailView.setVisibility(INVISIBLE);

        // Registers the surface listener last, after the texture view is in place, so that when
        // its surface appears playVideo finds filePath and the surface set.
        setTexture();
    }

    /**
     * Called after this view's width or height changes: refits the photo for the new size, then
     * moves every handle and the border by the new padding. It needs a photo to have been loaded,
     * since imageView and the handle params are created by loadPhoto and addSelectedBackground.
     */
    public void adjustImage() {
        int layoutWidth = this.getLayoutParams().width;
        int layoutHeight = this.getLayoutParams().height;

        int textureWidth = getTextureWidth(layoutWidth, layoutHeight, fileWidth, fileHeight);
        int textureHeight = getTextureHeight(layoutWidth, layoutHeight, fileWidth, fileHeight);

        LayoutParams imageParams = new LayoutParams(textureWidth, textureHeight);

        if(layoutWidth < textureWidth) {
            hPadding = (layoutWidth - textureWidth) / 2;
        } else {
            hPadding = 0;
        }

        if(layoutHeight < textureHeight) {
            vPadding = (layoutHeight - textureHeight) / 2;
        } else {
            vPadding = 0;
        }

        this. setPadding(hPadding, vPadding, hPadding, vPadding);

        imageView.setSize(textureWidth, textureHeight, layoutWidth, layoutHeight);
        imageView.setLayoutParams(imageParams);

        // Each handle margin mirrors the new padding so the bars and dots stay on the view's real
        // edges as the overflow grows or shrinks.
        leftParams.leftMargin = -hPadding;
        rightParams.rightMargin = -hPadding;
        topParams.topMargin = -vPadding;
        bottomParams.bottomMargin = -vPadding;

        leftDotParams.leftMargin = -hPadding;
        leftDotParams.topMargin = -vPadding;
        rightDotParams.rightMargin = -hPadding;
        rightDotParams.bottomMargin = -vPadding;
        bottomDotParams.rightMargin = -hPadding;
        bottomDotParams.topMargin = -vPadding;

        left.setLayoutParams(leftParams);
        right.setLayoutParams(rightParams);
        top.setLayoutParams(topParams);
        bottom.setLayoutParams(bottomParams);

        leftDot.setLayoutParams(leftDotParams);
        rightDot.setLayoutParams(rightDotParams);
        dragDot.setLayoutParams(bottomDotParams);

        adjustBorder();
    }

    /**
     * Video counterpart of adjustImage: refits the texture, moves the handles and border, and also
     * passes the current player to VideoPlayerResource.updateTextureViewSize with the resized
     * texture.
     */
    public void adjustVideo() {
        int layoutWidth = this.getLayoutParams().width;
        int layoutHeight = this.getLayoutParams().height;

        int textureWidth = getTextureWidth(layoutWidth, layoutHeight, fileWidth, fileHeight);
        int textureHeight = getTextureHeight(layoutWidth, layoutHeight, fileWidth, fileHeight);

        LayoutParams textureParams = new LayoutParams(textureWidth, textureHeight);

        if(layoutWidth < textureWidth) {
            hPadding = (layoutWidth - textureWidth) / 2;
        } else {
            hPadding = 0;
        }

        if(layoutHeight < textureHeight) {
            vPadding = (layoutHeight - textureHeight) / 2;
        } else {
            vPadding = 0;
        }

        this. setPadding(hPadding, vPadding, hPadding, vPadding);

        textureView.setSize(textureWidth, textureHeight, layoutWidth, layoutHeight);
        textureView.setLayoutParams(textureParams);

        leftParams.leftMargin = -hPadding;
        rightParams.rightMargin = -hPadding;
        topParams.topMargin = -vPadding;
        bottomParams.bottomMargin = -vPadding;

        leftDotParams.leftMargin = -hPadding;
        leftDotParams.topMargin = -vPadding;
        rightDotParams.rightMargin = -hPadding;
        rightDotParams.bottomMargin = -vPadding;
        bottomDotParams.rightMargin = -hPadding;
        bottomDotParams.topMargin = -vPadding;

        left.setLayoutParams(leftParams);
        right.setLayoutParams(rightParams);
        top.setLayoutParams(topParams);
        bottom.setLayoutParams(bottomParams);

        leftDot.setLayoutParams(leftDotParams);
        rightDot.setLayoutParams(rightDotParams);
        dragDot.setLayoutParams(bottomDotParams);

        VideoPlayerResource.updateTextureViewSize(player, textureView);

        adjustBorder();
    }

    /**
     * Resizes the border to this view's current width and height with margins that undo the
     * padding, so it keeps framing the view after a resize.
     */
    private void adjustBorder() {
        int layoutWidth = this.getLayoutParams().width;
        int layoutHeight = this.getLayoutParams().height;

        LayoutParams backgroundParams = new LayoutParams(
                layoutWidth,
                layoutHeight);
        backgroundParams.setMargins(-hPadding, -vPadding, -hPadding, -vPadding);
        selectedBackground.setLayoutParams(backgroundParams);
    }

    /**
     * thumbnailView is created only by loadVideo, so this and hideThumbnail apply only after a
     * video has been loaded.
     */
    public void showThumbnail() {
        thumbnailView.setVisibility(VISIBLE);
    }

    public void hideThumbnail() {
        thumbnailView.setVisibility(INVISIBLE);
    }

    /**
     * Ties the player's lifetime to the texture's surface: a new player is built each time a
     * surface becomes available, and the player and surface are both freed when it is destroyed.
     */
    private void setTexture() {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                // The Surface is stored in a field because playVideo reads it from there rather
                // than taking it as an argument.
                surface = new Surface(surfaceTexture);
                playVideo();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // The player is released before the surface it draws into.
                releaseVideo();
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Returning true tells TextureView that the SurfaceTexture may be released with
                // the view, since nothing draws into it after this.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    /**
     * Creates a player on filePath and surface, prepares it in the background, starts it when
     * ready and loops it back to the start on each completion; a new instance replaces the player
     * field on every call.
     */
    public void playVideo() {
        try {
            player = new MediaPlayer();
            player.setDataSource(filePath);
            player.setSurface(surface);
            // Preparation runs asynchronously, so playback starts only in the prepared listener
            // and not on return from this method.
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // releaseVideo sets player to null, so a preparation that finishes after a
                    // release does not start playback.
                    if (player == null) {
                        return;
                    }

                    VideoPlayerResource.updateTextureViewSize(mediaPlayer, textureView);

                    mediaPlayer.start();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    // Returning true keeps MediaPlayer from calling the completion listener after
                    // an error.
                    return true;
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Seeking to 0 and starting again makes the clip loop for as long as the
                    // player lives.
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                }
            });
        } catch (IOException e) {
            // On an IOException the stack trace is printed and the new player stays in the field
            // without having started.
            e.printStackTrace();
        }
    }

    /**
     * Both this and resumeVideo do nothing when no player exists; this one also does nothing when
     * playback is not running.
     */
    public void pauseVideo() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void resumeVideo() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    /**
     * Safe to call again after release: the player is reset, freed and nulled, so a second call
     * finds null and returns at once.
     */
    public void releaseVideo() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Only set by the five-argument constructor.
     */
    private int fragmentWidth = 0;
    private int fragmentHeight = 0;

    /**
     * Fills fileWidth, fileHeight, fileRotation and, for videos, fileDuration, with width and
     * height swapped for 90 or 270 degree rotation so they match the shown orientation.
     */
    private void getMediaInfo(String filePath) {
        if (VideoPlayerResource.isVideoFile(filePath)) {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            File file = new File(filePath);
            // The path is wrapped as a file Uri for the retriever rather than passed as a plain
            // string.
            metadataRetriever.setDataSource(getContext(), Uri.fromFile(file));

            // 길이를 구한다.
            fileDuration = Integer.parseInt(
                    metadataRetriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION));

            // 가로 세로를 구한다.
            fileWidth = Integer.parseInt(
                    metadataRetriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            fileHeight = Integer.parseInt(
                    metadataRetriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            // 회전을 체크한다.(없을 경우 0)
            try {
                // A missing rotation value is caught here and counts as 0, so the swap below is
                // skipped.
                fileRotation = Integer.parseInt(
                        metadataRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception e) {
                e.printStackTrace();
                fileRotation = 0;
            }

            // 회전 값을 체크하여 가로세로 길이를 조정한다.
            if (fileRotation == 90 || fileRotation == 270) {
                // A 1920x1080 clip with rotation 90 ends up as fileWidth 1080 and fileHeight 1920.
                int t = fileWidth;
                fileWidth = fileHeight;
                fileHeight = t;
            }

            // Release errors are only printed, so reading the metadata still counts as done.
            try {
                metadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image header into outWidth and outHeight without decoding the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            fileWidth = options.outWidth;
            fileHeight = options.outHeight;
            fileRotation = 0;

            try {
                File file = new File(filePath);
                ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                // Only the three plain rotation tags are mapped; any other orientation, including
                // mirrored ones, leaves fileRotation at 0. An unreadable EXIF block also leaves it
                // at 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        fileRotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        fileRotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        fileRotation = 270;
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 회전 값을 체크하여 가로세로 길이를 조정한다.
            if (fileRotation == 90 || fileRotation == 270) {
                int t = fileWidth;
                fileWidth = fileHeight;
                fileHeight = t;
            }
        }
    }

    /**
     * True only for clips longer than 30000 ms: a 45000 ms video needs trimming, while a 30000 ms
     * one does not, and photos never do since their duration stays 0.
     */
    public boolean trimRequired() {
        if (fileDuration > 30 * 1000) {
            return true;
        }

        return false;
    }

    /**
     * Flips the field first and then applies it, so two calls return the layout to its first
     * state.
     */
    public void switchSelectLayout() {
        isSelected = !isSelected;
        selectLayout(isSelected);
    }

    /**
     * Shows or hides the border and all handles together and turns touch on the media view on or
     * off to match, so only a selected layout's content takes touches.
     */
    public void selectLayout(boolean isSelected) {
        this.isSelected = isSelected;
        if (isSelected) {
            // The border and handles exist only after media has been loaded, so for an empty
            // layout only the flag changes.
            if (selectedBackground != null) {
                selectedBackground.setVisibility(VISIBLE);
                left.setVisibility(VISIBLE);
                right.setVisibility(VISIBLE);
                top.setVisibility(VISIBLE);
                bottom.setVisibility(VISIBLE);
                leftDot.setVisibility(VISIBLE);
                rightDot.setVisibility(VISIBLE);
                dragDot.setVisibility(VISIBLE);
            }

            if (isVideo) {
                if (textureView != null) {
                    textureView.touchEnabled = true;
                }
            } else {
                if (imageView != null) {
                    imageView.touchEnabled = true;
                }
            }
        } else {
            if (selectedBackground != null) {
                selectedBackground.setVisibility(INVISIBLE);
                left.setVisibility(INVISIBLE);
                right.setVisibility(INVISIBLE);
                top.setVisibility(INVISIBLE);
                bottom.setVisibility(INVISIBLE);
                leftDot.setVisibility(INVISIBLE);
                rightDot.setVisibility(INVISIBLE);
                dragDot.setVisibility(INVISIBLE);
            }

            if (isVideo) {
                if (textureView != null) {
                    textureView.touchEnabled = false;
                }
            } else {
                if (imageView != null) {
                    imageView.touchEnabled = false;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While another layout on the page is selected, an unselected one returns false so the
        // touch is not consumed here and goes to other views.
        if(!isSelected && ((CustomPageFragment)fragment).hasSelectedContent()) {
            return false;
        }

        // Tap 처리.
        gestureDetectorCompat.onTouchEvent(event);

        // 레이아웃 뷰 움직임 처리.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN: // 2개 손가락 이상 터치 되었을 때의 작업.
                oldDist = spacing(event);

                if (oldDist > 10f) {
                    mode = ZOOM; // 두 손가락 사이 거리가 충분할 때만 확대/축소 모드로 변경
                }
                break;
            case MotionEvent.ACTION_DOWN: // 첫번째 손가락 터치로 모든 동작 시작을 확인할 수 있다.
                // The params object is kept for the following moves, which change its margins in
                // place.
                params = (LayoutParams) this.getLayoutParams();

                downX = event.getRawX();
                downY = event.getRawY();
                // No move yet: the drop point is the press point, not the last move of an earlier
                // drag or zoom.
                x = downX;
                y = downY;

                // Offset from this view's left and top margins to the finger; with a leftMargin of
                // 100 and a press at raw x 250, dx is 150, so a move to 300 sets leftMargin to 150
                // and the finger keeps its place on the view.
                dx = event.getRawX() - params.leftMargin;
                dy = event.getRawY() - params.topMargin;

                mode = DRAG;

                Log.d(MOVE_TAG, "downX: " + downX + ", downY: " + downY);
                break;
            case MotionEvent.ACTION_POINTER_UP: // 추가 손가락이 떼어졌을 때 모드 해제
                // Lifting any extra finger ends the gesture, so a pinch does not turn back into a
                // drag with stale offsets.
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // 손가락으로 화면의 View가 스스로 움직이게 하는 처리
                if (mode == DRAG) {
                    x = event.getRawX();
                    y = event.getRawY();
                    // Raw screen coordinates are used so the offset stays correct even though the
                    // view itself moves under the finger.
                    params.leftMargin = (int) (x - dx);
                    params.topMargin = (int) (y - dy);

                    ((CustomPageEditorActivity)activity).showTextDeletingLayout(true);

                    // Each drag move opens or closes the trash target and dims this view to
                    // TRANSPARENT_ALPHA while the raw finger point is over the delete zone.
                    if(isInDeleteRange(x, y)) {
                        ((CustomPageEditorActivity)activity).openTrashcan();
                        this.setAlpha(TRANSPARENT_ALPHA);
                    } else {
                        ((CustomPageEditorActivity)activity).closeTrashcan();
                        this.setAlpha(1f);
                    }

                    Log.d(MOVE_TAG, "diffX: " + (x - downX) + ", diffY: " + (y - downY));

                    this.setLayoutParams(params);
                } else if (mode == ZOOM) {
                    // 두 손가락 사이 거리의 변화 비율로 확대/축소한다.
                    if (event.getPointerCount() == 2) {
                        x = event.getRawX();
                        y = event.getRawY();

                        float newDist = spacing(event);

                        if (newDist > 10f) {
                            // The scale is relative to the last distance: oldDist 200, newDist 220
                            // and a current scale of 1.0 give 1.1, and saving newDist as oldDist
                            // makes each step build on the last.
                            float scale = newDist / oldDist * this.getScaleX();
                            if(isInScaleRange(scale)) {
                                scalediff = scale;
                                this.setScaleX(scale);
                                this.setScaleY(scale);
                                Log.d(ZOOM_TAG, "scalediff: " + scale);
                                Log.d("magg_logging_tag", "scaling: " + params.leftMargin + ", " + params.topMargin);
                            }
                            // Distances of 10 px or less are skipped, so a near-zero oldDist never
                            // goes into the ratio.
                            oldDist = newDist;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // On release after a drag, the last position seen during a move decides whether the
                // layout is dropped into the delete zone. The player is released after the fragment
                // removes the layout.
                if(mode == DRAG && isInDeleteRange(x, y)) {
                    ((CustomPageFragment)fragment).removeContent(customizedRelativeLayout);
                    releaseVideo();
                }

                ((CustomPageEditorActivity)activity).showTextDeletingLayout(false);
                break;
        }

        // Every event reaching this point is consumed, which keeps later events of the gesture
        // coming to this view.
        return true;
    }

    private boolean isInScaleRange(float scale) {
        return true;
    }

    /**
     * Gives the latest pinch scale so callers can read the size change that is not stored in
     * LayoutParams.
     */
    public float getScalediff() {
        return scalediff;
    }

    /**
     * Tests a raw screen point against the activity's deleting point: x must be within range on
     * either side of it, and y must be at least deletingPointY - range, with no limit on y beyond
     * that.
     */
    private boolean isInDeleteRange(float x, float y) {
        int deletingPointX = ((CustomPageEditorActivity)activity).getDeletingPointX();
        int deletingPointY = ((CustomPageEditorActivity)activity).getDeletingPointY();
        int range = getContext().getResources().getDimensionPixelSize(R.dimen.page_editor_text_deleting_range);

        // With a point at (500, 1800) and a range of 100, x from 400 to 600 and y from 1700 upward
        // count as in range.
        if(x <= deletingPointX + range && x >= deletingPointX - range && y >= deletingPointY - range) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Straight-line distance between the first two pointers in view coordinates; it reads pointer
     * index 1, so it is only called once at least two fingers are down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 두개의 손가락의 회전 각도 구하기.
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Moves one edge of this view by interval px and then refits the media; left and top edges
     * shift the margin and shrink the size by the same amount so the opposite edge stays put.
     */
    public void adjustMargin(int direction, int interval) {
        params = (LayoutParams) this.getLayoutParams();

        switch (direction) {
            // With interval 20, leftMargin 100 becomes 120 and width 300 becomes 280, keeping the
            // right edge at 400.
            case CustomBarImageView.LEFT: // 왼쪽
                params.leftMargin += interval;
                params.width -= interval;
                break;
            case CustomBarImageView.RIGHT: // 오른쪽
                params.width += interval;
                break;
            case CustomBarImageView.TOP: // 위
                params.topMargin += interval;
                params.height -= interval;
                break;
            case CustomBarImageView.BOTTOM: // 아래
                params.height += interval;
                break;
        }

        // The refit reads this.getLayoutParams(), the same object params points to, so it already
        // sees the new width and height before setLayoutParams is called.
        if(isVideo) {
            adjustVideo();
        } else {
            adjustImage();
        }

        // Setting the params again requests a new layout pass with the changed margins and size.
        this.setLayoutParams(params);
        this.invalidate();
    }

    /**
     * Shifts this view by the given offsets without changing its size, so the media fit and
     * handles need no refit.
     */
    public void moveLayout(int xInterval, int yInterval) {
        params = (LayoutParams) this.getLayoutParams();

        params.leftMargin += xInterval;
        params.topMargin += yInterval;

        this.setLayoutParams(params);
    }

    /**
     * Corner-dot version of the edge resize: LEFT_TOP moves the top-left corner and keeps the
     * bottom-right corner fixed, while RIGHT_BOTTOM grows or shrinks from the top-left corner.
     */
    public void adjustMargin(int numberOfPoint, int xInterval, int yInterval) {
        params = (LayoutParams) this.getLayoutParams();

        switch (numberOfPoint) {
            // With offsets (10, -20), leftMargin rises by 10 and width falls by 10, while
            // topMargin falls by 20 and height grows by 20.
            case CustomDotImageView.LEFT_TOP: // 왼쪽 위
                params.leftMargin += xInterval;
                params.width -= xInterval;
                params.topMargin += yInterval;
                params.height -= yInterval;
                break;
            case CustomDotImageView.RIGHT_BOTTOM: // 오른쪽 아래
                params.width += xInterval;
                params.height += yInterval;
                break;
        }

        if(isVideo) {
            adjustVideo();
        } else {
            adjustImage();
        }

        this.setLayoutParams(params);
        this.invalidate();
    }

    private void adjustPadding() {
        int layoutWidth = this.getLayoutParams().width;
        int layoutHeight = this.getLayoutParams().height;

        int textureWidth = getTextureWidth(layoutWidth, layoutHeight, fileWidth, fileHeight);
        int textureHeight = getTextureHeight(layoutWidth, layoutHeight, fileWidth, fileHeight);

        if(layoutWidth < textureWidth) {
            hPadding = (layoutWidth - textureWidth) / 2;
        } else {
            hPadding = 0;
        }

        if(layoutHeight < textureHeight) {
            vPadding = (layoutHeight - textureHeight) / 2;
        } else {
            vPadding = 0;
        }

        this.setPadding(hPadding, vPadding, hPadding, vPadding);
    }

    /**
     * Turns the stored volume into a fraction of the progress_bar_max integer; for example, a max
     * of 20000 would turn the default 10000 into 0.5.
     */
    public float getVideoVolume() {
        float maxProgress = getResources().getInteger(R.integer.progress_bar_max);
        return videoVolume / maxProgress;
    }

    /**
     * Part of a cover fit with getTextureWidth: when the layout is wider in ratio than the file,
     * the width matches the layout and the height overflows, otherwise the height matches the
     * layout.
     */
    private int getTextureHeight(int layoutWidth, int layoutHeight, int fileWidth, int fileHeight) {
        float layoutRatio = (float)layoutWidth / layoutHeight;
        float fileRatio = (float)fileWidth / fileHeight;

        int textureWidth;
        int textureHeight;

        // For a 300x400 layout (ratio 0.75) and a 1080x1920 file (ratio 0.5625) this branch runs,
        // giving a height of 300 / 1080 * 1920 = 533 after truncation.
        if(layoutRatio > fileRatio) {
            textureWidth = layoutWidth;
            textureHeight = (int)((float)textureWidth / fileWidth * fileHeight);
        } else {
            textureHeight = layoutHeight;
        }

        return textureHeight;
    }

    /**
     * Returns the width that goes with getTextureHeight's result; both must be called with the
     * same four values to describe one fitted size.
     */
    private int getTextureWidth(int layoutWidth, int layoutHeight, int fileWidth, int fileHeight) {
        float layoutRatio = (float)layoutWidth / layoutHeight;
        float fileRatio = (float)fileWidth / fileHeight;

        int textureWidth;

        if(layoutRatio > fileRatio) {
            textureWidth = layoutWidth;
        } else {
            // For a 400x300 layout and a 1920x1080 file the width is 1920 * (300 / 1080), which
            // truncates to 533.
            textureWidth = (int)(fileWidth * ((float)layoutHeight / fileHeight));
        }

        return textureWidth;
    }

    /**
     * Gets every touch from gestureDetectorCompat, alongside the drag and zoom handling in
     * onTouchEvent.
     */
    private class TapsListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Log.d("magg_logging_tag", "Double Tap Detected");

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("magg_logging_tag", "Long Press Detected");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("magg_logging_tag", "Single Tap Detected");

            // A tap on an empty layout always goes to the media picker for this layout.
            if(!isFileLoaded()) {
                ((CustomPageFragment) fragment).goMediaSelectActivity(customizedRelativeLayout);
            } else {
                // On a loaded layout, the first tap makes it the only selected one, and a tap on
                // an already selected layout opens the picker to replace its media.
                if(isSelected) {
                    ((CustomPageFragment) fragment).goMediaSelectActivity(customizedRelativeLayout);
                } else {
                    ((CustomPageFragment) fragment).unselectAllContents();

                    selectLayout(true);
                }
            }

            return true;
        }
    }
}
