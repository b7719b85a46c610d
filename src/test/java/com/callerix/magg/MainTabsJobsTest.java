/*
 * Robolectric tests of the main screen's discover grid and the shared launch helpers that the
 * other test classes call. launchMain lets the splash screen choose where to go, checks that it
 * chose the main screen, and builds that screen from the splash's own intent, so extras the splash
 * added reach it. openMain gives the launcher intent to launchMain, and openOwnProfile skips the
 * splash entirely. The tests wait on the views and then check Backend's recorded requests and the
 * extras passed to the page stack.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.SplashActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.fragment.NewFeedFragment;
import com.callerix.magg.function.InfoSaver;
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

import java.util.ArrayList;
import java.util.List;

/** The main screen's discover grid (tab 0), started as the app starts it for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainTabsJobsTest {

    /**
     * Every test starts from the main_tabs seed with mina signed in; the second test signs in joon
     * later.
     */
    @Before
    public void setUp() {
        JobTestSupport.fresh("backend/main_tabs.json");
        JobTestSupport.login("mina@mail.example", "password1");
    }

    /** Launches the app and follows the splash screen to the main screen, whose controller it returns. */
    static ActivityController<MainActivity> launchMain(Intent launch) {
        // setup() takes the splash screen through create, start and resume, which is where it
        // decides where to go.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash screen may start its next screen after a delay or a network answer, so this
        // waits for it.
        JobTestSupport.waitUntil("the splash screen's next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Fails at once if the splash screen went anywhere else, such as the login or intro
        // screen.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The returned controller has already resumed the screen, so callers can pause it to test
        // lifecycle behaviour.
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    static MainActivity openMain() {
        // Mirrors a tap on the app icon: the launcher action and category, with no extras.
        return launchMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    /** MainActivity on its profile tab: the logged-in user's own profile. */
    static MainActivity openOwnProfile() {
        // Built with no intent and without the splash screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainTabBtn4).performClick();
        // Gives the tab switch 300 ms to load the profile before the caller inspects it.
        JobTestSupport.settle(300);
        return main;
    }

    /** MainActivity's first calls reach the stand-in and the grid shows the seeded pages. */
    @Test
    public void discoverGridShowsTheSeededPagesAndOpensTheTappedOne() throws Exception {
        MainActivity main = openMain();
        RecyclerView grid = main.findViewById(R.id.feedDiscoverRecycler);
        int seededPages = Backend.store().getJSONArray("pages").length();
        // Compares the item count with the seed size, so the grid must hold every seeded page.
        JobTestSupport.waitUntil("the discover grid", () -> grid.isShown() && grid.getAdapter().getItemCount() == seededPages);

        // Each recorded request keeps its authorization header, which must carry the saved token.
        String bearer = "Bearer " + InfoSaver.getInstance(RuntimeEnvironment.getApplication()).getToken();
        for (String[] call : new String[][]{{"GET", "/api/noti"}, {"POST", "/api/device"}, {"GET", "/api/user"},
                {"GET", "/api/feed/popular"}}) {
            List<JSONObject> sent = Backend.requests(call[0], call[1]);
            assertFalse(call[1] + " was not called", sent.isEmpty());
            assertEquals(bearer, sent.get(0).getString("authorization"));
        }
        // the notice, the device and the profile come from the seed and the stand-in's answers
        JobTestSupport.waitUntil("the seeded notice", () -> JobTestSupport.visibleTexts(main.getWindow().getDecorView()).contains("Welcome"));
        JSONArray devices = Backend.store().getJSONArray("devices");
        assertEquals(InfoSaver.getInstance(main).getFCMToken(), devices.getJSONObject(0).getString("fcm_token"));

        // the most liked page leads; each card shows its page's image
        JobTestSupport.waitUntil("the card images", () -> {
            RecyclerView.ViewHolder h = grid.findViewHolderForAdapterPosition(2);
            return h != null && ((ImageView) h.itemView.findViewById(R.id.feedDiscoverCardImage)).getDrawable() != null;
        });
        RecyclerView.ViewHolder card = grid.findViewHolderForAdapterPosition(2);
        card.itemView.findViewById(R.id.feedDiscoverCard).performClick();

        StackedActivity stacked = (StackedActivity) JobTestSupport.startNext(main);
        @SuppressWarnings("unchecked")
        ArrayList<Page> passed = (ArrayList<Page>) stacked.getIntent().getSerializableExtra(StackedActivity.PAGES_TAG);
        // The whole list is passed with the most liked page, id 3, first, and the stack must open
        // at the tapped position 2.
        assertEquals(3, passed.get(0).id);
        assertEquals(seededPages, passed.size());
        NewFeedFragment feed = (NewFeedFragment) stacked.getSupportFragmentManager().findFragmentByTag(StackedActivity.FRAGMENT_TAG);
        JobTestSupport.waitUntil("the page stack", () -> feed.getCurrentPosition() == 2);
        assertEquals(passed.get(2).id, feed.getCurrentPage().id);
        // Trending has no paging URL, so none is passed.
        assertFalse(stacked.getIntent().hasExtra("magg url tag"));
    }

    /** A failed load shows the retry layout; subscribing mode shows subscribed pages or, with none, the way to tab 1. */
    @Test
    public void discoverGridRetriesAfterAFailureAndSwitchesToSubscribedPages() throws Exception {
        InfoSaver saver = InfoSaver.getInstance(RuntimeEnvironment.getApplication());
        String token = saver.getToken();
        // An expired token makes the first load fail; restoring the token before the retry tap
        // lets the second load succeed with 4 pages.
        saver.saveToken("expired-token");
        MainActivity main = openMain();
        RecyclerView grid = main.findViewById(R.id.feedDiscoverRecycler);
        View failed = main.findViewById(R.id.feedDiscoverLoadFailedLayout);
        JobTestSupport.waitUntil("the load-failed layout", failed::isShown);
        assertFalse(grid.isShown());

        saver.saveToken(token);
        failed.performClick();
        JobTestSupport.waitUntil("the grid after the retry", () -> grid.isShown() && grid.getAdapter().getItemCount() == 4);

        // mina subscribes to joon only: his two pages, and a tap passes the list's address and cursor
        main.findViewById(R.id.discoverSubscribingBtn).performClick();
        JobTestSupport.waitUntil("the subscribed pages", () -> grid.isShown() && grid.getAdapter().getItemCount() == 2);
        JobTestSupport.waitUntil("a laid-out card", () -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.feedDiscoverCard).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        ArrayList<Page> passed = (ArrayList<Page>) opened.getSerializableExtra(StackedActivity.PAGES_TAG);
        assertEquals(2, passed.get(0).id);
        assertEquals(1, passed.get(1).id);
        assertEquals("https://api-server.example/api/feed/subscribings", opened.getStringExtra("magg url tag"));
        assertFalse(opened.getBooleanExtra("magg has before tag", true));
        assertEquals(1, opened.getIntExtra("magg last id tag", -1));
        // back to trending, which loads the popular pages anew
        int popularCalls = Backend.requests("GET", "/api/feed/popular").size();
        main.findViewById(R.id.discoverTrendingBtn).performClick();
        JobTestSupport.waitUntil("the trending pages again", () -> grid.isShown() && grid.getAdapter().getItemCount() == 4);
        assertEquals(popularCalls + 1, Backend.requests("GET", "/api/feed/popular").size());

        // joon subscribes to nobody: the empty layout, whose button opens the people tab
        JobTestSupport.clearSingletons();
        JobTestSupport.login("joon@mail.example", "password2");
        MainActivity joonMain = openMain();
        RecyclerView joonGrid = joonMain.findViewById(R.id.feedDiscoverRecycler);
        JobTestSupport.waitUntil("joon's grid", () -> joonGrid.isShown());
        joonMain.findViewById(R.id.discoverSubscribingBtn).performClick();
        View none = joonMain.findViewById(R.id.discoverNoPagesLayout);
        JobTestSupport.waitUntil("the no-pages layout", none::isShown);
        assertFalse(joonGrid.isShown());
        // The empty layout's button must land on the tab whose constant is DISCOVER_TAB.
        joonMain.findViewById(R.id.discoverSwitchTabBtn).performClick();
        assertEquals(MainActivity.DISCOVER_TAB, joonMain.getCurrentTab());
    }
}
