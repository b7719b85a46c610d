// Stand-in for the app's backend (which can't be had here): the in-memory data behind the API that
// Server and Api serve, loaded from a seed file and rendered the way JsonParser reads it.
//
// Seed file format (JSON; the store dump of GET /_standin/store has the same shape). Every list is
// optional; a record without "id" gets the next free one, and one without "code" a code from it; "createdAt" defaults to the load time, or
// to that time less "days_ago" days when a record gives that key. Lists are served newest (highest
// id) first, and the cursor of the paged lists is that id.
//   "media_dir":     folder, relative to the seed file; a GET of a path that is no API path and no
//                    upload serves the file at media_dir + path (e.g. /pages/1.mp4)
//   "users":         {id, email, password, name, level (0 admin, 1 private, 2 public), profile_img,
//                    about, url, provider, code, has_seen_first_magazine_inducement, ...}
//   "sessions":      {token, user_id}: bearer tokens that are valid from the start
//   "pages":         {id, user_id, content, video, original_video, thumbnail, image, videos, ...,
//                    layout_id, music_id, is_ready, lang, hidden, best}
//   "magazines":     {id, user_id, content, video, original_video, image, feed_ids: [page ids],
//                    layout_id, download_cnt, lang}
//   "comments":      {id, user_id, feed_id or magazine_id, content, comment_id (the replied-to one)}
//   "likes":         {user_id, feed_id or magazine_id or comment_id}
//   "scraps":        {user_id, feed_id}
//   "subscriptions": {user_id (subscriber), r_user_id};  "requests": the same, still pending
//   "blocks":        {user_id, b_user_id}
//   "notifications": {id, user_id (receiver), send_user_id, type, feed_id, magazine_id, content, new}
//   "notices":       Noti objects as the app reads them (camelCase), plus read_by: [user ids]
//   "layouts":       Layout objects plus type, tags: [tag ids], keywords: [AI categories], text_range
//   "texts":         {"len_15": [captions], "len_30": [...], ...}
//   "music":         Music objects plus tags: [tag ids];  "tags": Tag objects (tag_type)
//   "devices":       {user_id, fcm_token, name, platform, os_version, app_version, language}
//   "uploads":       presigned slots {code, type, user_id, source_url, ...} (made at run time)
//   "events":        reports, shares, views and stay times {kind, user_id, ...} (made at run time)
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Store {
    static final String[] LISTS = {"users", "sessions", "pages", "magazines", "comments", "likes", "scraps",
            "subscriptions", "requests", "blocks", "notifications", "notices", "layouts", "music", "tags",
            "devices", "uploads", "events"};
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    private final Map<String, List<JsonObject>> lists = new LinkedHashMap<>();
    JsonObject texts = new JsonObject();
    Path mediaDir;

    Store() {
        for (String name : LISTS) lists.put(name, new ArrayList<>());
    }

    synchronized void load(Path seed) throws IOException {
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8))
                .getAsJsonObject();
        Instant now = Instant.now();
        for (String name : LISTS) {
            List<JsonObject> list = lists.get(name);
            list.clear();
            if (!root.has(name)) continue;
            for (JsonElement e : root.getAsJsonArray(name)) {
                JsonObject rec = e.getAsJsonObject().deepCopy();
                if (rec.has("days_ago")) {
                    Instant at = now.minus(Duration.ofMinutes((long) (rec.remove("days_ago").getAsDouble() * 1440)));
                    rec.addProperty("createdAt", DATE.format(at));
                }
                add(name, rec);
            }
        }
        texts = root.has("texts") ? root.getAsJsonObject("texts").deepCopy() : new JsonObject();
        Path dir = seed.toAbsolutePath().getParent();
        mediaDir = root.has("media_dir") ? dir.resolve(root.get("media_dir").getAsString()).normalize() : null;
    }

    synchronized JsonObject dump() {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, List<JsonObject>> e : lists.entrySet()) {
            JsonArray array = new JsonArray();
            for (JsonObject rec : e.getValue()) array.add(rec.deepCopy());
            out.add(e.getKey(), array);
        }
        out.add("texts", texts.deepCopy());
        if (mediaDir != null) out.addProperty("media_dir", mediaDir.toString());
        return out;
    }

    List<JsonObject> list(String name) {
        return lists.get(name);
    }

    /** Adds a record, giving it the next free id and a creation time where it has none. */
    JsonObject add(String name, JsonObject rec) {
        List<JsonObject> list = lists.get(name);
        if (!rec.has("id") && !name.equals("sessions") && !name.equals("uploads")) {
            int max = 0;
            for (JsonObject r : list) max = Math.max(max, num(r, "id"));
            rec.addProperty("id", max + 1);
        }
        if (!rec.has("code") && (name.equals("users") || name.equals("pages") || name.equals("magazines")
                || name.equals("comments") || name.equals("notifications"))) {
            rec.addProperty("code", name.charAt(0) + "-" + num(rec, "id"));
        }
        if (!rec.has("createdAt")) rec.addProperty("createdAt", now());
        if (!rec.has("updatedAt")) rec.addProperty("updatedAt", str(rec, "createdAt"));
        list.add(rec);
        return rec;
    }

    JsonObject byId(String name, int id) {
        return first(name, r -> num(r, "id") == id);
    }

    JsonObject first(String name, Predicate<JsonObject> test) {
        for (JsonObject r : lists.get(name)) if (test.test(r)) return r;
        return null;
    }

    /** Records of a list that pass the test, newest (highest id) first. */
    List<JsonObject> where(String name, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : lists.get(name)) if (test.test(r)) out.add(r);
        out.sort((a, b) -> Integer.compare(num(b, "id"), num(a, "id")));
        return out;
    }

    int count(String name, String key, int value) {
        int n = 0;
        for (JsonObject r : lists.get(name)) if (num(r, key) == value && r.has(key)) n++;
        return n;
    }

    /** The relation record whose k1 is v1 and k2 is v2, or null. */
    JsonObject pair(String name, String k1, int v1, String k2, int v2) {
        return first(name, r -> r.has(k1) && r.has(k2) && num(r, k1) == v1 && num(r, k2) == v2);
    }

    boolean removeIf(String name, Predicate<JsonObject> test) {
        return lists.get(name).removeIf(test);
    }

    static String now() {
        return DATE.format(Instant.now());
    }

    static int num(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return 0;
        try {
            return o.get(key).getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    // ---- rendering for one viewer (me may be null), with the keys JsonParser reads

    JsonObject user(JsonObject u, JsonObject me) {
        JsonObject o = u.deepCopy();
        o.remove("password");
        int id = num(u, "id"), myId = num(me, "id");
        if (id != myId) o.remove("email");
        o.addProperty("is_me", id == myId);
        o.addProperty("block_status", pair("blocks", "user_id", myId, "b_user_id", id) != null);
        int subs = pair("subscriptions", "user_id", myId, "r_user_id", id) != null ? 1
                : pair("requests", "user_id", myId, "r_user_id", id) != null ? 2 : 0;
        o.addProperty("subs_state", subs);
        o.addProperty("feeds_cnt", where("pages", p -> num(p, "user_id") == id && !bool(p, "hidden")).size());
        o.addProperty("magazines_cnt", count("magazines", "user_id", id));
        o.addProperty("subscribings_cnt", count("subscriptions", "user_id", id));
        o.addProperty("subscribers_cnt", count("subscriptions", "r_user_id", id));
        o.addProperty("block_users_cnt", count("blocks", "user_id", id));
        o.addProperty("comments_cnt", count("comments", "user_id", id));
        return o;
    }

    JsonObject page(JsonObject p, JsonObject me) {
        JsonObject o = p.deepCopy();
        int id = num(p, "id"), myId = num(me, "id");
        o.addProperty("likes_cnt", count("likes", "feed_id", id));
        o.addProperty("scraps_cnt", count("scraps", "feed_id", id));
        o.addProperty("comment_cnt", count("comments", "feed_id", id));
        JsonObject layout = p.has("layout_id") ? byId("layouts", num(p, "layout_id")) : null;
        if (layout != null) o.add("layout", layout.deepCopy());
        JsonObject owner = byId("users", num(p, "user_id"));
        if (owner != null) o.add("user", user(owner, me));
        o.addProperty("like_status", pair("likes", "user_id", myId, "feed_id", id) != null);
        o.addProperty("scrap_status", pair("scraps", "user_id", myId, "feed_id", id) != null);
        return o;
    }

    JsonObject magazine(JsonObject m, JsonObject me) {
        JsonObject o = m.deepCopy();
        int id = num(m, "id");
        JsonArray pages = new JsonArray();
        if (m.has("feed_ids")) {
            for (JsonElement e : m.getAsJsonArray("feed_ids")) {
                JsonObject p = byId("pages", e.getAsInt());
                if (p != null) pages.add(page(p, me));
            }
        }
        o.add("magFeeds", pages);
        o.addProperty("like_cnt", count("likes", "magazine_id", id));
        o.addProperty("comment_cnt", count("comments", "magazine_id", id));
        o.addProperty("download_cnt", num(m, "download_cnt"));
        o.addProperty("like_status", pair("likes", "user_id", num(me, "id"), "magazine_id", id) != null);
        JsonObject owner = byId("users", num(m, "user_id"));
        if (owner != null) o.add("user", user(owner, me));
        return o;
    }

    JsonObject comment(JsonObject c, JsonObject me) {
        JsonObject o = c.deepCopy();
        int id = num(c, "id");
        JsonObject author = byId("users", num(c, "user_id"));
        if (author != null) o.add("user", user(author, me));
        JsonObject tagged = c.has("comment_id") ? byId("comments", num(c, "comment_id")) : null;
        if (tagged != null) o.add("tag_comment", comment(tagged, me));
        o.addProperty("like_status", pair("likes", "user_id", num(me, "id"), "comment_id", id) != null);
        o.addProperty("likes_cnt", count("likes", "comment_id", id));
        return o;
    }

    JsonObject notification(JsonObject n, JsonObject me) {
        JsonObject o = n.deepCopy();
        if (!o.has("new")) o.addProperty("new", true);
        JsonObject sender = byId("users", num(n, "send_user_id"));
        if (sender != null) o.add("send_user", user(sender, me));
        JsonObject page = n.has("feed_id") ? byId("pages", num(n, "feed_id")) : null;
        if (page != null) o.add("feed", page(page, me));
        JsonObject magazine = n.has("magazine_id") ? byId("magazines", num(n, "magazine_id")) : null;
        if (magazine != null) o.add("magazine", magazine(magazine, me));
        return o;
    }
}
