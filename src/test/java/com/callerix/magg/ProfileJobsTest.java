/*
 * Tests profiles: the logged-in user's own profile in MainActivity's fourth tab, and other users'
 * profiles opened in StackedActivity. Each test reseeds Backend from backend/profile.json and logs
 * in, then clicks through the UI. It checks the views against Backend's recorded requests and its
 * subscriptions, requests and blocks lists. openProfile opens a profile the way the app's lists
 * do, with a User parsed from a direct server call, and waits until the profile has asked for its
 * user. The web view test takes the WebViewClient from the shadow and calls its callbacks by hand,
 * since Robolectric loads no real pages.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.activity.WebViewActivity;
import com.callerix.magg.adapter.ProfileMagazineAdapter;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.object.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Profiles: one's own in MainActivity's profile tab, another user's in StackedActivity; subscribing,
 * blocking and the in-app web view opened from a profile's link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileJobsTest {
    /**
     * The token saved at login. failedLoadOffersARetry swaps in a bad one and then restores this
     * one for the retry.
     */
    private String token;

    @Before
    public void setUp() {
        JobTestSupport.fresh("backend/profile.json");
        JobTestSupport.login("mina@mail.example", "password1");
        token = InfoSaver.getInstance(RuntimeEnvironment.getApplication()).getToken();
    }

    @Test
    public void ownProfileShowsUserPagesAndMagazinesWithPaging() {
        // setup runs the activity to resumed; tab button 4 opens the own profile.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainTabBtn4).performClick();
        RecyclerView pages = main.findViewById(R.id.profilePagesRecycler);
        // Pages come 15 per request (limit=15), so 15 items means the first batch has arrived.
        JobTestSupport.waitUntil("the first 15 pages", () -> pages.getAdapter().getItemCount() == 15);
        JobTestSupport.settle(300);
        View root = main.getWindow().getDecorView();
        assertTrue(JobTestSupport.visibleTexts(root).containsAll(java.util.Arrays.asList(
                "mina", "Short clips of my city", "mina.example/about", "Edit profile")));

        // the bottom of the scroller asks for the pages before the last one shown
        ((NestedScrollView) main.findViewById(R.id.profileScroller)).scrollTo(0, 100000);
        JobTestSupport.waitUntil("the last 2 pages", () -> pages.getAdapter().getItemCount() == 17);
        assertTrue(Backend.requests("GET", "/api/feed/mine").stream()
                .anyMatch(r -> r.optString("query").equals("user_id=1&limit=15&direction=before&cursor_id=3")));

        // the magazines tab pages the same way; its grid fills its last row with blanks
        main.findViewById(R.id.profileScrappedText).performClick();
        RecyclerView magazines = main.findViewById(R.id.profileMagazinesRecycler);
        JobTestSupport.waitUntil("mina's first 15 magazines", () -> magazines.getAdapter().getItemCount() == 15);
        assertEquals(View.VISIBLE, magazines.getVisibility());
        ((NestedScrollView) main.findViewById(R.id.profileScroller)).scrollTo(0, 100000);
        // The grid pads its last row with id -1, so after the last batch its ids end in 3, 1
        // followed by two blanks.
        JobTestSupport.waitUntil("mina's last magazine", () -> magazineIds(magazines).endsWith("3, 1, -1, -1]"));
        assertTrue(Backend.requests("GET", "/api/magazine/mine").stream()
                .anyMatch(r -> r.optString("query").equals("user_id=1&limit=15&direction=before&cursor_id=3")));

        // a page opens the stack of these pages, to be continued from the profile's list
        pages.scrollToPosition(0);
        // settle lets the recycler lay out after the scroll back, so a view holder exists at
        // position 1.
        JobTestSupport.settle(100);
        pages.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent feed = shadowOf(main).getNextStartedActivity();
        assertEquals(StackedActivity.FEED_TYPE, feed.getIntExtra(StackedActivity.FRAGMENT_TYPE_TAG, -1));
        assertEquals(1, feed.getIntExtra(StackedActivity.POSITION_TAG, -1));
        // The stack gets the list URL without a cursor, the position of the clicked page and the
        // feed type, so it can page on from the profile's list.
        assertEquals("https://api-server.example/api/feed/mine?user_id=1&limit=15", feed.getStringExtra(StackedActivity.URL_TAG));
    }

    @Test
    public void failedLoadOffersARetry() {
        // A token the backend doesn't know makes the profile load fail and show the retry layout.
        InfoSaver.getInstance(RuntimeEnvironment.getApplication()).saveToken("expired");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainTabBtn4).performClick();
        View failed = main.findViewById(R.id.profileLoadFailedLayout);
        JobTestSupport.waitUntil("the failed load", () -> failed.getVisibility() == View.VISIBLE);
        // Volley sends a refused call once more: its answer must come before the retry
        JobTestSupport.settle(1000);

        InfoSaver.getInstance(RuntimeEnvironment.getApplication()).saveToken(token);
        // The failed layout itself is the retry button; it turns INVISIBLE once the 15 pages load
        // with the restored token.
        failed.performClick();
        RecyclerView pages = main.findViewById(R.id.profilePagesRecycler);
        JobTestSupport.waitUntil("the pages on retry", () -> pages.getAdapter().getItemCount() == 15);
        assertEquals(View.INVISIBLE, failed.getVisibility());
    }

    @Test
    public void anotherUsersProfileIsLockedWhilePrivate() {
        // User 3 is private and not followed, so the pages and magazines areas both show their
        // locked layouts and the pages recycler stays empty.
        StackedActivity sora = openProfile(3);
        assertTrue(JobTestSupport.visibleTexts(sora.getWindow().getDecorView()).contains("sora"));
        JobTestSupport.waitUntil("sora's locked pages", () -> sora.findViewById(R.id.pagePrivateLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, sora.findViewById(R.id.profilePrivateIcon).getVisibility());
        assertEquals(View.VISIBLE, sora.findViewById(R.id.magazinePrivateLayout).getVisibility());
        assertEquals(0, ((RecyclerView) sora.findViewById(R.id.profilePagesRecycler)).getAdapter().getItemCount());
        assertTrue(JobTestSupport.visibleTexts(sora.getWindow().getDecorView()).contains("This account is private."));

        // User 2 is public with one page and one magazine; the grid shows that magazine as [2, -1,
        // -1], one card padded by two blanks.
        StackedActivity joon = openProfile(2);
        RecyclerView pages = joon.findViewById(R.id.profilePagesRecycler);
        JobTestSupport.waitUntil("joon's page", () -> pages.getAdapter().getItemCount() == 1);
        JobTestSupport.waitUntil("joon's magazine", () -> magazineIds(joon.findViewById(R.id.profileMagazinesRecycler)).equals("[2, -1, -1]"));
        assertEquals(View.GONE, joon.findViewById(R.id.profilePrivateIcon).getVisibility());
        assertTrue(Backend.requests("GET", "/api/user").stream().anyMatch(r -> r.optString("query").equals("id=2")));

        // his magazine's owner actions (edit, delete) are not offered to me
        joon.findViewById(R.id.profileScrappedText).performClick();
        JobTestSupport.settle(300);
        ((RecyclerView) joon.findViewById(R.id.profileMagazinesRecycler)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profileMagazineCard).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void subscribeAndUnsubscribeFromProfile() {
        StackedActivity joon = openProfile(2);
        View subscribe = joon.findViewById(R.id.profileSubscribeBtn);
        // mina subscribes to joon already: the button asks before it unsubscribes
        subscribe.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.unsubscribeCheckingDialogUnsubscribeBtn).performClick();
        JobTestSupport.waitUntil("the unsubscribe toast", () -> "Unsubscribed from joon".equals(JobTestSupport.lastToast()));
        assertFalse(subscribed("subscriptions", 1, 2));
        // subscribersCountShown reads the count the profile passes to its subscribers screen, so
        // it checks that the profile updated its own count: 0 after unsubscribing, 1 after
        // subscribing.
        assertEquals(0, subscribersCountShown(joon));

        subscribe.performClick();
        JobTestSupport.waitUntil("the subscribe toast", () -> "Subscribed to joon".equals(JobTestSupport.lastToast()));
        assertTrue(subscribed("subscriptions", 1, 2));
        assertEquals(1, subscribersCountShown(joon));
        // get(0) is the only subscribe POST in this test, sent as JSON naming user 2.
        assertEquals("{\"r_user_id\":2}", Backend.requests("POST", "/api/subscribe").get(0).optString("body"));

        // a private user gets a request, shown as requested, that can be taken back
        StackedActivity sora = openProfile(3);
        sora.findViewById(R.id.profileSubscribeBtn).performClick();
        JobTestSupport.waitUntil("the request toast", () -> "Subscription requested to sora".equals(JobTestSupport.lastToast()));
        TextView state = sora.findViewById(R.id.profileSubscribeBtnText);
        assertEquals("Requested", state.getText().toString());
        assertEquals(View.VISIBLE, state.getVisibility());
        assertTrue(subscribed("requests", 1, 3));
        assertFalse(subscribed("subscriptions", 1, 3));

        // A second click on a pending request opens the same confirm dialog, and confirming
        // removes the request row.
        sora.findViewById(R.id.profileSubscribeBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.unsubscribeCheckingDialogUnsubscribeBtn).performClick();
        JobTestSupport.waitUntil("the cancel toast", () -> "Subscription request canceled.".equals(JobTestSupport.lastToast()));
        assertFalse(subscribed("requests", 1, 3));
    }

    @Test
    public void blockAndUnblockFromProfile() {
        StackedActivity joon = openProfile(2);
        joon.findViewById(R.id.profileSettingsBtn).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        assertEquals("Block", ((TextView) more.findViewById(R.id.profileBlockText)).getText().toString());
        // The block writes a row with b_user_id 2 to Backend's blocks list and sends it as a JSON
        // POST.
        more.findViewById(R.id.profileBlockBtn).performClick();
        JobTestSupport.waitUntil("the block toast", () -> "Block list updated: joon".equals(JobTestSupport.lastToast()));
        assertTrue(subscribed("blocks", 1, 2));
        assertEquals("{\"b_user_id\":2}", Backend.requests("POST", "/api/block_user").get(0).optString("body"));

        // a blocked user can't be subscribed to
        JobTestSupport.settle(500);
        int posts = Backend.requests("POST", "/api/subscribe").size();
        joon.findViewById(R.id.profileSubscribeBtn).performClick();
        // The toast comes at once from the click, and no subscribe POST is added.
        assertEquals("Unblock this user first.", JobTestSupport.lastToast());
        assertEquals(posts, Backend.requests("POST", "/api/subscribe").size());

        joon.findViewById(R.id.profileSettingsBtn).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // The same settings dialog now offers Unblock, since the profile holds the blocked state.
        assertEquals("Unblock", ((TextView) again.findViewById(R.id.profileBlockText)).getText().toString());
        again.findViewById(R.id.profileBlockBtn).performClick();
        JobTestSupport.waitUntil("the unblock", () -> !subscribed("blocks", 1, 2));
        // The unblock is a DELETE whose recorded body is the form pair b_user_id=2, unlike the
        // block's JSON POST.
        assertEquals("b_user_id=2", Backend.requests("DELETE", "/api/block_user").get(0).optString("body"));
    }

    @Test
    public void profileLinkOpensWebViewToCopyOpenAndShare() {
        // MainTabsJobsTest.openOwnProfile opens the own profile, whose link button shows the saved
        // URL.
        MainActivity main = MainTabsJobsTest.openOwnProfile();
        main.findViewById(R.id.profileUrlBtn).performClick();
        WebViewActivity web = (WebViewActivity) JobTestSupport.startNext(main);
        WebView webView = web.findViewById(R.id.webView);
        assertEquals("https://mina.example/about", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://mina.example/about", ((TextView) web.findViewById(R.id.webViewUrl)).getText().toString());

        // the page the user went on to is what the menu acts on
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://mina.example/more");
        web.findViewById(R.id.webViewMoreBtn).performClick();
        assertEquals(View.VISIBLE, web.findViewById(R.id.webViewMoreLayout).getVisibility());
        web.findViewById(R.id.webViewCopyLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://mina.example/more", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied to the clipboard.", JobTestSupport.lastToast());
        // After copying, the menu layout is hidden again with INVISIBLE.
        assertEquals(View.INVISIBLE, web.findViewById(R.id.webViewMoreLayout).getVisibility());

        web.findViewById(R.id.webViewOpenBrowser).performClick();
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://mina.example/more", browser.getDataString());

        web.findViewById(R.id.webViewShare).performClick();
        // Share goes through a chooser, so the send Intent is read from inside the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(web).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://mina.example/more", share.getStringExtra(Intent.EXTRA_TEXT));

        // store links leave the app; other links stay in the web view
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=app.example"));
        assertEquals("market://details?id=app.example", shadowOf(web).getNextStartedActivity().getDataString());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://mina.example/next");
        assertEquals("https://mina.example/next", shadowOf(webView).getLastLoadedUrl());
    }

    /** Opens a user's profile the way the app's lists do (StackedActivity.goToUser). */
    private StackedActivity openProfile(int userId) {
        // Tab 1 and a User parsed from the server match how the app's lists open a profile. The
        // wait holds until the profile's own request for this id is recorded, and settle lets its
        // answer fill the views.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StackedActivity.class);
        intent.putExtra(StackedActivity.FRAGMENT_TYPE_TAG, StackedActivity.PROFILE_TYPE);
        intent.putExtra(StackedActivity.ACTIVATED_TAB_TAG, 1);
        intent.putExtra(StackedActivity.USER_TAG, fetchUser(userId));
        StackedActivity activity = (StackedActivity) JobTestSupport.start(intent);
        JobTestSupport.waitUntil("the profile", () -> Backend.requests("GET", "/api/user").stream()
                .anyMatch(r -> r.optString("query").equals("id=" + userId)));
        JobTestSupport.settle(500);
        return activity;
    }

    /** The user as the app's lists get it from the server. */
    private static User fetchUser(int id) {
        try {
            // Fetches the user directly with the saved token. Any failure is wrapped in
            // IllegalStateException, so tests without throws clauses can call it.
            HttpURLConnection connection = (HttpURLConnection) new URL("https://server.example/api/user?id=" + id).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + InfoSaver.getInstance(RuntimeEnvironment.getApplication()).getToken());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(bytes);
            }
            return JsonParser.getUser(new JSONObject(bytes.toString(StandardCharsets.UTF_8)).getJSONObject("result"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The subscriber count the profile hands to its subscriber list. */
    private static int subscribersCountShown(StackedActivity profile) {
        // Clicking the subscribers button starts the list activity; the count extra is -1 if the
        // profile didn't pass one.
        profile.findViewById(R.id.profileSubscribersBtn).performClick();
        return shadowOf(profile).getNextStartedActivity().getIntExtra(StackedActivity.SUBSCRIBERS_COUNT_TAG, -1);
    }

    /** The magazine ids in a profile's grid, which pads its last row with id -1. */
    private static String magazineIds(RecyclerView grid) {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        // Reads the adapter's magazines field directly, so padding entries appear in the list with
        // id -1.
        for (com.callerix.magg.object.Magazine m : ((ProfileMagazineAdapter) grid.getAdapter()).magazines) ids.add(m.id);
        return ids.toString();
    }

    /** Whether the stand-in holds the relation from one user to another (subscriptions, requests, blocks). */
    private static boolean subscribed(String list, int from, int to) {
        // Blocks store the other user under b_user_id, and subscriptions and requests under
        // r_user_id; a row matches on user_id equal to from and that key equal to to.
        String key = list.equals("blocks") ? "b_user_id" : "r_user_id";
        org.json.JSONArray rows = Backend.store().optJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r.optInt("user_id") == from && r.optInt(key) == to) return true;
        }
        return false;
    }
}
