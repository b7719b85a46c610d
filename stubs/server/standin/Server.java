// Stand-in for the app's backend (which can't be had here). It listens on 127.0.0.1 port 80 (http)
// and 443 (https, with the certificate in stubs/server/standin.p12 for the app's example host
// names, which stubs/server/hosts maps to 127.0.0.1). It serves the app's API (Api) from an
// in-memory Store loaded from a seed file, takes presigned uploads (PUT) and serves them and the
// seed's media back (GET), and records every request for tests.
//
//   java -cp <test classes>:<gson jar> standin.Server stubs/server/seed.json
//
// standin.p12 (password "standin") was made with: keytool -genkeypair -alias standin -keyalg RSA
// -keysize 2048 -validity 36500 -dname CN=backend.example -ext SAN=dns:<each name in hosts>,...
// -storetype PKCS12 -keystore stubs/server/standin.p12 -storepass standin; the test JVM trusts it as
// its javax.net.ssl.trustStore (pom argLine).
//
// Control paths for tests (not used by the app): POST /_standin/reset with a seed file path as the
// body reloads the store and forgets uploads and recorded requests; GET /_standin/requests lists
// the recorded requests [{method, scheme, host, path, query, authorization, body}]; GET
// /_standin/store dumps the store in the seed format.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    public static final String KEYSTORE = "stubs/server/standin.p12";
    public static final String KEYSTORE_PASSWORD = "standin";

    private final Store store = new Store();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Api api = new Api(store, files);
    private final List<JsonObject> requests = new ArrayList<>();

    public void reset(Path seed) throws IOException {
        synchronized (store) {
            store.load(seed);
            files.clear();
        }
        synchronized (requests) {
            requests.clear();
        }
    }

    public void start(Path keystore) throws Exception {
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
        // The first provider's TLS: under Robolectric that is Conscrypt, and once Conscrypt is first the
        // JDK's own TLS fails (its EC set-up asks Conscrypt for curves Conscrypt lacks).
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            String scheme = server == https ? "https" : "http";
            server.createContext("/", exchange -> handle(exchange, scheme));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-" + scheme);
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    private void handle(HttpExchange exchange, String scheme) throws IOException {
        try {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Api.Reply reply;
            if (path.startsWith("/_standin/")) {
                reply = control(method, path, body);
            } else {
                record(method, scheme, host, path, rawQuery, auth, type, body);
                if (path.startsWith("/api/") || path.equals("/forgot_pw")) {
                    reply = api.handle(method, path, query(rawQuery), type, auth, body, scheme + "://" + host);
                } else if (method.equals("PUT")) {
                    reply = upload(path, body);
                } else {
                    reply = file(path);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            boolean empty = reply.body.length == 0 || method.equals("HEAD");
            exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void record(String method, String scheme, String host, String path, String query, String auth,
                        String type, byte[] body) {
        JsonObject r = new JsonObject();
        r.addProperty("method", method);
        r.addProperty("scheme", scheme);
        r.addProperty("host", host);
        r.addProperty("path", path);
        r.addProperty("query", query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8));
        r.addProperty("authorization", auth);
        boolean text = type != null && (type.contains("json") || type.contains("form") || type.startsWith("text"));
        r.addProperty("body", text || body.length == 0 ? new String(body, StandardCharsets.UTF_8) : body.length + " bytes");
        synchronized (requests) {
            requests.add(r);
        }
    }

    private Api.Reply control(String method, String path, byte[] body) throws IOException {
        if (method.equals("POST") && path.equals("/_standin/reset")) {
            reset(Paths.get(new String(body, StandardCharsets.UTF_8).trim()));
            return Api.Reply.json(200, Api.ok());
        }
        if (path.equals("/_standin/requests")) {
            JsonArray out = new JsonArray();
            synchronized (requests) {
                for (JsonObject r : requests) out.add(r.deepCopy());
            }
            return Api.Reply.json(200, out);
        }
        if (path.equals("/_standin/store")) return Api.Reply.json(200, store.dump());
        return Api.error(404, "No such control path");
    }

    private Api.Reply upload(String path, byte[] body) {
        JsonObject slot = api.slotFor(path);
        if (slot == null) return Api.error(403, "No presigned URL has that path");
        files.put(path, body);
        api.uploadedTo(slot);
        return new Api.Reply(200, "text/plain", new byte[0]);
    }

    private Api.Reply file(String path) throws IOException {
        byte[] bytes = files.get(path);
        Path media;
        synchronized (store) {
            media = store.mediaDir;
        }
        if (bytes == null && media != null) {
            Path file = media.resolve(path.substring(1)).normalize();
            if (file.startsWith(media) && Files.isRegularFile(file)) bytes = Files.readAllBytes(file);
        }
        if (bytes == null) return Api.error(404, "No such file");
        String type = URLConnection.guessContentTypeFromName(path);
        return new Api.Reply(200, type == null ? "application/octet-stream" : type, bytes);
    }

    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return out;
    }
}
