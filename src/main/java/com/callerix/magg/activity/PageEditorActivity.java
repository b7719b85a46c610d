/*
 * Hosts the page editor. It reads shared or passed media paths from the launching intent, measures
 * each clip or photo, and lets the user pick a layout, music, text and volumes before building the
 * page. Metadata lists for lengths, sizes, rotations, proportions and colors are filled in path
 * order. They go to PageEditingFragment for videos or PhotoPageEditingFragment for photos, and
 * selectLayout rebuilds that fragment whenever a layout is chosen. A Glide load chain gathers each
 * item's dominant color and frame, then a PyTorch model labels the frames, and the layout fragment
 * receives the tags and a category. The activity also owns the shared text-editing panel, the
 * color picker drawn from a screen snapshot, the sound controller seekbars, and a back-press order
 * that closes these overlays one at a time before asking to exit.
 */
package com.callerix.magg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.appevents.AppEventsLogger;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.callerix.magg.R;
import com.callerix.magg.adapter.CustomPagerAdapter;
import com.callerix.magg.adapter.PageEditorColorAdapter;
import com.callerix.magg.adapter.PageEditorVideoAdapter;
import com.callerix.magg.fragment.ActivityExitCheckingDialog;
import com.callerix.magg.fragment.PageEditingFragment;
import com.callerix.magg.fragment.PageEditorLayoutFragment;
import com.callerix.magg.fragment.PageEditorMusicFragment;
import com.callerix.magg.fragment.PageEditorTutorialDialog;
import com.callerix.magg.fragment.PhotoPageEditingFragment;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Font;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Music;
import com.callerix.magg.view.CustomizedTextLayout;
import com.callerix.magg.view.NonSwipeableViewPager;
import com.callerix.magg.view.OnStartDragListener;
import com.callerix.magg.view.SimpleItemTouchHelperCallback;
import com.callerix.magg.view.font.CustomizedEditText;
import com.callerix.magg.view.font.CustomizedTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.pytorch.IValue;
import org.pytorch.Module;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;

public class PageEditorActivity extends AppCompatActivity {

    private RelativeLayout pageEditorLayout;

    private SlidingUpPanelLayout pageEditorSliderLayout;
    private LinearLayout pageEditorSliderMainLayout;

    private RelativeLayout pageEditorUpperBar;
    private RelativeLayout pageEditorBackBtn;
    private TextView pageEditorUploadBtn;

    private RelativeLayout pageEditorPageSpaceParent;
    private RelativeLayout pageEditorPageSpaceLayout;
    private RelativeLayout pageEditorRecommendingLayout;

    private RelativeLayout pageEditorAIRecommendBubble;

    private ImageView pageEditorSoundBtn;
    private ImageView pageEditorAddTextBtn;
    private ImageView pageEditorAddDateBtn;

    private RecyclerView pageEditorVideoRecycler;

    private TextView pageEditorLayoutTabBtn;
    private TextView pageEditorMusicTabBtn;

    private RelativeLayout pageEditorColorPickerImageLayout;
    private ImageView pageEditorColorPickerImage;
    private RelativeLayout pageEditorColorPickerImagePreview;
    private CircleImageView pageEditorColorPickerColor;

    private RelativeLayout pageEditorTextEditingLayout;
    private View pageEditorEditTextBackground;
    private ImageView pageEditorColorPicker;
    private RecyclerView pageEditorColorRecycler;
    private RelativeLayout pageEditorDeleteTextLayout;
    private ImageView pageEditorDeleteTextImage;
    private ImageView pageEditorChangeFontBtn;
    private ImageView pageEditorChangeBgBtn;
    private ImageView pageEditorChangeAlignBtn;
    private SeekBar pageEditorTextSizeSeekBar;
    private CustomizedEditText pageEditorEditText;

    private LinearLayout pageEditorMusicControllerLayout;
    private LinearLayout pageEditorMusicController;
    private LinearLayout pageEditorVideoSoundController1;
    private LinearLayout pageEditorVideoSoundController2;
    private LinearLayout pageEditorVideoSoundController3;
    private ImageView pageEditorMusicBtn;
    private ImageView pageEditorVideoSoundBtn1;
    private ImageView pageEditorVideoSoundBtn2;
    private ImageView pageEditorVideoSoundBtn3;
    private SeekBar pageEditorMusicSeekbar;
    private SeekBar pageEditorVideoSoundSeekbar1;
    private SeekBar pageEditorVideoSoundSeekbar2;
    private SeekBar pageEditorVideoSoundSeekbar3;

    private RelativeLayout pageEditorLoadingLayout;

    private PageEditorMusicFragment pageEditorMusicFragment;
    private PageEditorLayoutFragment pageEditorLayoutFragment;

    private CustomPagerAdapter pageEditorAdapter;
    private PageEditorVideoAdapter pageEditorVideoAdapter;
    private PageEditorColorAdapter pageEditorColorAdapter;

    private ImageView pageColorExtractor;

    private Layout passedLayout;
    private Music passedMusic;

    /**
     * Page indexes of the bottom pager. setPager must add the layout and music fragments in this
     * same order.
     */
    public static final int LAYOUT_TAB = 0;
    public static final int MUSIC_TAB = 1;
    /**
     * Intent extra keys, read by getInfo only when the intent is not a share from another app.
     */
    public static final String VIDEO_PATHS_TAG = "magg video paths tag";
    public static final String IS_VIDEO_TAG = "magg is video tag";
    public static final String HAVE_TO_DELETE_TAG = "magg have to delete tag";
    public static final String PASSED_LAYOUT_TAG = "magg passed layout tag";
    public static final String PASSED_MUSIC_ID_TAG = "magg passed music id tag";

    /**
     * Absolute paths of the chosen media in page order. Each metadata list below is indexed the
     * same way, one entry per path.
     */
    private ArrayList<String> videoPaths = new ArrayList<>();

    /**
     * Chooses, throughout this class, between the video editing fragment and the photo slideshow
     * fragment. Photo mode counts as a single item and has no per-clip sound.
     */
    private boolean isVideo = true;

    /**
     * Only the launching intent's own extra can set this. All three share branches in getInfo
     * leave it false.
     */
    private boolean haveToDelete = false;

    private boolean hasPassedLayout = false;
    /**
     * -1 means no music id was passed; hasPassedMusic tests for exactly this value.
     */
    private int passedMusicId = -1;

    /**
     * Clip durations in milliseconds, filled only in video mode; photo mode leaves this list
     * empty.
     */
    private ArrayList<Integer> videoLengths = new ArrayList<>();
    private ArrayList<Integer> videoWidths = new ArrayList<>();
    private ArrayList<Integer> videoHeights = new ArrayList<>();
    private ArrayList<Integer> videoRotations = new ArrayList<>();
    private ArrayList<Integer> videoProportions = new ArrayList<>(); // 0: widthScreen, 1: squareScreen, 2: tallScreen
    /**
     * Dominant color per item, appended by the Glide chain in getDominantColor in path order.
     */
    private ArrayList<Integer> videoColors = new ArrayList<>();

    /**
     * Joined with passedMusicId to form the request path in getPassedMusic.
     */
    public static final String MUSIC_URL = "api/music/";

    /**
     * Caption pools keyed by the length buckets len_15 to len_300. addText fills them and
     * getRandomText draws from them.
     */
    private ArrayList<String> text15 = new ArrayList<>();
    private ArrayList<String> text30 = new ArrayList<>();
    private ArrayList<String> text50 = new ArrayList<>();
    private ArrayList<String> text100 = new ArrayList<>();
    private ArrayList<String> text150 = new ArrayList<>();
    private ArrayList<String> text300 = new ArrayList<>();

    /**
     * selectedLayout stays null until selectLayout first runs. selectedMusic is cleared on every
     * layout change by resetSoundController.
     */
    private Layout selectedLayout = null;
    private Music selectedMusic = null;
    /**
     * At most one of these is used, the one that matches isVideo. Both stay null until a layout is
     * selected, which is why callers check for null.
     */
    private PageEditingFragment pageVideoFragment = null;
    private PhotoPageEditingFragment photoPageEditingFragment = null;

    private NonSwipeableViewPager pageEditorPager;

    /**
     * Number of clips (up to 3 from a share), or 1 in photo mode. It decides how many per-clip
     * sound controllers stay visible and how many tracks the panel slide ducks.
     */
    private int videoCount;

    private ItemTouchHelper pageItemTouchHelper;

    /**
     * Until this is set, calculateTextDeletingPoint runs again on each global layout pass. The two
     * coordinates are screen positions read through the getters.
     */
    private boolean gotDeletingPoint = false;
    private int deletingPointX = 0;
    private int deletingPointY = 0;

    private boolean isInDeletingRange = false;
    private boolean isTrashcanOpened = false;

    /**
     * Proportion codes stored in videoProportions and handed to the layout fragment with the
     * colors.
     */
    public static final int HORIZONTAL_TYPE = 0;
    public static final int SQUARE_TYPE = 1;
    public static final int VERTICAL_TYPE = 2;

    /**
     * Text size range in sp. The size seekbar runs from 0 to MAX minus MIN and adds MIN back, so
     * progress 0 is 8 sp and progress 52 is 60 sp.
     */
    public static final int MIN_TEXT_SIZE = 8;
    public static final int MAX_TEXT_SIZE = 60;

    /**
     * Components of the last color sampled by the picker. They are applied to the text when the
     * finger lifts.
     */
    int red = 0;
    int green = 0;
    int blue = 0;

    /**
     * Snapshot of the editor that the color picker samples. It is replaced each time the picker
     * opens and recycled in onDestroy.
     */
    private Bitmap bitmap;

    /**
     * Measured size of the root layout. The snapshot is scaled to this size, and the picker
     * preview is clamped inside it.
     */
    private int bitmapImageWidth;
    private int bitmapImageHeight;

    /**
     * Size of the 3:4 page area, computed in the global layout listener and passed to the page
     * fragments.
     */
    private int fragmentWidth;
    private int fragmentHeight;

    /**
     * Text view that the editing panel currently mirrors. It is null while no text is being
     * edited, so color and size changes then touch only the edit text.
     */
    private CustomizedTextView editingTextView = null;

    /**
     * 0 means not yet measured. The global layout listener sets it once.
     */
    private int editTextDefaultWidth = 0;
    /**
     * Kept so that editText can detach the previous watcher before attaching one for a new text
     * view.
     */
    private TextWatcher pageEditorTextWatcher = null;

    /**
     * Last levels the user chose. A mute button restores them on its second tap, and seekbar
     * changes made in code never overwrite them.
     */
    public int musicVolume = 0;
    public int videoVolume1 = 10000;
    public int videoVolume2 = 10000;
    public int videoVolume3 = 10000;

    /**
     * Content language override that admins cycle on the upper bar: 0 follows the phone, 1 means
     * Korean and 2 means global. getLang reads it.
     */
    public int mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_editor);
        hideActionBar();
        // getInfo must run first, because getVideoInfos and the set* calls below all read
        // videoPaths, isVideo and videoCount. Without paths it has closed the activity.
        getInfo();
        if (isFinishing())
            return;
        // Metadata must exist before setLayout and setPager run, because those size the sound
        // controllers and start the color and label chain from these lists. Integer.parseInt
        // throws NumberFormatException, a subclass of IllegalArgumentException, so a missing
        // duration, width or height also lands in this catch.
        try {
            getVideoInfos();
        } catch (IllegalArgumentException e) {
            PhoneController.makeToast(this, getString(R.string.error_toast_message), Toast.LENGTH_LONG).show();
            finish();
        }

        pageEditorLayout = findViewById(R.id.pageEditorLayout);
        pageEditorSliderLayout = findViewById(R.id.pageEditorSliderLayout);
        pageEditorSliderMainLayout = findViewById(R.id.pageEditorSliderMainLayout);
        pageEditorUpperBar = findViewById(R.id.pageEditorUpperBar);
        pageEditorBackBtn = findViewById(R.id.pageEditorBackBtn);
        pageEditorUploadBtn = findViewById(R.id.pageEditorUploadBtn);
        pageEditorPageSpaceParent = findViewById(R.id.pageEditorPageSpaceParent);
        pageEditorPageSpaceLayout = findViewById(R.id.pageEditorPageSpaceLayout);
        pageEditorRecommendingLayout = findViewById(R.id.pageEditorRecommendingLayout);

        pageEditorSoundBtn = findViewById(R.id.pageEditorSoundBtn);
        pageEditorAddTextBtn = findViewById(R.id.pageEditorAddTextBtn);
        pageEditorAddDateBtn = findViewById(R.id.pageEditorAddDateBtn);

        pageEditorVideoRecycler = findViewById(R.id.pageEditorVideoRecycler);
        pageEditorLayoutTabBtn = findViewById(R.id.pageEditorLayoutTabBtn);
        pageEditorMusicTabBtn = findViewById(R.id.pageEditorMusicTabBtn);

        pageEditorColorPickerImageLayout = findViewById(R.id.pageEditorColorPickerImageLayout);
        pageEditorColorPickerImage = findViewById(R.id.pageEditorColorPickerImage);
        pageEditorColorPickerImagePreview = findViewById(R.id.pageEditorColorPickerImagePreview);
        pageEditorColorPickerColor = findViewById(R.id.pageEditorColorPickerColor);
        pageEditorTextEditingLayout = findViewById(R.id.pageEditorTextEditingLayout);

        pageEditorEditTextBackground = findViewById(R.id.pageEditorEditTextBackground);
        pageEditorColorPicker = findViewById(R.id.pageEditorColorPicker);
        pageEditorColorRecycler = findViewById(R.id.pageEditorColorRecycler);
        pageEditorDeleteTextLayout = findViewById(R.id.pageEditorDeleteTextLayout);
        pageEditorDeleteTextImage = findViewById(R.id.pageEditorDeleteTextImage);
        pageEditorChangeFontBtn = findViewById(R.id.pageEditorChangeFontBtn);
        pageEditorChangeBgBtn = findViewById(R.id.pageEditorChangeBgBtn);
        pageEditorChangeAlignBtn = findViewById(R.id.pageEditorChangeAlignBtn);
        pageEditorTextSizeSeekBar = findViewById(R.id.pageEditorTextSizeSeekBar);
        pageEditorEditText = findViewById(R.id.pageEditorEditText);

        pageEditorMusicControllerLayout = findViewById(R.id.pageEditorMusicControllerLayout);
        pageEditorMusicController = findViewById(R.id.pageEditorMusicController);
        pageEditorVideoSoundController1 = findViewById(R.id.pageEditorVideoSoundController1);
        pageEditorVideoSoundController2 = findViewById(R.id.pageEditorVideoSoundController2);
        pageEditorVideoSoundController3 = findViewById(R.id.pageEditorVideoSoundController3);

        pageEditorMusicBtn = findViewById(R.id.pageEditorMusicBtn);
        pageEditorVideoSoundBtn1 = findViewById(R.id.pageEditorVideoSoundBtn1);
        pageEditorVideoSoundBtn2 = findViewById(R.id.pageEditorVideoSoundBtn2);
        pageEditorVideoSoundBtn3 = findViewById(R.id.pageEditorVideoSoundBtn3);
        pageEditorMusicSeekbar = findViewById(R.id.pageEditorMusicSeekbar);
        pageEditorVideoSoundSeekbar1 = findViewById(R.id.pageEditorVideoSoundSeekbar1);
        pageEditorVideoSoundSeekbar2 = findViewById(R.id.pageEditorVideoSoundSeekbar2);
        pageEditorVideoSoundSeekbar3 = findViewById(R.id.pageEditorVideoSoundSeekbar3);
        pageEditorLoadingLayout = findViewById(R.id.pageEditorLoadingLayout);
        pageEditorAIRecommendBubble = findViewById(R.id.pageEditorAIRecommendBubble);
        pageEditorPager = findViewById(R.id.pageEditorPager);
        pageColorExtractor = findViewById(R.id.pageColorExtractor);

        // When the caller passed a layout, the recommendation view is hidden from the start.
        if (hasPassedLayout)
            pageEditorRecommendingLayout.setVisibility(View.INVISIBLE);

        setLayout();
        setPager();
        setRecycler();
        setButtons();
    }


    /**
     * Fills videoPaths, isVideo and haveToDelete from one of four intent shapes: one shared video,
     * several shared videos (capped at 3), several shared images (capped at 5), or the app's own
     * extras. It then derives videoCount, closing the activity when video mode has no path list.
     * Finally it shows the tutorial once per mode.
     */
    private void getInfo() {

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Single share. A null stream leaves videoPaths empty, so videoCount becomes 0.
        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("video/")) {
            Uri selectedVideo = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (selectedVideo != null) {
                String filePath = StringConverter.getAbsolutePathFromUri(getApplicationContext(), selectedVideo);
                videoPaths.add(filePath);

                haveToDelete = false;
                isVideo = true;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null && type.startsWith("video/")) {
            ArrayList<Uri> videoArrayList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (videoArrayList != null) {

                // Extra items are dropped with a toast. For example, five shared videos keep the
                // first three in share order.
                int count = videoArrayList.size();
                if (count > 3) {
                    PhoneController.makeToast(this, getString(R.string.library_select_up_to_3), Toast.LENGTH_LONG).show();
                    count = 3;
                }

                for (int i = 0; i < count; i++) {
                    Uri currentVideo = videoArrayList.get(i);
                    String filePath = StringConverter.getAbsolutePathFromUri(getApplicationContext(), currentVideo);
                    videoPaths.add(filePath);
                }

                haveToDelete = false;
                isVideo = true;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null && type.startsWith("image/")) {
            ArrayList<Uri> imageArrayList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageArrayList != null) {

                // Photos allow up to five; a sixth or later image is ignored after the toast.
                int count = imageArrayList.size();
                if (count > 5) {
                    PhoneController.makeToast(this, getString(R.string.library_select_up_to_5), Toast.LENGTH_LONG).show();
                    count = 5;
                }
                for (int i = 0; i < count; i++) {
                    Uri currentImage = imageArrayList.get(i);
                    String filePath = StringConverter.getAbsolutePathFromUri(getApplicationContext(), currentImage);
                    videoPaths.add(filePath);
                }

                haveToDelete = false;
                isVideo = false;

            }
        } else {
            // Own extras. This replaces the list object, so it is null when the extra is missing,
            // and the video-mode check below then closes the activity.
            videoPaths = getIntent().getStringArrayListExtra(VIDEO_PATHS_TAG);
            isVideo = getIntent().getBooleanExtra(IS_VIDEO_TAG, true);
            haveToDelete = getIntent().getBooleanExtra(HAVE_TO_DELETE_TAG, false);
            passedLayout = (Layout) getIntent().getSerializableExtra(PASSED_LAYOUT_TAG);
            passedMusicId = getIntent().getIntExtra(PASSED_MUSIC_ID_TAG, -1);
            if (passedLayout != null)
                hasPassedLayout = true;
        }

        // In photo mode videoCount is 1 however many images arrived, so only the first sound
        // controller stays visible.
        if (isVideo) {
            if (videoPaths == null) {
                PhoneController.makeToast(this, getString(R.string.error_toast_message), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            else {
                videoCount = videoPaths.size();
            }
        } else {
            videoCount = 1;
        }

        // showTutorialDialog saves the shown flag itself, so each mode's tutorial appears only
        // until it has been shown once.
        if (isVideo) {
            if (!InfoSaver.getInstance(getApplicationContext()).getHaveShownPageEditorVideoTutorial())
                showTutorialDialog();
        } else {
            if (!InfoSaver.getInstance(getApplicationContext()).getHaveShownPageEditorImageTutorial())
                showTutorialDialog();
        }
    }

    public boolean hasPassedLayout() {
        return hasPassedLayout;
    }

    public Layout getPassedLayout() {
        return passedLayout;
    }

    public boolean hasPassedMusic() {
        return passedMusicId != -1;
    }

    public Layout getSelectedLayout() {
        return selectedLayout;
    }

    /**
     * Fetches the passed music id through the shared Volley queue. It plays the music when the
     * JSON has status true and a non-null data object. A missing or null status counts as false,
     * JSON errors are only logged, and network errors are ignored, so the page then just has no
     * music.
     */
    public void getPassedMusic() {
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(
                new HeaderStringRequest(
                        getApplicationContext(),
                        Request.Method.GET,
                        "http://server.example/" + MUSIC_URL + passedMusicId,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    boolean status = false;

                                    if (jsonObject.has("status") && !jsonObject.isNull("status"))
                                        status = jsonObject.getBoolean("status");

                                    if (status) {

                                        if (jsonObject.has("data") && !jsonObject.isNull("data")) {

                                            JSONObject music = jsonObject.getJSONObject("data");
                                            selectedMusic = JsonParser.getMusic(music);
                                            playMusic(selectedMusic); // play music
                                        }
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
     * Shows the tutorial at full screen width on a transparent background. It marks the tutorial
     * as seen right away, so it will not show again even if dismissed at once.
     */
    private void showTutorialDialog() {
        PageEditorTutorialDialog dialog = new PageEditorTutorialDialog(this, isVideo);
        dialog.show();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setAttributes(params);

        if (isVideo)
            InfoSaver.getInstance(getApplicationContext()).saveHaveShownPageEditorVideoTutorial();
        else
            InfoSaver.getInstance(getApplicationContext()).saveHaveShownPageEditorImageTutorial();
    }

    /**
     * Returns true when any clip is longer than 30000 ms; duration metadata is in milliseconds.
     * For example, lengths 12000 and 31500 return true. In photo mode it always returns false.
     */
    private boolean hasLongerThanMaximum() {
        final int MAXIMUM_LENGTH = 30000;

        if (isVideo) {
            if (videoLengths.size() > 0) {
                for (int i = 0; i < videoLengths.size(); i++) {
                    if (videoLengths.get(i) > MAXIMUM_LENGTH)
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads each path's duration, size and rotation and appends them to the metadata lists in path
     * order, adding one proportion code per item. Videos go through MediaMetadataRetriever; photos
     * decode bounds only and read their EXIF orientation.
     */
    private void getVideoInfos() throws IllegalArgumentException {

        videoLengths.clear();
        videoWidths.clear();
        videoHeights.clear();
        videoRotations.clear();

        if (isVideo) {
            for (int i = 0; i < videoPaths.size(); i++) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                File file = new File(videoPaths.get(i));

                retriever.setDataSource(getApplicationContext(), Uri.fromFile(file));
                int videoLength = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int rotation = 0;

                // Rotation metadata may be missing
                try {
                    rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                videoLengths.add(videoLength);
                videoWidths.add(width);
                videoHeights.add(height);
                videoRotations.add(rotation);

                // The proportion follows the displayed orientation, because a 90 or 270 degree
                // rotation swaps width and height. For example, 1920x1080 with rotation 90 is
                // VERTICAL_TYPE and with rotation 0 is HORIZONTAL_TYPE. Equal sides give
                // SQUARE_TYPE whatever the rotation.
                if (width == height) {
                    videoProportions.add(SQUARE_TYPE);
                }
                else {
                    if (rotation == 90 || rotation == 270) {
                        if (width > height)
                            videoProportions.add(VERTICAL_TYPE);
                        else
                            videoProportions.add(HORIZONTAL_TYPE);
                    } else {
                        if (width > height)
                            videoProportions.add(HORIZONTAL_TYPE);
                        else
                            videoProportions.add(VERTICAL_TYPE);
                    }
                }

                // The retriever is released per file. A failure here is only logged, so the next
                // path is still read.
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A long clip only gets a warning; the editor stays open.
            if (hasLongerThanMaximum()) {
                PhoneController.makeToast(this, getString(R.string.up_to_30_seconds_only), Toast.LENGTH_SHORT).show();
            }

        } else {
            for(int i = 0; i < videoPaths.size(); i++) {

                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Fills only outWidth and outHeight, without allocating pixel memory for the
                // photo.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(videoPaths.get(i), bmOptions);

                int width = bmOptions.outWidth;
                int height = bmOptions.outHeight;

                int rotation = 0;
                try {
                    File imgFile = new  File(videoPaths.get(i));
                    ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
                    // Only the three pure rotations are mapped. Normal, flipped and transposed
                    // orientations keep rotation 0.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    {
                        rotation = 90;
                    }
                    else if(orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    {
                        rotation = 180;
                    }
                    else if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    {
                        rotation = 270;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Photos add no length, which is why hasLongerThanMaximum skips photo mode.
                videoWidths.add(width);
                videoHeights.add(height);
                videoRotations.add(rotation);

                if (width == height) {
                    videoProportions.add(SQUARE_TYPE);
                }
                else {
                    if (rotation == 90 || rotation == 270) {
                        if (width > height)
                            videoProportions.add(VERTICAL_TYPE);
                        else
                            videoProportions.add(HORIZONTAL_TYPE);
                    } else {
                        if (width > height)
                            videoProportions.add(HORIZONTAL_TYPE);
                        else
                            videoProportions.add(VERTICAL_TYPE);
                    }
                }
            }
        }
    }

    /**
     * Starts the one-at-a-time chain that collects colors and frames. When every item is loaded,
     * the layout fragment gets the tags and labeling begins.
     */
    private void getDominantColors() {
        getDominantColor(0);
    }

    /**
     * Loads item cnt as a bitmap through Glide and requests the next item only from
     * onResourceReady, so videoColors and bitmaps end up in path order. Once cnt reaches the list
     * size, the proportions and colors go to the layout fragment and getImageLabels runs on the
     * collected frames.
     */
    private void getDominantColor(int cnt) {
        if (cnt < videoPaths.size()) {
            Glide.with(getApplicationContext()).asBitmap().load(videoPaths.get(cnt)).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    videoColors.add(VideoPlayerResource.getDominantColorFromBitmap(getApplicationContext(), resource));
                    bitmaps.add(resource);
                    getDominantColor(cnt + 1);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        } else {
            pageEditorLayoutFragment.getTagInfo(videoProportions, videoColors);
            getImageLabels();
        }
    }

    /**
     * Clears labels left from an earlier run, then labels frames starting at index 0.
     */
    private void getImageLabels() {
        labels.clear();
        getImageLabel(0);
    }

    /**
     * Labels frame i with the model copied from assets, then moves on to i + 1. A null frame or an
     * IOException skips the item without adding a label. The frame is shrunk to 224x224 and
     * normalized with mean and std before forward runs. After the last item, the first label
     * chooses the layout category.
     */
    private void getImageLabel(int i) {
        if (i < videoPaths.size()) {
            Bitmap bitmap = bitmaps.get(i);
            if (bitmap == null) {
                getImageLabel(i + 1);
            } else {
                try {
                    module = Module.load(assetFilePath(this, "opim_class.pt"));
                    float[] scores = null;
                    Tensor inputTensor = TensorImageUtils.bitmapToFloat32Tensor(VideoPlayerResource.resizeBitmap(bitmap, 224, 224),
                            mean, std);

                    Tensor outputTensor = module.forward(IValue.from(inputTensor)).toTensor();
                    scores = outputTensor.getDataAsFloatArray();
                    Log.d("magg_logging_tag", "Scores: " + scores.toString());

                    // Argmax over the scores. For example, with scores 0.1, 2.3 and -0.5 the index
                    // is 1, so className is dog.
                    float maxScore = -Float.MAX_VALUE;
                    int maxScoreIdx = -1;
                    for (int j = 0; j < scores.length; j++) {
                        if (scores[j] > maxScore) {
                            maxScore = scores[j];
                            maxScoreIdx = j;
                        }
                    }

                    String className = new String[]{"cat", "dog", "drink", "human", "main", "nature", "selfie", "teatime", "null"}[maxScoreIdx];
                    Log.d("magg_logging_tag", "CLASS: " + className);

                    labels.add(className);
                } catch (IOException e) {
                    e.printStackTrace();
                    getImageLabel(i + 1);
                    return;
                }

                // The model is loaded and destroyed once per frame, so no native module stays open
                // between calls.
                if (module != null)
                    module.destroy();

                module = null;
                getImageLabel(i + 1);
            }
        } else {
            // The frames stay Glide's (a later load of the same media gets them from its cache),
            // so they are only let go here.
            bitmaps.clear();
            // No label when the model could not be loaded for any frame.
            if (!labels.isEmpty())
                pageEditorLayoutFragment.updateCategory(labels.get(0));
        }
    }

    /**
     * Model in use while a frame is being labeled; it is null between frames.
     */
    private Module module = null;
    /**
     * bitmaps holds frames from the color chain, indexed like videoPaths. labels holds one class
     * name per frame the model could read, in frame order.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private ArrayList<String> labels = new ArrayList<>();
    /**
     * Per-channel RGB mean and standard deviation. TensorImageUtils subtracts the mean and divides
     * by the deviation after scaling pixels to the 0..1 range.
     */
    private float []mean={0.485f,0.456f,0.406f};
    private float[] std={0.229f, 0.224f, 0.225f};

    /**
     * Returns a file system path for an asset, because Module.load reads from a path and assets
     * live inside the package. The asset is copied into the files directory on first use, and a
     * non-empty copy is reused after that. An empty file, such as one left by an interrupted copy,
     * is written over. An IOException from opening or copying reaches the caller.
     */
    public static String assetFilePath(Context context, String assetName) throws IOException {
        File file = new File(context.getFilesDir(),assetName);
        if (file.exists() && file.length() > 0)
        {
            return file.getAbsolutePath();
        }

        try (InputStream is = context.getAssets().open(assetName))
        {
            try(OutputStream os = new FileOutputStream(file))
            {
                // Copies in 4 KiB blocks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[4*1024];
                int read;
                while ((read = is.read(buffer)) != -1)
                {
                    os.write(buffer, 0, read);
                }
                os.flush();
            }
            return file.getAbsolutePath();
        }
    }

    /**
     * Adds a caption to the pool for its length bucket. An unknown category is silently ignored.
     */
    public void addText(String category, String text) {
        switch (category) {
            case "len_15":
                text15.add(text);
                break;
            case "len_30":
                text30.add(text);
                break;
            case "len_50":
                text50.add(text);
                break;
            case "len_100":
                text100.add(text);
                break;
            case "len_150":
                text150.add(text);
                break;
            case "len_300":
                text300.add(text);
                break;
        }
    }

    public void clearRandomText() {
        text15.clear();
        text30.clear();
        text50.clear();
        text100.clear();
        text150.clear();
        text300.clear();
    }

    /**
     * True only when all six pools hold at least one caption.
     */
    public boolean hasRandomText() {
        return text15.size() > 0 && text30.size() > 0 && text50.size() > 0 && text100.size() > 0
                && text150.size() > 0 && text300.size() > 0;
    }

    /**
     * Returns a random caption from the pool for key. An empty pool gives a fixed MaGg line for
     * that bucket, and an unknown key returns MaGg.
     */
    public String getRandomText(String key) {
        Log.d("magg_logging_tag", "88888");

        switch (key) {
            case "len_15":
                if (text15.size() == 0)
                    return "MaGg";
                else
                    return text15.get(new Random().nextInt(text15.size()));
            case "len_30":
                if (text30.size() == 0)
                    return "Made from MaGg";
                else
                    return text30.get(new Random().nextInt(text30.size()));
            case "len_50":
                if (text50.size() == 0)
                    return "Recording my moments with MaGg";
                else
                    return text50.get(new Random().nextInt(text50.size()));
            case "len_100":
                if (text100.size() == 0)
                    return "Publishing my video Magazine with MaGg";
                else
                    return text100.get(new Random().nextInt(text100.size()));
            case "len_150":
                if (text150.size() == 0)
                    return "Publishing my video Magazine with MaGg";
                else
                    return text150.get(new Random().nextInt(text150.size()));
            case "len_300":
                if (text300.size() == 0)
                    return "Publishing my video Magazine with MaGg";
                else
                    return text300.get(new Random().nextInt(text300.size()));
        }

        return "MaGg";
    }


    /**
     * Sets up the horizontal color list and the draggable media list. The adapter starts a drag
     * through the listener, and the ItemTouchHelper callback built on the same adapter then
     * handles the move.
     */
    private void setRecycler() {
        pageEditorColorAdapter = new PageEditorColorAdapter(this);
        pageEditorColorRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        pageEditorColorRecycler.setAdapter(pageEditorColorAdapter);

        pageEditorVideoAdapter = new PageEditorVideoAdapter(this, videoPaths);

        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(pageEditorVideoAdapter);
        pageItemTouchHelper = new ItemTouchHelper(callback);
        pageItemTouchHelper.attachToRecyclerView(pageEditorVideoRecycler);

        pageEditorVideoAdapter.setOnStartDragListener(new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                pageItemTouchHelper.startDrag(viewHolder);
            }
        });

        pageEditorVideoRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        pageEditorVideoRecycler.setAdapter(pageEditorVideoAdapter);
    }

    /**
     * Scales the current fragment's fractional progress for item position to the progress bar's
     * integer range. For example, 0.25 with a max of M gives M/4, truncated. It returns 0 while no
     * page fragment exists.
     */
    public int getVideoProgress(int position) {
        float progress = 0;

        if (isVideo) {
            if (pageVideoFragment != null) {
                progress = pageVideoFragment.getVideoProgress(position);
                return (int) (progress * getResources().getInteger(R.integer.progress_bar_max));
            } else {
                return 0;
            }
        } else {
            if (photoPageEditingFragment != null) {
                progress = photoPageEditingFragment.getVideoProgress(position);
                return (int) (progress * getResources().getInteger(R.integer.progress_bar_max));
            } else {
                return 0;
            }
        }
    }

    /**
     * Wires the panel slide to the upload button fade and to video ducking, and sizes the page
     * area on each layout pass.
     */
    private void setLayout() {
        SlidingUpPanelLayout.PanelSlideListener layoutListener = new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                pageEditorUploadBtn.setAlpha(1 - slideOffset);

                if (isVideo) {

                    if (pageVideoFragment == null)
                        return;

                    // Ducks the clips as the panel opens. The ratio falls from 1 at offset 0 to
                    // 0.1 when fully open, so a stored level of 10000 plays at 5500 at offset 0.5.
                    // Clips already at volume 0 are left alone, and clips 2 and 3 are touched only
                    // when they exist.
                    float volumeRatio = 1 - (0.9f * slideOffset);

                    if (pageVideoFragment.getVideoVolume(0) != 0)
                        pageVideoFragment.setVolume(0, (int) (videoVolume1 * volumeRatio));

                    if (videoCount >= 2) {
                        if (pageVideoFragment.getVideoVolume(1) != 0)
                            pageVideoFragment.setVolume(1, (int) (videoVolume2 * volumeRatio));
                    }

                    if (videoCount >= 3) {
                        if (pageVideoFragment.getVideoVolume(2) != 0)
                            pageVideoFragment.setVolume(2, (int) (videoVolume3 * volumeRatio));
                    }
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        };

        pageEditorSliderLayout.addPanelSlideListener(layoutListener);

        // Runs on every global layout pass, because measured sizes are only known after layout.
        pageEditorPageSpaceParent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int viewWidth = pageEditorPageSpaceParent.getMeasuredWidth();
                        int viewHeight = pageEditorPageSpaceParent.getMeasuredHeight();

                        bitmapImageWidth = pageEditorLayout.getMeasuredWidth();
                        bitmapImageHeight = pageEditorLayout.getMeasuredHeight();

                        // Fits a 3:4 page inside the parent. A 1080x1600 parent gives 1080x1440,
                        // while a 1080x1200 parent is bound by its height and gives 900x1200.
                        int percentageWidth = viewWidth;
                        int percentageHeight = (int) (viewWidth * (4.0f / 3.0f));

                        if (viewHeight >= percentageHeight) {
                            fragmentWidth = percentageWidth;
                            fragmentHeight = percentageHeight;
                        } else {
                            percentageWidth = (int) (viewHeight / (4.0f / 3.0f));
                            percentageHeight = viewHeight;

                            fragmentWidth = percentageWidth;
                            fragmentHeight = percentageHeight;
                        }

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fragmentWidth, fragmentHeight);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);

                        pageEditorPageSpaceLayout.setLayoutParams(params);

                        // The trashcan and page positions on screen exist only after layout, so
                        // the point is computed here.
                        if (!gotDeletingPoint)
                            calculateTextDeletingPoint();

                        if (editTextDefaultWidth == 0) {
                            // Measured once, with 0 meaning not yet measured. The side padding on
                            // both sides is subtracted from the edit text's width.
                            editTextDefaultWidth = pageEditorEditText.getMeasuredWidth() - 2 * getResources().getDimensionPixelSize(R.dimen.upload_select_layout_editing_text_side_padding);
                        }
                    }
                });

        // Hides the controllers for clips that do not exist.
        if (videoCount == 1) {
            pageEditorVideoSoundController2.setVisibility(View.GONE);
            pageEditorVideoSoundController3.setVisibility(View.GONE);
        } else if (videoCount == 2) {
            pageEditorVideoSoundController3.setVisibility(View.GONE);
        }

        // Photo pages have no clip sound, so the first controller shows muted and is locked.
        if (!isVideo) {
            pageEditorVideoSoundBtn1.setImageResource(R.drawable.img_video_volume_off_1);
            pageEditorVideoSoundSeekbar1.setProgress(0);
            pageEditorVideoSoundSeekbar1.setEnabled(false);
        }
    }

    /**
     * Stores the screen point at which a dragged text counts as over the trashcan. X is the
     * trashcan's left edge plus half the trashcan size, and y is the page bottom plus the deleting
     * range dimension.
     */
    private void calculateTextDeletingPoint() {
        int[] trashcanLocation = new int[2];
        int[] pageSpaceLocation = new int[2];

        pageEditorDeleteTextImage.getLocationOnScreen(trashcanLocation);
        pageEditorPageSpaceLayout.getLocationOnScreen(pageSpaceLocation);

        int xPoint = trashcanLocation[0] + fragmentWidth / 2;
        int yPoint = pageSpaceLocation[1] + fragmentHeight + getResources().getDimensionPixelSize(R.dimen.page_editor_text_deleting_range);

        if (deletingPointX == xPoint && deletingPointY == yPoint) {
            gotDeletingPoint = true;
            return;
        }

        deletingPointX = trashcanLocation[0] + getResources().getDimensionPixelSize(R.dimen.page_editor_trashcan_size) / 2;
        deletingPointY = pageSpaceLocation[1] + fragmentHeight + getResources().getDimensionPixelSize(R.dimen.page_editor_text_deleting_range);
    }

    public int getDeletingPointX() {
        return deletingPointX;
    }

    public int getDeletingPointY() {
        return deletingPointY;
    }

    /**
     * Builds the two-tab bottom pager. The fragments are added in LAYOUT_TAB then MUSIC_TAB order,
     * so page indexes match the constants.
     */
    private void setPager() {
        List<Fragment> fragmentList = new Vector<>();

        pageEditorLayoutFragment = PageEditorLayoutFragment.newInstance(videoCount, isVideo);
        pageEditorMusicFragment = PageEditorMusicFragment.newInstance(0);

        fragmentList.add(pageEditorLayoutFragment);
        fragmentList.add(pageEditorMusicFragment);

        pageEditorAdapter = new CustomPagerAdapter(getSupportFragmentManager(), fragmentList);

        pageEditorPager.setAdapter(pageEditorAdapter);

        pageEditorPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Hands the sliding panel the scroll view of the visible tab, so the panel
                // coordinates its drag with that tab's scrolling.
                switch (i) {
                    case LAYOUT_TAB:
                        pageEditorSliderLayout.setScrollableView(pageEditorLayoutFragment.getPageEditorLayoutScroll());
                        break;
                    case MUSIC_TAB:
                        pageEditorSliderLayout.setScrollableView(pageEditorMusicFragment.getPageEditorMusicScroll());
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Called after pageEditorLayoutFragment is created, because the chain ends by calling into
        // it.
        getDominantColors();

        if (!InfoSaver.getInstance(getApplicationContext()).getHaveShownAIRecommendLayoutTutorial())
            showAIRecommendBubble();
    }

    /**
     * Shows the layout recommendation hint for 5000 ms and saves the flag at once, so the hint
     * appears only once.
     */
    private void showAIRecommendBubble() {
        pageEditorAIRecommendBubble.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pageEditorAIRecommendBubble.setVisibility(View.GONE);
            }
        }, 5000);

        InfoSaver.getInstance(getApplicationContext()).saveHaveShownAIRecommendLayoutTutorial();
    }

    /**
     * Language tag for content requests. Mode 0, and any mode outside 0 to 2, use the phone's
     * setting.
     */
    public String getLang() {
        if (mode == 0) {
            return StringConverter.getLanguage(getApplicationContext());
        } else if (mode == 1) {
            return "ko_KR";
        } else if (mode == 2) {
            return "en_US";
        }

        return StringConverter.getLanguage(getApplicationContext());
    }

    /**
     * Attaches all the click, touch and seekbar listeners. Several act on whichever page fragment
     * matches isVideo and do nothing while it is null.
     */
    private void setButtons() {

        // Admins only: tapping the upper bar cycles mode from 0 to 1 to 2 and back to 0, with a
        // toast naming the choice.
        if (MainActivity.isAdmin(InfoSaver.getInstance(getApplicationContext()).getUser())) {
            pageEditorUpperBar.setClickable(true);
            pageEditorUpperBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mode++;
                    if (mode == 3)
                        mode = 0;

                    if (mode == 0) {
                        PhoneController.makeToast(PageEditorActivity.this, "Following your phone setting", Toast.LENGTH_SHORT).show();
                    }

                    if (mode == 1) {
                        PhoneController.makeToast(PageEditorActivity.this, "Showing Korean contents", Toast.LENGTH_SHORT).show();
                    }

                    if (mode == 2) {
                        PhoneController.makeToast(PageEditorActivity.this, "Showing Global contents", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        pageEditorBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        pageEditorLayoutTabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLayoutFragment();
            }
        });

        pageEditorMusicTabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMusicFragment();
            }
        });

        pageEditorEditTextBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEditTextLayout();
            }
        });

        pageEditorSoundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMusicControllerVisibility();
            }
        });

        pageEditorMusicControllerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMusicController();
            }
        });

        // The current page fragment adds the text, and the sound controller closes as well.
        pageEditorAddTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isVideo) {
                    if (pageVideoFragment != null)
                        pageVideoFragment.addText();
                } else {
                    if (photoPageEditingFragment != null)
                        photoPageEditingFragment.addText();
                }
                hideMusicController();
            }
        });

        pageEditorAddDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isVideo) {
                    if (pageVideoFragment != null)
                        pageVideoFragment.addDateText();
                } else {
                    if (photoPageEditingFragment != null)
                        photoPageEditingFragment.addDateText();
                }
                hideMusicController();

                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("add_date");
            }
        });

        // Opens the picker over a fresh snapshot of the screen. In video mode the fragment shows
        // its thumbnails before the snapshot is drawn, and hides them again when a color is chosen
        // or back is pressed. The keyboard is hidden, and the preview starts at the center.
        pageEditorColorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageEditorColorPickerImageLayout.setVisibility(View.VISIBLE);
                pageEditorTextEditingLayout.setVisibility(View.INVISIBLE);

                if (isVideo)
                    pageVideoFragment.showThumbnails();

                loadCurrentBackground();
                pageEditorEditText.performClick();
                pageEditorEditText.requestFocus();
                PhoneController.hideSoftKeyboard(PageEditorActivity.this);
                moveColorToCenter();
            }
        });

        // Dragging samples the snapshot pixel under the finger and moves the preview; lifting the
        // finger applies the color and returns to the text panel. Returning true for every event,
        // ACTION_DOWN included, is what lets this view receive the later moves and the lift.
        pageEditorColorPickerImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        int bitmapX = (int) event.getX();
                        int bitmapY = (int) event.getY();

                        // Clamps to the bitmap, because getPixel throws outside it. For example, x
                        // = -5 becomes 0, and an x equal to the width becomes width - 1.
                        if (bitmapX >= bitmap.getWidth()) {
                            bitmapX = bitmap.getWidth() - 1;
                        } else if (bitmapX < 0) {
                            bitmapX = 0;
                        }

                        if (bitmapY >= bitmap.getHeight()) {
                            bitmapY = bitmap.getHeight() - 1;
                        } else if (bitmapY < 0) {
                            bitmapY = 0;
                        }

                        int pixel = bitmap.getPixel(bitmapX, bitmapY);

                        red = Color.red(pixel);
                        green = Color.green(pixel);
                        blue = Color.blue(pixel);

                        Log.d("magg_logging_tag", "event: " + bitmapX + ", " + bitmapY);

                        adjustColorPickerImage(bitmapX, bitmapY);

                        pageEditorColorPickerColor.setColorFilter(Color.rgb(red, green, blue));
                        Log.d("magg_logging_tag", red + ", " + green + ", " + blue);

                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        pageEditorColorPickerImageLayout.setVisibility(View.INVISIBLE);
                        pageEditorTextEditingLayout.setVisibility(View.VISIBLE);

                        changeTextColor(Color.rgb(red, green, blue));

                        if (isVideo)
                            pageVideoFragment.hideThumbnails();
                    }
                }
                return true;
            }
        });

        pageEditorChangeFontBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTextFont(editingTextView);
            }
        });

        pageEditorChangeBgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTextBg(editingTextView);

                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("add_textBG");
            }
        });

        pageEditorChangeAlignBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTextAlign(editingTextView);
            }
        });

        // Mute toggle. A nonzero music volume on the fragment is muted and the seekbar set to 0;
        // otherwise the remembered musicVolume is restored. That seekbar change is not from the
        // user, so musicVolume keeps its value while muted.
        pageEditorMusicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isVideo) {

                    if (pageVideoFragment == null) {
                        return;
                    }

                    if (pageVideoFragment.musicVolume != 0) {
                        pageVideoFragment.setMusicVolume(0);
                        pageEditorMusicSeekbar.setProgress(0);
                    } else {
                        pageVideoFragment.setMusicVolume(musicVolume);
                        pageEditorMusicSeekbar.setProgress(musicVolume);
                    }
                } else {

                    if (photoPageEditingFragment == null) {
                        return;
                    }

                    if (photoPageEditingFragment.musicVolume != 0) {
                        photoPageEditingFragment.setMusicVolume(0);
                        pageEditorMusicSeekbar.setProgress(0);
                    } else {
                        photoPageEditingFragment.setMusicVolume(musicVolume);
                        pageEditorMusicSeekbar.setProgress(musicVolume);
                    }
                }
            }
        });

        pageEditorMusicSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (isVideo) {
                    if (fromUser) {
                        if (pageVideoFragment != null)
                            pageVideoFragment.setMusicVolume(progress);
                    }
                } else {
                    if (fromUser) {
                        if (photoPageEditingFragment != null)
                            photoPageEditingFragment.setMusicVolume(progress);
                    }
                }

                // Only user drags change the remembered level. The icon follows every change,
                // including changes made in code.
                if (fromUser)
                    musicVolume = progress;

                if (progress == 0)
                    pageEditorMusicBtn.setImageResource(R.drawable.img_music_volume_off);
                else
                    pageEditorMusicBtn.setImageResource(R.drawable.img_music_volume_on);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Stays disabled until music is chosen; updateMusicController enables it.
        pageEditorMusicSeekbar.setEnabled(false);

        // Same toggle for clip 1, using videoVolume1. With a stored 6000, one tap mutes and the
        // next restores 6000. Photo mode ignores the tap.
        pageEditorVideoSoundBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!isVideo)
                    return;

                if (pageVideoFragment == null) {
                    return;
                }

                if (pageVideoFragment.videoVolume1 != 0) {
                    pageVideoFragment.setVolume(0, 0);
                    pageEditorVideoSoundSeekbar1.setProgress(0);
                } else {
                    pageVideoFragment.setVolume(0, videoVolume1);
                    pageEditorVideoSoundSeekbar1.setProgress(videoVolume1);
                }
            }
        });

        // Returns first in photo mode, so the muted icon set in setLayout stays. In video mode,
        // user drags reach track 0 and the icon tracks zero or nonzero.
        pageEditorVideoSoundSeekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!isVideo)
                    return;

                if (fromUser) {
                    if (pageVideoFragment != null)
                        pageVideoFragment.setVolume(0, progress);
                }

                if (fromUser)
                    videoVolume1 = progress;

                if (progress == 0)
                    pageEditorVideoSoundBtn1.setImageResource(R.drawable.img_video_volume_off_1);
                else
                    pageEditorVideoSoundBtn1.setImageResource(R.drawable.img_video_volume_on_1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Clip 2 version of the toggle, acting on track index 1 with videoVolume2.
        pageEditorVideoSoundBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!isVideo)
                    return;

                if (pageVideoFragment == null) {
                    return;
                }

                if (pageVideoFragment.videoVolume2 != 0) {
                    pageVideoFragment.setVolume(1, 0);
                    pageEditorVideoSoundSeekbar2.setProgress(0);
                } else {
                    pageVideoFragment.setVolume(1, videoVolume2);
                    pageEditorVideoSoundSeekbar2.setProgress(videoVolume2);
                }
            }
        });

        // Clip 2 seekbar, acting on track index 1; otherwise the same as clip 1.
        pageEditorVideoSoundSeekbar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!isVideo)
                    return;

                if (fromUser) {
                    if (pageVideoFragment != null)
                        pageVideoFragment.setVolume(1, progress);
                }

                if (fromUser)
                    videoVolume2 = progress;

                if (progress == 0)
                    pageEditorVideoSoundBtn2.setImageResource(R.drawable.img_video_volume_off_2);
                else
                    pageEditorVideoSoundBtn2.setImageResource(R.drawable.img_video_volume_on_2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Clip 3 version of the toggle, acting on track index 2 with videoVolume3.
        pageEditorVideoSoundBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!isVideo)
                    return;

                if (pageVideoFragment == null) {
                    return;
                }

                if (pageVideoFragment.videoVolume3 != 0) {
                    pageVideoFragment.setVolume(2, 0);
                    pageEditorVideoSoundSeekbar3.setProgress(0);
                } else {
                    pageVideoFragment.setVolume(2, videoVolume3);
                    pageEditorVideoSoundSeekbar3.setProgress(videoVolume3);
                }
            }
        });

        // Clip 3 seekbar, acting on track index 2; otherwise the same as clip 1.
        pageEditorVideoSoundSeekbar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!isVideo)
                    return;

                if (fromUser) {
                    if (pageVideoFragment != null)
                        pageVideoFragment.setVolume(2, progress);
                }

                if (fromUser)
                    videoVolume3 = progress;

                if (progress == 0)
                    pageEditorVideoSoundBtn3.setImageResource(R.drawable.img_video_volume_off_3);
                else
                    pageEditorVideoSoundBtn3.setImageResource(R.drawable.img_video_volume_on_3);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The seekbar range is 0..52, and adding MIN_TEXT_SIZE gives 8..60 sp, so progress 12 sets
        // 20 sp. It also fires when showEditTextLayout sets the progress in code.
        pageEditorTextSizeSeekBar.setMax(MAX_TEXT_SIZE - MIN_TEXT_SIZE);
        pageEditorTextSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress = progress + MIN_TEXT_SIZE;

                changeTextSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Shows the loading overlay, records analytics (including whether the layout was a
        // recommended one) and asks the page fragment to build the page. uploadFailed hides the
        // overlay again.
        pageEditorUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("magg_logging_tag", "Creating Page!");
                pageEditorLoadingLayout.setVisibility(View.VISIBLE);
                System.gc();

                if (isVideo)
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_video_upload");
                else
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_photo_upload");

                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_upload");

                if (isInRecommendedLayouts(selectedLayout))
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_upload_recommend");

                sendFBRecord();

                createPageVideo();
            }
        });
    }

    private void sendFBRecord() {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("click_upload");
    }

    /**
     * Returns false while the layout fragment does not exist.
     */
    private boolean isInRecommendedLayouts(Layout selectedLayout) {
        if (pageEditorLayoutFragment == null)
            return false;

        return pageEditorLayoutFragment.isInRecommendedLayout(selectedLayout);
    }

    /**
     * The page could not be made: the loading overlay goes and the editor stays open, so the
     * upload can be tried again.
     */
    public void uploadFailed() {
        pageEditorLoadingLayout.setVisibility(View.GONE);
        PhoneController.makeToast(this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns to MainActivity with the uploading flag and no transition animation.
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing MainActivity, and this editor
     * then finishes.
     */
    public void goMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        intent.putExtra("magg is uploading page tag", true);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Replaces the media list and rereads its metadata, then rebuilds the page with the current
     * layout. The music is saved first because selectLayout calls resetSoundController, which
     * clears selectedMusic; it is played again afterwards. Nothing is rebuilt while no layout has
     * been selected.
     */
    public void updateVideoPaths(ArrayList<String> videoPaths) {
        this.videoPaths = videoPaths;

        try {
            getVideoInfos();
        } catch (IllegalArgumentException e) {
            PhoneController.makeToast(this, getString(R.string.error_toast_message), Toast.LENGTH_LONG).show();
            finish();
        }

        Music tempMusic = selectedMusic;
        Layout tempLayout = selectedLayout;

        if (tempLayout == null)
            return;

        selectLayout(tempLayout);

        if (tempMusic != null)
            playMusic(tempMusic);
    }

    /**
     * Forwards to the fragment for the current mode; before a layout is selected nothing happens.
     */
    public void pauseVideo() {
        if(isVideo) {
            if (pageVideoFragment != null) {
                pageVideoFragment.pauseVideo();
            }
        }

        if (!isVideo) {
            if (photoPageEditingFragment != null)
                photoPageEditingFragment.pauseVideo();
        }
    }

    public void resumeVideo() {
        if(isVideo) {
            if (pageVideoFragment != null) {
                pageVideoFragment.resumeVideo();
            }
        }

        if (!isVideo) {
            if (photoPageEditingFragment != null)
                photoPageEditingFragment.resumeVideo();
        }
    }

    /**
     * Places the preview centered above the finger, with its bottom a margin above the touch
     * point, clamped inside the root layout. For example, a width of 100 and x of 20 give -30,
     * which is clamped to 0. Near the right edge, x is held at bitmapImageWidth minus the width.
     */
    private void adjustColorPickerImage(int bitmapX, int bitmapY) {
        int width = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_width);
        int height = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_height);
        int margin = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_bottom_margin);

        int x = bitmapX - width / 2;
        int y = bitmapY - height - margin;

        if (x > bitmapImageWidth - width) {
            x = bitmapImageWidth - width;
        } else if (x < 0) {
            x = 0;
        }

        if (y > bitmapImageHeight - height) {
            y = bitmapImageHeight - height;
        } else if (y < 0) {
            y = 0;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;

        pageEditorColorPickerImagePreview.setLayoutParams(params);
    }

    /**
     * Centers the preview in the root layout, raised by the same margin used while dragging.
     */
    private void moveColorToCenter() {
        int width = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_width);
        int height = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_height);
        int margin = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_bottom_margin);

        int x = bitmapImageWidth / 2 - width / 2;
        int y = bitmapImageHeight / 2 - height / 2 - margin;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;

        pageEditorColorPickerImagePreview.setLayoutParams(params);
    }

    /**
     * Snapshot of the sliding panel's main layout on white. It is scaled to the root layout size,
     * the same bounds the touch handler and preview clamp against.
     */
    private void loadCurrentBackground() {
        Log.d("magg_logging_tag", "bitmap: " + bitmapImageWidth + ", " + bitmapImageHeight);

        bitmap = getBitmapFromView(pageEditorSliderMainLayout, Color.WHITE);
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmapImageWidth, bitmapImageHeight, false);
        Glide.with(getApplicationContext()).load(bitmap).into(pageEditorColorPickerImage);
    }

    /**
     * Fills a new ARGB_8888 bitmap with defaultColor, then draws view over it, so transparent
     * areas come out in that color. The view must already be laid out, because a zero width or
     * height makes createBitmap throw.
     */
    public Bitmap getBitmapFromView(View view, int defaultColor) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(defaultColor);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Sets the same gravity on the edit text, so the editing copy matches the text on the page.
     * Any gravity outside the three handled ones becomes start.
     */
    private void changeTextAlign(CustomizedTextView view) {

        int gravity = view.getGravity();
        int newGravity;

        // Cycles center -> end -> start -> center; the icon shows the new alignment
        switch (gravity) {
            case Gravity.CENTER:
                pageEditorChangeAlignBtn.setImageResource(R.drawable.img_text_right_align);
                newGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
            case Gravity.START | Gravity.CENTER_VERTICAL:
                pageEditorChangeAlignBtn.setImageResource(R.drawable.img_text_center_align);
                newGravity = Gravity.CENTER;
                break;
            case Gravity.END | Gravity.CENTER_VERTICAL:
                pageEditorChangeAlignBtn.setImageResource(R.drawable.img_text_left_align);
                newGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                break;

            default:
                pageEditorChangeAlignBtn.setImageResource(R.drawable.img_text_left_align);
                newGravity = Gravity.START | Gravity.CENTER_VERTICAL;
        }

        view.setGravity(newGravity);
        pageEditorEditText.setGravity(newGravity);
    }

    /**
     * Position of font in Font.FONT_LIST, or -1 when it is not listed.
     */
    public int getCurrentFontIdx(String font) {
        return Arrays.asList(Font.FONT_LIST).indexOf(font);
    }

    /**
     * Moves to the next font in the list and wraps around. An unlisted font gives -1 + 1 = 0, the
     * first font, and with three fonts index 2 moves to 0. The edit text gets the same font.
     */
    private void changeTextFont(CustomizedTextView view) {

        int idx = getCurrentFontIdx(view.getCurrentFont()) + 1;

        if (idx >= Font.FONT_LIST.length)
            idx = 0;

        String nextFont = Font.FONT_LIST[idx];
        view.setFont(nextFont);
        pageEditorEditText.setFont(nextFont);
    }

    /**
     * Toggles the background on both copies so they stay in step.
     */
    private void changeTextBg(CustomizedTextView view) {
        view.switchTextBackground();
        pageEditorEditText.switchTextBackground();
    }

    /**
     * Colors the edited text view if there is one, and always the edit text, then rebinds the
     * color list.
     */
    public void changeTextColor(int color) {
        if (editingTextView != null)
            editingTextView.setTextColor(color);
        pageEditorEditText.setTextColor(color);

        pageEditorColorAdapter.notifyDataSetChanged();
    }

    /**
     * Returns white when no text is being edited.
     */
    public int getCurrentTextColor() {
        if (editingTextView != null)
            return editingTextView.getCurrentColor();
        return Color.WHITE;
    }

    public void changeTextSize(int size) {
        if (editingTextView != null)
            editingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        pageEditorEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Switches tab without animation and opens the panel.
     */
    private void openMusicFragment() {
        pageEditorPager.setCurrentItem(MUSIC_TAB, false);
        expandSlidingLayout();
    }

    private void openLayoutFragment() {
        pageEditorPager.setCurrentItem(LAYOUT_TAB, false);
        expandSlidingLayout();
    }

    private void expandSlidingLayout() {
        if (pageEditorSliderLayout != null) {
            pageEditorSliderLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    public void collapseSlidingLayout() {
        if (pageEditorSliderLayout != null) {
            pageEditorSliderLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    public void enableSlidingLayout(boolean isEnabled) {
        pageEditorSliderLayout.setTouchEnabled(isEnabled);
    }

    /**
     * Makes layout the current one and rebuilds the page. The old fragment is paused, released and
     * removed, the container is cleared, and a new fragment is added with the metadata lists and
     * the fragmentWidth from the layout pass. Sound settings then reset, so any chosen music is
     * dropped.
     */
    public void selectLayout(Layout layout) {

        selectedLayout = layout;

        if (isVideo) {
            if (pageVideoFragment != null) {
                pageVideoFragment.pauseVideo();
                pageVideoFragment.releaseVideo();
                getSupportFragmentManager().beginTransaction().remove(pageVideoFragment).commit();
            }

            pageEditorPageSpaceLayout.removeAllViews();

            // Video pages also take the clip lengths; the photo page is built without them.
            pageVideoFragment = PageEditingFragment.newInstance(layout, videoPaths, videoWidths, videoHeights, videoRotations, videoLengths, fragmentWidth);
            getSupportFragmentManager().beginTransaction().add(R.id.pageEditorPageSpaceLayout, pageVideoFragment).commit();
        } else {
            if (photoPageEditingFragment != null) {
                photoPageEditingFragment.pauseVideo();
                photoPageEditingFragment.releaseVideo();
                getSupportFragmentManager().beginTransaction().remove(photoPageEditingFragment).commit();
            }

            pageEditorPageSpaceLayout.removeAllViews();

            photoPageEditingFragment = PhotoPageEditingFragment.newInstance(layout, videoPaths, videoWidths, videoHeights, videoRotations, fragmentWidth);
            getSupportFragmentManager().beginTransaction().add(R.id.pageEditorPageSpaceLayout, photoPageEditingFragment).commit();
        }

        hideMusicController();
        resetSoundController();
        // The music passed with the layout plays on its page (it cannot play before there is one).
        if (layout == passedLayout && hasPassedMusic())
            getPassedMusic();

        pageEditorRecommendingLayout.setVisibility(View.INVISIBLE);
    }

    public int getEditTextDefaultWidth() {
        return editTextDefaultWidth;
    }

    /**
     * Binds the shared edit text to one text layout. The old watcher is removed first, so earlier
     * text views stop following. showEditTextLayout loads the text before the new watcher is
     * attached, so the loading does not write back. After that, each change copies the whole text
     * into the layout's text view.
     */
    public void editText(CustomizedTextLayout textLayout) {
        if (pageEditorTextWatcher != null)
            pageEditorEditText.removeTextChangedListener(pageEditorTextWatcher);

        showEditTextLayout(textLayout.textView);

        pageEditorTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                String newText = charSequence.toString();

                textLayout.textView.setText(newText);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        pageEditorEditText.addTextChangedListener(pageEditorTextWatcher);

        // The edit text takes the text layout's current width and height, with equal border
        // padding on all sides.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageEditorEditText.getLayoutParams();
        params.width = textLayout.getCurrentWidth();
        params.height = textLayout.getCurrentHeight();

        pageEditorEditText.setLayoutParams(params);
        pageEditorEditText.setPadding(getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding));
    }

    /**
     * Plays music on the current page and sets the remembered level to full; without a page
     * fragment nothing changes. updateMusicController then enables the seekbar at full.
     */
    public void playMusic(Music music) {
        if (isVideo) {
            if (pageVideoFragment == null)
                return;

            selectedMusic = music;

            musicVolume = getResources().getInteger(R.integer.progress_bar_max);

            pageVideoFragment.playMusic(music);
        }
        else {
            if (photoPageEditingFragment == null)
                return;

            selectedMusic = music;

            musicVolume = getResources().getInteger(R.integer.progress_bar_max);

            photoPageEditingFragment.playMusic(music);
        }

        updateMusicController();
    }

    /**
     * Releases the fragment's music and clears the selection, so the controller shows muted and
     * locked.
     */
    public void removeMusic() {
        if (isVideo) {
            if (pageVideoFragment == null) {
                return;
            }

            pageVideoFragment.releaseMusic();
        } else {
            if (photoPageEditingFragment == null) {
                return;
            }

            photoPageEditingFragment.releaseMusic();
        }

        selectedMusic = null;

        updateMusicController();
    }

    public Music getSelectedMusic() {
        return selectedMusic;
    }

    /**
     * Converts pixels to sp using the font scale density; for example, 48 px at a density of 3.0
     * gives 16 sp.
     */
    private float getSp(float px) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return px / metrics.scaledDensity;
    }

    /**
     * Loads the panel from textView: text with all of it selected, size, alignment icon,
     * background flag, color and font, and it shows the keyboard. The seekbar gets the size in
     * whole sp minus MIN_TEXT_SIZE, so 16 sp gives progress 8, and setting it runs the size
     * listener. The upload button is hidden while editing.
     */
    private void showEditTextLayout(CustomizedTextView textView) {

        editingTextView = textView;

        pageEditorEditText.setText(textView.getText().toString());
        pageEditorEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.9602f * textView.getTextSize()); // scaled to match the text view's rendering
        pageEditorEditText.performClick();
        pageEditorEditText.requestFocus();
        pageEditorEditText.setSelection(pageEditorEditText.getText().length());
        pageEditorEditText.selectAll();
        PhoneController.showSoftKeyboard(this, pageEditorEditText);

        pageEditorTextEditingLayout.setVisibility(View.VISIBLE);
        pageEditorUploadBtn.setVisibility(View.INVISIBLE);

        int progress = (int) getSp(textView.getTextSize()) - MIN_TEXT_SIZE;
        pageEditorTextSizeSeekBar.setProgress(progress);

        int gravity = textView.getGravity();

        switch (gravity) {
            case Gravity.CENTER:
                pageEditorChangeAlignBtn.setImageResource(R.drawable.img_text_center_align);
                break;
            case Gravity.START | Gravity.CENTER_VERTICAL:
                pageEditorChangeAlignBtn.setImageResource(R.drawable.img_text_left_align);
                break;
            case Gravity.END | Gravity.CENTER_VERTICAL:
                pageEditorChangeAlignBtn.setImageResource(R.drawable.img_text_right_align);
                break;

            default:
                pageEditorChangeAlignBtn.setImageResource(R.drawable.img_text_left_align);
        }

        pageEditorEditText.setGravity(gravity);
        pageEditorEditText.hasBackground = textView.hasBackground;
        pageEditorEditText.setTextColor(textView.getCurrentColor());
        pageEditorEditText.setFont(textView.getCurrentFont());

        pageEditorColorAdapter.notifyDataSetChanged();
    }

    /**
     * Clearing editingTextView makes later color and size calls affect only the edit text.
     */
    private void hideEditTextLayout() {
        PhoneController.hideSoftKeyboard(this);
        pageEditorTextEditingLayout.setVisibility(View.INVISIBLE);
        pageEditorUploadBtn.setVisibility(View.VISIBLE);
        editingTextView = null;
    }

    public void showTextDeletingLayout(boolean isVisible) {
        if (isVisible) {
            pageEditorDeleteTextLayout.setVisibility(View.VISIBLE);
        } else {
            pageEditorDeleteTextLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The flag makes the open image and the vibration happen once each time the trashcan opens.
     * closeTrashcan acts only while it is open.
     */
    public void openTrashcan() {
        if (!isTrashcanOpened) {
            pageEditorDeleteTextImage.setImageResource(R.drawable.img_trashcan_opened);
            PhoneController.vibratePhone(getApplicationContext());
            isTrashcanOpened = true;
        }
    }

    public void closeTrashcan() {
        if (isTrashcanOpened) {
            pageEditorDeleteTextImage.setImageResource(R.drawable.img_trashcan_closed);
            isTrashcanOpened = false;
        }
    }

    private void switchMusicControllerVisibility() {
        if (pageEditorMusicControllerLayout.getVisibility() == View.INVISIBLE) {
            pageEditorMusicControllerLayout.setVisibility(View.VISIBLE);
            pageEditorSoundBtn.setImageResource(R.drawable.img_open_sound_controller_activated);
        } else {
            pageEditorMusicControllerLayout.setVisibility(View.INVISIBLE);
            pageEditorSoundBtn.setImageResource(R.drawable.img_open_sound_controller);
        }
    }

    private void hideMusicController() {
        pageEditorMusicControllerLayout.setVisibility(View.INVISIBLE);
        pageEditorSoundBtn.setImageResource(R.drawable.img_open_sound_controller);
    }

    /**
     * With no music the seekbar shows 0 and is locked; with music it jumps to full and unlocks.
     */
    public void updateMusicController() {
        if (selectedMusic == null) {
            pageEditorMusicBtn.setImageResource(R.drawable.img_music_volume_off);
            pageEditorMusicSeekbar.setProgress(0);
            pageEditorMusicSeekbar.setEnabled(false);
        } else {
            pageEditorMusicBtn.setImageResource(R.drawable.img_music_volume_on);
            pageEditorMusicSeekbar.setProgress(getResources().getInteger(R.integer.progress_bar_max));
            pageEditorMusicSeekbar.setEnabled(true);
        }
    }

    /**
     * Clears the music and sets every clip seekbar to full. These are not user changes, so the
     * stored videoVolume levels keep their values and only the icons update. The music tab also
     * drops its selection.
     */
    public void resetSoundController() {
        selectedMusic = null;
        updateMusicController();
        int maxProgress = getResources().getInteger(R.integer.progress_bar_max);
        pageEditorVideoSoundSeekbar1.setProgress(maxProgress);
        pageEditorVideoSoundSeekbar2.setProgress(maxProgress);
        pageEditorVideoSoundSeekbar3.setProgress(maxProgress);

        if (pageEditorMusicFragment != null)
            pageEditorMusicFragment.removeSelectedMusic();
    }

    public boolean getHaveToDelete() {
        return haveToDelete;
    }

    /**
     * The fragment builds the page. With no layout selected there is no fragment yet, and a toast
     * appears instead.
     */
    private void createPageVideo() {
        if (isVideo) {
            if (pageVideoFragment == null) {
                PhoneController.makeToast(this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                return;
            }

            pageVideoFragment.createPageVideo();
        } else {
            if (photoPageEditingFragment == null) {
                PhoneController.makeToast(this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                return;
            }

            photoPageEditingFragment.createPageVideo();
        }
    }

    private void showExitCheckDialog() {
        // When haveToDelete is set, the source files are deleted once the user confirms leaving.
        ActivityExitCheckingDialog dialog = new ActivityExitCheckingDialog(PageEditorActivity.this, new Runnable() {
            @Override
            public void run() {
                if (haveToDelete) { // have to delete
                    for (int i = 0; i < videoPaths.size(); i++)
                        VideoPlayerResource.delete(videoPaths.get(i));
                }
            }
        });
        // After show, the dialog is widened to full width on a transparent background, the same as
        // the tutorial dialog.
        dialog.show();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setAttributes(params);
    }


    public boolean isVideo() {
        return isVideo;
    }

    /**
     * Seeks the slideshow to the photo at position, each photo lasting SLIDE_SHOW_INTERVAL, so
     * position 2 seeks to twice the interval. It is ignored in video mode.
     */
    public void moveToPhoto(int position) {
        if (isVideo)
            return;


        if (photoPageEditingFragment != null) {
            photoPageEditingFragment.setVideoPosition(position * PhotoPageEditingFragment.SLIDE_SHOW_INTERVAL);
        }
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }


    @Override
    protected void onStart() {
        super.onStart();

        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("editor_view");
    }

    @Override
    protected void onResume() {
        super.onResume();

        MaGg.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        MaGg.activityPaused();
    }

    /**
     * Frees the pixels of the picker snapshot, if one was taken.
     */
    @Override
    protected void onDestroy() {
        if (bitmap != null)
            bitmap.recycle();

        super.onDestroy();
    }

    /**
     * Back closes one layer per press, in this order: the expanded panel, the color picker, the
     * text panel, then the sound controller. Only after those does the exit dialog appear.
     */
    @Override
    public void onBackPressed() {

        if (pageEditorSliderLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            pageEditorSliderLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        }

        if (pageEditorColorPickerImageLayout.getVisibility() == View.VISIBLE) {
            pageEditorColorPickerImageLayout.setVisibility(View.INVISIBLE);
            pageEditorTextEditingLayout.setVisibility(View.VISIBLE);
            // The picker goes back to the text panel, and the video thumbnails shown for it are
            // hidden.
            if (isVideo)
                pageVideoFragment.hideThumbnails();
            return;
        }

        if (pageEditorTextEditingLayout.getVisibility() == View.VISIBLE) {
            hideEditTextLayout();
            return;
        }

        if (pageEditorMusicControllerLayout.getVisibility() == View.VISIBLE) {
            hideMusicController();
            return;
        }

        showExitCheckDialog();
    }
}
