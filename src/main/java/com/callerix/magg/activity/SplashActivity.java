/*
 * Entry screen that clears two app notifications and copies an optional target (user, page or
 * magazine) from the launch intent into a MainActivity intent. It also logs which push message
 * opened the app, and after SPLASH_SCREEN_DURATION it forwards the user. A signed-in user launched
 * with an intent goes to MainActivity with the copied extras. In every other case moveNextScreen
 * chooses MainActivity, the intro or the login screen from stored state.
 */
package com.callerix.magg.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.callerix.magg.R;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.function.MaGg;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.User;

public class SplashActivity extends AppCompatActivity {

    /**
     * Int extra that picks what MainActivity opens: 3 carries a User, 2 a Page and 4 a Magazine.
     * Any value, including the -1 default, is passed on.
     */
    public static final String INTENT_MOVE_TAG = "magg intent move tag";
    /**
     * Int extra read only to choose an analytics event name.
     */
    public static final String INTENT_TYPE_TAG = "magg intent type tag";
    public static final String PAGE_TAG = "magg page json string";
    public static final String USER_TAG = "magg user json string";
    public static final String MAGAZINE_TAG = "magg page json string";

    // page to show when moving to main activity (activity control)
    private int movingType;
    // page to show when moving to main activity (main activity control)
    private Page page;
    private User user;
    private Magazine magazine;

    /**
     * Delay in milliseconds before leaving the splash, shared by both navigation paths.
     */
    public static final int SPLASH_SCREEN_DURATION = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        hideActionBar();

        // dismiss any magg notification
        clearNotifications();

        // get intents
        Intent intent = getIntent();
        Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
        if (intent != null) {
            // When the extra is absent, -1 matches no case below, so only the move tag is
            // forwarded.
            movingType = intent.getIntExtra(INTENT_MOVE_TAG, -1);
            mainActivityIntent.putExtra(INTENT_MOVE_TAG, movingType);

            switch (movingType) {
                case 3: {
                    // get/pass user
                    if (intent.getSerializableExtra(USER_TAG) != null) {
                        user = (User) intent.getSerializableExtra(USER_TAG);
                        mainActivityIntent.putExtra(USER_TAG, user);
                    }
                    break;
                }
                case 2: {
                    // get/pass page
                    if (intent.getSerializableExtra(PAGE_TAG) != null) {
                        page = (Page) intent.getSerializableExtra(PAGE_TAG);
                        mainActivityIntent.putExtra(PAGE_TAG, page);
                    }
                    break;
                }
                case 4: {
                    // get/pass magazine
                    if (intent.getSerializableExtra(MAGAZINE_TAG) != null) {
                        magazine = (Magazine) intent.getSerializableExtra(MAGAZINE_TAG);
                        mainActivityIntent.putExtra(MAGAZINE_TAG, magazine);
                    }
                    break;
                }
            }

            // log push notification event; an ordinary launch has no type extra and logs none
            int pushType = intent.getIntExtra(INTENT_TYPE_TAG, -1);
            // hasExtra guards the switch, so the -1 default is never logged. Example: type 22 logs
            // the day4 event, and an unlisted type such as 30 logs the generic click event.
            if (intent.hasExtra(INTENT_TYPE_TAG)) switch (pushType) {
                case 20:
                case 24:
                case 105:
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_push_message_admin");
                    break;
                case 21:
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_push_message_day2");
                    break;
                case 22:
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_push_message_day4");
                    break;
                case 23:
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_push_message_day7");
                    break;
                default:
                    FirebaseLogEvent.getInstance(getApplicationContext()).sendFirebaseEvent("click_push_message");
                    break;
            }

            // Copied targets are used only for a signed-in user; otherwise they are dropped and
            // normal routing applies.
            if (InfoSaver.getInstance(getApplicationContext()).isLoggedIn()) {
                moveNextScreenWithIntent(mainActivityIntent);
            } else {
                moveNextScreen();
            }
        } else {
            moveNextScreen();
        }
    }

    private void clearNotifications() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Only these two notification ids are cancelled; other notifications from the app
            // stay.
            notificationManager.cancel(11);
            notificationManager.cancel(12);
        }
    }

    private void moveNextScreenWithIntent(final Intent intent) {
        // Handler() binds to the main looper because onCreate runs on the main thread, so the
        // Runnable runs there after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                // finish removes the splash so back from the next screen does not return here.
                finish();
            }
        }, SPLASH_SCREEN_DURATION);
    }

    private void moveNextScreen() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                // Login state is read when the delay ends, not when the Runnable was posted.
                if (InfoSaver.getInstance(getApplicationContext()).isLoggedIn()) {
                    // is logged in before -> go to main activity
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                } else if (!InfoSaver.getInstance(getApplicationContext()).getHaveShownIntro()) {
                    // intro not shown yet -> go to intro activity
                    intent = new Intent(getApplicationContext(), IntroActivity.class);
                } else {
                    // go to login activity
                    intent = new Intent(getApplicationContext(), LoginActivity.class);
                }
                startActivity(intent);
                finish();
            }
        }, SPLASH_SCREEN_DURATION);
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MaGg.activityPaused in onPause, as in the other activities.
        MaGg.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MaGg.activityPaused();
    }
}
