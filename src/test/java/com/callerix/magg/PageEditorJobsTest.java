/*
 * Drives PageEditorActivity under Robolectric through whole user jobs, from opening the editor
 * with clip or photo paths to the page that the builder services post. Each test makes its media
 * with ffmpeg in a temporary folder, opens the editor through start, which keeps the controller in
 * editorController, and usually waits in awaitLayout for the first layout on the page before
 * touching the screen. Touches are built as MotionEvent sequences, and JobTestSupport's settle and
 * waitUntil are called between steps while posted work completes. Results are read from the
 * requests Backend records, the started service intents, the broadcasts and the finished video
 * probed with ffmpeg. DeviceMediaReader answers MediaMetadataRetriever calls by running ffprobe
 * and ffmpeg on the file.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.PageEditorActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.video.PageBuilder;
import com.callerix.magg.video.PhotoPageBuilder;
import com.callerix.magg.view.CustomizedTextLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The page editor's jobs: a template video page edited and published through
 * PageBuilder, a photo page through PhotoPageBuilder, media shared in from another app, and the
 * tutorials shown once. The editor is opened with CameraActivity's Next intent or a share intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PageEditorJobsTest.DeviceMediaReader.class)
public class PageEditorJobsTest {
    /**
     * Each test gets its own folder for the generated clips, images and downloaded page videos, so
     * names such as green.mp4 can repeat across tests without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Remembers every TextureView already handed a surface, so repeated showVideos passes never
     * call onSurfaceTextureAvailable twice on the same view.
     */
    private final Set<View> shownVideos = new HashSet<>();
    /**
     * Replaced by every call to start. Tests that open a second editor call
     * pause().stop().destroy() on it before starting the next one.
     */
    private ActivityController<PageEditorActivity> editorController;

    @Before
    public void setUp() {
        // The device draws a frame each 16 ms (the editor asks for a new layout on every pass).
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, frames come only as the main looper's clock moves
        // forward, 16 ms apart, so settle and idleFor decide how many layout passes run.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // The app and Backend are reset from the editor data set and the user is signed in before
        // any editor starts, so the editor's first layout and music requests carry a valid session
        // token.
        app = JobTestSupport.fresh("backend/editor.json");
        JobTestSupport.login("mina@mail.example", "password1");
        // The public Movies directory is created up front so that any file the editor or the
        // builder writes there has a parent directory.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).mkdirs();
    }

    @Test
    public void videoPageIsEditedWithLayoutTextsAndMusic() throws Exception {
        // A single green 1.5 s clip, opened as a video page. openEditor returns only after the
        // recommended layout is on the page.
        PageEditorActivity editor = openEditor(true, clip("green.mp4", "lime"));

        // The clip's frame is green and wide: the recommended layouts are asked with its tag and label.
        String recommendQuery = Backend.requests("GET", "/api/layout").get(0).getString("query");
        // The first layout request is the recommendation. The test expects the single clip to give
        // type=uno, the green frame to give tag 26, and the clip's label to be sent as
        // keyword=nature.
        assertTrue(recommendQuery, recommendQuery.contains("type=uno") && recommendQuery.contains("tags=26")
                && recommendQuery.contains("keyword=nature"));
        assertEquals("Forest", editor.getSelectedLayout().title);
        assertTrue(JobTestSupport.visibleTexts(editor.getWindow().getDecorView()).contains("Green hour"));

        // Layout tab: a tag narrows the list, a tap on a layout puts it on the page.
        editor.findViewById(R.id.pageEditorLayoutTabBtn).performClick();
        // viewWithText returns the first TextView in the tag row whose text is exactly Travel; a
        // null here would fail at the click.
        View travel = viewWithText(editor.findViewById(R.id.pageEditorLayoutTags), "Travel");
        travel.performClick();
        // lastQuery returns an empty string until a layout request has been recorded, so the
        // condition stays false until the tagged request arrives.
        JobTestSupport.waitUntil("tagged layouts", () -> lastQuery("/api/layout").contains("tags=1"));
        RecyclerView grid = editor.findViewById(R.id.pageEditorLayoutRecycler);
        // The tagged list must shrink to one item before position 0 is tapped; otherwise the tap
        // could land on a card from the untagged list.
        JobTestSupport.waitUntil("one layout", () -> grid.getAdapter().getItemCount() == 1);
        JobTestSupport.settle(300);
        // The 300 ms settle beforehand lets the RecyclerView lay out, because
        // findViewHolderForAdapterPosition returns null for a position that has not been bound
        // yet.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pageEditorLayoutCard).performClick();
        JobTestSupport.settle(500);
        assertEquals("River", editor.getSelectedLayout().title);
        assertTrue(JobTestSupport.visibleTexts(editor.getWindow().getDecorView()).contains("A quiet walk by the river"));

        // A new text: typed, refonted, recoloured, resized, given a background, then moved.
        editor.findViewById(R.id.pageEditorAddTextBtn).performClick();
        JobTestSupport.settle(300);
        TextView edit = editor.findViewById(R.id.pageEditorEditText);
        edit.setText("Sunday swim");
        // Finds the text typed into the edit field on the page and takes its parent, the
        // CustomizedTextLayout that the font, colour, size and background buttons act on.
        CustomizedTextLayout added = textLayout(editor, "Sunday swim");
        String font = added.textView.getCurrentFont();
        editor.findViewById(R.id.pageEditorChangeFontBtn).performClick();
        // Only a change is checked: the font after one press of the font button must differ from
        // the font before it, whichever font comes next.
        assertFalse(font.equals(added.textView.getCurrentFont()));
        RecyclerView colours = editor.findViewById(R.id.pageEditorColorRecycler);
        colours.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.pageEditorColorBtn).performClick();
        // The fifth swatch (index 4) must set the text colour to the parsed value of the adapter's
        // fifth colour code.
        assertEquals(android.graphics.Color.parseColor(com.callerix.magg.adapter.PageEditorColorAdapter.colorCodes[4]),
                added.textView.getCurrentColor());
        ((SeekBar) editor.findViewById(R.id.pageEditorTextSizeSeekBar)).setProgress(30 - PageEditorActivity.MIN_TEXT_SIZE);
        // Size 30 is scaled by scaledDensity. The xhdpi qualifier gives density 2, so with the
        // default font scale this is 60 px, checked within 1 px.
        assertEquals(30 * editor.getResources().getDisplayMetrics().scaledDensity, added.textView.getTextSize(), 1f);
        editor.findViewById(R.id.pageEditorChangeBgBtn).performClick();
        assertTrue(added.textView.hasBackground);
        // Tapping outside the edit field ends editing: the editing layout is hidden while the text
        // stays on the page.
        editor.findViewById(R.id.pageEditorEditTextBackground).performClick();
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.pageEditorTextEditingLayout).getVisibility());
        int left = ((ViewGroup.MarginLayoutParams) added.getLayoutParams()).leftMargin;
        // The finger moves 30 px right and 20 px up, and the test expects the left margin to grow
        // by exactly the 30 px horizontal move.
        drag(added, 200, 300, 230, 280);
        assertEquals(left + 30, ((ViewGroup.MarginLayoutParams) added.getLayoutParams()).leftMargin);
        // its lower right handle widens it
        int width = added.getCurrentWidth();
        // The handle is taken by position: the layout's second child, then that group's third
        // child.
        View handle = ((ViewGroup) added.getChildAt(1)).getChildAt(2);
        drag(handle, 300, 300, 380, 300);
        // An 80 px horizontal drag of the handle is expected to widen the layout by 40 px.
        assertEquals(width + 40, added.getCurrentWidth());

        // Today's date as a text; a text dragged onto the trash can is deleted.
        editor.findViewById(R.id.pageEditorAddDateBtn).performClick();
        editor.findViewById(R.id.pageEditorEditTextBackground).performClick();
        // The date text is found by comparing it with StringConverter.getTodayDate(), so the
        // editor must write the date in that same format.
        CustomizedTextLayout date = textLayout(editor, com.callerix.magg.function.StringConverter.getTodayDate());
        JobTestSupport.settle(200);
        // The finger is released on the editor's deleting point. Deletion is checked by the layout
        // having no parent afterwards.
        drag(date, 300, 300, editor.getDeletingPointX(), editor.getDeletingPointY());
        assertTrue(date.getParent() == null);

        // Music tab: a tap plays the track, and the music slider sets its volume.
        pickMusicAtHalfVolume(editor, 1);
        assertEquals("Morning road", editor.getSelectedMusic().title);
        // Half of the music slider is expected to set musicVolume to 5000, within 300, which
        // allows for where the touch lands on the track.
        assertEquals(5000, editor.musicVolume, 300);

        // Back closes the sound controls, then asks before leaving; leaving closes the editor.
        editor.onBackPressed();
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.pageEditorMusicControllerLayout).getVisibility());
        editor.onBackPressed();
        android.app.Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof com.callerix.magg.fragment.ActivityExitCheckingDialog);
        // Cancel keeps the editor open, so a second back press must show the exit dialog again
        // before confirm can finish the editor.
        exit.findViewById(R.id.activityExitCancelBtn).performClick();
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.activityExitConfirmBtn).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void videoPageIsPublishedThroughPageBuilder() throws Exception {
        // Two clips of different lengths, so their order in the builder's paths shows whether the
        // reorder took effect: the longer clip comes first at the start.
        String longer = clip("longer.mp4", "lime", 1.5);
        String shorter = clip("shorter.mp4", "navy", 1.0);
        PageEditorActivity editor = openEditor(true, longer, shorter);
        // Two clips give a two-slot recommendation, and the test expects Pair to be chosen.
        assertEquals("Pair", editor.getSelectedLayout().title);

        // The first clip's button is dragged past the second: the page is made again in the new order.
        RecyclerView clips = editor.findViewById(R.id.pageEditorVideoRecycler);
        View card = clips.findViewHolderForAdapterPosition(0).itemView;
        // The finger starts at the centre of the first card and moves 2.5 card widths to the
        // right, far enough to pass the second card.
        dragInList(clips, card.getWidth() / 2f, card.getHeight() / 2f, card.getWidth() * 2.5f);
        // The page is made again after the reorder, so the new TextureViews need surfaces before
        // their players start.
        showVideos(editor);

        // Music at half volume; the longer clip (now second) muted.
        pickMusicAtHalfVolume(editor, 0);
        // The second clip's sound button is tapped after the reorder, which mutes the longer clip.
        editor.findViewById(R.id.pageEditorVideoSoundBtn2).performClick();

        editor.findViewById(R.id.pageEditorUploadBtn).performClick();
        // The upload builds the service intent on its own; waitUntil polls until the service has
        // started, then the intent is taken off the queue.
        JobTestSupport.waitUntil("the builder started", () -> shadowOf(app).peekNextStartedService() != null);
        Intent build = shadowOf(app).getNextStartedService();
        Intent main = shadowOf(editor).getNextStartedActivity();
        assertEquals(com.callerix.magg.activity.MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("magg is uploading page tag", false));
        // After the reorder the shorter clip must come first in the builder's paths.
        assertEquals(Arrays.asList(shorter, longer), build.getStringArrayListExtra(PageBuilder.VIDEO_PATHS_TAG));
        // The volumes are expected exactly as [1, 0, 1], with the muted clip's 0 in the middle.
        assertEquals(Arrays.asList(1f, 0f, 1f), build.getSerializableExtra(PageBuilder.VIDEO_VOLUMES_TAG));
        assertEquals(0.5f, build.getFloatExtra(PageBuilder.MUSIC_VOLUME_TAG, 0), 0.05f);
        // The editor is destroyed before the service runs, so everything the builder needs has to
        // travel in the intent.
        editorController.pause().stop().destroy(); // the user leaves the app while the page is made

        // buildService only creates the service, so onStartCommand is called by hand with start id
        // 1, as the system would after startService.
        PageBuilder builder = Robolectric.buildService(PageBuilder.class, build).create().get();
        builder.onStartCommand(build, 0, 1);
        // The service calling stopSelf marks the end of the build, whether it succeeded or failed;
        // the broadcasts tell which.
        JobTestSupport.waitUntil("the page is posted", () -> shadowOf(builder).isStoppedBySelf());
        JobTestSupport.settle(500);

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast carries the done type, and the one before it reports progress 100.
        Intent done = broadcasts.get(broadcasts.size() - 1);
        assertEquals("magg page upload done tag", done.getStringExtra("magg page process type tag"));
        assertEquals(100, broadcasts.get(broadcasts.size() - 2).getIntExtra("magg page upload process tag", 0));
        // The first POST to the feed is the page's create request. Its layout_id 3 and music_id 1
        // are the ids the test expects for Pair and the first track.
        JSONObject sent = new JSONObject(Backend.requests("POST", "/api/feed").get(0).getString("body"));
        assertEquals(3, sent.getInt("layout_id"));
        assertEquals(1, sent.getInt("music_id"));

        // The page is the user's, with the composed video: the 720x960 page with the unmuted clip's sound.
        JSONObject page = new JSONObject(get("https://server.example/api/feed/mine?limit=15")).getJSONArray("data").getJSONObject(0);
        assertEquals(sent.getString("code"), page.getString("code"));
        // Waits until three PUT uploads have been recorded before fetching the page video.
        JobTestSupport.waitUntil("both frames", () -> Backend.requests("PUT", null).size() == 3);
        File video = new File(tmp.getRoot(), "page.mp4");
        Files.write(video.toPath(), getBytes(page.getString("video")));
        // volumedetect prints the stream size and a max_volume line to the probe output, so one
        // ffmpeg run checks both the 720x960 size and whether there is sound.
        String probe = JobTestSupport.ffmpeg("-i", video.getPath(), "-af", "volumedetect", "-f", "null", "-");
        assertTrue(probe, probe.contains("720x960"));
        // A max volume above -40 dB shows that the unmuted clip's tone reached the page. The
        // volumedetect output is parsed by maxVolume.
        assertTrue(probe, maxVolume(probe) > -40);
        assertEquals(2, Backend.store().getJSONArray("pages").getJSONObject(0).getJSONArray("images").length());
        // and is told by a notification
        android.app.Notification notice = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.upload_complete), notice.extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void layoutAndMusicPassedByTheCameraAreUsed() throws Exception {
        // the layout of a page, as the app read it from the server
        JSONArray layouts = new JSONObject(get("https://app-server.example/api/layout?type=uno&page=0")).getJSONArray("data");
        // River is taken from whichever of the first two layouts has that title. The code assumes
        // it is one of those two.
        JSONObject river = layouts.getJSONObject(0).getString("title").equals("River") ? layouts.getJSONObject(0) : layouts.getJSONObject(1);
        Intent intent = openIntent(true, clip("green.mp4", "lime"))
                .putExtra(PageEditorActivity.PASSED_LAYOUT_TAG, com.callerix.magg.network.JsonParser.getLayout(river))
                .putExtra(PageEditorActivity.PASSED_MUSIC_ID_TAG, 2);
        // Uses start, not openEditor, because awaitLayout would wait for the recommendation that a
        // passed layout skips.
        PageEditorActivity editor = start(intent);
        // A passed layout hides the recommending layout.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.pageEditorRecommendingLayout).getVisibility());
        JobTestSupport.waitUntil("the passed layout", () -> editor.getSelectedLayout() != null);
        assertEquals("River", editor.getSelectedLayout().title);
        // Music id 2 is expected to resolve to the track titled Morning road, and the music bar is
        // enabled once that track is ready.
        JobTestSupport.waitUntil("the passed music", () -> editor.getSelectedMusic() != null);
        assertEquals("Morning road", editor.getSelectedMusic().title);
        assertTrue(((SeekBar) editor.findViewById(R.id.pageEditorMusicSeekbar)).isEnabled());
    }

    @Test
    public void photoPageIsPublishedThroughPhotoPageBuilder() throws Exception {
        // Two still images opened as a photo page. The request check below shows that a photo page
        // still asks for type=uno layouts.
        PageEditorActivity editor = openEditor(false, image("sun.png", "orange"), image("sea.png", "blue"));
        assertTrue(Backend.requests("GET", "/api/layout").get(0).getString("query").contains("type=uno"));
        assertEquals(2, ((RecyclerView) editor.findViewById(R.id.pageEditorVideoRecycler)).getAdapter().getItemCount());
        editor.findViewById(R.id.pageEditorAddTextBtn).performClick();
        ((TextView) editor.findViewById(R.id.pageEditorEditText)).setText("Beach day");
        editor.findViewById(R.id.pageEditorEditTextBackground).performClick();

        // Picks the first track at half volume; the posted music_id 1 below confirms the choice.
        pickMusicAtHalfVolume(editor, 0);

        // Upload: the music is fetched, each photo is drawn into a page frame, then the builder starts.
        editor.findViewById(R.id.pageEditorUploadBtn).performClick();
        JobTestSupport.waitUntil("the builder started", () -> shadowOf(app).peekNextStartedService() != null);
        Intent build = shadowOf(app).getNextStartedService();
        // A photo page starts PhotoPageBuilder, not PageBuilder, with one path per photo.
        assertEquals(PhotoPageBuilder.class.getName(), build.getComponent().getClassName());
        assertEquals(2, build.getStringArrayListExtra(PhotoPageBuilder.PHOTO_PATHS_TAG).size());
        assertEquals(0.5f, build.getFloatExtra(PhotoPageBuilder.MUSIC_VOLUME_TAG, 0), 0.05f);
        assertTrue(shadowOf(editor).getNextStartedActivity().getBooleanExtra("magg is uploading page tag", false));

        // The service is created and started by hand, as in the video test; it stops itself once
        // the page is posted.
        PhotoPageBuilder builder = Robolectric.buildService(PhotoPageBuilder.class, build).create().get();
        builder.onStartCommand(build, 0, 1);
        JobTestSupport.waitUntil("the page is posted", () -> shadowOf(builder).isStoppedBySelf());
        JobTestSupport.settle(300);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("magg page upload done tag", broadcasts.get(broadcasts.size() - 1).getStringExtra("magg page process type tag"));
        JSONObject sent = new JSONObject(Backend.requests("POST", "/api/feed").get(0).getString("body"));
        // The posted content must end with the page's text set off by a space on each side.
        assertTrue(sent.getString("content"), sent.getString("content").endsWith(" Beach day "));
        assertEquals(1, sent.getInt("music_id"));
        JSONObject page = new JSONObject(get("https://server.example/api/feed/mine?limit=15")).getJSONArray("data").getJSONObject(0);
        assertEquals(sent.getString("code"), page.getString("code"));
        File video = new File(tmp.getRoot(), "page.mp4");
        Files.write(video.toPath(), getBytes(page.getString("video")));
        String probe = JobTestSupport.ffmpeg("-i", video.getPath(), "-f", "null", "-");
        // The photo page must still come out as a 720x960 video, and the Audio: stream shows that
        // the music was mixed in.
        assertTrue(probe, probe.contains("720x960") && probe.contains("Audio:"));
        // The frame files drawn from the photos are gone once the builder finishes.
        for (String frame : build.getStringArrayListExtra(PhotoPageBuilder.PHOTO_PATHS_TAG)) assertFalse(new File(frame).exists());
    }

    @Test
    public void mediaSharedFromAnotherAppOpenTheEditor() throws Exception {
        String shared = clip("shared.mp4", "lime");
        // shared as a gallery does, with the file's own type
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, PageEditorActivity.class)
                .setType("video/mp4").putExtra(Intent.EXTRA_STREAM, JobTestSupport.mediaStore(new File(shared)).get(0));
        PageEditorActivity editor = awaitLayout(start(send));
        assertTrue(editor.isVideo());
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.pageEditorVideoRecycler)).getAdapter().getItemCount());
        // Shared media must not be marked for deletion, so backing out of the editor leaves the
        // source file in place.
        assertFalse(editor.getHaveToDelete());
        editor.onBackPressed();
        assertTrue("a shared file is not the app's to delete", new File(shared).exists());

        // Six photos: the first five are taken, and the user is told why.
        File[] images = new File[6];
        // Colours alternate, orange for even indexes and teal for odd ones, so neighbouring photos
        // differ.
        for (int i = 0; i < 6; i++) images[i] = new File(image("p" + i + ".png", i % 2 == 0 ? "orange" : "teal"));
        ArrayList<Uri> photos = new ArrayList<>(JobTestSupport.mediaStore(images));
        Intent sendPhotos = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, PageEditorActivity.class)
                .setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
        PageEditorActivity photoEditor = start(sendPhotos);
        // The limit toast is shown during start, before the layout is awaited, so it is checked
        // first.
        assertEquals(app.getString(R.string.library_select_up_to_5), JobTestSupport.lastToast());
        awaitLayout(photoEditor);
        assertFalse(photoEditor.isVideo());
        // Only the first five of the six shared photos reach the editor's list.
        assertEquals(5, ((RecyclerView) photoEditor.findViewById(R.id.pageEditorVideoRecycler)).getAdapter().getItemCount());
    }

    @Test
    public void tutorialsShowOncePerKindOfPage() throws Exception {
        String clip = clip("green.mp4", "lime");
        // The first video editor shows the video tutorial dialog. ShadowDialog.getLatestDialog
        // returns the most recent dialog.
        PageEditorActivity first = openEditor(true, clip);
        android.app.Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial instanceof com.callerix.magg.fragment.PageEditorTutorialDialog);
        TextView next = tutorial.findViewById(R.id.pageEditorTutorialNextBtn);
        assertEquals(app.getString(R.string.page_editor_video_tutorial_description_1),
                ((TextView) tutorial.findViewById(R.id.pageEditorTutorialDescription)).getText().toString());
        // Three Next taps reach the last step, where the button reads Done. A fourth tap closes
        // the dialog.
        for (int i = 0; i < 3; i++) next.performClick();
        assertEquals(app.getString(R.string.done), next.getText().toString());
        next.performClick();
        assertFalse(tutorial.isShowing());
        // The AI layout bubble: shown on the first editor for 5 s.
        View bubble = first.findViewById(R.id.pageEditorAIRecommendBubble);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // Two seconds of looper time pass, after which the test expects the bubble to be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, bubble.getVisibility());
        first.finish();

        PageEditorActivity second = start(openIntent(true, clip));
        // The latest dialog is still the first tutorial, which shows that the second video editor
        // opened no new one.
        assertTrue(ShadowDialog.getLatestDialog() == tutorial);
        assertFalse(second.findViewById(R.id.pageEditorAIRecommendBubble).getVisibility() == View.VISIBLE);
        second.finish();

        // The photo page has its own tutorial, with its own last step.
        start(openIntent(false, image("sun.png", "orange")));
        android.app.Dialog photoTutorial = ShadowDialog.getLatestDialog();
        assertTrue(photoTutorial != tutorial && photoTutorial.isShowing());
        TextView photoNext = photoTutorial.findViewById(R.id.pageEditorTutorialNextBtn);
        // Three taps reach the fourth photo description, which is the photo tutorial's own last
        // step.
        for (int i = 0; i < 3; i++) photoNext.performClick();
        assertEquals(app.getString(R.string.page_editor_image_tutorial_description_4),
                ((TextView) photoTutorial.findViewById(R.id.pageEditorTutorialDescription)).getText().toString());
    }

    @Test
    public void failuresOfTheEditorAndTheBuilder() throws Exception {
        // A clip the phone cannot read: the editor says so and closes.
        File broken = tmp.newFile("broken.mp4");
        // The file holds plain text, so DeviceMediaReader's ffprobe call fails and every metadata
        // key reads as null.
        Files.write(broken.toPath(), "not a video".getBytes(StandardCharsets.UTF_8));
        assertTrue(start(openIntent(true, broken.getPath())).isFinishing());
        assertEquals(app.getString(R.string.error_toast_message), JobTestSupport.lastToast());
        // Each failed editor is destroyed before the next start, because start replaces
        // editorController.
        editorController.pause().stop().destroy();
        // No paths at all: the same.
        org.robolectric.shadows.ShadowToast.reset();
        assertTrue(start(new Intent(app, PageEditorActivity.class)).isFinishing());
        assertEquals(app.getString(R.string.error_toast_message), JobTestSupport.lastToast());
        editorController.pause().stop().destroy();

        // The label model cannot be read: the layouts are recommended without a label.
        java.nio.file.Path model = new File(app.getFilesDir(), "opim_class.pt").toPath();
        Files.createSymbolicLink(model, new File(tmp.getRoot(), "missing/opim_class.pt").toPath());
        openEditor(true, clip("unlabelled.mp4", "lime"), clip("unlabelled2.mp4", "navy"));
        String recommendQuery = Backend.requests("GET", "/api/layout").get(0).getString("query");
        // Two clips give type=dos. With the model unreadable, no keyword is sent, and the layouts
        // are still recommended.
        assertTrue(recommendQuery, recommendQuery.startsWith("type=dos") && !recommendQuery.contains("keyword="));
        editorController.pause().stop().destroy();
        // The broken link is removed so the later editors in this test can read the model again.
        Files.delete(model);

        // The layout and music lists fail while the session is refused; tapping the retry loads them.
        String token = InfoSaver.getInstance(app).getToken();
        // The good token is kept in a local and an expired one is saved, so the layout and music
        // lists fail while the editor starts.
        InfoSaver.getInstance(app).saveToken("expired");
        String clip = clip("green.mp4", "lime");
        PageEditorActivity editor = start(openIntent(true, clip));
        // The failure layout may not exist before inflation, so the condition checks for null
        // before reading its visibility.
        JobTestSupport.waitUntil("layout tags failed", () -> editor.findViewById(R.id.pageEditorLayoutLoadFailedLayout) != null
                && editor.findViewById(R.id.pageEditorLayoutLoadFailedLayout).getVisibility() == View.VISIBLE);
        View layoutRetry = editor.findViewById(R.id.pageEditorLayoutLoadFailedLayout);
        JobTestSupport.waitUntil("music failed", () -> editor.findViewById(R.id.pageEditorMusicLoadFailedLayout).getVisibility() == View.VISIBLE);
        // The real token is restored before the retry, so tapping the failure layout loads the
        // lists.
        InfoSaver.getInstance(app).saveToken(token);
        layoutRetry.performClick();
        awaitLayout(editor);
        assertNotNull(editor.getSelectedLayout());

        // Recorded clips (the app's own) are deleted when the editor is left, and only then.
        String recorded = clip("recorded.mp4", "lime");
        // A later putExtra of HAVE_TO_DELETE_TAG overrides the false that openIntent sets, marking
        // the clip as the app's own recording.
        PageEditorActivity recordedEditor = start(openIntent(true, recorded).putExtra(PageEditorActivity.HAVE_TO_DELETE_TAG, true));
        recordedEditor.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.activityExitCancelBtn).performClick();
        assertTrue(new File(recorded).exists());
        recordedEditor.onBackPressed();
        // The recorded file survives a cancel and is deleted only after the exit is confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.activityExitConfirmBtn).performClick();
        assertFalse(new File(recorded).exists());
        editorController.pause().stop().destroy();

        // The builder cannot get an upload URL: it reports the failure, posts nothing and stops.
        editor.findViewById(R.id.pageEditorUploadBtn).performClick();
        JobTestSupport.waitUntil("the builder started", () -> shadowOf(app).peekNextStartedService() != null);
        Intent build = shadowOf(app).getNextStartedService();
        // The token is made invalid only after the intent is taken, so the editor's own steps ran
        // with a good session and only the builder's requests fail.
        InfoSaver.getInstance(app).saveToken("expired");
        PageBuilder builder = Robolectric.buildService(PageBuilder.class, build).create().get();
        builder.onStartCommand(build, 0, 1);
        JobTestSupport.waitUntil("the builder stopped", () -> shadowOf(builder).isStoppedBySelf());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast reports failure, no feed POST was made, the stored pages stay empty
        // and the source clip is not deleted.
        assertEquals("magg page upload fail tag", broadcasts.get(broadcasts.size() - 1).getStringExtra("magg page process type tag"));
        assertTrue(Backend.requests("POST", "/api/feed").isEmpty());
        assertEquals(0, Backend.store().getJSONArray("pages").length());
        assertTrue(new File(clip).exists());
    }

    @Test
    public void aMusicTagTappedOnAndOffAtOnceShowsOnlyTheLastChoicesList() throws Exception {
        PageEditorActivity editor = openEditor(true, clip("green.mp4", "lime"));
        editor.findViewById(R.id.pageEditorMusicTabBtn).performClick();
        // Counts the music requests made so far, so the wait below looks only for the ones that
        // the two taps add.
        int asked = Backend.requests("GET", "/api/music").size();
        View calm = viewWithText(editor.findViewById(R.id.pageEditorMusicTags), "Calm");
        // Two quick taps on the same tag: one selects it and one clears it, each asking for a
        // list.
        calm.performClick();
        calm.performClick();
        // Both answers must have arrived, and after settling the list must show the answer to the
        // last tap: two tracks.
        JobTestSupport.waitUntil("both lists", () -> Backend.requests("GET", "/api/music").size() == asked + 2);
        JobTestSupport.settle(500);
        assertEquals(2, ((RecyclerView) editor.findViewById(R.id.pageEditorMusicRecycler)).getAdapter().getItemCount());
    }

    // ---- the editor as CameraActivity's Next opens it

    private Intent openIntent(boolean isVideo, String... paths) {
        // HAVE_TO_DELETE_TAG is false by default, so the test's source files stay in place unless
        // a test overrides it.
        return new Intent(app, PageEditorActivity.class)
                .putStringArrayListExtra(PageEditorActivity.VIDEO_PATHS_TAG, new ArrayList<>(Arrays.asList(paths)))
                .putExtra(PageEditorActivity.IS_VIDEO_TAG, isVideo)
                .putExtra(PageEditorActivity.HAVE_TO_DELETE_TAG, false);
    }

    private PageEditorActivity openEditor(boolean isVideo, String... paths) {
        return awaitLayout(start(openIntent(isVideo, paths)));
    }

    private PageEditorActivity start(Intent intent) {
        // setup() runs the activity through create, start, resume and visible in one call.
        editorController = Robolectric.buildActivity(PageEditorActivity.class, intent).setup();
        return editorController.get();
    }

    /** The device's compositor gives the page's video views their surfaces, which starts their players. */
    private void showVideos(View root) {
        // Only views that are shown get a surface, and the add on shownVideos is false for a view
        // seen before, so each view gets one call.
        if (root instanceof TextureView && root.isShown() && shownVideos.add(root)) {
            TextureView texture = (TextureView) root;
            // Passes the view's own width and height, and a new SurfaceTexture made with
            // singleBufferMode false, to the view's surface listener.
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), texture.getWidth(), texture.getHeight());
        }
        // Recurses depth first into every child, so TextureViews nested inside page cells are
        // reached.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) showVideos(((ViewGroup) root).getChildAt(i));
        }
    }

    private void showVideos(PageEditorActivity editor) {
        // Settles before and after the pass, so views added by the last layout are found and their
        // players can start.
        JobTestSupport.settle(300);
        showVideos(editor.findViewById(R.id.pageEditorPageSpaceLayout));
        JobTestSupport.settle(300);
    }

    /** Runs the editor until its recommended layouts (asked 3 s after start) put a layout on the page. */
    private PageEditorActivity awaitLayout(PageEditorActivity editor) {
        // Waits for the first music request, then settles, before moving the clock.
        JobTestSupport.waitUntil("frame colours and label", () -> !Backend.requests("GET", "/api/music").isEmpty());
        JobTestSupport.settle(500);
        // The 3100 ms of idle time moves the clock just past the 3 s delay, so the layout request
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        JobTestSupport.waitUntil("a layout on the page", () -> editor.getSelectedLayout() != null);
        JobTestSupport.settle(500);
        showVideos(editor);
        return editor;
    }

    private static String lastQuery(String path) {
        List<JSONObject> requests = Backend.requests("GET", path);
        // Returns an empty string when no request exists yet, and the query field of the last
        // request otherwise.
        return requests.isEmpty() ? "" : requests.get(requests.size() - 1).optString("query");
    }

    private static View viewWithText(View root, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches its
        // plain string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null when nothing under root has exactly that text. The search is depth first and
        // returns the first match.
        return null;
    }

    private static CustomizedTextLayout textLayout(PageEditorActivity editor, String text) {
        View view = viewWithText(editor.findViewById(R.id.pageEditorPageSpaceLayout), text);
        assertNotNull("No text " + text + " on the page", view);
        // Assumes the found text view is a direct child of a CustomizedTextLayout; any other
        // parent fails the cast.
        return (CustomizedTextLayout) view.getParent();
    }

    /** A finger put down on the view at (x, y) on the screen, moved to (toX, toY) and lifted. */
    private static void drag(View view, float x, float y, float toX, float toY) {
        // All four events share one down time. The events are stamped 50 ms apart, with one
        // midpoint move, so the view sees a gradual drag.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The midpoint step: for a move from (200, 300) to (230, 280) it lands at (215, 290).
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, toX, toY, 0));
        // Lets any work the release posted run before the caller checks the result.
        JobTestSupport.settle(100);
    }

    /** Music tab: the track at the position is tapped; once it plays, the music slider is moved to half. */
    private static void pickMusicAtHalfVolume(PageEditorActivity editor, int position) {
        editor.findViewById(R.id.pageEditorMusicTabBtn).performClick();
        RecyclerView music = editor.findViewById(R.id.pageEditorMusicRecycler);
        // Exactly two tracks must be listed before a position is tapped.
        JobTestSupport.waitUntil("music list", () -> music.getAdapter().getItemCount() == 2);
        JobTestSupport.settle(300);
        music.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.pageEditorMusicCard).performClick();
        SeekBar musicBar = editor.findViewById(R.id.pageEditorMusicSeekbar);
        // The bar is enabled only once the track is ready, so the slide below waits for it.
        JobTestSupport.waitUntil("music ready", musicBar::isEnabled);
        // Back closes the music tab, and the sound button then opens the controls that hold the
        // music bar.
        editor.onBackPressed();
        editor.findViewById(R.id.pageEditorSoundBtn).performClick();
        JobTestSupport.settle(200);
        slide(musicBar, 0.5f);
    }

    /** A finger put down on the seek bar and lifted at the given fraction of its length. */
    private static void slide(SeekBar bar, float fraction) {
        // The touch lands within the track, after the padding. With width 600 and padding 20 on
        // each side, half gives 20 + 0.5 × 560 = 300.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same spot, so the bar jumps to that point with no drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** A finger put down in the list at (x, y) and moved right by dx in steps, the looper running between. */
    private static void dragInList(RecyclerView list, float x, float y, float dx) {
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dx/10 each, 30 ms apart. For a 100 px card, dx is 250, so the finger moves
        // 25 px per step.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 30, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
            // Settling between moves lets the list's drag handling and item moves run as a real
            // drag would.
            JobTestSupport.settle(40);
        }
        // The finger is lifted at the full dx, then the list is given time to settle and rebuild.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, x + dx, y, 0));
        JobTestSupport.settle(500);
    }

    // ---- media made for the test

    private String clip(String name, String colour) throws Exception {
        // Every clip made without a length lasts 1.5 s.
        return clip(name, colour, 1.5);
    }

    /** A 320x240 clip of one colour with a tone. */
    private String clip(String name, String colour, double seconds) throws Exception {
        File out = new File(tmp.getRoot(), name);
        // The picture is one colour at 15 fps and the sound a 440 Hz sine, both of the given
        // length. They are encoded as H.264 with yuv420p plus AAC, and -shortest ends the file
        // with the shorter stream.
        JobTestSupport.ffmpeg("-f", "lavfi", "-i", "color=c=" + colour + ":s=320x240:r=15:d=" + seconds, "-f", "lavfi", "-i", "sine=f=440:d=" + seconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", out.getPath());
        return out.getPath();
    }

    /** The message of the app's last toast (its own toast view). */

    /** A 400x300 picture of one colour. */
    private String image(String name, String colour) throws Exception {
        File out = new File(tmp.getRoot(), name);
        // A single 400x300 frame of the colour, written in the format that the output extension
        // names.
        JobTestSupport.ffmpeg("-f", "lavfi", "-i", "color=c=" + colour + ":s=400x300", "-frames:v", "1", out.getPath());
        return out.getPath();
    }

    private static double maxVolume(String volumedetect) {
        // Takes the text after max_volume: up to dB. For max_volume: -12.3 dB this returns -12.3.
        String line = volumedetect.substring(volumedetect.indexOf("max_volume:") + "max_volume:".length());
        return Double.parseDouble(line.substring(0, line.indexOf("dB")).trim());
    }

    private static String get(String url) throws Exception {
        // Decodes the whole response as UTF-8 text, for the JSON endpoints.
        return new String(getBytes(url), StandardCharsets.UTF_8);
    }

    /** A GET at the stand-in as the signed-in user. */
    private static byte[] getBytes(String url) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // The token is read at call time, so it is whatever InfoSaver holds now; after
        // saveToken("expired") these requests would carry the expired token.
        connection.setRequestProperty("Authorization", "Bearer " + InfoSaver.getInstance(RuntimeEnvironment.getApplication()).getToken());
        // try-with-resources closes the response stream even when reading it fails.
        try (java.io.InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }



    /**
     * The device's media reader: what a phone's MediaMetadataRetriever reads from a file (duration,
     * size, rotation, sound, frames), read here with ffprobe and ffmpeg.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class DeviceMediaReader extends ShadowMediaMetadataRetriever {
        /**
         * Set by whichever setDataSource was called last. Every later metadata or frame call reads
         * this file again.
         */
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            this.path = path;
        }

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) {
            // Only the Uri's path part is kept, so the Uri must point straight at the file.
            this.path = uri.getPath();
        }

        @Implementation
        @Override
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            try {
                // The int is read from FileDescriptor's fd field through reflection, and the link
                // in /proc/self/fd names the open file. Any failure becomes an
                // IllegalArgumentException.
                java.lang.reflect.Field field = FileDescriptor.class.getDeclaredField("fd");
                field.setAccessible(true);
                this.path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Implementation
        @Override
        protected String extractMetadata(int key) {
            try {
                // ffprobe is run again on each call, asking for the duration and each stream's
                // type, size and rotate tag, as JSON.
                Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                        "format=duration:stream=codec_type,width,height:stream_tags=rotate", "-of", "json", path).start();
                JSONObject probe = new JSONObject(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                // The output is parsed before the exit code is checked. A non-zero exit gives null
                // for every key.
                if (p.waitFor() != 0) return null;
                JSONArray streams = probe.optJSONArray("streams");
                JSONObject video = null;
                boolean audio = false;
                for (int i = 0; streams != null && i < streams.length(); i++) {
                    JSONObject s = streams.getJSONObject(i);
                    // Only the first video stream is kept, while any audio stream at all sets
                    // audio.
                    if (s.getString("codec_type").equals("video") && video == null) video = s;
                    if (s.getString("codec_type").equals("audio")) audio = true;
                }
                switch (key) {
                    case MediaMetadataRetriever.METADATA_KEY_DURATION:
                        // Seconds become rounded milliseconds: 1.5 gives "1500".
                        return String.valueOf(Math.round(probe.getJSONObject("format").getDouble("duration") * 1000));
                    case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                        // A file with sound gives "yes"; one without it gives null.
                        return audio ? "yes" : null;
                    case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                        return video == null ? null : String.valueOf(video.getInt("width"));
                    case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                        return video == null ? null : String.valueOf(video.getInt("height"));
                    case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                        // With no tags object or no rotate tag, the rotation is "0"; with no video
                        // stream at all, it is null.
                        return video == null ? null : video.optJSONObject("tags") == null ? "0" : video.getJSONObject("tags").optString("rotate", "0");
                    default:
                        return null;
                }
            } catch (Exception e) {
                // Any error while probing or parsing is reported as null, like a key the reader
                // cannot answer.
                return null;
            }
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            try {
                File frame = File.createTempFile("frame", ".png");
                // A negative time is clamped to 0, and microseconds become seconds: 750000 gives
                // -ss 0.75. The option argument is not used, so one frame is taken at that point.
                JobTestSupport.ffmpeg("-ss", String.valueOf(Math.max(0, timeUs) / 1e6), "-i", path, "-frames:v", "1", frame.getPath());
                Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
                // The temp file is deleted once decoded. Any failure returns null, like a frame
                // that cannot be read.
                frame.delete();
                return bitmap;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
