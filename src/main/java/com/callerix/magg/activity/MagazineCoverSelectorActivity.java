/*
 * Lets the user pick one photo or video from the device's shared media as a magazine cover. It
 * previews the pick above a sliding grid, then hands it to the cover editor together with the page
 * list and duration received in the intent. onCreate reads the intent, binds views and sizes the
 * preview area, then fills the grid once read permission is held; loading chains photos, videos, a
 * newest-first sort and the adapter update in that order. loadMedia switches the preview between a
 * PhotoView for images and a TextureView-backed MediaPlayer for videos, and records the chosen
 * path in loadingMedia, which gates the Next button. A Handler loop started in setLayout keeps
 * rewinding playing video until onDestroy removes it.
 */
package com.callerix.magg.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import uk.co.senab.photoview.PhotoView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.callerix.magg.R;
import com.callerix.magg.adapter.MagazineCoverSelectorAdapter;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.object.Page;
import com.callerix.magg.view.GridSpacingItemDecoration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MagazineCoverSelectorActivity extends AppCompatActivity {

    /**
     * Intent extra keys: getInfo reads the page list and total duration with them, and
     * goMagazineCoverEditor writes the same values back under the same keys.
     */
    public static final String PAGES_TAG = "magg pages tag";
    public static final String PAGES_DURATION_TAG = "magg pages duration tag";
    /**
     * Request codes routed in onRequestPermissionsResult: 12 for reading the gallery, 13 for
     * writing storage before opening the editor.
     */
    public static final int LIBRARY_REQUEST_CODE = 12;
    public static final int STORAGE_WRITE_REQUEST_CODE = 13;
    private RelativeLayout magazineCoverSelectorBackBtn;
    private TextView magazineCoverSelectorNextBtn;
    private SlidingUpPanelLayout magazineCoverSelectorSlidingLayout;
    private RelativeLayout magazineCoverSelectorContentLayout;
    private TextureView magazineCoverSelectorTexture;
    private PhotoView magazineCoverSelectorImage;
    private RecyclerView magazineCoverSelectorRecycler;
    private MagazineCoverSelectorAdapter magazineCoverSelectorAdapter;

    /**
     * Replaced by the intent's list in getInfo and forwarded untouched to the editor; it becomes
     * null if the caller sent no PAGES_TAG extra.
     */
    private ArrayList<Page> pages = new ArrayList<>();
    /**
     * Stays 0 when the intent has no duration extra.
     */
    private int magazineDuration = 0;
    private int screenWidth;
    private int screenHeight;
    private int statusBarHeight;
    /**
     * Height in pixels of the preview container, fixed in setLayout and used by updateTextureSize
     * as the box that video is fitted into.
     */
    private int textureParentHeight;
    /**
     * Set when the TextureView's surface becomes available and cleared when it is destroyed;
     * playVideo hands the player whatever value this holds at that moment.
     */
    private Surface surface;

    private MediaPlayer player;
    /**
     * Paths from the MediaStore photo and video queries, rebuilt by getMedia and handed to the
     * adapter.
     */
    private ArrayList<String> mediaPaths = new ArrayList<>();
    /**
     * Path of the media now in the preview; the empty string means nothing is chosen yet and keeps
     * the Next button grey and inert.
     */
    private String loadingMedia = "";
    /**
     * Created in setLayout; onDestroy relies on it being non-null to stop the repeat loop.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magazine_cover_selector);

        hideActionBar();

        getInfo();

        magazineCoverSelectorBackBtn = (RelativeLayout) findViewById(R.id.magazineCoverSelectorBackBtn);
        magazineCoverSelectorNextBtn = (TextView) findViewById(R.id.magazineCoverSelectorNextBtn);
        magazineCoverSelectorSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.magazineCoverSelectorSlidingLayout);
        magazineCoverSelectorContentLayout = (RelativeLayout) findViewById(R.id.magazineCoverSelectorContentLayout);
        magazineCoverSelectorTexture = (TextureView) findViewById(R.id.magazineCoverSelectorTexture);
        magazineCoverSelectorImage = (PhotoView) findViewById(R.id.magazineCoverSelectorImage);
        magazineCoverSelectorRecycler = (RecyclerView) findViewById(R.id.magazineCoverSelectorRecycler);

        // setLayout must run before setRecycler because the adapter is built with screenWidth, and
        // it also creates the handler that onDestroy uses.
        setButtons();
        setLayout();
        setTexture();
        setRecycler();

        // Media loading comes last, after the adapter exists, because showMedia pushes the
        // finished list into it.
        loadMedias();
    }

    private void getInfo() {
        pages = (ArrayList<Page>) getIntent().getSerializableExtra(PAGES_TAG);
        magazineDuration = getIntent().getIntExtra(PAGES_DURATION_TAG, 0);
    }

    private void setTexture() {
        magazineCoverSelectorTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                // Wraps the texture in a Surface so MediaPlayer can render into it.
                surface = new Surface(surfaceTexture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Frees player resources tied to the surface, then clears the field so later
                // playback does not reuse a dead surface; returning true lets the TextureView
                // release the SurfaceTexture itself.
                VideoPlayerResource.releaseSurface(player, surface);
                surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    private void setLayout() {
        screenWidth = ScreenInfo.getScreenWidth(this);
        screenHeight = ScreenInfo.getScreenHeight(this);
        statusBarHeight = ScreenInfo.getStatusBarHeight(getApplicationContext());

        // Tests whether a 3:4 frame (height = width × 4/3) fits the screen. On a 1080×1920 screen
        // it is 1440, which fits, so the else branch makes the preview square (1080 high) and
        // gives the panel 1920 − upper bar − 1080; with a 150 px bar that is 690 px. When it does
        // not fit, the preview takes what remains after the upper bar and the minimum panel
        // height.
        float imageHeightFitScreen = screenWidth * 1.3333334f;
        if (imageHeightFitScreen > screenHeight) {
            textureParentHeight = screenHeight - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height) - getResources().getDimensionPixelSize(R.dimen.magazine_page_selector_bottom_minimum_layout);
            magazineCoverSelectorSlidingLayout.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.magazine_page_selector_bottom_minimum_layout));
        } else {
            textureParentHeight = screenWidth;
            int bottomHeight = screenHeight - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height) - screenWidth;
            magazineCoverSelectorSlidingLayout.setPanelHeight(bottomHeight);
        }
        // Only the container's height is changed; its width stays as set in the layout file.
        magazineCoverSelectorContentLayout.getLayoutParams().height = textureParentHeight;

        handler = new Handler();
        // Starts the RepeatPlayer loop 10 ms after creation; it keeps running for the life of the
        // activity.
        handler.postDelayed(RepeatPlayer, 10);
    }

    private void setRecycler() {
        magazineCoverSelectorAdapter = new MagazineCoverSelectorAdapter(this, mediaPaths, screenWidth);
        // Four columns, matching the span count given to GridSpacingItemDecoration so the spacing
        // lines up.
        magazineCoverSelectorRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
        magazineCoverSelectorRecycler.addItemDecoration(new GridSpacingItemDecoration(4, getResources().getDimensionPixelSize(R.dimen.camera_library_grid_divider), false));
        magazineCoverSelectorRecycler.setAdapter(magazineCoverSelectorAdapter);

        // Registers the grid with the sliding panel so a scroll inside the grid is not taken as a
        // panel drag.
        magazineCoverSelectorSlidingLayout.setScrollableView(magazineCoverSelectorRecycler);
    }

    /**
     * Returns the path now in the preview, or the empty string before any pick.
     */
    public String getLoadingMedia() {
        return loadingMedia;
    }

    /**
     * Records the path first, then shows images through Glide in the PhotoView or starts a video
     * on the texture, toggling visibility so only one of the two views shows. A path that is
     * neither type shows an error toast. The panel is then collapsed to reveal the preview, and
     * the Next button colour is refreshed from loadingMedia.
     */
    public void loadMedia(String filePath) {
        loadingMedia = filePath;
        // Stopping any running video here also covers a switch from a video to an image, which
        // would otherwise keep playing behind the PhotoView.
        releaseVideo();
        if (VideoPlayerResource.isImageFile(filePath)) {
            Glide.with(getApplicationContext()).load(filePath).into(magazineCoverSelectorImage);
            magazineCoverSelectorTexture.setVisibility(View.INVISIBLE);
            magazineCoverSelectorImage.setVisibility(View.VISIBLE);
        } else if (VideoPlayerResource.isVideoFile(filePath)) {
            playVideo(filePath);
            magazineCoverSelectorTexture.setVisibility(View.VISIBLE);
            magazineCoverSelectorImage.setVisibility(View.INVISIBLE);
        } else {
            PhoneController.makeToast(this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
        }

        magazineCoverSelectorSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        updateNextBtn();
    }

    /**
     * Grey while nothing is chosen, accent colour once a path is set; onResume calls this to
     * restore the colour after a Next click greyed it.
     */
    private void updateNextBtn() {
        if (loadingMedia.equals("")) {
            magazineCoverSelectorNextBtn.setTextColor(getResources().getColor(R.color.magg_grey_300));
        } else {
            magazineCoverSelectorNextBtn.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Fits the video inside the screenWidth × textureParentHeight box, keeping its aspect ratio,
     * and centres it. In a 1080 px square box, a 1920×1080 landscape video has ratio 0.5625 < 1,
     * so it spans 1080 wide and (int)(1080 × 0.5625) = 607 high. A 1080×1920 portrait video has
     * ratio about 1.78 > 1, so it becomes 1080 high and about 607 wide.
     */
    private void updateTextureSize(int width, int height) {
        int frameWidth;
        int frameHeight;

        int frameParentWidth = screenWidth;
        int frameParentHeight = textureParentHeight;
        float ratioFrame = (float) height / (float) width;
        float ratioLayout = (float) frameParentHeight / (float) frameParentWidth;

        if (ratioFrame > ratioLayout) {
            frameHeight = frameParentHeight;
            frameWidth = (int) (frameHeight / ratioFrame);
        } else {
            frameWidth = frameParentWidth;
            frameHeight = (int) (frameWidth * ratioFrame);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(frameWidth, frameHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        magazineCoverSelectorTexture.setLayoutParams(layoutParams);
    }

    /**
     * Any previous player is released before a new one is built. prepareAsync returns at once; the
     * prepared listener then sizes the texture from the video's real dimensions and starts
     * playback, so the layout is set before the first frame. An IOException from setDataSource is
     * only printed, and nothing starts playing.
     */
    public void playVideo(String videoPath) {
        releaseVideo();

        try {
            player = new MediaPlayer();
            player.setDataSource(videoPath);
            player.setSurface(surface);
            player.prepareAsync();
            player.setLooping(true);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    int videoWidth = mediaPlayer.getVideoWidth();
                    int videoHeight = mediaPlayer.getVideoHeight();
                    updateTextureSize(videoWidth, videoHeight);
                    mediaPlayer.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onPause; only a player that is actually playing is paused.
     */
    public void pauseVideo() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Called from onResume; restarts the current player when one exists and is not playing.
     */
    public void resumeVideo() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    /**
     * reset then release frees the native player; the null checks in pauseVideo, resumeVideo and
     * RepeatPlayer depend on the field being cleared here.
     */
    private void releaseVideo() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    // Loops only the first two seconds of the previewed video
    private Runnable RepeatPlayer = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                // Past 2000 ms the player seeks back to 0; the looping flag set in playVideo
                // restarts videos shorter than that.
                if (player.getCurrentPosition() > 2000) {
                    player.seekTo(0);
                }
            }
            // Reposts itself every 10 ms whether or not a player exists; only the removeCallbacks
            // in onDestroy ends the chain.
            handler.postDelayed(this, 10);
        }
    };

    /**
     * With read permission held, media are read right away; otherwise a request is made and
     * onRequestPermissionsResult calls getMedia if it is granted.
     */
    private void loadMedias() {
        if (checkGalleryPermissions()) {
            getMedia();
        } else {
            requestGalleryPermission();
        }
    }

    /**
     * Clearing first makes a repeated call rebuild the list instead of appending duplicates. Each
     * step ends by calling the next: getPhotos, getVideos, sortMedia, showMedia.
     */
    private void getMedia() {
        mediaPaths.clear();
        getPhotos();
    }

    /**
     * Queries image paths from MediaStore's external content with no filter or order;
     * BUCKET_DISPLAY_NAME is projected but only DATA is read. loadInBackground is called directly,
     * so the query runs on the calling thread. A null cursor adds nothing, and the chain still
     * continues to getVideos.
     */
    private void getPhotos() {
        String[] projection = new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        CursorLoader cursorLoader = new CursorLoader(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
        Cursor cursor = cursorLoader.loadInBackground();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    mediaPaths.add(filePath);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        getVideos();
    }

    /**
     * Same pattern for videos, appending after the photos; of the projected columns only DATA is
     * read.
     */
    private void getVideos() {
        String[] projection = new String[]{MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DATA};
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        CursorLoader cursorLoader = new CursorLoader(getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
        Cursor cursor = cursorLoader.loadInBackground();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
                    mediaPaths.add(filePath);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        sortMedia();
    }

    /**
     * Sorts newest first by file modification time: when s1 is newer, diff is positive and -1
     * places it before s2. File.lastModified returns 0 for a missing file, so such paths sink to
     * the end. Collections.sort is stable, so entries with equal times keep the
     * photos-before-videos order.
     */
    private void sortMedia() {
        Collections.sort(mediaPaths, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                File f1 = new File(s1);
                File f2 = new File(s2);
                // Returning only the sign of the long difference avoids the overflow that casting
                // a large millisecond gap to int would cause.
                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        showMedia();
    }

    private void showMedia() {
        magazineCoverSelectorAdapter.changeDataSet(mediaPaths);
    }

    private boolean checkGalleryPermissions() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkStorageWritePermissions() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestGalleryPermission() {
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        requestPermissions(permissions, LIBRARY_REQUEST_CODE);
    }

    private void requestStorageWritePermission() {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        requestPermissions(permissions, STORAGE_WRITE_REQUEST_CODE);
    }

    private void setButtons() {
        magazineCoverSelectorBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        magazineCoverSelectorNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing while nothing is chosen. The button greys at once as click
                // feedback, and onResume's updateNextBtn restores it when the user returns. The
                // editor opens now if write permission is held, otherwise after the grant in
                // onRequestPermissionsResult.
                if (!loadingMedia.equals("")) {
                    magazineCoverSelectorNextBtn.setTextColor(getResources().getColor(R.color.magg_grey_300));
                    if (checkStorageWritePermissions()) {
                        goMagazineCoverEditor();
                    } else {
                        requestStorageWritePermission();
                    }
                }
            }
        });
    }

    /**
     * The editor gets the page list and duration unchanged plus the chosen cover path under a
     * literal key; this activity is not finished and stays on the back stack.
     */
    private void goMagazineCoverEditor() {
        Intent intent = new Intent(getApplicationContext(), MagazineCoverEditorActivity.class);
        intent.putExtra(PAGES_TAG, pages);
        intent.putExtra("magg cover file path tag", loadingMedia);
        intent.putExtra(PAGES_DURATION_TAG, magazineDuration);
        startActivity(intent);
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded grid panel; a press in any other panel state leaves the
        // activity.
        if (magazineCoverSelectorSlidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            magazineCoverSelectorSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // Pauses preview video and notifies MaGg; onResume mirrors both steps and also refreshes
        // the Next button.
        super.onPause();
        pauseVideo();
        MaGg.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeVideo();
        updateNextBtn();
        MaGg.activityResumed();
    }

    @Override
    protected void onDestroy() {
        // Releasing the player and removing RepeatPlayer stops both the native player and the
        // self-posting loop once the activity is gone.
        super.onDestroy();
        releaseVideo();
        handler.removeCallbacks(RepeatPlayer);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both known codes return early and skip super. A read grant reruns getMedia, while a
        // denial shows a generic error and leaves the grid empty. A write grant opens the editor,
        // while a denial shows a permission message. Empty grantResults, as from an interrupted
        // request, count as a denial.
        switch (requestCode) {
            case LIBRARY_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getMedia();
                } else {
                    PhoneController.makeToast(this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                }
                return;
            case STORAGE_WRITE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goMagazineCoverEditor();
                } else {
                    PhoneController.makeToast(this, getString(R.string.permission_error_toast_message), Toast.LENGTH_SHORT).show();
                }
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
