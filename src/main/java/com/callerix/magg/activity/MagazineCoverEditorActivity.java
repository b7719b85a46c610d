/*
 * Runs the cover editing screen for a magazine. It reads the cover file path, the page list and
 * the total duration from the launching intent, decides from the file name whether the cover is a
 * video or an image, and hosts the matching cover editing fragment in a 3:4 box inside the cover
 * space. Cover layouts and pools of suggestion texts come from one server request; the first
 * layout is selected automatically, and the sliding panel pager offers every layout plus one
 * layout-less page. Once editText receives a text layout, the bottom editor's font, alignment,
 * background, size seek bar and screenshot-based color picker all act on that view through
 * editingTextView. Public getters expose the trash-can point, the default edit width, the random
 * texts, the pages, the selected layout and the language, and the upload button hands cover
 * creation to whichever fragment is active.
 */
package com.callerix.magg.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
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
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.callerix.magg.R;
import com.callerix.magg.adapter.CustomPagerAdapter;
import com.callerix.magg.adapter.MagazineCoverEditorPageThumbnailAdapter;
import com.callerix.magg.adapter.PageEditorColorAdapter;
import com.callerix.magg.fragment.ActivityExitCheckingDialog;
import com.callerix.magg.fragment.CoverEditingFragment;
import com.callerix.magg.fragment.MagazineCoverLayoutFragment;
import com.callerix.magg.fragment.MagazineEditorTutorialDialog;
import com.callerix.magg.fragment.PhotoCoverEditingFragment;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Font;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Page;
import com.callerix.magg.view.CustomizedTextLayout;
import com.callerix.magg.view.OnStartDragListener;
import com.callerix.magg.view.SimpleItemLongTouchHelperCallback;
import com.callerix.magg.view.font.CustomizedEditText;
import com.callerix.magg.view.font.CustomizedTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One session uses only one of coverEditingFragment and photoCoverEditingFragment, chosen by
 * isVideo in getInfo. The add-text, add-date and upload paths branch on that flag, and they do
 * nothing or show an error while the chosen fragment is still null.
 */
public class MagazineCoverEditorActivity extends AppCompatActivity {

    /***********************************************************************************************
     * variables
     ***********************************************************************************************/

    // api paths and intent tags
    public static final String MAGAZINE_URL = "api/magazine";
    /**
     * Relative path appended to the server base in getLayouts; its query asks only for cover-type
     * layouts.
     */
    public static final String LAYOUT_URL = "api/layout?type=cover";  // layout get api
    /**
     * Intent extra keys read in getInfo. setRecycler treats the duration as whole seconds, and it
     * defaults to 0 when absent. The pages extra is cast to an ArrayList of Page. The file path
     * extra alone decides video versus image, by its extension.
     */
    public static final String PAGES_DURATION_TAG = "magg pages duration tag";
    public static final String PAGES_TAG = "magg pages tag";
    public static final String COVER_FILE_PATH_TAG = "magg cover file path tag";

    // layout
    private RelativeLayout magazineCoverEditorLayout;
    // upper bar, back button, cover space
    private RelativeLayout magazineCoverEditorUpperBar, magazineCoverEditorBackBtn, magazineCoverEditorCoverSpaceLayout;
    private TextView magazineCoverEditorUploadBtn;
    // sliding panel layout and main layout
    private SlidingUpPanelLayout magazineCoverEditorSliderLayout;
    private LinearLayout magazineCoverEditorMainLayout; // 색 추출용 스크린샷 대상 layout
    private RelativeLayout magazineCoverEditorCoverSpaceParent;

    // 상단 버튼
    private ImageView magazineCoverEditorAddTextBtn, magazineCoverEditorAddDateBtn, magazineCoverEditorSwitchOrderBtn;

    // 에디팅
    private RelativeLayout magazineCoverEditorDeleteTextLayout; // 텍스트 삭제 레이아웃
    private ImageView magazineCoverEditorDeleteTextImage; // 삭제 이미지 뷰

    private TextView magazineCoverEditorLayoutTabBtn;
    /* 컬러 피커 레이아웃, 미리보기 레이아웃 */
    private RelativeLayout magazineCoverEditorColorPickerImageLayout, magazineCoverEditorColorPickerImagePreview;
    private ImageView magazineCoverEditorColorPickerImage;
    private CircleImageView magazineCoverEditorColorPickerColor;
    private RelativeLayout magazineCoverEditorTextEditingLayout; // 텍스트 편집 레이아웃
    private PageEditorColorAdapter magazineCoverEditorColorAdapter;
    private RecyclerView magazineCoverEditorColorRecycler;
    private ImageView magazineCoverEditorColorPicker; // 컬러 피커 버튼
    private ImageView magazineCoverEditorChangeFontBtn, magazineCoverEditorChangeBgBtn, magazineCoverEditorChangeAlignBtn; // 추가 변경 버튼
    private CustomizedEditText magazineCoverEditorEditText; // 에디트 텍스트
    private SeekBar magazineCoverEditorTextSizeSeekBar; // 활성화된 텍스트뷰를 수정하는 seekbar
    private View magazineCoverEditorEditTextBackground; // 클릭 시 키패드가 내려가는 뷰

    // slide up panel - front
    private RelativeLayout magazineCoverEditorSwitchOrder;
    private TextView magazineCoverSelectorInfoText;
    private RecyclerView magazineCoverSelectorThumbnailRecycler;
    private ItemTouchHelper magazineCoverEditorPageThumbnailHelper;
    private MagazineCoverEditorPageThumbnailAdapter magazineCoverEditorPageThumbnailAdapter;
    /**
     * getInfo replaces this empty list with the list from the intent before setRecycler passes it
     * to the thumbnail adapter and getPages returns it.
     */
    private ArrayList<Page> pages = new ArrayList<>();

    // slide up panel - back
    private RelativeLayout magazineCoverEditorSwitchLayout; // 레이아웃 스위치 레이아웃
    private ImageView magazineCoverEditorLayoutCloseBtn; // 레이아웃 스위치 레이아웃 접기 버튼
    private RelativeLayout magazineCoverEditorLayoutPagerParent;
    private ViewPager magazineCoverEditorLayoutPager;
    private CustomPagerAdapter magazineCoverEditorLayoutPagerAdapter;
    /**
     * Filled by getLayouts in server order. Pager position i shows layouts.get(i), and position
     * layouts.size() is the extra page built with a null layout.
     */
    private ArrayList<Layout> layouts = new ArrayList<>();
    /**
     * layoutCount is set from the response's total_count. pageIndex goes up by one for each
     * response that reports has_after as true.
     */
    private int layoutCount = 0;
    private int pageIndex = 0;
    private boolean hasAfter = false;
    private RelativeLayout magazineCoverEditorLoadingLayout;

    // current background image
    private Bitmap bitmap;
    /**
     * The bitmap field holds the screenshot the color picker samples; it is rebuilt each time the
     * picker opens and recycled in onDestroy. bitmapImageWidth and bitmapImageHeight are the root
     * layout's measured size, written by the global layout listener. The scaled screenshot, the
     * touch clamping and the preview placement all use this size.
     */
    private int bitmapImageWidth, bitmapImageHeight;

    // magazine info
    private String filePath;

    /**
     * Whole seconds, used only to build the info line in setRecycler; 0 when the extra is missing.
     */
    private int magazineDuration = 0;

    /**
     * Set once in getInfo from the guessed MIME type of filePath. It chooses which fragment type
     * selectLayout creates and which fragment the buttons call.
     */
    private boolean isVideo = true;

    // cover media
    private int mediaLength, mediaWidth, mediaHeight, mediaRotation;

    // custom text
    private ArrayList<String> text15 = new ArrayList<>();
    /**
     * Suggestion text pools matching the server's len_15 to len_300 groups. addText fills them,
     * clearRandomText empties them and getRandomText picks from them.
     */
    private ArrayList<String> text30 = new ArrayList<>();
    private ArrayList<String> text50 = new ArrayList<>();
    private ArrayList<String> text100 = new ArrayList<>();
    private ArrayList<String> text150 = new ArrayList<>();
    private ArrayList<String> text300 = new ArrayList<>();

    // deleting point
    private boolean gotDeletingPoint = false;
    /**
     * Screen coordinates of the point used for deleting text. calculateTextDeletingPoint computes
     * them from the trash-can image and the cover space, and gotDeletingPoint stops the layout
     * listener from recomputing them once it is set.
     */
    private int deletingPointX = 0, deletingPointY = 0;

    // trashcan open or not ( is in deleting range? )
    private boolean isInDeletingRange = false;
    /**
     * isTrashcanOpened makes openTrashcan and closeTrashcan act only when the state actually
     * changes, so repeated calls do not vibrate again or reload the image.
     */
    private boolean isTrashcanOpened = false;

    // editing textview and setting for edit text
    private CustomizedTextView editingTextView = null;
    /**
     * editingTextView is the view the bottom editor currently mirrors, or null when the editor is
     * closed. editTextDefaultWidth is measured once, in the layout listener.
     */
    private int editTextDefaultWidth = 0;

    /**
     * Kept so editText can detach the previous watcher before attaching one bound to the newly
     * edited layout.
     */
    private TextWatcher magazineCoverEditorTextWatcher = null;

    /**
     * Last picker sample. ACTION_UP applies these values even when no move happened, so a tap
     * without dragging reuses the previous sample; before any sample the int defaults give rgb(0,
     * 0, 0), which is black.
     */
    int red, green, blue;
    /**
     * The layout most recently passed to selectLayout. It is null until the first layout response
     * arrives, and stays null if the server returns no layouts.
     */
    private Layout selectedLayout = null;

    // fragment size
    private int fragmentWidth, fragmentHeight;

    // cover editing fragment
    private CoverEditingFragment coverEditingFragment = null;
    /**
     * selectLayout creates only the field that matches isVideo. Both fields stay null until a
     * layout is selected, which is why the add and upload handlers check for null.
     */
    private PhotoCoverEditingFragment photoCoverEditingFragment = null;

    /**
     * Content language mode, cycled by admins tapping the upper bar. 0 follows the phone setting,
     * 1 forces Korean and 2 forces global content; getLang turns the mode into a locale string.
     */
    public int mode = 0;

    /***********************************************************************************************
     * on create
     ***********************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magazine_cover_editor);

        hideActionBar();

        // getInfo must run before setRecycler and getLayouts. The thumbnail adapter and info line
        // need the pages and duration, and selectLayout needs the file path, the media sizes and
        // isVideo.
        getInfo();

        magazineCoverEditorLayout = findViewById(R.id.magazineCoverEditorLayout); // main layout
        magazineCoverEditorSliderLayout = findViewById(R.id.magazineCoverEditorSliderLayout); // sliding panel
        magazineCoverEditorMainLayout = findViewById(R.id.magazineCoverEditorMainLayout);

        magazineCoverEditorUpperBar = findViewById(R.id.magazineCoverEditorUpperBar); // upper bar
        magazineCoverEditorBackBtn = findViewById(R.id.magazineCoverEditorBackBtn);
        magazineCoverEditorUploadBtn = findViewById(R.id.magazineCoverEditorUploadBtn);
        magazineCoverEditorCoverSpaceParent = findViewById(R.id.magazineCoverEditorCoverSpaceParent);
        magazineCoverEditorCoverSpaceLayout = findViewById(R.id.magazineCoverEditorCoverSpaceLayout);
        magazineCoverEditorAddTextBtn = findViewById(R.id.magazineCoverEditorAddTextBtn); // add text
        magazineCoverEditorAddDateBtn = findViewById(R.id.magazineCoverEditorAddDateBtn);
        magazineCoverEditorSwitchOrderBtn = findViewById(R.id.magazineCoverEditorSwitchOrderBtn);

        magazineCoverEditorDeleteTextLayout = findViewById(R.id.magazineCoverEditorDeleteTextLayout); // delete layout
        magazineCoverEditorDeleteTextImage = findViewById(R.id.magazineCoverEditorDeleteTextImage);

        magazineCoverEditorLayoutTabBtn = findViewById(R.id.magazineCoverEditorLayoutTabBtn); // 레이아웃 탭 버튼

        magazineCoverEditorColorPickerImageLayout = findViewById(R.id.magazineCoverEditorColorPickerImageLayout); // 픽커 그림
        magazineCoverEditorColorPickerImage = findViewById(R.id.magazineCoverEditorColorPickerImage);
        magazineCoverEditorColorPickerImagePreview = findViewById(R.id.magazineCoverEditorColorPickerImagePreview);
        magazineCoverEditorColorPickerColor = findViewById(R.id.magazineCoverEditorColorPickerColor);
        magazineCoverEditorTextEditingLayout = findViewById(R.id.magazineCoverEditorTextEditingLayout); // text 수정 레이아웃
        magazineCoverEditorEditTextBackground = findViewById(R.id.magazineCoverEditorEditTextBackground);
        magazineCoverEditorColorRecycler = findViewById(R.id.magazineCoverEditorColorRecycler); // 기본 color adapter
        magazineCoverEditorColorPicker = findViewById(R.id.magazineCoverEditorColorPicker); // 컬러 피커 버튼
        magazineCoverEditorChangeFontBtn = findViewById(R.id.magazineCoverEditorChangeFontBtn); // 폰트 변경 버튼
        magazineCoverEditorChangeBgBtn = findViewById(R.id.magazineCoverEditorChangeBgBtn); // 백그라운드 변경 버튼
        magazineCoverEditorChangeAlignBtn = findViewById(R.id.magazineCoverEditorChangeAlignBtn); // 정렬 변경 버튼
        magazineCoverEditorEditText = findViewById(R.id.magazineCoverEditorEditText); // 에디트 텍스트
        magazineCoverEditorTextSizeSeekBar = findViewById(R.id.magazineCoverEditorTextSizeSeekBar); // 사이즈 seekbar

        magazineCoverEditorSwitchOrder = findViewById(R.id.magazineCoverEditorSwitchOrder); // 뒤집어지는 레이아웃의 앞면
        magazineCoverSelectorInfoText = findViewById(R.id.magazineCoverSelectorInfoText); // 정보 text view
        magazineCoverSelectorThumbnailRecycler = findViewById(R.id.magazineCoverSelectorThumbnailRecycler); // thumbnail recycler view

        magazineCoverEditorSwitchLayout = findViewById(R.id.magazineCoverEditorSwitchLayout); // 뒤집어지는 레이아웃
        magazineCoverEditorLayoutCloseBtn = findViewById(R.id.magazineCoverEditorLayoutCloseBtn); // layout close btn
        magazineCoverEditorLayoutPagerParent = findViewById(R.id.magazineCoverEditorLayoutPagerParent);
        magazineCoverEditorLayoutPager = findViewById(R.id.magazineCoverEditorLayoutPager); // layout 선택 viewPager

        magazineCoverEditorLoadingLayout = findViewById(R.id.magazineCoverEditorLoadingLayout); // 로딩 레이아웃

        // setLayout only registers the global layout listener. fragmentWidth, fragmentHeight, the
        // bitmap size and the deleting point are filled later by that listener, not synchronously
        // in onCreate.
        setLayout();
        setRecycler();
        setButtons();

        // Asynchronous: the first layout selection and the layout pager are created in the
        // response callback, not here.
        getLayouts();

        // showTutorialDialog saves the shown flag right after showing the dialog, so this check
        // lets the tutorial appear on the first visit only.
        if (!InfoSaver.getInstance(getApplicationContext()).getHaveShownMagazineCoverEditorTutorial()) {
            showTutorialDialog();
        }
    }

    /**
     * Maps mode to a locale string. Mode 0, and any value other than 1 or 2, uses the phone's
     * language; 1 gives Korean and 2 gives US English.
     */
    public String getLang() {
        if (mode == 0) {
            return StringConverter.getLanguage(getApplicationContext());
        }
        if (mode == 1) {
            return "ko_KR";
        }

        if (mode == 2) {
            return "en_US";
        }

        return StringConverter.getLanguage(getApplicationContext());
    }

    /***********************************************************************************************
     * button click listeners
     ***********************************************************************************************/
    private void setButtons() {

        // Only admin users get the language toggle; for everyone else the upper bar has no click
        // listener.
        if (MainActivity.isAdmin(InfoSaver.getInstance(getApplicationContext()).getUser())) {
            magazineCoverEditorUpperBar.setClickable(true);

            magazineCoverEditorUpperBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cycles 0, 1, 2 and wraps: from 2 the increment gives 3, which is reset to 0,
                    // and the phone-setting toast is shown.
                    mode += 1;
                    if (mode == 3) {
                        mode = 0;
                    }

                    if (mode == 0) {
                        PhoneController.makeToast(MagazineCoverEditorActivity.this, "Following your phone setting", Toast.LENGTH_SHORT)
                                .show();
                    }

                    if (mode == 1) {
                        PhoneController.makeToast(MagazineCoverEditorActivity.this, "Showing Korean contents", Toast.LENGTH_SHORT)
                                .show();
                    }

                    if (mode == 2) {
                        PhoneController.makeToast(MagazineCoverEditorActivity.this, "Showing Global contents", Toast.LENGTH_SHORT)
                                .show();
                    }

                }
            });
        }


        // 맨 상단 뒤로 가기 버튼
        magazineCoverEditorBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // thumbnail and text switch
        magazineCoverEditorSwitchOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInfoFragment();
            }
        });

        // main layout switch
        magazineCoverEditorLayoutTabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLayoutFragment();
            }
        });

        // main layout switch close
        magazineCoverEditorLayoutCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collapseSlidingLayout();
            }
        });

        // 화면 아무거나 클릭 시 keyboard down
        magazineCoverEditorEditTextBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEditTextLayout();
            }
        });

        // 텍스트 추가
        magazineCoverEditorAddTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to the fragment that matches the media type. Before the first layout
                // arrives that fragment is null, and the tap does nothing.
                if (isVideo) {
                    if (coverEditingFragment != null) {
                        coverEditingFragment.addText();
                    }
                } else {
                    if (photoCoverEditingFragment != null) {
                        photoCoverEditingFragment.addText();
                    }
                }
            }
        });

        // 날짜 추가
        magazineCoverEditorAddDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isVideo) {
                    if (coverEditingFragment != null) {
                        coverEditingFragment.addDateText();
                    }
                } else {
                    if (photoCoverEditingFragment != null) {
                        photoCoverEditingFragment.addDateText();
                    }
                }

                // The analytics event is sent even when no fragment exists to add the date.
                FirebaseLogEvent.getInstance(getApplicationContext())
                        .sendFirebaseEvent("add_date_from_magazine_cover");
            }
        });

        // text editor 에서 컬러팩커로 이동하는 버튼
        magazineCoverEditorColorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the text editor for the picker overlay. For video, showThumbnails runs
                // before loadCurrentBackground, so the screenshot captures the main layout in that
                // state.
                magazineCoverEditorColorPickerImageLayout.setVisibility(View.VISIBLE);
                magazineCoverEditorTextEditingLayout.setVisibility(View.INVISIBLE);

                if (isVideo) {
                    coverEditingFragment.showThumbnails();
                }

                loadCurrentBackground();

                // keyboard 내리기
                magazineCoverEditorEditText.performClick();
                magazineCoverEditorEditText.requestFocus();

                PhoneController.hideSoftKeyboard(MagazineCoverEditorActivity.this);

                // Centers the magnifier preview before any touch, so it starts in the middle of
                // the screenshot area.
                moveColorToCenter();
            }
        });

        // 색깔 추출
        magazineCoverEditorColorPickerImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every event, which keeps MOVE and UP events arriving
                // after DOWN. DOWN itself samples nothing.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:

                        // Touch coordinates are clamped to the bitmap, so getPixel never goes out
                        // of range. For example, x 1200 on a 1080-wide bitmap becomes 1079, and a
                        // negative y becomes 0.
                        int selectedX = (int) motionEvent.getX();
                        int selectedY = (int) motionEvent.getY();

                        if (selectedX >= bitmap.getWidth()) {
                            selectedX = bitmap.getWidth() - 1;
                        } else if (selectedX < 0) {
                            selectedX = 0;
                        }

                        if (selectedY >= bitmap.getHeight()) {
                            selectedY = bitmap.getHeight() - 1;
                        } else if (selectedY < 0) {
                            selectedY = 0;
                        }

                        int pixel = bitmap.getPixel(selectedX, selectedY);

                        red = Color.red(pixel);
                        green = Color.green(pixel);
                        blue = Color.blue(pixel);

                        Log.d("magg_logging_tag", "event: " + selectedX + ", " + selectedY);

                        adjustColorPickerImage(selectedX, selectedY);

                        magazineCoverEditorColorPickerColor.setColorFilter(Color.rgb(red, green, blue));
                        Log.d("magg_logging_tag", red + ", " + green + ", " + blue);
                        break;

                    // Lifting the finger closes the picker, restores the text editor and applies
                    // the last sampled color to both the edited view and the edit text.
                    case MotionEvent.ACTION_UP:
                        magazineCoverEditorColorPickerImageLayout.setVisibility(View.INVISIBLE);
                        magazineCoverEditorTextEditingLayout.setVisibility(View.VISIBLE);

                        changeTextColor(Color.rgb(red, green, blue));

                        if (isVideo) {
                            coverEditingFragment.hideThumbnails();
                        }
                        break;
                }
                return true;
            }
        });

        // 폰트 변경 버튼
        magazineCoverEditorChangeFontBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The font, background and alignment buttons pass editingTextView, which is set
                // only while the bottom editor is open.
                changeTextFont(editingTextView);
            }
        });

        // 백그라운드 변경 버튼
        magazineCoverEditorChangeBgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTextBg(editingTextView);
            }
        });

        // 텍스트 정렬 버튼
        magazineCoverEditorChangeAlignBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTextAlign(editingTextView);
            }
        });

        // 텍스트 사이즈 seekbar
        magazineCoverEditorTextSizeSeekBar.setMax(52);
        // Progress 0 to 52 becomes 8 to 60 sp through the +8 offset in onProgressChanged;
        // showEditTextLayout applies the inverse, sp minus 8.
        magazineCoverEditorTextSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // minimum 8
                changeTextSize(i + 8);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        magazineCoverEditorUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading overlay is shown before delegating; createCoverVideo hides it again
                // only on its no-fragment error path.
                magazineCoverEditorLoadingLayout.setVisibility(View.VISIBLE);
                // Only requests a garbage collection before the media work starts; the runtime may
                // ignore it.
                System.gc();

                createCoverVideo();

                FirebaseLogEvent.getInstance(getApplicationContext())
                        .sendFirebaseEvent("click_upload_magazine");
            }
        });
    }

    /**
     * Returns to the main screen with the uploading extra set. CLEAR_TOP removes the activities
     * stacked above an existing MainActivity in the task, and both NO_ANIMATION and
     * overridePendingTransition(0, 0) suppress transitions before this activity finishes.
     */
    public void goMainActivity() {
        Intent goUploadActivity = new Intent(getApplicationContext(), MainActivity.class);
        goUploadActivity.putExtra("magg is uploading page tag", true);
        goUploadActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(goUploadActivity);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Delegates cover creation to the fragment that matches isVideo. With no fragment, it hides
     * the loading overlay the upload button showed and displays the generic error toast.
     */
    private void createCoverVideo() {
        if (isVideo) {
            if (coverEditingFragment == null) {
                magazineCoverEditorLoadingLayout.setVisibility(View.INVISIBLE);
                PhoneController.makeToast(MagazineCoverEditorActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                return;
            }

            coverEditingFragment.createCoverVideo();
        } else {
            if (photoCoverEditingFragment == null) {
                magazineCoverEditorLoadingLayout.setVisibility(View.INVISIBLE);
                PhoneController.makeToast(MagazineCoverEditorActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                return;
            }

            photoCoverEditingFragment.createCoverVideo();
        }
    }

    // 슬라이딩 패널에 레이아웃 보여주는 버튼 임을 알려줌
    private void openLayoutFragment() {
        // The front face (info and thumbnails) and the back face (layout pager) share the panel;
        // exactly one of them is made visible before the panel expands.
        magazineCoverEditorSwitchOrder.setVisibility(View.INVISIBLE);
        magazineCoverEditorSwitchLayout.setVisibility(View.VISIBLE);
        expandSlidingLayout();
    }

    // 슬라이딩 패널에 텍스트 에디터, 썸네일 보여주는 버튼 임을 알려줌
    private void openInfoFragment() {
        magazineCoverEditorSwitchOrder.setVisibility(View.VISIBLE);
        magazineCoverEditorSwitchLayout.setVisibility(View.INVISIBLE);
        expandSlidingLayout();
    }

    // 슬라이딩 패널 펼침
    private void expandSlidingLayout() {
        if (magazineCoverEditorSliderLayout != null) {
            magazineCoverEditorSliderLayout.setPanelState(PanelState.EXPANDED);
        }
    }

    // 슬라이딩 패널 접음
    public void collapseSlidingLayout() {
        if (magazineCoverEditorSliderLayout != null) {
            magazineCoverEditorSliderLayout.setPanelState(PanelState.COLLAPSED);
        }
    }

    // 스크린샷 촬영 한 뒤 Bitmap 에 저장
    private void loadCurrentBackground() {
        // Draws the main layout onto a white canvas at its own size, then rescales it to the root
        // layout's measured size. This puts the picker touch coordinates and the preview clamping
        // on one grid. Glide then shows the result in the picker image, and each opening replaces
        // the previous bitmap field.
        Log.d("magg_logging_tag", "bitmap: " + bitmapImageWidth + ", " + bitmapImageHeight);
        bitmap = getBitmapFromView(magazineCoverEditorMainLayout, Color.WHITE);
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmapImageWidth, bitmapImageHeight, false);

        Glide.with(getApplicationContext()).load(bitmap).into(magazineCoverEditorColorPickerImage);
    }

    //스크린샷
    public Bitmap getBitmapFromView(View view, int defaultColor) {
        // Filling with defaultColor first makes transparent parts of the view come out in that
        // color. The view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(defaultColor);
        view.draw(canvas);
        return bitmap;
    }

    // color picker 이미지 움직여줌
    private void adjustColorPickerImage(int x, int y) {
        // Places the preview so its horizontal center is at the touch and its bottom edge sits
        // marginBottom above it, then clamps the top-left corner inside the bitmap area. Example
        // with a 100 px preview on a 1080 px area: touch x 30 gives 30 - 50 = -20, clamped to 0;
        // touch x 1060 gives 1010, clamped to 980.
        int imageWidth = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_width);
        int imageHeight = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_height);
        int marginBottom = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_bottom_margin);

        // touch x, y 기준 좌표
        int imageXCoordinate = x - imageWidth / 2;
        int imageYCoordinate = y - imageHeight - marginBottom;

        // 이미지 경계 못넘게 제한
        if (imageXCoordinate > bitmapImageWidth - imageWidth) {
            imageXCoordinate = bitmapImageWidth - imageWidth;
        } else if (imageXCoordinate < 0) {
            imageXCoordinate = 0;
        }

        // A touch near the top is pinned: y 50 with a 150 px preview and a 20 px margin gives
        // -120, which becomes 0, so the preview then spans 0 to 150 and covers the finger.
        if (imageYCoordinate > bitmapImageHeight - imageHeight) {
            imageYCoordinate = bitmapImageHeight - imageHeight;
        } else if (imageYCoordinate < 0) {
            imageYCoordinate = 0;
        }

        // 좌상단 기준으로 배치
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        // Plain margins on fresh RelativeLayout params, with no alignment rules, measure the
        // position from the parent's top-left corner.
        imageParams.leftMargin = imageXCoordinate;
        imageParams.topMargin = imageYCoordinate;
        magazineCoverEditorColorPickerImagePreview.setLayoutParams(imageParams);
    }

    /**
     * Same placement as adjustColorPickerImage, but around the center of the area and without
     * clamping. For example, 1080 x 1920 with a 100 x 150 preview and a 20 px margin gives left
     * 490 and top 960 - 75 - 20 = 865.
     */
    private void moveColorToCenter() {
        int imageWidth = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_width);
        int imageHeight = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_height);
        int marginBottom = getResources().getDimensionPixelSize(R.dimen.page_editor_color_picker_image_bottom_margin);

        // 화면 중앙 기준 좌표
        int imageXCoordinate = (bitmapImageWidth / 2) - (imageWidth / 2);
        int imageYCoordinate = (bitmapImageHeight / 2) - (imageHeight / 2) - marginBottom;

        // 좌상단 기준으로 배치
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        imageParams.leftMargin = imageXCoordinate;
        imageParams.topMargin = imageYCoordinate;
        magazineCoverEditorColorPickerImagePreview.setLayoutParams(imageParams);
    }

    /***********************************************************************************************
     * setup
     * - getLayouts - recycler - setPager - setLayout - calculateTextDeletingPoint
     ***********************************************************************************************/
    private void getLayouts() {

        // Fetches cover layouts and suggestion texts in one GET through the shared request queue.
        // Volley delivers the callbacks on the main thread. The error listener is empty, so a
        // failed request leaves no layout selected, no pager and empty text pools, with no message
        // shown.
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().
                add(new HeaderStringRequest(getApplicationContext(), Request.Method.GET, "https://app-server.example/" + LAYOUT_URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject layoutResponse = new JSONObject(response);

                                    // status defaults to false when missing or null. Only a true
                                    // status lets the data array be read, while the texts block
                                    // below is parsed either way.
                                    boolean status = false;
                                    if (layoutResponse.has("status") && !layoutResponse.isNull("status")) {
                                        status = layoutResponse.getBoolean("status");
                                    }

                                    if (layoutResponse.has("total_count") && !layoutResponse.isNull("total_count")) {
                                        layoutCount = layoutResponse.getInt("total_count");
                                    }

                                    if (layoutResponse.has("has_after") && !layoutResponse.isNull("has_after")) {
                                        hasAfter = layoutResponse.getBoolean("has_after");

                                        if (hasAfter) {
                                            pageIndex += 1;
                                        }
                                    }

                                    if (status) {
                                        if (layoutResponse.has("data") && !layoutResponse.isNull("data")) {
                                            JSONArray layoutArray = layoutResponse.getJSONArray("data");

                                            for (int i = 0; i < layoutArray.length(); i++) {
                                                JSONObject layoutJson = layoutArray.getJSONObject(i);

                                                Layout layout = JsonParser.getLayout(layoutJson);

                                                layouts.add(layout);
                                            }

                                            // Selecting the first parsed layout creates the cover
                                            // editing fragment. With an empty data array nothing
                                            // is selected, and the pager holds only the
                                            // layout-less page.
                                            if (layouts.size() > 0) {
                                                selectLayout(layouts.get(0));
                                            }

                                            // Runs after the selection, using the fragmentWidth
                                            // measured so far, so every pager fragment gets the
                                            // same width as the cover fragment.
                                            setPager();
                                        }
                                    }

                                    // Each len_N group is optional, and each string goes to its
                                    // pool through addText. A missing group leaves that pool
                                    // empty, so getRandomText falls back to its built-in string.
                                    if (layoutResponse.has("texts") && !layoutResponse.isNull("texts")) {
                                        JSONObject textJson = layoutResponse.getJSONObject("texts");

                                        if (textJson.has("len_15") && !textJson.isNull("len_15")) {
                                            JSONArray jsonArray = textJson.getJSONArray("len_15");

                                            for (int j = 0; j < jsonArray.length(); j++) {
                                                addText("len_15", jsonArray.getString(j));
                                            }
                                        }

                                        if (textJson.has("len_30") && !textJson.isNull("len_30")) {
                                            JSONArray jsonArray = textJson.getJSONArray("len_30");

                                            for (int j = 0; j < jsonArray.length(); j++) {
                                                addText("len_30", jsonArray.getString(j));
                                            }
                                        }

                                        if (textJson.has("len_50") && !textJson.isNull("len_50")) {
                                            JSONArray jsonArray = textJson.getJSONArray("len_50");

                                            for (int j = 0; j < jsonArray.length(); j++) {
                                                addText("len_50", jsonArray.getString(j));
                                            }
                                        }

                                        if (textJson.has("len_100") && !textJson.isNull("len_100")) {
                                            JSONArray jsonArray = textJson.getJSONArray("len_100");

                                            for (int j = 0; j < jsonArray.length(); j++) {
                                                addText("len_100", jsonArray.getString(j));
                                            }
                                        }

                                        if (textJson.has("len_150") && !textJson.isNull("len_150")) {
                                            JSONArray jsonArray = textJson.getJSONArray("len_150");

                                            for (int j = 0; j < jsonArray.length(); j++) {
                                                addText("len_150", jsonArray.getString(j));
                                            }
                                        }

                                        if (textJson.has("len_300") && !textJson.isNull("len_300")) {
                                            JSONArray jsonArray = textJson.getJSONArray("len_300");

                                            for (int j = 0; j < jsonArray.length(); j++) {
                                                addText("len_300", jsonArray.getString(j));
                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    // A parse error stops processing at that point; layouts or
                                    // texts already added stay in place.
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }));
    }

    private void setRecycler() {
        // The color adapter receives the activity itself; the thumbnail adapter receives the page
        // list that getInfo read.
        magazineCoverEditorColorAdapter = new PageEditorColorAdapter(MagazineCoverEditorActivity.this);
        magazineCoverEditorColorRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        magazineCoverEditorColorRecycler.setAdapter(magazineCoverEditorColorAdapter);

        // set thumbnail recycler view
        magazineCoverEditorPageThumbnailAdapter = new MagazineCoverEditorPageThumbnailAdapter(MagazineCoverEditorActivity.this, pages);

        // Long-touch reordering: the adapter reports the start of a drag through
        // OnStartDragListener, and the ItemTouchHelper attached to the thumbnail recycler carries
        // it out.
        ItemTouchHelper.Callback callback = new SimpleItemLongTouchHelperCallback(magazineCoverEditorPageThumbnailAdapter);
        magazineCoverEditorPageThumbnailHelper = new ItemTouchHelper(callback);
        magazineCoverEditorPageThumbnailHelper.attachToRecyclerView(magazineCoverSelectorThumbnailRecycler);

        magazineCoverEditorPageThumbnailAdapter.setOnStartDragListener(new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                magazineCoverEditorPageThumbnailHelper.startDrag(viewHolder);
            }
        });

        magazineCoverSelectorThumbnailRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        magazineCoverSelectorThumbnailRecycler.setAdapter(magazineCoverEditorPageThumbnailAdapter);

        // 페이지 수, 길이 정보 설정
        String infoString = String.valueOf(pages.size());

        // Builds the info line. For example, 3 pages and 125 seconds give "3 Pages  ·  2min 5sec",
        // while 1 page and 45 seconds give "1 Page  ·  45sec", because the minutes part is left
        // out under 60.
        if (pages.size() == 1) {
            infoString += " Page  ·  ";
        } else {
            infoString += " Pages  ·  ";
        }

        if (magazineDuration >= 60) {
            int minute = magazineDuration / 60;
            infoString += minute + "min ";
        }

        // Seconds are what remains after whole minutes, so 120 gives "2min 0sec".
        int second = magazineDuration % 60;

        infoString += second + "sec";

        magazineCoverSelectorInfoText.setText(infoString);
    }

    private void setPager() {
        // One fragment per layout with its index, plus a trailing fragment with a null layout at
        // index layouts.size(). All of them receive the fragmentWidth measured by the time the
        // response arrives.
        List<Fragment> fragments = new ArrayList<>();

        for (int i = 0; i < layouts.size(); i++) {
            fragments.add(MagazineCoverLayoutFragment.newInstance(layouts.get(i), i, fragmentWidth));
        }

        // 레이아웃 없이 만드는 마지막 프래그먼트
        fragments.add(MagazineCoverLayoutFragment.newInstance(null, layouts.size(), fragmentWidth));

        // Each call to setPager replaces any previous adapter with a new one.
        magazineCoverEditorLayoutPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), fragments);
        magazineCoverEditorLayoutPager.setAdapter(magazineCoverEditorLayoutPagerAdapter);
    }



    private void setLayout() {

        // sliding panel fading upload button
        magazineCoverEditorSliderLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
                // The slide offset v runs from 0 when collapsed to 1 when expanded, so the upload
                // button fades out as the panel opens; half open gives alpha 0.5.
                magazineCoverEditorUploadBtn.setAlpha(1 - v);
            }

            @Override
            public void onPanelStateChanged(View view, PanelState panelState, PanelState panelState1) {

            }
        });

        // compute layout size
        magazineCoverEditorCoverSpaceParent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs on every global layout pass and is never removed, so all the sizes
                        // are recomputed whenever the tree lays out again.
                        int parentWidth = magazineCoverEditorCoverSpaceParent.getMeasuredWidth();
                        int parentHeight = magazineCoverEditorCoverSpaceParent.getMeasuredHeight();

                        bitmapImageWidth = magazineCoverEditorLayout.getMeasuredWidth();
                        bitmapImageHeight = magazineCoverEditorLayout.getMeasuredHeight();

                        // The target box is 3 wide by 4 high. A 1080 x 1600 parent needs 1440 of
                        // height, which fits, giving 1080 x 1440. A 1080 x 1200 parent does not
                        // fit, giving 900 x 1200 (1200 divided by 4/3).
                        int heightPerWidth = (int) (parentWidth * (4f / 3));

                        if (parentHeight >= heightPerWidth) {
                            fragmentWidth = parentWidth;
                            fragmentHeight = heightPerWidth;
                        } else {
                            fragmentWidth = (int) (parentHeight / (4f / 3));
                            fragmentHeight = parentHeight;
                        }

                        // The cover box is centered in its parent, and the layout pager's parent
                        // gets the same height as the cover box.
                        RelativeLayout.LayoutParams fragmentLayoutParams = new RelativeLayout.LayoutParams(fragmentWidth, fragmentHeight);
                        fragmentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        magazineCoverEditorCoverSpaceLayout.setLayoutParams(fragmentLayoutParams);

                        magazineCoverEditorLayoutPagerParent.getLayoutParams().height = fragmentHeight;

                        // get deleting point
                        if (!gotDeletingPoint) {
                            // Repeated on each layout pass until calculateTextDeletingPoint sets
                            // gotDeletingPoint.
                            calculateTextDeletingPoint();
                        }

                        // Measured on the first pass where the value is still 0: the edit text's
                        // width minus the side padding dimension, taken twice. If that measurement
                        // itself gives 0, the next pass tries again.
                        if (editTextDefaultWidth == 0) {
                            editTextDefaultWidth = magazineCoverEditorEditText.getMeasuredWidth() -
                                    getResources().getDimensionPixelSize(R.dimen.upload_select_layout_editing_text_side_padding) * 2;
                        }
                    }
                }
        );
    }

    private void calculateTextDeletingPoint() {
        // Reads the on-screen positions of the trash-can image and the cover space, which only
        // hold real values after layout; this is why the layout listener calls it.
        int[] location1 = new int[2];
        int[] location2 = new int[2];

        magazineCoverEditorDeleteTextImage.getLocationOnScreen(location1);
        magazineCoverEditorCoverSpaceLayout.getLocationOnScreen(location2);

        // gotDeletingPoint is set, and the stored point kept, only when both stored coordinates
        // equal the values in this comparison; otherwise the point is recomputed below.
        if (deletingPointX == location1[0] + fragmentWidth / 2
                && deletingPointY == location2[1] + fragmentHeight + getResources().getDimensionPixelSize(R.dimen.page_editor_text_deleting_range)) {
            gotDeletingPoint = true;
            return;
        }

        // X is the trash can's left edge plus half its size, which is its horizontal center. Y is
        // the cover space's top plus the cover height plus the deleting range dimension, so it
        // lies that distance below the cover's bottom edge.
        deletingPointX = location1[0] + getResources().getDimensionPixelSize(R.dimen.page_editor_trashcan_size) / 2;
        deletingPointY = location2[1] + fragmentHeight + getResources().getDimensionPixelSize(R.dimen.page_editor_text_deleting_range);
    }

    /***********************************************************************************************
     * text delete function and edit text open function
     ***********************************************************************************************/

    /* x, y coordinate of the deleting point */
    public int getDeletingPointX() {
        // Screen coordinates; both stay 0 until the layout listener has run
        // calculateTextDeletingPoint.
        return deletingPointX;
    }

    public int getDeletingPointY() {
        return deletingPointY;
    }

    /* width of edit text layout */
    public int getEditTextDefaultWidth() {
        // 0 until the layout listener has measured the edit text.
        return editTextDefaultWidth;
    }

    /* text editing */
    public void editText(final CustomizedTextLayout textView) {

        // Only one watcher may stay attached; otherwise typing would keep rewriting every
        // previously edited view as well.
        if (magazineCoverEditorTextWatcher != null) {
            magazineCoverEditorEditText.removeTextChangedListener(magazineCoverEditorTextWatcher);
        }

        // Fills the edit text before the new watcher is attached, so this setText does not echo
        // back into the text view.
        showEditTextLayout(textView.textView);

        magazineCoverEditorTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change copies the whole edit text content into the layout's text view.
                String newText = s.toString();
                textView.textView.setText(newText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        magazineCoverEditorEditText.addTextChangedListener(magazineCoverEditorTextWatcher);

        // The edit text takes the layout's current size so it covers the same area. The cast
        // requires the edit text's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) magazineCoverEditorEditText.getLayoutParams();
        layoutParams.width = textView.getCurrentWidth();
        layoutParams.height = textView.getCurrentHeight();

        magazineCoverEditorEditText.setLayoutParams(layoutParams);

        // Uses the custom layout's border padding on all four sides.
        magazineCoverEditorEditText.setPadding(
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding),
                getResources().getDimensionPixelSize(R.dimen.custom_layout_border_padding));
    }

    /**
     * Copies text, size, alignment, background flag, color and font from the view into the edit
     * text, then opens the keyboard and the editor and hides the upload button. editingTextView is
     * set first, so the font, background, alignment, color and size controls act on this view.
     */
    private void showEditTextLayout(final CustomizedTextView textView) {
        editingTextView = textView;

        magazineCoverEditorEditText.setText(textView.getText().toString());
        // The edit text is given 0.9602 times the view's pixel size, not the same size.
        magazineCoverEditorEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * 0.9602f);

        // 텍스트 에디팅 레이아웃 보여주기
        magazineCoverEditorEditText.performClick();
        magazineCoverEditorEditText.requestFocus();
        // The cursor moves to the end and then all text is selected, so typing replaces the
        // existing text.
        magazineCoverEditorEditText.setSelection(magazineCoverEditorEditText.getText().length());
        magazineCoverEditorEditText.selectAll();

        PhoneController.showSoftKeyboard(MagazineCoverEditorActivity.this, magazineCoverEditorEditText);
        magazineCoverEditorTextEditingLayout.setVisibility(View.VISIBLE);
        magazineCoverEditorUploadBtn.setVisibility(View.INVISIBLE);

        // Converts px to sp and subtracts the seek bar's 8 sp offset; the cast drops fractions.
        // For example, 72 px at scaled density 3 is 24 sp, giving progress 16. A progress change
        // fires onProgressChanged, which calls changeTextSize with that whole sp value on both
        // views.
        magazineCoverEditorTextSizeSeekBar.setProgress((int) getSp(textView.getTextSize()) - 8);

        int textAlign = textView.getGravity();

        // Only the three exact gravity combinations that changeTextAlign sets are recognized; any
        // other value shows the left-align icon.
        switch (textAlign) {
            case Gravity.START | Gravity.CENTER_VERTICAL:
                magazineCoverEditorChangeAlignBtn.setImageResource(R.drawable.img_text_left_align);
                break;

            case Gravity.CENTER:
                magazineCoverEditorChangeAlignBtn.setImageResource(R.drawable.img_text_center_align);
                break;

            case Gravity.END | Gravity.CENTER_VERTICAL:
                magazineCoverEditorChangeAlignBtn.setImageResource(R.drawable.img_text_right_align);
                break;

            default:
                magazineCoverEditorChangeAlignBtn.setImageResource(R.drawable.img_text_left_align);
                break;
        }

        magazineCoverEditorEditText.setGravity(textAlign);

        magazineCoverEditorEditText.hasBackground = textView.hasBackground;
        magazineCoverEditorEditText.setTextColor(textView.getCurrentColor());

        magazineCoverEditorEditText.setFont(textView.getCurrentFont());

        magazineCoverEditorColorAdapter.notifyDataSetChanged();
    }

    /**
     * Clearing editingTextView means later color or size changes affect only the edit text.
     */
    private void hideEditTextLayout() {
        PhoneController.hideSoftKeyboard(MagazineCoverEditorActivity.this);
        magazineCoverEditorTextEditingLayout.setVisibility(View.INVISIBLE);
        magazineCoverEditorUploadBtn.setVisibility(View.VISIBLE);

        editingTextView = null;
    }

    /* delete function */
    public void showTextDeletingLayout(boolean show) {
        if (show) {
            magazineCoverEditorDeleteTextLayout.setVisibility(View.VISIBLE);
        } else {
            magazineCoverEditorDeleteTextLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Vibrates only on the change from closed to open, so repeated calls while already open do
     * nothing.
     */
    public void openTrashcan() {
        if (!isTrashcanOpened) {
            magazineCoverEditorDeleteTextImage.setImageResource(R.drawable.img_trashcan_opened);
            PhoneController.vibratePhone(getApplicationContext());
            isTrashcanOpened = true;
        }
    }

    public void closeTrashcan() {
        if (isTrashcanOpened) {
            magazineCoverEditorDeleteTextImage.setImageResource(R.drawable.img_trashcan_closed);
            isTrashcanOpened = false;
        }
    }

    /**
     * Pixels divided by scaledDensity; for example, 48 px at 2.0 gives 24 sp.
     */
    private float getSp(float px) {
        return px / getResources().getDisplayMetrics().scaledDensity;
    }

    /***********************************************************************************************
     * text change. font, align, bg, color, size
     ***********************************************************************************************/

    /* left, center, right align change */
    private void changeTextAlign(CustomizedTextView textView) {
        // Cycles left, then center, then right, then back to left; any unrecognized gravity goes
        // to left. The icon set here shows the new alignment, and both the view and the edit text
        // receive it.
        int alignState = textView.getGravity();

        switch (alignState) {
            case Gravity.CENTER:
                magazineCoverEditorChangeAlignBtn.setImageResource(R.drawable.img_text_right_align);
                alignState = Gravity.END | Gravity.CENTER_VERTICAL;
                break;

            case Gravity.START | Gravity.CENTER_VERTICAL:
                magazineCoverEditorChangeAlignBtn.setImageResource(R.drawable.img_text_center_align);
                alignState = Gravity.CENTER;
                break;

            case Gravity.END | Gravity.CENTER_VERTICAL:
                magazineCoverEditorChangeAlignBtn.setImageResource(R.drawable.img_text_left_align);
                alignState = Gravity.START | Gravity.CENTER_VERTICAL;
                break;

            default:
                magazineCoverEditorChangeAlignBtn.setImageResource(R.drawable.img_text_left_align);
                alignState = Gravity.START | Gravity.CENTER_VERTICAL;
                break;
        }

        textView.setGravity(alignState);
        magazineCoverEditorEditText.setGravity(alignState);
    }

    /* get font index from font list */
    public int getCurrentFontIdx(String font) {
        // indexOf returns -1 when the font is not in Font.FONT_LIST.
        List<String> fontList = Arrays.asList(Font.FONT_LIST);
        return fontList.indexOf(font);
    }

    /* font change */
    private void changeTextFont(CustomizedTextView textView) {
        // Moves to the next font and wraps after the last. An unknown font gives -1 + 1 = 0, the
        // first font; with 5 fonts, index 4 becomes 5 and wraps to 0.
        int currentFontIdx = getCurrentFontIdx(textView.getCurrentFont());

        currentFontIdx += 1;

        if (currentFontIdx >= Font.FONT_LIST.length) {
            currentFontIdx = 0;
        }

        String newFont = Font.FONT_LIST[currentFontIdx];

        textView.setFont(newFont);

        magazineCoverEditorEditText.setFont(newFont);
    }

    /* text background change */
    private void changeTextBg(CustomizedTextView textView) {
        // Toggles the view's and the edit text's backgrounds separately. They stay in step because
        // showEditTextLayout copies hasBackground from the view into the edit text first.
        textView.switchTextBackground();

        magazineCoverEditorEditText.switchTextBackground();
    }

    /* text color change */
    public void changeTextColor(int newColor) {

        // Public, so other components can apply a color. With no text open, only the edit text
        // changes; the color list adapter is then refreshed.
        if (editingTextView != null) {
            editingTextView.setTextColor(newColor);
        }

        magazineCoverEditorEditText.setTextColor(newColor);

        magazineCoverEditorColorAdapter.notifyDataSetChanged();
    }

    /**
     * White when no text is being edited.
     */
    public int getCurrentTextColor() {
        if (editingTextView != null) {
            return editingTextView.getCurrentColor();
        }

        return Color.WHITE;
    }

    /* text size change */
    public void changeTextSize(int size) {

        // The size is applied in sp to both views; the seek bar supplies values from 8 to 60.
        if (editingTextView != null) {
            editingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }

        magazineCoverEditorEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /***********************************************************************************************
     * layout select or pager function
     ***********************************************************************************************/

    public Layout getSelectedLayout() {
        return selectedLayout;
    }

    /**
     * Replaces the cover fragment instead of updating it. The old one is removed (for video it is
     * paused and released first), the container's views are cleared, and a new fragment built from
     * one-element media lists and fragmentWidth is added.
     */
    public void selectLayout(Layout selectedLayout) {

        this.selectedLayout = selectedLayout;

        if (isVideo) {
            if (coverEditingFragment != null) {
                coverEditingFragment.pauseVideo();
                coverEditingFragment.releaseVideo();
                // Fragment transactions are committed asynchronously, and the removal and the
                // later addition run in the order they were committed.
                getSupportFragmentManager().beginTransaction().remove(coverEditingFragment).commit();
            }

            // Clears views left in the container straight away, since the removal commit runs
            // later.
            magazineCoverEditorCoverSpaceLayout.removeAllViews();

            // The fragment takes lists; here each list holds the single cover file's values.
            ArrayList<String> filePaths = new ArrayList<>();
            ArrayList<Integer> mediaWidths = new ArrayList<>();
            ArrayList<Integer> mediaHeights = new ArrayList<>();
            ArrayList<Integer> mediaRotations = new ArrayList<>();
            ArrayList<Integer> mediaLengths = new ArrayList<>();

            filePaths.add(filePath);
            mediaWidths.add(mediaWidth);
            mediaHeights.add(mediaHeight);
            mediaRotations.add(mediaRotation);
            mediaLengths.add(mediaLength);

            coverEditingFragment = CoverEditingFragment.newInstance(selectedLayout,
                    filePaths, mediaWidths, mediaHeights, mediaRotations, mediaLengths, fragmentWidth);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.magazineCoverEditorCoverSpaceLayout, coverEditingFragment)
                    .commit();
        } else {
            if (photoCoverEditingFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(photoCoverEditingFragment).commit();
            }

            magazineCoverEditorCoverSpaceLayout.removeAllViews();

            // Same steps as the video path, but without a length list, since getMediaInfo reads a
            // duration only for video.
            ArrayList<String> filePaths = new ArrayList<>();
            ArrayList<Integer> mediaWidths = new ArrayList<>();
            ArrayList<Integer> mediaHeights = new ArrayList<>();
            ArrayList<Integer> mediaRotations = new ArrayList<>();

            filePaths.add(filePath);
            mediaWidths.add(mediaWidth);
            mediaHeights.add(mediaHeight);
            mediaRotations.add(mediaRotation);

            photoCoverEditingFragment = PhotoCoverEditingFragment.newInstance(selectedLayout,
                    filePaths, mediaWidths, mediaHeights, mediaRotations, fragmentWidth);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.magazineCoverEditorCoverSpaceLayout, photoCoverEditingFragment)
                    .commit();
        }
    }

    /**
     * Unknown length types are ignored.
     */
    public void addText(String lengthType, String text) {
        switch (lengthType) {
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

    /**
     * After this, getRandomText returns its fallback strings until addText fills the pools again.
     */
    public void clearRandomText() {
        text15.clear();
        text30.clear();
        text50.clear();
        text100.clear();
        text150.clear();
        text300.clear();
    }

    /**
     * Picks uniformly from the pool for the given length type. An empty pool returns a fixed
     * fallback string, and an unknown type returns the same short fallback as len_15. A new Random
     * is created on every call.
     */
    public String getRandomText(String lengthType) {
        switch (lengthType) {
            case "len_15":
                if (text15.size() == 0) {
                    return "MaGg";
                }
                return text15.get(new Random().nextInt(text15.size()));

            case "len_30":
                if (text30.size() == 0) {
                    return "Made from MaGg";
                }
                return text30.get(new Random().nextInt(text30.size()));

            case "len_50":
                if (text50.size() == 0) {
                    return "Recording my moments with MaGg";
                }
                return text50.get(new Random().nextInt(text50.size()));

            case "len_100":
                if (text100.size() == 0) {
                    return "Publishing my video Magazine with MaGg";
                }
                return text100.get(new Random().nextInt(text100.size()));

            case "len_150":
                if (text150.size() == 0) {
                    return "Publishing my video Magazine with MaGg";
                }
                return text150.get(new Random().nextInt(text150.size()));

            case "len_300":
                if (text300.size() == 0) {
                    return "Publishing my video Magazine with MaGg";
                }
                return text300.get(new Random().nextInt(text300.size()));

        }

        return "MaGg";
    }


    /***********************************************************************************************
     * process
     ***********************************************************************************************/

    private void getInfo() {
        // Media type is decided from the file name alone. A path that is neither type shows an
        // error, calls finish and returns before media info is read.
        filePath = getIntent().getStringExtra(COVER_FILE_PATH_TAG);
        pages = (ArrayList<Page>) getIntent().getSerializableExtra(PAGES_TAG);
        magazineDuration = getIntent().getIntExtra(PAGES_DURATION_TAG, 0);

        if (isVideoFile(filePath)) {
            isVideo = true;
        } else if (isImageFile(filePath)) {
            isVideo = false;
        } else {
            PhoneController.makeToast(MagazineCoverEditorActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        getMediaInfo();
    }

    public ArrayList<Page> getPages() {
        return pages;
    }

    /**
     * For video, the duration (in milliseconds), width, height and rotation come from the
     * container metadata. A missing or unparseable rotation falls back to 0, but a missing
     * duration, width or height makes parseInt throw.
     */
    private void getMediaInfo() {
        try {
            if (isVideo) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                File videoFile = new File(filePath);

                retriever.setDataSource(getApplicationContext(), Uri.fromFile(videoFile));

                mediaLength = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                mediaWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                mediaHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                try {
                    mediaRotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } catch (Exception e) {
                    e.printStackTrace();
                    mediaRotation = 0;
                }

                // Frees the retriever's native resources once all values are read.
                retriever.release();

            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the image size without allocating pixels; if decoding
                // fails, outWidth and outHeight are left at -1.
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(filePath, options);

                mediaWidth = options.outWidth;
                mediaHeight = options.outHeight;
                mediaRotation = 0;

                try {
                    File file = new File(filePath);

                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());

                    // Only the three pure rotation orientations map to degrees. Flipped or
                    // transposed orientations, and a read error, leave the rotation at 0.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            mediaRotation = 90;
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            mediaRotation = 180;
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            mediaRotation = 270;
                            break;

                        default:
                            mediaRotation = 0;
                            break;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // 예외는 호출한 쪽으로 그대로 전달
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Guesses the MIME type from the name's extension only, without reading the content; an
     * unknown extension gives null, and the method returns false.
     */
    public static boolean isImageFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);

        return mimeType != null && mimeType.startsWith("image");
    }

    public static boolean isVideoFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);

        return mimeType != null && mimeType.startsWith("video");
    }


    /***********************************************************************************************
     * alert dialog
     ***********************************************************************************************/
    /* 나가기 확인 다이얼로그 */
    private void showExitCheckDialog() {

        // Window attributes are changed after show(): the background becomes transparent, and the
        // current attributes are copied before the width is set to full screen, so other settings
        // are kept.
        ActivityExitCheckingDialog exitCheckingDialog = new ActivityExitCheckingDialog(
                MagazineCoverEditorActivity.this);

        exitCheckingDialog.show();

        exitCheckingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(exitCheckingDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        exitCheckingDialog.getWindow().setAttributes(params);
    }

    private void showTutorialDialog() {
        MagazineEditorTutorialDialog tutorialDialog = new MagazineEditorTutorialDialog(MagazineCoverEditorActivity.this);

        tutorialDialog.show();

        tutorialDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(tutorialDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        tutorialDialog.getWindow().setAttributes(params);

        // Saved right after showing, so the tutorial is not offered again even if it is dismissed
        // at once.
        InfoSaver.getInstance(getApplicationContext()).saveHaveShownMagazineCoverEditorTutorial();
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /***********************************************************************************************
     * app lifecycle
     ***********************************************************************************************/
    @Override
    protected void onPause() {
        super.onPause();

        MaGg.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MaGg.activityResumed();
    }

    @Override
    protected void onDestroy() {

        // The picker screenshot is recycled before the superclass teardown; it is null if the
        // picker was never opened.
        if (bitmap != null) {
            bitmap.recycle();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: first an expanded panel, then the color picker
        // (returning to the text editor), then the text editor, and only after that the exit
        // confirmation dialog.
        if (magazineCoverEditorSliderLayout.getPanelState().equals(PanelState.EXPANDED)) {
            magazineCoverEditorSliderLayout.setPanelState(PanelState.COLLAPSED);
        }else if (magazineCoverEditorColorPickerImageLayout.getVisibility() == View.VISIBLE) {
            magazineCoverEditorColorPickerImageLayout.setVisibility(View.INVISIBLE);
            magazineCoverEditorTextEditingLayout.setVisibility(View.VISIBLE);
            if (isVideo) {
                coverEditingFragment.hideThumbnails();
            }
        } else if (magazineCoverEditorTextEditingLayout.getVisibility() == View.VISIBLE) {
            hideEditTextLayout();
        } else {
            showExitCheckDialog();
        }
    }
}
