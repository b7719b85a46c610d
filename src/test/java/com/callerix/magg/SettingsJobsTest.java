/*
 * Robolectric tests drive the settings screen reached from the signed-in user's own profile
 * against a fake backend loaded from a JSON fixture. Each test checks both the requests the screen
 * sends and what the backend store holds afterwards. setUp resets the backend, logs in, opens the
 * own profile, clicks its settings button and starts the activity that click queued. The tests
 * then click views, poll with waitUntil for the asynchronous results, and read Backend.requests
 * and Backend.store.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.BlockedUserActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.ScrappedPagesActivity;
import com.callerix.magg.activity.SettingsActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.activity.WebViewActivity;
import com.callerix.magg.adapter.BlockedUserAdapter;
import com.callerix.magg.adapter.ScrappedPagesAdapter;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.object.Page;
import com.kyleduo.switchbutton.SwitchButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** Settings opened from one's own profile: switches, information, blocked users and scrapped pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsJobsTest {
    /**
     * Kept so the first test can hand the settings result back to the profile screen and watch it
     * react.
     */
    private MainActivity main;
    private SettingsActivity settings;

    /**
     * The fixture is loaded before logging in, and the settings screen is the activity the
     * profile's button click queued, so each test begins on a fresh SettingsActivity over an
     * unchanged store.
     */
    @Before
    public void setUp() {
        JobTestSupport.fresh("backend/settings.json");
        JobTestSupport.login("mina@mail.example", "password1");
        main = MainTabsJobsTest.openOwnProfile();
        main.findViewById(R.id.profileSettingsBtn).performClick();
        settings = (SettingsActivity) JobTestSupport.startNext(main);
    }

    @Test
    public void pushPrivateModeAndSaveOriginalSwitches() throws Exception {
        // The same InfoSaver instance is read after each click to check the locally kept value
        // next to the backend's.
        InfoSaver saver = InfoSaver.getInstance(settings);
        assertEquals("3.2.1", ((TextView) settings.findViewById(R.id.settingsVersionInfo)).getText().toString());

        // Turning push off sends the first PUT to /api/user, with the flag as a string, and the
        // stored user follows.
        settings.findViewById(R.id.settingsPushNotificationSwitchBtn).performClick();
        JobTestSupport.waitUntil("push off", () -> !saver.getPushNotification());
        assertEquals("{\"push_enable\":\"false\"}", Backend.requests("PUT", "/api/user").get(0).getString("body"));
        assertFalse(user(1).getBoolean("push_enable"));

        // The toast appears at once, while the level change and the second PUT come later, so only
        // the saver's level is polled.
        settings.findViewById(R.id.settingsPrivateModeSwitchBtn).performClick();
        assertEquals("Your account is now private.", JobTestSupport.lastToast());
        JobTestSupport.waitUntil("the private account", () -> saver.getUser().level == 1);
        assertEquals("{\"level\":\"1\"}", Backend.requests("PUT", "/api/user").get(1).getString("body"));
        assertEquals(1, user(1).getInt("level"));

        // The save-original switch changes only the local setting: the PUT count stays at the two
        // sent before.
        settings.findViewById(R.id.settingsSaveOriginalSwitchBtn).performClick();
        assertFalse(saver.getSaveOriginal());
        assertEquals(2, Backend.requests("PUT", "/api/user").size());

        // leaving reports the change of mode, and the profile shows the lock
        settings.onBackPressed();
        // Robolectric does not deliver activity results by itself, so the recorded result code and
        // intent are passed to the profile screen with receiveResult.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        JobTestSupport.waitUntil("the lock on the profile", () -> main.findViewById(R.id.profilePrivateIcon).getVisibility() == View.VISIBLE);
    }

    @Test
    public void refusedPushAndPrivateModeChangesAreNotKept() {
        // The saved token is replaced with "expired" so the backend refuses the change. After the
        // PUT is seen, settle waits 300 ms so that any late reversal of the push flag has time to
        // happen before it is checked.
        InfoSaver.getInstance(settings).saveToken("expired");
        settings.findViewById(R.id.settingsPushNotificationSwitchBtn).performClick();
        JobTestSupport.waitUntil("the refused change", () -> Backend.requests("PUT", "/api/user").size() >= 1);
        JobTestSupport.settle(300);
        assertTrue(InfoSaver.getInstance(settings).getPushNotification());

        // a refused private mode: the switch goes back, the user is told, and nothing is sent again
        SwitchButton privateMode = settings.findViewById(R.id.settingsPrivateModeSwitchBtn);
        privateMode.performClick();
        JobTestSupport.waitUntil("the refused mode", () -> !privateMode.isChecked());
        assertEquals(settings.getString(R.string.error_toast_message), JobTestSupport.lastToast());
        // The PUT count is taken before settling and compared after it, so any retry of the
        // refused change would fail the test.
        int sent = Backend.requests("PUT", "/api/user").size();
        JobTestSupport.settle(300);
        assertEquals(sent, Backend.requests("PUT", "/api/user").size());
    }

    @Test
    public void termsMailAndStoreOpenOtherScreens() {
        settings.findViewById(R.id.settingsTermsAndConditionsBtn).performClick();
        // Each button starts an activity, and getNextStartedActivity takes them off the shadow's
        // queue in order.
        Intent terms = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        WebViewActivity web = (WebViewActivity) JobTestSupport.start(terms);
        assertEquals("http://app.example/terms", shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        settings.findViewById(R.id.settingsCustomerServiceBtn).performClick();
        // The started intent wraps the mail intent under EXTRA_INTENT, so the extras are read from
        // the inner intent.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("contact@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail text carries the app version, the OS and the user code of the logged-in user.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Version: 3.2.1, OS: Android, User code: u-1"));

        settings.findViewById(R.id.settingsVersionInfoBtn).performClick();
        assertEquals("market://details?id=com.callerix.magg", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void blockedUsersPageAndUnblock() {
        settings.findViewById(R.id.settingsBlockedUserBtn).performClick();
        BlockedUserActivity blocked = (BlockedUserActivity) JobTestSupport.startNext(settings);
        RecyclerView list = blocked.findViewById(R.id.blockedUserRecycler);
        // The first load holds 20 users, newest first, so row 0 is user23.
        JobTestSupport.waitUntil("the first 20 blocked users", () -> list.getAdapter().getItemCount() == 20);
        assertEquals("user23", text(list, 0, R.id.userCardUsername));
        // Scrolling to the last row makes the screen ask for the rows before cursor_id=2.
        list.scrollToPosition(19);
        JobTestSupport.waitUntil("the rest after the last shown", () -> Backend.requests("GET", "/api/block_user").stream()
                .anyMatch(r -> r.optString("query").equals("direction=before&cursor_id=2")));
        // The non-null check on index 20 keeps the count alone from counting as proof that the row
        // has arrived.
        JobTestSupport.waitUntil("the last blocked user", () -> list.getAdapter().getItemCount() == 21
                && ((BlockedUserAdapter) list.getAdapter()).users.get(20) != null);
        assertEquals("user03", ((BlockedUserAdapter) list.getAdapter()).users.get(20).username);

        // Position 0 must be laid out again before its view holder can be fetched after the scroll
        // down.
        list.scrollToPosition(0);
        JobTestSupport.settle(200);
        // Unblocking the top row removes it, so the count drops from 21 to 20 and user22 moves to
        // row 0.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.userCardUnblockBtn).performClick();
        JobTestSupport.waitUntil("the unblocked row gone", () -> list.getAdapter().getItemCount() == 20);
        JobTestSupport.settle(200);
        assertEquals("user22", text(list, 0, R.id.userCardUsername));
        // The DELETE body is form-encoded with the blocked user's id, and the store's blocks
        // shrink to 20.
        assertEquals("b_user_id=23", Backend.requests("DELETE", "/api/block_user").get(0).optString("body"));
        assertEquals(20, Backend.store().optJSONArray("blocks").length());
    }

    @Test
    public void scrappedPagesPageOpenAndUnscrapSeveral() throws Exception {
        settings.findViewById(R.id.settingsScrappedPagesBtn).performClick();
        ScrappedPagesActivity scrapped = (ScrappedPagesActivity) JobTestSupport.startNext(settings);
        RecyclerView grid = scrapped.findViewById(R.id.scrappedPagesRecycler);
        // the first 15 fill the screen's grid, whose end asks for the rest at once
        JobTestSupport.waitUntil("the rest after the last shown", () -> Backend.requests("GET", "/api/feed/mine").stream()
                .anyMatch(r -> r.optString("query").equals("user_id=1&is_scrap=true&limit=15&direction=before&cursor_id=2")));
        // The first 15 pages and the one fetched after cursor 2 make 16. Ids run downward, so the
        // last page has id 1.
        JobTestSupport.waitUntil("all 16 scrapped pages", () -> grid.getAdapter().getItemCount() == 16
                && ((ScrappedPagesAdapter) grid.getAdapter()).pages.get(15) != null);
        assertEquals(1, ((ScrappedPagesAdapter) grid.getAdapter()).pages.get(15).id);

        // a page opens the stack of scrapped pages
        grid.scrollToPosition(0);
        JobTestSupport.settle(200);
        // The third cell opens a StackedActivity with the loaded pages, its position and the
        // first-page URL, so the stack can keep paging.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent feed = shadowOf(scrapped).getNextStartedActivity();
        // The start may go through the application context instead of the activity, so the
        // application's shadow is checked when the activity's queue is empty.
        if (feed == null) feed = shadowOf(scrapped.getApplication()).getNextStartedActivity();
        assertEquals(StackedActivity.FEED_TYPE, feed.getIntExtra(StackedActivity.FRAGMENT_TYPE_TAG, -1));
        assertEquals(2, feed.getIntExtra(StackedActivity.POSITION_TAG, -1));
        // Ids run 16, 15, 14 from the top, so position 2 holds page 14.
        assertEquals(14, ((ArrayList<Page>) feed.getSerializableExtra(StackedActivity.PAGES_TAG)).get(2).id);
        assertEquals("https://api.backend.example/api/feed/mine?user_id=1&is_scrap=true&limit=15", feed.getStringExtra(StackedActivity.URL_TAG));

        // edit mode: nothing selected is refused, two selected are unscrapped at once
        View unscrap = scrapped.findViewById(R.id.scrappedPagesUnscrapBtn);
        // The first click enters edit mode, so only the second is refused for having nothing
        // selected.
        unscrap.performClick();
        unscrap.performClick();
        assertEquals("Select at least one page.", JobTestSupport.lastToast());
        JobTestSupport.settle(100);
        // In edit mode a cell click selects the page instead of opening it. Positions 0 and 1 are
        // pages 16 and 15, sent together in one DELETE.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        unscrap.performClick();
        JobTestSupport.waitUntil("the unscrapped pages gone", () -> grid.getAdapter().getItemCount() == 14);
        assertEquals("{\"feed_id\":[16,15]}", Backend.requests("DELETE", "/api/scrap").get(0).getString("body"));
        assertEquals(14, Backend.store().optJSONArray("scraps").length());
        // Unscrapping leaves edit mode, and 14 pages remain both in the grid and in the store.
        assertFalse(scrapped.isEditing());
    }

    /**
     * User ids start at 1 while the store's array starts at 0, so user(1) is element 0.
     */
    private static JSONObject user(int id) throws Exception {
        return Backend.store().getJSONArray("users").getJSONObject(id - 1);
    }

    /**
     * The row must be laid out on screen, since findViewHolderForAdapterPosition gives null for a
     * position that has no bound view.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
