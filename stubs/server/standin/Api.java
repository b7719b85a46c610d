// Stand-in for the app's backend (which can't be had here): the API paths the app requests, each
// computed from the Store and the request, in the JSON shapes the app's parsers read.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import static standin.Store.bool;
import static standin.Store.num;
import static standin.Store.str;

class Api {
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Routes that need no token. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("POST api/auth/local/signin",
            "POST api/auth/local/signup", "GET api/auth/check_exist", "POST forgot_pw"));
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store s;
    private final Map<String, byte[]> files;

    Api(Store store, Map<String, byte[]> files) {
        this.s = store;
        this.files = files;
    }

    Reply handle(String method, String path, Map<String, List<String>> query, String contentType, String auth,
                 byte[] body, String base) {
        JsonObject a = new JsonObject();
        for (Map.Entry<String, List<String>> e : query.entrySet()) a.addProperty(e.getKey(), e.getValue().get(0));
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            if (contentType != null && contentType.contains("json") && !text.trim().isEmpty()) {
                JsonElement json = JsonParser.parseString(text);
                if (json.isJsonObject()) for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) a.add(e.getKey(), e.getValue());
            } else {
                parseForm(text, a);
            }
        } catch (RuntimeException e) {
            return error(400, "Unreadable body: " + e);
        }
        String route = method + " " + path.substring(1);
        synchronized (s) {
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            JsonObject session = s.first("sessions", r -> str(r, "token").equals(token));
            JsonObject me = session == null ? null : s.byId("users", num(session, "user_id"));
            if (me == null && !OPEN.contains(route)) return error(401, "Unauthorized");
            try {
                return route(route, a, query, me, token, base);
            } catch (RuntimeException e) {
                return error(400, "Bad request: " + e);
            }
        }
    }

    static void parseForm(String text, JsonObject into) {
        if (text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private Reply route(String route, JsonObject a, Map<String, List<String>> query, JsonObject me, String token,
                        String base) {
        int myId = num(me, "id");
        if (route.startsWith("GET api/music/")) {
            JsonObject music = s.byId("music", Integer.parseInt(route.substring("GET api/music/".length())));
            return music == null ? error(404, "No such music") : ok("data", music.deepCopy());
        }
        switch (route) {
            // ---- auth, user, device
            case "POST api/auth/local/signin": {
                JsonObject u = s.first("users", r -> str(r, "email").equalsIgnoreCase(str(a, "email")));
                if (u == null || !str(u, "password").equals(str(a, "password")))
                    return error(401, "Wrong email or password");
                return session(u);
            }
            case "POST api/auth/local/signup": {
                String email = str(a, "email").trim(), name = str(a, "username").trim();
                if (email.isEmpty() || name.isEmpty() || str(a, "password").isEmpty())
                    return error(400, "Email, password and username are needed");
                if (s.first("users", r -> str(r, "email").equalsIgnoreCase(email)) != null)
                    return error(409, "That email is already taken");
                if (s.first("users", r -> str(r, "name").equalsIgnoreCase(name)) != null)
                    return error(409, "That username is already taken");
                JsonObject u = new JsonObject();
                u.addProperty("email", email);
                u.addProperty("password", str(a, "password"));
                u.addProperty("name", name);
                u.addProperty("provider", "local");
                u.addProperty("level", 2);
                return session(s.add("users", u));
            }
            case "GET api/auth/check_exist": {
                String key = num(a, "type") == 0 ? "name" : "email";
                boolean taken = s.first("users", r -> str(r, key).equalsIgnoreCase(str(a, "keyword"))) != null;
                JsonObject out = ok();
                out.addProperty("status", !taken);
                out.addProperty("result", taken ? "exist" : "not exist");
                return Reply.json(200, out);
            }
            case "POST forgot_pw": {
                if (s.first("users", r -> str(r, "email").equalsIgnoreCase(str(a, "email"))) != null)
                    return Reply.json(200, ok());
                JsonObject out = new JsonObject();
                out.addProperty("status", false);
                out.addProperty("result", "No account has that email");
                return Reply.json(404, out);
            }
            case "DELETE api/user/signout":
                // the device stops getting this account's pushes; the token stays valid, since the
                // account switcher goes back to a saved account with its saved token
                s.removeIf("devices", r -> num(r, "user_id") == myId && str(r, "fcm_token").equals(str(a, "fcm_token")));
                return Reply.json(200, ok());
            case "GET api/user": {
                JsonObject u = a.has("id") ? s.byId("users", num(a, "id")) : me;
                return u == null ? error(404, "No such user") : ok("result", s.user(u, me));
            }
            case "PUT api/user": {
                if (a.has("name")) {
                    String name = str(a, "name").toLowerCase();
                    if (s.first("users", r -> num(r, "id") != myId && str(r, "name").equalsIgnoreCase(name)) != null)
                        return error(409, "That username is already taken");
                    me.addProperty("name", name);
                }
                for (String key : new String[]{"about", "url"}) if (a.has(key)) me.addProperty(key, str(a, key));
                if (a.has("level")) me.addProperty("level", num(a, "level"));
                for (String key : new String[]{"push_enable", "has_seen_first_magazine_inducement",
                        "has_seen_last_month_magazine_inducement"})
                    if (a.has(key)) me.addProperty(key, bool(a, key));
                me.addProperty("updatedAt", Store.now());
                return ok("result", s.user(me, me));
            }
            case "GET api/user/search":
                return Reply.json(200, paged(a, s.where("users", r -> contains(str(r, "name"), str(a, "keyword"))),
                        u -> s.user(u, me), 20));
            case "GET api/user/popular": {
                List<JsonObject> users = s.where("users", r -> num(r, "id") != myId && !blocked(me, num(r, "id")));
                users.sort(Comparator.comparingInt(u -> -s.count("subscriptions", "r_user_id", num(u, "id"))));
                JsonArray result = new JsonArray();
                for (JsonObject u : users.subList(0, Math.min(10, users.size()))) {
                    JsonObject o = s.user(u, me);
                    List<JsonObject> pages = s.where("pages", p -> num(p, "user_id") == num(u, "id")
                            && visible(p, me) && langOk(p, a));
                    if (!pages.isEmpty()) o.add("feed", s.page(pages.get(0), me));
                    result.add(o);
                }
                return ok("result", result);
            }
            case "POST api/device": {
                s.removeIf("devices", r -> str(r, "fcm_token").equals(str(a, "fcm_token")));
                JsonObject device = a.deepCopy();
                device.addProperty("user_id", myId);
                s.add("devices", device);
                return Reply.json(200, ok());
            }
            case "POST api/stayTime":
                return event("stay_time", a, me);

            // ---- notices and notifications
            case "GET api/noti": {
                String today = LocalDate.now(ZoneOffset.UTC).toString();
                JsonObject noti = s.first("notices", n -> !readBy(n, myId)
                        && (day(n, "startDay").isEmpty() || day(n, "startDay").compareTo(today) <= 0)
                        && (day(n, "endDay").isEmpty() || day(n, "endDay").compareTo(today) >= 0));
                if (noti == null) {
                    JsonObject out = new JsonObject();
                    out.addProperty("status", false);
                    return Reply.json(200, out);
                }
                JsonObject data = noti.deepCopy();
                data.remove("read_by");
                return ok("data", data);
            }
            case "POST api/noti/read": {
                JsonObject noti = s.byId("notices", num(a, "notiId"));
                if (noti == null) return error(404, "No such notice");
                if (!noti.has("read_by")) noti.add("read_by", new JsonArray());
                if (!readBy(noti, myId)) noti.getAsJsonArray("read_by").add(myId);
                return Reply.json(200, ok());
            }
            case "GET api/notification": {
                JsonObject out = paged(a, s.where("notifications", n -> num(n, "user_id") == myId
                        && !blocked(me, num(n, "send_user_id"))), n -> s.notification(n, me), 20);
                for (JsonElement e : out.getAsJsonArray("data"))
                    s.byId("notifications", num(e.getAsJsonObject(), "id")).addProperty("new", false);
                return Reply.json(200, out);
            }
            case "PUT api/subscribe/requests": {
                int sender = num(a, "send_user_id");
                if (!s.removeIf("requests", r -> num(r, "user_id") == sender && num(r, "r_user_id") == myId))
                    return error(404, "No such request");
                subscription(sender, myId);
                JsonObject n = s.byId("notifications", num(a, "notification_id"));
                if (n != null && num(n, "user_id") == myId) n.addProperty("type", 0);
                return ok("result", s.user(s.byId("users", sender), me));
            }
            case "DELETE api/subscribe/requests": {
                int sender = num(a, "send_user_id");
                boolean removed = s.removeIf("requests", r -> num(r, "user_id") == sender && num(r, "r_user_id") == myId);
                s.removeIf("notifications", n -> num(n, "id") == num(a, "notification_id") && num(n, "user_id") == myId);
                return status(removed);
            }

            // ---- social graph
            case "GET api/subscribe": {
                int uid = num(a, "user_id");
                boolean subscribers = str(a, "type").equals("subscribers");
                String self = subscribers ? "r_user_id" : "user_id", other = subscribers ? "user_id" : "r_user_id";
                return Reply.json(200, paged(a, s.where("subscriptions", r -> num(r, self) == uid),
                        r -> s.user(s.byId("users", num(r, other)), me), 20));
            }
            case "POST api/subscribe": {
                JsonObject target = s.byId("users", num(a, "r_user_id"));
                int tid = num(target, "id");
                if (target == null || tid == myId) return error(400, "No such user to subscribe to");
                if (s.pair("subscriptions", "user_id", myId, "r_user_id", tid) == null
                        && s.pair("requests", "user_id", myId, "r_user_id", tid) == null) {
                    if (num(target, "level") == 1) {
                        JsonObject r = new JsonObject();
                        r.addProperty("user_id", myId);
                        r.addProperty("r_user_id", tid);
                        s.add("requests", r);
                        notify(tid, me, 6, null, 0, null);
                    } else {
                        subscription(myId, tid);
                        notify(tid, me, 0, null, 0, null);
                    }
                }
                return Reply.json(200, ok());
            }
            case "DELETE api/subscribe": {
                int tid = num(a, "r_user_id");
                boolean removed = s.removeIf("subscriptions", r -> num(r, "user_id") == myId && num(r, "r_user_id") == tid);
                if (s.removeIf("requests", r -> num(r, "user_id") == myId && num(r, "r_user_id") == tid)) {
                    removed = true;
                    s.removeIf("notifications", n -> num(n, "type") == 6 && num(n, "send_user_id") == myId
                            && num(n, "user_id") == tid);
                }
                return status(removed);
            }
            case "GET api/block_user":
                return Reply.json(200, paged(a, s.where("blocks", r -> num(r, "user_id") == myId),
                        r -> s.user(s.byId("users", num(r, "b_user_id")), me), 20));
            case "POST api/block_user": {
                int tid = num(a, "b_user_id");
                if (s.byId("users", tid) == null || tid == myId) return error(400, "No such user to block");
                if (!blocked(me, tid)) {
                    JsonObject b = new JsonObject();
                    b.addProperty("user_id", myId);
                    b.addProperty("b_user_id", tid);
                    s.add("blocks", b);
                }
                return Reply.json(200, ok());
            }
            case "DELETE api/block_user":
                return status(s.removeIf("blocks", r -> num(r, "user_id") == myId && num(r, "b_user_id") == num(a, "b_user_id")));

            // ---- pages
            case "GET api/feed": {
                String keyword = str(a, "keyword");
                return Reply.json(200, paged(a, s.where("pages", p -> visible(p, me) && langOk(p, a)
                        && contains(str(p, "content"), keyword)), p -> s.page(p, me), 20));
            }
            case "POST api/feed":
                return createPage(a, me);
            case "DELETE api/feed": {
                JsonObject p = s.byId("pages", num(a, "id"));
                if (p == null || !mayChange(p, me)) return error(403, "Not your page");
                int id = num(p, "id");
                s.removeIf("pages", r -> r == p);
                for (String list : new String[]{"likes", "scraps", "comments", "notifications"})
                    s.removeIf(list, r -> r.has("feed_id") && num(r, "feed_id") == id);
                for (JsonObject m : s.list("magazines"))
                    if (m.has("feed_ids")) m.getAsJsonArray("feed_ids").remove(new JsonPrimitive(id));
                return Reply.json(200, ok());
            }
            case "GET api/feed/mine": {
                int uid = a.has("user_id") ? num(a, "user_id") : myId;
                if (bool(a, "is_scrap"))
                    return Reply.json(200, paged(a, s.where("scraps", r -> num(r, "user_id") == uid
                                    && visible(s.byId("pages", num(r, "feed_id")), me)),
                            r -> s.page(s.byId("pages", num(r, "feed_id")), me), 15));
                return Reply.json(200, paged(a, s.where("pages", p -> num(p, "user_id") == uid && visible(p, me)),
                        p -> s.page(p, me), 15));
            }
            case "GET api/feed/monthly": {
                String month = LocalDate.now(ZoneOffset.UTC).minusMonths(1).toString().substring(0, 7);
                JsonArray data = new JsonArray();
                for (JsonObject p : s.where("pages", p -> num(p, "user_id") == myId && !bool(p, "hidden")
                        && str(p, "createdAt").startsWith(month)))
                    data.add(s.page(p, me));
                return ok("data", data);
            }
            case "GET api/feed/popular": {
                List<JsonObject> pages = s.where("pages", p -> visible(p, me) && langOk(p, a));
                pages.sort(Comparator.comparing((JsonObject p) -> !bool(p, "best"))
                        .thenComparingInt(p -> -s.count("likes", "feed_id", num(p, "id"))));
                return ok("result", render(pages.subList(0, Math.min(30, pages.size())), p -> s.page(p, me)));
            }
            case "GET api/feed/subscribings":
                return Reply.json(200, paged(a, s.where("pages", p -> visible(p, me) && langOk(p, a)
                        && s.pair("subscriptions", "user_id", myId, "r_user_id", num(p, "user_id")) != null),
                        p -> s.page(p, me), 20));
            case "GET api/feed/specific": {
                JsonObject p = s.byId("pages", num(a, "feed_id"));
                return visible(p, me) ? ok("data", s.page(p, me)) : error(404, "No such page");
            }
            case "POST api/feed/report":
                return event("feed_report", a, me);
            case "PUT api/feed/hide":
            case "POST api/feed/fix": {
                JsonObject p = s.byId("pages", num(a, a.has("id") ? "id" : "feed_id"));
                if (p == null) return error(404, "No such page");
                if (!admin(me)) return error(403, "Only an admin may do that");
                p.addProperty(route.endsWith("hide") ? "hidden" : "best", true);
                return Reply.json(200, ok());
            }
            case "POST api/like":
            case "DELETE api/like": {
                boolean magazine = a.has("magazine_id");
                String key = magazine ? "magazine_id" : "feed_id";
                JsonObject target = s.byId(magazine ? "magazines" : "pages", num(a, key));
                if (target == null) return error(404, "Nothing to like");
                if (route.startsWith("DELETE"))
                    return status(s.removeIf("likes", r -> num(r, "user_id") == myId && r.has(key) && num(r, key) == num(target, "id")));
                if (relate("likes", myId, key, num(target, "id")))
                    notify(num(target, "user_id"), me, magazine ? 100 : 1, key, num(target, "id"), null);
                return Reply.json(200, ok());
            }
            case "POST api/scrap": {
                JsonObject p = s.byId("pages", num(a, "feed_id"));
                if (p == null) return error(404, "No such page");
                if (relate("scraps", myId, "feed_id", num(p, "id")))
                    notify(num(p, "user_id"), me, 2, "feed_id", num(p, "id"), null);
                return Reply.json(200, ok());
            }
            case "DELETE api/scrap": {
                Set<Integer> ids = new HashSet<>();
                JsonElement e = a.get("feed_id");
                if (e != null && e.isJsonArray()) for (JsonElement id : e.getAsJsonArray()) ids.add(id.getAsInt());
                else ids.add(num(a, "feed_id"));
                return status(s.removeIf("scraps", r -> num(r, "user_id") == myId && ids.contains(num(r, "feed_id"))));
            }
            case "POST api/sharevideo":
                return event("share", a, me);
            case "POST api/seenvideo":
                return event("seen", a, me);

            // ---- comments
            case "GET api/comment":
                return Reply.json(200, comments(a, me));
            case "POST api/comment": {
                boolean magazine = a.has("magazine_id");
                String key = magazine ? "magazine_id" : "feed_id";
                JsonObject target = s.byId(magazine ? "magazines" : "pages", num(a, key));
                if (target == null || str(a, "content").trim().isEmpty()) return error(400, "Nothing to comment on");
                JsonObject c = new JsonObject();
                c.addProperty("user_id", myId);
                c.addProperty(key, num(target, "id"));
                c.addProperty("content", str(a, "content"));
                JsonObject replied = a.has("comment_id") ? s.byId("comments", num(a, "comment_id")) : null;
                if (replied != null) c.addProperty("comment_id", num(replied, "id"));
                s.add("comments", c);
                int owner = num(target, "user_id");
                notify(owner, me, magazine ? 101 : 3, key, num(target, "id"), str(c, "content"));
                if (replied != null && num(replied, "user_id") != owner)
                    notify(num(replied, "user_id"), me, magazine ? 102 : 4, key, num(target, "id"), str(c, "content"));
                JsonObject list = new JsonObject();
                list.addProperty(key, num(target, "id"));
                return Reply.json(200, comments(list, me));
            }
            case "DELETE api/comment": {
                JsonObject c = s.byId("comments", num(a, "id"));
                JsonObject target = c == null ? null : c.has("magazine_id")
                        ? s.byId("magazines", num(c, "magazine_id")) : s.byId("pages", num(c, "feed_id"));
                if (c == null || num(c, "user_id") != myId && num(target, "user_id") != myId && !admin(me))
                    return error(403, "Not your comment");
                int id = num(c, "id");
                s.removeIf("comments", r -> r == c);
                s.removeIf("likes", r -> r.has("comment_id") && num(r, "comment_id") == id);
                return Reply.json(200, ok());
            }
            case "POST api/comment_like": {
                JsonObject c = s.byId("comments", num(a, "comment_id"));
                if (c == null) return error(404, "No such comment");
                if (relate("likes", myId, "comment_id", num(c, "id"))) {
                    boolean magazine = c.has("magazine_id");
                    String key = magazine ? "magazine_id" : "feed_id";
                    notify(num(c, "user_id"), me, magazine ? 103 : 5, key, num(c, key), str(c, "content"));
                }
                return Reply.json(200, ok());
            }
            case "DELETE api/comment_like":
                return status(s.removeIf("likes", r -> num(r, "user_id") == myId && r.has("comment_id")
                        && num(r, "comment_id") == num(a, "comment_id")));

            // ---- magazines
            case "GET api/magazine":
                return Reply.json(200, paged(a, s.where("magazines", m -> visible(m, me)
                        && s.pair("subscriptions", "user_id", myId, "r_user_id", num(m, "user_id")) != null),
                        m -> s.magazine(m, me), 20));
            case "POST api/magazine": {
                JsonObject slot = slot(a, me, "magazine");
                if (slot == null || !uploaded(str(slot, "source_url"))) return error(400, "Nothing was uploaded for that code");
                JsonObject m = new JsonObject();
                m.addProperty("user_id", myId);
                m.addProperty("code", str(slot, "code"));
                m.addProperty("content", str(a, "content"));
                m.add("feed_ids", ownPages(a, myId));
                for (String key : new String[]{"layout_id", "lang"}) if (a.has(key)) m.add(key, a.get(key));
                m.addProperty("video", str(slot, "source_url"));
                m.addProperty("original_video", str(slot, "source_url"));
                m.addProperty("is_ready", true);
                return ok("data", s.magazine(s.add("magazines", m), me));
            }
            case "PUT api/magazine": {
                JsonObject m = s.byId("magazines", num(a, "id"));
                if (m == null || !mayChange(m, me)) return error(403, "Not your magazine");
                m.add("feed_ids", ownPages(a, num(m, "user_id")));
                m.addProperty("updatedAt", Store.now());
                return ok("data", s.magazine(m, me));
            }
            case "DELETE api/magazine": {
                JsonObject m = s.byId("magazines", num(a, "id"));
                if (m == null || !mayChange(m, me)) return error(403, "Not your magazine");
                int id = num(m, "id");
                s.removeIf("magazines", r -> r == m);
                for (String list : new String[]{"likes", "comments", "notifications"})
                    s.removeIf(list, r -> r.has("magazine_id") && num(r, "magazine_id") == id);
                return Reply.json(200, ok());
            }
            case "GET api/magazine/specific": {
                JsonObject m = s.byId("magazines", num(a, "magazineId"));
                return visible(m, me) ? ok("data", s.magazine(m, me)) : error(404, "No such magazine");
            }
            case "GET api/magazine/mine": {
                int uid = a.has("user_id") ? num(a, "user_id") : myId;
                return Reply.json(200, paged(a, s.where("magazines", m -> num(m, "user_id") == uid && visible(m, me)),
                        m -> s.magazine(m, me), 15));
            }
            case "GET api/magazine/popular": {
                List<JsonObject> magazines = s.where("magazines", m -> visible(m, me) && langOk(m, a));
                magazines.sort(Comparator.comparingInt(m -> -s.count("likes", "magazine_id", num(m, "id"))));
                return ok("result", render(magazines.subList(0, Math.min(20, magazines.size())), m -> s.magazine(m, me)));
            }
            case "GET api/magazine/search":
                return Reply.json(200, paged(a, s.where("magazines", m -> visible(m, me)
                        && contains(str(m, "content"), str(a, "keyword"))), m -> s.magazine(m, me), 20));
            case "POST api/magazine/report":
                return event("magazine_report", a, me);

            // ---- editor catalogue and uploads
            case "GET api/layout":
                return layouts(a, query);
            case "GET api/tag":
                return ok("result", render(s.where("tags", t -> str(t, "tag_type").equals(str(a, "type"))),
                        JsonObject::deepCopy));
            case "GET api/music": {
                List<JsonObject> music = s.where("music", m -> tagged(m, query.get("tags")));
                Collections.reverse(music);
                return Reply.json(200, numbered(a, music));
            }
            case "GET api/make/presigned_url":
                return presign(a, me, base);
            default:
                return error(404, "No such API: " + route);
        }
    }

    // ---- helpers for the routes

    private Reply session(JsonObject user) {
        JsonObject session = new JsonObject();
        String token = new BigInteger(130, RANDOM).toString(36);
        session.addProperty("token", token);
        session.addProperty("user_id", num(user, "id"));
        s.add("sessions", session);
        JsonObject out = ok();
        out.addProperty("token", token);
        out.add("user", s.user(user, user));
        return Reply.json(200, out);
    }

    private Reply createPage(JsonObject a, JsonObject me) {
        JsonObject slot = slot(a, me, "feed");
        boolean overlay = slot != null && slot.has("overlay_url");
        String main = overlay ? str(slot, "overlay_url") : str(slot, "source_url");
        if (slot == null || !uploaded(main)) return error(400, "Nothing was uploaded for that code");
        JsonObject p = new JsonObject();
        p.addProperty("user_id", num(me, "id"));
        p.addProperty("code", str(slot, "code"));
        p.addProperty("content", str(a, "content"));
        for (String key : new String[]{"layout_id", "music_id", "lang", "count", "sizes"})
            if (a.has(key)) p.add(key, a.get(key));
        p.addProperty("video", main);
        p.addProperty("original_video", main);
        p.addProperty("is_ready", true);
        if (overlay) {
            p.addProperty("overlay_video", main);
            p.add("videos", slot.get("video_urls").deepCopy());
            p.add("org_videos", slot.get("video_urls").deepCopy());
        } else {
            addFrames(p, slot);
        }
        return ok("result", s.page(s.add("pages", p), me));
    }

    /** The page's frame images are the slot's frame URLs whose bytes have arrived (they may come after the page). */
    private void addFrames(JsonObject p, JsonObject slot) {
        JsonArray frames = new JsonArray();
        for (String key : new String[]{"video1_frame", "video2_frame", "video3_frame"})
            if (uploaded(str(slot, key))) frames.add(str(slot, key));
        if (frames.size() > 0) {
            p.add("images", frames);
            p.addProperty("thumbnail", frames.get(0).getAsString());
            p.addProperty("image", frames.get(0).getAsString());
        }
    }

    private Reply presign(JsonObject a, JsonObject me, String base) {
        String type = str(a, "type"), code = new BigInteger(64, RANDOM).toString(36);
        String dir = base + "/upload/" + code + "/";
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        if (type.equals("user")) {
            result.addProperty("source_url", dir + "profile.jpg");
        } else if (type.equals("feed") && a.has("video_cnt")) {
            JsonArray urls = new JsonArray();
            for (int i = 1; i <= num(a, "video_cnt"); i++) urls.add(dir + "video" + i + ".mp4");
            result.add("video_urls", urls);
            result.addProperty("overlay_url", dir + "overlay.mp4");
        } else if (type.equals("feed")) {
            result.addProperty("source_url", dir + "page.mp4");
            for (int i = 1; i <= 3; i++) result.addProperty("video" + i + "_frame", dir + "frame" + i + ".png");
        } else if (type.equals("magazine")) {
            result.addProperty("source_url", dir + "magazine.mp4");
        } else {
            return error(400, "Unknown upload type");
        }
        JsonObject slot = result.deepCopy();
        slot.addProperty("type", type);
        slot.addProperty("user_id", num(me, "id"));
        s.add("uploads", slot);
        return type.equals("user") ? ok("result", result.get("source_url")) : ok("result", result);
    }

    /** The presigned slot of the user with the given code and type, or null. */
    private JsonObject slot(JsonObject a, JsonObject me, String type) {
        return s.first("uploads", r -> str(r, "code").equals(str(a, "code")) && str(r, "type").equals(type)
                && num(r, "user_id") == num(me, "id"));
    }

    /** The presigned slot one of whose URLs has the given path, or null. */
    JsonObject slotFor(String path) {
        synchronized (s) {
            return s.first("uploads", r -> {
                for (Map.Entry<String, JsonElement> e : r.entrySet()) {
                    JsonArray values = e.getValue().isJsonArray() ? e.getValue().getAsJsonArray() : new JsonArray();
                    if (e.getValue().isJsonPrimitive()) values.add(e.getValue());
                    for (JsonElement v : values)
                        if (v.getAsString().contains("/upload/") && URI.create(v.getAsString()).getPath().equals(path)) return true;
                }
                return false;
            });
        }
    }

    /** Called when the bytes of a slot's URL have arrived: a profile photo becomes the user's. */
    void uploadedTo(JsonObject slot) {
        synchronized (s) {
            JsonObject user = s.byId("users", num(slot, "user_id"));
            if (str(slot, "type").equals("user") && user != null) {
                user.addProperty("profile_img", str(slot, "source_url"));
                user.addProperty("updatedAt", Store.now());
            }
            JsonObject page = s.first("pages", r -> str(r, "code").equals(str(slot, "code")));
            if (str(slot, "type").equals("feed") && page != null && !slot.has("overlay_url")) addFrames(page, slot);
        }
    }

    private boolean uploaded(String url) {
        return !url.isEmpty() && files.containsKey(URI.create(url).getPath());
    }

    private JsonArray ownPages(JsonObject a, int owner) {
        JsonArray ids = new JsonArray();
        if (a.has("feed_ids"))
            for (JsonElement e : a.getAsJsonArray("feed_ids")) {
                JsonObject p = s.byId("pages", e.getAsInt());
                if (p != null && num(p, "user_id") == owner) ids.add(num(p, "id"));
            }
        return ids;
    }

    private JsonObject comments(JsonObject a, JsonObject me) {
        String key = a.has("magazine_id") ? "magazine_id" : "feed_id";
        return paged(a, s.where("comments", c -> c.has(key) && num(c, key) == num(a, key)
                && !blocked(me, num(c, "user_id"))), c -> s.comment(c, me), 20);
    }

    private Reply layouts(JsonObject a, Map<String, List<String>> query) {
        List<JsonObject> layouts = s.where("layouts", l -> str(l, "type").equals(str(a, "type"))
                && tagged(l, query.get("tags")) && (!a.has("text_range") || !l.has("text_range")
                || num(l, "text_range") == num(a, "text_range")));
        Collections.reverse(layouts);
        String keyword = str(a, "keyword");
        // An AI category puts the layouts made for it first.
        layouts.sort(Comparator.comparing(l -> !(l.has("keywords") && l.getAsJsonArray("keywords").contains(
                new JsonPrimitive(keyword)))));
        if (a.has("text_range")) return ok("result", render(layouts, JsonObject::deepCopy));
        JsonObject out = numbered(a, layouts);
        out.add("texts", s.texts.deepCopy());
        return Reply.json(200, out);
    }

    /** Whether the record's "tags" share one of the asked tag ids (or none were asked). */
    private static boolean tagged(JsonObject r, List<String> tags) {
        if (tags == null || tags.isEmpty()) return true;
        if (!r.has("tags")) return false;
        for (JsonElement t : r.getAsJsonArray("tags")) if (tags.contains(t.getAsString())) return true;
        return false;
    }

    /** Adds the relation me-key-id; false when it was there already. */
    private boolean relate(String list, int myId, String key, int id) {
        if (s.pair(list, "user_id", myId, key, id) != null) return false;
        JsonObject r = new JsonObject();
        r.addProperty("user_id", myId);
        r.addProperty(key, id);
        s.add(list, r);
        return true;
    }

    private void subscription(int from, int to) {
        if (s.pair("subscriptions", "user_id", from, "r_user_id", to) != null) return;
        JsonObject r = new JsonObject();
        r.addProperty("user_id", from);
        r.addProperty("r_user_id", to);
        s.add("subscriptions", r);
    }

    private void notify(int to, JsonObject me, int type, String key, int id, String content) {
        if (to == num(me, "id") || s.byId("users", to) == null) return;
        JsonObject n = new JsonObject();
        n.addProperty("user_id", to);
        n.addProperty("send_user_id", num(me, "id"));
        n.addProperty("type", type);
        if (key != null) n.addProperty(key, id);
        if (content != null) n.addProperty("content", content);
        n.addProperty("new", true);
        s.add("notifications", n);
    }

    private Reply event(String kind, JsonObject a, JsonObject me) {
        JsonObject e = a.deepCopy();
        e.addProperty("kind", kind);
        e.addProperty("user_id", num(me, "id"));
        s.add("events", e);
        return Reply.json(200, ok());
    }

    private boolean blocked(JsonObject me, int userId) {
        return s.pair("blocks", "user_id", num(me, "id"), "b_user_id", userId) != null;
    }

    /** A page or magazine shows to me unless hidden, its owner is blocked, or private and not subscribed. */
    private boolean visible(JsonObject r, JsonObject me) {
        if (r == null || bool(r, "hidden")) return false;
        int owner = num(r, "user_id"), myId = num(me, "id");
        if (owner == myId) return true;
        JsonObject user = s.byId("users", owner);
        return !blocked(me, owner) && (num(user, "level") != 1
                || s.pair("subscriptions", "user_id", myId, "r_user_id", owner) != null);
    }

    private static boolean mayChange(JsonObject r, JsonObject me) {
        return num(r, "user_id") == num(me, "id") || admin(me);
    }

    /** Level 0 is an admin (as MainActivity.isAdmin reads it); a user without a level is public. */
    private static boolean admin(JsonObject me) {
        return me.has("level") && num(me, "level") == 0;
    }

    private static boolean langOk(JsonObject r, JsonObject a) {
        return !a.has("lang") || str(a, "lang").isEmpty() || !r.has("lang") || str(r, "lang").equals(str(a, "lang"));
    }

    private static boolean contains(String text, String keyword) {
        return text.toLowerCase().contains(keyword.toLowerCase());
    }

    private static boolean readBy(JsonObject notice, int userId) {
        return notice.has("read_by") && notice.getAsJsonArray("read_by").contains(new JsonPrimitive(userId));
    }

    private static String day(JsonObject notice, String key) {
        String value = str(notice, key);
        return value.length() > 10 ? value.substring(0, 10) : value;
    }

    /** The cursor envelope over rows sorted newest first: "direction=before&cursor_id=" goes on after the cursor. */
    static JsonObject paged(JsonObject a, List<JsonObject> rows, Function<JsonObject, JsonObject> render, int size) {
        int limit = num(a, "limit") > 0 ? num(a, "limit") : size, start = 0;
        if (str(a, "direction").equals("before") && !str(a, "cursor_id").isEmpty()) {
            int cursor = num(a, "cursor_id");
            while (start < rows.size() && num(rows.get(start), "id") >= cursor) start++;
        }
        int end = Math.min(rows.size(), start + limit);
        JsonObject out = ok();
        out.addProperty("total_count", rows.size());
        out.addProperty("has_before", end < rows.size());
        out.addProperty("has_after", start > 0);
        out.addProperty("first_id", start < end ? num(rows.get(start), "id") : 0);
        out.addProperty("last_id", start < end ? num(rows.get(end - 1), "id") : 0);
        out.add("data", render(rows.subList(start, end), render));
        return out;
    }

    /** The page-number envelope ("page" counts from 0) of layouts and music. */
    static JsonObject numbered(JsonObject a, List<JsonObject> rows) {
        int limit = num(a, "limit") > 0 ? num(a, "limit") : 20;
        int start = Math.min(rows.size(), num(a, "page") * limit), end = Math.min(rows.size(), start + limit);
        JsonObject out = ok();
        out.addProperty("total_count", rows.size());
        out.addProperty("has_after", end < rows.size());
        out.add("data", render(rows.subList(start, end), JsonObject::deepCopy));
        return out;
    }

    static JsonArray render(List<JsonObject> rows, Function<JsonObject, JsonObject> render) {
        JsonArray out = new JsonArray();
        for (JsonObject r : new ArrayList<>(rows)) out.add(render.apply(r));
        return out;
    }

    static JsonObject ok() {
        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        return out;
    }

    static Reply ok(String key, JsonElement value) {
        JsonObject out = ok();
        out.add(key, value);
        return Reply.json(200, out);
    }

    static Reply status(boolean status) {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        return Reply.json(200, out);
    }

    static Reply error(int code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("status", false);
        out.addProperty("message", message);
        return Reply.json(code, out);
    }
}
