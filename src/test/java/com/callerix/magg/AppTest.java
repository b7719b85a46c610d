package com.callerix.magg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callerix.magg.function.InfoSaver;
import com.callerix.magg.network.JsonParser;
import com.callerix.magg.network.MaggSingleton;
import com.callerix.magg.object.LoginInfo;
import com.callerix.magg.object.User;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the job tests share: a fresh app state, a signed-in user, the main looper run while the
 * app's network calls come back, and the activity the app starts next.
 */
public final class AppTest {
    private AppTest() {
    }

    /** Loads the seed into the backend stand-in and forgets the process singletons of the last test. */
    public static Application fresh(String seedResource) {
        Backend.reset(seedResource);
        clearSingletons();
        return RuntimeEnvironment.getApplication();
    }

    public static void clearSingletons() {
        // the device's media player: any source plays as a 1.5 s clip
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        clearStatic(InfoSaver.class, "instance");
        clearStatic(MaggSingleton.class, "instance");
    }

    private static void clearStatic(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in with the stand-in and saves the login the way LoginActivity does. */
    public static User login(String email, String password) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://server.example/api/auth/local/signin").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("email", email).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(bytes);
            }
            JSONObject answer = new JSONObject(bytes.toString(StandardCharsets.UTF_8));
            User user = JsonParser.getUser(answer.getJSONObject("user"));
            InfoSaver saver = InfoSaver.getInstance(RuntimeEnvironment.getApplication());
            saver.saveToken(answer.getString("token"));
            saver.saveUser(user);
            saver.addUser(new LoginInfo(user, answer.getString("token")));
            return user;
        } catch (Exception e) {
            throw new IllegalStateException("Sign-in with the stand-in failed", e);
        }
    }

    /**
     * Runs the main looper, its clock going on with real time, until the condition holds (network
     * answers arrive on other threads).
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for work that has nothing to wait on. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds and resumes the activity that the app asked to start last, from its own intent. */
    public static Activity startNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) throw new AssertionError("No activity was started by " + from.getClass().getSimpleName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a user sees on the screen, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the latest toast, also of one the app built on its own layout (PhoneController.makeToast). */
    public static String toastMessage() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) return ShadowToast.getTextOfLatestToast();
        TextView message = toast.getView().findViewById(R.id.customToastMessage);
        return message == null ? null : message.getText().toString();
    }
}
