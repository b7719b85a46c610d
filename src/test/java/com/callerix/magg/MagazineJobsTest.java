package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.MagazinePageSelectorActivity;
import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.PermissionActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.video.CoverBuilder;
import com.callerix.magg.video.PhotoCoverBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

/**
 * The magazine jobs as a user runs them: build one from the profile, re-pick its pages, read one,
 * the sample-magazine prompts from the main screen, and download or share one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MagazineJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        // Frames run as queued tasks, in order with the rest, and don't move the clock on by
        // themselves (the screens here redraw every 10 ms).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        app = AppTest.fresh("backend/magazines.json");
        AppTest.login("mina@mail.example", "password1");
        // the device's shared Movies folder, where the builders put their videos
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).mkdirs();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Activity mainOnProfile() {
        Activity main = AppTest.start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.mainTabBtn4).performClick();
        AppTest.waitUntil("my profile", () -> AppTest.visibleTexts(main.getWindow().getDecorView()).contains("mina"));
        return main;
    }

    private static void clickItem(RecyclerView list, int position, int viewId) {
        AppTest.waitUntil("row " + position, () -> !list.hasPendingAdapterUpdates() && list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        AppTest.settle(100);
    }

    /** Long-presses a row of a horizontal list and drags it onto another row, as a finger would. */
    private static void drag(RecyclerView list, int from, int to) {
        View a = list.findViewHolderForAdapterPosition(from).itemView;
        View b = list.findViewHolderForAdapterPosition(to).itemView;
        float y = a.getTop() + a.getHeight() / 2f, x = a.getLeft() + a.getWidth() / 2f;
        float endX = b.getLeft() + b.getWidth() * (to > from ? 0.9f : 0.1f);
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        AppTest.settle(800);
        for (int i = 1; i <= 10; i++) {
            float at = x + (endX - x) * i / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, at, y, 0));
            AppTest.settle(60);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, endX, y, 0));
        AppTest.settle(500);
    }

    private File media(String name, String source) throws Exception {
        File file = tmp.newFile(name);
        Files.copy(Paths.get("stubs/server/media", source), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (name.endsWith(".mp4")) AppTest.addMediaMetadata(file);
        return file;
    }

    private static JSONObject lastMagazine() throws Exception {
        JSONArray magazines = Backend.store().getJSONArray("magazines");
        return magazines.getJSONObject(magazines.length() - 1);
    }

    /** Fetches an uploaded video from the stand-in and gives its frame size and length as ffprobe reads them. */
    private String probe(String url) throws Exception {
        File file = tmp.newFile();
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "csv=p=0:s=x", file.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim().replace("\n", " ");
        p.waitFor();
        return out;
    }

    @Test
    public void aMagazineIsBuiltFromMyPagesWithAVideoCover() throws Exception {
        AppTest.mediaStore(media("cover.mp4", "page.mp4"));
        Activity main = mainOnProfile();
        main.findViewById(R.id.profileUserPhotoBtn).performClick();
        Activity selector = AppTest.startNext(main);
        RecyclerView grid = selector.findViewById(R.id.magazinePageSelectorRecycler);
        AppTest.waitUntil("my pages", () -> grid.getAdapter().getItemCount() == 4);
        assertEquals("user_id=1&limit=15", Backend.requests("GET", "/api/feed/mine").get(1).getString("query"));
        // pages 6, 5, 4 picked in that order, then the first thumbnail dragged to the end
        for (int i = 0; i < 3; i++) clickItem(grid, i, R.id.magazinePageSelectorCard);
        TextView info = selector.findViewById(R.id.magazinePageSelectorInfoText);
        AppTest.waitUntil("the lengths", () -> info.getText().toString().equals("3 Pages  \u00b7  3sec"));
        RecyclerView strip = selector.findViewById(R.id.magazinePageSelectorThumbnailRecycler);
        drag(strip, 0, 2);
        selector.findViewById(R.id.magazinePageSelectorNextBtn).performClick();

        Activity coverSelector = AppTest.startNext(selector);
        RecyclerView deviceMedia = coverSelector.findViewById(R.id.magazineCoverSelectorRecycler);
        clickItem(deviceMedia, 0, R.id.libraryVideoCard);
        coverSelector.findViewById(R.id.magazineCoverSelectorNextBtn).performClick();
        Activity editor = AppTest.startNext(coverSelector);
        // the first cover layout comes with a sample text from api/layout
        AppTest.waitUntil("the cover layout", () -> AppTest.visibleTexts(editor.getWindow().getDecorView()).contains("Spring issue"));
        assertEquals("3 Pages  \u00b7  3sec", ((TextView) editor.findViewById(R.id.magazineCoverSelectorInfoText)).getText().toString());
        editor.findViewById(R.id.magazineCoverEditorUploadBtn).performClick();
        Activity home = AppTest.startNext(editor);
        assertTrue(editor.isFinishing());

        Intent build = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CoverBuilder.class, build).create().startCommand(0, 1);
        AppTest.waitUntil("the magazine to be posted", 90000, () -> !Backend.requests("POST", "/api/magazine").isEmpty());
        assertEquals("type=magazine", Backend.requests("GET", "/api/make/presigned_url").get(0).getString("query"));
        JSONObject magazine = lastMagazine();
        assertEquals("[5,4,6]", magazine.getJSONArray("feed_ids").toString());
        assertEquals("Spring issue ", magazine.getString("content"));
        assertEquals(7, magazine.getInt("layout_id"));
        // the cover the builder rendered and uploaded
        assertEquals("720x960 1.000000", probe(magazine.getString("video")));

        // the new magazine is first among my magazines on the profile, and opens there
        home.findViewById(R.id.mainTabBtn4).performClick();
        home.findViewById(R.id.profileScrappedText).performClick();
        RecyclerView mine = home.findViewById(R.id.profileMagazinesRecycler);
        AppTest.waitUntil("my magazines", () -> mine.getAdapter() != null && mine.getAdapter().getItemCount() == 3);
        clickItem(mine, 0, R.id.profileMagazineCard);
        MagazineViewerActivity viewer = (MagazineViewerActivity) AppTest.startNext(home);
        assertEquals(magazine.getInt("id"), viewer.magazine.id);
        assertEquals(3, viewer.magazine.pages.size());
    }

    private static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aMagazineGetsAPhotoCoverWithAnotherLayoutAndMyText() throws Exception {
        AppTest.mediaStore(media("cover.png", "page.png"));
        Activity main = AppTest.start(new Intent(app, MainActivity.class));
        AppTest.waitUntil("the feed tab", () -> main.findViewById(R.id.discoverUploadMagazineBtn) != null);
        main.findViewById(R.id.discoverUploadMagazineBtn).performClick();
        Activity selector = AppTest.startNext(main);
        RecyclerView grid = selector.findViewById(R.id.magazinePageSelectorRecycler);
        AppTest.waitUntil("my pages", () -> grid.getAdapter().getItemCount() == 4);
        for (int i = 3; i > 0; i--) clickItem(grid, i, R.id.magazinePageSelectorCard);
        selector.findViewById(R.id.magazinePageSelectorNextBtn).performClick();
        Activity coverSelector = AppTest.startNext(selector);
        clickItem(coverSelector.findViewById(R.id.magazineCoverSelectorRecycler), 0, R.id.libraryVideoCard);
        coverSelector.findViewById(R.id.magazineCoverSelectorNextBtn).performClick();

        Activity editor = AppTest.startNext(coverSelector);
        View root = editor.getWindow().getDecorView();
        AppTest.waitUntil("the first cover layout", () -> AppTest.visibleTexts(root).contains("Spring issue"));
        AppTest.settle(300);
        editor.findViewById(R.id.magazineCoverEditorLayoutTabBtn).performClick();
        ((View) withText(root, "Type 2").getParent()).performClick();
        AppTest.settle(500);
        assertFalse(AppTest.visibleTexts(root).contains("Spring issue"));
        editor.findViewById(R.id.magazineCoverEditorAddTextBtn).performClick();
        ((EditText) editor.findViewById(R.id.magazineCoverEditorEditText)).setText("Harbour days");
        editor.findViewById(R.id.magazineCoverEditorEditTextBackground).performClick();
        AppTest.settle(300);
        assertTrue(AppTest.visibleTexts(root).contains("Harbour days"));
        editor.findViewById(R.id.magazineCoverEditorUploadBtn).performClick();

        Intent build = shadowOf(app).getNextStartedService();
        assertEquals(PhotoCoverBuilder.class.getName(), build.getComponent().getClassName());
        Robolectric.buildService(PhotoCoverBuilder.class, build).create().startCommand(0, 1);
        AppTest.waitUntil("the magazine to be posted", 60000, () -> !Backend.requests("POST", "/api/magazine").isEmpty());
        JSONObject magazine = lastMagazine();
        assertEquals("[3,4,5]", magazine.getJSONArray("feed_ids").toString());
        assertEquals("Harbour days ", magazine.getString("content"));
        assertEquals(8, magazine.getInt("layout_id"));
        // one photo frame shown for two seconds
        assertEquals("720x960 2.000000", probe(magazine.getString("video")));
    }

    private Activity pageSelector() {
        Activity selector = AppTest.start(new Intent(app, MagazinePageSelectorActivity.class));
        AppTest.waitUntil("the first pages", () -> !Backend.requests("GET", "/api/feed/mine").isEmpty()
                && ((RecyclerView) selector.findViewById(R.id.magazinePageSelectorRecycler)).getAdapter().getItemCount() > 0);
        return selector;
    }

    @Test
    public void pickingPagesKeepsAMagazineBetweenThreePagesAndThreeMinutes() {
        // every page here is a 61 s video: a third one would make the magazine longer than 180 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        Activity selector = pageSelector();
        RecyclerView grid = selector.findViewById(R.id.magazinePageSelectorRecycler);
        TextView info = selector.findViewById(R.id.magazinePageSelectorInfoText);
        AppTest.waitUntil("the lengths", () -> AppTest.visibleTexts(grid).contains("61s"));
        clickItem(grid, 0, R.id.magazinePageSelectorCard);
        clickItem(grid, 1, R.id.magazinePageSelectorCard);
        assertEquals("2 Pages  \u00b7  2min 2sec", info.getText().toString());
        clickItem(grid, 2, R.id.magazinePageSelectorCard);
        assertEquals(app.getString(R.string.select_max_reached), AppTest.lastToast());
        assertEquals("2 Pages  \u00b7  2min 2sec", info.getText().toString());

        selector.findViewById(R.id.magazinePageSelectorNextBtn).performClick();
        assertEquals(app.getString(R.string.select_pages_minimum), AppTest.lastToast());
        assertNull(shadowOf(selector).getNextStartedActivity());

        // tapping the page that plays takes it out again; back clears the picks, then leaves
        clickItem(grid, 1, R.id.magazinePageSelectorCard);
        assertEquals("1 Page  \u00b7  1min 1sec", info.getText().toString());
        selector.onBackPressed();
        assertEquals(0, ((RecyclerView) selector.findViewById(R.id.magazinePageSelectorThumbnailRecycler)).getAdapter().getItemCount());
        assertFalse(selector.isFinishing());
        selector.onBackPressed();
        assertTrue(selector.isFinishing());
    }

    @Test
    public void manyPagesComeInTwoLoadsAndTwentyIsTheMost() throws Exception {
        AppTest.login("sora@mail.example", "password3");
        Activity selector = pageSelector();
        RecyclerView grid = selector.findViewById(R.id.magazinePageSelectorRecycler);
        // near the end of the first 15 the grid asks for the rest, from the last page id it has
        AppTest.waitUntil("the last pages", () -> grid.getAdapter().getItemCount() == 21);
        assertEquals("user_id=3&limit=15&direction=before&cursor_id=107", Backend.requests("GET", "/api/feed/mine").get(1).getString("query"));
        for (int i = 0; i < 20; i++) {
            grid.scrollToPosition(i);
            clickItem(grid, i, R.id.magazinePageSelectorCard);
        }
        grid.scrollToPosition(20);
        // that was the last page of the list: no more loads
        assertEquals(2, Backend.requests("GET", "/api/feed/mine").size());
        clickItem(grid, 20, R.id.magazinePageSelectorCard);
        assertEquals(app.getString(R.string.select_max_reached), AppTest.lastToast());
        assertEquals("20 Pages  \u00b7  20sec", ((TextView) selector.findViewById(R.id.magazinePageSelectorInfoText)).getText().toString());
    }

    @Test
    public void withoutPagesTheSelectorOffersTheCameraAndAFailedLoadCanBeRetried() {
        AppTest.login("lee@mail.example", "password4");
        String token = InfoSaver.getInstance(app).getToken();
        InfoSaver.getInstance(app).saveToken("expired");
        Activity selector = AppTest.start(new Intent(app, MagazinePageSelectorActivity.class));
        View failed = selector.findViewById(R.id.magazinePageSelectorLoadFailedLayout);
        AppTest.waitUntil("the failed load", () -> failed.getVisibility() == View.VISIBLE);

        InfoSaver.getInstance(app).saveToken(token);
        failed.performClick();
        AppTest.waitUntil("the camera offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.activityExitConfirmBtn).performClick();
        assertTrue(selector.isFinishing());
        Intent next = shadowOf(selector).getNextStartedActivity();
        if (next == null) next = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                next.getStringArrayListExtra("magg denied permissions tag"));
    }
}
