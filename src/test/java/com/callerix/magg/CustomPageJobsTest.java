/*
 * Drives the custom-page flow end to end under Robolectric against the test Backend. setUp loads a
 * fresh seed, signs in, copies a clip and a photo one minute older into the shared DCIM/Camera and
 * Pictures folders, and registers both with the media store. Each test reaches
 * CustomPageEditorActivity through openEditor, and pickFromLibrary carries a library choice back
 * to the editor as an activity result. The upload tests start CustomPageBuilder by hand from the
 * intent the editor queued. They then check the Backend's request log, its stored pages and the
 * videos left in the app's folder under Movies.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.CustomLayoutSelectActivity;
import com.callerix.magg.activity.CustomMediaSelectActivity;
import com.callerix.magg.activity.CustomPageEditorActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.video.CustomPageBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The custom free-form page: a custom layout picked from MainActivity's upload chooser, its slot
 * filled from the library, a photo, a text and music added, then CustomPageBuilder builds,
 * uploads and posts the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomPageJobsTest {
    /**
     * Application returned by the fresh seed load; tests grant permissions on its shadow, read
     * strings through it and take queued services and activities from it.
     */
    private Application app;

    /** The device's library: a clip in DCIM/Camera, an older photo in Pictures, and the Movies folder. */
    @Before
    public void setUp() throws Exception {
        // The editor sets its page's size on every layout pass, so each frame asks for the next: frames
        // run only as the clock is moved on.
        ShadowChoreographer.setPaused(true);
        // Loads the custom.json seed before the login, so the session is opened against that
        // seed's users.
        app = JobTestSupport.fresh("backend/custom.json");
        JobTestSupport.login("mina@mail.example", "password1");
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Both folders must exist before the copies below, since Files.copy does not create
        // missing parent directories.
        camera.mkdirs();
        pictures.mkdirs();
        // Movies is created empty here; the first and last tests count the files in the app's
        // subfolder beneath it.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).mkdirs();
        File clip = new File(camera, "clip.mp4");
        File photo = new File(pictures, "photo.png");
        // REPLACE_EXISTING lets the copy overwrite a clip that is already on the device instead of
        // throwing.
        Files.copy(Paths.get("stubs/server/media/page.mp4"), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Paths.get("stubs/server/media/page.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Sets the photo's modification time one minute before the clip's, so the two items have
        // different times and a fixed order in the library grid.
        photo.setLastModified(clip.lastModified() - 60000);
        // Only the clip gets media metadata; the photo goes into the media store on the next line
        // without it.
        JobTestSupport.addMediaMetadata(clip);
        JobTestSupport.mediaStore(clip, photo);
    }

    /**
     * Sends a raw down and up pair at (5, 5) inside the view, 50 ms apart, instead of calling
     * performClick, so the view's own touch handling decides what the tap does; used on the
     * layout's media slot.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }


    /** The editor of the first custom_uno layout, as its card in CustomLayoutSelectActivity opens it. */
    private Activity openEditor(Activity select) {
        // The custom_uno row holds 20 cards once its first page has loaded; the second test shows
        // a 21st arrives only after scrolling to its end.
        RecyclerView uno = select.findViewById(R.id.customLayoutRecycler1);
        JobTestSupport.waitUntil("the custom_uno layouts", () -> uno.getAdapter().getItemCount() == 20);
        JobTestSupport.settle(200);
        // Position 0 is the first custom_uno layout; its card is found inside the holder's item
        // view because the card, not the row, takes the click.
        uno.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pageEditorLayoutCard).performClick();
        // Picking a layout finishes the selector, which is why the editor is taken from what the
        // selector started rather than from the test.
        assertTrue(select.isFinishing());
        Activity editor = JobTestSupport.startNext(select);
        // The editor builds its page view asynchronously, so nothing is looked up in it until the
        // media container exists.
        JobTestSupport.waitUntil("the page of the layout", () -> editor.findViewById(R.id.customPageVideoLayout) != null);
        JobTestSupport.settle(200);
        return editor;
    }

    /** Picks the library item at this grid position in the CustomMediaSelectActivity the editor opened. */
    private void pickFromLibrary(Activity editor, int position) {
        // The editor opened the library with startActivityForResult; the same request intent is
        // handed back in receiveResult so the editor can match the reply to its request.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        Activity library = JobTestSupport.start(request.intent);
        RecyclerView grid = library.findViewById(R.id.customMediaRecycler);
        JobTestSupport.settle(200);
        // The card is clicked before the preview's Add button, because Add with nothing picked
        // only shows a toast, as the second test checks.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.libraryVideoCard).performClick();
        library.findViewById(R.id.customMediaPreviewAddBtn).performClick();
        assertTrue(library.isFinishing());
        // Passes the library's result code and intent to the editor as the framework would;
        // without this call the editor never receives the picked media.
        shadowOf(editor).receiveResult(request.intent, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        JobTestSupport.settle(200);
    }

    @Test
    public void customLayoutFilledFromTheLibraryWithTextAndMusicBecomesAPage() throws Exception {
        // Granted before MainActivity starts, so the library lists media straight away instead of
        // asking, as the second test makes it do.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The loop after this start drains every activity MainActivity started on launch, so
        // startNext afterwards gets the one the upload chooser starts.
        Activity main = JobTestSupport.start(new Intent(app, MainActivity.class));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The second tab holds the upload chooser; its custom-upload button opens
        // CustomLayoutSelectActivity.
        main.findViewById(R.id.mainTabBtn2).performClick();
        main.findViewById(R.id.mainTabUploadCustomBtn).performClick();
        Activity editor = openEditor(JobTestSupport.startNext(main));

        ViewGroup media = editor.findViewById(R.id.customPageVideoLayout);
        // The first custom_uno layout has exactly one media slot, so the tap below goes to child
        // 0.
        assertEquals(1, media.getChildCount());
        // Tapping the empty slot makes the editor start the library for a result, which
        // pickFromLibrary then answers with grid position 0.
        tap(media.getChildAt(0));
        pickFromLibrary(editor, 0);
        // The add-media button opens the library again and adds a second slot, so after picking
        // position 1 the container has two children.
        editor.findViewById(R.id.pageEditorAddMediaBtn).performClick();
        pickFromLibrary(editor, 1);
        assertEquals(2, media.getChildCount());

        editor.findViewById(R.id.pageEditorAddTextBtn).performClick();
        ((EditText) editor.findViewById(R.id.pageEditorEditText)).setText("Picnic day");
        // Clicking the text background ends text editing and puts the typed text on the page,
        // where the next check finds it.
        editor.findViewById(R.id.pageEditorEditTextBackground).performClick();
        JobTestSupport.settle(200);
        assertTrue(JobTestSupport.visibleTexts(editor.findViewById(R.id.customPageTextLayout)).contains("Picnic day"));
        editor.findViewById(R.id.pageEditorMusicTabBtn).performClick();
        RecyclerView music = editor.findViewById(R.id.pageEditorMusicRecycler);
        // The seed offers a single track, so the list is complete at one item and position 0 is
        // music id 1.
        JobTestSupport.waitUntil("the music list", () -> music.getAdapter().getItemCount() == 1);
        JobTestSupport.settle(200);
        music.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pageEditorMusicCard).performClick();
        JobTestSupport.settle(300);

        editor.findViewById(R.id.pageEditorUploadBtn).performClick();
        // The build is queued as a service, not run; up to 60 s is allowed for the editor to
        // prepare it before the intent appears.
        JobTestSupport.waitUntil("the page to be built", 60000, () -> shadowOf(app).peekNextStartedService() != null);
        // Uploading sends the user back to MainActivity while the page is built in the background.
        assertEquals(MainActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // Robolectric does not run started services by itself, so the builder is created and given
        // one start command, with flags 0 and start id 1, from the queued intent.
        Robolectric.buildService(CustomPageBuilder.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The feed POST is the builder's last backend call, so once it is logged the stored page
        // below is complete.
        JobTestSupport.waitUntil("the page to be posted", 60000, () -> !Backend.requests("POST", "/api/feed").isEmpty());
        JobTestSupport.settle(300);

        // the session's token goes only over TLS
        assertEquals("https", Backend.requests("GET", "/api/make/presigned_url").get(0).getString("scheme"));
        assertEquals("https", Backend.requests("POST", "/api/feed").get(0).getString("scheme"));
        JSONArray pages = Backend.store().getJSONArray("pages");
        // The newest stored page is the last in the array, so it is the one this test just posted.
        JSONObject page = pages.getJSONObject(pages.length() - 1);
        // User 1 is the signed-in account, layout 1 the first custom_uno card, and music 1 the
        // only track listed.
        assertEquals(1, page.getInt("user_id"));
        assertEquals(1, page.getInt("layout_id"));
        assertEquals(1, page.getInt("music_id"));
        // The content is a fixed prefix, then the page's text with a space after it, which is why
        // the string ends in a space.
        assertEquals("Made from MaGg Picnic day ", page.getString("content"));
        String video = JobTestSupport.probe(page.getString("video"));
        // A 720 by 960 frame with an audio stream shows the layout's size was kept and the picked
        // music was mixed in.
        assertTrue(video, video.contains("width=720\nheight=960") && video.contains("codec_type=audio"));
        // With the save-original setting left at its default, one video is kept in the app's
        // Movies folder; the last test turns the setting off and expects none.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Movies/MaGg").list().length);
    }

    @Test
    public void layoutListsPageOnAndTheLibraryAsksForPermissionHasFoldersAndWantsAChoice() throws Exception {
        Activity select = JobTestSupport.start(new Intent(app, CustomLayoutSelectActivity.class));
        RecyclerView uno = select.findViewById(R.id.customLayoutRecycler1);
        // The three layout rows load separately: custom_uno has a first page of 20, custom_dos one
        // layout, and custom_tres none, checked once the first two are in.
        JobTestSupport.waitUntil("the three rows", () -> uno.getAdapter().getItemCount() == 20
                && ((RecyclerView) select.findViewById(R.id.customLayoutRecycler2)).getAdapter().getItemCount() == 1);
        assertEquals(0, ((RecyclerView) select.findViewById(R.id.customLayoutRecycler3)).getAdapter().getItemCount());
        // Scrolling to the 20th card asks for the next page of layouts, which adds one more card,
        // for 21.
        uno.scrollToPosition(19);
        JobTestSupport.waitUntil("the last page", () -> uno.getAdapter().getItemCount() == 21);
        // Scrolling to the new last card must not ask again, because the second page was the last.
        uno.scrollToPosition(20);
        JobTestSupport.settle(300);
        List<String> pages = new ArrayList<>();
        for (JSONObject r : Backend.requests("GET", "/api/layout"))
            if (r.getString("query").startsWith("type=custom_uno")) pages.add(r.getString("query"));
        // Only custom_uno requests are kept, so the other rows' loads do not count; exactly pages
        // 0 and 1 were asked for.
        assertEquals(Arrays.asList("type=custom_uno&page=0", "type=custom_uno&page=1"), pages);

        Activity library = JobTestSupport.start(new Intent(app, CustomMediaSelectActivity.class));
        RecyclerView grid = library.findViewById(R.id.customMediaRecycler);
        // The permission was not granted in this test, so opening the library asks for read access
        // first.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(library).getLastRequestedPermission().requestedPermissions[0]);
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // The result is delivered by hand with the activity's own request code; a denial shows the
        // error toast and leaves the grid empty.
        library.onRequestPermissionsResult(CustomMediaSelectActivity.LIBRARY_REQUEST_CODE, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(library.getString(R.string.error_toast_message), JobTestSupport.lastToast());
        assertEquals(0, grid.getAdapter().getItemCount());
        // The grant comes before the callback so the app's permission state agrees with the
        // GRANTED result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        library.onRequestPermissionsResult(CustomMediaSelectActivity.LIBRARY_REQUEST_CODE, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // Both seeded items, the clip and the photo, are listed under Recents.
        assertEquals(2, grid.getAdapter().getItemCount());
        library.findViewById(R.id.customMediaFolderBtn).performClick();
        RecyclerView folders = library.findViewById(R.id.customMediaFolderRecycler);
        JobTestSupport.settle(300);
        // The folder list shows each folder's name and count in turn: Recents holds both items,
        // Camera the clip and Pictures the photo.
        assertEquals(Arrays.asList("Recents", "2", "Camera", "1", "Pictures", "1"), JobTestSupport.visibleTexts(folders));
        // Position 1 is Camera, so the grid narrows to its one item and the header shows its name.
        folders.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mediaFolderCard).performClick();
        assertEquals("Camera", ((TextView) library.findViewById(R.id.customMediaFolderName)).getText().toString());
        assertEquals(1, grid.getAdapter().getItemCount());
        // Add with no item chosen is refused with a toast and the library stays open.
        library.findViewById(R.id.customMediaPreviewAddBtn).performClick();
        assertEquals(library.getString(R.string.select_at_least_one_page), JobTestSupport.lastToast());
        assertFalse(library.isFinishing());
    }

    @Test
    public void theEditorsLayoutTabSwitchesToALayoutOfAnotherType() throws Exception {
        Activity editor = openEditor(JobTestSupport.start(new Intent(app, CustomLayoutSelectActivity.class)));
        editor.findViewById(R.id.pageEditorLayoutTabBtn).performClick();
        // The layout tab offers layout types; the custom_dos button loads that type's layouts into
        // the editor's own recycler.
        editor.findViewById(R.id.customLayoutDosBtn).performClick();
        RecyclerView layouts = editor.findViewById(R.id.customLayoutRecycler);
        JobTestSupport.waitUntil("the custom_dos layouts", () -> layouts.getAdapter().getItemCount() == 1);
        JobTestSupport.settle(300);
        layouts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pageEditorLayoutCard).performClick();
        JobTestSupport.settle(300);
        // The last /api/layout request shows the switch fetched the first page of custom_dos.
        assertEquals("type=custom_dos&page=0", Backend.requests("GET", "/api/layout").get(Backend.requests("GET", "/api/layout").size() - 1).getString("query"));
        // The custom_dos layout has two media slots, so the page is rebuilt with two children
        // instead of one.
        assertEquals(2, ((ViewGroup) editor.findViewById(R.id.customPageVideoLayout)).getChildCount());
    }

    @Test
    public void backFromTheBackgroundColourPickerReturnsToItsPanelAndAnEditorWithoutALayoutCloses() throws Exception {
        Activity editor = openEditor(JobTestSupport.start(new Intent(app, CustomLayoutSelectActivity.class)));
        // Tapping the page background opens the background colour panel.
        editor.findViewById(R.id.customPageBackground).performClick();
        View backgroundPanel = editor.findViewById(R.id.pageEditorBackgroundColorLayout);
        assertEquals(View.VISIBLE, backgroundPanel.getVisibility());
        editor.findViewById(R.id.pageEditorBackgroundColorPicker).performClick();
        // Back closes only the open colour picker: the picker's image layout is hidden while the
        // panel stays visible and text editing stays hidden.
        editor.onBackPressed();
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.pageEditorColorPickerImageLayout).getVisibility());
        assertEquals(View.VISIBLE, backgroundPanel.getVisibility());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.pageEditorTextEditingLayout).getVisibility());

        // opened without a layout, it says so and closes, and builds no page a second later
        Activity empty = JobTestSupport.start(new Intent(app, CustomPageEditorActivity.class));
        // Started with no layout in its intent, the editor finishes at once and shows the error
        // toast.
        assertTrue(empty.isFinishing());
        assertEquals(app.getString(R.string.error_toast_message), JobTestSupport.lastToast());
        // Runs 1.5 s of queued work after the close; delayed work that throws would fail the test
        // here.
        JobTestSupport.settle(1500);
    }

    @Test
    public void aRefusedUploadPostsNothingAndLeavesNoFilesWhenOriginalsAreOff() throws Exception {
        // The save-original setting is turned off before the editor opens, so the build is
        // expected to leave no copy under Movies.
        InfoSaver.getInstance(app).saveSaveOriginal(false);
        Activity editor = openEditor(JobTestSupport.start(new Intent(app, CustomLayoutSelectActivity.class)));
        editor.findViewById(R.id.pageEditorUploadBtn).performClick();
        JobTestSupport.waitUntil("the page to be built", () -> shadowOf(app).peekNextStartedService() != null);
        Intent build = shadowOf(app).getNextStartedService();
        // The token is swapped only after the build intent is queued, so the editor's work is done
        // with a valid session and the builder then runs with a refused one.
        InfoSaver.getInstance(app).saveToken("expired");
        ServiceController<CustomPageBuilder> builder = Robolectric.buildService(CustomPageBuilder.class, build);
        builder.create().startCommand(0, 1);
        // stopSelf from the builder is the sign that it has given up; the wait allows up to 60 s.
        JobTestSupport.waitUntil("the builder to give up", 60000, () -> shadowOf(builder.get()).isStoppedBySelf());

        // The presigned-URL request was made, so the refusal came from the backend rather than
        // from nothing being sent.
        assertFalse(Backend.requests("GET", "/api/make/presigned_url").isEmpty());
        assertTrue(Backend.requests("PUT", null).isEmpty());
        assertTrue(Backend.requests("POST", "/api/feed").isEmpty());
        // Every cached file path the editor passed in the build intent must have been deleted
        // after the failure.
        for (String file : build.getStringArrayListExtra(CustomPageBuilder.CACHED_FILE_PATHS)) assertFalse(file, new File(file).exists());
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "Movies/MaGg").list().length);
    }
}
