/*
 * Runs the local HTTP server the app talks to in tests and reads what it saw. start launches it
 * once per JVM; every other method goes through call to the server's control paths to reload seed
 * data, list the requests the app made or dump the current data as JSON. A seed is named either as
 * a test resource (reset) or as a file path (load). Both start the server first, and requests and
 * store report what happened since that load.
 */
package com.callerix.magg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Test access to the backend stand-in (stubs/server, standin.Server): starts it once per test JVM
 * (on 127.0.0.1:80 and :443, where the pom's hosts file sends the app's example hosts) and reaches
 * it over its control paths, so every Robolectric sandbox shares the one server.
 */
public final class Backend {
    /**
     * Base of the control paths; call appends reset, requests or store to it.
     */
    private static final String CONTROL = "http://localhost/_standin/";

    private Backend() {
    }

    /**
     * Starts the stand-in if needed and loads the seed file (a test resource name such as
     * "backend/feed.json"; format at the top of standin.Store), forgetting uploads and requests.
     */
    public static void reset(String seedResource) {
        try {
            // Resolves the resource to a file on disk because the server loads the seed by path; a
            // missing resource fails at once.
            URL seed = Backend.class.getClassLoader().getResource(seedResource);
            if (seed == null) throw new IllegalArgumentException("No test resource " + seedResource);
            load(Paths.get(seed.toURI()).toString());
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As reset, with a seed file given by its path. */
    public static void load(String seedPath) {
        start();
        // The seed's path is sent as the request body.
        call("POST", "reset", seedPath);
    }

    /** Every request the app sent since the last reset: {method, scheme, host, path, query, authorization, body}. */
    public static List<JSONObject> requests() {
        return requests(null, null);
    }

    /** The recorded requests with this method and path (e.g. "POST", "/api/comment"); null matches any. */
    public static List<JSONObject> requests(String method, String path) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(call("GET", "requests", null));
            for (int i = 0; i < all.length(); i++) {
                JSONObject r = all.getJSONObject(i);
                // Filtering is done here over the full list; a null method or path skips that
                // check, so requests(null, null) returns every request.
                if ((method == null || method.equals(r.getString("method")))
                        && (path == null || path.equals(r.getString("path")))) {
                    out.add(r);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The stand-in's data now, in the seed file's format. */
    public static JSONObject store() {
        try {
            return new JSONObject(call("GET", "store", null));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized so that two threads in one sandbox cannot both try to bind the ports.
     */
    private static synchronized void start() {
        // A JVM-wide mark: each Robolectric sandbox loads this class anew, but the ports are bound once.
        if (System.getProperty("standin.started") != null) return;
        try {
            new standin.Server().start(Paths.get(standin.Server.KEYSTORE));
        } catch (Exception e) {
            throw new IllegalStateException("The backend stand-in could not start (ports 80/443 taken?)", e);
        }
        // Set only after a successful start, so a failed start is tried again on the next load.
        System.setProperty("standin.started", "true");
    }

    private static String call(String method, String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(CONTROL + path).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 becomes an exception naming the path, so a bad seed or
            // control call fails the test.
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("Stand-in answered " + connection.getResponseCode() + " to " + path);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(bytes);
            }
            // The whole body is read and decoded as UTF-8 for the callers to parse as JSON.
            return bytes.toString(StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
