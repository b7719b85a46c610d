/*
 * Drives the notifications tab of the main screen through Robolectric against a backend loaded
 * from a fixture. It then checks both the rows on screen and the records and requests the backend
 * kept. setUp resets the backend and signs in before every test, and openTab must run before row
 * is used, since it fills main and list. Rows are found by the start of their message among the
 * children the list has laid out. A test therefore scrolls before it looks for rows further down.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The notifications tab (tab 2): its kinds of message, paging, requests, subscribing back and taps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationsJobsTest {
    /**
     * main and list are set together by openTab and read by the helpers below, so they are null in
     * any test that has not called it.
     */
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from the fixture's records with a signed-in
        // session.
        JobTestSupport.fresh("backend/notifications.json");
        JobTestSupport.login("mina@mail.example", "password1");
    }

    private void openTab() {
        main = MainTabsJobsTest.openMain();
        list = main.findViewById(R.id.notificationRecycler);
    }

    /** The laid-out row whose message starts so, or null. */
    private View row(String start) {
        // Only children the RecyclerView has laid out are searched, so a row scrolled out of view
        // gives null even though the adapter holds it; the first match in layout order wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.notificationMessage);
            if (message != null && message.getText().toString().startsWith(start)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * True when any record has both values; optInt gives 0 for a missing or non-numeric key, so a
     * record lacking k1 still matches when v1 is 0.
     */
    private boolean has(JSONArray records, String k1, int v1, String k2, int v2) throws Exception {
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            if (r.optInt(k1) == v1 && r.optInt(k2) == v2) return true;
        }
        return false;
    }

    @Test
    public void notificationsShowEachKindPageOnAndOpenWhatTheyTellOf() throws Exception {
        // The real token is kept aside and an expired one saved, so the first load fails and the
        // load-failed layout and error toast can be checked.
        InfoSaver saver = InfoSaver.getInstance(RuntimeEnvironment.getApplication());
        String token = saver.getToken();
        saver.saveToken("expired-token");
        openTab();
        // Tab button 3 is the one that brings NOTIFICATION_TAB forward.
        main.findViewById(R.id.mainTabBtn3).performClick();
        assertEquals(MainActivity.NOTIFICATION_TAB, main.getCurrentTab());
        View failed = main.findViewById(R.id.notificationLoadFailedLayout);
        JobTestSupport.waitUntil("the load-failed layout", failed::isShown);
        assertEquals(main.getString(R.string.error_toast_message), JobTestSupport.lastToast());

        // With the real token back, a tap on the failed layout retries the load.
        saver.saveToken(token);
        failed.performClick();
        // 20 of 26, under the new mark and the day headers; the newest is new, so the tab is marked
        JobTestSupport.waitUntil("the first page", () -> list.isShown() && list.getAdapter().getItemCount() == 25);
        // The new mark on tab 3's icon stays visible until the tab is shown again, which the end
        // of this test checks.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainTabImage3_new).getVisibility());
        List<String> texts = JobTestSupport.visibleTexts(list);
        assertEquals("New", texts.get(0));
        assertTrue(texts.contains("Today"));
        assertNotNull(row("joon wants to subscribe to you."));
        assertNotNull(row("hana wants to subscribe to you."));
        assertNotNull(row("sora subscribed to you."));
        assertNotNull(row("sora liked your magazine."));

        // Scrolling is needed because row only searches laid-out children; position 9 brings the
        // older day's rows on screen.
        list.scrollToPosition(9);
        JobTestSupport.waitUntil("the older rows", () -> row("joon liked your page.") != null);
        assertNotNull(row("joon commented: Nice shot"));
        assertTrue(JobTestSupport.visibleTexts(list).contains("Yesterday"));

        // rows open the page, the page with its comments, the magazine
        row("joon liked your page.").performClick();
        // getNextStartedActivity removes the intent it returns, so each tap below is checked
        // against its own intent, in order.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        ArrayList<Page> pages = (ArrayList<Page>) page.getSerializableExtra(StackedActivity.PAGES_TAG);
        assertEquals(1, pages.get(0).id);
        assertFalse(page.getBooleanExtra("magg have to open comment", false));
        row("joon commented: Nice shot").performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getBooleanExtra("magg have to open comment", false));
        row("sora liked your magazine.").performClick();
        // The viewer starts only after a wait, so the intent is peeked until it is present and
        // then taken.
        JobTestSupport.waitUntil("the magazine viewer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MagazineViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, ((Magazine) viewer.getSerializableExtra("magg magazine tag")).pages.size());

        // the end of the list asks for the older ones after the last id, the last page asks no more
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        JobTestSupport.waitUntil("the second page", () -> list.getAdapter().getItemCount() == 31);
        List<JSONObject> asked = Backend.requests("GET", "/api/notification");
        assertEquals("direction=before&cursor_id=7", asked.get(asked.size() - 1).getString("query"));
        // Going to the top and back to the end would ask again if paging were still open; the
        // request count taken earlier must not change once the last page has come.
        list.scrollToPosition(0);
        JobTestSupport.settle(100);
        list.scrollToPosition(30);
        JobTestSupport.settle(300);
        assertEquals(asked.size(), Backend.requests("GET", "/api/notification").size());

        // showing the tab clears the mark
        main.findViewById(R.id.mainTabBtn0).performClick();
        main.findViewById(R.id.mainTabBtn3).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainTabImage3_new).getVisibility());
    }

    @Test
    public void requestsAreAcceptedOrDeclinedAndSubscribersSubscribedBack() throws Exception {
        openTab();
        main.findViewById(R.id.mainTabBtn3).performClick();
        // Both request rows must be laid out before their buttons can be found in them.
        JobTestSupport.waitUntil("the requests", () -> row("hana wants") != null && row("joon wants") != null);

        // Accepting turns the request into a subscription: the row's message changes, and the
        // store gains the subscription from user 4 to user 1 and loses the request.
        row("hana wants").findViewById(R.id.notificationSubscribeAcceptBtn).performClick();
        JobTestSupport.waitUntil("hana as a subscriber", () -> row("hana subscribed to you.") != null);
        JSONObject store = Backend.store();
        assertTrue(has(store.getJSONArray("subscriptions"), "user_id", 4, "r_user_id", 1));
        assertFalse(has(store.getJSONArray("requests"), "user_id", 4, "r_user_id", 1));

        // Declining drops the row and the request without adding a subscription, and the store is
        // left with 25 notifications.
        row("joon wants").findViewById(R.id.notificationSubscribeDeleteBtn).performClick();
        JobTestSupport.waitUntil("the declined request gone", () -> row("joon wants") == null);
        store = Backend.store();
        assertEquals(0, store.getJSONArray("requests").length());
        assertFalse(has(store.getJSONArray("subscriptions"), "user_id", 2, "r_user_id", 1));
        assertEquals(25, store.getJSONArray("notifications").length());

        // subscribe back to sora from her row, then undo it
        row("sora subscribed").findViewById(R.id.notificationImageLayout).performClick();
        // The toast is the subscribe_done string followed directly by the username, with no space
        // added.
        JobTestSupport.waitUntil("the subscription", () -> (main.getString(R.string.subscribe_done) + "sora").equals(JobTestSupport.lastToast()));
        assertTrue(has(Backend.store().getJSONArray("subscriptions"), "user_id", 1, "r_user_id", 3));
        // A second tap on the same image area undoes the subscription and shows the
        // unsubscribe_done toast.
        row("sora subscribed").findViewById(R.id.notificationImageLayout).performClick();
        JobTestSupport.waitUntil("the unsubscription", () -> (main.getString(R.string.unsubscribe_done) + "sora").equals(JobTestSupport.lastToast()));
        assertFalse(has(Backend.store().getJSONArray("subscriptions"), "user_id", 1, "r_user_id", 3));
        // the row itself opens her profile
        row("sora subscribed").performClick();
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StackedActivity.PROFILE_TYPE, profile.getIntExtra(StackedActivity.FRAGMENT_TYPE_TAG, -1));
        assertEquals("sora", ((User) profile.getSerializableExtra(StackedActivity.USER_TAG)).username);
    }
}
