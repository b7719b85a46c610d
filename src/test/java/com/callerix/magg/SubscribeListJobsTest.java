/*
 * Drives the subscriber and subscription lists end to end against a fixture backend. After logging
 * in as mina and tapping her profile's subscribers counter, it finds the two list RecyclerViews
 * inside the stacked activity's pager. It then checks paging, the tab switch, subscribing and
 * unsubscribing from rows, and opening a profile. Both lists are alive at once, so a change made
 * in one is checked in the other as well as in the backend's stored subscriptions. Row texts are
 * read through bound view holders, which is why scrolls and short settles come before each read.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.fragment.SubscribeUserFragment;
import com.callerix.magg.fragment.SubscribeUserListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The subscriber and subscription lists opened from a profile's counters. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SubscribeListJobsTest {
    /**
     * Set in setUp from the activity that the counter click starts; list() searches its fragments,
     * and the final profile is started from it.
     */
    private StackedActivity lists;

    @Before
    public void setUp() {
        JobTestSupport.fresh("backend/profile.json");
        JobTestSupport.login("mina@mail.example", "password1");
        MainActivity main = MainTabsJobsTest.openOwnProfile();
        main.findViewById(R.id.profileSubscribersBtn).performClick();
        // startNext hands back whatever activity the click launched; the cast fails at once if the
        // counter opens anything other than a StackedActivity.
        lists = (StackedActivity) JobTestSupport.startNext(main);
    }

    @Test
    public void bothTabsPageSubscribeAndOpenProfiles() {
        // Both lists are looked up before any data arrives. The ViewPager's default offscreen
        // limit of one keeps both of its two pages created, so each child fragment already has its
        // view.
        RecyclerView subscribers = list(SubscribeUserListFragment.SUBSCRIBERS_TYPE);
        RecyclerView subscribings = list(SubscribeUserListFragment.SUBSCRIBING_TYPE);
        // a title row, then the 20 newest of mina's 23 subscribers
        JobTestSupport.waitUntil("the first subscribers", () -> subscribers.getAdapter().getItemCount() == 21);
        // Position 0 is the title card: it shows the server's total of 23, not the 20 rows loaded
        // so far.
        assertEquals("23", text(subscribers, 0, R.id.userCardTitleCount));
        assertEquals("Subscribers", text(subscribers, 0, R.id.userCardTitleText));
        assertEquals("fan24", text(subscribers, 1, R.id.userCardUsername));
        // Bringing the last loaded row into view loads the next page: 21 items plus the 3
        // remaining subscribers gives 24.
        subscribers.scrollToPosition(20);
        JobTestSupport.waitUntil("the last subscribers", () -> subscribers.getAdapter().getItemCount() == 24);
        // The whole query string is compared, so renaming or reordering the paging parameters
        // breaks this check.
        assertTrue(Backend.requests("GET", "/api/subscribe").stream().anyMatch(r -> r.optString("query")
                .equals("type=subscribers&user_id=1&direction=before&cursor_id=5")));
        subscribers.scrollToPosition(23);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out yet, so the
        // list is given time to bind position 23, the oldest subscriber.
        JobTestSupport.settle(200);
        assertEquals("joon", text(subscribers, 23, R.id.userCardUsername));

        lists.findViewById(R.id.subscribingText).performClick();
        assertEquals(1, ((ViewPager) lists.findViewById(R.id.subscribeUserViewPager)).getCurrentItem());
        // Two items means the title row plus mina's single subscription.
        JobTestSupport.waitUntil("mina's subscription", () -> subscribings.getAdapter().getItemCount() == 2);
        assertEquals("joon", text(subscribings, 1, R.id.userCardUsername));

        // subscribing from one list shows in the other, unsubscribing from a row needs no dialog
        subscribers.scrollToPosition(1);
        JobTestSupport.settle(200);
        subscribers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.userCardSubscribeBtn).performClick();
        JobTestSupport.waitUntil("the subscribe toast", () -> "Subscribed to fan24".equals(JobTestSupport.lastToast()));
        assertTrue(relation(1, 24));
        JobTestSupport.settle(200);
        // Only a settle, no wait: the subscribing list already holds the new row, with fan24 above
        // joon and the title count raised to 2.
        assertEquals(3, subscribings.getAdapter().getItemCount());
        assertEquals("2", text(subscribings, 0, R.id.userCardTitleCount));
        assertEquals("fan24", text(subscribings, 1, R.id.userCardUsername));

        // Position 2 is now joon. A single click unsubscribes without any confirmation step, since
        // only the toast is awaited.
        subscribings.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.userCardSubscribeBtn).performClick();
        JobTestSupport.waitUntil("the unsubscribe toast", () -> "Unsubscribed from joon".equals(JobTestSupport.lastToast()));
        assertFalse(relation(1, 2));
        // The count falls to 1 while joon's row stays in place, which is why position 2 can still
        // be clicked below.
        assertEquals("1", text(subscribings, 0, R.id.userCardTitleCount));

        // a row opens that user's profile
        subscribings.findViewHolderForAdapterPosition(2).itemView.performClick();
        Activity joon = JobTestSupport.startNext(lists);
        JobTestSupport.waitUntil("joon's profile", () -> JobTestSupport.visibleTexts(joon.getWindow().getDecorView()).contains("River walks"));
        assertTrue(JobTestSupport.visibleTexts(joon.getWindow().getDecorView()).contains("joon"));
    }

    /**
     * Finds the SubscribeUserFragment by the stacked activity's fragment tag, then the child
     * fragment whose type argument matches; throws AssertionError when no child has that type.
     */
    private RecyclerView list(int type) {
        SubscribeUserFragment users = (SubscribeUserFragment) lists.getSupportFragmentManager()
                .findFragmentByTag(StackedActivity.FRAGMENT_TAG);
        for (Fragment f : users.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt(SubscribeUserListFragment.SUBSCRIBE_TYPE_TAG) == type) {
                return f.getView().findViewById(R.id.subscribeUserRecycler);
            }
        }
        throw new AssertionError("No list of type " + type);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Scans the backend store for a row from user_id to r_user_id. The pair is ordered, so
     * relation(1, 24) means user 1 subscribes to 24. User 1 is mina, the user_id in the paging
     * query.
     */
    private static boolean relation(int from, int to) {
        JSONArray rows = Backend.store().optJSONArray("subscriptions");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r.optInt("user_id") == from && r.optInt("r_user_id") == to) return true;
        }
        return false;
    }
}
