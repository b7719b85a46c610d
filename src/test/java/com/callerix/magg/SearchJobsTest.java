/*
 * Robolectric tests that drive the search screen opened from the discover tab. Each test types
 * into its field and checks the three result lists (users, pages, magazines) against the requests
 * Backend records and the intents that tapped results start. setUp loads the search fixture, logs
 * in, opens the discover tab and taps its search text, then keeps the StackedActivity this starts
 * along with its field and lists. Every test therefore begins on an empty search screen. Results
 * arrive asynchronously, so checks wait through JobTestSupport.waitUntil or settle rather than
 * asserting right after input.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Searching users, pages and magazines from the discover tab's search bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchJobsTest {
    private Application app;
    private Activity search;
    private EditText field;
    private RecyclerView users, pages, magazines;

    @Before
    public void setUp() {
        // The search fixture is loaded before logging in, so the login and every request the tests
        // inspect go against it.
        app = JobTestSupport.fresh("backend/search.json");
        JobTestSupport.login("mina@mail.example", "password1");
        Activity main = JobTestSupport.start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.mainTabBtn1).performClick();
        // The settle lets the discover tab lay out before its search text is looked up and
        // clicked; without it findViewById could miss the view.
        JobTestSupport.settle(200);
        main.findViewById(R.id.discoverSearchText).performClick();
        // startNext turns the intent that main started into a running activity, and the assert
        // pins that search opens inside StackedActivity.
        search = JobTestSupport.startNext(main);
        assertEquals(StackedActivity.class, search.getClass());
        JobTestSupport.settle(200);
        field = search.findViewById(R.id.stackedSearchEditText);
        users = search.findViewById(R.id.searchUserRecycler);
        pages = search.findViewById(R.id.searchPageRecycler);
        magazines = search.findViewById(R.id.searchMagazineRecycler);
    }

    /**
     * Reads the adapter rather than the laid-out children, so rows scrolled off screen or on a
     * hidden tab still count.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    private void tapTab(int tab) {
        search.findViewById(tab).performClick();
        JobTestSupport.settle(200);
    }

    /**
     * Always taps the holder at position 0. findViewHolderForAdapterPosition gives null for a list
     * not laid out, which is why tapTab settles first. Returns the next intent recorded on the
     * search activity, or null if the click started nothing.
     */
    private Intent tap(RecyclerView list, int cell) {
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(cell).performClick();
        return shadowOf(search).getNextStartedActivity();
    }

    /** What the screen that the intent opens shows. */
    private static List<String> opened(Intent intent) {
        // The second of settle gives the opened screen time to load its content before its visible
        // texts are collected.
        Activity screen = JobTestSupport.start(intent);
        JobTestSupport.settle(1000);
        return JobTestSupport.visibleTexts(screen.getWindow().getDecorView());
    }

    @Test
    public void aKeywordSearchesAllThreeAndOpensWhatIsTapped() throws Exception {
        field.setText("river");
        // Waits for all three lists at once, since the three searches answer independently; the
        // fixture yields two users and one page for "river".
        JobTestSupport.waitUntil("results", () -> count(users) == 2 && count(pages) == 1 && count(magazines) > 0);
        // Each endpoint's first recorded request must carry the keyword and a bearer token from
        // the login.
        for (String path : new String[]{"/api/user/search", "/api/feed", "/api/magazine/search"}) {
            JSONObject request = Backend.requests("GET", path).get(0);
            assertTrue(path, request.getString("query").contains("keyword=river"));
            assertTrue(path, request.getString("authorization").startsWith("Bearer "));
        }
        // the magazine grid is padded to whole rows
        assertEquals(3, count(magazines));

        List<String> names = JobTestSupport.visibleTexts(users);
        assertTrue(names.toString(), names.contains("river_kim") && names.contains("riverside"));
        // The first user card is "riverside", so the profile intent carries that User.
        Intent profile = tap(users, R.id.userCardLayout);
        assertEquals(StackedActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(StackedActivity.PROFILE_TYPE, profile.getIntExtra(StackedActivity.FRAGMENT_TYPE_TAG, -1));
        assertEquals("riverside", ((User) profile.getSerializableExtra(StackedActivity.USER_TAG)).username);
        assertTrue(opened(profile).contains("riverside"));

        // Switching to the pages tab before tapping makes its list lay out, so tap finds a holder
        // at position 0.
        tapTab(R.id.searchPageTab);
        Intent stack = tap(pages, R.id.pageCardLayout);
        assertEquals(StackedActivity.FEED_TYPE, stack.getIntExtra(StackedActivity.FRAGMENT_TYPE_TAG, -1));
        // The feed intent carries the matching pages plus the start position 0, so the stack opens
        // on the tapped page, whose author river_kim shows.
        ArrayList<?> stackPages = (ArrayList<?>) stack.getSerializableExtra(StackedActivity.PAGES_TAG);
        assertEquals("Morning by the river", ((Page) stackPages.get(0)).content);
        assertEquals(0, stack.getIntExtra(StackedActivity.POSITION_TAG, -1));
        assertTrue(opened(stack).contains("river_kim"));

        tapTab(R.id.searchMagazineTab);
        Intent viewer = tap(magazines, R.id.magazineCardLayout);
        assertEquals(MagazineViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("River week", ((Magazine) viewer.getSerializableExtra("magg magazine tag")).content);

        // Clearing the field empties all three lists and brings back the users no-results layout.
        search.findViewById(R.id.stackedSearchDeleteBtn).performClick();
        assertEquals("", field.getText().toString());
        assertEquals(0, count(users) + count(pages) + count(magazines));
        assertTrue(search.findViewById(R.id.searchUserNoResults).getVisibility() == View.VISIBLE);
    }

    @Test
    public void noResultsPagingAndOutdatedAnswers() throws Exception {
        field.setText("nothing like it");
        // isShown also needs every ancestor visible, which holds only for the users tab on screen;
        // the other two layouts are checked by their own visibility.
        JobTestSupport.waitUntil("no-results layouts", () -> search.findViewById(R.id.searchUserNoResults).isShown()
                && search.findViewById(R.id.searchPageNoResults).getVisibility() == View.VISIBLE
                && search.findViewById(R.id.searchMagazineNoResults).getVisibility() == View.VISIBLE);
        assertTrue(JobTestSupport.visibleTexts(search.getWindow().getDecorView()).contains("No results"));
        assertEquals(0, count(users) + count(pages) + count(magazines));

        // 32 pages match: one page of 30 comes back
        field.setText("walk");
        JobTestSupport.waitUntil("first page of results", () -> count(pages) == 30);
        // Index 1 is the feed request for "walk", the first being for "nothing like it"; it asks
        // for 30, so 30 of the 32 matches show.
        JSONObject request = Backend.requests("GET", "/api/feed").get(1);
        assertTrue(request.getString("query").contains("limit=30"));
        assertTrue(search.findViewById(R.id.searchPageNoResults).getVisibility() != View.VISIBLE);

        // the field cleared before the answers come: they change nothing
        field.setText("river");
        // Each search was sent once per query, so a third recorded request means the "river"
        // search has gone out; the extra 300 ms pass before the field is cleared.
        while (Backend.requests("GET", "/api/magazine/search").size() < 3 || Backend.requests("GET", "/api/user/search").size() < 3) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        search.findViewById(R.id.stackedSearchDeleteBtn).performClick();
        JobTestSupport.settle(500);
        // The lists stay empty after the settle, so answers for the cleared query are not shown.
        assertEquals(0, count(users) + count(pages) + count(magazines));
    }
}
