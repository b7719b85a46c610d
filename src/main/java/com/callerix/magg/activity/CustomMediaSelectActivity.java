/*
 * Lets the user pick one image or video from the device's external media store and hands its path
 * back to the calling screen. onCreate sizes the preview area, prepares the preview surface and
 * both lists, then queries MediaStore, first asking for read-storage permission if it is missing.
 * The query groups paths into folders and puts a "Recents" folder holding every path at the front.
 * Picking an item previews it, as a looping video on the TextureView or as a photo drawn by Glide,
 * and the add button returns the path with the layout id the caller sent. Video durations are read
 * one file at a time through a chain of MediaPlayer callbacks and pushed to the grid adapter as
 * each one arrives.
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
import android.provider.MediaStore;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.callerix.magg.R;
import com.callerix.magg.adapter.CustomMediaAdapter;
import com.callerix.magg.adapter.MediaFolderAdapter;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.video.MediaFolder;
import com.callerix.magg.view.GridSpacingItemDecoration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CustomMediaSelectActivity extends AppCompatActivity {

    /**
     * Request code for the storage-permission request; onRequestPermissionsResult reloads media
     * only for this code.
     */
    public static final int LIBRARY_REQUEST_CODE = 12;

    /**
     * Intent extra keys: the layout id is read from the starting intent and echoed back unchanged
     * in the result, and the file path key carries the chosen item.
     */
    public static final String FILE_PATH_TAG = "magg file path tag";
    public static final String LAYOUT_ID_TAG = "magg layout id tag";

    private RelativeLayout customMediaSelectBackBtn, customMediaPreviewLayout, customMediaFolderLayout;
    private LinearLayout customMediaFolderBtn;
    private SlidingUpPanelLayout customMediaPreviewSlidingLayout;
    private ImageView customMediaPreviewImage, customMediaFolderArrow;
    private TextView customMediaFolderName, customMediaPreviewAddBtn;
    private TextureView customMediaPreviewTexture;
    private RecyclerView customMediaRecycler, customMediaFolderRecycler;

    private int screenWidth, screenHeight;
    /**
     * player previews the selected video; durationPlayer is the one currently probing a duration,
     * kept so that a new probing chain can detach its listeners.
     */
    private MediaPlayer player, durationPlayer;
    /**
     * Built from the TextureView's SurfaceTexture once it becomes available; null before that and
     * after the texture is destroyed.
     */
    private Surface surface;

    private CustomMediaAdapter customMediaAdapter;
    private MediaFolderAdapter customMediaFolderAdapter;

    /**
     * Path of the item being previewed; while it is null the add button shows a toast instead of
     * finishing.
     */
    private String selectedFilePath;
    /**
     * Stays -1 when the caller sent no layout id.
     */
    private long layoutId;

    /**
     * filePaths holds every media path, newest first. fileDurations follows the order of whichever
     * list was last shown, in seconds, with 0 for photos and unreadable videos, and the same list
     * object is given to the grid adapter.
     */
    private ArrayList<String> filePaths = new ArrayList<>();
    private ArrayList<Integer> fileDurations = new ArrayList<>();
    /**
     * Folders in the order first met in the query, with Recents inserted at index 0 after loading.
     */
    private ArrayList<MediaFolder> fileFolders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_media_select);
        hideActionBar();

        layoutId = getIntent().getLongExtra(LAYOUT_ID_TAG, -1);

        customMediaSelectBackBtn = findViewById(R.id.customMediaSelectBackBtn);
        customMediaFolderBtn = findViewById(R.id.customMediaFolderBtn);
        customMediaFolderName = findViewById(R.id.customMediaFolderName);
        customMediaFolderArrow = findViewById(R.id.customMediaFolderArrow);
        customMediaPreviewAddBtn = findViewById(R.id.customMediaPreviewAddBtn);
        customMediaPreviewSlidingLayout = findViewById(R.id.customMediaPreviewSlidingLayout);
        customMediaPreviewLayout = findViewById(R.id.customMediaPreviewLayout);
        customMediaPreviewTexture = findViewById(R.id.customMediaPreviewTexture);
        customMediaPreviewImage = findViewById(R.id.customMediaPreviewImage);
        customMediaRecycler = findViewById(R.id.customMediaRecycler);
        customMediaFolderLayout = findViewById(R.id.customMediaFolderLayout);
        customMediaFolderRecycler = findViewById(R.id.customMediaFolderRecycler);

        // Order matters: the adapters must exist before loadMedia, because getMedia ends in
        // showMedia, which pushes data into them.
        setLayout();
        setTexture();
        setRecycler();
        loadMedia();
        setButtons();
    }

    private void setButtons(){
        customMediaSelectBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        customMediaFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFolderLayoutVisibility();
            }
        });

        customMediaPreviewAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedFilePath == null){
                    PhoneController.makeToast(CustomMediaSelectActivity.this, getString(R.string.select_at_least_one_page), Toast.LENGTH_LONG).show();
                } else {
                    finishWithChanges();
                }
            }
        });
    }

    /**
     * Returns RESULT_OK with the received layout id and the chosen path, then closes the screen.
     */
    private void finishWithChanges(){
        Intent data = new Intent();
        data.putExtra(LAYOUT_ID_TAG, layoutId);
        data.putExtra(FILE_PATH_TAG, selectedFilePath);

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Toggles the folder list with a 150 ms slide from the top and turns the arrow to 180 or 0
     * degrees; a GONE list matches neither branch and is left unchanged.
     */
    private void switchFolderLayoutVisibility(){
        if (customMediaFolderLayout.getVisibility() == View.VISIBLE){
            TransitionManager.beginDelayedTransition(customMediaFolderLayout, new Slide(Gravity.TOP).setDuration(150));
            customMediaFolderLayout.setVisibility(View.INVISIBLE);
            customMediaFolderArrow.animate().rotation(0).start();
        } else if (customMediaFolderLayout.getVisibility() == View.INVISIBLE){
            TransitionManager.beginDelayedTransition(customMediaFolderLayout, new Slide(Gravity.TOP).setDuration(150));
            customMediaFolderLayout.setVisibility(View.VISIBLE);
            customMediaFolderArrow.animate().rotation(180).start();
        }
    }

    private void hideFolderLayout(){
        TransitionManager.beginDelayedTransition(customMediaFolderLayout, new Slide(Gravity.TOP).setDuration(150));
        customMediaFolderLayout.setVisibility(View.INVISIBLE);
        customMediaFolderArrow.animate().rotation(0).start();
    }

    private void setLayout(){
        screenWidth = ScreenInfo.getScreenWidth(this);
        screenHeight = ScreenInfo.getScreenHeight(this);

        // Chooses a layout by aspect ratio: a 1080x1920 screen gives 1080*4/3 = 1440, which is not
        // above 1920, so the else branch makes the preview a 1080 px square and the panel takes
        // 1920 minus the top bar minus 1080. A 1080x1350 screen (1440 > 1350) takes this branch,
        // where the panel keeps its fixed height and the preview fills what is left.
        if ((float)screenWidth * (4f / 3f) > (float)screenHeight){
            int newPreviewLayoutHeight = screenHeight - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height) - getResources().getDimensionPixelSize(R.dimen.library_video_sliding_panel_height);
            customMediaPreviewLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newPreviewLayoutHeight));
            customMediaPreviewSlidingLayout.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.library_video_sliding_panel_height));
        } else {
            customMediaPreviewLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth));
            int newPreviewSlidingLayoutHeight = screenHeight - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height) - screenWidth;
            customMediaPreviewSlidingLayout.setPanelHeight(newPreviewSlidingLayoutHeight);
        }
    }

    private void setTexture(){
        customMediaPreviewTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                // playVideo attaches this surface to each new player, so a video can only render
                // once this has run.
                surface = new Surface(surfaceTexture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true tells the TextureView to release the SurfaceTexture itself after
                // the player and surface are freed here.
                VideoPlayerResource.releaseSurface(player, surface);
                surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    /**
     * Media grid with 4 columns and spacing; the adapter gets the screen width and the shared path
     * and duration lists.
     */
    private void setRecycler(){
        customMediaAdapter = new CustomMediaAdapter(this, filePaths,
                fileDurations, ScreenInfo.getScreenWidth(CustomMediaSelectActivity.this));
        customMediaRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
        customMediaRecycler.addItemDecoration(new GridSpacingItemDecoration(4, getResources().getDimensionPixelSize(R.dimen.camera_library_grid_divider), false));
        customMediaRecycler.setAdapter(customMediaAdapter);

        // Lets the sliding panel know which view scrolls, so dragging inside the grid scrolls it
        // instead of moving the panel.
        customMediaPreviewSlidingLayout.setScrollableView(customMediaRecycler);

        customMediaFolderAdapter = new MediaFolderAdapter(this, fileFolders, 0);
        customMediaFolderRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        customMediaFolderRecycler.setAdapter(customMediaFolderAdapter);
    }

    /**
     * Without permission this only requests it; getMedia then runs from onRequestPermissionsResult
     * once it is granted.
     */
    private void loadMedia(){
        if (checkGalleryPermissions()){
            getMedia();
        } else {
            requestGalleryPermission();
        }
    }

    /**
     * Calling loadInBackground directly runs the query synchronously on the calling thread, here
     * the main thread during onCreate or the permission callback.
     */
    private void getMedia(){
        filePaths.clear();

        final String[] columns = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE};

        final String order = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        // Keeps only rows whose media type is image or video; DATE_ADDED DESC is only the initial
        // order, since the list is sorted again below.
        final String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        Uri queryUri = MediaStore.Files.getContentUri("external");

        CursorLoader cursorLoader = new CursorLoader(
                this,
                queryUri,
                columns,
                selection,
                null, // Selection args (none).
                order // Sort order.
        );

        Cursor cursor = cursorLoader.loadInBackground();

        if (cursor != null){
            if (cursor.moveToFirst()){
                do {
                    // The DATA column holds the file's path, which is used both for display and
                    // for folder grouping.
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                    filePaths.add(path);
                    // Rows whose folder path cannot be derived stay in filePaths but join no
                    // folder; otherwise the path goes into an existing folder with the same path
                    // or starts a new one.
                    String folderPath = StringConverter.getFolderPath(path);

                    if (folderPath != null){
                        if (!containsFolder(folderPath)){
                            MediaFolder newFolder = new MediaFolder(folderPath);
                            newFolder.addFilePath(path);
                            fileFolders.add(newFolder);
                        } else {
                            MediaFolder videoFolder = getVideoFolder(folderPath);
                            if (videoFolder != null){
                                videoFolder.addFilePath(path);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            // Close the cursor to release its resources.
            cursor.close();
        }

        // Re-sorts newest first by filesystem modification time; Collections.sort is stable, so
        // files with equal times keep their DATE_ADDED order from the query.
        Collections.sort(filePaths, new Comparator<String>() {
            @Override
            public int compare(final String object1, final String object2) {
                File file1 = new File(object1);
                File file2 = new File(object2);

                final long diff = file1.lastModified() - file2.lastModified();

                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        for (int i = 0; i < fileFolders.size(); i++){
            fileFolders.get(i).sort();
        }

        // Recents has a null folder path, gets every path in the final sorted order, and goes
        // first so it sits at the top of the folder list.
        MediaFolder recentFiles = new MediaFolder(null);
        recentFiles.setFolderName("Recents");
        recentFiles.addFilePaths(filePaths);
        fileFolders.add(0, recentFiles);

        showMedia();
    }

    /**
     * Shows all media, restarts duration probing for that list and fills the folder list.
     */
    private void showMedia(){
        customMediaAdapter.changeDataSet(filePaths);
        getVideoDurations(filePaths);
        customMediaFolderAdapter.changeDataSet(fileFolders);
    }

    /**
     * Public entry that switches the grid to one folder, reprobes durations for its paths, shows
     * its name and closes the folder list.
     */
    public void showMedia(MediaFolder mediaFolder){
        customMediaAdapter.changeDataSet(mediaFolder.filePaths);
        getVideoDurations(mediaFolder.filePaths);
        customMediaFolderName.setText(mediaFolder.folderName);
        hideFolderLayout();
    }

    /**
     * Linear search on folder path; getVideoFolder does the same search but returns the match, or
     * null when none is found.
     */
    private boolean containsFolder(String folderPath){
        for (int i = 0; i < fileFolders.size(); i++){
            if (fileFolders.get(i).folderPath.equals(folderPath)){
                return true;
            }
        }

        return false;
    }

    private MediaFolder getVideoFolder(String folderPath){
        for (int i = 0; i < fileFolders.size(); i++){
            MediaFolder folder = fileFolders.get(i);

            if (folder.folderPath.equals(folderPath)){
                return folder;
            }
        }

        return null;
    }

    private boolean checkGalleryPermissions(){
        return ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestGalleryPermission(){
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, LIBRARY_REQUEST_CODE);
    }

    /**
     * Fits the video inside the preview while keeping its aspect ratio. On a 1080 px wide screen
     * in the square layout, a 1920x1080 video becomes 1080 x (1080*1080/1920 = 607) and a
     * 1080x1920 video becomes 607 x 1080; the result is centered in its parent.
     */
    private void updateTextureViewSize(int actualVideoWidth, int actualVideoHeight) {
        int newTextureWidth, newTextureHeight;

        if ((float)screenWidth * (4f / 3f) > (float)screenHeight){
            if (actualVideoWidth > actualVideoHeight){
                newTextureWidth = screenWidth;
                newTextureHeight = (int) ((float)actualVideoHeight * ((float)screenWidth / (float)actualVideoWidth));
            } else {
                // In the tall-preview layout, portrait video is scaled to the preview height
                // computed as in setLayout.
                int newPreviewLayoutHeight = screenHeight - getResources().getDimensionPixelSize(R.dimen.general_upper_bar_height) - getResources().getDimensionPixelSize(R.dimen.library_video_sliding_panel_height);
                newTextureWidth = (int) ((float)actualVideoWidth * ((float)newPreviewLayoutHeight / (float)actualVideoHeight));
                newTextureHeight = newPreviewLayoutHeight;
            }
        } else {
            if (actualVideoWidth > actualVideoHeight){
                newTextureWidth = screenWidth;
                newTextureHeight = (int) ((float)actualVideoHeight * ((float)screenWidth / (float)actualVideoWidth));
            } else {
                newTextureWidth = (int) ((float)actualVideoWidth * ((float)screenWidth / (float)actualVideoHeight));
                newTextureHeight = screenWidth;
            }
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(newTextureWidth, newTextureHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        customMediaPreviewTexture.setLayoutParams(layoutParams);
    }

    /**
     * Public entry that previews one path: it stops any playing video, records the selection,
     * shows the video or photo view with the other hidden, and logs an analytics event for the
     * chosen kind.
     */
    public void loadMedia(String filePath){
        releaseVideo();

        selectedFilePath = filePath;

        if (VideoPlayerResource.isVideoFile(filePath)){
            customMediaPreviewImage.setVisibility(View.INVISIBLE);
            playVideo(filePath);
            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("add_video_custom");
        } else {
            customMediaPreviewTexture.setVisibility(View.INVISIBLE);
            loadPhoto(filePath);
            FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("add_photo_custom");
        }

        // Collapses the sliding panel so the preview is uncovered.
        customMediaPreviewSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public String getSelectedFilePath(){
        return selectedFilePath;
    }

    /**
     * Setting the surface before prepareAsync attaches the output; prepareAsync returns at once
     * and the prepared listener runs later.
     */
    public void playVideo(String pathToVideo) {
        releaseVideo();

        if(pathToVideo == null) {
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(pathToVideo);
            player.setSurface(surface);

            player.prepareAsync();
            player.setLooping(true);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    // Resizes the texture to the video's real aspect before starting, and only
                    // then shows the texture so it is not seen at the old size.
                    updateTextureViewSize(mp.getVideoWidth(), mp.getVideoHeight());
                    mp.start();
                    customMediaPreviewTexture.setVisibility(View.VISIBLE);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paired with resumeVideo through onPause and onResume; both do nothing when no player exists.
     */
    public void pauseVideo(){
        if (player != null && player.isPlaying()){
            player.pause();
        }
    }

    public void resumeVideo(){
        if (player != null && !player.isPlaying()){
            player.start();
        }
    }

    /**
     * Clears selectedFilePath only when a player existed, which is why loadMedia sets the path
     * after this call.
     */
    private void releaseVideo(){
        if (player != null) {
            player.reset();
            player.release();
            player = null;
            selectedFilePath = null;
        }
    }

    /**
     * Glide loads the image asynchronously; the view is made visible right away.
     */
    private void loadPhoto(String filePath) {
        Glide.with(getApplicationContext())
                .load(filePath)
                .into(customMediaPreviewImage);
        customMediaPreviewImage.setVisibility(View.VISIBLE);
    }

    /**
     * Records one duration per path from index onward: non-video paths add 0 and move on within
     * the same call, while a video moves on only from its prepared or error callback, so durations
     * are added strictly in list order.
     */
    private void getVideoDuration(ArrayList<String> filePaths, int index) {
        if (index < filePaths.size()){
            String path = filePaths.get(index);

            if (VideoPlayerResource.isVideoFile(path)){
                try {
                    durationPlayer = new MediaPlayer();
                    durationPlayer.setDataSource(path);
                    durationPlayer.prepareAsync();
                    durationPlayer.setLooping(true);
                    durationPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer mp) {
                            // getDuration is in milliseconds, so integer division gives whole
                            // seconds, for example 65400 ms becomes 65.
                            fileDurations.add(mp.getDuration() / 1000);
                            customMediaAdapter.updateVideoDurations(fileDurations);

                            // Each probing player is reset and released inside its own callback
                            // before the next index starts.
                            mp.reset();
                            mp.release();

                            getVideoDuration(filePaths, index + 1);
                        }
                    });
                    durationPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            fileDurations.add(0);
                            customMediaAdapter.updateVideoDurations(fileDurations);

                            mp.reset();
                            mp.release();

                            getVideoDuration(filePaths, index + 1);

                            return false;
                        }
                    });
                } catch (IOException e) {
                    // If the data source cannot be set, the player is released, the entry counts
                    // as 0 and probing continues with the next path.
                    e.printStackTrace();
                    durationPlayer.release();

                    fileDurations.add(0);
                    customMediaAdapter.updateVideoDurations(fileDurations);

                    getVideoDuration(filePaths, index + 1);
                }
            } else {
                fileDurations.add(0);
                customMediaAdapter.updateVideoDurations(fileDurations);

                getVideoDuration(filePaths, index + 1);
            }
        }
    }

    /**
     * Clearing the shared list and detaching the current probe's listeners means the callbacks of
     * an earlier chain never run, so that chain stops before a new one starts at index 0.
     */
    private void getVideoDurations(ArrayList<String> filePaths) {
        fileDurations.clear();

        if (durationPlayer != null){
            durationPlayer.setOnPreparedListener(null);
            durationPlayer.setOnErrorListener(null);
        }

        getVideoDuration(filePaths, 0);
    }

    private void hideActionBar(){
        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseVideo();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open folder list and leaves the screen only when the list is not
        // visible.
        if (customMediaFolderLayout.getVisibility() == View.VISIBLE){
            switchFolderLayoutVisibility();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case LIBRARY_REQUEST_CODE:
                // grantResults can be empty if the request was cancelled, which is treated as a
                // denial and shows an error toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    getMedia();
                } else {
                    PhoneController.makeToast(CustomMediaSelectActivity.this, getString(R.string.error_toast_message), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
