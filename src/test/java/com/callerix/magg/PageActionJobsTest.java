/*
 * Opens the page stack at a given page from a feed address and opens its more sheet. It then
 * checks what each action shows, which requests it sends and what the backend stores. The stack
 * helpers come from PageStackJobsTest, and openMore asserts that the sheet is expanded and visible
 * before a test goes on. Each test signs in on its own, because the admin actions need a different
 * account from the others. page and event read the backend's records after an action to confirm
 * its effect.
 */
package com.callerix.magg;

import static com.callerix.magg.PageStackJobsTest.POPULAR;
import static com.callerix.magg.PageStackJobsTest.SUBSCRIBINGS;
import static com.callerix.magg.PageStackJobsTest.current;
import static com.callerix.magg.PageStackJobsTest.feed;
import static com.callerix.magg.PageStackJobsTest.open;
import static com.callerix.magg.PageStackJobsTest.relations;
import static com.callerix.magg.PageStackJobsTest.slide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.function.InfoSaver;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The page stack's more sheet (StackedActivity, NewFeedFragment, DeleteCheckingDialog): report a
 * page with a reason, delete one's own page, subscribe, and an admin's hide and best.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageActionJobsTest {

    @Before
    public void setUp() {
        // Each test starts from the feed fixture; the sign-in is left to the test, which picks the
        // account.
        JobTestSupport.fresh("backend/feed.json");
    }

    @Test
    public void reportsAPageWithAReason() throws Exception {
        JobTestSupport.login("mina@mail.example", "password1");
        // Page 21 of the subscriptions feed is not the user's own, so the first button reads
        // Report.
        StackedActivity stack = openMore(SUBSCRIBINGS, 21);
        assertEquals("Report", text(stack, R.id.moreReportText));
        // hide and best are an admin's only
        assertFalse(stack.findViewById(R.id.moreHideBtn).isShown());
        assertFalse(stack.findViewById(R.id.moreBestBtn).isShown());

        // The report button swaps the sheet to the reason list, and a reason sends the report at
        // once and shows the done notice.
        stack.findViewById(R.id.moreReportBtn).performClick();
        assertEquals(View.VISIBLE, stack.findViewById(R.id.reportLayout).getVisibility());
        stack.findViewById(R.id.reportViolenceBtn).performClick();
        assertEquals(View.VISIBLE, stack.findViewById(R.id.reportDoneLayout).getVisibility());
        // The reported page leaves the stack, so the page after it becomes current and the pager
        // holds one page fewer.
        JobTestSupport.waitUntil("the reported page to leave the stack", () -> feed(stack).getCurrentPage().id == 20);
        assertEquals(19, feed(stack).getFeedVerticalPager().getAdapter().getCount());
        // The violence reason reaches the backend as report type 2, recorded with the page id in a
        // feed_report event.
        JSONObject report = event("feed_report");
        assertEquals(21, report.getInt("feed_id"));
        assertEquals(2, report.getInt("type"));
        assertEquals("feed-server.example", Backend.requests("POST", "/api/feed/report").get(0).getString("host"));

        // the notice closes by itself after three seconds
        PageStackJobsTest.idle(3000);
        // slide runs the panel's motion, after which the sheet is no longer open.
        slide(stack);
        assertFalse(stack.isSliderLayoutOpened());
    }

    @Test
    public void deletesOnesOwnPageAfterTheCheck() throws Exception {
        JobTestSupport.login("mina@mail.example", "password1");
        // as the profile's page grid opens one's own pages
        StackedActivity stack = openMore("https://api-server.example/api/feed/mine?user_id=1&limit=15", 23);
        // On one's own page the same button reads Delete, and the subscribe button is dimmed to
        // 0.3 alpha.
        assertEquals("Delete", text(stack, R.id.moreReportText));
        assertEquals(0.3f, stack.findViewById(R.id.moreSubscribeBtn).getAlpha(), 0.001f);

        // The delete button slides the sheet away first, and the check dialog is read only after
        // the panel has moved.
        stack.findViewById(R.id.moreReportBtn).performClick();
        slide(stack);
        Dialog check = ShadowDialog.getLatestDialog();
        assertEquals("Delete this page?", ((TextView) check.findViewById(R.id.deleteCheckingDialogMessage)).getText().toString());
        // Cancelling closes the dialog, and after the looper settles no DELETE has been sent.
        check.findViewById(R.id.deleteCheckingDialogCancelBtn).performClick();
        assertFalse(check.isShowing());
        JobTestSupport.settle(300);
        assertEquals(0, Backend.requests("DELETE", "/api/feed").size());

        // The sheet is opened again from the page's More button before the delete is confirmed.
        current(stack).getView().findViewById(R.id.feedMoreBtn).performClick();
        slide(stack);
        stack.findViewById(R.id.moreReportBtn).performClick();
        slide(stack);
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteCheckingDialogDeleteBtn).performClick();
        // it was the only page of the stack, so the stack closes
        JobTestSupport.waitUntil("the stack to close", stack::isFinishing);
        // The DELETE carries the page id form-encoded, the page is gone from the store, and the
        // profile is flagged to reload.
        assertEquals("id=23", Backend.requests("DELETE", "/api/feed").get(0).getString("body"));
        assertNull(page(23));
        assertTrue(InfoSaver.getInstance(RuntimeEnvironment.getApplication()).getHaveToUpdateProfile());
    }

    @Test
    public void subscribesFromTheMoreSheet() throws Exception {
        JobTestSupport.login("mina@mail.example", "password1");
        // The button reads Subscribe until subs_state on the page's user turns 1.
        StackedActivity stack = openMore(POPULAR, 22);
        assertEquals("Subscribe", text(stack, R.id.moreSubscribeText));
        stack.findViewById(R.id.moreSubscribeBtn).performClick();
        JobTestSupport.waitUntil("the subscription", () -> feed(stack).getCurrentUser().subs_state == 1);
        assertEquals("Subscribed to hana", JobTestSupport.lastToast());
        assertEquals("api.example", Backend.requests("POST", "/api/subscribe").get(0).getString("host"));
        // relations counts subscription records from user 1 to user 5: 1 after subscribing, 0
        // after undoing.
        assertEquals(1, relations("subscriptions", 1, "r_user_id", 5));

        // The sheet is closed and reopened before its text is checked again.
        slide(stack);
        current(stack).getView().findViewById(R.id.feedMoreBtn).performClick();
        assertEquals("Unsubscribe", text(stack, R.id.moreSubscribeText));
        stack.findViewById(R.id.moreSubscribeBtn).performClick();
        JobTestSupport.waitUntil("the unsubscription", () -> feed(stack).getCurrentUser().subs_state == 0);
        assertEquals("Unsubscribed from hana", JobTestSupport.lastToast());
        assertEquals(0, relations("subscriptions", 1, "r_user_id", 5));
    }

    @Test
    public void anAdminHidesAPageAndSendsItAsBest() throws Exception {
        // Only this account sees hide and best, and each sends its own request.
        JobTestSupport.login("ada@mail.example", "password4");
        StackedActivity stack = openMore(POPULAR, 21);
        stack.findViewById(R.id.moreHideBtn).performClick();
        JobTestSupport.waitUntil("the hide", () -> "The page is hidden.".equals(JobTestSupport.lastToast()));
        // Hide sends the page id as JSON, and the stored page gets hidden set to true.
        assertEquals("{\"id\":21}", Backend.requests("PUT", "/api/feed/hide").get(0).getString("body"));
        assertTrue(page(21).getBoolean("hidden"));

        stack.findViewById(R.id.moreBestBtn).performClick();
        JobTestSupport.waitUntil("the best", () -> "Sent as a best page.".equals(JobTestSupport.lastToast()));
        assertEquals("{\"feed_id\":21}", Backend.requests("POST", "/api/feed/fix").get(0).getString("body"));
        assertTrue(page(21).getBoolean("best"));

        // a call that fails says so
        Backend.reset("backend/feed.json");
        stack.findViewById(R.id.moreBestBtn).performClick();
        JobTestSupport.waitUntil("the failure", () -> "Something went wrong. Please try again.".equals(JobTestSupport.lastToast()));
        assertFalse(page(21).optBoolean("best"));
    }

    /** Opens the stack at the page and its more sheet, as the page's "More" button does. */
    private static StackedActivity openMore(String url, int pageId) throws Exception {
        // The wait is for the current fragment's view because the More button lives in it; slide
        // lets the panel finish expanding before its state is asserted.
        StackedActivity stack = open(url, pageId);
        JobTestSupport.waitUntil("the page", () -> current(stack) != null && current(stack).getView() != null);
        current(stack).getView().findViewById(R.id.feedMoreBtn).performClick();
        slide(stack);
        SlidingUpPanelLayout panel = stack.findViewById(R.id.mainSlidingLayout);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        assertEquals(View.VISIBLE, stack.findViewById(R.id.moreLayout).getVisibility());
        return stack;
    }

    private static String text(StackedActivity stack, int id) {
        return ((TextView) stack.findViewById(id)).getText().toString();
    }

    /**
     * Linear search of the stored pages by id, giving null once the page has been removed, as
     * after a delete.
     */
    private static JSONObject page(int id) throws Exception {
        JSONArray pages = Backend.store().getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            if (pages.getJSONObject(i).getInt("id") == id) return pages.getJSONObject(i);
        }
        return null;
    }

    /**
     * The first event of the kind in store order, or null if none was recorded.
     */
    private static JSONObject event(String kind) throws Exception {
        JSONArray events = Backend.store().getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("kind").equals(kind)) return events.getJSONObject(i);
        }
        return null;
    }
}
