/*
 * Runs the custom page editor screen. It reads a layout, and optionally an existing page's layout
 * and music id, from the launching intent, then sizes a centered 3:4 page area. After a one-second
 * delay it places a CustomPageFragment there, which owns the page, its media, its music and the
 * export. The activity holds the controls around the page: a sliding panel with layout and music
 * tabs, a text editing overlay, a color picker that samples a snapshot of the screen, text and
 * background color lists, and sound sliders for music and three media slots. It forwards their
 * changes to the current page fragment or to the text view being edited, and exposes shared state
 * such as selectedMusic, the deleting point and the current colors through public methods.
 * selectLayout depends on the layout listener having measured the page area, because the fragment
 * is built with fragmentWidth.
 */
package com.callerix.magg.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.facebook.appevents.AppEventsLogger;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.callerix.magg.R;
import com.callerix.magg.adapter.CustomPagerAdapter;
import com.callerix.magg.adapter.PageEditorBackgroundColorAdapter;
import com.callerix.magg.adapter.PageEditorColorAdapter;
import com.callerix.magg.fragment.ActivityExitCheckingDialog;
import com.callerix.magg.fragment.CustomPageEditorLayoutFragment;
import com.callerix.magg.fragment.CustomPageFragment;
import com.callerix.magg.fragment.PageEditorMusicFragment;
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
import com.callerix.magg.view.CustomizedRelativeLayout;
import com.callerix.magg.view.CustomizedTextLayout;
import com.callerix.magg.view.NonSwipeableViewPager;
import com.callerix.magg.view.font.CustomizedEditText;
import com.callerix.magg.view.font.CustomizedTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomPageEditorActivity extends AppCompatActivity {

    /**
     * Page indexes of pageEditorPager. setPager adds the layout fragment first and the music
     * fragment second, so these values must follow that order.
     */
    public static final int LAYOUT_TAB = 0;
    public static final int MUSIC_TAB = 1;

    /**
     * Intent extra keys. LAYOUT_TAG carries the Layout picked for the new page, and getInfo
     * finishes the activity without it. PASSED_MUSIC_ID_TAG carries an int music id, which is read
     * with -1 meaning none.
     */
    public static final String VIDEO_PATHS_TAG = "magg video paths tag";
    public static final String LAYOUT_TAG = "magg layout tag";
    public static final String PASSED_MUSIC_ID_TAG = "magg passed music id tag";

    /**
     * Path placed after the API host in getPassedMusic and followed by the numeric id, so id 12
     * requests the path api/music/12.
     */
    public static final String MUSIC_URL = "api/music/";

    /**
     * Bounds of the text size slider in sp. The seek bar's max is MAX - MIN = 52 and progress p
     * maps to size p + 8, so progress 12 means 20 sp.
     */
    public static final int MIN_TEXT_SIZE = 8;
    public static final int MAX_TEXT_SIZE = 60;

    //activity values
    private boolean hasPassedLayout = false;
    /**
     * Layout of an existing page, read from PageEditorActivity.PASSED_LAYOUT_TAG. When it is set,
     * the first page is built with it instead of selectedLayout.
     */
    private Layout passedLayout;
    /**
     * -1 means no music was passed; hasPassedMusic tests against it.
     */
    private int passedMusicId = - 1;
    /**
     * Measured size of pageEditorLayout, updated on every layout pass. The picker snapshot is
     * scaled to this size, and the preview box is clamped inside it.
     */
    private int bitmapImageWidth;
    private int bitmapImageHeight;
    /**
     * Size of the centered page area, the largest box 3 wide by 4 high that fits the parent. Both
     * stay 0 until the first global layout pass.
     */
    private int fragmentWidth;
    private int fragmentHeight;
    /**
     * Pools of sample texts grouped by length tag, from len_15 up to len_300. addText fills them
     * and getRandomText samples them.
     */
    private ArrayList<String> text15 = new ArrayList<>();
    private ArrayList<String> text30 = new ArrayList<>();
    private ArrayList<String> text50 = new ArrayList<>();
    private ArrayList<String> text100 = new ArrayList<>();
    private ArrayList<String> text150 = new ArrayList<>();
    private ArrayList<String> text300 = new ArrayList<>();

    //page option values
    private Layout selectedLayout = null;
    /**
     * Music currently set on the page, or null. Whether it is null decides if
     * updateMusicController enables the music slider.
     */
    private Music selectedMusic = null;

    //deletion values
    private CustomPageFragment pageFragment = null;
    /**
     * Becomes true once calculateTextDeletingPoint finds the computed point equal to the stored
     * one. Until then, every layout pass recomputes the point.
     */
    private boolean gotDeletingPoint = false;
    /**
     * Screen coordinates used when deleting a dragged text. x sits at the trashcan's horizontal
     * center, and y lies a fixed range below the bottom edge of the page area.
     */
    private int deletingPointX = 0;
    private int deletingPointY = 0;
    private boolean isInDeletingRange = false;
    /**
     * Tracks the trashcan icon state, so openTrashcan vibrates and swaps the image only on the
     * change from closed to open, not on every call.
     */
    private boolean isTrashcanOpened = false;

    //page editor
    private boolean isEditingTextColor = true;
    /**
     * Text view on the page that is being edited, or null when the editing overlay is closed.
     * While it is null, color and size changes reach only the edit box.
     */
    private CustomizedTextView editingTextView = null;
    /**
     * Edit box width minus the side padding on both sides. It is captured on the first layout pass
     * and then kept.
     */
    private int editTextDefaultWidth = 0;
    /**
     * Watcher that currently mirrors the edit box into a page text view. It is kept so editText
     * can detach it before attaching a new one.
     */
    private TextWatcher pageEditorTextWatcher = null;
    private ItemTouchHelper pageItemTouchHelper;

    //color picker
    private Bitmap bitmap;
    /**
     * Full-size image that shows the snapshot the finger drags over; its touch listener samples
     * colors from bitmap.
     */
    private ImageView pageEditorColorPickerImage;
    private RelativeLayout pageEditorColorPickerImageLayout;
    /**
     * Small preview box that follows the finger, positioned by adjustColorPickerImage and
     * moveColorToCenter.
     */
    private RelativeLayout pageEditorColorPickerImagePreview;
    private CircleImageView pageEditorColorPickerColor;

    //page editor layout
    private RelativeLayout pageEditorLayout;

    //page editor upper layout
    private RelativeLayout pageEditorUpperBar;
    private RelativeLayout pageEditorBackBtn;
    private TextView pageEditorUploadBtn;

    //page editor page space
    private SlidingUpPanelLayout pageEditorSliderLayout;
    private RelativeLayout pageEditorPageSpaceParent;
    private RelativeLayout pageEditorPageSpaceLayout;

    //slider layout
    private LinearLayout pageEditorSliderMainLayout;
    private TextView pageEditorLayoutTabBtn;
    private TextView pageEditorMusicTabBtn;
    /**
     * Pager inside the sliding panel that holds the layout and music fragments; the tab buttons
     * switch it without animation.
     */
    private NonSwipeableViewPager pageEditorPager;

    //editing layout
    private RelativeLayout pageEditorTextEditingLayout;
    private View pageEditorEditTextBackground;
    private SeekBar pageEditorTextSizeSeekBar;
    private ImageView pageEditorSoundBtn;

    //floating buttons
    private ImageView pageEditorAddTextBtn;
    private ImageView pageEditorAddDateBtn;
    private ImageView pageEditorMusicBtn;
    private ImageView pageEditorVideoSoundBtn1;
    private ImageView pageEditorVideoSoundBtn2;
    private ImageView pageEditorVideoSoundBtn3;
    private ImageView pageEditorAddMediaBtn;
    /**
     * The sound panel has one slider for music and one for each of three media slots. Slot n maps
     * to index n-1 of the page's custom contents.
     */
    private LinearLayout pageEditorMusicController;
    private LinearLayout pageEditorVideoSoundController1;
    private LinearLayout pageEditorVideoSoundController2;
    private LinearLayout pageEditorVideoSoundController3;
    private SeekBar pageEditorMusicSeekbar;
    private SeekBar pageEditorVideoSoundSeekbar1;
    private SeekBar pageEditorVideoSoundSeekbar2;
    private SeekBar pageEditorVideoSoundSeekbar3;
    private ImageView pageEditorColorPicker;
    private RecyclerView pageEditorColorRecycler;
    private RelativeLayout pageEditorDeleteTextLayout;
    private ImageView pageEditorDeleteTextImage;
    private ImageView pageEditorChangeFontBtn;
    private ImageView pageEditorChangeBgBtn;
    private ImageView pageEditorChangeAlignBtn;
    private CustomizedEditText pageEditorEditText;
    private LinearLayout pageEditorBackgroundColorLayout;
    /**
     * Spacer whose height moves the border view down until it lines up with the page area;
     * showBackgroundColorLayout sets it.
     */
    private View pageEditorBackgroundColorLayoutPadding;
    private View pageEditorBackgroundColorLayoutBorder;
    private RecyclerView pageEditorBackgroundColorRecycler;
    private ImageView pageEditorBackgroundColorPicker;
    private LinearLayout pageEditorMusicControllerLayout;

    //loading layout
    private RelativeLayout pageEditorLoadingLayout;

    //fragments
    private CustomPageEditorLayoutFragment pageEditorLayoutFragment;
    private PageEditorMusicFragment pageEditorMusicFragment;
    private CustomPagerAdapter pageEditorAdapter;

    //recycler adapters
    private PageEditorColorAdapter pageEditorColorAdapter;
    private PageEditorBackgroundColorAdapter pageEditorBackgroundColorAdapter;

    //uploading procedure value
    private RelativeLayout videoUploadProcessLayout;
    private ProgressBar videoUploadProgressBar;
    private TextView videoUploadProcessText;

    /**
     * Last music volume the user chose on the slider, restored when the music button turns sound
     * back on. playMusic resets it to the progress bar maximum.
     */
    public int musicVolume = 0;
    /**
     * Volumes restored when a slot's button turns its video sound back on. Nothing in this class
     * assigns them after this.
     */
    public int videoVolume1 = 10000;
    public int videoVolume2 = 10000;
    public int videoVolume3 = 10000;

    //quick debug change language
    public int mode = 0;
    private String labels = "";

    private ArrayList<Bitmap> bitmaps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_page_editor);
        hideActionBar();
        // getInfo may call finish() when no layout was passed. The view setup below still runs,
        // and the delayed runnable checks isFinishing before it builds a page.
        getInfo();

        pageEditorLayout = findViewById(R.id.pageEditorLayout);
        pageEditorSliderLayout = findViewById(R.id.pageEditorSliderLayout);
        pageEditorSliderMainLayout = findViewById(R.id.pageEditorSliderMainLayout);
        pageEditorUpperBar = findViewById(R.id.pageEditorUpperBar);
        pageEditorBackBtn = findViewById(R.id.pageEditorBackBtn);
        pageEditorUploadBtn = findViewById(R.id.pageEditorUploadBtn);
        pageEditorPageSpaceParent = findViewById(R.id.pageEditorPageSpaceParent);
        pageEditorPageSpaceLayout = findViewById(R.id.pageEditorPageSpaceLayout);
        pageEditorSoundBtn = findViewById(R.id.pageEditorSoundBtn);
        pageEditorAddTextBtn = findViewById(R.id.pageEditorAddTextBtn);
        pageEditorAddDateBtn = findViewById(R.id.pageEditorAddDateBtn);
        pageEditorAddMediaBtn = findViewById(R.id.pageEditorAddMediaBtn);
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
        pageEditorBackgroundColorLayout = findViewById(R.id.pageEditorBackgroundColorLayout);
        pageEditorBackgroundColorLayoutPadding = findViewById(R.id.pageEditorBackgroundColorLayoutPadding);
        pageEditorBackgroundColorLayoutBorder = findViewById(R.id.pageEditorBackgroundColorLayoutBorder);
        pageEditorBackgroundColorRecycler = findViewById(R.id.pageEditorBackgroundColorRecycler);
        pageEditorBackgroundColorPicker = findViewById(R.id.pageEditorBackgroundColorPicker);
        pageEditorLoadingLayout = findViewById(R.id.pageEditorLoadingLayout);
        pageEditorPager = findViewById(R.id.pageEditorPager);
        videoUploadProcessLayout = findViewById(R.id.videoUploadProcessLayout);
        videoUploadProgressBar = findViewById(R.id.videoUploadProgressBar);
        videoUploadProcessText = findViewById(R.id.videoUploadProcessText);

        // The order matters. setLayout registers the measuring listener, setPager creates the
        // panel fragments, and setRecycler binds the color adapters. setButtons then wires
        // listeners that use all of these.
        setLayout();
        setPager();
        setRecycler();
        setButtons();

        // The loading overlay covers the screen until the delayed runnable has placed the first
        // page.
        pageEditorLoadingLayout.setVisibility(View.VISIBLE);

        // The first page is built one second later so the global layout listener has a chance to
        // set fragmentWidth, which CustomPageFragment.newInstance receives. Before that pass the
        // width is still 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing is built once the activity is closing, e.g. without a layout.
                if(isFinishing())
                    return;
                // A page passed for reuse takes priority; otherwise the layout from LAYOUT_TAG is
                // used.
                selectLayout(hasPassedLayout ? passedLayout : selectedLayout);
                pageEditorLoadingLayout.setVisibility(View.INVISIBLE);
            }
        }, 1000);
    }

    /**
     * Reads the launch extras. A missing LAYOUT_TAG shows an error toast and finishes the
     * activity, so a page is only built when selectedLayout came through.
     */
    private void getInfo() {
        Intent getIntent = getIntent();
        selectedLayout = (Layout)getIntent.getSerializableExtra(LAYOUT_TAG);
        // a page's layout and music, passed for "same layout", win over the picked layout
        passedLayout = (Layout)getIntent.getSerializableExtra(PageEditorActivity.PASSED_LAYOUT_TAG);
        passedMusicId = getIntent.getIntExtra(PASSED_MUSIC_ID_TAG, -1);
        if(passedLayout != null)
            hasPassedLayout = true;
        if(selectedLayout == null) {
            PhoneController.makeToast(CustomPageEditorActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public boolean hasPassedLayout() {
        return hasPassedLayout;
    }

    public Layout getPassedLayout() {
        return passedLayout;
    }

    /**
     * True only when PASSED_MUSIC_ID_TAG carried a value other than -1.
     */
    public boolean hasPassedMusic() {
        return passedMusicId != -1;
    }

    public Layout getSelectedLayout() {
        return selectedLayout;
    }

    /**
     * Fetches the passed music by id and plays it on the current page. The response must be a JSON
     * object whose status is true and whose data object is non-null; a missing or null status
     * counts as false. Parse failures are printed and network errors are ignored, so in those
     * cases the page just stays without music.
     */
    public void getPassedMusic() {
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue()
                .add(new HeaderStringRequest(getApplicationContext(),
                        Request.Method.GET,
                        "http://api-server.example/" + MUSIC_URL + passedMusicId,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    boolean status = false;
                                    if(object.has("status") && !object.isNull("status"))
                                        status = object.getBoolean("status");
                                    if(status) {
                                        if(object.has("data") && !object.isNull("data")) {
                                            JSONObject musicObject = object.getJSONObject("data");
                                            // playMusic returns early when there is no page
                                            // fragment. selectLayout starts this request only
                                            // after it has created one.
                                            selectedMusic = JsonParser.getMusic(musicObject);
                                            playMusic(selectedMusic);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }));
    }

    /**
     * Files a sample text under its length tag. Tags other than the six listed are dropped without
     * any error.
     */
    public void addText(String limit, String text) {
        switch (limit) {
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
     * Picks a uniformly random text from the pool for the tag. An empty pool falls back to a fixed
     * default, and an unknown tag returns "MaGg"; for example, getRandomText("len_30") with an
     * empty pool returns "Made from MaGg".
     */
    public String getRandomText(String limit) {
        switch (limit) {
            case "len_15":
                if(text15.size() == 0)
                    return "MaGg";
                // A new Random is made on each call. nextInt(size) yields 0 to size-1, so a pool
                // of 3 can return any of indexes 0, 1 or 2.
                return text15.get(new Random().nextInt(text15.size()));
            case "len_30":
                if(text30.size() == 0)
                    return "Made from MaGg";
                return text30.get(new Random().nextInt(text30.size()));
            case "len_50":
                if(text50.size() == 0)
                    return "Recording my moments with MaGg";
                return text50.get(new Random().nextInt(text50.size()));
            case "len_100":
                if(text100.size() == 0)
                    return "Publishing my video Magazine with MaGg";
                return text100.get(new Random().nextInt(text100.size()));
            case "len_150":
                if(text150.size() == 0)
                    return "Publishing my video Magazine with MaGg";
                return text150.get(new Random().nextInt(text150.size()));
            case "len_300":
                if(text300.size() == 0)
                    return "Publishing my video Magazine with MaGg";
                return text300.get(new Random().nextInt(text300.size()));
        }
        return "MaGg";
    }

    /**
     * Both color lists scroll horizontally. Each adapter is given this activity, which exposes
     * getCurrentTextColor and getCurrentBackgroundColor.
     */
    private void setRecycler() {
        pageEditorColorAdapter= new PageEditorColorAdapter(CustomPageEditorActivity.this);
        pageEditorColorRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        pageEditorColorRecycler.setAdapter(pageEditorColorAdapter);

        pageEditorBackgroundColorAdapter= new PageEditorBackgroundColorAdapter(CustomPageEditorActivity.this);
        pageEditorBackgroundColorRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        pageEditorBackgroundColorRecycler.setAdapter(pageEditorBackgroundColorAdapter);
    }

    private void setLayout() {
        //fade upload button out as the panel slides up
        pageEditorSliderLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float newListOffset) {
                // The offset runs from 0 when collapsed to 1 when fully expanded, so the button
                // fades from opaque to invisible. Halfway up, its alpha is 0.5.
                pageEditorUploadBtn.setAlpha(1.0F - newListOffset);
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }
        });

        // Runs on every global layout pass, not just once, so the page area is resized whenever
        // the parent's measured size changes.
        pageEditorPageSpaceParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int parentWidth = pageEditorPageSpaceParent.getMeasuredWidth();
                int parentHeight = pageEditorPageSpaceParent.getMeasuredHeight();
                bitmapImageWidth = pageEditorLayout.getMeasuredWidth();
                bitmapImageHeight = pageEditorLayout.getMeasuredHeight();
                //width 3 height 4
                int customHeight = (int)(parentWidth * 1.3333334F);
                if(parentHeight >= customHeight) {
                    fragmentWidth = parentWidth;
                    fragmentHeight = customHeight;
                } else {
                    fragmentWidth = (int)(parentHeight / 1.3333334F);
                    fragmentHeight = parentHeight;
                }

                // Centering the page leaves equal gaps on the long side. showBackgroundColorLayout
                // relies on this when it pads by half the leftover height.
                RelativeLayout.LayoutParams pageSpaceParams = new RelativeLayout.LayoutParams(fragmentWidth, fragmentHeight);
                pageSpaceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                pageEditorPageSpaceLayout.setLayoutParams(pageSpaceParams);

                // The deleting point depends on on-screen positions, so it can only be taken after
                // layout.
                if(!gotDeletingPoint)
                    calculateTextDeletingPoint();
                // Captured once the edit box has a measured width; the zero check stops later
                // passes from overwriting it.
                if(editTextDefaultWidth == 0)
                    editTextDefaultWidth = pageEditorEditText.getMeasuredWidth() -
                            (getResources().getDimensionPixelSize(R.dimen.upload_select_layout_editing_text_side_padding) * 2);
            }
        });
    }

    /**
     * Computes the screen point where a dragged text counts as deleted. x is the trashcan's left
     * edge plus half the trashcan size, and y is the page area's top plus its height plus the
     * deleting range. For example, a trashcan at x 500 with size 80 gives 540, and a page top of
     * 200, height 1440 and range 100 give 1740.
     */
    private void calculateTextDeletingPoint() {
        int point[] = new int[2];
        int border[] = new int[2];
        pageEditorDeleteTextImage.getLocationOnScreen(point);
        pageEditorPageSpaceLayout.getLocationOnScreen(border);

        if(deletingPointX == point[0] + (fragmentWidth / 2) &&
                deletingPointY == border[1] + fragmentHeight + getResources().getDimensionPixelSize(R.dimen.page_editor_text_deleting_range)) {
            gotDeletingPoint = true;
        } else {
            deletingPointX = point[0] + (getResources().getDimensionPixelSize(R.dimen.page_editor_trashcan_size) / 2);
            deletingPointY = border[1] + fragmentHeight + getResources().getDimensionPixelSize(R.dimen.page_editor_text_deleting_range);
        }
    }

    /**
     * Exposed together with getDeletingPointY; both stay 0 until the first layout pass.
     */
    public int getDeletingPointX() {
        return deletingPointX;
    }

    public int getDeletingPointY() {
        return deletingPointY;
    }

    /**
     * The order in which fragments are added fixes the tab indexes, LAYOUT_TAB 0 and MUSIC_TAB 1.
     */
    private void setPager() {
        List<Fragment> fragments = new Vector<>();
        pageEditorLayoutFragment = CustomPageEditorLayoutFragment.newInstance();
        pageEditorMusicFragment = PageEditorMusicFragment.newInstance(1);
        fragments.add(pageEditorLayoutFragment);
        fragments.add(pageEditorMusicFragment);

        pageEditorAdapter = new CustomPagerAdapter(getSupportFragmentManager(), fragments);
        pageEditorPager.setAdapter(pageEditorAdapter);

        pageEditorPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Page 1 is the music tab. The sliding panel is given the music fragment's scroll
                // view, so dragging inside that list scrolls it instead of only moving the panel.
                if(i == 1)
                    pageEditorSliderLayout.setScrollableView(pageEditorMusicFragment.getPageEditorMusicScroll());
            }
        });
    }

    /**
     * Language code for content. Mode 0 follows the device setting through StringConverter, 1
     * forces "ko_KR" and 2 forces "en_US"; any other value falls back to the device setting.
     */
    public String getLang() {
        if(mode == 0)
            return StringConverter.getLanguage(getApplicationContext());
        else if(mode == 1)
            return "ko_KR";
        else if(mode == 2)
            return "en_US";
        return StringConverter.getLanguage(getApplicationContext());
    }

    private void setButtons() {
        // Only an admin user gets the upper bar tap, which cycles mode 0 → 1 → 2 → 0 and confirms
        // each step with a toast; getLang reads the result.
        if(MainActivity.isAdmin(InfoSaver.getInstance(getApplicationContext()).getUser())) {
            pageEditorUpperBar.setClickable(true);
            pageEditorUpperBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mode++;
                    if(mode == 3)
                        mode = 0;
                    if(mode == 0)
                        PhoneController.makeToast(CustomPageEditorActivity.this, "Following your phone setting", Toast.LENGTH_SHORT).show();
                    if(mode == 1)
                        PhoneController.makeToast(CustomPageEditorActivity.this, "Showing Korean contents", Toast.LENGTH_SHORT).show();
                    if(mode == 2)
                        PhoneController.makeToast(CustomPageEditorActivity.this, "Showing Global contents", Toast.LENGTH_SHORT).show();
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

        // Tapping the dimmed background around the edit box ends text editing.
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

        // Adding content also closes the sound panel, so the panel does not cover the page.
        pageEditorAddTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageFragment != null) {
                    pageFragment.addText();
                }
                hideMusicController();
            }
        });

        pageEditorAddDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageFragment != null) {
                    pageFragment.addDateText();
                }
                hideMusicController();
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("add_date_custom");
            }
        });

        pageEditorAddMediaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageFragment != null) {
                    // When the count is exactly 3, a further item is refused with a toast;
                    // otherwise the fragment opens media selection.
                    if(pageFragment.currentMediaCount() == 3) {
                        PhoneController.makeToast(CustomPageEditorActivity.this, getString(R.string.up_to_three_videos_only), Toast.LENGTH_SHORT).show();
                    } else {
                        pageFragment.goMediaSelectActivity();
                    }
                }
            }
        });

        // Opens the picker for text color. It hides the editing overlay, has the page show
        // thumbnails, takes a fresh snapshot to sample from, keeps focus on the edit box while
        // hiding the keyboard, and centers the preview. isEditingTextColor tells ACTION_UP where
        // to apply the color.
        pageEditorColorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageEditorColorPickerImageLayout.setVisibility(View.VISIBLE);
                pageEditorTextEditingLayout.setVisibility(View.INVISIBLE);
                pageFragment.showThumbnails();
                isEditingTextColor = true;
                loadCurrentBackground();
                pageEditorEditText.performClick();
                pageEditorEditText.requestFocus();
                PhoneController.hideSoftKeyboard(CustomPageEditorActivity.this);
                moveColorToCenter();
            }
        });

        // Same picker, used for the page background. With isEditingTextColor false, releasing the
        // finger sends the color to changeBackgroundColor and reopens the background color list.
        pageEditorBackgroundColorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageEditorColorPickerImageLayout.setVisibility(View.VISIBLE);
                pageEditorBackgroundColorLayout.setVisibility(View.INVISIBLE);
                pageFragment.showThumbnails();
                isEditingTextColor = false;
                loadCurrentBackground();
                moveColorToCenter();
            }
        });

        // Only ACTION_MOVE samples a pixel, and ACTION_UP applies the last sampled red, green and
        // blue. A tap without any move therefore applies whatever was sampled before, black at
        // first. Returning true keeps the gesture's later events coming to this listener.
        pageEditorColorPickerImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        pageEditorColorPickerImageLayout.setVisibility(View.INVISIBLE);
                        if(isEditingTextColor) {
                            pageEditorTextEditingLayout.setVisibility(View.VISIBLE);
                            changeTextColor(Color.rgb(red, green, blue));
                        } else {
                            pageEditorBackgroundColorLayout.setVisibility(View.VISIBLE);
                            changeBackgroundColor(Color.rgb(red, green, blue));
                        }
                        pageFragment.hideThumbnails();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int)event.getX();
                        int y = (int)event.getY();

                        // Touch coordinates can leave the image while dragging, so they are
                        // clamped to the bitmap. For example, x 1200 on a 1080-wide bitmap reads
                        // column 1079, and x -5 reads column 0.
                        if(x >= bitmap.getWidth()) x = bitmap.getWidth() - 1;
                        else if(x < 0)x = 0;
                        if(y >= bitmap.getHeight()) y = bitmap.getHeight() - 1;
                        else if(y < 0)y = 0;

                        int pixel = bitmap.getPixel(x, y);
                        red = Color.red(pixel);
                        green = Color.green(pixel);
                        blue = Color.blue(pixel);
                        Log.d("magg_logging_tag", "event: " + x + ", " + y);
                        // The preview follows the finger and is tinted with the sampled color.
                        adjustColorPickerImage(x, y);
                        pageEditorColorPickerColor.setColorFilter(Color.rgb(red, green, blue));
                        Log.d("magg_logging_tag", red + ", " + green + ", " + blue);
                        break;
                }
                return true;
            }
        });

        // The font, background and alignment buttons act on editingTextView, which is set while
        // the editing overlay is open.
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
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("add_textBG_custom");
            }
        });

        pageEditorChangeAlignBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTextAlign(editingTextView);
            }
        });

        pageEditorBackgroundColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideBackgroundColorLayout();
            }
        });

        // Toggle. If the page's music is audible, it is muted and the slider drops to 0. Otherwise
        // musicVolume, the last level set by the user or by playMusic, is restored.
        pageEditorMusicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageFragment != null) {
                    if(pageFragment.musicVolume != 0) {
                        pageFragment.setMusicVolume(0);
                        pageEditorMusicSeekbar.setProgress(0);
                    } else {
                        pageFragment.setMusicVolume(musicVolume);
                        pageEditorMusicSeekbar.setProgress(musicVolume);
                    }
                }
            }
        });

        pageEditorMusicSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the page volume and musicVolume. Programmatic setProgress
                // calls from the toggle and from updateMusicController only refresh the icon, so
                // they never overwrite the remembered level.
                if(fromUser && pageFragment != null) {
                    pageFragment.setMusicVolume(progress);
                }
                if(fromUser) {
                    musicVolume = progress;
                }
                if(progress == 0)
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

        // Disabled until music is selected; updateMusicController enables it.
        pageEditorMusicSeekbar.setEnabled(false);

        // Range 0 to 52, so progress + MIN_TEXT_SIZE spans 8 to 60 sp.
        pageEditorTextSizeSeekBar.setMax(MAX_TEXT_SIZE - MIN_TEXT_SIZE);
        pageEditorTextSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires on programmatic changes, including showEditTextLayout's setProgress
                // whenever the value differs.
                changeTextSize(progress + MIN_TEXT_SIZE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Slot 1 is index 0 of the page's custom contents. Nothing happens if the slot is empty or
        // holds a file that is not a video. Otherwise a video with non-zero volume is muted, and a
        // muted one gets videoVolume1 back.
        pageEditorVideoSoundBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageFragment == null)
                    return;
                if(pageFragment.currentMediaCount() >= 1) {
                    if(!VideoPlayerResource.isVideoFile(pageFragment.getCustomContents().get(0).filePath)) {
                        return;
                    }
                    if(pageFragment.getCustomContents().get(0).videoVolume != 0) {
                        pageFragment.setVolume(0, 0);
                        pageEditorVideoSoundSeekbar1.setProgress(0);
                    } else {
                        pageFragment.setVolume(0, videoVolume1);
                        pageEditorVideoSoundSeekbar1.setProgress(videoVolume1);
                    }
                }
            }
        });

        // A user drag sets both the playing volume and the stored videoVolume of content 0. A
        // programmatic change only updates the icon, and only when the slot holds a video.
        pageEditorVideoSoundSeekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(pageFragment == null)
                    return;
                if(pageFragment.currentMediaCount() >= 1) {
                    if(!VideoPlayerResource.isVideoFile(pageFragment.getCustomContents().get(0).filePath)) {
                        return;
                    }
                    if(fromUser) {
                        pageFragment.setVolume(0, progress);
                    }
                    if(fromUser) {
                        pageFragment.getCustomContents().get(0).videoVolume = progress;
                    }
                    if(progress == 0)
                        pageEditorVideoSoundBtn1.setImageResource(R.drawable.img_video_volume_off_1);
                    else
                        pageEditorVideoSoundBtn1.setImageResource(R.drawable.img_video_volume_on_1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Same toggle as slot 1, on content index 1 with videoVolume2.
        pageEditorVideoSoundBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageFragment == null)
                    return;
                if(pageFragment.currentMediaCount() >= 2) {
                    if(!VideoPlayerResource.isVideoFile(pageFragment.getCustomContents().get(1).filePath)) {
                        return;
                    }
                    if(pageFragment.getCustomContents().get(1).videoVolume != 0) {
                        pageFragment.setVolume(1, 0);
                        pageEditorVideoSoundSeekbar2.setProgress(0);
                    } else {
                        pageFragment.setVolume(1, videoVolume2);
                        pageEditorVideoSoundSeekbar2.setProgress(videoVolume2);
                    }
                }
            }
        });

        // Same as the slot 1 slider, for content index 1.
        pageEditorVideoSoundSeekbar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(pageFragment == null)
                    return;
                if(pageFragment.currentMediaCount() >= 2) {
                    if(!VideoPlayerResource.isVideoFile(pageFragment.getCustomContents().get(1).filePath)) {
                        return;
                    }
                    if(fromUser) {
                        pageFragment.setVolume(1, progress);
                    }
                    if(fromUser) {
                        pageFragment.getCustomContents().get(1).videoVolume = progress;
                    }
                    if(progress == 0)
                        pageEditorVideoSoundBtn2.setImageResource(R.drawable.img_video_volume_off_2);
                    else
                        pageEditorVideoSoundBtn2.setImageResource(R.drawable.img_video_volume_on_2);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Same toggle as slot 1, on content index 2 with videoVolume3.
        pageEditorVideoSoundBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageFragment == null)
                    return;
                if(pageFragment.currentMediaCount() >= 3) {
                    if(!VideoPlayerResource.isVideoFile(pageFragment.getCustomContents().get(2).filePath)) {
                        return;
                    }
                    if(pageFragment.getCustomContents().get(2).videoVolume != 0) {
                        pageFragment.setVolume(2, 0);
                        pageEditorVideoSoundSeekbar3.setProgress(0);
                    } else {
                        pageFragment.setVolume(2, videoVolume3);
                        pageEditorVideoSoundSeekbar3.setProgress(videoVolume3);
                    }
                }
            }
        });

        // Same as the slot 1 slider, for content index 2.
        pageEditorVideoSoundSeekbar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(pageFragment == null)
                    return;
                if(pageFragment.currentMediaCount() >= 3) {
                    if(!VideoPlayerResource.isVideoFile(pageFragment.getCustomContents().get(2).filePath)) {
                        return;
                    }
                    if(fromUser) {
                        pageFragment.setVolume(2, progress);
                    }
                    if(fromUser) {
                        pageFragment.getCustomContents().get(2).videoVolume = progress;
                    }
                    if(progress == 0)
                        pageEditorVideoSoundBtn3.setImageResource(R.drawable.img_video_volume_off_3);
                    else
                        pageEditorVideoSoundBtn3.setImageResource(R.drawable.img_video_volume_on_3);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Upload shows the loading overlay, logs the click to Firebase and to the Facebook app
        // events logger, requests garbage collection, and then lets the page fragment build the
        // video.
        pageEditorUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("magg_logging_tag", "Creating Page!");
                pageEditorLoadingLayout.setVisibility(View.VISIBLE);
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_upload_custom");
                System.gc();
                sendFBRecord();
                createPageVideo();
            }
        });
    }

    /**
     * Logs a "click_upload" event through the Facebook SDK's AppEventsLogger.
     */
    private void sendFBRecord() {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("click_upload");
    }

    /**
     * Returns to MainActivity with extras marking an upload in progress. FLAG_ACTIVITY_CLEAR_TOP
     * brings an existing MainActivity to the front and finishes the activities above it.
     * NO_ANIMATION and overridePendingTransition(0, 0) both suppress the transition, and finish()
     * also closes this editor.
     */
    public void goMainActivity() {
        Intent goMainIntent = new Intent(getApplicationContext(), MainActivity.class);
        goMainIntent.putExtra("magg is uploading page tag", true);
        goMainIntent.putExtra("magg uploading progress tag", 42);
        goMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(goMainIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    public int getLayoutType() {
        return 1;
    }

    /**
     * Last color sampled by the picker's ACTION_MOVE and applied on ACTION_UP; it starts as black.
     */
    int red = 0;
    int green = 0;
    int blue = 0;
    /**
     * Places the preview box centered horizontally on the finger and above it by its own height
     * plus a margin, then clamps it inside the bitmap area. With a 100x100 box, margin 20 and a
     * 1080x1920 bitmap, a touch at (50, 300) gives x 0 and y 180. A touch at (1070, 50) gives x
     * 1020, clamped to 980, and y -70, clamped to 0.
     */
    private void adjustColorPickerImage(int x, int y) {
        int imageWidth = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_width);
        int imageHeight = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_height);
        int margin = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_bottom_margin);
        x -= (imageWidth / 2);
        y -= imageHeight + margin;
        if(x > (bitmapImageWidth - imageWidth))
            x = bitmapImageWidth - imageWidth;
        else if(x < 0)
            x = 0;
        if(y > (bitmapImageHeight - imageHeight))
            y = bitmapImageHeight - imageHeight;
        else if(y < 0)
            y = 0;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        params.leftMargin = x;
        params.topMargin = y;
        pageEditorColorPickerImagePreview.setLayoutParams(params);
    }

    /**
     * Initial preview position when the picker opens: centered in the bitmap area and raised by
     * the margin. For example, 1080x1920 with a 100x100 box and margin 20 gives (490, 890).
     */
    private void moveColorToCenter() {
        int imageWidth = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_width);
        int imageHeight = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_height);
        int margin = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_bottom_margin);
        int x = bitmapImageWidth / 2 - (imageWidth / 2);
        int y = bitmapImageHeight / 2 - (imageHeight / 2) - margin;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        params.leftMargin = x;
        params.topMargin = y;
        pageEditorColorPickerImagePreview.setLayoutParams(params);
    }

    /**
     * Snapshots pageEditorSliderMainLayout on white and stretches it to bitmapImageWidth x
     * bitmapImageHeight, the same area the preview is clamped to. The picker then samples pixels
     * from this copy, not from the live views.
     */
    private void loadCurrentBackground() {
        Log.d("magg_logging_tag", "bitmap: " + bitmapImageWidth + ", " + bitmapImageHeight);
        bitmap = getBitmapFromView(pageEditorSliderMainLayout, Color.WHITE);
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmapImageWidth, bitmapImageHeight, false);
        Glide.with(getApplicationContext()).load(bitmap).into(pageEditorColorPickerImage);
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size after filling it with
     * defaultColor, so transparent parts come out in that color. The view must already be laid
     * out, because a zero width or height makes Bitmap.createBitmap throw.
     */
    public Bitmap getBitmapFromView(View view, int defaultColor) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(defaultColor);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Cycles the alignment left → center → right → left. It sets the button icon to the new
     * alignment and applies it to both the page text and the edit box. Any other gravity resets to
     * start, vertically centered.
     */
    private void changeTextAlign(CustomizedTextView textView) {
        int result = Gravity.START | Gravity.CENTER_VERTICAL;
        switch(textView.getGravity()) {
            case Gravity.CENTER:
                pageEditorChangeAlignBtn.setImageResource(R.drawable.img_text_right_align);
                result = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
            case Gravity.START | Gravity.CENTER_VERTICAL:
                pageEditorChangeAlignBtn.setImageResource(R.drawable.img_text_center_align);
                result = Gravity.CENTER;
                break;
            case Gravity.END | Gravity.CENTER_VERTICAL:
                pageEditorChangeAlignBtn.setImageResource(R.drawable.img_text_left_align);
                result = Gravity.START | Gravity.CENTER_VERTICAL;
                break;
            default:
                pageEditorChangeAlignBtn.setImageResource(R.drawable.img_text_left_align);
                break;
        }
        textView.setGravity(result);
        pageEditorEditText.setGravity(result);
    }

    /**
     * Position of the font name in Font.FONT_LIST, or -1 when the name is not in the list.
     */
    public int getCurrentFontIdx(String fontName) {
        List<String> fontList = Arrays.asList(Font.FONT_LIST);
        return fontList.indexOf(fontName);
    }

    /**
     * Moves to the next font and wraps after the last one; an unknown font, at index -1, becomes
     * index 0. With four fonts, index 3 wraps to 0.
     */
    private void changeTextFont(CustomizedTextView textView) {
        int current = getCurrentFontIdx(textView.getCurrentFont());
        if(current + 1 >= Font.FONT_LIST.length) {
            current = 0;
        } else {
            ++current;
        }
        String font = Font.FONT_LIST[current];
        textView.setFont(font);
        pageEditorEditText.setFont(font);
    }

    /**
     * Both views switch together, so the edit box mirrors the page text's background state.
     */
    private void changeTextBg(CustomizedTextView textView) {
        textView.switchTextBackground();
        pageEditorEditText.switchTextBackground();
    }

    /**
     * Notifying the color list redraws it after the current text color has changed.
     */
    public void changeTextColor(int colorInt) {
        if(editingTextView != null)
            editingTextView.setTextColor(colorInt);
        pageEditorEditText.setTextColor(colorInt);
        pageEditorColorAdapter.notifyDataSetChanged();
    }

    /**
     * White when no text is being edited.
     */
    public int getCurrentTextColor() {
        if(editingTextView != null)
            return editingTextView.getCurrentColor();
        return Color.WHITE;
    }

    /**
     * Size is set in sp, while showEditTextLayout copies the text view's size in pixels.
     */
    public void changeTextSize(int size) {
        if(editingTextView != null)
            editingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        pageEditorEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Delegates to the page, which owns the background, so a page fragment must exist.
     */
    public void changeBackgroundColor(int color) {
        pageFragment.loadBackground(color);
    }

    public void notifyBackgroundColorChanged() {
        pageEditorBackgroundColorAdapter.notifyDataSetChanged();
    }

    /**
     * Both tab buttons jump to their tab without animation and open the panel.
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
        if(pageEditorSliderLayout != null)
            pageEditorSliderLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    public void collapseSlidingLayout() {
        if(pageEditorSliderLayout != null)
            pageEditorSliderLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public void enableSlidingLayout(boolean enable) {
        pageEditorSliderLayout.setTouchEnabled(enable);
    }

    /**
     * Replaces the page. The old fragment's video is paused and released before the fragment is
     * removed, the page area is cleared, and a new CustomPageFragment is built for the layout at
     * the current fragmentWidth. Resetting the sound controls clears selectedMusic, and only after
     * that is passed music requested, so the reset cannot wipe it. The passed music is fetched
     * again each time the passed layout is selected.
     */
    public void selectLayout(Layout layout) {
        selectedLayout = layout;
        if(pageFragment != null) {
            pageFragment.pauseVideo();
            pageFragment.releaseVideo();
            // commit() only schedules the removal, while removeAllViews below clears the page area
            // straight away.
            getSupportFragmentManager().beginTransaction().remove(pageFragment).commit();
        }
        pageEditorPageSpaceLayout.removeAllViews();
        pageFragment = CustomPageFragment.newInstance(layout, fragmentWidth);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.pageEditorPageSpaceLayout, pageFragment)
                .commit();
        hideMusicController();
        resetSoundController();
        // The music passed with the layout plays on its page (it cannot play before there is one).
        if(layout == passedLayout && hasPassedMusic())
            getPassedMusic();
    }

    public int getEditTextDefaultWidth() {
        return editTextDefaultWidth;
    }

    /**
     * Opens the editing overlay for a text on the page. Any earlier watcher is detached first, so
     * only this layout's text view follows the edit box, and every change in the box is then
     * copied to it. The box takes the layout's current width and height and gets the same border
     * padding on all four sides.
     */
    public void editText(CustomizedTextLayout layout) {
        if(pageEditorTextWatcher != null)
            pageEditorEditText.removeTextChangedListener(pageEditorTextWatcher);
        showEditTextLayout(layout.textView);
        pageEditorTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // The whole text is copied on each change, not just the changed range.
                layout.textView.setText(text);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        pageEditorEditText.addTextChangedListener(pageEditorTextWatcher);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pageEditorEditText.getLayoutParams();
        params.width = layout.getCurrentWidth();
        params.height = layout.getCurrentHeight();
        pageEditorEditText.setLayoutParams(params);
        pageEditorEditText.setPadding(getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding));
    }

    /**
     * Lines the color list's border up with the page. The spacer height is the upper bar height
     * plus half of the parent's leftover height; a 1500 px parent with a 1440 px page gives bar
     * height + 30. The border takes the page's size.
     */
    public void showBackgroundColorLayout() {
        pageEditorBackgroundColorLayoutPadding.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height) + (pageEditorPageSpaceParent.getMeasuredHeight() - fragmentHeight) / 2));
        pageEditorBackgroundColorLayoutBorder.setLayoutParams(new LinearLayout.LayoutParams(
                fragmentWidth, fragmentHeight
        ));
        pageEditorBackgroundColorLayout.setVisibility(View.VISIBLE);
    }

    public void hideBackgroundColorLayout() {
        pageEditorBackgroundColorLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing without a page. It resets musicVolume to the progress bar maximum, so each
     * newly played track starts at full slider volume, and then refreshes the controls.
     */
    public void playMusic(Music music) {
        if(pageFragment == null)
            return;
        selectedMusic = music;
        musicVolume = getResources().getInteger(R.integer.progress_bar_max);
        pageFragment.playMusic(music);
        updateMusicController();
    }

    /**
     * Also does nothing without a page. Clearing selectedMusic before the refresh disables the
     * music slider and sets it to 0.
     */
    public void removeMusic() {
        if(pageFragment == null)
            return;
        pageFragment.releaseMusic();
        selectedMusic = null;
        updateMusicController();
    }

    public Music getSelectedMusic() {
        return selectedMusic;
    }

    /**
     * Converts pixels to sp using scaledDensity; for example, 60 px at 3.0 is 20 sp.
     */
    private float getSp(float px) {
        return px / getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Integer.MIN_VALUE signals that no page exists yet.
     */
    public int getCurrentBackgroundColor() {
        if(pageFragment != null) {
            return pageFragment.getCurrentBackgroundColor();
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Fills the edit box from the text view: text, size, alignment icon, background flag, color
     * and font. editingTextView is set first because the size slider's listener, triggered by
     * setProgress below, resizes editingTextView. The slider gets the size converted back to sp,
     * so 60 px at scaledDensity 3 gives progress 20 - 8 = 12.
     */
    private void showEditTextLayout(CustomizedTextView textView) {
        editingTextView = textView;
        pageEditorEditText.setText(textView.getText().toString());
        pageEditorEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * 0.9602F);
        pageEditorEditText.performClick();
        pageEditorEditText.requestFocus();
        // Calling selectAll after moving the cursor to the end leaves the whole text selected, so
        // typing replaces it.
        pageEditorEditText.setSelection(pageEditorEditText.getText().length());
        pageEditorEditText.selectAll();
        PhoneController.showSoftKeyboard(CustomPageEditorActivity.this, pageEditorEditText);
        pageEditorTextEditingLayout.setVisibility(View.VISIBLE);
        // Upload is hidden while editing, and hideEditTextLayout shows it again.
        pageEditorUploadBtn.setVisibility(View.INVISIBLE);
        pageEditorTextSizeSeekBar.setProgress((int)getSp(textView.getTextSize()) - MIN_TEXT_SIZE);
        switch(textView.getGravity()) {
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
                break;
        }
        pageEditorEditText.setGravity(textView.getGravity());
        pageEditorEditText.hasBackground = textView.hasBackground;
        pageEditorEditText.setTextColor(textView.getCurrentColor());
        pageEditorEditText.setFont(textView.getCurrentFont());
        pageEditorColorAdapter.notifyDataSetChanged();
    }

    /**
     * Clearing editingTextView stops later color and size changes from reaching the page text.
     */
    private void hideEditTextLayout() {
        PhoneController.hideSoftKeyboard(CustomPageEditorActivity.this);
        pageEditorTextEditingLayout.setVisibility(View.INVISIBLE);
        pageEditorUploadBtn.setVisibility(View.VISIBLE);
        editingTextView = null;
    }

    public void showTextDeletingLayout(boolean show) {
        if(show)
            pageEditorDeleteTextLayout.setVisibility(View.VISIBLE);
        else
            pageEditorDeleteTextLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Further calls while the trashcan is open do nothing.
     */
    public void openTrashcan() {
        if(!isTrashcanOpened) {
            pageEditorDeleteTextImage.setImageResource(R.drawable.img_trashcan_opened);
            PhoneController.vibratePhone(getApplicationContext());
            isTrashcanOpened = true;
        }
    }

    public void closeTrashcan() {
        if(isTrashcanOpened) {
            pageEditorDeleteTextImage.setImageResource(R.drawable.img_trashcan_closed);
            isTrashcanOpened = false;
        }
    }

    /**
     * Only INVISIBLE counts as closed; any other state, including GONE, is treated as shown and is
     * switched to INVISIBLE.
     */
    private void switchMusicControllerVisibility() {
        if(pageEditorMusicControllerLayout.getVisibility() == View.INVISIBLE) {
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
     * Brings the sound panel in line with the page. The music slider is enabled and shows
     * musicVolume only while music is selected. Each media slot's slider is enabled only if that
     * many items exist and the item is a video file. With two items where the second is an image,
     * slot 1 is enabled, and slots 2 and 3 are disabled at 0.
     */
    public void updateMusicController() {
        if(selectedMusic == null) {
            pageEditorMusicBtn.setImageResource(R.drawable.img_music_volume_off);
            pageEditorMusicSeekbar.setProgress(0);
            pageEditorMusicSeekbar.setEnabled(false);
        } else {
            pageEditorMusicBtn.setImageResource(R.drawable.img_music_volume_on);
            pageEditorMusicSeekbar.setProgress(musicVolume);
            pageEditorMusicSeekbar.setEnabled(true);
        }
        if(pageFragment != null) {
            int count = pageFragment.currentMediaCount();
            if(count >= 1) {
                if(!VideoPlayerResource.isVideoFile(pageFragment.getCustomContents().get(0).filePath)) {
                    pageEditorVideoSoundBtn1.setImageResource(R.drawable.img_video_volume_off_1);
                    pageEditorVideoSoundSeekbar1.setProgress(0);
                    pageEditorVideoSoundSeekbar1.setEnabled(false);
                } else {
                    pageEditorVideoSoundBtn1.setImageResource(R.drawable.img_video_volume_on_1);
                    pageEditorVideoSoundSeekbar1.setProgress(pageFragment.getCustomContents().get(0).videoVolume);
                    pageEditorVideoSoundSeekbar1.setEnabled(true);
                }
            } else {
                pageEditorVideoSoundBtn1.setImageResource(R.drawable.img_video_volume_off_1);
                pageEditorVideoSoundSeekbar1.setProgress(0);
                pageEditorVideoSoundSeekbar1.setEnabled(false);
            }
            if(count >= 2) {
                if(!VideoPlayerResource.isVideoFile(pageFragment.getCustomContents().get(1).filePath)) {
                    pageEditorVideoSoundBtn2.setImageResource(R.drawable.img_video_volume_off_2);
                    pageEditorVideoSoundSeekbar2.setProgress(0);
                    pageEditorVideoSoundSeekbar2.setEnabled(false);
                } else {
                    pageEditorVideoSoundBtn2.setImageResource(R.drawable.img_video_volume_on_2);
                    pageEditorVideoSoundSeekbar2.setProgress(pageFragment.getCustomContents().get(1).videoVolume);
                    pageEditorVideoSoundSeekbar2.setEnabled(true);
                }
            } else {
                pageEditorVideoSoundBtn2.setImageResource(R.drawable.img_video_volume_off_2);
                pageEditorVideoSoundSeekbar2.setProgress(0);
                pageEditorVideoSoundSeekbar2.setEnabled(false);
            }
            if(count >= 3) {
                if(!VideoPlayerResource.isVideoFile(pageFragment.getCustomContents().get(2).filePath)) {
                    pageEditorVideoSoundBtn3.setImageResource(R.drawable.img_video_volume_off_3);
                    pageEditorVideoSoundSeekbar3.setProgress(0);
                    pageEditorVideoSoundSeekbar3.setEnabled(false);
                } else {
                    pageEditorVideoSoundBtn3.setImageResource(R.drawable.img_video_volume_on_3);
                    pageEditorVideoSoundSeekbar3.setProgress(pageFragment.getCustomContents().get(2).videoVolume);
                    pageEditorVideoSoundSeekbar3.setEnabled(true);
                }
            } else {
                pageEditorVideoSoundBtn3.setImageResource(R.drawable.img_video_volume_off_3);
                pageEditorVideoSoundSeekbar3.setProgress(0);
                pageEditorVideoSoundSeekbar3.setEnabled(false);
            }
        }
    }

    /**
     * Clears the selected music, refreshes the controls, and then sets all three media sliders to
     * the maximum. These changes reach the listeners with fromUser false, so they only update
     * icons, and only for slots that hold videos.
     */
    public void resetSoundController() {
        selectedMusic = null;
        updateMusicController();
        int volume = getResources().getInteger(R.integer.progress_bar_max);
        pageEditorVideoSoundSeekbar1.setProgress(volume);
        pageEditorVideoSoundSeekbar2.setProgress(volume);
        pageEditorVideoSoundSeekbar3.setProgress(volume);
    }

    /**
     * Without a page there is nothing to export, so an error toast is shown instead.
     */
    private void createPageVideo() {
        if(pageFragment == null) {
            PhoneController.makeToast(CustomPageEditorActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
            return;
        }
        pageFragment.createPageVideo();
    }

    /**
     * The dialog is shown first, then its live window gets a transparent background and full
     * width.
     */
    private void showExitCheckDialog() {
        ActivityExitCheckingDialog dialog = new ActivityExitCheckingDialog(CustomPageEditorActivity.this);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Makes the progress overlay visible and writes the message with the percent. For example,
     * ("Uploading", 40) shows "Uploading 40%" and sets the bar to 40.
     */
    public void showUploadProcess(String message, int percent) {
        videoUploadProcessLayout.setVisibility(View.VISIBLE);
        videoUploadProgressBar.setVisibility(View.VISIBLE);
        videoUploadProcessText.setText(message + " " + percent + "%");
        videoUploadProgressBar.setProgress(percent);
    }

    private void hideActionBar() {
        if(getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("editor_view_custom");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MaGg.activityPaused in onPause.
        MaGg.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MaGg.activityPaused();
    }

    @Override
    protected void onDestroy() {
        // Frees the pixel memory of the last picker snapshot before the activity goes away.
        if(bitmap != null)
            bitmap.recycle();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time, in this order: expanded panel, color picker, text
        // editing, sound panel, background color list. Only when none of these is open does it ask
        // whether to leave.
        if(pageEditorSliderLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            pageEditorSliderLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        } else if(pageEditorColorPickerImageLayout.getVisibility() == View.VISIBLE) {
            // Back returns to whichever panel opened the picker, as lifting the finger does.
            pageEditorColorPickerImageLayout.setVisibility(View.INVISIBLE);
            if(isEditingTextColor)
                pageEditorTextEditingLayout.setVisibility(View.VISIBLE);
            else
                pageEditorBackgroundColorLayout.setVisibility(View.VISIBLE);
            pageFragment.hideThumbnails();
            return;
        } else if(pageEditorTextEditingLayout.getVisibility() == View.VISIBLE) {
            hideEditTextLayout();
            return;
        } else if(pageEditorMusicControllerLayout.getVisibility() == View.VISIBLE) {
            hideMusicController();
            return;
        } else if(pageEditorBackgroundColorLayout.getVisibility() == View.VISIBLE) {
            hideBackgroundColorLayout();
            return;
        }
        showExitCheckDialog();
    }
}
