/*
 * Exercises the magazine flows under Robolectric against the magazines.json seed. It covers
 * building a magazine from one's pages with a video or photo cover, re-picking and deleting one's
 * own magazines, reading another user's magazine, the sample-magazine prompts, and download or
 * share. Each test walks the screens with JobTestSupport.start and startNext, runs the queued
 * CoverBuilder, PhotoCoverBuilder or MagazineDownloader by hand with Robolectric.buildService, and
 * then checks the Backend's request log and store and the probed videos. The helpers share view
 * lookups: row waits for a laid-out holder, clickItem clicks in it, find searches the view tree
 * and slide steps a sliding panel.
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
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.MagazineCoverEditorActivity;
import com.callerix.magg.activity.MagazineCoverSelectorActivity;
import com.callerix.magg.activity.MagazinePageSelectorActivity;
import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.PermissionActivity;
import com.callerix.magg.activity.SampleMagazineViewerActivity;
import com.callerix.magg.adapter.CommentAdapter;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.video.CoverBuilder;
import com.callerix.magg.video.MagazineDownloader;
import com.callerix.magg.video.PhotoCoverBuilder;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.function.Predicate;

/**
 * The magazine jobs as a user runs them: build one from the profile, re-pick its pages, read one,
 * the sample-magazine prompts from the main screen, and download or share one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MagazineJobsTest {
    /**
     * Holds the photos, clips and seed files made by tests; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Application from the fresh seed load; permissions, strings and queued services and
     * activities are all read through it.
     */
    private Application app;

    @Before
    public void setUp() {
        // Frames run as queued tasks, in order with the rest, and don't move the clock on by
        // themselves (the screens here redraw every 10 ms).
        ShadowChoreographer.setPaused(true);
        // With no frame delay the paused choreographer's frames are ordinary queued tasks and need
        // no clock advance.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        app = JobTestSupport.fresh("backend/magazines.json");
        JobTestSupport.login("mina@mail.example", "password1");
        // the device's shared Movies folder, where the builders put their videos
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).mkdirs();
        // Both storage permissions are granted by default; the tests about the prompts deny them
        // again first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Opens the main screen on its fourth tab, the own profile, and waits until the signed-in
     * user's name is shown.
     */
    private Activity mainOnProfile() {
        Activity main = JobTestSupport.start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.mainTabBtn4).performClick();
        JobTestSupport.waitUntil("my profile", () -> JobTestSupport.visibleTexts(main.getWindow().getDecorView()).contains("mina"));
        return main;
    }

    /**
     * Starts the page selector directly and waits for both the first /api/feed/mine request and at
     * least one page in its grid.
     */
    private Activity pageSelector() {
        Activity selector = JobTestSupport.start(new Intent(app, MagazinePageSelectorActivity.class));
        JobTestSupport.waitUntil("the first pages", () -> !Backend.requests("GET", "/api/feed/mine").isEmpty()
                && ((RecyclerView) selector.findViewById(R.id.magazinePageSelectorRecycler)).getAdapter().getItemCount() > 0);
        return selector;
    }

    /**
     * The magazines tab of the profile has no adapter until it loads, so the wait checks for null
     * before counting items.
     */
    private RecyclerView myMagazines(Activity main) {
        main.findViewById(R.id.profileScrappedText).performClick();
        RecyclerView mine = main.findViewById(R.id.profileMagazinesRecycler);
        JobTestSupport.waitUntil("my magazines", () -> mine.getAdapter() != null && mine.getAdapter().getItemCount() > 0);
        return mine;
    }

    /**
     * A holder is looked up only once the list is not computing a layout; layout position is used,
     * so the index is the row as shown on screen.
     */
    private static View row(RecyclerView list, int position, int viewId) {
        JobTestSupport.waitUntil("row " + position, () -> !list.isComputingLayout() && list.findViewHolderForLayoutPosition(position) != null);
        return list.findViewHolderForLayoutPosition(position).itemView.findViewById(viewId);
    }

    /**
     * Clicks the view with this id inside the row, then lets 100 ms of queued work run so the
     * click's effects are in place.
     */
    private static void clickItem(RecyclerView list, int position, int viewId) {
        row(list, position, viewId).performClick();
        JobTestSupport.settle(100);
    }

    /** The first view in the tree (depth first) that passes the test, or null. */
    private static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View withText(View root, String text) {
        // Matches only on exact text equality, so "Type 2" does not match "Type 20".
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /** Long-presses a thumbnail of a horizontal strip and drags it onto another one, as a finger would. */
    private static void drag(RecyclerView list, int from, int to) {
        View a = row(list, from, R.id.magazineViewerThumbnailCard);
        View b = row(list, to, R.id.magazineViewerThumbnailCard);
        float y = a.getTop() + a.getHeight() / 2f, x = a.getLeft() + a.getWidth() / 2f;
        // The finger stops at 90% of the target's width when moving right and at 10% when moving
        // left, so the dragged item passes the target's middle; from 0 to 2 it ends near the right
        // edge of item 2.
        float endX = b.getLeft() + b.getWidth() * (to > from ? 0.9f : 0.1f);
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        JobTestSupport.settle(800);
        for (int i = 1; i <= 10; i++) {
            float at = x + (endX - x) * i / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, at, y, 0));
            JobTestSupport.settle(60);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, endX, y, 0));
        JobTestSupport.settle(500);
    }

    /** Robolectric draws no frames: the panel's settling, which a frame would run by computeScroll, is run here. */
    private static void slide(Activity activity, int panelId) {
        SlidingUpPanelLayout panel = activity.findViewById(panelId);
        for (int i = 0; i < 40; i++) {
            panel.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** In the selector's edit mode: page 4 (third in the grid) taken out, page 6 (first) put in. */
    private static void swapPages(Activity selector) {
        RecyclerView grid = selector.findViewById(R.id.magazinePageSelectorRecycler);
        TextView info = selector.findViewById(R.id.magazinePageSelectorInfoText);
        JobTestSupport.waitUntil("the magazine's pages picked", () -> info.getText().toString().equals("3 Pages  \u00b7  3sec"));
        // Position 2 is tapped twice because, as the three-minute test notes, a tap on a picked
        // page makes it play and only a tap on the page that plays takes it out.
        clickItem(grid, 2, R.id.magazinePageSelectorCard);
        clickItem(grid, 2, R.id.magazinePageSelectorCard);
        clickItem(grid, 0, R.id.magazinePageSelectorCard);
        // After one page out and one in, the count and length are unchanged.
        assertEquals("3 Pages  \u00b7  3sec", info.getText().toString());
        selector.findViewById(R.id.magazinePageSelectorNextBtn).performClick();
        // Next in edit mode saves and finishes the selector instead of going on to a cover.
        JobTestSupport.waitUntil("the saved pages", () -> selector.isFinishing());
    }

    /** A photo on the device, as the camera would leave it. */
    private File photo(String name) throws Exception {
        File file = tmp.newFile(name);
        Files.copy(Paths.get("stubs/server/media/page.png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** A 3 s landscape clip with sound, made from the sample page video as a phone would record it. */
    private File landscapeClip(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        JobTestSupport.ffmpeg("-v", "error", "-stream_loop", "2", "-i", "stubs/server/media/page.mp4",
                "-vf", "scale=480:270", "-g", "10", "-c:a", "aac", file.getPath());
        JobTestSupport.addMediaMetadata(file);
        return file;
    }

    /** The videos in the device's Movies/MaGg folder, where the app saves what it made. */
    /** My first magazine, opened from the profile's magazines tab. */
    private MagazineViewerActivity viewMyFirstMagazine() throws Exception {
        // Position 0 of the profile's magazines list is opened in the viewer, which the tests then
        // use for download and share.
        Activity main = mainOnProfile();
        clickItem(myMagazines(main), 0, R.id.profileMagazineCard);
        return (MagazineViewerActivity) JobTestSupport.startNext(main);
    }

    /**
     * listFiles gives null while the folder does not exist, so an empty array is returned and the
     * count checks read 0 instead of failing.
     */
    private static File[] savedVideos() {
        File[] files = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES + "/MaGg").listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * The newest magazine is last in the store's array, so this is the one a test just posted.
     */
    private static JSONObject lastMagazine() throws Exception {
        JSONArray magazines = Backend.store().getJSONArray("magazines");
        return magazines.getJSONObject(magazines.length() - 1);
    }

    @Test
    public void aMagazineIsBuiltFromMyPagesWithAVideoCover() throws Exception {
        // The clip is the only item in the media store, so the cover grid's position 0 is it.
        JobTestSupport.mediaStore(landscapeClip("cover.mp4"));
        Activity main = mainOnProfile();
        // The profile photo button opens the page selector here.
        main.findViewById(R.id.profileUserPhotoBtn).performClick();
        Activity selector = JobTestSupport.startNext(main);
        RecyclerView grid = selector.findViewById(R.id.magazinePageSelectorRecycler);
        JobTestSupport.waitUntil("my pages", () -> grid.getAdapter().getItemCount() == 4);
        // The second /api/feed/mine request is the selector's, for the signed-in user's pages, 15
        // at a time.
        assertEquals("user_id=1&limit=15", Backend.requests("GET", "/api/feed/mine").get(1).getString("query"));
        // pages 6, 5, 4 picked in that order, then the first thumbnail dragged to the end
        for (int i = 0; i < 3; i++) clickItem(grid, i, R.id.magazinePageSelectorCard);
        TextView info = selector.findViewById(R.id.magazinePageSelectorInfoText);
        JobTestSupport.waitUntil("the lengths", () -> info.getText().toString().equals("3 Pages  \u00b7  3sec"));
        RecyclerView strip = selector.findViewById(R.id.magazinePageSelectorThumbnailRecycler);
        // Pages 6, 5 and 4 were picked in that order; moving the first thumbnail to the end gives
        // 5, 4, 6, the order stored below.
        drag(strip, 0, 2);
        selector.findViewById(R.id.magazinePageSelectorNextBtn).performClick();

        Activity coverSelector = JobTestSupport.startNext(selector);
        RecyclerView deviceMedia = coverSelector.findViewById(R.id.magazineCoverSelectorRecycler);
        clickItem(deviceMedia, 0, R.id.libraryVideoCard);
        coverSelector.findViewById(R.id.magazineCoverSelectorNextBtn).performClick();
        Activity editor = JobTestSupport.startNext(coverSelector);
        // the first cover layout comes with a sample text from api/layout
        JobTestSupport.waitUntil("the cover layout", () -> JobTestSupport.visibleTexts(editor.getWindow().getDecorView()).contains("Spring issue"));
        // the editor's tutorial comes the first time: four steps
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.magazine_editor_tutorial_description_1), ((TextView) tutorial.findViewById(R.id.pageEditorTutorialDescription)).getText().toString());
        for (int i = 0; i < 4; i++) tutorial.findViewById(R.id.pageEditorTutorialNextBtn).performClick();
        assertFalse(tutorial.isShowing());
        assertTrue(InfoSaver.getInstance(app).getHaveShownMagazineCoverEditorTutorial());
        assertEquals("3 Pages  \u00b7  3sec", ((TextView) editor.findViewById(R.id.magazineCoverSelectorInfoText)).getText().toString());
        editor.findViewById(R.id.magazineCoverEditorUploadBtn).performClick();
        // Uploading starts the main screen and finishes the editor while the cover is built by the
        // queued service.
        Activity home = JobTestSupport.startNext(editor);
        assertTrue(editor.isFinishing());

        Intent build = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CoverBuilder.class, build).create().startCommand(0, 1);
        JobTestSupport.waitUntil("the magazine to be posted", 90000, () -> !Backend.requests("POST", "/api/magazine").isEmpty());
        // The presigned URL for the cover video is asked with type=magazine.
        assertEquals("type=magazine", Backend.requests("GET", "/api/make/presigned_url").get(0).getString("query"));
        JSONObject magazine = lastMagazine();
        assertEquals("[5,4,6]", magazine.getJSONArray("feed_ids").toString());
        assertEquals("Spring issue ", magazine.getString("content"));
        // Layout 7 is the first cover layout, the one the editor opened with.
        assertEquals(7, magazine.getInt("layout_id"));
        // the cover the builder rendered and uploaded: the clip's first 2 s, cut to the layout's 3:4 frame
        String cover = JobTestSupport.probe(magazine.getString("video"));
        assertTrue(cover, cover.contains("width=720\nheight=960") && cover.contains("duration=2."));

        // the new magazine is first among my magazines on the profile, and opens there
        home.findViewById(R.id.mainTabBtn4).performClick();
        home.findViewById(R.id.profileScrappedText).performClick();
        RecyclerView mine = home.findViewById(R.id.profileMagazinesRecycler);
        // The new magazine joins the ones from the seed, for three in all, and is first in the
        // list.
        JobTestSupport.waitUntil("my magazines", () -> mine.getAdapter() != null && mine.getAdapter().getItemCount() == 3);
        clickItem(mine, 0, R.id.profileMagazineCard);
        MagazineViewerActivity viewer = (MagazineViewerActivity) JobTestSupport.startNext(home);
        // The viewer opened from position 0 holds the magazine just posted, with its three pages.
        assertEquals(magazine.getInt("id"), viewer.magazine.id);
        assertEquals(3, viewer.magazine.pages.size());
    }

    @Test
    public void aMagazineGetsAPhotoCoverWithAnotherLayoutAndMyText() throws Exception {
        JobTestSupport.mediaStore(photo("cover.png"));
        Activity main = JobTestSupport.start(new Intent(app, MainActivity.class));
        // The discover tab's upload button is only there once the feed tab has loaded.
        JobTestSupport.waitUntil("the feed tab", () -> main.findViewById(R.id.discoverUploadMagazineBtn) != null);
        main.findViewById(R.id.discoverUploadMagazineBtn).performClick();
        Activity selector = JobTestSupport.startNext(main);
        RecyclerView grid = selector.findViewById(R.id.magazinePageSelectorRecycler);
        JobTestSupport.waitUntil("my pages", () -> grid.getAdapter().getItemCount() == 4);
        // Grid positions 3, 2 and 1 hold pages 3, 4 and 5, and the pick order sets the stored
        // order, giving [3,4,5].
        for (int i = 3; i > 0; i--) clickItem(grid, i, R.id.magazinePageSelectorCard);
        selector.findViewById(R.id.magazinePageSelectorNextBtn).performClick();
        Activity coverSelector = JobTestSupport.startNext(selector);
        clickItem(coverSelector.findViewById(R.id.magazineCoverSelectorRecycler), 0, R.id.libraryVideoCard);
        coverSelector.findViewById(R.id.magazineCoverSelectorNextBtn).performClick();

        Activity editor = JobTestSupport.startNext(coverSelector);
        View root = editor.getWindow().getDecorView();
        JobTestSupport.waitUntil("the first cover layout", () -> JobTestSupport.visibleTexts(root).contains("Spring issue"));
        JobTestSupport.settle(300);
        editor.findViewById(R.id.magazineCoverEditorLayoutTabBtn).performClick();
        ((View) withText(root, "Type 2").getParent()).performClick();
        JobTestSupport.settle(500);
        // Switching layouts removes the first layout's sample text from the cover.
        assertFalse(JobTestSupport.visibleTexts(root).contains("Spring issue"));
        editor.findViewById(R.id.magazineCoverEditorAddTextBtn).performClick();
        ((EditText) editor.findViewById(R.id.magazineCoverEditorEditText)).setText("Harbour days");
        // Clicking the text background ends editing and places the typed text on the cover.
        editor.findViewById(R.id.magazineCoverEditorEditTextBackground).performClick();
        JobTestSupport.settle(300);
        assertTrue(JobTestSupport.visibleTexts(root).contains("Harbour days"));
        editor.findViewById(R.id.magazineCoverEditorUploadBtn).performClick();

        Intent build = shadowOf(app).getNextStartedService();
        // A photo cover is built by PhotoCoverBuilder, not CoverBuilder.
        assertEquals(PhotoCoverBuilder.class.getName(), build.getComponent().getClassName());
        Robolectric.buildService(PhotoCoverBuilder.class, build).create().startCommand(0, 1);
        JobTestSupport.waitUntil("the magazine to be posted", 60000, () -> !Backend.requests("POST", "/api/magazine").isEmpty());
        JSONObject magazine = lastMagazine();
        assertEquals("[3,4,5]", magazine.getJSONArray("feed_ids").toString());
        assertEquals("Harbour days ", magazine.getString("content"));
        assertEquals(8, magazine.getInt("layout_id"));
        // one photo frame shown for two seconds
        String cover = JobTestSupport.probe(magazine.getString("video"));
        assertTrue(cover, cover.contains("width=720\nheight=960") && cover.contains("duration=2.000000"));
    }

    @Test
    public void theCoverChoiceWaitsForTheGalleryAndStoragePermissions() throws Exception {
        // Both storage permissions are taken back so the cover selector must ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JobTestSupport.mediaStore(photo("cover.png"));
        Activity selector = pageSelector();
        RecyclerView grid = selector.findViewById(R.id.magazinePageSelectorRecycler);
        for (int i = 0; i < 3; i++) clickItem(grid, i, R.id.magazinePageSelectorCard);
        selector.findViewById(R.id.magazinePageSelectorNextBtn).performClick();
        Activity coverSelector = JobTestSupport.startNext(selector);
        RecyclerView deviceMedia = coverSelector.findViewById(R.id.magazineCoverSelectorRecycler);
        // The gallery request carries the selector's library request code, and nothing is listed
        // yet.
        ShadowActivity.PermissionsRequest gallery = shadowOf(coverSelector).getLastRequestedPermission();
        assertEquals(MagazineCoverSelectorActivity.LIBRARY_REQUEST_CODE, gallery.requestCode);
        assertEquals(0, deviceMedia.getAdapter().getItemCount());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant comes before the GRANTED callback so the app's permission state agrees with
        // it.
        coverSelector.onRequestPermissionsResult(gallery.requestCode, gallery.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(deviceMedia.getAdapter().getItemCount() > 0);

        // Next does nothing before a cover is chosen (no prompt, no editor); after, it asks for storage first
        while (shadowOf(coverSelector).getNextStartedActivity() != null) continue;
        View next = coverSelector.findViewById(R.id.magazineCoverSelectorNextBtn);
        next.performClick();
        // Next with no cover chosen starts nothing.
        assertNull(shadowOf(coverSelector).getNextStartedActivity());
        clickItem(deviceMedia, 0, R.id.libraryVideoCard);
        next.performClick();
        ShadowActivity.PermissionsRequest storage = shadowOf(coverSelector).getLastRequestedPermission();
        // With a cover chosen, Next first asks for write access under its own request code.
        assertEquals(MagazineCoverSelectorActivity.STORAGE_WRITE_REQUEST_CODE, storage.requestCode);
        while (shadowOf(coverSelector).getNextStartedActivity() != null) continue;
        // A denied write permission shows the permission toast and starts nothing.
        coverSelector.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_error_toast_message), JobTestSupport.lastToast());
        assertNull(shadowOf(coverSelector).getNextStartedActivity());
        coverSelector.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent editor = shadowOf(coverSelector).getNextStartedActivity();
        assertEquals(MagazineCoverEditorActivity.class.getName(), editor.getComponent().getClassName());
        // Once allowed, the editor is started with the chosen photo's path in its extras.
        assertTrue(editor.getStringExtra("magg cover file path tag").endsWith("cover.png"));
    }

    @Test
    public void pickingPagesKeepsAMagazineBetweenThreePagesAndThreeMinutes() {
        // every page here is a 61 s video: a third one would make the magazine longer than 180 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        Activity selector = pageSelector();
        RecyclerView grid = selector.findViewById(R.id.magazinePageSelectorRecycler);
        TextView info = selector.findViewById(R.id.magazinePageSelectorInfoText);
        JobTestSupport.waitUntil("the lengths", () -> JobTestSupport.visibleTexts(grid).contains("61s"));
        clickItem(grid, 0, R.id.magazinePageSelectorCard);
        clickItem(grid, 1, R.id.magazinePageSelectorCard);
        // Two 61 s pages make 122 s, shown as 2 min 2 s; a third would make 183 s, over the 180 s
        // limit.
        assertEquals("2 Pages  \u00b7  2min 2sec", info.getText().toString());
        clickItem(grid, 2, R.id.magazinePageSelectorCard);
        // The third pick is refused with the max toast and the total stays at two pages.
        assertEquals(app.getString(R.string.select_max_reached), JobTestSupport.lastToast());
        assertEquals("2 Pages  \u00b7  2min 2sec", info.getText().toString());

        selector.findViewById(R.id.magazinePageSelectorNextBtn).performClick();
        // Next with two pages is refused with the minimum toast and opens nothing.
        assertEquals(app.getString(R.string.select_pages_minimum), JobTestSupport.lastToast());
        assertNull(shadowOf(selector).getNextStartedActivity());

        // tapping the page that plays takes it out again; back clears the picks, then leaves
        clickItem(grid, 1, R.id.magazinePageSelectorCard);
        // Taking out one page leaves 61 s, shown as 1 min 1 s.
        assertEquals("1 Page  \u00b7  1min 1sec", info.getText().toString());
        // The first back only clears the picks, emptying the thumbnail strip; the second leaves
        // the selector.
        selector.onBackPressed();
        assertEquals(0, ((RecyclerView) selector.findViewById(R.id.magazinePageSelectorThumbnailRecycler)).getAdapter().getItemCount());
        assertFalse(selector.isFinishing());
        selector.onBackPressed();
        assertTrue(selector.isFinishing());
    }

    @Test
    public void manyPagesComeInTwoLoadsAndTwentyIsTheMost() throws Exception {
        // This account has 21 pages, more than the first load of 15.
        JobTestSupport.login("sora@mail.example", "password3");
        Activity selector = pageSelector();
        RecyclerView grid = selector.findViewById(R.id.magazinePageSelectorRecycler);
        // near the end of the first 15 the grid asks for the rest, from the last page id it has
        JobTestSupport.waitUntil("the last pages", () -> grid.getAdapter().getItemCount() == 21);
        // The second load asks for the 15 pages before id 107, the last id the first load
        // returned.
        assertEquals("user_id=3&limit=15&direction=before&cursor_id=107", Backend.requests("GET", "/api/feed/mine").get(1).getString("query"));
        for (int i = 0; i < 20; i++) {
            // Each row is scrolled into view before its click, since rows off screen have no
            // holder.
            grid.scrollToPosition(i);
            clickItem(grid, i, R.id.magazinePageSelectorCard);
        }
        grid.scrollToPosition(20);
        // that was the last page of the list: no more loads
        assertEquals(2, Backend.requests("GET", "/api/feed/mine").size());
        // The 21st pick is refused: 20 pages is the most, and at 1 s each the total is 20 s.
        clickItem(grid, 20, R.id.magazinePageSelectorCard);
        assertEquals(app.getString(R.string.select_max_reached), JobTestSupport.lastToast());
        assertEquals("20 Pages  \u00b7  20sec", ((TextView) selector.findViewById(R.id.magazinePageSelectorInfoText)).getText().toString());
    }

    @Test
    public void withoutPagesTheSelectorOffersTheCameraAndAFailedLoadCanBeRetried() {
        // This account has no pages; the expired token then makes the first load fail.
        JobTestSupport.login("lee@mail.example", "password4");
        String token = InfoSaver.getInstance(app).getToken();
        InfoSaver.getInstance(app).saveToken("expired");
        Activity selector = JobTestSupport.start(new Intent(app, MagazinePageSelectorActivity.class));
        View failed = selector.findViewById(R.id.magazinePageSelectorLoadFailedLayout);
        JobTestSupport.waitUntil("the failed load", () -> failed.getVisibility() == View.VISIBLE);

        // With the working token back, tapping the failed layout retries the load, which finds no
        // pages and offers the camera.
        InfoSaver.getInstance(app).saveToken(token);
        failed.performClick();
        JobTestSupport.waitUntil("the camera offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.activityExitConfirmBtn).performClick();
        assertTrue(selector.isFinishing());
        Intent next = shadowOf(selector).getNextStartedActivity();
        // The start may be recorded on the activity's shadow or the application's, so both are
        // checked.
        if (next == null) next = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        // PermissionActivity is asked for the camera and microphone, in that order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                next.getStringArrayListExtra("magg denied permissions tag"));
    }

    @Test
    public void myMagazinesPagesArePickedAgainAndItIsDeletedFromTheProfile() throws Exception {
        Activity main = mainOnProfile();
        RecyclerView mine = myMagazines(main);
        // A long press opens the options dialog, whose subscribe-button id serves as edit here.
        assertTrue(row(mine, 0, R.id.profileMagazineCard).performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.moreSubscribeBtn).performClick();
        Activity selector = JobTestSupport.startNext(main);
        // In edit mode the selector's Next button reads Done.
        assertEquals(app.getString(R.string.done), ((TextView) selector.findViewById(R.id.magazinePageSelectorNextBtn)).getText().toString());
        swapPages(selector);
        // The PUT sends only the magazine id and its new page list, [3,5,6].
        assertEquals("{\"id\":2,\"feed_ids\":[3,5,6]}", Backend.requests("PUT", "/api/magazine").get(0).getString("body"));
        assertEquals("[3,5,6]", Backend.store().getJSONArray("magazines").getJSONObject(1).getJSONArray("feed_ids").toString());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The edited magazine comes back in the result with page 6 third.
        Magazine edited = (Magazine) shadowOf(selector).getResultIntent().getSerializableExtra("magg magazine tag");
        assertEquals(6, edited.pages.get(2).id);
        // The profile is flagged for reloading after the edit.
        assertTrue(InfoSaver.getInstance(app).getHaveToUpdateProfile());

        assertTrue(row(mine, 0, R.id.profileMagazineCard).performLongClick());
        // In this dialog the report-button id serves as delete; the confirmation text names the
        // magazine.
        ShadowDialog.getLatestDialog().findViewById(R.id.moreReportBtn).performClick();
        assertEquals(app.getString(R.string.delete_magazine), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.deleteCheckingDialogMessage)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteCheckingDialogDeleteBtn).performClick();
        JobTestSupport.waitUntil("the profile without it", () -> main.findViewById(R.id.magazineNoneLayout).getVisibility() == View.VISIBLE);
        assertEquals(1, Backend.store().getJSONArray("magazines").length());
        // The DELETE sends the magazine id as a form body.
        assertEquals("id=2", Backend.requests("DELETE", "/api/magazine").get(0).getString("body"));
    }

    @Test
    public void myMagazineInTheViewerIsEditedThereAndDeleted() throws Exception {
        Activity main = mainOnProfile();
        clickItem(myMagazines(main), 0, R.id.profileMagazineCard);
        MagazineViewerActivity viewer = (MagazineViewerActivity) JobTestSupport.startNext(main);
        TextView info = viewer.findViewById(R.id.magazineViewerInfoText);
        JobTestSupport.waitUntil("the page lengths", () -> info.getText().toString().equals("3 Pages  \u00b7  3sec"));
        viewer.findViewById(R.id.magazineViewerMoreBtn).performClick();
        // More opens a sliding panel that only moves once slide steps it, after which Edit and
        // Delete are shown.
        slide(viewer, R.id.magazineViewerSlidingLayout);
        assertTrue(JobTestSupport.visibleTexts(viewer.getWindow().getDecorView()).containsAll(Arrays.asList(app.getString(R.string.edit), app.getString(R.string.delete))));

        viewer.findViewById(R.id.moreSubscribeBtn).performClick();
        // Peeking keeps the request intent and its code for the receiveResult call below.
        ShadowActivity.IntentForResult edit = shadowOf(viewer).peekNextStartedActivityForResult();
        assertEquals(MagazinePageSelectorActivity.MAGAZINE_EDITING_REQUEST_CODE, edit.requestCode);
        Activity selector = JobTestSupport.startNext(viewer);
        swapPages(selector);
        // The selector's result is passed to the viewer by hand, which updates its magazine's
        // pages.
        shadowOf(viewer).receiveResult(edit.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals(6, viewer.magazine.pages.get(2).id);
        // The index list shows four entries for the magazine's three pages.
        assertEquals(4, ((RecyclerView) viewer.findViewById(R.id.magazineViewerIndexRecycler)).getAdapter().getItemCount());
        JobTestSupport.waitUntil("the edited lengths", () -> info.getText().toString().equals("3 Pages  \u00b7  3sec"));

        viewer.findViewById(R.id.magazineViewerMoreBtn).performClick();
        viewer.findViewById(R.id.moreReportBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteCheckingDialogDeleteBtn).performClick();
        // Deleting from the viewer closes it once the backend has removed the magazine.
        JobTestSupport.waitUntil("the viewer to close", () -> viewer.isFinishing());
        assertEquals(1, Backend.store().getJSONArray("magazines").length());
        assertTrue(InfoSaver.getInstance(app).getHaveToUpdateProfile());
    }

    @Test
    public void anotherUsersMagazineIsReadLikedCommentedSubscribedToAndReported() throws Exception {
        Activity main = JobTestSupport.start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.mainTabBtn1).performClick();
        // the most liked magazine comes first among the trending ones
        JobTestSupport.waitUntil("trending magazines", () -> JobTestSupport.visibleTexts(main.findViewById(R.id.trendingMagazinesLayout)).contains("joon"));
        // The first RecyclerView inside the trending layout holds the magazines, and position 0 is
        // the most liked one.
        clickItem((RecyclerView) find(main.findViewById(R.id.trendingMagazinesLayout), v -> v instanceof RecyclerView), 0, R.id.trendingMagazineCard);
        MagazineViewerActivity viewer = (MagazineViewerActivity) JobTestSupport.startNext(main);
        View root = viewer.getWindow().getDecorView();
        TextView info = viewer.findViewById(R.id.magazineViewerInfoText);
        JobTestSupport.waitUntil("the page lengths", () -> info.getText().toString().equals("2 Pages  \u00b7  2sec"));
        assertTrue(JobTestSupport.visibleTexts(root).contains("joon"));

        // the comments: the newest 20, the oldest at the list's end, then mine; with the panel open the last page stays
        viewer.findViewById(R.id.magazineViewerCommentBtn).performClick();
        slide(viewer, R.id.magazineViewerSlidingLayout);
        RecyclerView comments = viewer.findViewById(R.id.commentRecycler);
        // The newest comments load first; "Nice view 22" is among them.
        JobTestSupport.waitUntil("the comments", () -> JobTestSupport.visibleTexts(comments).contains("Nice view 22"));
        // Scrolling far past the end asks for older comments, bringing the count to 22 with the
        // oldest last.
        comments.scrollBy(0, 100000);
        JobTestSupport.waitUntil("the older comments", () -> comments.getAdapter().getItemCount() == 22
                && "Lovely river".equals(((CommentAdapter) comments.getAdapter()).comments.get(21).content));
        // The list is scrolled back to the top before posting so the new comment is visible there.
        comments.scrollToPosition(0);
        ((EditText) viewer.findViewById(R.id.commentEditText)).setText("The bridge at night!");
        viewer.findViewById(R.id.commentSubmitBtn).performClick();
        JobTestSupport.waitUntil("my comment", () -> JobTestSupport.visibleTexts(comments).contains("The bridge at night!"));
        assertEquals("{\"magazine_id\":1,\"content\":\"The bridge at night!\"}", Backend.requests("POST", "/api/comment").get(0).getString("body"));

        // the pages play in order, one after the other
        JobTestSupport.waitUntil("the last page", () -> viewer.getCurrentPosition() == 2);
        assertFalse(viewer.isFinishing());
        viewer.findViewById(R.id.magazineViewerSlideUpBtn).performClick();
        slide(viewer, R.id.magazineViewerSlidingLayout);
        // Tapping thumbnail 1 jumps playback straight to that position.
        clickItem(viewer.findViewById(R.id.magazineViewerThumbnailRecycler), 1, R.id.magazineViewerThumbnailCard);
        assertEquals(1, viewer.getCurrentPosition());

        viewer.findViewById(R.id.magazineViewerLikeBtn).performClick();
        // Each like tap toggles the status: one more like in the store, then back to one.
        JobTestSupport.waitUntil("the like", () -> viewer.magazine.like_status);
        assertEquals("{\"magazine_id\":1,\"type\":\"magazine\"}", Backend.requests("POST", "/api/like").get(0).getString("body"));
        assertEquals(2, Backend.store().getJSONArray("likes").length());
        viewer.findViewById(R.id.magazineViewerLikeBtn).performClick();
        JobTestSupport.waitUntil("the like taken back", () -> !viewer.magazine.like_status);
        assertEquals(1, Backend.store().getJSONArray("likes").length());

        viewer.findViewById(R.id.magazineViewerMoreBtn).performClick();
        slide(viewer, R.id.magazineViewerSlidingLayout);
        assertTrue(JobTestSupport.visibleTexts(root).contains(app.getString(R.string.subscribe)));
        viewer.findViewById(R.id.moreSubscribeBtn).performClick();
        JobTestSupport.waitUntil("the subscription", () -> (app.getString(R.string.subscribe_done) + "joon").equals(JobTestSupport.lastToast()));
        // The regex drops id, createdAt and updatedAt pairs that follow a comma, so
        // {"user_id":1,"r_user_id":2,"id":9} becomes {"user_id":1,"r_user_id":2} and only the two
        // user ids are compared.
        assertEquals("{\"user_id\":1,\"r_user_id\":2}", Backend.store().getJSONArray("subscriptions").getJSONObject(0).toString().replaceAll(",\"(id|createdAt|updatedAt)\":[^,}]*", ""));

        viewer.findViewById(R.id.magazineViewerMoreBtn).performClick();
        viewer.findViewById(R.id.moreReportBtn).performClick();
        viewer.findViewById(R.id.reportSpamBtn).performClick();
        slide(viewer, R.id.magazineViewerSlidingLayout);
        // Choosing spam slides up a confirmation; the report is then sent and the viewer closes by
        // itself.
        assertTrue(viewer.findViewById(R.id.reportConfirmBtn).isShown());
        JobTestSupport.waitUntil("the report", () -> viewer.isFinishing());
        JSONObject report = Backend.store().getJSONArray("events").getJSONObject(0);
        assertEquals("magazine_report", report.getString("kind"));
        assertEquals(1, report.getInt("magazine_id"));
        // The stored event is a magazine report of type 0 for magazine 1.
        assertEquals(0, report.getInt("type"));
    }

    @Test
    public void aMagazineIsDownloadedAsOneVideoAfterTheStoragePermission() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MagazineViewerActivity viewer = viewMyFirstMagazine();
        viewer.findViewById(R.id.magazineViewerDownloadBtn).performClick();
        // Without write access the download starts no service and asks for the permission instead.
        assertNull(shadowOf(app).peekNextStartedService());
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
        assertEquals(MagazineViewerActivity.FILE_WRITE_REQUEST_CODE, asked.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent download = shadowOf(app).getNextStartedService();
        // A plain download is type 0; the share from the profile below is type 7.
        assertEquals(0, download.getIntExtra("magg type tag", -1));
        ServiceController<MagazineDownloader> service = Robolectric.buildService(MagazineDownloader.class, download).create().startCommand(0, 1);
        JobTestSupport.waitUntil("the download", () -> JobTestSupport.visibleTexts(viewer.getWindow().getDecorView()).toString().contains(app.getString(R.string.downloading)));
        // sharing it meanwhile waits for the download, then makes its own video for the share sheet
        viewer.findViewById(R.id.shareMoreBtn).performClick();
        // The share's queued intent is given to the same running service as start id 2, so it
        // waits behind the download.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        JobTestSupport.waitUntil("the joined video", 60000, () -> app.getString(R.string.download_done_message).equals(JobTestSupport.lastToast()));
        JobTestSupport.waitUntil("the shared video", 60000, () -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(viewer.findViewById(R.id.videoUploadProcessLayout).isShown());
        boolean chooser = false;
        // Every activity the app started is read, and the share is found if any of them is a
        // chooser.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) chooser |= Intent.ACTION_CHOOSER.equals(started.getAction());
        assertTrue(chooser);
        // each time the cover and the three pages, fetched from the backend and joined into one video
        assertEquals(2, savedVideos().length);
        for (File saved : savedVideos()) {
            String joined = JobTestSupport.probe(saved.getPath());
            // Each joined video is 360 by 480 and lasts just over four seconds.
            assertTrue(joined, joined.contains("width=360\nheight=480") && joined.contains("duration=4."));
        }
    }

    @Test
    public void aMagazineWithAPageThatIsNoVideoEndsTheDownloadWithAMessage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MagazineViewerActivity viewer = viewMyFirstMagazine();
        viewer.findViewById(R.id.magazineViewerDownloadBtn).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        // Page 1's video and original video are pointed at a file that is not a video; the
        // magazine is put back into the intent before the service starts.
        Magazine magazine = (Magazine) download.getSerializableExtra("magg magazine tag");
        magazine.pages.get(1).video = magazine.pages.get(1).original_video = "https://backend.example/not-a-video.mp4";
        ServiceController<MagazineDownloader> service = Robolectric.buildService(MagazineDownloader.class,
                download.putExtra("magg magazine tag", magazine)).create().startCommand(0, 1);
        JobTestSupport.waitUntil("the end of the download", 60000, () -> shadowOf(service.get()).isStoppedBySelf());
        JobTestSupport.settle(300);
        // The failure hides the progress overlay, shows the error toast and leaves no video saved.
        assertFalse(viewer.findViewById(R.id.videoUploadProcessLayout).isShown());
        assertEquals(app.getString(R.string.error_toast_message), JobTestSupport.lastToast());
        assertEquals(0, savedVideos().length);
    }

    @Test
    public void aMagazineIsSharedFromTheProfileThroughTheChooser() throws Exception {
        Activity main = mainOnProfile();
        assertTrue(row(myMagazines(main), 0, R.id.profileMagazineCard).performLongClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.moreShareBtn).performClick();
        // The share option opens a second dialog whose share button queues the download service.
        ShadowDialog.getLatestDialog().findViewById(R.id.shareMoreBtn).performClick();
        assertEquals(app.getString(R.string.process_start_toast_message), JobTestSupport.lastToast());
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(7, download.getIntExtra("magg type tag", -1));
        Robolectric.buildService(MagazineDownloader.class, download).create().startCommand(0, 1);

        JobTestSupport.waitUntil("the share sheet", 60000, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri video = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The chooser shares a content URI from the app's provider for the one saved video.
        assertEquals("content://com.callerix.magg.provider/external/Movies/MaGg/" + savedVideos()[0].getName(), video.toString());
    }

    @Test
    public void theFirstMagazinePromptShowsMyPagesAsASampleAndPublishesIt() throws Exception {
        // This account has not seen the first-magazine prompt, so the main screen starts the
        // sample viewer.
        JobTestSupport.login("joon@mail.example", "password2");
        Activity main = JobTestSupport.start(new Intent(app, MainActivity.class));
        JobTestSupport.waitUntil("the prompt", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity sample = JobTestSupport.startNext(main);
        assertEquals(SampleMagazineViewerActivity.class, sample.getClass());
        View root = sample.getWindow().getDecorView();
        JobTestSupport.waitUntil("the sample cover", () -> JobTestSupport.visibleTexts(root).contains(app.getString(R.string.sample_first_magazine_cover_title)));
        JobTestSupport.waitUntil("the seen mark", () -> InfoSaver.getInstance(app).getUser().has_seen_first_magazine_inducement);
        JSONObject joon = Backend.store().getJSONArray("users").getJSONObject(1);
        // Opening the sample marks both prompts as seen, in the store and in the saved user.
        assertTrue(joon.getBoolean("has_seen_first_magazine_inducement") && joon.getBoolean("has_seen_last_month_magazine_inducement"));
        TextView info = sample.findViewById(R.id.magazineViewerInfoText);
        JobTestSupport.waitUntil("the page lengths", () -> info.getText().toString().equals("3 Pages  \u00b7  3sec"));

        // Uploading the sample returns to the main screen and queues PhotoCoverBuilder.
        sample.findViewById(R.id.magazineViewerUploadBtn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(sample).getNextStartedActivity().getComponent().getClassName());
        Intent build = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PhotoCoverBuilder.class, build).create().startCommand(0, 1);
        JobTestSupport.waitUntil("the magazine to be posted", 60000, () -> !Backend.requests("POST", "/api/magazine").isEmpty());
        JSONObject magazine = lastMagazine();
        assertEquals(2, magazine.getInt("user_id"));
        // The sample is published with the account's pages in the order [7,2,1] and no layout id.
        assertEquals("[7,2,1]", magazine.getJSONArray("feed_ids").toString());
        assertFalse(magazine.has("layout_id"));
        String cover = JobTestSupport.probe(magazine.getString("video"));
        assertTrue(cover, cover.contains("width=720\nheight=960") && cover.contains("duration=2.000000"));
    }

    @Test
    public void theMonthlyPromptShowsLastMonthsPagesAndNoPromptComesWithoutPages() throws Exception {
        // This account has no pages, so after 1.5 s no prompt has started and no monthly pages
        // were asked for.
        JobTestSupport.login("lee@mail.example", "password4");
        Activity main = JobTestSupport.start(new Intent(app, MainActivity.class));
        JobTestSupport.settle(1500);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(Backend.requests("GET", "/api/feed/monthly").isEmpty());

        // mina has seen the first prompt, not last month's; one of her pages is from last month
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(getClass().getResource("/backend/magazines.json").toURI()))));
        // The media directory is set to an absolute path so the backend finds the sample media
        // from the rewritten seed.
        seed.put("media_dir", new File("stubs/server/media").getAbsolutePath());
        seed.getJSONArray("users").getJSONObject(0).put("has_seen_last_month_magazine_inducement", false);
        // Days ago is set to today's day of the month plus one, which always lands in last month:
        // on the 10th, 11 days back is last month's final day.
        seed.getJSONArray("pages").getJSONObject(4).put("days_ago", LocalDate.now(ZoneOffset.UTC).getDayOfMonth() + 1);
        File seedFile = tmp.newFile("monthly.json");
        Files.write(seedFile.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        Backend.load(seedFile.getPath());
        // Singletons are cleared so nothing from the first login carries over to the second.
        JobTestSupport.clearSingletons();
        JobTestSupport.login("mina@mail.example", "password1");
        Activity again = JobTestSupport.start(new Intent(app, MainActivity.class));
        JobTestSupport.waitUntil("the prompt", () -> shadowOf(again).peekNextStartedActivity() != null);
        Intent monthly = shadowOf(again).peekNextStartedActivity();
        // Type 1 marks the monthly prompt.
        assertEquals(1, monthly.getIntExtra("magg magazine type tag", -1));
        Activity sample = JobTestSupport.startNext(again);
        JobTestSupport.waitUntil("the sample cover", () -> JobTestSupport.visibleTexts(sample.getWindow().getDecorView()).contains(app.getString(R.string.sample_monthly_magazine_cover_title)));
        TextView info = sample.findViewById(R.id.magazineViewerInfoText);
        // Only the one page from last month is in the sample.
        JobTestSupport.waitUntil("last month's page", () -> info.getText().toString().equals("1 Page  \u00b7  1sec"));
        JobTestSupport.waitUntil("the seen mark", () -> InfoSaver.getInstance(app).getUser().has_seen_last_month_magazine_inducement);
        // Only the monthly seen flag is sent, since the first prompt was already seen.
        assertEquals("{\"has_seen_last_month_magazine_inducement\":true}", Backend.requests("PUT", "/api/user").get(0).getString("body"));
    }
}
