package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.UploadEnterTextActivity;
import com.callerix.magg.video.OverlayBuilder;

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
public class StoryUploadJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private List<Uri> shared;

    @Before
    public void setUp() throws Exception {
        app = AppTest.fresh("backend/story.json");
        AppTest.login("mina@mail.example", "password1");
        File[] clips = new File[4];
        for (int i = 0; i < clips.length; i++) {
            clips[i] = tmp.newFile("clip" + (i + 1) + ".mp4");
            Files.copy(Paths.get("stubs/server/media/page.mp4"), clips[i].toPath(), StandardCopyOption.REPLACE_EXISTING);
            AppTest.addMediaMetadata(clips[i]);
        }
        shared = AppTest.mediaStore(clips);
    }

    private Activity share(String action, ArrayList<Uri> videos) {
        Intent intent = new Intent(action).setClass(app, UploadEnterTextActivity.class).setType("video/*");
        if (videos.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, videos.get(0));
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videos);
        return AppTest.start(intent);
    }

    @Test
    public void twoSharedVideosBecomeAPageWithTheChosenLayout() throws Exception {
        Activity enter = share(Intent.ACTION_SEND_MULTIPLE, new ArrayList<>(shared.subList(0, 2)));
        ((EditText) enter.findViewById(R.id.uploadEnterTextContentEditText)).setText("Two rivers at dusk");
        enter.findViewById(R.id.uploadEnterTextNextBtn).performClick();
        Activity select = AppTest.startNext(enter);

        RecyclerView layouts = select.findViewById(R.id.uploadSelectLayoutRecycler);
        AppTest.waitUntil("the layouts of every text range", () -> layouts.getAdapter().getItemCount() == 3);
        assertEquals("type=dos&text_range=1", Backend.requests("GET", "/api/layout").get(0).getString("query"));
        layouts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.uploadSelectLayoutCard).performClick();
        AppTest.settle(300);
        assertTrue(AppTest.visibleTexts(select.getWindow().getDecorView()).contains("Two rivers at dusk"));

        select.findViewById(R.id.uploadSelectLayoutUploadBtn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        Intent build = shadowOf(app).getNextStartedService();
        Robolectric.buildService(OverlayBuilder.class, build).create().startCommand(0, 1);
        AppTest.waitUntil("the page to be posted", 90000, () -> !Backend.requests("POST", "/api/feed").isEmpty());
        AppTest.settle(300);

        JSONArray pages = Backend.store().getJSONArray("pages");
        JSONObject page = pages.getJSONObject(pages.length() - 1);
        assertEquals(1, page.getInt("user_id"));
        assertEquals(12, page.getInt("layout_id"));
        assertEquals("Two rivers at dusk", page.getString("content"));
        assertEquals(2, page.getInt("count"));
        assertEquals("[{\"width\":720,\"height\":960},{\"width\":720,\"height\":960}]", page.getJSONArray("sizes").toString());
        assertEquals(3, Backend.requests("PUT", null).size());
        System.out.println(Backend.requests());
    }
}
