/*
 * Runs a three-page capture screen: page 0 shows a camera2 preview and records clips of up to 30
 * seconds, pages 1 and 2 pick videos or photos from folders, and Next hands the chosen paths to
 * PageEditorActivity. onResume starts a background handler thread and opens the camera, whose
 * callbacks start a preview session. Recording replaces that session with one that also feeds a
 * MediaRecorder, and stopping returns to the preview. onPause stops any recording, closes the
 * camera and stops the thread, so opening and closing pair with resume and pause. Tab alpha, the
 * folder list and the Next and magazine buttons are recomputed whenever the page or the clip count
 * changes, and recorded files are deleted if the screen finishes without handing them on.
 */
package com.callerix.magg.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.callerix.magg.R;
import com.callerix.magg.adapter.CustomPagerAdapter;
import com.callerix.magg.adapter.MediaFolderAdapter;
import com.callerix.magg.fragment.CameraLibraryFragment;
import com.callerix.magg.fragment.CameraRecordFragment;
import com.callerix.magg.fragment.CameraTabFragment;
import com.callerix.magg.fragment.LibraryPhotoFragment;
import com.callerix.magg.fragment.LibraryVideoFragment;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Layout;
import com.callerix.magg.video.MediaFolder;
import com.callerix.magg.view.AutoFitTextureView;
import com.callerix.magg.view.NonSwipeableViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The capture screen: a pager of the camera (camera2 preview and recording, driven from
 * CameraRecordFragment), the video library and the photo library, with their tab titles, the folder
 * list of the libraries, and Next, which opens PageEditorActivity with the chosen media. A layout and
 * music passed from a page's "same layout" are handed on to the editor.
 */
public class CameraActivity extends AppCompatActivity {
    /**
     * Cap on one clip's length: passed to MediaRecorder.setMaxDuration and checked by
     * recordTimeUpdater, which stops recording when the elapsed time reaches it.
     */
    private static final int MAX_RECORD_MILLIS = 30000;
    /**
     * Values saved through InfoSaver as the camera mode; onCreate compares the saved mode with
     * CAMERA_MODE_FRONT, so any other saved value opens the back camera.
     */
    private static final int CAMERA_MODE_BACK = 0;
    private static final int CAMERA_MODE_FRONT = 1;

    private AutoFitTextureView cameraTexture;
    private NonSwipeableViewPager cameraPager;
    private TextView cameraBackBtn, cameraFolderBtn, cameraNextBtn, cameraMagazineBtn;
    private RecyclerView cameraFolderRecycler;
    private MediaFolderAdapter mediaFolderAdapter;

    private CameraRecordFragment cameraRecordFragment;
    private LibraryVideoFragment libraryVideoFragment;
    private LibraryPhotoFragment libraryPhotoFragment;
    /**
     * One title tab per pager page, indexed like the pages; onPageChanged dims all but the
     * selected one.
     */
    private CameraTabFragment[] tabFragments = new CameraTabFragment[3];

    /**
     * Layout from the intent, null when the screen was opened without one; with no layout,
     * maxRecordCount uses the library limit and Next needs only one clip.
     */
    private Layout passedLayout;
    /**
     * -1 when the intent carries no music id; it is forwarded to the editor only together with a
     * passed layout.
     */
    private int passedMusicId;

    // camera2 state, read and written by CameraRecordFragment's tap to focus
    public CameraCharacteristics characteristics;
    public CaptureRequest.Builder previewBuilder;
    public CameraCaptureSession previewSession;
    public Handler backgroundHandler;
    public boolean manualFocusEngaged = false;

    /**
     * Thread behind backgroundHandler, on which the camera open, session and repeating-request
     * callbacks run; it exists only between onResume and onPause.
     */
    private HandlerThread backgroundThread;
    private CameraDevice cameraDevice;
    /**
     * Size shared by the preview buffer and the recorder output, chosen anew on each openCamera.
     */
    private Size videoSize;
    /**
     * Created in openCamera and reused for every clip: each recording ends with reset(), and
     * setUpMediaRecorder configures and prepares it again.
     */
    private MediaRecorder mediaRecorder;
    private boolean isShowingFront;
    private boolean isFlashOn = false;
    private boolean isRecordingVideo = false;
    /**
     * Output file of the clip being recorded; it is added to recordedVideoPaths only once stop()
     * succeeds.
     */
    private String recordingVideoPath;
    private long recordingStartTime;
    /**
     * Main-thread handler for the progress ticks and for recordingNotStarted, so UI changes
     * requested from camera callbacks on the background thread run on the UI thread.
     */
    private final Handler recordTimeHandler = new Handler(Looper.getMainLooper());
    /**
     * Clips recorded on the camera page, in order; their count drives Next and the magazine
     * button, and onDestroy deletes whatever is still listed when finishing.
     */
    private final ArrayList<String> recordedVideoPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        hideActionBar();

        passedLayout = (Layout) getIntent().getSerializableExtra(PageEditorActivity.PASSED_LAYOUT_TAG);
        passedMusicId = getIntent().getIntExtra(PageEditorActivity.PASSED_MUSIC_ID_TAG, -1);
        // The saved camera mode decides which lens openCamera looks for.
        isShowingFront = InfoSaver.getInstance(getApplicationContext()).getCameraMode() == CAMERA_MODE_FRONT;

        cameraTexture = findViewById(R.id.cameraTexture);
        cameraPager = findViewById(R.id.cameraPager);
        cameraBackBtn = findViewById(R.id.cameraBackBtn);
        cameraFolderBtn = findViewById(R.id.cameraFolderBtn);
        cameraNextBtn = findViewById(R.id.cameraNextBtn);
        cameraMagazineBtn = findViewById(R.id.cameraMagazineBtn);
        cameraFolderRecycler = findViewById(R.id.cameraFolderRecycler);

        // setPager ends with onPageChanged, which uses the button views, so the lookups above must
        // come first.
        setPager();
        setButtons();

        FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(FirebaseLogEvent.START_CAMERA_ACTIVITY);
    }

    private void setPager() {
        int screenWidth = ScreenInfo.getScreenWidth(this);
        int screenHeight = ScreenInfo.getScreenHeight(this);

        cameraRecordFragment = CameraRecordFragment.newInstance(screenWidth, screenHeight);
        libraryVideoFragment = LibraryVideoFragment.newInstance();
        libraryPhotoFragment = LibraryPhotoFragment.newInstance();

        // Page order matters: index 0 is the camera, 1 the video library and 2 the photo library,
        // and every getCurrentItem comparison in this class relies on it.
        ArrayList<Fragment> fragments = new ArrayList<>(Arrays.asList(cameraRecordFragment, libraryVideoFragment, libraryPhotoFragment));
        cameraPager.setAdapter(new CustomPagerAdapter(getSupportFragmentManager(), fragments));
        // A limit of 2 keeps all three pages alive, so the library fragments keep their selections
        // and the calls made on them from this activity find them created.
        cameraPager.setOffscreenPageLimit(2);
        cameraPager.setSwipingEnabled(true);
        cameraPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }
        });

        String[] titles = {getString(R.string.camera_title), getString(R.string.video_title), getString(R.string.photo_title)};
        int[] tabIds = {R.id.cameraTab0, R.id.cameraTab1, R.id.cameraTab2};
        for (int i = 0; i < 3; i++) {
            tabFragments[i] = CameraTabFragment.newInstance(titles[i], screenWidth);
            // commitNow attaches each tab at once, so the onPageChanged call below can set its
            // alpha straight away.
            getSupportFragmentManager().beginTransaction().replace(tabIds[i], tabFragments[i]).commitNow();
        }

        cameraFolderRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Applies the first page's tab and button state, since the listener only fires on later
        // changes.
        onPageChanged(cameraPager.getCurrentItem());
    }

    private void onPageChanged(int position) {
        for (int i = 0; i < 3; i++) {
            tabFragments[i].setAlpha(i == position ? 1 : 0.3f);
        }
        // Any page change closes the folder list.
        cameraFolderRecycler.setVisibility(View.GONE);

        if (position == 0) {
            // On the library pages the folder button is left as it is; it is made visible again
            // only through updateFolderInfo.
            cameraFolderBtn.setVisibility(View.INVISIBLE);
            // Next needs at least one recorded clip; setMagazineBtnVisible is called after it
            // because it reads Next's visibility.
            setNextBtnVisible(recordedVideoPaths.size() > 0);
            setMagazineBtnVisible(recordedVideoPaths.size() == 0);
        } else if (position == 1) {
            libraryVideoFragment.updateFolderInfo();
            setNextBtnVisible(libraryVideoFragment.getSelectedVideoPaths().size() > 0);
            setMagazineBtnVisible(libraryVideoFragment.getSelectedVideoPaths().size() == 0);
        } else {
            libraryPhotoFragment.updateFolderInfo();
            setNextBtnVisible(libraryPhotoFragment.getSelectedPhotoPaths().size() > 0);
            setMagazineBtnVisible(libraryPhotoFragment.getSelectedPhotoPaths().size() == 0);
        }
    }

    private void setButtons() {
        cameraBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        cameraFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the folder list; choosing a folder in selectFolder or pressing back
                // closes it as well.
                cameraFolderRecycler.setVisibility(cameraFolderRecycler.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        cameraNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPageEditorActivity();
            }
        });

        cameraMagazineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent(FirebaseLogEvent.GO_MAGAZINE_FROM_LIBRARY);
                startActivity(new Intent(getApplicationContext(), MagazinePageSelectorActivity.class));
            }
        });
    }

    private void goPageEditorActivity() {
        Intent intent = new Intent(getApplicationContext(), PageEditorActivity.class);
        // The current page decides what is sent: recorded clips, selected library videos, or
        // selected photos under the same VIDEO_PATHS_TAG key with IS_VIDEO_TAG false.
        int position = getCurrentItem();
        if (position == 0) {
            // The list is copied before being cleared below; clearing it keeps onDestroy, run
            // after finish(), from deleting the files now handed to the editor.
            intent.putStringArrayListExtra(PageEditorActivity.VIDEO_PATHS_TAG, new ArrayList<>(recordedVideoPaths));
            intent.putExtra(PageEditorActivity.IS_VIDEO_TAG, true);
            // recorded clips are the app's own files, deleted when the editor is left
            intent.putExtra(PageEditorActivity.HAVE_TO_DELETE_TAG, true);
            recordedVideoPaths.clear();
        } else if (position == 1) {
            // A new list is built from the selection, so later changes to the fragment's selection
            // don't reach the intent.
            intent.putStringArrayListExtra(PageEditorActivity.VIDEO_PATHS_TAG, new ArrayList<>(libraryVideoFragment.getSelectedVideoPaths()));
            intent.putExtra(PageEditorActivity.IS_VIDEO_TAG, true);
            intent.putExtra(PageEditorActivity.HAVE_TO_DELETE_TAG, false);
        } else {
            intent.putStringArrayListExtra(PageEditorActivity.VIDEO_PATHS_TAG, new ArrayList<>(libraryPhotoFragment.getSelectedPhotoPaths()));
            intent.putExtra(PageEditorActivity.IS_VIDEO_TAG, false);
            intent.putExtra(PageEditorActivity.HAVE_TO_DELETE_TAG, false);
        }
        // Layout and music id travel together and only when a layout was passed, so the editor
        // never gets a music id without a layout.
        if (passedLayout != null) {
            intent.putExtra(PageEditorActivity.PASSED_LAYOUT_TAG, passedLayout);
            intent.putExtra(PageEditorActivity.PASSED_MUSIC_ID_TAG, passedMusicId);
        }
        startActivity(intent);
        // Finishing leads to onDestroy with isFinishing true; on page 0 the clip list is already
        // empty by then.
        finish();
    }

    // PAGER AND LIBRARIES

    public int getCurrentItem() {
        return cameraPager.getCurrentItem();
    }

    public void setCurrentItem(int item) {
        cameraPager.setCurrentItem(item);
    }

    public void enableViewPagerSwiping(boolean enabled) {
        cameraPager.setSwipingEnabled(enabled);
    }

    public void videoLibraryScrollToTop() {
        libraryVideoFragment.scrollToTop();
    }

    public void photoLibraryScrollToTop() {
        libraryPhotoFragment.scrollToTop();
    }

    /**
     * The older combined library, when this screen hosts one (it is not one of the pager's pages).
     */
    public CameraLibraryFragment getCameraLibraryFragment() {
        // Searches the fragment manager's fragments and returns the first CameraLibraryFragment,
        // or null when none is attached.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CameraLibraryFragment) return (CameraLibraryFragment) fragment;
        }
        return null;
    }

    public boolean hasPassedLayout() {
        return passedLayout != null;
    }

    /**
     * Precondition: hasPassedLayout() is true; with no layout passedLayout is null and this
     * dereferences it.
     */
    public String passedLayoutType() {
        return passedLayout.type;
    }

    public void setNextBtnVisible(boolean visible) {
        cameraNextBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMagazineBtnVisible(boolean visible) {
        // Shown only when asked for and Next is not visible, so the two never show together; e.g.
        // setMagazineBtnVisible(true) while Next is VISIBLE still hides it.
        cameraMagazineBtn.setVisibility(visible && cameraNextBtn.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    public void updateFolderInfo(ArrayList<MediaFolder> folders, MediaFolder selectedFolder) {
        // The folder adapter's type follows the page: page 2 selects photos, pages 0 and 1 select
        // videos.
        int type = getCurrentItem() == 2 ? MediaFolderAdapter.DEFAULT_PHOTO_SELECT_TYPE : MediaFolderAdapter.DEFAULT_VIDEO_SELECT_TYPE;
        mediaFolderAdapter = new MediaFolderAdapter(this, folders, type);
        cameraFolderRecycler.setAdapter(mediaFolderAdapter);
        // A null selection shows an empty label, but the button is still made visible.
        cameraFolderBtn.setText(selectedFolder == null ? "" : selectedFolder.folderName);
        cameraFolderBtn.setVisibility(View.VISIBLE);
    }

    public void selectFolder(MediaFolder folder) {
        // Page 2 gets the chosen folder; any other page sends it to the video library.
        if (getCurrentItem() == 2) {
            libraryPhotoFragment.showPhotos(folder);
        } else {
            libraryVideoFragment.showVideos(folder);
        }
        cameraFolderBtn.setText(folder.folderName);
        cameraFolderRecycler.setVisibility(View.GONE);
    }

    // CAMERA

    public AutoFitTextureView getCameraTextureView() {
        return cameraTexture;
    }

    public boolean isShowingFront() {
        return isShowingFront;
    }

    public void setIsShowingFront(boolean isShowingFront) {
        // Also persists the choice so the next CameraActivity opens the same lens; reopening the
        // camera is left to the caller.
        this.isShowingFront = isShowingFront;
        InfoSaver.getInstance(getApplicationContext()).saveCameraMode(isShowingFront ? CAMERA_MODE_FRONT : CAMERA_MODE_BACK);
    }

    public boolean isRecordingVideo() {
        return isRecordingVideo;
    }

    public boolean isMeteringAreaAFSupported() {
        // Needs the characteristics set by openCamera. A maximum of 0 AF regions, or no value,
        // means tap to focus can't set a metering area.
        Integer regions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return regions != null && regions >= 1;
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the texture release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }
    };

    public void openCamera(int width, int height) {
        // Without both camera and microphone permission nothing opens and this method gives no
        // feedback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            int facing = isShowingFront ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            // The first id is kept as a fallback and then replaced by each id whose lens faces the
            // wanted way, so the last match wins; e.g. ids 0 (back) and 1 (front) with front
            // wanted give 1, and with no front lens 0 is kept.
            for (String id : manager.getCameraIdList()) {
                Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (cameraId == null || (lensFacing != null && lensFacing == facing)) {
                    cameraId = id;
                }
            }
            if (cameraId == null) return;

            characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            videoSize = chooseVideoSize(map == null ? null : map.getOutputSizes(MediaRecorder.class));
            // Width and height are swapped for the view, so a 1280x960 video size gives the
            // texture a 960:1280 portrait ratio.
            cameraTexture.setAspectRatio(videoSize.getHeight(), videoSize.getWidth());
            mediaRecorder = new MediaRecorder();
            // The result arrives on stateCallback through backgroundHandler, so
            // startBackgroundThread must have run first; onResume does that.
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The largest 4:3 size up to 1080 wide, as the record fragment's preview area is 3:4.
     */
    private static Size chooseVideoSize(Size[] choices) {
        // Fallback used when no size list is available.
        Size chosen = new Size(1280, 960);
        if (choices == null) return chosen;
        boolean found = false;
        for (Size size : choices) {
            // width*3 == height*4 tests for exactly 4:3; e.g. 960x720 passes (2880 == 2880), while
            // 1280x960 fails the width cap. The found flag lets the first match replace the
            // fallback even if it is narrower.
            if (size.getWidth() * 3 == size.getHeight() * 4 && size.getWidth() <= 1080
                    && (!found || size.getWidth() > chosen.getWidth())) {
                chosen = size;
                found = true;
            }
        }
        // With no 4:3 size in range the last listed size is used; an empty list keeps 1280x960.
        return found || choices.length == 0 ? chosen : choices[choices.length - 1];
    }

    public void closeCamera() {
        // Session first, then device, then recorder; each is null-checked and nulled, so a second
        // call, or one before openCamera, does nothing.
        closePreviewSession();
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void closePreviewSession() {
        if (previewSession != null) {
            previewSession.close();
            previewSession = null;
        }
    }

    private void startPreview() {
        // Called from onOpened and after each recording; it needs both an open device and a ready
        // texture.
        if (cameraDevice == null || !cameraTexture.isAvailable()) return;
        try {
            // The old session is closed before a new one replaces it, as the device runs one
            // session at a time.
            closePreviewSession();
            SurfaceTexture texture = cameraTexture.getSurfaceTexture();
            // The buffer is sized to videoSize so preview frames match what gets recorded.
            texture.setDefaultBufferSize(videoSize.getWidth(), videoSize.getHeight());
            Surface previewSurface = new Surface(texture);
            // previewBuilder is what the record fragment's tap to focus edits, so it is rebuilt
            // with every new session.
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(previewSurface);
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    previewSession = session;
                    // The repeating request can only start once the session is configured; this
                    // callback comes on backgroundHandler.
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e("magg_logging_tag", "Camera preview failed");
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void updatePreview() {
        // Returns quietly until a session exists, since switchFlash may call it at any time.
        if (cameraDevice == null || previewSession == null) return;
        try {
            // Flash is reapplied on every call, torch while isFlashOn and off otherwise, so
            // toggling the flash just rebuilds and resubmits the repeating request.
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            previewBuilder.set(CaptureRequest.FLASH_MODE, isFlashOn ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
            previewSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void switchFlash() {
        isFlashOn = !isFlashOn;
        updatePreview();
        // The flash icon follows the flag even when no session was running.
        cameraRecordFragment.updateFlashUI(isFlashOn);
    }

    private void setUpMediaRecorder() throws IOException {
        // Falls back to internal storage when external app storage is unavailable; the millisecond
        // timestamp gives each clip its own file name.
        File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) dir = getFilesDir();
        dir.mkdirs();
        recordingVideoPath = new File(dir, "magg_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();

        // MediaRecorder requires this order: sources, then output format, then file, encoders and
        // size, then prepare(); prepare must succeed before startRecordingVideo asks for
        // getSurface().
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(recordingVideoPath);
        mediaRecorder.setVideoEncodingBitRate(10000000);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Rotation written into the file's metadata: 270 for the front camera, 90 for the back.
        mediaRecorder.setOrientationHint(isShowingFront ? 270 : 90);
        // At the limit the recorder stops writing on its own; recordTimeUpdater calls
        // stopRecordingVideo at the same limit to collect the file.
        mediaRecorder.setMaxDuration(MAX_RECORD_MILLIS);
        mediaRecorder.prepare();
    }

    public void startRecordingVideo() {
        // Each early return goes through recordingNotStarted, since the button has already
        // switched to its recording look.
        if (cameraDevice == null || !cameraTexture.isAvailable() || mediaRecorder == null) {
            recordingNotStarted();
            return;
        }
        // e.g. with a "dos" layout and two clips already recorded, a third is refused with a
        // toast.
        if (recordedVideoPaths.size() >= maxRecordCount()) {
            PhoneController.makeToast(this, getString(R.string.library_select_up_to_3), Toast.LENGTH_SHORT).show();
            recordingNotStarted();
            return;
        }
        try {
            // The preview session is torn down because recording needs both surfaces in one
            // session.
            closePreviewSession();
            setUpMediaRecorder();
            SurfaceTexture texture = cameraTexture.getSurfaceTexture();
            texture.setDefaultBufferSize(videoSize.getWidth(), videoSize.getHeight());
            Surface previewSurface = new Surface(texture);
            Surface recorderSurface = mediaRecorder.getSurface();
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            previewBuilder.addTarget(previewSurface);
            previewBuilder.addTarget(recorderSurface);
            // One request targets both surfaces, so the recorded frames are the ones shown on
            // screen.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recorderSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    previewSession = session;
                    updatePreview();
                    // onConfigured runs on the background thread; flag, recorder start, timer and
                    // UI are set together on the UI thread, so the timer and stopRecordingVideo
                    // see isRecordingVideo in step with the recorder.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isRecordingVideo = true;
                            mediaRecorder.start();
                            recordingStartTime = SystemClock.elapsedRealtime();
                            cameraRecordFragment.setRecordingUI(true);
                            recordTimeHandler.post(recordTimeUpdater);
                        }
                    });
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e("magg_logging_tag", "Camera record session failed");
                    // reset() returns the prepared recorder to idle so the next setUpMediaRecorder
                    // can configure it again.
                    mediaRecorder.reset();
                    recordingNotStarted();
                }
            }, backgroundHandler);
        } catch (CameraAccessException | IOException e) {
            // Also catches prepare() failures from setUpMediaRecorder.
            e.printStackTrace();
            mediaRecorder.reset();
            recordingNotStarted();
        }
    }

    /**
     * The record button has already switched to recording when this is called: puts the camera
     * page back as it was when nothing records.
     */
    private void recordingNotStarted() {
        // Posted on the main handler because callers include the background-thread failure
        // callback; the isRecordingVideo check leaves the UI alone if a recording has started
        // meanwhile.
        recordTimeHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isRecordingVideo) return;
                cameraRecordFragment.showSideButtonsVisibility(true);
                enableViewPagerSwiping(true);
            }
        });
    }

    /**
     * A passed layout takes as many clips as it has places, else the library's limit.
     */
    private int maxRecordCount() {
        // "uno" allows one clip and "dos" two; any other type, or no layout, uses the video
        // library's selection limit.
        if (passedLayout != null && passedLayout.type.equals("uno")) return 1;
        if (passedLayout != null && passedLayout.type.equals("dos")) return 2;
        return LibraryVideoFragment.MAX_SELECT_COUNT;
    }

    private final Runnable recordTimeUpdater = new Runnable() {
        @Override
        public void run() {
            if (!isRecordingVideo) return;
            // Elapsed time on the monotonic clock, e.g. 12345 ms; progress is clamped so an
            // overshoot such as 30050 still shows as 30000.
            int millis = (int) (SystemClock.elapsedRealtime() - recordingStartTime);
            cameraRecordFragment.setProgress(Math.min(millis, MAX_RECORD_MILLIS));
            // At the limit it stops and restores the side buttons and swiping itself, since no tap
            // ends this recording; otherwise it ticks again in 100 ms.
            if (millis >= MAX_RECORD_MILLIS) {
                stopRecordingVideo();
                cameraRecordFragment.showSideButtonsVisibility(true);
                enableViewPagerSwiping(true);
            } else {
                recordTimeHandler.postDelayed(this, 100);
            }
        }
    };

    public void stopRecordingVideo() {
        // The guard makes stops from the timer, onPause and the button act only once.
        if (!isRecordingVideo) return;
        isRecordingVideo = false;
        // Pending ticks are removed so the updater can't run after the stop.
        recordTimeHandler.removeCallbacks(recordTimeUpdater);
        cameraRecordFragment.setRecordingUI(false);
        try {
            mediaRecorder.stop();
            recordedVideoPaths.add(recordingVideoPath);
        } catch (RuntimeException e) {
            // stopped before any frame was recorded: nothing usable was written
            new File(recordingVideoPath).delete();
        }
        // Back to idle for the next setUpMediaRecorder.
        mediaRecorder.reset();

        // With a layout, Next appears only when the clip count equals the type's places ("uno" 1,
        // "dos" 2, "tres" 3), so two clips on "tres" keep it hidden; without a layout any clip is
        // enough.
        if (passedLayout != null && passedLayout.type.equals("uno")) {
            setNextBtnVisible(recordedVideoPaths.size() == 1);
        } else if (passedLayout != null && passedLayout.type.equals("dos")) {
            setNextBtnVisible(recordedVideoPaths.size() == 2);
        } else if (passedLayout != null && passedLayout.type.equals("tres")) {
            setNextBtnVisible(recordedVideoPaths.size() == 3);
        } else {
            setNextBtnVisible(recordedVideoPaths.size() > 0);
        }
        setMagazineBtnVisible(recordedVideoPaths.size() == 0);
        // startPreview closes the record session and returns to a preview-only session.
        startPreview();
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets callbacks already queued run before the looper ends, and join waits for
        // them. It requires a prior startBackgroundThread, which onResume always makes.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    @Override
    public void onBackPressed() {
        // Back closes overlays first, in order: the folder list, then the current library's
        // expanded panel. Only then does it leave the screen, and never while recording.
        if (cameraFolderRecycler.getVisibility() == View.VISIBLE) {
            cameraFolderRecycler.setVisibility(View.GONE);
            return;
        }
        if (getCurrentItem() == 1 && libraryVideoFragment.isSlidingLayoutExpanded()) {
            libraryVideoFragment.collapseSlidingLayout();
            return;
        }
        if (getCurrentItem() == 2 && libraryPhotoFragment.isSlidingLayoutExpanded()) {
            libraryPhotoFragment.collapseSlidingLayout();
            return;
        }
        if (isRecordingVideo) return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // clips recorded here and not handed to the editor are the app's own files
        if (isFinishing()) {
            // Only when the activity is finishing; after goPageEditorActivity the list was
            // emptied, so clips handed to the editor survive.
            for (String path : recordedVideoPaths) new File(path).delete();
        }
        super.onDestroy();
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MaGg.activityResumed();
        // The thread must exist before openCamera, which hands backgroundHandler to the camera.
        startBackgroundThread();
        // If the surface is already ready, as when resuming after a pause, the camera opens
        // directly; otherwise the listener opens it once the surface appears.
        if (cameraTexture.isAvailable()) {
            openCamera(cameraTexture.getWidth(), cameraTexture.getHeight());
        } else {
            cameraTexture.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    protected void onPause() {
        // Recording is stopped first so the clip is finalised while the recorder and device are
        // still open.
        if (isRecordingVideo) {
            stopRecordingVideo();
            cameraRecordFragment.showSideButtonsVisibility(true);
            enableViewPagerSwiping(true);
        }
        // The camera is closed before the thread stops, since its callbacks run on that thread.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
        MaGg.activityPaused();
    }
}
