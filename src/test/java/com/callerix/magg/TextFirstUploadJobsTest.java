/*
 * Exercises the upload that starts from shared videos, against a fixture backend and an ffmpeg
 * that really encodes. setUp logs in and registers four copies of one sample clip with the media
 * store. share() sends clips to the text screen, and enterText() moves on to the layout screen and
 * waits for its layout requests. upload() presses the upload button, starts the requested service
 * by hand and returns the newest stored page. Each test chains these helpers in that order, then
 * checks request queries, the stored page and the encoded files.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.UploadEnterTextActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.video.OverlayBuilder;
import com.callerix.magg.video.PageOverlayBuilder;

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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The text-first upload: videos shared to the app, a text, a layout from api/layout, then the
 * OverlayBuilder service renders, uploads and posts the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TextFirstUploadJobsTest {
    /**
     * Holds the copied and generated clips; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Media store Uris of clip1 to clip4 in order; the tests share either a prefix of them or all
     * of them.
     */
    private List<Uri> shared;

    @Before
    public void setUp() throws Exception {
        // The returned Application builds the share intents and records the services the app
        // starts.
        app = JobTestSupport.fresh("backend/text_first_upload.json");
        JobTestSupport.login("mina@mail.example", "password1");
        File[] clips = new File[4];
        for (int i = 0; i < clips.length; i++) {
            clips[i] = tmp.newFile("clip" + (i + 1) + ".mp4");
            // newFile has already created an empty file, so the copy must replace it; without
            // REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException.
            Files.copy(Paths.get("stubs/server/media/page.mp4"), clips[i].toPath(), StandardCopyOption.REPLACE_EXISTING);
            JobTestSupport.addMediaMetadata(clips[i]);
        }
        shared = JobTestSupport.mediaStore(clips);
        // The Movies folder is created up front, because the first test expects the kept copy
        // under Movies/MaGg.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).mkdirs();
    }

    /** Shares the clips as a gallery does: with their own type, not the filter's "video/*". */
    private Activity share(String action, ArrayList<Uri> videos) {
        Intent intent = new Intent(action).setClass(app, UploadEnterTextActivity.class).setType("video/mp4");
        // The extra's shape follows the count, not the action. One Uri goes in as a single stream,
        // as ACTION_SEND carries it, and more go in as a list.
        if (videos.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, videos.get(0));
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videos);
        return JobTestSupport.start(intent);
    }

    /** Types the text and goes on to the layout screen, once its first list of layouts is in. */
    private Activity enterText(Activity enter, String text) {
        ((EditText) enter.findViewById(R.id.uploadEnterTextContentEditText)).setText(text);
        enter.findViewById(R.id.uploadEnterTextNextBtn).performClick();
        Activity select = JobTestSupport.startNext(enter);
        // The request count is compared exactly. Request 0 is the one whose query the tests check.
        JobTestSupport.waitUntil("the layouts", () -> Backend.requests("GET", "/api/layout").size() == 5);
        JobTestSupport.settle(300);
        return select;
    }

    /** Uploads, runs the OverlayBuilder the app starts and waits for its page. */
    private JSONObject upload(Activity select) throws Exception {
        select.findViewById(R.id.uploadSelectLayoutUploadBtn).performClick();
        // Uploading hands the user back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        // Robolectric records startService calls without running them, so the OverlayBuilder is
        // built from the recorded intent and given a start command by hand, with flags 0 and start
        // id 1.
        Robolectric.buildService(OverlayBuilder.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The timeout is ninety seconds because the service encodes and uploads actual video
        // before it posts.
        JobTestSupport.waitUntil("the page to be posted", 90000, () -> !Backend.requests("POST", "/api/feed").isEmpty());
        JobTestSupport.settle(300);
        JSONArray pages = Backend.store().getJSONArray("pages");
        // The newest page is the last entry in the store's pages array.
        return pages.getJSONObject(pages.length() - 1);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; gives null
     * when none matches. The layout preview's text is found this way.
     */
    private static TextView textView(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }


    @Test
    public void twoSharedVideosBecomeAPageWithTheChosenLayoutAndEditedText() throws Exception {
        Activity select = enterText(share(Intent.ACTION_SEND_MULTIPLE, new ArrayList<>(shared.subList(0, 2))), "Two rivers at dusk");
        // The query follows the videos and the text. Two videos with an 18-character text ask for
        // type=dos and text_range=1; one video with 300 characters gives uno and 4; three videos
        // with no text give tres and 0.
        assertEquals("type=dos&text_range=1", Backend.requests("GET", "/api/layout").get(0).getString("query"));
        RecyclerView layouts = select.findViewById(R.id.uploadSelectLayoutRecycler);
        // Three layouts come back; choosing position 1 is what later stores layout_id 12.
        assertEquals(3, layouts.getAdapter().getItemCount());
        layouts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.uploadSelectLayoutCard).performClick();
        JobTestSupport.settle(300);

        // Tapping the preview's text opens the edit field, and the upload button becomes a save
        // button until the edit is saved. upload() later clicks the same button to upload.
        textView(select.findViewById(R.id.uploadSelectLayoutFragmentSpace), "Two rivers at dusk").performClick();
        ((EditText) select.findViewById(R.id.uploadSelectLayoutEditText)).setText("Two rivers at dusk, then rain");
        TextView save = select.findViewById(R.id.uploadSelectLayoutUploadBtn);
        assertEquals(select.getString(R.string.save), save.getText().toString());
        save.performClick();
        assertNotNull(textView(select.findViewById(R.id.uploadSelectLayoutFragmentSpace), "Two rivers at dusk, then rain"));

        JSONObject page = upload(select);
        assertEquals(1, page.getInt("user_id"));
        assertEquals(12, page.getInt("layout_id"));
        assertEquals("Two rivers at dusk, then rain", page.getString("content"));
        assertEquals(2, page.getInt("count"));
        assertEquals("[{\"width\":720,\"height\":960},{\"width\":720,\"height\":960}]", page.getJSONArray("sizes").toString());
        assertEquals(2, page.getJSONArray("videos").length());
        // probe prints the stream's width and height lines, so the overlay file itself must come
        // out at 720 by 960, matching the sizes that were posted.
        String overlay = JobTestSupport.probe(page.getString("overlay_video"));
        assertTrue(overlay, overlay.contains("width=720\nheight=960"));
        assertTrue(overlay, JobTestSupport.probe(page.getJSONArray("videos").getString(1)).contains("width=720\nheight=960"));

        // Originals are kept unless the user turned that off: the page with the username goes to Movies/MaGg.
        ServiceController<PageOverlayBuilder> copy = Robolectric.buildService(PageOverlayBuilder.class, shadowOf(app).getNextStartedService());
        copy.create().startCommand(0, 1);
        // The copy counts as finished when the service stops itself.
        JobTestSupport.waitUntil("the kept copy", 60000, () -> shadowOf(copy.get()).isStoppedBySelf());
        File[] kept = new File(Environment.getExternalStorageDirectory(), "Movies/MaGg").listFiles();
        // Exactly one file is kept: the finished page.
        assertEquals(1, kept.length);
        assertTrue(JobTestSupport.probe(kept[0].getPath()).contains("width=720\nheight=960"));
    }

    @Test
    public void oneLongSharedVideoIsCutTo30SecondsWith300CharactersAndNoCopyWhenOriginalsAreOff() throws Exception {
        File longClip = new File(tmp.getRoot(), "long.mp4");
        // Generates a 31-second, 96 by 128 test pattern at 5 frames per second with a keyframe
        // every 5 frames, so one per second. It is longer than the 30-second limit checked below.
        JobTestSupport.ffmpeg("-v", "error", "-f", "lavfi", "-i", "testsrc=size=96x128:rate=5:duration=31",
                "-c:v", "libx264", "-g", "5", "-pix_fmt", "yuv420p", longClip.getPath());
        JobTestSupport.addMediaMetadata(longClip);
        // Keeping originals is turned off before sharing, so no copy service should follow the
        // upload.
        InfoSaver.getInstance(app).saveSaveOriginal(false);
        Activity enter = share(Intent.ACTION_SEND, new ArrayList<>(JobTestSupport.mediaStore(longClip)));
        EditText text = enter.findViewById(R.id.uploadEnterTextContentEditText);
        text.setText("a".repeat(301));
        // 301 characters are typed, but the field holds only 300 and a toast says so.
        assertEquals(300, text.getText().length());
        assertEquals(enter.getString(R.string.text_length_over_300), JobTestSupport.lastToast());

        Activity select = enterText(enter, text.getText().toString());
        assertEquals("type=uno&text_range=4", Backend.requests("GET", "/api/layout").get(0).getString("query"));
        JSONObject page = upload(select);
        assertEquals(14, page.getInt("layout_id"));
        assertEquals(1, page.getInt("count"));
        assertEquals("a".repeat(300), page.getString("content"));
        String uploaded = JobTestSupport.probe(page.getJSONArray("videos").getString(0));
        // Reads from the first duration= to the end of the probe output, so duration must be the
        // last field printed. The 31-second clip must come out above 25 and at most 30 seconds.
        double seconds = Double.parseDouble(uploaded.substring(uploaded.indexOf("duration=") + 9).trim());
        assertTrue(uploaded, seconds > 25 && seconds <= 30);
        // upload() already consumed OverlayBuilder's start, so null means no copy service was
        // started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void moreThanThreeSharedVideosAreCutToThree() throws Exception {
        Activity enter = share(Intent.ACTION_SEND_MULTIPLE, new ArrayList<>(shared));
        // With four videos shared, a toast appears and only three rows remain.
        assertEquals(enter.getString(R.string.up_to_three_videos_only), JobTestSupport.lastToast());
        assertEquals(3, ((RecyclerView) enter.findViewById(R.id.uploadEnterTextVideoRecycler)).getAdapter().getItemCount());

        Activity select = enterText(enter, "");
        // Empty text asks for text_range=0. No layouts come back for it, so both the list and the
        // preview stay empty.
        assertEquals("type=tres&text_range=0", Backend.requests("GET", "/api/layout").get(0).getString("query"));
        assertEquals(0, ((RecyclerView) select.findViewById(R.id.uploadSelectLayoutRecycler)).getAdapter().getItemCount());
        assertEquals(0, ((ViewGroup) select.findViewById(R.id.uploadSelectLayoutFragmentSpace)).getChildCount());
    }
}
