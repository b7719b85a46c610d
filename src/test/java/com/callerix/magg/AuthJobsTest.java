/*
 * Robolectric tests that walk the real activities from the launcher intent through splash, intro,
 * login, sign-up and password reset, then account switching and log-out, against a seeded local
 * server. Each test begins from JobTestSupport.fresh with the auth seed, so server data and saved
 * login state start out the same every time. The helpers launch, loginScreen and openFromLogin
 * build the usual path to a screen. Assertions read both the app's InfoSaver and the server's
 * recorded requests and data. Answers arrive some time after a click, so tests poll with waitUntil
 * instead of asserting at once.
 */
package com.callerix.magg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.ForgotPasswordActivity;
import com.callerix.magg.activity.IntroActivity;
import com.callerix.magg.activity.LoginActivity;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.SettingsActivity;
import com.callerix.magg.activity.SignUpActivity;
import com.callerix.magg.activity.SplashActivity;
import com.callerix.magg.activity.WebViewActivity;
import com.callerix.magg.fragment.SwitchAccountDialog;
import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.object.LoginInfo;
import com.callerix.magg.object.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the signed-out app: intro, log in, sign up, reset password; then switching accounts and log out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AuthJobsTest {
    /**
     * Set afresh in setUp and used for string and colour resources and for InfoSaver.
     */
    private Application app;

    @Before
    public void setUp() {
        // Every test gets the same server data and app state from the auth seed, which index-based
        // reads such as the users array at 3 depend on.
        app = JobTestSupport.fresh("backend/auth.json");
    }

    /**
     * Starts SplashActivity the way the launcher would and advances the main looper by the splash
     * duration so its delayed hand-off runs. It returns whichever activity the splash started:
     * intro, login or main, depending on saved state.
     */
    private Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_SCREEN_DURATION));
        return JobTestSupport.startNext(splash);
    }

    private Activity loginScreen() {
        // Marking the intro as shown first makes launch land on LoginActivity rather than
        // IntroActivity.
        InfoSaver.getInstance(app).saveHaveShownIntro();
        return launch();
    }

    /** The login screen's link to another screen. */
    private Activity openFromLogin(int link, Class<?> expected) {
        Activity login = loginScreen();
        login.findViewById(link).performClick();
        // The class check makes the test fail here if the link led somewhere else, so callers can
        // rely on the returned screen's type.
        Activity next = JobTestSupport.startNext(login);
        assertEquals(expected, next.getClass());
        return next;
    }

    /**
     * setText still fires the field's text watchers, which is why the username format message can
     * be read straight after typing.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void firstStartGoesThroughTheIntroToLogin() {
        Activity intro = launch();
        assertEquals(IntroActivity.class, intro.getClass());
        TextView next = intro.findViewById(R.id.introNextBtn);

        // Back is refused until the intro ends: a toast explains this and the activity stays open.
        intro.onBackPressed();
        assertEquals(app.getString(R.string.have_to_finish_intro), JobTestSupport.lastToast());
        assertFalse(intro.isFinishing());

        // The intro takes three taps of the same button. The first moves on and starts a looping
        // clip, read from the private player field after 100 ms. The second reaches the last step,
        // labelled done. The third finishes the intro and opens login.
        next.performClick();
        JobTestSupport.settle(100);
        MediaPlayer player = ReflectionHelpers.getField(intro, "player");
        assertTrue(player.isPlaying() && player.isLooping());
        next.performClick();
        assertEquals(app.getString(R.string.done), next.getText().toString());
        next.performClick();
        assertTrue(intro.isFinishing());
        assertEquals(LoginActivity.class, JobTestSupport.startNext(intro).getClass());

        // shown once: the next start goes straight to log in
        assertEquals(LoginActivity.class, launch().getClass());
    }

    @Test
    public void signInWithASeededAccountOpensMain() throws Exception {
        Activity login = loginScreen();
        type(login, R.id.loginEmailEditText, "joon@mail.example");
        type(login, R.id.loginPasswordEditText, "password2");
        login.findViewById(R.id.loginBtn).performClick();

        // The login screen finishes once the server accepts the sign-in; waiting on that avoids
        // any fixed delay.
        JobTestSupport.waitUntil("sign-in", login::isFinishing);
        assertEquals(MainActivity.class, JobTestSupport.startNext(login).getClass());
        InfoSaver saver = InfoSaver.getInstance(app);
        // Session 0 is read as the one this sign-in made: it must belong to user 2, and its token
        // must be the one the app saved.
        JSONObject session = Backend.store().getJSONArray("sessions").getJSONObject(0);
        assertEquals(session.getString("token"), saver.getToken());
        assertEquals(2, session.getInt("user_id"));
        assertEquals("joon", saver.getUser().username);
        // The saved account list holds the signed-in user as well as the current-user slot.
        assertEquals("joon", saver.getUsers().get(0).user.username);
    }

    @Test
    public void aRefusedSignInStaysOnLoginWithTheServersMessage() {
        Activity login = loginScreen();
        // Empty fields still get an answer, and the toast shows its text, so the text is compared
        // as a literal rather than with a string resource.
        login.findViewById(R.id.loginBtn).performClick();
        JobTestSupport.waitUntil("answer to empty fields", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("Wrong email or password", JobTestSupport.lastToast());

        type(login, R.id.loginEmailEditText, "joon@mail.example");
        type(login, R.id.loginPasswordEditText, "password1");
        login.findViewById(R.id.loginBtn).performClick();
        // Both answers read the same, so the toast count is what tells the second answer apart
        // from the first.
        JobTestSupport.waitUntil("answer to a wrong password", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("Wrong email or password", JobTestSupport.lastToast());
        assertFalse(login.isFinishing());
        // No next activity and no saved login: a refusal changes nothing but the toast.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(InfoSaver.getInstance(app).isLoggedIn());
    }

    @Test
    public void signUpAddsAUserAndSignsIn() throws Exception {
        Activity signUp = openFromLogin(R.id.loginSignUpBtn, SignUpActivity.class);

        type(signUp, R.id.signUpEmailEditText, "hana@mail.example");
        type(signUp, R.id.signUpUsernameEditText, "hana");
        type(signUp, R.id.signUpPasswordEditText, "password4");
        // Ticking the terms is required; signUpChecksTheFieldsAndTheTerms shows the button doing
        // nothing without it.
        signUp.findViewById(R.id.signUpTermsCheckBox).performClick();
        TextView signUpText = signUp.findViewById(R.id.signUpText);
        // The sign-up text turns the primary colour once the email and username checks have come
        // back clear, and the test waits for that before pressing the button.
        JobTestSupport.waitUntil("email and username checked", () -> signUpText.getCurrentTextColor() == app.getColor(R.color.colorPrimary));
        signUp.findViewById(R.id.signUpBtn).performClick();

        JobTestSupport.waitUntil("sign-up", signUp::isFinishing);
        // The next activity is only compared by class name on the recorded intent, not started.
        assertEquals(MainActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        JSONObject store = Backend.store();
        // Index 3, the entry after the seeded users, is the new account, and the first session
        // must belong to its id.
        JSONObject hana = store.getJSONArray("users").getJSONObject(3);
        assertEquals("hana@mail.example", hana.getString("email"));
        assertEquals("hana", hana.getString("name"));
        JSONObject session = store.getJSONArray("sessions").getJSONObject(0);
        assertEquals(hana.getInt("id"), session.getInt("user_id"));
        InfoSaver saver = InfoSaver.getInstance(app);
        assertEquals(session.getString("token"), saver.getToken());
        assertEquals("hana", saver.getUser().username);
        assertEquals("hana", saver.getUsers().get(0).user.username);
    }

    @Test
    public void signUpChecksTheFieldsAndTheTerms() {
        // Opened directly, without the splash and login path, since only the sign-up form is
        // exercised here.
        Activity signUp = JobTestSupport.start(new Intent(app, SignUpActivity.class));
        TextView emailMessage = signUp.findViewById(R.id.signUpEmailMessage);
        TextView usernameMessage = signUp.findViewById(R.id.signUpUsernameMessage);

        // The format message appears as the text changes, so it is checked without waiting.
        type(signUp, R.id.signUpUsernameEditText, "no spaces");
        assertEquals(app.getString(R.string.invalid_format_username), usernameMessage.getText().toString());
        // An upper-case spelling of a seeded email and a seeded username are both reported as
        // taken once the checks return.
        type(signUp, R.id.signUpEmailEditText, "JOON@mail.example");
        type(signUp, R.id.signUpUsernameEditText, "mina");
        type(signUp, R.id.signUpPasswordEditText, "password4");
        signUp.findViewById(R.id.signUpTermsCheckBox).performClick();
        JobTestSupport.waitUntil("taken email and username", () -> emailMessage.length() > 0 && usernameMessage.length() > 0);
        assertEquals(app.getString(R.string.email_already_exists), emailMessage.getText().toString());
        assertEquals(app.getString(R.string.acquired_username), usernameMessage.getText().toString());

        // free ones, but the terms not accepted
        type(signUp, R.id.signUpEmailEditText, "hana@mail.example");
        type(signUp, R.id.signUpUsernameEditText, "hana");
        signUp.findViewById(R.id.signUpTermsCheckBox).performClick(); // unticked
        // Four check_exist calls in all, one per field for the taken pair and one per field for
        // the free pair. The 500 ms settle lets the free answers clear both messages before they
        // are measured.
        JobTestSupport.waitUntil("free email and username", () -> Backend.requests("GET", "/api/auth/check_exist").size() == 4);
        JobTestSupport.settle(500);
        assertEquals(0, emailMessage.length() + usernameMessage.length());
        // With the terms unticked, pressing the button sends no sign-up POST.
        signUp.findViewById(R.id.signUpBtn).performClick();
        JobTestSupport.settle(300);
        assertTrue(Backend.requests("POST", "/api/auth/local/signup").isEmpty());

        // The terms link opens the web view on the settings screen's terms URL.
        signUp.findViewById(R.id.signUpTermsBtn).performClick();
        Intent terms = shadowOf(signUp).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(SettingsActivity.TERMS_AND_CONDITION_URL, terms.getStringExtra(WebViewActivity.URL_TAG));
    }

    @Test
    public void forgotPasswordSendsTheResetMailForAKnownEmail() throws Exception {
        Activity forgot = openFromLogin(R.id.loginForgotPasswordBtn, ForgotPasswordActivity.class);

        type(forgot, R.id.forgotPasswordEmailEditText, "sora@mail.example");
        forgot.findViewById(R.id.resetPasswordBtn).performClick();
        JobTestSupport.waitUntil("reset mail", () -> app.getString(R.string.sent_reset_password_email).equals(JobTestSupport.lastToast()));
        List<JSONObject> posts = Backend.requests("POST", "/forgot_pw");
        assertEquals(1, posts.size());
        // The body is form-encoded, so the @ of the email appears as %40.
        assertTrue(posts.get(0).getString("body").startsWith("email=sora%40mail.example"));
    }

    @Test
    public void forgotPasswordRefusesAnUnknownEmailAndLinksToSignUp() {
        Activity forgot = JobTestSupport.start(new Intent(app, ForgotPasswordActivity.class));
        type(forgot, R.id.forgotPasswordEmailEditText, "nobody@mail.example");
        forgot.findViewById(R.id.resetPasswordBtn).performClick();
        JobTestSupport.waitUntil("refusal", () -> app.getString(R.string.email_does_not_exists).equals(JobTestSupport.lastToast()));
        // The refusal comes without any reset request being posted.
        assertTrue(Backend.requests("POST", "/forgot_pw").isEmpty());

        // The sign-up link opens SignUpActivity and also finishes this screen.
        forgot.findViewById(R.id.forgotPasswordSignUpBtn).performClick();
        assertEquals(SignUpActivity.class, JobTestSupport.startNext(forgot).getClass());
        assertTrue(forgot.isFinishing());
    }

    /**
     * A long press on the fourth tab opens the switch-account dialog. The 400 ms settle lets it
     * lay out, so the login row is shown and rows can be read.
     */
    private SwitchAccountDialog longPressProfileTab(Activity main) {
        main.findViewById(R.id.mainTabBtn4).performLongClick();
        SwitchAccountDialog dialog = (SwitchAccountDialog) ShadowDialog.getLatestDialog();
        JobTestSupport.settle(400);
        assertTrue(dialog.findViewById(R.id.switchAccountLoginBottomLayout).isShown());
        return dialog;
    }

    @Test
    public void switchAndAddAccountsFromTheProfileTab() throws Exception {
        // Logging in as joon and then mina leaves mina current and joon second in the saved list,
        // which is where joonToken comes from.
        User joon = JobTestSupport.login("joon@mail.example", "password2");
        JobTestSupport.login("mina@mail.example", "password1");
        InfoSaver saver = InfoSaver.getInstance(app);
        String minaToken = saver.getToken();
        String joonToken = saver.getUsers().get(1).token;
        Activity main = launch();

        SwitchAccountDialog dialog = longPressProfileTab(main);
        RecyclerView accounts = dialog.findViewById(R.id.switchAccountRecycler);
        assertEquals(2, accounts.getAdapter().getItemCount());
        // Row 1 is joon, matching the saved list's order.
        View joonRow = accounts.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("joon", ((TextView) joonRow.findViewById(R.id.switchAccountUsername)).getText().toString());
        // Choosing another account signs the current one out on the server with its bearer token
        // and saves the chosen account's token and user. It then restarts MainActivity with the
        // task cleared.
        joonRow.performClick();

        JobTestSupport.waitUntil("switch", main::isFinishing);
        JSONObject signOut = Backend.requests("DELETE", "/api/user/signout").get(0);
        assertEquals("Bearer " + minaToken, signOut.getString("authorization"));
        assertEquals(joonToken, saver.getToken());
        assertEquals(joon.code, saver.getUser().code);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The restarted main screen is built from the recorded intent. Its dialog's add-account
        // button leads to a login screen that shows a back button.
        main = JobTestSupport.start(restart);
        longPressProfileTab(main).findViewById(R.id.switchAccountAddAccountBtn).performClick();
        Activity login = JobTestSupport.startNext(main);
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(login.findViewById(R.id.loginBackBtn).isShown());
        type(login, R.id.loginEmailEditText, "sora@mail.example");
        type(login, R.id.loginPasswordEditText, "password3");
        login.findViewById(R.id.loginBtn).performClick();
        JobTestSupport.waitUntil("added account", login::isFinishing);
        assertEquals("sora", saver.getUser().username);
        // The newly added account goes first, with the others after it in their previous order;
        // mina stays listed even after her sign-out.
        List<String> saved = new ArrayList<>();
        for (LoginInfo info : saver.getUsers()) saved.add(info.user.username);
        assertEquals(Arrays.asList("sora", "joon", "mina"), saved);
    }

    @Test
    public void theCurrentAccountOrARefusedSignOutKeepsTheLogin() {
        JobTestSupport.login("joon@mail.example", "password2");
        JobTestSupport.login("mina@mail.example", "password1");
        InfoSaver saver = InfoSaver.getInstance(app);
        Activity main = launch();

        SwitchAccountDialog dialog = longPressProfileTab(main);
        RecyclerView accounts = dialog.findViewById(R.id.switchAccountRecycler);
        // Picking the current account, row 0, only closes the dialog and sends no sign-out.
        accounts.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Backend.requests("DELETE", "/api/user/signout").isEmpty());

        // a session the server no longer knows: the sign-out is refused and nothing changes
        saver.saveToken("expired");
        dialog = longPressProfileTab(main);
        ((RecyclerView) dialog.findViewById(R.id.switchAccountRecycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The one refused sign-out is awaited, then 500 ms more to show that nothing follows: the
        // screen stays, and the token and user are left as they were.
        JobTestSupport.waitUntil("refused sign-out", () -> Backend.requests("DELETE", "/api/user/signout").size() == 1);
        JobTestSupport.settle(500);
        assertFalse(main.isFinishing());
        assertEquals("expired", saver.getToken());
        assertEquals("mina", saver.getUser().username);
    }

    @Test
    public void logOutFromSettingsForgetsTheAccount() throws Exception {
        JobTestSupport.login("joon@mail.example", "password2");
        JobTestSupport.login("mina@mail.example", "password1");
        InfoSaver saver = InfoSaver.getInstance(app);
        // Marked so that the splash after log-out goes to login and not to the intro.
        saver.saveHaveShownIntro();
        String token = saver.getToken();
        Activity settings = openSettings();
        // The FCM token that the sign-out must carry in its body as fcm_token.
        String fcmToken = saver.getFCMToken();

        settings.findViewById(R.id.settingsLogOutBtn).performClick();
        // Log-out ends by starting an activity from the application context. Peeking leaves that
        // intent queued for startNext below.
        JobTestSupport.waitUntil("log out", () -> shadowOf(app).peekNextStartedActivity() != null);
        JSONObject signOut = Backend.requests("DELETE", "/api/user/signout").get(0);
        assertEquals("Bearer " + token, signOut.getString("authorization"));
        assertEquals("fcm_token=" + fcmToken, signOut.getString("body"));
        // Only the current account is forgotten: joon stays in the saved list, and no user is
        // current.
        assertFalse(saver.isLoggedIn());
        assertNull(saver.getUser());
        assertEquals(1, saver.getUsers().size());
        assertEquals("joon", saver.getUsers().get(0).user.username);

        Activity splash = JobTestSupport.startNext(settings);
        assertEquals(SplashActivity.class, splash.getClass());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_SCREEN_DURATION));
        assertEquals(LoginActivity.class, JobTestSupport.startNext(splash).getClass());
    }

    @Test
    public void aFailedSignOutSaysSoAndStillLogsOut() {
        JobTestSupport.login("mina@mail.example", "password1");
        InfoSaver saver = InfoSaver.getInstance(app);
        Activity settings = openSettings();
        // Swapped in only once settings is open, so only the sign-out carries the token that the
        // server refuses.
        saver.saveToken("expired");

        settings.findViewById(R.id.settingsLogOutBtn).performClick();
        JobTestSupport.waitUntil("log out", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The failure is reported, yet the account is dropped locally and the app restarts at the
        // splash.
        assertEquals(app.getString(R.string.log_out_failed), JobTestSupport.lastToast());
        assertFalse(saver.isLoggedIn());
        assertTrue(saver.getUsers().isEmpty());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** MainActivity's profile tab, then its settings button. */
    private Activity openSettings() {
        Activity main = launch();
        main.findViewById(R.id.mainTabBtn4).performClick();
        // The 300 ms settle lets the profile tab's content appear before its settings button is
        // clicked.
        JobTestSupport.settle(300);
        main.findViewById(R.id.profileSettingsBtn).performClick();
        Activity settings = JobTestSupport.startNext(main);
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }
}
