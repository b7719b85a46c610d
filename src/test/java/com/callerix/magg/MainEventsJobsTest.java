/*
 * Robolectric tests of how the main screen reacts to outside events: device registration for
 * pushes, pushes while a screen is showing, upload broadcasts, and pushes tapped from the
 * notification shade, plus the feed tab's stay-time report. Every test starts from the main_tabs
 * seed with mina signed in. Screens are reached through MainTabsJobsTest.launchMain, which follows
 * the splash screen. push() posts a message through the manifest's messaging service and returns
 * the notification's tap intent, which later tests hand back to launchMain as the launch intent.
 * Assertions check the views and also what Backend recorded: its requests and its stored JSON.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.LoginActivity;
import com.callerix.magg.activity.MagazineViewerActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.SplashActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.network.FeedUpdateReceiver;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.UploadCompleteReceiver;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Push registration and live badges, the upload-done notice, pushed pages opened from the splash screen, feed stay time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainEventsJobsTest {
    /**
     * The Application returned by JobTestSupport.fresh; the broadcasts, the started-activity queue
     * and the notification manager used below all come from it.
     */
    private Application app;

    /**
     * Runs before each test, so every test gets the same seed and a signed-in user; the
     * Application is captured here because the helpers below depend on it.
     */
    @Before
    public void setUp() {
        app = JobTestSupport.fresh("backend/main_tabs.json");
        JobTestSupport.login("mina@mail.example", "password1");
    }

    /**
     * Shows whether the view draws that resource. A fresh getDrawable call returns a new Drawable
     * object, so the objects can't be compared directly, but two drawables loaded from one
     * resource share a ConstantState. A view with no drawable yields false.
     */
    private static boolean shows(ImageView view, int drawable) {
        return view.getDrawable() != null
                && view.getDrawable().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    /** The main screen's own view of that id: the profile tab in its pager has views of the same ids. */
    private static View outsidePager(View view, int id) {
        // The search never descends into the pager. Returning null here lets the parent's loop
        // carry on with the following siblings, so ids under the profile tab are never matched.
        if (view.getId() == R.id.mainPager) return null;
        // The search is depth-first and checks a view before its children, so the first match in
        // child order wins.
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = outsidePager(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        // A leaf that doesn't match, or a group none of whose children match.
        return null;
    }

    /**
     * Waits for and removes the oldest intent the app has started, so each call consumes one start
     * and the next call sees the following one.
     */
    private Intent nextStarted() {
        // peek only waits here; get below is the step that removes the intent from the queue.
        JobTestSupport.waitUntil("a started screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Hands the messaging service that the manifest declares a push with these data keys and
     * values, as FCM would, and returns the tap intent of the notification it posts.
     */
    private Intent push(String... keysAndValues) throws Exception {
        // Each push's data is built as flat pairs, for example ("type","1","text","liked your
        // page") gives type=1 and text=liked your page.
        Bundle data = new Bundle();
        // Reads keysAndValues[i + 1], so an odd number of arguments throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        // Looks up the class that handles the MESSAGING_EVENT action in this package instead of
        // naming it, so the test runs whichever service the manifest registers.
        String service = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(app.getPackageName()), 0).serviceInfo.name;
        ((FirebaseMessagingService) Robolectric.setupService(Class.forName(service).asSubclass(Service.class)))
                .onMessageReceived(new RemoteMessage(data));
        // onMessageReceived is called directly, so the notification is posted by the time it
        // returns.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 12; a push that posts under any other id leaves
        // this null and the next line fails.
        Notification notification = shadowOf(manager).getNotification(12);
        // The last value must be the shown text, which is why every caller puts the "text" pair
        // last.
        assertEquals(keysAndValues[keysAndValues.length - 1], notification.extras.getString(Notification.EXTRA_TEXT));
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * A push must reach whichever screen is in front: first the resumed main screen, then a
     * stacked screen opened over a paused main screen.
     */
    @Test
    public void tokenIsRegisteredAndPushesShowTheirBubbleAndMark() throws Exception {
        // Starts from the splash screen, as a launcher tap would, so the registration runs on the
        // app's normal start path.
        ActivityController<MainActivity> controller = MainTabsJobsTest.launchMain(new Intent(app, SplashActivity.class));
        MainActivity main = controller.get();
        // Waits for both the device POST and the notifications GET, so the later checks see a
        // finished start.
        JobTestSupport.waitUntil("the device registration", () -> !Backend.requests("POST", "/api/device").isEmpty()
                && !Backend.requests("GET", "/api/notification").isEmpty());
        JSONObject sent = new JSONObject(Backend.requests("POST", "/api/device").get(0).getString("body"));
        // The token in the POST body must equal the one saved locally, and Backend's devices table
        // must hold it for user 1.
        String token = InfoSaver.getInstance(app).getFCMToken();
        assertFalse(token.isEmpty());
        assertEquals(token, sent.getString("fcm_token"));
        assertEquals("Android", sent.getString("platform"));
        // The app sends the SDK level of the running platform, here whatever Robolectric emulates.
        assertEquals(Build.VERSION.SDK_INT, sent.getInt("os_version"));
        JSONObject device = Backend.store().getJSONArray("devices").getJSONObject(0);
        assertEquals(token, device.getString("fcm_token"));
        assertEquals(1, device.getInt("user_id"));

        // a push while the main screen shows: its bubble for 3 s, and the mark on the tab
        ImageView bubble = main.findViewById(R.id.newNotificationBubble);
        View mark = main.findViewById(R.id.mainTabImage3_new);
        // Lets the start settle so the mark's INVISIBLE state is read after any startup updates.
        JobTestSupport.settle(200);
        assertEquals(View.INVISIBLE, mark.getVisibility());
        // Type 1 must select the like bubble and also mark tab 3.
        push("type", "1", "title", "joon", "text", "liked your page");
        JobTestSupport.waitUntil("the like bubble", () -> bubble.getVisibility() == View.VISIBLE);
        assertTrue(shows(bubble, R.drawable.img_like_bubble));
        assertEquals(View.VISIBLE, mark.getVisibility());
        // Advances the main looper's clock 300 ms past the bubble's visible time, so the delayed
        // hide runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.BUBBLE_VISIBLE_DURATION + 300));
        assertEquals(View.INVISIBLE, bubble.getVisibility());

        // with a page stack on top, that screen shows the next push and the paused main screen doesn't
        RecyclerView grid = main.findViewById(R.id.feedDiscoverRecycler);
        // Position 2 must be laid out before its card can be tapped.
        JobTestSupport.waitUntil("a card", () -> grid.findViewHolderForAdapterPosition(2) != null);
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.feedDiscoverCard).performClick();
        // Pausing the main screen before the stacked one starts matches the real lifecycle; the
        // next push must then skip the paused screen.
        controller.pause();
        StackedActivity stacked = (StackedActivity) JobTestSupport.startNext(main);
        // Type 3 without a title must still produce the comment bubble.
        push("type", "3", "text", "commented on your page");
        ImageView stackedBubble = stacked.findViewById(R.id.newNotificationBubble);
        JobTestSupport.waitUntil("the comment bubble", () -> stackedBubble.getVisibility() == View.VISIBLE);
        assertTrue(shows(stackedBubble, R.drawable.img_comment_bubble));
        assertEquals(View.VISIBLE, stacked.findViewById(R.id.mainTabImage3_new).getVisibility());
        // The main screen's bubble has stayed hidden since the timed hide above, so a push it had
        // wrongly handled would show here.
        assertEquals(View.INVISIBLE, bubble.getVisibility());
    }

    @Test
    public void uploadProgressAndDoneNoticeOpenTheNewPageOrMagazine() throws Exception {
        MainActivity main = MainTabsJobsTest.openMain();
        // findViewById could return the profile tab's view of the same id, so these lookups skip
        // the pager.
        View panel = outsidePager(main.getWindow().getDecorView(), R.id.videoUploadProcessLayout);
        ProgressBar bar = (ProgressBar) outsidePager(main.getWindow().getDecorView(), R.id.videoUploadProgressBar);
        TextView status = (TextView) outsidePager(main.getWindow().getDecorView(), R.id.videoUploadProcessText);
        // Each broadcast copies this template with new Intent(update), so extras from one send
        // never leak into the next.
        Intent update = new Intent(FeedUpdateReceiver.UPLOAD_INTENT_TAG);

        // PROCESS_TYPE chooses the branch, and the percentage travels under the UPLOAD_PROGRESS
        // key itself.
        app.sendBroadcast(new Intent(update).putExtra(FeedUpdateReceiver.PROCESS_TYPE, FeedUpdateReceiver.UPLOAD_PROGRESS)
                .putExtra(FeedUpdateReceiver.UPLOAD_PROGRESS, 42));
        JobTestSupport.waitUntil("the upload panel", panel::isShown);
        // The status reads the uploading string, a space, then the percentage, for example "…
        // 42%".
        assertEquals(main.getString(R.string.uploading) + " 42%", status.getText().toString());
        assertEquals(42, bar.getProgress());
        // closed, later progress shows on the thin bar only
        outsidePager(main.getWindow().getDecorView(), R.id.videoUploadProcessCloseBtn).performClick();
        app.sendBroadcast(new Intent(update).putExtra(FeedUpdateReceiver.PROCESS_TYPE, FeedUpdateReceiver.UPLOAD_PROGRESS)
                .putExtra(FeedUpdateReceiver.UPLOAD_PROGRESS, 80));
        JobTestSupport.waitUntil("the bar at 80", () -> bar.getProgress() == 80);
        assertFalse(panel.isShown());
        assertTrue(bar.isShown());

        // the page builder's done broadcast: the notice, whose tap opens the new page
        Page page = JsonParser.getPage(Backend.store().getJSONArray("pages").getJSONObject(3));
        app.sendBroadcast(new Intent(update).putExtra(FeedUpdateReceiver.PROCESS_TYPE, FeedUpdateReceiver.UPLOAD_DONE)
                .putExtra(FeedUpdateReceiver.UPLOAD_DONE, true).putExtra(UploadCompleteReceiver.UPLOAD_TYPE, 0)
                .putExtra(FeedUpdateReceiver.UPLOADED_PAGE, page));
        View notice = main.findViewById(R.id.uploadCompleteNoticeLayout);
        JobTestSupport.waitUntil("the upload-done notice", notice::isShown);
        // The done notice replaces the bar.
        assertFalse(bar.isShown());
        notice.performClick();
        @SuppressWarnings("unchecked")
        ArrayList<Page> opened = (ArrayList<Page>) nextStarted().getSerializableExtra(StackedActivity.PAGES_TAG);
        assertEquals(page.id, opened.get(0).id);
        // after 10 s it fades out, and a tap opens nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.UPLOAD_DONE_LAYOUT_VISIBLE_DURATION + 500));
        assertFalse(notice.isShown());
        notice.performClick();
        // nextStarted already consumed the earlier start, so a tap that did nothing leaves the
        // queue empty.
        assertNull(shadowOf(app).getNextStartedActivity());

        // the cover builder's: a tap fetches the magazine's pages and opens the viewer
        Magazine magazine = JsonParser.getMagazine(Backend.store().getJSONArray("magazines").getJSONObject(0));
        // Upload type 1 carries a magazine instead of a page; the seeded magazine has no pages of
        // its own, so the two pages the viewer gets must come from a fetch made on the tap.
        app.sendBroadcast(new Intent(update).putExtra(FeedUpdateReceiver.PROCESS_TYPE, FeedUpdateReceiver.UPLOAD_DONE)
                .putExtra(FeedUpdateReceiver.UPLOAD_DONE, true).putExtra(UploadCompleteReceiver.UPLOAD_TYPE, 1)
                .putExtra(UploadCompleteReceiver.UPLOADED_MAGAZINE, magazine));
        JobTestSupport.waitUntil("the notice again", notice::isShown);
        notice.performClick();
        Intent viewer = nextStarted();
        assertEquals(MagazineViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, ((Magazine) viewer.getSerializableExtra("magg magazine tag")).pages.size());

        // a failed upload: the bar goes and a toast says so
        app.sendBroadcast(new Intent(update).putExtra(FeedUpdateReceiver.PROCESS_TYPE, FeedUpdateReceiver.UPLOAD_FAIL));
        // The toast text is compared with the string resource, so the check still holds in another
        // locale.
        JobTestSupport.waitUntil("the failure toast", () -> main.getString(R.string.upload_failed).equals(JobTestSupport.lastToast()));
        assertFalse(bar.isShown());
    }

    /**
     * Shows how the splash screen routes a tapped push by its move value: 2 opens a page, 3 opens
     * a user's profile, 4 opens a magazine.
     */
    @Test
    public void pushedPageUserAndMagazineOpenFromTheSplashScreen() throws Exception {
        // The page goes into the push as its full JSON string, which the app parses back into a
        // Page.
        String page = Backend.store().getJSONArray("pages").getJSONObject(0).toString();
        // The push's tap intent becomes the launch intent; main then starts the stacked screen,
        // which nextStarted reads.
        MainTabsJobsTest.launchMain(push("move", "2", "type", "1", "page", page, "text", "liked your page"));
        Intent stack = nextStarted();
        assertEquals(StackedActivity.class.getName(), stack.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<Page> pages = (ArrayList<Page>) stack.getSerializableExtra(StackedActivity.PAGES_TAG);
        // Only the pushed page is passed, not a list around it.
        assertEquals(1, pages.size());
        assertEquals("Morning by the river", pages.get(0).content);

        // The second seeded user, joon.
        String joon = Backend.store().getJSONArray("users").getJSONObject(1).toString();
        MainTabsJobsTest.launchMain(push("move", "3", "user", joon, "text", "subscribed to you"));
        Intent profile = nextStarted();
        assertEquals(StackedActivity.PROFILE_TYPE, profile.getIntExtra(StackedActivity.FRAGMENT_TYPE_TAG, -1));
        assertEquals("joon", ((User) profile.getSerializableExtra(StackedActivity.USER_TAG)).username);

        // a pushed magazine comes without its pages: they are fetched first
        String magazine = Backend.store().getJSONArray("magazines").getJSONObject(0).toString();
        // The seeded magazine's JSON parses with no pages, so a viewer showing 2 pages proves the
        // fetch by id happened.
        assertTrue(JsonParser.getMagazine(new JSONObject(magazine)).pages.isEmpty());
        MainTabsJobsTest.launchMain(push("move", "4", "magazine", magazine, "text", "liked your magazine"));
        Intent viewer = nextStarted();
        assertEquals(MagazineViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, ((Magazine) viewer.getSerializableExtra("magg magazine tag")).pages.size());
        List<JSONObject> asked = Backend.requests("GET", "/api/magazine/specific");
        assertEquals("magazineId=1", asked.get(0).getString("query"));
    }

    /**
     * Moves 0 and 1 only switch the main screen's tab and start nothing more; a signed-out user's
     * tap goes to the login screen.
     */
    @Test
    public void pushedTabsOpenThereAndALoggedOutTapGoesToLogIn() throws Exception {
        // Move 0 opens the notification tab; move 1 opens the discover tab.
        MainActivity notifications = MainTabsJobsTest.launchMain(push("move", "0", "text", "new notifications")).get();
        assertEquals(MainActivity.NOTIFICATION_TAB, notifications.getCurrentTab());
        MainActivity discover = MainTabsJobsTest.launchMain(push("move", "1", "text", "new pages")).get();
        assertEquals(MainActivity.DISCOVER_TAB, discover.getCurrentTab());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Marking the intro as shown makes the splash screen's next stop the login screen instead
        // of the intro.
        InfoSaver.getInstance(app).logout();
        InfoSaver.getInstance(app).saveHaveShownIntro();
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                push("move", "3", "user", "{\"id\": 2}", "text", "subscribed to you")).setup().get();
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra(SplashActivity.USER_TAG));
        assertTrue(splash.isFinishing());
    }

    /**
     * Leaving the feed tab after more than a second posts the stay time; a shorter stay or leaving
     * another tab posts nothing.
     */
    @Test
    public void feedTabStayTimeIsSentWhenLeavingAfterASecond() throws Exception {
        ActivityController<MainActivity> controller = MainTabsJobsTest.launchMain(new Intent(app, SplashActivity.class));
        MainActivity main = controller.get();
        // Both the wall clock and the looper's clock must pass 1.2 s, so the stay is over a second
        // whichever clock the app measures with.
        long realStart = System.nanoTime(), clockStart = SystemClock.uptimeMillis();
        JobTestSupport.waitUntil("a stay of over a second", () -> System.nanoTime() - realStart > 1_200_000_000L
                && SystemClock.uptimeMillis() - clockStart > 1200);
        // Tab 1 is tapped to leave tab 0, the feed tab.
        main.findViewById(R.id.mainTabBtn1).performClick();
        JobTestSupport.waitUntil("the stay time", () -> !Backend.requests("POST", "/api/stayTime").isEmpty());
        JSONObject sent = new JSONObject(Backend.requests("POST", "/api/stayTime").get(0).getString("body"));
        assertEquals(0, sent.getInt("type"));
        // The time is in seconds; the range 1.2 to 30 allows for slow test runs.
        assertTrue(sent.getDouble("time") >= 1.2 && sent.getDouble("time") < 30);
        JSONObject event = Backend.store().getJSONArray("events").getJSONObject(0);
        assertEquals("stay_time", event.getString("kind"));
        assertEquals(1, event.getInt("user_id"));

        // leaving another tab sends nothing, nor does a glance under a second; leaving the app
        // from the feed tab sends it
        main.findViewById(R.id.mainTabBtn3).performClick();
        main.findViewById(R.id.mainTabBtn0).performClick();
        main.findViewById(R.id.mainTabBtn3).performClick();
        main.findViewById(R.id.mainTabBtn0).performClick();
        long backAt = System.nanoTime(), clockBack = SystemClock.uptimeMillis();
        JobTestSupport.waitUntil("another stay", () -> System.nanoTime() - backAt > 1_200_000_000L
                && SystemClock.uptimeMillis() - clockBack > 1200);
        // Still one report, although tab 0 has now been showing for over a second, because nothing
        // has left it yet.
        assertEquals(1, Backend.requests("POST", "/api/stayTime").size());
        // Pausing while the feed tab shows counts as leaving it and posts the second report.
        controller.pause();
        JobTestSupport.waitUntil("the second stay time", () -> Backend.requests("POST", "/api/stayTime").size() == 2);
    }
}
