/*
 * Drives a page's download and its Instagram-size shares end to end under Robolectric with native
 * graphics, then checks the real output with the ffprobe binary. Each test starts from a stack
 * that PageStackJobsTest.openAsMina opened at page 21. It presses a button in the more or share
 * sheet and runs slide so the panel settles. It then takes the service Intent the app started,
 * builds that service by hand with Robolectric.buildService, and polls until the service stops
 * itself. Afterwards the Movies/MaGg folder in external storage is read, and Backend's recorded
 * requests show whether the share was reported.
 */
package com.callerix.magg;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.callerix.magg.PageStackJobsTest.current;
import static com.callerix.magg.PageStackJobsTest.slide;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.video.PageOverlayBuilder;
import com.callerix.magg.video.ResizeBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Downloading a page and sharing it in Instagram's sizes (StackedActivity's sheets,
 * ResizePreviewDialog, the PageOverlayBuilder and ResizeBuilder services): the page's video is
 * fetched with Ion and rendered with ffmpeg. Bitmaps are drawn for real, since ffmpeg reads the
 * overlay images the app saves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageShareJobsTest {
    /**
     * The Robolectric application, whose shadow queues the started services and activities and
     * holds granted permissions; it is set in setUp after the stack has opened.
     */
    private Application app;
    private StackedActivity stack;

    @Before
    public void setUp() throws Exception {
        // openAsMina reseeds the backend and logs in before opening, so every test starts from the
        // same relations and the same page 21.
        stack = PageStackJobsTest.openAsMina();
        app = RuntimeEnvironment.getApplication();
        // a device's shared storage has its Movies folder
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).mkdirs();
    }

    @Test
    public void downloadsAPageWithItsOverlay() throws Exception {
        // The more sheet belongs to the stack, not the page, so its download button is looked up
        // on the activity once slide has settled the panel open.
        current(stack).getView().findViewById(R.id.feedMoreBtn).performClick();
        slide(stack);
        stack.findViewById(R.id.moreDownloadBtn).performClick();
        // storage permission is asked first: refused, nothing starts; given, the download goes on
        String[] storage = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
        // The result codes -1 and 0 are PackageManager.PERMISSION_DENIED and PERMISSION_GRANTED.
        // The grant is also placed on the application first, so a permission check made against it
        // agrees with the result passed in.
        assertArrayEquals(storage, shadowOf(stack).getLastRequestedPermission().requestedPermissions);
        stack.onRequestPermissionsResult(StackedActivity.FILE_WRITE_REQUEST_CODE, storage, new int[]{-1, -1});
        assertEquals("Please allow the permissions to continue.", JobTestSupport.lastToast());
        // peek leaves the queue untouched, so the later getNextStartedService still returns the
        // first service started after the grant.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(storage);
        stack.onRequestPermissionsResult(StackedActivity.FILE_WRITE_REQUEST_CODE, storage, new int[]{0, 0});
        assertEquals("Downloading and processing the video\u2026", JobTestSupport.lastToast());

        Intent asked = shadowOf(app).getNextStartedService();
        // The app saved the overlay image before starting the service and passes only its path in
        // the Intent; the 720x960 check reads that file.
        File overlay = new File(asked.getStringExtra(PageOverlayBuilder.OVERLAY_IMAGE_PATH_TAG));
        assertEquals("720x960", size(overlay));
        // startCommand calls onStartCommand with flags 0 and start id 1. The video work then runs
        // asynchronously, so the test polls for up to 60000 ms until the service has called
        // stopSelf.
        ServiceController<PageOverlayBuilder> service = Robolectric.buildService(PageOverlayBuilder.class, asked).create().startCommand(0, 1);
        JobTestSupport.waitUntil("the video", 60000, () -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Your video is ready.", JobTestSupport.lastToast());

        // Exactly one file means one output per download, and its 720x960 matches the overlay's
        // size.
        File[] made = new File(Environment.getExternalStorageDirectory(), "Movies/MaGg").listFiles();
        assertEquals(1, made.length);
        assertEquals("720x960", size(made[0]));
        // The temporary overlay image is deleted once the video has been made.
        assertFalse(overlay.exists());

        // get(0) is the first recorded share report; its data names page 21, user 1 and the
        // provider download.
        JSONObject shared = new JSONObject(Backend.requests("POST", "/api/sharevideo").get(0).getString("body"));
        assertEquals("{\"feed_id\":21,\"user_id\":1,\"provider\":\"download\"}", shared.getJSONObject("data").toString());
    }

    @Test
    public void sharesAPageToInstagramInFourByFive() throws Exception {
        // Granting both permissions up front skips the request step. Installing a PackageInfo
        // under the Instagram package name makes the target app look present to the package
        // manager.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(app.getPackageManager()).installPackage(instagram);

        current(stack).getView().findViewById(R.id.feedShareBtn).performClick();
        slide(stack);
        assertTrue(stack.findViewById(R.id.shareLayout).isShown());
        stack.findViewById(R.id.share45Btn).performClick();
        // The toast appears as soon as the button is clicked, before the preview dialog has saved
        // anything.
        assertEquals("Extracting a frame\u2026", JobTestSupport.lastToast());
        // the preview lays the page out at 4:5 under joon's name, saves it as two images and closes
        Dialog preview = ShadowDialog.getLatestDialog();
        TextView name = preview.findViewById(R.id.previewOverlayUsername_4_5);
        assertEquals("@joon", name.getText().toString());
        assertTrue(name.isShown());
        // The preview dismisses itself after writing its background and overlay images, so its
        // closing is the signal that the service Intent is queued.
        JobTestSupport.waitUntil("the preview to close", () -> !preview.isShowing());

        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(ResizeBuilder.class.getName(), asked.getComponent().getClassName());
        // TYPE_TAG carries the aspect as a plain int: 45 here for 4:5, 916 in the story test for
        // 9:16. The default 0 would fail the assertion if the extra were missing.
        assertEquals(45, asked.getIntExtra(ResizeBuilder.TYPE_TAG, 0));
        File background = new File(asked.getStringExtra(ResizeBuilder.BACKGROUND_TAG));
        File overlay = new File(asked.getStringExtra(ResizeBuilder.OVERLAY_TAG));
        // 768x960 is 4:5 (768 / 960 = 0.8), unlike the download's 720x960; both images are saved
        // at the output size.
        assertEquals("768x960", size(background));
        assertEquals("768x960", size(overlay));
        ServiceController<ResizeBuilder> service = Robolectric.buildService(ResizeBuilder.class, asked).create().startCommand(0, 1);
        JobTestSupport.waitUntil("the video", 60000, () -> shadowOf(service.get()).isStoppedBySelf());

        File[] made = new File(Environment.getExternalStorageDirectory(), "Movies/MaGg").listFiles();
        assertEquals(1, made.length);
        assertEquals("768x960", size(made[0]));
        // Both input images are removed once the resized video is written.
        assertFalse(background.exists() || overlay.exists());
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content Uri under the app's file provider, built from the made
        // file's name, so Instagram can read it without a file path.
        assertEquals("content://com.callerix.magg.provider/external/Movies/MaGg/" + made[0].getName(), stream.toString());
        // only a download is counted
        assertEquals(0, Backend.requests("POST", "/api/sharevideo").size());
    }

    @Test
    public void aStoryWithoutInstagramIsKeptAndSaysSo() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        current(stack).getView().findViewById(R.id.feedShareBtn).performClick();
        slide(stack);
        // The 9:16 button follows the same path as 4:5, but no Instagram package is installed in
        // this test.
        stack.findViewById(R.id.share916Btn).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        JobTestSupport.waitUntil("the preview to close", () -> !preview.isShowing());
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(916, asked.getIntExtra(ResizeBuilder.TYPE_TAG, 0));
        ServiceController<ResizeBuilder> service = Robolectric.buildService(ResizeBuilder.class, asked).create().startCommand(0, 1);
        JobTestSupport.waitUntil("the video", 60000, () -> shadowOf(service.get()).isStoppedBySelf());

        // When the target app is missing, the service shows a toast and starts no activity. The
        // 720x1280 (9:16) video still stays in Movies/MaGg.
        assertEquals("The app to share to is not installed.", JobTestSupport.lastToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        File[] made = new File(Environment.getExternalStorageDirectory(), "Movies/MaGg").listFiles();
        assertEquals("720x1280", size(made[0]));
    }

    /** The width and height ffprobe reads from a video file. */
    static String size(File video) throws Exception {
        // ffprobe must be on the host PATH. csv=s=x:p=0 prints only width x height of the first
        // video stream, such as 720x960, and trim drops the trailing newline.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=s=x:p=0", video.getPath()).start();
        String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // stdout is read to its end before waitFor, so a full pipe can't stall the process. The
        // exit code isn't read: a failed probe writes only to stderr (-v error) and returns an
        // empty string, which then fails the size assert.
        probe.waitFor();
        return out;
    }
}
