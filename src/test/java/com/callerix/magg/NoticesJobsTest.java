/*
 * Robolectric tests of the server notices and of the rate-us pop-up. Each test loads its own seed
 * and signs in mina. Repeated openMain calls act as later app starts, so the tests can check
 * once-only and time-gated behaviour. The pop-ups are found through ShadowDialog's latest dialog
 * and matched by their PopUpDialog type.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.fragment.PopUpDialog;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Server notices (api/noti) as a pop-up or a banner, and the rate-us pop-up of the own pages tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NoticesJobsTest {

    /**
     * Throws if the dialog has no view of that id or if the view isn't a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void noticesShowOnceEachAsPopUpOrBannerAndTheirButtonsAct() throws Exception {
        JobTestSupport.fresh("backend/notices.json");
        JobTestSupport.login("mina@mail.example", "password1");

        // first start: the pop-up, which can't be cancelled; its button opens joon's profile
        MainActivity first = MainTabsJobsTest.openMain();
        // Waits for a showing dialog of type PopUpDialog, so no other dialog can pass the check.
        JobTestSupport.waitUntil("the pop-up", () -> ShadowDialog.getLatestDialog() instanceof PopUpDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog popUp = ShadowDialog.getLatestDialog();
        assertEquals("Meet joon", text(popUp, R.id.popupTitle));
        assertEquals("He films rivers.", text(popUp, R.id.popupContent));
        assertEquals("Later", text(popUp, R.id.popupButton1));
        assertFalse(shadowOf(popUp).isCancelable());
        // Reading the pop-up must post notiId 1 and add mina, user 1, to that notice's read_by
        // list in Backend's store.
        JobTestSupport.waitUntil("the read mark", () -> !Backend.requests("POST", "/api/noti/read").isEmpty());
        assertEquals(1, new JSONObject(Backend.requests("POST", "/api/noti/read").get(0).getString("body")).getInt("notiId"));
        assertEquals(1, Backend.store().getJSONArray("notices").getJSONObject(0).getJSONArray("read_by").getInt(0));

        // The pop-up's first button both closes it and opens the profile of user 2.
        popUp.findViewById(R.id.popupButton0).performClick();
        assertFalse(popUp.isShowing());
        Intent profile = shadowOf(first).getNextStartedActivity();
        assertEquals(StackedActivity.PROFILE_TYPE, profile.getIntExtra(StackedActivity.FRAGMENT_TYPE_TAG, -1));
        assertEquals(2, ((User) profile.getSerializableExtra(StackedActivity.USER_TAG)).id);

        // next start: the first notice was read, so the banner of the second; its button opens the page
        MainActivity second = MainTabsJobsTest.openMain();
        View banner = second.findViewById(R.id.bannerLayout);
        JobTestSupport.waitUntil("the banner", banner::isShown);
        List<String> shown = JobTestSupport.visibleTexts(banner);
        assertTrue(shown.contains("Page of the week"));
        assertTrue(shown.contains("A morning by the river."));
        ViewGroup buttons = second.findViewById(R.id.bannerButtonLayout);
        // This notice has one button; tapping it hides the banner and opens its page.
        assertEquals(1, buttons.getChildCount());
        buttons.getChildAt(0).performClick();
        assertFalse(banner.isShown());
        Intent feed = shadowOf(second).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        ArrayList<Page> pages = (ArrayList<Page>) feed.getSerializableExtra(StackedActivity.PAGES_TAG);
        assertEquals(1, pages.get(0).id);
        assertEquals("Morning by the river", pages.get(0).content);

        // third start: a banner whose button goes to the people tab
        MainActivity third = MainTabsJobsTest.openMain();
        View thirdBanner = third.findViewById(R.id.bannerLayout);
        JobTestSupport.waitUntil("the third banner", thirdBanner::isShown);
        ((ViewGroup) third.findViewById(R.id.bannerButtonLayout)).getChildAt(0).performClick();
        assertEquals(MainActivity.DISCOVER_TAB, third.getCurrentTab());
        assertFalse(thirdBanner.isShown());
    }

    @Test
    public void rateUsPopUpShowsAtMostOnceInFourteenDays() {
        JobTestSupport.fresh("backend/rate_us.json");
        JobTestSupport.login("mina@mail.example", "password1");
        InfoSaver saver = InfoSaver.getInstance(RuntimeEnvironment.getApplication());
        String rateTitle = RuntimeEnvironment.getApplication().getString(R.string.rate_dialog_title);

        MainActivity main = MainTabsJobsTest.openMain();
        JobTestSupport.waitUntil("the rate-us pop-up", () -> ShadowDialog.getLatestDialog() instanceof PopUpDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(rateTitle, text(rate, R.id.popupTitle));
        // The pop-up stores when it was shown, which must fall within the last minute.
        long shownAt = saver.getLastRateUsPopUpDateTag();
        assertTrue(System.currentTimeMillis() - shownAt < 60000);
        // The second button closes the pop-up and opens the store page for this package.
        rate.findViewById(R.id.popupButton1).performClick();
        assertFalse(rate.isShowing());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

        // within 14 days the own pages load again without it
        MainTabsJobsTest.openMain();
        // Waits for the second own-pages load, then 500 ms more; the latest dialog must still be
        // the first pop-up, so no new one appeared.
        JobTestSupport.waitUntil("the own pages again", () -> Backend.requests("GET", "/api/feed/mine").size() >= 2);
        JobTestSupport.settle(500);
        assertEquals(rate, ShadowDialog.getLatestDialog());

        // 15 days later it shows again
        saver.saveLastRateUsPopUpDateTag(System.currentTimeMillis() - 15L * 24 * 3600 * 1000);
        MainTabsJobsTest.openMain();
        JobTestSupport.waitUntil("the rate-us pop-up again", () -> ShadowDialog.getLatestDialog() != rate
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(rateTitle, text(ShadowDialog.getLatestDialog(), R.id.popupTitle));
    }
}
