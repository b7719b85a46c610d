package com.callerix.magg;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.VIBRATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.callerix.magg.activity.CameraActivity;
import com.callerix.magg.activity.CustomLayoutSelectActivity;
import com.callerix.magg.activity.CustomPageEditorActivity;
import com.callerix.magg.activity.PageEditorActivity;
import com.callerix.magg.activity.PermissionActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.fragment.FeedPageFragment;
import com.callerix.magg.fragment.NewFeedFragment;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.network.FeedUpdateReceiver;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Watching a page stack (StackedActivity FEED with NewFeedFragment and FeedPageFragment), liking
 * and scrapping a page, subscribing from it and its "same layout" button, against the stand-in
 * seeded with backend/feed.json (mina subscribes to joon and the private sora).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageStackJobsTest {
    static final String SUBSCRIBINGS = "https://api-server.example/api/feed/subscribings";
    static final String POPULAR = "https://api-server.example/api/feed/popular";

    @Before
    public void setUp() {
        JobTestSupport.fresh("backend/feed.json");
        JobTestSupport.login("mina@mail.example", "password1");
    }

    @Test
    public void watchesAStackAndPagesOnUntilTheListEnds() throws Exception {
        StackedActivity stack = open(SUBSCRIBINGS, 21);
        NewFeedFragment feed = feed(stack);
        JobTestSupport.waitUntil("the first page to play", () -> playing(current(stack)));
        View page = current(stack).getView();
        List<String> texts = JobTestSupport.visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("joon") && texts.contains("River walks"));
        // the page asks for itself and its comments: it has some, so their icon is the active one
        JobTestSupport.waitUntil("the comment icon", () -> imageOf(page, R.id.feedCommentImage) == R.drawable.btn_comment_active);
        assertEquals("feed_id=21", Backend.requests("GET", "/api/feed/specific").get(0).getString("query"));

        // a single tap mutes the page, the next one turns the sound on again
        tap(page.findViewById(R.id.feedTextureParent), false);
        assertFalse(feed.isPlayingSound());
        assertEquals(R.drawable.img_sound_off, imageOf(page, R.id.feedSoundOnOffBtn));
        assertEquals(View.VISIBLE, page.findViewById(R.id.feedSoundOnOffLayout).getVisibility());
        tap(page.findViewById(R.id.feedTextureParent), false);
        assertEquals(R.drawable.img_sound_on, imageOf(page, R.id.feedSoundOnOffBtn));

        // the last page the grid passed asks the url for the next older batch
        feed.getFeedVerticalPager().setCurrentItem(19, false);
        JobTestSupport.waitUntil("the next batch", () -> feed.getFeedVerticalPager().getAdapter().getCount() == 21);
        String query = Backend.requests("GET", "/api/feed/subscribings").get(1).getString("query");
        assertTrue(query, query.startsWith("cursor_id=2&direction=before&lang="));
        feed.getFeedVerticalPager().setCurrentItem(20, false);
        JobTestSupport.waitUntil("the last page to play", () -> current(stack) != null && playing(current(stack)));
        assertEquals(1, feed.getCurrentPage().id);
        // the server said there is nothing older, so the end of the list asks for nothing more
        JobTestSupport.settle(300);
        assertEquals(2, Backend.requests("GET", "/api/feed/subscribings").size());
    }

    @Test
    public void likesAndScrapsAPage() throws Exception {
        StackedActivity stack = open(SUBSCRIBINGS, 21);
        JobTestSupport.waitUntil("the page to play", () -> playing(current(stack)));
        View page = current(stack).getView();
        Page shown = feed(stack).getCurrentPage();

        page.findViewById(R.id.feedLikeBtn).performClick();
        JobTestSupport.waitUntil("the like", () -> shown.like_status);
        assertEquals(1, shown.likes_cnt);
        assertEquals(R.drawable.btn_liked, imageOf(page, R.id.feedLikeImage));
        assertEquals("{\"feed_id\":21}", Backend.requests("POST", "/api/like").get(0).getString("body"));
        assertEquals(1, relations("likes", 1, "feed_id", 21));

        page.findViewById(R.id.feedLikeBtn).performClick();
        JobTestSupport.waitUntil("the unlike", () -> !shown.like_status);
        assertEquals(0, shown.likes_cnt);
        assertEquals(0, relations("likes", 1, "feed_id", 21));
        // the session's token goes only over TLS
        assertEquals("https", Backend.requests("DELETE", "/api/like").get(0).getString("scheme"));

        // a double tap likes an unliked page, and on a liked one it only plays the heart
        tap(page.findViewById(R.id.feedTextureParent), true);
        JobTestSupport.waitUntil("the double-tap like", () -> shown.like_status);
        JobTestSupport.settle(500);
        tap(page.findViewById(R.id.feedTextureParent), true);
        JobTestSupport.settle(300);
        assertEquals(2, Backend.requests("POST", "/api/like").size());

        // the more sheet's bookmark scraps the page and slides its thumbnail away
        page.findViewById(R.id.feedMoreBtn).performClick();
        assertEquals("Bookmark", ((TextView) stack.findViewById(R.id.moreScrapText)).getText().toString());
        stack.findViewById(R.id.moreScrapBtn).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.feedScrapThumbnailLayout).getVisibility());
        JobTestSupport.waitUntil("the scrap", () -> shown.scrap_status);
        assertEquals(1, relations("scraps", 1, "feed_id", 21));
        idle(800);
        assertFalse(page.findViewById(R.id.feedScrapThumbnailLayout).isShown());
        page.findViewById(R.id.feedMoreBtn).performClick();
        assertEquals("Remove bookmark", ((TextView) stack.findViewById(R.id.moreScrapText)).getText().toString());
        stack.findViewById(R.id.moreScrapBtn).performClick();
        JobTestSupport.waitUntil("the unscrap", () -> !shown.scrap_status);
        assertEquals(0, relations("scraps", 1, "feed_id", 21));

        // coming back to the page shows the counts and states the stand-in has now
        feed(stack).getFeedVerticalPager().setCurrentItem(1, false);
        feed(stack).getFeedVerticalPager().setCurrentItem(0, false);
        JobTestSupport.waitUntil("the page again", () -> feed(stack).getCurrentPage() != shown);
        Page fresh = feed(stack).getCurrentPage();
        assertTrue(fresh.like_status);
        assertEquals(1, fresh.likes_cnt);
        assertFalse(fresh.scrap_status);
        assertEquals(0, fresh.scraps_cnt);
    }

    @Test
    public void aLikeTheServerRefusesIsNotKept() throws Exception {
        StackedActivity stack = open(SUBSCRIBINGS, 21);
        JobTestSupport.waitUntil("the page to play", () -> playing(current(stack)));
        Page shown = feed(stack).getCurrentPage();
        // a fresh stand-in no longer knows the session: the like is answered 401
        Backend.reset("backend/feed.json");
        current(stack).getView().findViewById(R.id.feedLikeBtn).performClick();
        JobTestSupport.waitUntil("the refusal", () -> Backend.requests("POST", "/api/like").size() > 0);
        JobTestSupport.settle(1000);
        assertFalse(shown.like_status);
        assertEquals(0, shown.likes_cnt);
    }

    @Test
    public void subscribesFromAPageAndUnsubscribesOnTheProfile() throws Exception {
        StackedActivity stack = open(POPULAR, 22);
        JobTestSupport.waitUntil("hana's page", () -> current(stack) != null && playing(current(stack)));
        TextView button = current(stack).getView().findViewById(R.id.feedSubscribeBtn);
        assertTrue(button.isShown());
        assertEquals("\u00b7 Subscribe", button.getText().toString());

        // once subscribed, the page no longer shows the label
        button.performClick();
        JobTestSupport.waitUntil("the subscription", () -> button.getText().toString().equals("\u00b7 Subscribing"));
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals("Subscribed to hana", JobTestSupport.lastToast());
        assertEquals("{\"r_user_id\":5}", Backend.requests("POST", "/api/subscribe").get(0).getString("body"));
        assertEquals(1, relations("subscriptions", 1, "r_user_id", 5));

        // her profile, opened from the page, unsubscribes after asking; cancel keeps the subscription
        current(stack).getView().findViewById(R.id.feedUserBtn).performClick();
        StackedActivity profile = (StackedActivity) JobTestSupport.startNext(stack);
        JobTestSupport.waitUntil("hana's profile", () -> Backend.requests("GET", "/api/user").stream().anyMatch(r -> r.optString("query").equals("id=5")));
        JobTestSupport.settle(500);
        profile.findViewById(R.id.profileSubscribeBtn).performClick();
        Dialog check = ShadowDialog.getLatestDialog();
        check.findViewById(R.id.unsubscribeCheckingDialogCancelBtn).performClick();
        assertFalse(check.isShowing());
        profile.findViewById(R.id.profileSubscribeBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.unsubscribeCheckingDialogUnsubscribeBtn).performClick();
        JobTestSupport.waitUntil("the unsubscription", () -> "Unsubscribed from hana".equals(JobTestSupport.lastToast()));
        assertEquals(1, Backend.requests("DELETE", "/api/subscribe").size());
        assertEquals(0, relations("subscriptions", 1, "r_user_id", 5));
    }

    @Test
    public void theStackHearsTheDownloadServiceWhilePausedAndStopsListeningWhenClosed() throws Exception {
        ActivityController<StackedActivity> controller = Robolectric.buildActivity(StackedActivity.class, openIntent(SUBSCRIBINGS, 21)).setup();
        controller.pause();
        assertTrue(hearsFeedUpdates());
        controller.stop().destroy();
        assertFalse(hearsFeedUpdates());
    }

    private static boolean hearsFeedUpdates() {
        for (Object receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("magg page video process update intent tag"))) {
            if (receiver instanceof FeedUpdateReceiver) return true;
        }
        return false;
    }

    @Test
    public void sameLayoutOpensTheCameraWithThePagesLayoutAndMusic() throws Exception {
        StackedActivity stack = open(POPULAR, 21);
        JobTestSupport.waitUntil("the page", () -> current(stack) != null);
        View button = current(stack).getView().findViewById(R.id.feedCopyLayoutBtn);

        // without the permissions the permission screen comes first, and then the camera
        button.performClick();
        Intent asked = shadowOf(stack).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        ArrayList<String> denied = asked.getStringArrayListExtra(PermissionActivity.DENIED_PERMISSIONS_TAG);
        assertEquals(Arrays.asList(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, RECORD_AUDIO, VIBRATE), denied);
        // not made visible: its layout listener resizes a view on every layout pass, which under
        // Robolectric's looper never ends
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, asked).create().start().resume().get();
        permission.findViewById(R.id.permissionConfirmBtn).performClick();
        assertEquals(denied, Arrays.asList(shadowOf(permission).getLastRequestedPermission().requestedPermissions));
        String[] all = denied.toArray(new String[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(all);
        int[] granted = new int[all.length];
        permission.onRequestPermissionsResult(PermissionActivity.PERMISSION_REQUEST_CODE, all, granted);
        Intent afterPermission = shadowOf(permission).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), afterPermission.getComponent().getClassName());
        assertEquals(1, ((Layout) afterPermission.getSerializableExtra(PageEditorActivity.PASSED_LAYOUT_TAG)).id);
        assertEquals(1, afterPermission.getIntExtra(PageEditorActivity.PASSED_MUSIC_ID_TAG, -1));

        // with them the camera opens at once with the page's layout and music
        button.performClick();
        Intent camera = shadowOf(stack).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        Layout layout = (Layout) camera.getSerializableExtra(PageEditorActivity.PASSED_LAYOUT_TAG);
        assertEquals(1, layout.id);
        assertEquals("uno", layout.type);
        assertEquals(1, camera.getIntExtra(PageEditorActivity.PASSED_MUSIC_ID_TAG, -1));

        // a page made with a custom layout opens the custom layouts instead; whichever is picked,
        // the editor takes the page's layout and plays its music
        feed(stack).getFeedVerticalPager().setCurrentItem(1, false);
        JobTestSupport.waitUntil("the custom page", () -> current(stack) != null && current(stack).getView() != null);
        current(stack).getView().findViewById(R.id.feedCopyLayoutBtn).performClick();
        // the editor sizes its page on every layout pass: frames run only as the clock moves on
        ShadowChoreographer.setPaused(true);
        Activity select = JobTestSupport.startNext(stack);
        assertEquals(CustomLayoutSelectActivity.class, select.getClass());
        RecyclerView uno = select.findViewById(R.id.customLayoutRecycler1);
        JobTestSupport.waitUntil("the custom layouts", () -> uno.getAdapter().getItemCount() == 2);
        JobTestSupport.settle(200);
        uno.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pageEditorLayoutCard).performClick();
        CustomPageEditorActivity editor = (CustomPageEditorActivity) JobTestSupport.startNext(select);
        JobTestSupport.waitUntil("the page's music", () -> editor.getSelectedMusic() != null);
        assertEquals(2, editor.getSelectedLayout().id);
        assertEquals("Still water", editor.getSelectedMusic().title);
    }

    @Test
    public void aCommentNotificationOpensThePageWithItsComments() throws Exception {
        // as a tap on a comment notification opens it
        // (NotificationAdapter.goToFeedActivityAndOpenComment)
        JSONObject page = get("http://api-server.example/api/feed/specific?feed_id=21").getJSONObject("data");
        Intent intent = stackIntent(new ArrayList<>(Arrays.asList(JsonParser.getPage(page))), 0, 2);
        intent.putExtra("magg have to open comment", true);
        StackedActivity stack = (StackedActivity) JobTestSupport.start(intent);

        idle(600);
        slide(stack);
        assertTrue(stack.isSliderLayoutOpened());
        assertEquals(View.VISIBLE, stack.findViewById(R.id.commentLayout).getVisibility());
        RecyclerView comments = stack.findViewById(R.id.commentRecycler);
        JobTestSupport.waitUntil("the comments", () -> comments.getAdapter().getItemCount() == 20);
        assertTrue(JobTestSupport.visibleTexts(comments).contains("Mine, from last week"));
    }

    // ---- shared by the page stack tests

    /**
     * Opens the page stack as a tap on a discover grid card does (FeedDiscoverAdapter.goToFeed):
     * the list the grid loaded from url at the tapped page, and in subscribing mode the url, the
     * has-before flag and the last id for paging on.
     */
    static StackedActivity open(String url, int pageId) throws Exception {
        return (StackedActivity) JobTestSupport.start(openIntent(url, pageId));
    }

    static Intent openIntent(String url, int pageId) throws Exception {
        JSONObject list = get(url);
        JSONArray data = list.has("data") ? list.getJSONArray("data") : list.getJSONArray("result");
        ArrayList<Page> pages = new ArrayList<>();
        int position = -1;
        for (int i = 0; i < data.length(); i++) {
            pages.add(JsonParser.getPage(data.getJSONObject(i)));
            if (pages.get(i).id == pageId) position = i;
        }
        Intent intent = stackIntent(pages, position, 0);
        if (list.has("data")) {
            intent.putExtra("magg url tag", url);
            intent.putExtra("magg has before tag", list.getBoolean("has_before"));
            intent.putExtra("magg last id tag", list.getInt("last_id"));
        }
        return intent;
    }

    /** The extras every opener of a page stack gives: the pages, the one to show, the tab to mark. */
    static Intent stackIntent(ArrayList<Page> pages, int position, int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StackedActivity.class);
        intent.putExtra("magg fragment type tag", 0);
        intent.putExtra("magg activated tab tag", tab);
        intent.putExtra("magg pages tag", pages);
        intent.putExtra("magg position tag", position);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /** Opens a stack as mina, at page 21 of her subscribed pages, once that page is shown. */
    static StackedActivity openAsMina() throws Exception {
        JobTestSupport.fresh("backend/feed.json");
        JobTestSupport.login("mina@mail.example", "password1");
        StackedActivity stack = open(SUBSCRIBINGS, 21);
        JobTestSupport.waitUntil("the page", () -> current(stack) != null && current(stack).getView() != null);
        return stack;
    }

    static JSONObject get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + InfoSaver.getInstance(RuntimeEnvironment.getApplication()).getToken());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(bytes);
        }
        return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
    }

    static NewFeedFragment feed(StackedActivity stack) {
        return (NewFeedFragment) stack.getSupportFragmentManager().findFragmentByTag(StackedActivity.FRAGMENT_TAG);
    }

    static FeedPageFragment current(StackedActivity stack) {
        return feed(stack).getCurrentFragment();
    }

    /** A page plays once its thumbnail has faded and its progress bar moves. */
    static boolean playing(FeedPageFragment page) {
        View view = page.getView();
        return view.findViewById(R.id.feedThumbnail).getVisibility() == View.INVISIBLE
                && ((ProgressBar) view.findViewById(R.id.feedVideoProgress)).getProgress() > 0;
    }

    /** Lets the main looper's clock run on by the given time (for the app's delayed steps). */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the sliding panel's settling to its end: Robolectric draws no frames, so the panel's
     * computeScroll, which a frame would call, is called here.
     */
    static void slide(StackedActivity stack) {
        SlidingUpPanelLayout panel = stack.findViewById(R.id.mainSlidingLayout);
        for (int i = 0; i < 60; i++) {
            panel.computeScroll();
            idle(16);
        }
    }

    static int imageOf(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A finger's tap (or two quick ones) on the view, as its gesture detector sees them. */
    static void tap(View view, boolean twice) {
        for (int i = 0; i < (twice ? 2 : 1); i++) {
            long down = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
            idle(60);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
            idle(60);
        }
        if (!twice) idle(400);
    }

    /** How many records of the stand-in's list join the user to key = id. */
    static int relations(String list, int userId, String key, int id) throws Exception {
        JSONArray all = Backend.store().getJSONArray(list);
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.optInt("user_id") == userId && r.has(key) && r.getInt(key) == id) n++;
        }
        return n;
    }

    /** The text of the app's last toast (PhoneController.makeToast shows it in its own view). */
}
