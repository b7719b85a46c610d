/*
 * Robolectric tests of the new-page capture flow: the permission prompt, camera preview and
 * recording, picking videos and photos from the device library, and the intent CameraActivity
 * hands to PageEditorActivity. setUp builds the device each test needs: a seeded server, a
 * signed-in user, granted permissions, a back and a front camera with a 4000×3000 sensor, and an
 * empty media store. Helpers make real media files, copy them under the cache dir with chosen
 * modification times and register them with the media store. The Choreographer is paused, so
 * frames come only as settle or idleFor advances the main looper's clock.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.CameraActivity;
import com.callerix.magg.activity.MagazinePageSelectorActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.PageEditorActivity;
import com.callerix.magg.activity.PermissionActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.object.Layout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Capturing or picking the media of a new page, and CameraActivity's hand-off to the
 * page editor. The device's part is set up here: cameras, granted permissions, the media store and
 * the files it lists (clips made with ffmpeg).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CaptureJobsTest {
    /**
     * Every permission the capture screens check; setUp grants them all, and tests deny some back.
     */
    private static final String[] ALL_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.VIBRATE};

    private Application app;
    /**
     * Root of the device's simulated storage, under the app's cache dir.
     */
    private File media;
    /**
     * Every file put on the device in this test; the media store is rebuilt from this whole list
     * on each store call, so earlier files stay listed.
     */
    private final List<File> stored = new ArrayList<>();

    @Before
    public void setUp() {
        app = JobTestSupport.fresh("backend/capture.json");
        JobTestSupport.login("mina@mail.example", "password1");
        shadowOf(app).grantPermissions(ALL_PERMISSIONS);
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        stored.clear();
        // Nothing is listed until store adds files.
        JobTestSupport.mediaStore();
        media = new File(app.getCacheDir(), "device");
        media.mkdirs();
        // frames come with the clock, as on a device (some screens lay themselves out on every frame)
        ShadowChoreographer.setPaused(true);
        // At 16 ms per frame, the 100 ms of a settle delivers about six frames.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @Test
    public void uploadWithoutPermissionsExplainsThemAsksAgainAndOpensTheCamera() {
        // With the camera and microphone denied, the upload button goes to PermissionActivity
        // instead of the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        main.findViewById(R.id.mainTabBtn2).performClick();
        main.findViewById(R.id.mainTabUploadDefaultBtn).performClick();
        Intent toPermission = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), toPermission.getComponent().getClassName());

        // the user refuses: the screen closes and the camera stays shut
        PermissionActivity refused = (PermissionActivity) JobTestSupport.start(toPermission);
        settle();
        // The screen explains each missing permission; only the camera's line is checked.
        assertTrue(String.join("\n", JobTestSupport.visibleTexts(refused.getWindow().getDecorView())).contains("Camera: to record your clips."));
        ShadowActivity.PermissionsRequest request = askAgain(refused);
        // Only the permissions still denied are requested, in this order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Refusing both finishes the screen without starting the camera.
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());

        // the camera alone is not enough: with the microphone refused the camera stays shut
        PermissionActivity noMicrophone = (PermissionActivity) JobTestSupport.start(toPermission);
        request = askAgain(noMicrophone);
        noMicrophone.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(noMicrophone.isFinishing());
        assertNull(shadowOf(noMicrophone).getNextStartedActivity());

        // the user allows: the camera opens
        PermissionActivity allowed = (PermissionActivity) JobTestSupport.start(toPermission);
        request = askAgain(allowed);
        // Granting on the shadow app as well makes later permission checks pass, not just this
        // callback.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        allowed.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The camera opens on its recording page, item 0.
        CameraActivity camera = (CameraActivity) JobTestSupport.startNext(allowed);
        assertEquals(0, camera.getCurrentItem());

        // storage, which Android 13 and later refuse to this app whatever the user says, keeps
        // no camera shut
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.mainTabUploadDefaultBtn).performClick();
        PermissionActivity storage = (PermissionActivity) JobTestSupport.startNext(main);
        request = askAgain(storage);
        // With only storage denied, the prompt asks for storage alone, and refusing it still lets
        // the camera open.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        storage.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(JobTestSupport.startNext(storage) instanceof CameraActivity);
    }

    /**
     * Clicks confirm and drops the system dialog's intent from the queue, so a later startNext
     * sees the camera. It returns the permissions that were asked for, with their request code.
     */
    private ShadowActivity.PermissionsRequest askAgain(Activity permission) {
        permission.findViewById(R.id.permissionConfirmBtn).performClick();
        shadowOf(permission).getNextStartedActivity(); // the system's permission dialog
        return shadowOf(permission).getLastRequestedPermission();
    }

    @Test
    public void cameraPreviewSwitchesFlashesAndFocusesWhereTapped() {
        CameraActivity camera = openCamera(new Intent(app, CameraActivity.class));
        // Camera 0, the back camera, opens first; its tab title is fully opaque and the other two
        // are dimmed to 0.3.
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, (int) camera.characteristics.get(CameraCharacteristics.LENS_FACING));
        assertEquals(Arrays.asList(1f, 0.3f, 0.3f), tabAlphas(camera));

        // no flash on this device: a toast says so
        ImageView flash = camera.findViewById(R.id.cameraRecordFlashBtn);
        // Without the flash feature the button only shows a toast. Once the feature is set, the
        // same click puts the preview request in torch mode and swaps the icon.
        flash.performClick();
        assertEquals(app.getString(R.string.camera_no_flash), JobTestSupport.lastToast());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        flash.performClick();
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) camera.previewBuilder.get(CaptureRequest.FLASH_MODE));
        assertEquals(R.drawable.btn_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());

        // a tap focuses on that spot of the sensor and shows the focus mark there
        View space = camera.findViewById(R.id.cameraRecordSpace);
        ViewGroup spaceLayout = camera.findViewById(R.id.cameraRecordSpaceLayout);
        int marks = spaceLayout.getChildCount();
        long now = SystemClock.uptimeMillis();
        // A down event at half the width and a quarter of the height of the touch area.
        space.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, space.getWidth() / 2f, space.getHeight() / 4f, 0));
        assertTrue(camera.manualFocusEngaged);
        assertEquals(marks + 1, spaceLayout.getChildCount());
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) camera.previewBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER));
        MeteringRectangle region = camera.previewBuilder.get(CaptureRequest.CONTROL_AF_REGIONS)[0];
        // The expected focus region is a 300×300 box centred at (1000, 1500) within the 4000×3000
        // active array set in addCamera.
        assertEquals(new Rect(1000 - 150, 1500 - 150, 1000 + 150, 1500 + 150), region.getRect());

        // switching turns to the front camera and remembers it
        camera.findViewById(R.id.cameraRecordSwitchBtn).performClick();
        assertTrue(camera.isShowingFront());
        assertEquals(CameraCharacteristics.LENS_FACING_FRONT, (int) camera.characteristics.get(CameraCharacteristics.LENS_FACING));
        // The front choice is saved as camera mode 1, and the new preview session is awaited.
        assertEquals(1, InfoSaver.getInstance(app).getCameraMode());
        JobTestSupport.waitUntil("the front camera's preview", () -> camera.previewSession != null);
    }

    @Test
    public void aClipStoppedByTapAndOneRunToTheLimitGoToTheEditorToBeDeleted() throws Exception {
        CameraActivity camera = openCamera(new Intent(app, CameraActivity.class));
        View record = camera.findViewById(R.id.cameraRecordBtn), next = camera.findViewById(R.id.cameraNextBtn);
        TextView time = camera.findViewById(R.id.cameraRecordTimeText);
        // Next stays hidden until a clip exists.
        assertEquals(View.GONE, next.getVisibility());

        // a clip stopped with a tap after 2 s
        record.performClick();
        // Recording starts only after the camera answers, so it is awaited; the switch button is
        // hidden while recording runs.
        JobTestSupport.waitUntil("recording", camera::isRecordingVideo);
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.cameraRecordSwitchBtn).getVisibility());
        // Advancing the main looper by 2 s runs the timer that writes the elapsed time as mm:ss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", time.getText().toString());
        // A second tap stops recording: the switch button comes back and Next shows.
        record.performClick();
        assertFalse(camera.isRecordingVideo());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.cameraRecordSwitchBtn).getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        // one that runs to the 30 s limit; the pager keeps to the camera meanwhile
        record.performClick();
        JobTestSupport.waitUntil("recording", camera::isRecordingVideo);
        // A swipe on the pager during recording leaves it on the camera page.
        swipeLeft(camera.findViewById(R.id.cameraPager));
        assertEquals(0, camera.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("00:10", time.getText().toString());
        // 3333 is 10/30 of 10000, for 10 of the 30 seconds; the check allows 40 either way.
        assertEquals(3333, ((ProgressBar) camera.findViewById(R.id.cameraRecordProgress)).getProgress(), 40);
        // 21 more seconds make 31, past the limit, so recording has stopped by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(camera.isRecordingVideo());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.cameraRecordSwitchBtn).getVisibility());

        next.performClick();
        Intent toEditor = shadowOf(camera).getNextStartedActivity();
        // Two recorded clips, flagged as video and as files the editor must delete.
        ArrayList<String> paths = toEditor.getStringArrayListExtra(PageEditorActivity.VIDEO_PATHS_TAG);
        assertEquals(2, paths.size());
        assertTrue(toEditor.getBooleanExtra(PageEditorActivity.IS_VIDEO_TAG, false));
        assertTrue(toEditor.getBooleanExtra(PageEditorActivity.HAVE_TO_DELETE_TAG, false));
        // what the recorder wrote there
        for (String path : paths) describe(Files.copy(clip().toPath(), new File(path).toPath()).toFile());
        // The editor stays open, so it accepted the paths it was given.
        assertFalse(JobTestSupport.start(toEditor).isFinishing());
    }

    @Test
    public void cameraOpensOnItsTabAndNextWithPickedLibraryVideosOpensTheEditorWithTheirPaths() throws Exception {
        // Ages 1 to 4 give modification times from oldest to newest, with two files in a Camera
        // folder and two in Movies.
        File oldest = video("DCIM/Camera/a.mp4", 1), older = video("DCIM/Camera/b.mp4", 2);
        File newer = video("Movies/c.mp4", 3), newest = video("Movies/d.mp4", 4);
        CameraActivity camera = openCamera(new Intent(app, CameraActivity.class));
        assertEquals(0, camera.getCurrentItem());

        // Tapping the second tab's title moves the pager to the video library, which starts on
        // Recents.
        camera.findViewById(R.id.cameraTab1).findViewById(R.id.tabTitleLayout).performClick();
        assertEquals(1, camera.getCurrentItem());
        TextView folderBtn = camera.findViewById(R.id.cameraFolderBtn);
        assertEquals("Recents", folderBtn.getText().toString());

        // the folders, then one of them
        folderBtn.performClick();
        RecyclerView folders = camera.findViewById(R.id.cameraFolderRecycler);
        settle();
        // Each folder row shows its name and count: four videos in all, two per folder.
        assertEquals(Arrays.asList("Recents", "4", "Camera", "2", "Movies", "2"), JobTestSupport.visibleTexts(folders));
        // Row 1 picks Camera, closes the folder list and leaves two videos in the grid.
        folders.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Camera", folderBtn.getText().toString());
        assertEquals(View.GONE, folders.getVisibility());
        RecyclerView grid = camera.findViewById(R.id.libraryVideoRecycler);
        settle();
        assertEquals(2, grid.getAdapter().getItemCount());

        // back in Recents, newest first: three picks, and no fourth
        folderBtn.performClick();
        settle();
        folders.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        // Recents lists the newest first, so positions 0 to 3 are d, c, b and a; the fourth pick
        // is refused with a toast.
        for (int i = 0; i < 4; i++) pick(grid, i);
        assertEquals(app.getString(R.string.library_select_up_to_3), JobTestSupport.lastToast());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.cameraNextBtn).getVisibility());
        // With videos picked, the magazine button is hidden.
        assertEquals(View.GONE, camera.findViewById(R.id.cameraMagazineBtn).getVisibility());

        camera.findViewById(R.id.cameraNextBtn).performClick();
        Intent toEditor = shadowOf(camera).getNextStartedActivity();
        // The editor gets the picked paths in pick order, marked as video, and is told not to
        // delete them.
        assertEquals(Arrays.asList(newest.getPath(), newer.getPath(), older.getPath()),
                toEditor.getStringArrayListExtra(PageEditorActivity.VIDEO_PATHS_TAG));
        assertTrue(toEditor.getBooleanExtra(PageEditorActivity.IS_VIDEO_TAG, false));
        assertFalse(toEditor.getBooleanExtra(PageEditorActivity.HAVE_TO_DELETE_TAG, true));
        assertFalse(JobTestSupport.start(toEditor).isFinishing());
        assertTrue(oldest.exists());
    }

    @Test
    public void aPagesLayoutTakesItsNumberOfClipsAndGoesOnToTheEditorWithItsMusic() throws Exception {
        // Three library videos, with ages 0 to 2.
        for (int i = 0; i < 3; i++) video("Movies/" + i + ".mp4", i);
        // A layout of type dos, built through the app's parser and passed with its music id under
        // literal extra keys; it takes exactly two clips.
        Layout layout = JsonParser.getLayout(new JSONObject("{\"id\": 5, \"type\": \"dos\", \"title\": \"Two\"}"));
        Intent intent = new Intent(app, CameraActivity.class);
        intent.putExtra("magg passed layout tag", layout);
        intent.putExtra("magg passed music id tag", 1);
        CameraActivity camera = openCamera(intent);
        camera.setCurrentItem(1);
        RecyclerView grid = camera.findViewById(R.id.libraryVideoRecycler);
        settle();
        View next = camera.findViewById(R.id.cameraNextBtn);
        // Next shows only at exactly two picks: it is hidden at one and at three, and shown again
        // after the third item is tapped a second time to unpick it.
        pick(grid, 0);
        assertEquals(View.GONE, next.getVisibility());
        pick(grid, 1);
        assertEquals(View.VISIBLE, next.getVisibility());
        pick(grid, 2);
        assertEquals(View.GONE, next.getVisibility());
        pick(grid, 2);
        next.performClick();
        Intent toEditor = shadowOf(camera).getNextStartedActivity();
        assertEquals(2, toEditor.getStringArrayListExtra(PageEditorActivity.VIDEO_PATHS_TAG).size());
        // The layout and music id pass on to the editor unchanged.
        assertEquals("dos", ((Layout) toEditor.getSerializableExtra(PageEditorActivity.PASSED_LAYOUT_TAG)).type);
        assertEquals(1, toEditor.getIntExtra(PageEditorActivity.PASSED_MUSIC_ID_TAG, -1));
    }

    @Test
    public void photosAreFiveAtMostAndNextOpensThePhotoEditor() throws Exception {
        List<String> photos = new ArrayList<>();
        // Six photos with ages 0 to 5, each inserted at the front, so the list runs newest first
        // as the library shows them.
        for (int i = 0; i < 6; i++) photos.add(0, photo("Pictures/" + i + ".png", i).getPath());
        CameraActivity camera = openCamera(new Intent(app, CameraActivity.class));
        camera.findViewById(R.id.cameraTab2).findViewById(R.id.tabTitleLayout).performClick();
        assertEquals(2, camera.getCurrentItem());
        // On the photo tab the magazine button shows.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.cameraMagazineBtn).getVisibility());
        RecyclerView grid = camera.findViewById(R.id.libraryPhotoRecycler);
        settle();
        for (int i = 0; i < 6; i++) pick(grid, i);
        assertEquals(app.getString(R.string.library_select_up_to_5), JobTestSupport.lastToast());

        camera.findViewById(R.id.cameraNextBtn).performClick();
        Intent toEditor = shadowOf(camera).getNextStartedActivity();
        // The five accepted picks are the first five of that list, sent as not video.
        assertEquals(photos.subList(0, 5), toEditor.getStringArrayListExtra(PageEditorActivity.VIDEO_PATHS_TAG));
        assertFalse(toEditor.getBooleanExtra(PageEditorActivity.IS_VIDEO_TAG, true));
        assertFalse(JobTestSupport.start(toEditor).isFinishing());
    }

    @Test
    public void theMagazineButtonWithNoPagesYetLeadsBackToTheCamera() {
        CameraActivity camera = openCamera(new Intent(app, CameraActivity.class));
        camera.setCurrentItem(1);
        // With no pages yet, the selector shows a prompt whose confirm button finishes the
        // selector and starts the camera again.
        camera.findViewById(R.id.cameraMagazineBtn).performClick();
        Activity selector = JobTestSupport.startNext(camera);
        assertTrue(selector instanceof MagazinePageSelectorActivity);
        JobTestSupport.waitUntil("the minimum upload prompt", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.activityExitConfirmBtn).performClick();
        assertTrue(selector.isFinishing());
        assertEquals(CameraActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
    }

    // the device

    private void addCamera(String id, int facing) {
        // Registers a camera with the given facing, a 4000×3000 active array and one autofocus
        // region, which the focus test's coordinates depend on.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /** Starts the screen and gives its preview a surface, as the window's compositor would. */
    private CameraActivity openCamera(Intent intent) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        SurfaceTexture surface = new SurfaceTexture(0);
        camera.getCameraTextureView().setSurfaceTexture(surface);
        // The listener is called by hand with a 720×960 size, and the wait is for the capture
        // session that follows.
        camera.getCameraTextureView().getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 720, 960);
        JobTestSupport.waitUntil("the camera preview", () -> camera.previewSession != null);
        return camera;
    }

    /**
     * Reads each tab title's alpha in tab order, which shows which tab is selected.
     */
    private List<Float> tabAlphas(CameraActivity camera) {
        List<Float> alphas = new ArrayList<>();
        for (int id : new int[]{R.id.cameraTab0, R.id.cameraTab1, R.id.cameraTab2}) {
            alphas.add(camera.findViewById(id).findViewById(R.id.tabTitle).getAlpha());
        }
        return alphas;
    }

    /**
     * A right-to-left drag: down 10 px from the right edge, ten moves 60 px apart every 10 ms,
     * then up at x = 10 after 110 ms, followed by a settle so the pager can respond.
     */
    private static void swipeLeft(View pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, pager.getWidth() - 10 - i * 60, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10, y, 0));
        settle();
    }

    /**
     * Clicks the card inside the grid cell, which toggles that item's selection; the cell must
     * already be laid out, or findViewHolderForAdapterPosition returns null.
     */
    private static void pick(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.libraryVideoCard).performClick();
        settle();
    }


    /**
     * Lets 100 ms of main-looper time pass, which also delivers frames while the Choreographer is
     * paused.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * A copy of the shared clip, stored at path with the given age and described to the metadata
     * shadow.
     */
    private File video(String path, int age) throws IOException {
        return describe(store(clip(), path, age));
    }

    /** What the device's media framework tells of a clip. */
    private File describe(File clip) {
        // Metadata is registered per data source, so every copy needs its own entry: 1 s of 96×128
        // video, unrotated, matching the generated clip.
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(clip));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "96");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "128");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        return clip;
    }

    private File photo(String path, int age) throws IOException {
        File png = new File(media, "photo.png");
        // Made only if it is missing and then reused: a 48×64 single-frame image.
        if (!png.exists()) JobTestSupport.ffmpeg("-f", "lavfi", "-i", "color=c=orange:s=48x64", "-frames:v", "1", png.getPath());
        return store(png, path, age);
    }

    /** A 1 s clip; the lower the age, the older the file. */
    private File clip() throws IOException {
        File clip = new File(media, "clip.mp4");
        // Made only if it is missing and then reused by every stored video and recorded path.
        if (!clip.exists()) {
            JobTestSupport.ffmpeg("-f", "lavfi", "-i", "color=c=teal:s=96x128:d=1", "-pix_fmt", "yuv420p", clip.getPath());
        }
        return clip;
    }

    /** Puts a copy of the file on the device and in its media store (videos are the .mp4 files). */
    private File store(File source, String path, int age) throws IOException {
        File file = new File(media, path);
        file.getParentFile().mkdirs();
        // REPLACE_EXISTING lets the same path be stored twice.
        Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Modification time is a fixed base plus age minutes, so age 3 gives base + 180 000 ms;
        // the call must succeed or the newest-first checks would not hold.
        assertTrue(file.setLastModified(1_700_000_000_000L + age * 60_000L));
        stored.add(file);
        // The media store is replaced with every file stored so far, not just the new one.
        JobTestSupport.mediaStore(stored.toArray(new File[0]));
        return file;
    }


}
