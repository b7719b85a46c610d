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

    private final Store store;
    private final Map<String, byte[]> files;

    Api(Store store, Map<String, byte[]> files) {
        this.store = store;
        this.files = files;
    }

    Reply handle(String method, String path, Map<String, List<String>> query, String contentType, String auth,
                 byte[] body, String base) {
        JsonObject args = new JsonObject();
        for (Map.Entry<String, List<String>> e : query.entrySet()) args.addProperty(e.getKey(), e.getValue().get(0));
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            if (contentType != null && contentType.contains("json") && !text.trim().isEmpty()) {
                JsonElement json = JsonParser.parseString(text);
                if (json.isJsonObject()) for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) args.add(e.getKey(), e.getValue());
            } else {
                parseForm(text, args);
            }
        } catch (RuntimeException e) {
            return error(400, "Unreadable body: " + e);
        }
        String route = method + " " + path.substring(1);
        synchronized (store) {
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            JsonObject session = store.first("sessions", r -> str(r, "token").equals(token));
            JsonObject me = session == null ? null : store.byId("users", num(session, "user_id"));
            if (me == null && !OPEN.contains(route)) return error(401, "Unauthorized");
            try {
                return route(route, args, query, me, token, base);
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

    private Reply route(String route, JsonObject args, Map<String, List<String>> query, JsonObject me, String token,
                        String base) {
        int myId = num(me, "id");
        if (route.startsWith("GET api/music/")) {
            JsonObject music = store.byId("music", Integer.parseInt(route.substring("GET api/music/".length())));
            return music == null ? error(404, "No such music") : ok("data", music.deepCopy());
        }
        switch (route) {
            // ---- auth, user, device
            case "POST api/auth/local/signin": {
                JsonObject u = store.first("users", r -> str(r, "email").equalsIgnoreCase(str(args, "email")));
                if (u == null || !str(u, "password").equals(str(args, "password")))
                    return error(401, "Wrong email or password");
                return session(u);
            }
            case "POST api/auth/local/signup": {
                String email = str(args, "email").trim(), name = str(args, "username").trim();
                if (email.isEmpty() || name.isEmpty() || str(args, "password").isEmpty())
                    return error(400, "Email, password and username are needed");
                if (store.first("users", r -> str(r, "email").equalsIgnoreCase(email)) != null)
                    return error(409, "That email is already taken");
                if (store.first("users", r -> str(r, "name").equalsIgnoreCase(name)) != null)
                    return error(409, "That username is already taken");
                JsonObject u = new JsonObject();
                u.addProperty("email", email);
                u.addProperty("password", str(args, "password"));
                u.addProperty("name", name);
                u.addProperty("provider", "local");
                u.addProperty("level", 2);
                return session(store.add("users", u));
            }
            case "GET api/auth/check_exist": {
                String key = num(args, "type") == 0 ? "name" : "email";
                boolean taken = store.first("users", r -> str(r, key).equalsIgnoreCase(str(args, "keyword"))) != null;
                JsonObject out = ok();
                out.addProperty("status", !taken);
                out.addProperty("result", taken ? "exist" : "not exist");
                return Reply.json(200, out);
            }
            case "POST forgot_pw": {
                if (store.first("users", r -> str(r, "email").equalsIgnoreCase(str(args, "email"))) != null)
                    return Reply.json(200, ok());
                JsonObject out = new JsonObject();
                out.addProperty("status", false);
                out.addProperty("result", "No account has that email");
                return Reply.json(404, out);
            }
            case "DELETE api/user/signout":
                // the device stops getting this account's pushes; the token stays valid, since the
                // account switcher goes back to a saved account with its saved token
                store.removeIf("devices", r -> num(r, "user_id") == myId && str(r, "fcm_token").equals(str(args, "fcm_token")));
                return Reply.json(200, ok());
            case "GET api/user": {
                JsonObject u = args.has("id") ? store.byId("users", num(args, "id")) : me;
                return u == null ? error(404, "No such user") : ok("result", store.user(u, me));
            }
            case "PUT api/user": {
                if (args.has("name")) {
                    String name = str(args, "name").toLowerCase();
                    if (store.first("users", r -> num(r, "id") != myId && str(r, "name").equalsIgnoreCase(name)) != null)
                        return error(409, "That username is already taken");
                    me.addProperty("name", name);
                }
                for (String key : new String[]{"about", "url"}) if (args.has(key)) me.addProperty(key, str(args, key));
                if (args.has("level")) me.addProperty("level", num(args, "level"));
                for (String key : new String[]{"push_enable", "has_seen_first_magazine_inducement",
                        "has_seen_last_month_magazine_inducement"})
                    if (args.has(key)) me.addProperty(key, bool(args, key));
                me.addProperty("updatedAt", Store.now());
                return ok("result", store.user(me, me));
            }
            case "GET api/user/search":
                return Reply.json(200, paged(args, store.where("users", r -> contains(str(r, "name"), str(args, "keyword"))),
                        u -> store.user(u, me), 20));
            case "GET api/user/popular": {
                List<JsonObject> users = store.where("users", r -> num(r, "id") != myId && !blocked(me, num(r, "id")));
                users.sort(Comparator.comparingInt(u -> -store.count("subscriptions", "r_user_id", num(u, "id"))));
                JsonArray result = new JsonArray();
                for (JsonObject u : users.subList(0, Math.min(10, users.size()))) {
                    JsonObject o = store.user(u, me);
                    List<JsonObject> pages = store.where("pages", p -> num(p, "user_id") == num(u, "id")
                            && visible(p, me) && langOk(p, args));
                    if (!pages.isEmpty()) o.add("feed", store.page(pages.get(0), me));
                    result.add(o);
                }
                return ok("result", result);
            }
            case "POST api/device": {
                store.removeIf("devices", r -> str(r, "fcm_token").equals(str(args, "fcm_token")));
                JsonObject device = args.deepCopy();
                device.addProperty("user_id", myId);
                store.add("devices", device);
                return Reply.json(200, ok());
            }
            case "POST api/stayTime":
                return event("stay_time", args, me);

            // ---- notices and notifications
            case "GET api/noti": {
                String today = LocalDate.now(ZoneOffset.UTC).toString();
                JsonObject noti = store.first("notices", n -> !readBy(n, myId)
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
                JsonObject noti = store.byId("notices", num(args, "notiId"));
                if (noti == null) return error(404, "No such notice");
                if (!noti.has("read_by")) noti.add("read_by", new JsonArray());
                if (!readBy(noti, myId)) noti.getAsJsonArray("read_by").add(myId);
                return Reply.json(200, ok());
            }
            case "GET api/notification": {
                JsonObject out = paged(args, store.where("notifications", n -> num(n, "user_id") == myId
                        && !blocked(me, num(n, "send_user_id"))), n -> store.notification(n, me), 20);
                for (JsonElement e : out.getAsJsonArray("data"))
                    store.byId("notifications", num(e.getAsJsonObject(), "id")).addProperty("new", false);
                return Reply.json(200, out);
            }
            case "PUT api/subscribe/requests": {
                int sender = num(args, "send_user_id");
                if (!store.removeIf("requests", r -> num(r, "user_id") == sender && num(r, "r_user_id") == myId))
                    return error(404, "No such request");
                subscription(sender, myId);
                JsonObject n = store.byId("notifications", num(args, "notification_id"));
                if (n != null && num(n, "user_id") == myId) n.addProperty("type", 0);
                return ok("result", store.user(store.byId("users", sender), me));
            }
            case "DELETE api/subscribe/requests": {
                int sender = num(args, "send_user_id");
                boolean removed = store.removeIf("requests", r -> num(r, "user_id") == sender && num(r, "r_user_id") == myId);
                store.removeIf("notifications", n -> num(n, "id") == num(args, "notification_id") && num(n, "user_id") == myId);
                return status(removed);
            }

            // ---- social graph
            case "GET api/subscribe": {
                int uid = num(args, "user_id");
                boolean subscribers = str(args, "type").equals("subscribers");
                String self = subscribers ? "r_user_id" : "user_id", other = subscribers ? "user_id" : "r_user_id";
                return Reply.json(200, paged(args, store.where("subscriptions", r -> num(r, self) == uid),
                        r -> store.user(store.byId("users", num(r, other)), me), 20));
            }
            case "POST api/subscribe": {
                JsonObject target = store.byId("users", num(args, "r_user_id"));
                int targetId = num(target, "id");
                if (target == null || targetId == myId) return error(400, "No such user to subscribe to");
                if (store.pair("subscriptions", "user_id", myId, "r_user_id", targetId) == null
                        && store.pair("requests", "user_id", myId, "r_user_id", targetId) == null) {
                    if (num(target, "level") == 1) {
                        JsonObject r = new JsonObject();
                        r.addProperty("user_id", myId);
                        r.addProperty("r_user_id", targetId);
                        store.add("requests", r);
                        notify(targetId, me, 6, null, 0, null);
                    } else {
                        subscription(myId, targetId);
                        notify(targetId, me, 0, null, 0, null);
                    }
                }
                return Reply.json(200, ok());
            }
            case "DELETE api/subscribe": {
                int targetId = num(args, "r_user_id");
                boolean removed = store.removeIf("subscriptions", r -> num(r, "user_id") == myId && num(r, "r_user_id") == targetId);
                if (store.removeIf("requests", r -> num(r, "user_id") == myId && num(r, "r_user_id") == targetId)) {
                    removed = true;
                    store.removeIf("notifications", n -> num(n, "type") == 6 && num(n, "send_user_id") == myId
                            && num(n, "user_id") == targetId);
                }
                return status(removed);
            }
            case "GET api/block_user":
                return Reply.json(200, paged(args, store.where("blocks", r -> num(r, "user_id") == myId),
                        r -> store.user(store.byId("users", num(r, "b_user_id")), me), 20));
            case "POST api/block_user": {
                int targetId = num(args, "b_user_id");
                if (store.byId("users", targetId) == null || targetId == myId) return error(400, "No such user to block");
                if (!blocked(me, targetId)) {
                    JsonObject b = new JsonObject();
                    b.addProperty("user_id", myId);
                    b.addProperty("b_user_id", targetId);
                    store.add("blocks", b);
                }
                return Reply.json(200, ok());
            }
            case "DELETE api/block_user":
                return status(store.removeIf("blocks", r -> num(r, "user_id") == myId && num(r, "b_user_id") == num(args, "b_user_id")));

            // ---- pages
            case "GET api/feed": {
                String keyword = str(args, "keyword");
                return Reply.json(200, paged(args, store.where("pages", p -> visible(p, me) && langOk(p, args)
                        && contains(str(p, "content"), keyword)), p -> store.page(p, me), 20));
            }
            case "POST api/feed":
                return createPage(args, me);
            case "DELETE api/feed": {
                JsonObject p = store.byId("pages", num(args, "id"));
                if (p == null || !mayChange(p, me)) return error(403, "Not your page");
                int id = num(p, "id");
                store.removeIf("pages", r -> r == p);
                for (String list : new String[]{"likes", "scraps", "comments", "notifications"})
                    store.removeIf(list, r -> r.has("feed_id") && num(r, "feed_id") == id);
                for (JsonObject m : store.list("magazines"))
                    if (m.has("feed_ids")) m.getAsJsonArray("feed_ids").remove(new JsonPrimitive(id));
                return Reply.json(200, ok());
            }
            case "GET api/feed/mine": {
                int uid = args.has("user_id") ? num(args, "user_id") : myId;
                if (bool(args, "is_scrap"))
                    return Reply.json(200, paged(args, store.where("scraps", r -> num(r, "user_id") == uid
                                    && visible(store.byId("pages", num(r, "feed_id")), me)),
                            r -> store.page(store.byId("pages", num(r, "feed_id")), me), 15));
                return Reply.json(200, paged(args, store.where("pages", p -> num(p, "user_id") == uid && visible(p, me)),
                        p -> store.page(p, me), 15));
            }
            case "GET api/feed/monthly": {
                String month = LocalDate.now(ZoneOffset.UTC).minusMonths(1).toString().substring(0, 7);
                JsonArray data = new JsonArray();
                for (JsonObject p : store.where("pages", p -> num(p, "user_id") == myId && !bool(p, "hidden")
                        && str(p, "createdAt").startsWith(month)))
                    data.add(store.page(p, me));
                return ok("data", data);
            }
            case "GET api/feed/popular": {
                List<JsonObject> pages = store.where("pages", p -> visible(p, me) && langOk(p, args));
                pages.sort(Comparator.comparing((JsonObject p) -> !bool(p, "best"))
                        .thenComparingInt(p -> -store.count("likes", "feed_id", num(p, "id"))));
                return ok("result", render(pages.subList(0, Math.min(30, pages.size())), p -> store.page(p, me)));
            }
            case "GET api/feed/subscribings":
                return Reply.json(200, paged(args, store.where("pages", p -> visible(p, me) && langOk(p, args)
                        && store.pair("subscriptions", "user_id", myId, "r_user_id", num(p, "user_id")) != null),
                        p -> store.page(p, me), 20));
            case "GET api/feed/specific": {
                JsonObject p = store.byId("pages", num(args, "feed_id"));
                return visible(p, me) ? ok("data", store.page(p, me)) : error(404, "No such page");
            }
            case "POST api/feed/report":
                return event("feed_report", args, me);
            case "PUT api/feed/hide":
            case "POST api/feed/fix": {
                JsonObject p = store.byId("pages", num(args, args.has("id") ? "id" : "feed_id"));
                if (p == null) return error(404, "No such page");
                if (!admin(me)) return error(403, "Only an admin may do that");
                p.addProperty(route.endsWith("hide") ? "hidden" : "best", true);
                return Reply.json(200, ok());
            }
            case "POST api/like":
            case "DELETE api/like": {
                boolean magazine = args.has("magazine_id");
                String key = magazine ? "magazine_id" : "feed_id";
                JsonObject target = store.byId(magazine ? "magazines" : "pages", num(args, key));
                if (target == null) return error(404, "Nothing to like");
                if (route.startsWith("DELETE"))
                    return status(store.removeIf("likes", r -> num(r, "user_id") == myId && r.has(key) && num(r, key) == num(target, "id")));
                if (relate("likes", myId, key, num(target, "id")))
                    notify(num(target, "user_id"), me, magazine ? 100 : 1, key, num(target, "id"), null);
                return Reply.json(200, ok());
            }
            case "POST api/scrap": {
                JsonObject p = store.byId("pages", num(args, "feed_id"));
                if (p == null) return error(404, "No such page");
                if (relate("scraps", myId, "feed_id", num(p, "id")))
                    notify(num(p, "user_id"), me, 2, "feed_id", num(p, "id"), null);
                return Reply.json(200, ok());
            }
            case "DELETE api/scrap": {
                Set<Integer> ids = new HashSet<>();
                JsonElement e = args.get("feed_id");
                if (e != null && e.isJsonArray()) for (JsonElement id : e.getAsJsonArray()) ids.add(id.getAsInt());
                else ids.add(num(args, "feed_id"));
                return status(store.removeIf("scraps", r -> num(r, "user_id") == myId && ids.contains(num(r, "feed_id"))));
            }
            case "POST api/sharevideo":
                return event("share", args, me);
            case "POST api/seenvideo":
                return event("seen", args, me);

            // ---- comments
            case "GET api/comment":
                return Reply.json(200, comments(args, me));
            case "POST api/comment": {
                boolean magazine = args.has("magazine_id");
                String key = magazine ? "magazine_id" : "feed_id";
                JsonObject target = store.byId(magazine ? "magazines" : "pages", num(args, key));
                if (target == null || str(args, "content").trim().isEmpty()) return error(400, "Nothing to comment on");
                JsonObject c = new JsonObject();
                c.addProperty("user_id", myId);
                c.addProperty(key, num(target, "id"));
                c.addProperty("content", str(args, "content"));
                JsonObject replied = args.has("comment_id") ? store.byId("comments", num(args, "comment_id")) : null;
                if (replied != null) c.addProperty("comment_id", num(replied, "id"));
                store.add("comments", c);
                int owner = num(target, "user_id");
                notify(owner, me, magazine ? 101 : 3, key, num(target, "id"), str(c, "content"));
                if (replied != null && num(replied, "user_id") != owner)
                    notify(num(replied, "user_id"), me, magazine ? 102 : 4, key, num(target, "id"), str(c, "content"));
                JsonObject list = new JsonObject();
                list.addProperty(key, num(target, "id"));
                return Reply.json(200, comments(list, me));
            }
            case "DELETE api/comment": {
                JsonObject c = store.byId("comments", num(args, "id"));
                JsonObject target = c == null ? null : c.has("magazine_id")
                        ? store.byId("magazines", num(c, "magazine_id")) : store.byId("pages", num(c, "feed_id"));
                if (c == null || num(c, "user_id") != myId && num(target, "user_id") != myId && !admin(me))
                    return error(403, "Not your comment");
                int id = num(c, "id");
                store.removeIf("comments", r -> r == c);
                store.removeIf("likes", r -> r.has("comment_id") && num(r, "comment_id") == id);
                return Reply.json(200, ok());
            }
            case "POST api/comment_like": {
                JsonObject c = store.byId("comments", num(args, "comment_id"));
                if (c == null) return error(404, "No such comment");
                if (relate("likes", myId, "comment_id", num(c, "id"))) {
                    boolean magazine = c.has("magazine_id");
                    String key = magazine ? "magazine_id" : "feed_id";
                    notify(num(c, "user_id"), me, magazine ? 103 : 5, key, num(c, key), str(c, "content"));
                }
                return Reply.json(200, ok());
            }
            case "DELETE api/comment_like":
                return status(store.removeIf("likes", r -> num(r, "user_id") == myId && r.has("comment_id")
                        && num(r, "comment_id") == num(args, "comment_id")));

            // ---- magazines
            case "GET api/magazine":
                return Reply.json(200, paged(args, store.where("magazines", m -> visible(m, me)
                        && store.pair("subscriptions", "user_id", myId, "r_user_id", num(m, "user_id")) != null),
                        m -> store.magazine(m, me), 20));
            case "POST api/magazine": {
                JsonObject slot = slot(args, me, "magazine");
                if (slot == null || !uploaded(str(slot, "source_url"))) return error(400, "Nothing was uploaded for that code");
                JsonObject m = new JsonObject();
                m.addProperty("user_id", myId);
                m.addProperty("code", str(slot, "code"));
                m.addProperty("content", str(args, "content"));
                m.add("feed_ids", ownPages(args, myId));
                for (String key : new String[]{"layout_id", "lang"}) if (args.has(key)) m.add(key, args.get(key));
                m.addProperty("video", str(slot, "source_url"));
                m.addProperty("original_video", str(slot, "source_url"));
                m.addProperty("is_ready", true);
                return ok("data", store.magazine(store.add("magazines", m), me));
            }
            case "PUT api/magazine": {
                JsonObject m = store.byId("magazines", num(args, "id"));
                if (m == null || !mayChange(m, me)) return error(403, "Not your magazine");
                m.add("feed_ids", ownPages(args, num(m, "user_id")));
                m.addProperty("updatedAt", Store.now());
                return ok("data", store.magazine(m, me));
            }
            case "DELETE api/magazine": {
                JsonObject m = store.byId("magazines", num(args, "id"));
                if (m == null || !mayChange(m, me)) return error(403, "Not your magazine");
                int id = num(m, "id");
                store.removeIf("magazines", r -> r == m);
                for (String list : new String[]{"likes", "comments", "notifications"})
                    store.removeIf(list, r -> r.has("magazine_id") && num(r, "magazine_id") == id);
                return Reply.json(200, ok());
            }
            case "GET api/magazine/specific": {
                JsonObject m = store.byId("magazines", num(args, "magazineId"));
                return visible(m, me) ? ok("data", store.magazine(m, me)) : error(404, "No such magazine");
            }
            case "GET api/magazine/mine": {
                int uid = args.has("user_id") ? num(args, "user_id") : myId;
                return Reply.json(200, paged(args, store.where("magazines", m -> num(m, "user_id") == uid && visible(m, me)),
                        m -> store.magazine(m, me), 15));
            }
            case "GET api/magazine/popular": {
                List<JsonObject> magazines = store.where("magazines", m -> visible(m, me) && langOk(m, args));
                magazines.sort(Comparator.comparingInt(m -> -store.count("likes", "magazine_id", num(m, "id"))));
                return ok("result", render(magazines.subList(0, Math.min(20, magazines.size())), m -> store.magazine(m, me)));
            }
            case "GET api/magazine/search":
                return Reply.json(200, paged(args, store.where("magazines", m -> visible(m, me)
                        && contains(str(m, "content"), str(args, "keyword"))), m -> store.magazine(m, me), 20));
            case "POST api/magazine/report":
                return event("magazine_report", args, me);

            // ---- editor catalogue and uploads
            case "GET api/layout":
                return layouts(args, query);
            case "GET api/tag":
                return ok("result", render(store.where("tags", t -> str(t, "tag_type").equals(str(args, "type"))),
                        JsonObject::deepCopy));
            case "GET api/music": {
                List<JsonObject> music = store.where("music", m -> tagged(m, query.get("tags")));
                Collections.reverse(music);
                return Reply.json(200, numbered(args, music));
            }
            case "GET api/make/presigned_url":
                return presign(args, me, base);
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
        store.add("sessions", session);
        JsonObject out = ok();
        out.addProperty("token", token);
        out.add("user", store.user(user, user));
        return Reply.json(200, out);
    }

    private Reply createPage(JsonObject args, JsonObject me) {
        JsonObject slot = slot(args, me, "feed");
        boolean overlay = slot != null && slot.has("overlay_url");
        String main = overlay ? str(slot, "overlay_url") : str(slot, "source_url");
        if (slot == null || !uploaded(main)) return error(400, "Nothing was uploaded for that code");
        JsonObject p = new JsonObject();
        p.addProperty("user_id", num(me, "id"));
        p.addProperty("code", str(slot, "code"));
        p.addProperty("content", str(args, "content"));
        for (String key : new String[]{"layout_id", "music_id", "lang", "count", "sizes"})
            if (args.has(key)) p.add(key, args.get(key));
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
        return ok("result", store.page(store.add("pages", p), me));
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

    private Reply presign(JsonObject args, JsonObject me, String base) {
        String type = str(args, "type"), code = new BigInteger(64, RANDOM).toString(36);
        String dir = base + "/upload/" + code + "/";
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        if (type.equals("user")) {
            result.addProperty("source_url", dir + "profile.jpg");
        } else if (type.equals("feed") && args.has("video_cnt")) {
            JsonArray urls = new JsonArray();
            for (int i = 1; i <= num(args, "video_cnt"); i++) urls.add(dir + "video" + i + ".mp4");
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
        store.add("uploads", slot);
        return type.equals("user") ? ok("result", result.get("source_url")) : ok("result", result);
    }

    /** The presigned slot of the user with the given code and type, or null. */
    private JsonObject slot(JsonObject args, JsonObject me, String type) {
        return store.first("uploads", r -> str(r, "code").equals(str(args, "code")) && str(r, "type").equals(type)
                && num(r, "user_id") == num(me, "id"));
    }

    /** The presigned slot one of whose URLs has the given path, or null. */
    JsonObject slotFor(String path) {
        synchronized (store) {
            return store.first("uploads", r -> {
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
        synchronized (store) {
            JsonObject user = store.byId("users", num(slot, "user_id"));
            if (str(slot, "type").equals("user") && user != null) {
                user.addProperty("profile_img", str(slot, "source_url"));
                user.addProperty("updatedAt", Store.now());
            }
            JsonObject page = store.first("pages", r -> str(r, "code").equals(str(slot, "code")));
            if (str(slot, "type").equals("feed") && page != null && !slot.has("overlay_url")) addFrames(page, slot);
        }
    }

    private boolean uploaded(String url) {
        return !url.isEmpty() && files.containsKey(URI.create(url).getPath());
    }

    private JsonArray ownPages(JsonObject args, int owner) {
        JsonArray ids = new JsonArray();
        if (args.has("feed_ids"))
            for (JsonElement e : args.getAsJsonArray("feed_ids")) {
                JsonObject p = store.byId("pages", e.getAsInt());
                if (p != null && num(p, "user_id") == owner) ids.add(num(p, "id"));
            }
        return ids;
    }

    private JsonObject comments(JsonObject args, JsonObject me) {
        String key = args.has("magazine_id") ? "magazine_id" : "feed_id";
        return paged(args, store.where("comments", c -> c.has(key) && num(c, key) == num(args, key)
                && !blocked(me, num(c, "user_id"))), c -> store.comment(c, me), 20);
    }

    private Reply layouts(JsonObject args, Map<String, List<String>> query) {
        List<JsonObject> layouts = store.where("layouts", l -> str(l, "type").equals(str(args, "type"))
                && tagged(l, query.get("tags")) && (!args.has("text_range") || !l.has("text_range")
                || num(l, "text_range") == num(args, "text_range")));
        Collections.reverse(layouts);
        String keyword = str(args, "keyword");
        // An AI category puts the layouts made for it first.
        layouts.sort(Comparator.comparing(l -> !(l.has("keywords") && l.getAsJsonArray("keywords").contains(
                new JsonPrimitive(keyword)))));
        if (args.has("text_range")) return ok("result", render(layouts, JsonObject::deepCopy));
        JsonObject out = numbered(args, layouts);
        out.add("texts", store.texts.deepCopy());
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
        if (store.pair(list, "user_id", myId, key, id) != null) return false;
        JsonObject r = new JsonObject();
        r.addProperty("user_id", myId);
        r.addProperty(key, id);
        store.add(list, r);
        return true;
    }

    private void subscription(int from, int to) {
        if (store.pair("subscriptions", "user_id", from, "r_user_id", to) != null) return;
        JsonObject r = new JsonObject();
        r.addProperty("user_id", from);
        r.addProperty("r_user_id", to);
        store.add("subscriptions", r);
    }

    private void notify(int to, JsonObject me, int type, String key, int id, String content) {
        if (to == num(me, "id") || store.byId("users", to) == null) return;
        JsonObject n = new JsonObject();
        n.addProperty("user_id", to);
        n.addProperty("send_user_id", num(me, "id"));
        n.addProperty("type", type);
        if (key != null) n.addProperty(key, id);
        if (content != null) n.addProperty("content", content);
        n.addProperty("new", true);
        store.add("notifications", n);
    }

    private Reply event(String kind, JsonObject args, JsonObject me) {
        JsonObject e = args.deepCopy();
        e.addProperty("kind", kind);
        e.addProperty("user_id", num(me, "id"));
        store.add("events", e);
        return Reply.json(200, ok());
    }

    private boolean blocked(JsonObject me, int userId) {
        return store.pair("blocks", "user_id", num(me, "id"), "b_user_id", userId) != null;
    }

    /** A page or magazine shows to me unless hidden, its owner is blocked, or private and not subscribed. */
    private boolean visible(JsonObject r, JsonObject me) {
        if (r == null || bool(r, "hidden")) return false;
        int owner = num(r, "user_id"), myId = num(me, "id");
        if (owner == myId) return true;
        JsonObject user = store.byId("users", owner);
        return !blocked(me, owner) && (num(user, "level") != 1
                || store.pair("subscriptions", "user_id", myId, "r_user_id", owner) != null);
    }

    private static boolean mayChange(JsonObject r, JsonObject me) {
        return num(r, "user_id") == num(me, "id") || admin(me);
    }

    /** Level 0 is an admin (as MainActivity.isAdmin reads it); a user without a level is public. */
    private static boolean admin(JsonObject me) {
        return me.has("level") && num(me, "level") == 0;
    }

    private static boolean langOk(JsonObject r, JsonObject args) {
        return !args.has("lang") || str(args, "lang").isEmpty() || !r.has("lang") || str(r, "lang").equals(str(args, "lang"));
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
    static JsonObject paged(JsonObject args, List<JsonObject> rows, Function<JsonObject, JsonObject> render, int size) {
        int limit = num(args, "limit") > 0 ? num(args, "limit") : size, start = 0;
        if (str(args, "direction").equals("before") && !str(args, "cursor_id").isEmpty()) {
            int cursor = num(args, "cursor_id");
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
    static JsonObject numbered(JsonObject args, List<JsonObject> rows) {
        int limit = num(args, "limit") > 0 ? num(args, "limit") : 20;
        int start = Math.min(rows.size(), num(args, "page") * limit), end = Math.min(rows.size(), start + limit);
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
