/*
 * Checks MainActivity's discover tab against a stubbed backend: trending users in a RecyclerView,
 * and trending and subscribed magazines as rows added to LinearLayouts, with the subscribed list
 * paged by scrolling. The first test follows clicks out to the profile and the magazine viewer by
 * reading the intents they start. The second installs a refused token so both sections show their
 * retry layouts, then restores it so the retries fill them.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The main screen's tab 1: trending users with a page each, trending and subscribed magazines. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DiscoverPeopleJobsTest {

    @Before
    public void setUp() {
        // Every test starts from the discover fixture with a signed-in user.
        JobTestSupport.fresh("backend/discover_people.json");
        JobTestSupport.login("mina@mail.example", "password1");
    }

    /**
     * Returns null while the position has no bound holder, before layout or once scrolled off, so
     * waits can poll it without throwing.
     */
    private static View card(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    @Test
    public void peopleTabShowsTrendingUsersAndPagesThroughSubscribedMagazines() throws Exception {
        MainActivity main = MainTabsJobsTest.openMain();
        main.findViewById(R.id.mainTabBtn1).performClick();
        assertEquals(MainActivity.DISCOVER_TAB, main.getCurrentTab());

        // users ranked by subscribers, each with the newest page or the placeholder
        RecyclerView users = main.findViewById(R.id.discoverTrendingUserRecycler);
        // Waiting for the second card's holder as well as the count ensures both rows are bound
        // before their names are read.
        JobTestSupport.waitUntil("the trending users", () -> users.getAdapter().getItemCount() == 2 && card(users, 1) != null);
        assertEquals("joon", ((TextView) card(users, 0).findViewById(R.id.trendingUserUsername)).getText().toString());
        assertEquals("sora", ((TextView) card(users, 1).findViewById(R.id.trendingUserUsername)).getText().toString());
        // The card's page image arrives after the card binds, so it gets its own wait.
        JobTestSupport.waitUntil("joon's page", () -> ((ImageView) card(users, 0).findViewById(R.id.trendingUserFeed)).getDrawable() != null);

        // trending magazines, the most liked first; subscribed magazines, 20 to a page
        LinearLayout trending = main.findViewById(R.id.trendingMagazinesLayout);
        LinearLayout subscribed = main.findViewById(R.id.subscribingMagazinesLayout);
        JobTestSupport.waitUntil("the magazines", () -> trending.getChildCount() == 20 && subscribed.getChildCount() == 20);
        assertTrue(JobTestSupport.visibleTexts(trending.getChildAt(0)).contains("sora"));

        ScrollView scroll = main.findViewById(R.id.discoverScrollView);
        // Scrolling to the bottom only reaches the end once the content is taller than the scroll
        // view.
        JobTestSupport.waitUntil("the laid-out list", () -> scroll.getChildAt(0).getHeight() > scroll.getHeight());
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        JobTestSupport.waitUntil("the last subscribed magazine", () -> subscribed.getChildCount() == 21);
        List<JSONObject> asked = Backend.requests("GET", "/api/magazine");
        // The second magazine request must page backwards from cursor id 2 rather than repeat the
        // first page.
        assertEquals("cursor_id=2&direction=before", asked.get(1).getString("query"));
        // that was the last page: reaching the bottom again asks for nothing
        scroll.scrollTo(0, 0);
        JobTestSupport.settle(100);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        JobTestSupport.settle(300);
        // Still two requests: the 21st magazine was the last.
        assertEquals(2, Backend.requests("GET", "/api/magazine").size());

        // a user opens the profile, a magazine's page card opens the viewer there
        card(users, 0).performClick();
        StackedActivity profile = (StackedActivity) JobTestSupport.startNext(main);
        assertEquals(StackedActivity.PROFILE_TYPE, profile.getIntent().getIntExtra(StackedActivity.FRAGMENT_TYPE_TAG, -1));
        // The first trending user's card opens the profile StackedActivity for user id 2.
        assertEquals(2, ((User) profile.getIntent().getSerializableExtra(StackedActivity.USER_TAG)).id);

        // Each subscribed row keeps its page cards in a RecyclerView as its second child.
        RecyclerView pagesOfFirst = (RecyclerView) ((ViewGroup) subscribed.getChildAt(0)).getChildAt(1);
        JobTestSupport.waitUntil("the magazine's cards", () -> card(pagesOfFirst, 1) != null);
        card(pagesOfFirst, 1).findViewById(R.id.trendingMagazineCard).performClick();
        // The viewer intent is read from the application's started activities; it carries magazine
        // 21 and position 1 for the second card.
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MagazineViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(21, ((Magazine) viewer.getSerializableExtra("magg magazine tag")).id);
        assertEquals(1, viewer.getIntExtra("magg position tag", -1));
    }

    @Test
    public void failedSectionsShowTheirRetryLayouts() {
        // The working token is kept so it can be restored; with the expired one both sections fail
        // and show their retry layouts in place of their lists.
        InfoSaver saver = InfoSaver.getInstance(RuntimeEnvironment.getApplication());
        String token = saver.getToken();
        saver.saveToken("expired-token");
        MainActivity main = MainTabsJobsTest.openMain();
        main.findViewById(R.id.mainTabBtn1).performClick();
        View usersFailed = main.findViewById(R.id.discoverTrendingUserLoadFailedLayout);
        View magazinesFailed = main.findViewById(R.id.trendingMagazinesLoadFailedLayout);
        JobTestSupport.waitUntil("the retry layouts", () -> usersFailed.isShown() && magazinesFailed.isShown());
        RecyclerView users = main.findViewById(R.id.discoverTrendingUserRecycler);
        assertFalse(users.isShown());

        saver.saveToken(token);
        // With the token restored, clicking each retry layout reloads its section, and the failure
        // layouts must hide again.
        usersFailed.performClick();
        magazinesFailed.performClick();
        LinearLayout trending = main.findViewById(R.id.trendingMagazinesLayout);
        JobTestSupport.waitUntil("the retried sections", () -> users.isShown() && users.getAdapter().getItemCount() == 2
                && trending.isShown() && trending.getChildCount() == 20);
        assertFalse(usersFailed.isShown());
    }
}
