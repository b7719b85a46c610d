/*
 * Runs the profile-edit flows under Robolectric against the profile.json seed. setUp signs in,
 * opens the own profile through MainTabsJobsTest.openOwnProfile, starts EditProfileActivity from
 * its button and waits until the user has been fetched again. The text tests type into the three
 * fields and check what PUT /api/user sent and what the store kept. The photo tests fill the media
 * store with generated PNGs, open SelectPhotoActivity through openLibrary, tap photos with pick,
 * and fetch the uploaded file back to check its size and colour. Results travel between activities
 * only through receiveResult, called by hand.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.EditProfileActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.SelectPhotoActivity;
import com.callerix.magg.function.InfoSaver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Editing one's own profile (name, about, link) and changing its photo, from the profile tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditProfileJobsTest {
    /**
     * Kept so the first test can hand the edit screen's result back to the profile tab.
     */
    private MainActivity main;
    /**
     * The edit screen every test and the field helper work on.
     */
    private EditProfileActivity edit;

    @Before
    public void setUp() {
        JobTestSupport.fresh("backend/profile.json");
        JobTestSupport.login("mina@mail.example", "password1");
        main = MainTabsJobsTest.openOwnProfile();
        // the own profile's button reads "Edit profile"
        main.findViewById(R.id.profileSubscribeBtn).performClick();
        edit = (EditProfileActivity) JobTestSupport.startNext(main);
        // Waits for at least two GETs of /api/user so the edit screen has the user before any test
        // reads the fields.
        JobTestSupport.waitUntil("the current user", () -> Backend.requests("GET", "/api/user").size() >= 2);
        JobTestSupport.settle(200);
    }

    @Test
    public void editNameAboutAndLink() throws Exception {
        // The fields start from the seeded user's name, about and website.
        assertEquals("mina", field(R.id.editProfileUsernameEditText).getText().toString());
        assertEquals("Short clips of my city", field(R.id.editProfileDescriptionEditText).getText().toString());
        assertEquals("mina.example/about", field(R.id.editProfileWebsiteEditText).getText().toString());

        field(R.id.editProfileUsernameEditText).setText("Mina.Kim");
        // The name field lowercases what is typed, so "Mina.Kim" reads back as "mina.kim".
        assertEquals("mina.kim", field(R.id.editProfileUsernameEditText).getText().toString());
        // The availability check is sent for the lowered name, with type 0 in the query; the save
        // waits for its answer.
        JobTestSupport.waitUntil("the name check", () -> Backend.requests("GET", "/api/auth/check_exist").stream()
                .anyMatch(r -> r.optString("query").equals("type=0&keyword=mina.kim")));
        JobTestSupport.settle(200);
        field(R.id.editProfileDescriptionEditText).setText("Night walks");
        field(R.id.editProfileWebsiteEditText).setText("mina.example/new");
        edit.findViewById(R.id.editProfileDoneBtn).performClick();

        // A successful save finishes the edit screen, so finishing is what the test waits for.
        JobTestSupport.waitUntil("the save", edit::isFinishing);
        JSONObject sent = new JSONObject(Backend.requests("PUT", "/api/user").get(0).getString("body"));
        assertEquals("mina.kim", sent.getString("name"));
        assertEquals("Night walks", sent.getString("about"));
        assertEquals("https://mina.example/new", sent.getString("url"));
        JSONObject stored = Backend.store().getJSONArray("users").getJSONObject(0);
        assertEquals("mina.kim", stored.getString("name"));
        assertEquals("https://mina.example/new", stored.getString("url"));

        // the profile tab fetches the user again and shows the change
        shadowOf(main).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The profile shows the website without its scheme, though the stored url has it.
        JobTestSupport.waitUntil("the new name on the profile", () -> JobTestSupport.visibleTexts(main.getWindow().getDecorView())
                .containsAll(java.util.Arrays.asList("mina.kim", "Night walks", "mina.example/new")));
    }

    @Test
    public void takenOrMalformedNamesAndLongAboutAreRefused() {
        TextView message = edit.findViewById(R.id.editProfileUsernameMessage);
        // The seed already has a user with this name, so the check answers with the taken message.
        field(R.id.editProfileUsernameEditText).setText("joon");
        JobTestSupport.waitUntil("the taken name", () -> "This username is already taken.".equals(message.getText().toString()));
        edit.findViewById(R.id.editProfileDoneBtn).performClick();
        // Done is refused with a toast while the name is taken, and nothing is sent.
        assertEquals("Please check what you entered.", JobTestSupport.lastToast());

        // The number of checks so far, to show the malformed name below sends none.
        int checks = Backend.requests("GET", "/api/auth/check_exist").size();
        field(R.id.editProfileUsernameEditText).setText("mina..kim");
        // Two dots in a row fail the local format check at once, before any request.
        assertEquals("Use letters, numbers, dots and underscores only.", message.getText().toString());
        JobTestSupport.settle(300);
        // Even after 300 ms no further availability check was sent for the malformed name.
        assertEquals(checks, Backend.requests("GET", "/api/auth/check_exist").size());
        edit.findViewById(R.id.editProfileDoneBtn).performClick();
        assertEquals(0, Backend.requests("PUT", "/api/user").size());

        // the unchanged name needs no check; an about of more than 150 letters is still refused
        field(R.id.editProfileUsernameEditText).setText("mina");
        // Returning to the current name clears the message without any check.
        assertEquals("", message.getText().toString());
        // A string of 151 NUL characters with each replaced by 'a' gives 151 letters, one over the
        // 150 the about field allows.
        field(R.id.editProfileDescriptionEditText).setText(new String(new char[151]).replace('\0', 'a'));
        // The toast log is reset so the toast read below is a new one and not the identical
        // refusal shown earlier.
        org.robolectric.shadows.ShadowToast.reset();
        edit.findViewById(R.id.editProfileDoneBtn).performClick();
        assertEquals("Please check what you entered.", JobTestSupport.lastToast());
        JobTestSupport.settle(300);
        assertEquals(0, Backend.requests("PUT", "/api/user").size());
        // The edit screen stays open after each refusal.
        assertTrue(!edit.isFinishing());
    }

    @Test
    public void changePhotoCropsAndUploadsThePickedImage() throws Exception {
        library();
        SelectPhotoActivity select = openLibrary();
        // Position 1 is the red photo: the red pixel checked below shows the grid puts the newer
        // blue photo first.
        pick(select, 1);
        select.findViewById(R.id.selectPhotoUploadBtn).performClick();
        JobTestSupport.waitUntil("the upload", select::isFinishing);

        String photo = Backend.store().getJSONArray("users").getJSONObject(0).getString("profile_img");
        // The stored profile image now points at the backend's upload path.
        assertTrue(photo, photo.contains("/upload/"));
        Bitmap uploaded;
        try (InputStream in = new URL(photo).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        // The 400 by 300 photo comes back cropped to a 720 by 720 square, so its centre pixel at
        // (360, 360) is still red.
        assertEquals(720, uploaded.getWidth());
        assertEquals(720, uploaded.getHeight());
        assertEquals(Color.RED, uploaded.getPixel(360, 360));

        // the edit screen fetches the user with the new photo and hands the change on
        shadowOf(edit).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Returning to the edit screen makes it fetch the user again; the saved user's image then
        // matches the upload.
        JobTestSupport.waitUntil("the new photo", () -> photo.equals(InfoSaver.getInstance(edit).getUser().profile_image));
        edit.onBackPressed();
        // Backing out reports RESULT_OK with the changed flag, which the profile tab uses to
        // reload.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra(EditProfileActivity.HAS_INFO_CHANGED_TAG, false));
    }

    @Test
    public void aSquarePhotoAfterAWideOneAndARefusedUploadThatCanBeRetried() throws Exception {
        // A wide green photo made first and a square blue one a minute newer, so the blue square
        // is position 0.
        JobTestSupport.mediaStore(image("wide.png", Color.GREEN, 0, 600, 300), image("square.png", Color.BLUE, 60000, 300, 300));
        SelectPhotoActivity select = openLibrary();
        // The wide photo is picked first and the square one second; the later pick replaces the
        // earlier in the crop view.
        pick(select, 1);
        pick(select, 0);

        // the session is refused: the overlay goes and the user is told; the next try uploads
        String token = InfoSaver.getInstance(edit).getToken();
        InfoSaver.getInstance(edit).saveToken("expired");
        select.findViewById(R.id.selectPhotoUploadBtn).performClick();
        View overlay = select.findViewById(R.id.photoUploadProcessLayout);
        // The refused upload hides the progress overlay again instead of leaving it up.
        JobTestSupport.waitUntil("the refusal", () -> !overlay.isShown());
        assertEquals(select.getString(R.string.error_toast_message), JobTestSupport.lastToast());
        // The picker stays open after the refusal so the user can try again.
        assertFalse(select.isFinishing());
        InfoSaver.getInstance(edit).saveToken(token);
        select.findViewById(R.id.selectPhotoUploadBtn).performClick();
        JobTestSupport.waitUntil("the upload", select::isFinishing);
        String photo = Backend.store().getJSONArray("users").getJSONObject(0).getString("profile_img");
        Bitmap uploaded;
        try (InputStream in = new URL(photo).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        // The last pick, the blue square, is what was uploaded; the centre of the 720 square
        // output is blue.
        assertEquals(Color.BLUE, uploaded.getPixel(360, 360));
    }

    @Test
    public void libraryWaitsForThePermission() throws Exception {
        library();
        // Unlike openLibrary, no permission is granted first, so the picker asks for read access
        // and lists nothing yet.
        edit.findViewById(R.id.editProfileChangePhotoBtn).performClick();
        SelectPhotoActivity select = (SelectPhotoActivity) JobTestSupport.startNext(edit);
        RecyclerView grid = select.findViewById(R.id.selectPhotoRecycler);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(select).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, grid.getAdapter().getItemCount());

        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // A denied result shows the error toast and leaves the grid empty.
        select.onRequestPermissionsResult(SelectPhotoActivity.LIBRARY_REQUEST_CODE, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Something went wrong. Please try again.", JobTestSupport.lastToast());
        assertEquals(0, grid.getAdapter().getItemCount());

        // The grant comes before the GRANTED callback so the app's permission check agrees with
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        select.onRequestPermissionsResult(SelectPhotoActivity.LIBRARY_REQUEST_CODE, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once allowed, both photos in the media store are listed.
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    /** The photo library as the edit screen's change-photo button opens it, its two photos listed. */
    private SelectPhotoActivity openLibrary() {
        // Granted first so the picker lists photos at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.findViewById(R.id.editProfileChangePhotoBtn).performClick();
        SelectPhotoActivity select = (SelectPhotoActivity) JobTestSupport.startNext(edit);
        RecyclerView grid = select.findViewById(R.id.selectPhotoRecycler);
        // Waits for both registered photos, then 500 ms for their thumbnails to settle.
        JobTestSupport.waitUntil("the library", () -> grid.getAdapter().getItemCount() == 2);
        JobTestSupport.settle(500);
        return select;
    }

    /** A tap on the photo at this grid position, which puts it in the crop view. */
    private static void pick(SelectPhotoActivity select, int position) {
        RecyclerView grid = select.findViewById(R.id.selectPhotoRecycler);
        // The click goes to the thumbnail layout inside the holder's item view, which is what
        // takes the tap.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cardCameraLibraryThumbnailLayout).performClick();
        // The crop view loads the picked image asynchronously; 1 s is allowed before the next
        // step.
        JobTestSupport.settle(1000);
    }

    /** Two photos in the device's library, the blue one newer. */
    private static void library() throws Exception {
        // Red is made with no offset, blue one minute newer, so blue comes first in the grid.
        File red = image("red.png", Color.RED, 0);
        File blue = image("blue.png", Color.BLUE, 60000);
        JobTestSupport.mediaStore(red, blue);
    }


    private EditText field(int id) {
        return edit.findViewById(id);
    }

    /**
     * Gives a 400 by 300 image unless a size is passed.
     */
    private static File image(String name, int color, long newer) throws Exception {
        return image(name, color, newer, 400, 300);
    }

    private static File image(String name, int color, long newer, int width, int height) throws Exception {
        // The bitmap is filled with one colour so any pixel of the upload tells which photo was
        // used.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colour survives exactly and the pixel checks can compare
            // with Color constants.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Sets the modification time to two minutes ago plus the offset: 0 makes a file two
        // minutes old and 60000 one minute old, so a larger offset is newer.
        file.setLastModified(System.currentTimeMillis() - 120000 + newer);
        return file;
    }
}
