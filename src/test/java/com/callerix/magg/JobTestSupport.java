/*
 * Static helpers shared by the job tests. fresh and clearSingletons reset the Backend and the
 * app's process-wide singletons. login signs in over HTTP and stores the session in InfoSaver.
 * waitUntil and settle turn the Robolectric main looper while real time passes, so answers from
 * network threads can arrive. startNext and start build whatever activity the app asked for, and
 * visibleTexts and lastToast read what the screen shows. For media, ffmpeg and probe run the
 * command-line tools, addMediaMetadata feeds the probe's findings to the shadow
 * MediaMetadataRetriever, and mediaStore with MediaRows serves files as MediaStore rows from the
 * static mediaRows list. Tests call fresh before login, and login before starting any activity
 * that reads the saved user.
 */
package com.callerix.magg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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
public final class JobTestSupport {
    /**
     * Not instantiable; every member is static.
     */
    private JobTestSupport() {
    }

    /** Loads the seed into the backend stand-in and forgets the process singletons of the last test. */
    public static Application fresh(String seedResource) {
        Backend.reset(seedResource);
        clearSingletons();
        // The Robolectric application, the context the tests start activities and services from.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Public so a test can reset the singletons again after loading a new seed mid-test, as the
     * monthly prompt test does before signing in anew.
     */
    public static void clearSingletons() {
        // the device's media player: any source plays as a 1.5 s clip
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // Nulling InfoSaver's static instance makes the next getInstance build a new one, which
        // login then fills.
        clearStatic(InfoSaver.class, "instance");
        // the last test's calls must not answer into this one
        try {
            // The old MaggSingleton is read before it is cleared, so its queue can be emptied: the
            // filter returning true cancels every pending request, then the queue is stopped.
            Field f = MaggSingleton.class.getDeclaredField("instance");
            f.setAccessible(true);
            MaggSingleton last = (MaggSingleton) f.get(null);
            if (last != null) {
                last.getRequestQueue().cancelAll(request -> true);
                last.getRequestQueue().stop();
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test right here instead of leaving stale
            // state behind.
            throw new IllegalStateException(e);
        }
        // Cleared only after its queue has been stopped.
        clearStatic(MaggSingleton.class, "instance");
        clearStatic(com.callerix.magg.network.FirebaseLogEvent.class, "instance");
        // the file provider keeps the folders of the device it first served (each test has its own)
        try {
            // sCache is the static map in androidx's FileProvider, read by reflection under that
            // private name and emptied.
            Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a static field to null by reflection; any lookup or access error becomes an
     * IllegalStateException.
     */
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
            // A plain HttpURLConnection, outside the app's request queue, POSTs to the local
            // signin path; the answer's JSON carries token and user.
            HttpURLConnection connection = (HttpURLConnection) new URL("https://server.example/api/auth/local/signin").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // The body is {"email", "password"} as UTF-8 JSON.
                out.write(new JSONObject().put("email", email).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // An error status makes getInputStream throw, and the catch turns that into a failed
            // sign-in.
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(bytes);
            }
            JSONObject answer = new JSONObject(bytes.toString(StandardCharsets.UTF_8));
            // The user is parsed with the app's own JsonParser, so it has the fields the app
            // expects.
            User user = JsonParser.getUser(answer.getJSONObject("user"));
            InfoSaver saver = InfoSaver.getInstance(RuntimeEnvironment.getApplication());
            // Token and user are stored as the current session, and a LoginInfo for the same user
            // and token is added to the saved accounts.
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
        // Fifteen seconds of wall time at most.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round moves the looper clock 20 ms and runs what is due, then tests the
            // condition, then sleeps 20 ms of real time so other threads can post their answers. A
            // condition already true after the first idle returns without sleeping.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // The what text names the awaited thing in the timeout message.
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
        // The same rounds as waitUntil but with no condition. Each round moves the looper clock 20
        // ms and takes at least 20 ms of wall time, so settle(200) runs at most ten rounds and
        // moves the clock at most about 200 ms.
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
        // Activities started from an activity are queued on its shadow, and ones started from the
        // application context on the app's shadow, so both are tried. Reading takes the intent off
        // the queue.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) throw new AssertionError("No activity was started by " + from.getClass().getSimpleName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // The class is loaded from the intent's component, so the intent must name one
            // explicitly. setup then creates, starts and resumes the activity and makes it
            // visible.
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
        // isShown is false when the view or any ancestor is not VISIBLE, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) return;
        // Empty texts are left out, and so are views with no part on screen (getGlobalVisibleRect
        // false), such as list rows scrolled out of view.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first, in child order, which gives layout order.
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    /** The latest toast's text, also for the app's own toasts (PhoneController.makeToast's view). */
    public static String lastToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        // A toast whose view holds customToastMessage is read from that TextView; any other toast
        // falls back to ShadowToast's text.
        if (toast != null && toast.getView() != null && toast.getView().findViewById(R.id.customToastMessage) != null) {
            return ((TextView) toast.getView().findViewById(R.id.customToastMessage)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** As waitUntil, for work that takes longer than 15 s (a chain of ffmpeg runs). */
    public static void waitUntil(String what, long millis, BooleanSupplier condition) {
        // Settles in 500 ms steps while more than 15 s of the budget remains, then hands the last
        // 15 s to the plain waitUntil, whose timeout fails the test. For example, millis 90000
        // settles about 75 s and then waits up to 15 s more. Under 15000 the loop is skipped and
        // the plain 15 s apply.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() + 15000 < end && !condition.getAsBoolean()) settle(500);
        waitUntil(what, condition);
    }

    /** Runs ffmpeg (overwriting its output) and gives what it printed; a failed run fails the test. */
    public static String ffmpeg(String... args) {
        // -hide_banner keeps the banner out of the returned output, -y lets an existing output
        // file be overwritten, and the caller's arguments follow.
        List<String> command = new ArrayList<>(java.util.Arrays.asList("ffmpeg", "-hide_banner", "-y"));
        java.util.Collections.addAll(command, args);
        try {
            // stderr is merged into stdout, and the stream is read to its end before waitFor, so
            // the process cannot block on a full pipe.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A non-zero exit becomes an AssertionError carrying the command and everything it
            // printed.
            if (p.waitFor() != 0) throw new AssertionError("ffmpeg " + command + ": " + output);
            return output;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("ffmpeg could not run", e);
        }
    }

    /** ffprobe's "key=value" lines for a media file (or a URL it downloads first): streams' codec_type, width, height; duration. */
    public static String probe(String source) {
        try {
            // A local path is probed as it is. A source starting with http is first copied into a
            // temp .mp4 that is removed when the JVM exits.
            File file = new File(source);
            if (source.startsWith("http")) {
                file = File.createTempFile("probe", ".mp4");
                file.deleteOnExit();
                try (InputStream in = new URL(source).openStream()) {
                    java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // -v error keeps warnings out of the output, and default=nw=1 prints bare key=value
            // lines without section wrappers.
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_type,width,height:format=duration", "-of", "default=nw=1", file.getPath()).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("ffprobe failed on " + source, e);
        }
    }

    /**
     * Records a media file's real size, length and audio (read with ffprobe) where the device's
     * MediaMetadataRetriever finds them, under its path and its file Uri.
     */
    public static void addMediaMetadata(File media) {
        java.util.Map<Integer, String> values = new java.util.HashMap<>();
        // Each line is split at its first '=' only.
        for (String line : probe(media.getPath()).split("\n")) {
            String[] kv = line.split("=", 2);
            // putIfAbsent keeps the first width and height reported.
            if (kv[0].equals("width")) values.putIfAbsent(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, kv[1]);
            if (kv[0].equals("height")) values.putIfAbsent(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, kv[1]);
            // ffprobe gives the duration in seconds and the metadata wants milliseconds, rounded:
            // 3.0213 becomes 3021.
            if (kv[0].equals("duration")) values.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(Double.parseDouble(kv[1]) * 1000)));
            // HAS_AUDIO is set as "yes" when any stream is audio, and left unset otherwise.
            if (line.equals("codec_type=audio")) values.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
        // Rotation is always reported as 0.
        values.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // The same values are registered under the plain path and under the file Uri string, so
        // either form of data source finds them.
        for (String source : new String[]{media.getPath(), Uri.fromFile(media).toString()})
            for (java.util.Map.Entry<Integer, String> e : values.entrySet()) ShadowMediaMetadataRetriever.addMetadata(source, e.getKey(), e.getValue());
    }

    /**
     * Static, because Robolectric builds the MediaRows provider itself; mediaStore fills the list
     * and each query reads it.
     */
    private static final List<File> mediaRows = new ArrayList<>();

    /**
     * Serves the files as the device's MediaStore rows (authority "media"; row i has _id i + 1;
     * the .mp4 files are its videos, the rest its images, each in the bucket of its folder), and
     * gives their content Uris as a sharing app would send them.
     */
    public static List<Uri> mediaStore(File... files) {
        // Replaces the rows from any earlier call, then registers MediaRows under the MediaStore
        // authority.
        mediaRows.clear();
        java.util.Collections.addAll(mediaRows, files);
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        List<Uri> uris = new ArrayList<>();
        // Row i gets id i + 1 under the Video or Images table by file name. For example,
        // mediaStore(red.png, blue.png) gives ids 1 and 2, both under Images.
        for (int i = 0; i < files.length; i++)
            uris.add(ContentUris.withAppendedId(isVideo(files[i])
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1));
        return uris;
    }

    private static boolean isVideo(File file) {
        // Only the .mp4 ending counts as a video.
        return file.getName().endsWith(".mp4");
    }

    /**
     * Read-only: only query answers, and getType, insert, delete and update return null or 0.
     */
    public static class MediaRows extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Without a projection the cursor has only _ID and DATA.
            String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            // An all-digit last segment selects the one row with that id. Any other Uri, such as a
            // table Uri, lists every row, filtered next by kind.
            String last = uri.getLastPathSegment();
            for (int i = 0; i < mediaRows.size(); i++) {
                if (last != null && last.matches("\\d+") && Long.parseLong(last) != i + 1) continue;
                File f = mediaRows.get(i);
                // a table of videos or images lists only its own kind
                if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) && !isVideo(f)) continue;
                if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && isVideo(f)) continue;
                // The MIME type is guessed from the file name's extension.
                String mime = java.net.URLConnection.guessContentTypeFromName(f.getName());
                Object[] row = new Object[columns.length];
                // Each requested column is filled from the file, and columns the switch does not
                // know stay null.
                for (int c = 0; c < columns.length; c++) {
                    switch (columns[c]) {
                        case MediaStore.MediaColumns._ID: row[c] = i + 1; break;
                        case MediaStore.MediaColumns.DATA: row[c] = f.getPath(); break;
                        // lastModified is in milliseconds and DATE_ADDED is in seconds, so it is
                        // divided by 1000.
                        case MediaStore.MediaColumns.DATE_ADDED: row[c] = f.lastModified() / 1000; break;
                        case MediaStore.MediaColumns.MIME_TYPE: row[c] = mime; break;
                        case MediaStore.MediaColumns.TITLE: row[c] = f.getName(); break;
                        // The bucket is the name of the file's parent folder.
                        case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: row[c] = f.getParentFile().getName(); break;
                        case MediaStore.Files.FileColumns.MEDIA_TYPE: row[c] = isVideo(f)
                                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE; break;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

