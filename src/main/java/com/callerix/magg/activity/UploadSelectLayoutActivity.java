/*
 * Lets the user preview and pick a visual layout for one to three videos, edit the overlaid
 * caption, and hand everything off for overlay rendering. On creation it reads the video paths,
 * caption and text range from the launching intent. It then reads each video's duration, size and
 * rotation and sizes the preview area from the screen width. Next it requests layouts from the
 * server for the current text range and, once that answer arrives, for the other ranges. Choosing
 * a layout swaps in a new preview fragment. Upload asks that fragment for overlay images, starts
 * the OverlayBuilder service with the collected metadata and returns to MainActivity; an edit-text
 * panel and a one-time tutorial sit over the preview.
 */
package com.callerix.magg.activity;

import android.content.Intent;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.callerix.magg.R;
import com.callerix.magg.adapter.UploadSelectLayoutAdapter;
import com.callerix.magg.fragment.GPUVideoLayoutFragment;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.network.HeaderStringRequest;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.Layout;
import com.callerix.magg.video.OverlayBuilder;
import com.callerix.magg.view.CenterLayoutManager;

import java.io.File;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadSelectLayoutActivity extends AppCompatActivity {

    // tag
    public static final String VIDEO_PATHS_TAG = "magg video paths tag";
    /**
     * These keys and VIDEO_PATHS_TAG name the extras read in getInfo; the path and content keys
     * also equal the literal keys written for the overlay service in processOverlayVideo.
     */
    public static final String CONTENT_TAG = "magg content tag";
    public static final String TEXT_RANGE_TAG = "magg text range tag";

    // url
    public static final String LAYOUT_ONE = "uno";
    /**
     * Type values sent to the server, chosen by video count in getLayouts; the chosen value is
     * concatenated directly after LAYOUT_URL's "type=".
     */
    public static final String LAYOUT_TWO = "dos";
    public static final String LAYOUT_THREE = "tres";
    public static final String LAYOUT_URL = "api/layout?type=";

    // layout
    private RelativeLayout uploadSelectLayoutParent;
    private RelativeLayout uploadSelectLayoutBackBtn;
    private TextView uploadSelectLayoutUploadBtn;

    private ScrollView uploadSelectLayoutScroller;
    private RelativeLayout uploadSelectLayoutFragmentSpace;
    private RecyclerView uploadSelectLayoutRecycler;

    private RelativeLayout uploadSelectLayoutEditTextLayout;
    private View uploadSelectLayoutEditTextBackground;
    private EditText uploadSelectLayoutEditText;

    private RelativeLayout uploadSelectLayoutTutorialLayout;
    private View uploadSelectLayoutTutorialBackground;

    private RelativeLayout videoUploadProcessLayout;
    private ProgressBar videoUploadProgressBar;
    private ProgressBar videoUploadProcessProgressBar;
    private TextView videoUploadProcessText;

    /**
     * The adapter is built on the same layouts list instance, so changeDataSet after a response
     * shows what was appended.
     */
    private CenterLayoutManager uploadSelectLayoutManager;
    private UploadSelectLayoutAdapter uploadSelectLayoutAdapter;

    // variables
    private ArrayList<String> videoPaths = new ArrayList<>();
    /**
     * Parallel to videoPaths: entry i of each list describes video i, filled in path order by
     * getVideoInfos and passed unchanged to the overlay service.
     */
    private ArrayList<Integer> videoLengths = new ArrayList<>();
    private ArrayList<Integer> videoWidths = new ArrayList<>();
    private ArrayList<Integer> videoHeights = new ArrayList<>();
    private ArrayList<Integer> videoRotations = new ArrayList<>();
    private int resizedVideoCount = 0;
    private ArrayList<String> resizedVideoPaths = new ArrayList<>();

    /**
     * Set from the size of the path list; picks the layout type, with 1, 2 and 3 mapping to the
     * three type values.
     */
    private int videoCount;
    private String content;
    /**
     * Text range of the first layout request; follow-up requests cover the other values from 0 to
     * 4.
     */
    private int textRange;

    /**
     * While true, the Upload button and the back key close the edit panel instead of uploading or
     * leaving.
     */
    private boolean isShowingEditText = false;
    /**
     * Width drives the preview size in setLayout and is handed to each preview fragment.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Holds the first request's batch at the front, followed by the other ranges' batches in
     * arrival order.
     */
    private ArrayList<Layout> layouts = new ArrayList<>();
    /**
     * Index into layouts; it starts at 0, so the first layout of the first batch is shown once
     * loaded.
     */
    private int selectedLayout = 0;

    /**
     * Stays null until the first selection, and the Upload click does nothing while it is null.
     */
    private GPUVideoLayoutFragment videoLayoutFragment = null;

    private Animation fadeOut;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_select_layout);

        // set up
        hideActionBar();
        // getInfo must run before getVideoInfos, which walks videoPaths, and getScreenInfo before
        // setLayout, which sizes views from screenWidth.
        getScreenInfo();
        getInfo();
        getVideoInfos();

        // find views
        uploadSelectLayoutParent = findViewById(R.id.uploadSelectLayoutParent);
        uploadSelectLayoutBackBtn = findViewById(R.id.uploadSelectLayoutBackBtn);
        uploadSelectLayoutUploadBtn = findViewById(R.id.uploadSelectLayoutUploadBtn);
        uploadSelectLayoutScroller = findViewById(R.id.uploadSelectLayoutScroller);
        uploadSelectLayoutFragmentSpace = findViewById(R.id.uploadSelectLayoutFragmentSpace);
        uploadSelectLayoutRecycler = findViewById(R.id.uploadSelectLayoutRecycler);
        uploadSelectLayoutEditTextLayout = findViewById(R.id.uploadSelectLayoutEditTextLayout);
        uploadSelectLayoutEditTextBackground = findViewById(R.id.uploadSelectLayoutEditTextBackground);
        uploadSelectLayoutEditText = findViewById(R.id.uploadSelectLayoutEditText);
        uploadSelectLayoutTutorialLayout = findViewById(R.id.uploadSelectLayoutTutorialLayout);
        uploadSelectLayoutTutorialBackground = findViewById(R.id.uploadSelectLayoutTutorialBackground);
        videoUploadProcessLayout = findViewById(R.id.videoUploadProcessLayout);
        videoUploadProgressBar = findViewById(R.id.videoUploadProgressBar);
        videoUploadProcessProgressBar = findViewById(R.id.videoUploadProcessProgressBar);
        videoUploadProcessText = findViewById(R.id.videoUploadProcessText);

        // set up
        setAnimation();
        // Views must be found before these steps; setRecycler must come before getLayouts because
        // the response callback calls the adapter.
        setLayout();
        setRecycler();
        getLayouts();
        setButtons();
        // The flag is saved inside showTutorial, so the tutorial appears on the first visit only.
        if(!InfoSaver.getInstance(getApplicationContext()).getHaveShownTapToEditTutorial())
            showTutorial();
    }

    private void setAnimation() {
        // Fades from opaque to fully transparent over 150 ms, speeding up toward the end.
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(150);
        // Without fillAfter the view returns to full alpha when the animation ends, so
        // onAnimationEnd hides the layout to keep it gone.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideTutorial();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void getInfo() {
        // A missing extra yields null here, and size() then throws.
        videoPaths = getIntent().getStringArrayListExtra(VIDEO_PATHS_TAG);
        videoCount = videoPaths.size();

        content = getIntent().getStringExtra(CONTENT_TAG);
        // Falls back to 0 when the launching intent has no text range.
        textRange = getIntent().getIntExtra(TEXT_RANGE_TAG, 0);
    }

    /**
     * SneakyThrows lets checked exceptions thrown in this method propagate without a throws
     * clause.
     */
    @SneakyThrows
    private void getVideoInfos() {
        // Clearing first keeps the four lists index-aligned with videoPaths if this runs again.
        videoLengths.clear();
        videoWidths.clear();
        videoHeights.clear();
        videoRotations.clear();
        for(int i = 0; i < videoPaths.size(); i++) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            File file = new File(videoPaths.get(i));
            retriever.setDataSource(getApplicationContext(), Uri.fromFile(file));
            // Duration is reported in milliseconds, so a 12.5 s clip gives 12500; a missing key
            // yields null and the parse throws, ending onCreate.
            int length = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Rotation is in degrees, e.g. 90 for many portrait recordings; width and height are
            // stored as reported, not swapped for rotation.
            int rotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            videoLengths.add(length);
            videoWidths.add(width);
            videoHeights.add(height);
            videoRotations.add(rotation);
            // Each retriever is released before the next file is opened.
            retriever.release();
        }
    }

    private void getLayouts() {
        // Any count other than 1, 2 or 3 leaves the type empty.
        String type = "";
        if(videoCount == 1) type = LAYOUT_ONE;
        else if(videoCount == 2) type = LAYOUT_TWO;
        else if(videoCount == 3) type = LAYOUT_THREE;

        // For two videos and text range 2 the query becomes "api/layout?type=dos&text_range=2"
        // after the base address.
        String params = "&text_range="+textRange;

        // Cleared so the first batch starts at index 0, which the selection below relies on.
        layouts.clear();
        String url = "https://layout-server.example/"+LAYOUT_URL+type+params;
        HeaderStringRequest getLayoutsRequest = new HeaderStringRequest(getApplicationContext(), Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject res = new JSONObject(response);

                    // A missing or null status counts as false, and the result array is then
                    // ignored.
                    boolean getLayoutStatus = res.has("status")&&!res.isNull("status")
                            ?res.getBoolean("status"):false;
                    if(getLayoutStatus) {
                        if(res.has("result")&&!res.isNull("result")) {
                            JSONArray layoutsJson = res.getJSONArray("result");
                            for(int i = 0; i < layoutsJson.length(); i++) {
                                JSONObject layoutJson = layoutsJson.getJSONObject(i);
                                // JsonParser converts each entry, keeping the server's order.
                                Layout layout = JsonParser.getLayout(layoutJson);
                                layouts.add(layout);
                            }
                        }
                    }

                    // The adapter is refreshed even when nothing was added.
                    uploadSelectLayoutAdapter.changeDataSet(layouts);
                    // selectLayout indexes into layouts, so it runs only when at least one layout
                    // exists.
                    if(layouts.size() > 0) {
                        selectLayout(selectedLayout);
                    }

                    // load the layouts of the other text ranges as well
                    for(int i = 0; i < 5; i++) {
                        if(i == textRange) continue;
                        getLayouts(i);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are dropped here, leaving the list and adapter as they were.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Queued on the shared Volley queue, which delivers the response callback on the main
        // thread.
        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(getLayoutsRequest);
    }

    /**
     * Follow-up variant: the parameter shadows the field, and the list is neither cleared nor
     * reselected.
     */
    private void getLayouts(int textRange) {
        String type = "";
        if(videoCount == 1) type = LAYOUT_ONE;
        else if(videoCount == 2) type = LAYOUT_TWO;
        else if(videoCount == 3) type = LAYOUT_THREE;

        String params = "&text_range="+textRange;

        String url = "https://layout-server.example/"+LAYOUT_URL+type+params;
        HeaderStringRequest getLayoutsRequest = new HeaderStringRequest(getApplicationContext(), Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject res = new JSONObject(response);

                    boolean getLayoutStatus = res.has("status")&&!res.isNull("status")
                            ?res.getBoolean("status"):false;
                    if(getLayoutStatus) {
                        if(res.has("result")&&!res.isNull("result")) {
                            JSONArray layoutsJson = res.getJSONArray("result");
                            for(int i = 0; i < layoutsJson.length(); i++) {
                                JSONObject layoutJson = layoutsJson.getJSONObject(i);
                                Layout layout = JsonParser.getLayout(layoutJson);
                                // Only appending keeps earlier indices valid, so selectedLayout
                                // still points to the same layout.
                                layouts.add(layout);
                            }
                        }
                    }

                    uploadSelectLayoutAdapter.changeDataSet(layouts);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        MaggSingleton.getInstance(getApplicationContext()).getRequestQueue().add(getLayoutsRequest);
    }

    private void setRecycler() {
        // Horizontal, not reversed: item 0 is at the left.
        uploadSelectLayoutManager = new CenterLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        uploadSelectLayoutRecycler.setLayoutManager(uploadSelectLayoutManager);
        uploadSelectLayoutAdapter = new UploadSelectLayoutAdapter(this, layouts);
        uploadSelectLayoutRecycler.setAdapter(uploadSelectLayoutAdapter);
    }

    /**
     * True when the given adapter position is the current selection.
     */
    public boolean isSelectedPos(int position) {
        return (selectedLayout == position);
    }

    /**
     * Position must be a valid index into layouts; newInstance reads it with get.
     */
    public void selectLayout(int position) {
        selectedLayout = position;
        if(videoLayoutFragment != null) {
            // The old preview's video is paused and released before the fragment is removed.
            videoLayoutFragment.pauseVideo();
            videoLayoutFragment.releaseVideo();
            getSupportFragmentManager().beginTransaction().remove(videoLayoutFragment).commit();
        }
        // Clears any views still in the container before the new fragment is added.
        uploadSelectLayoutFragmentSpace.removeAllViews();
        // Passes the current caption, so edits made in the panel carry over to the new layout.
        videoLayoutFragment = GPUVideoLayoutFragment.newInstance(layouts.get(selectedLayout),
                videoCount, videoPaths, content, screenWidth);
        getSupportFragmentManager().beginTransaction().add(R.id.uploadSelectLayoutFragmentSpace, videoLayoutFragment).commit();
        // Returns the page to the top and brings the chosen item into view in the strip.
        uploadSelectLayoutScroller.smoothScrollTo(0, 0);
        uploadSelectLayoutRecycler.smoothScrollToPosition(position);
    }

    private void setLayout() {
        // Height is width times 4/3 in float math, truncated to int: 1080 gives 1440.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth,
                (int)(screenWidth*(4/3.f)));
        uploadSelectLayoutFragmentSpace.setLayoutParams(params);

        RelativeLayout.LayoutParams tutorialLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int)(screenWidth*(4/3.f))
        );
        // The tutorial overlay has the preview's height and is pushed down by the upper bar height
        // so that it covers the preview.
        tutorialLayoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height), 0, 0);
        uploadSelectLayoutTutorialLayout.setLayoutParams(tutorialLayoutParams);
    }

    private void setButtons() {
        uploadSelectLayoutBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        uploadSelectLayoutUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the edit panel is open, this button acts as Save and only closes the
                // panel.
                if(isShowingEditText) { hideEditTextLayout(); }
                else if(videoLayoutFragment != null) {
                    // Dimmed to 0.3 alpha to show the tap registered.
                    uploadSelectLayoutUploadBtn.setAlpha(0.3f);
                    System.gc();
                    // Runs before leaving, while the preview fragment still exists to draw the
                    // overlay images.
                    processOverlayVideo();
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_upload");
                    goToMainActivity();

                }
            }
        });

        uploadSelectLayoutEditTextBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEditTextLayout();
            }
        });

        uploadSelectLayoutEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change updates both the stored caption and the live preview.
                content = s.toString();
                if(videoLayoutFragment != null) {
                    videoLayoutFragment.updateText(content);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        uploadSelectLayoutTutorialBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts the fade; the layout is hidden in the animation's end callback.
                uploadSelectLayoutTutorialLayout.startAnimation(fadeOut);
            }
        });
    }

    private String getOverlayImage() {
        return videoLayoutFragment.createOverlayImage();
    }

    private String getOverlayWithUsernameImage() {
        return videoLayoutFragment.createOverlayImageWithUsername();
    }

    /**
     * Needs a non-null fragment and a valid selectedLayout; the Upload click checks the fragment
     * first.
     */
    private void processOverlayVideo() {
        String overlayImage = getOverlayImage();
        String overlayWithUsernameImage = getOverlayWithUsernameImage();
        Layout layout = layouts.get(selectedLayout);

        Intent overlayIntent = new Intent(getApplicationContext(), OverlayBuilder.class);
        // The path and content keys equal VIDEO_PATHS_TAG and CONTENT_TAG; the rest appear only as
        // literals.
        overlayIntent.putExtra("magg video count tag", videoCount);
        overlayIntent.putExtra("magg video paths tag", videoPaths);
        overlayIntent.putExtra("magg video widths tag", videoWidths);
        overlayIntent.putExtra("magg video heights tag", videoHeights);
        overlayIntent.putExtra("magg video lengths tag", videoLengths);
        overlayIntent.putExtra("magg video rotations tag", videoRotations);
        overlayIntent.putExtra("magg overlay image tag", overlayImage);
        overlayIntent.putExtra("magg overlay with username image tag", overlayWithUsernameImage);
        overlayIntent.putExtra("magg layout tag", layout);
        overlayIntent.putExtra("magg content tag", content);
        // Rendering runs in the service, which is started before this activity finishes.
        startService(overlayIntent);
    }

    public void goToMainActivity() {
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        mainIntent.putExtra("magg is uploading page tag", true);
        // CLEAR_TOP removes activities above an existing MainActivity in the task; together with
        // overridePendingTransition(0, 0), both transitions are suppressed.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainIntent);
        overridePendingTransition(0, 0);

        // finish
        finish();
    }

    public void showEditTextLayout() {
        // setText fires the watcher, so content is reassigned and the preview refreshed.
        uploadSelectLayoutEditText.setText(content);
        uploadSelectLayoutEditText.performClick();
        uploadSelectLayoutEditText.requestFocus();
        // Places the cursor after the last character.
        uploadSelectLayoutEditText.setSelection(uploadSelectLayoutEditText.getText().length());
        PhoneController.showSoftKeyboard(UploadSelectLayoutActivity.this, uploadSelectLayoutEditText);
        uploadSelectLayoutEditTextLayout.setVisibility(View.VISIBLE);
        // Relabels Upload as Save for as long as the panel is open.
        uploadSelectLayoutUploadBtn.setText(R.string.save);
        isShowingEditText = true;
    }

    public void hideEditTextLayout() {
        PhoneController.hideSoftKeyboard(UploadSelectLayoutActivity.this);
        uploadSelectLayoutEditTextLayout.setVisibility(View.INVISIBLE);
        uploadSelectLayoutUploadBtn.setText(R.string.upload);
        isShowingEditText = false;
    }

    private void showTutorial() {
        uploadSelectLayoutTutorialLayout.setVisibility(View.VISIBLE);
        // Recorded when the tutorial is shown, not when it is dismissed.
        InfoSaver.getInstance(getApplicationContext()).saveHaveShownTapToEditTutorial();
    }

    private void hideTutorial() {
        uploadSelectLayoutTutorialLayout.setVisibility(View.INVISIBLE);
    }

    private void hideActionBar() {
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void getScreenInfo() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Size comes from the default display and is read once in onCreate.
        screenWidth = size.x;
        screenHeight = size.y;
    }

    @Override
    public void onBackPressed() {
        // Back closes the edit panel first and leaves only on the next press.
        if(isShowingEditText) {
            hideEditTextLayout();
        } else {
            super.onBackPressed();
            // Suppresses the exit transition.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MaGg is notified on every resume, and on every pause below.
        MaGg.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MaGg.activityPaused();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on each start, including a return from the background.
        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("layout_view");
    }
}
