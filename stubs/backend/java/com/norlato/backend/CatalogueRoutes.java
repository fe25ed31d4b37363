/*
 * Part of the backend stand-in (see BackendServer): programs and enrolment, rooms, achievements,
 * categories, blog feed, playlists, group challenge, purchasable items, purchases and passes,
 * favorites, and the sinks (logs, stats, feedback, short URLs).
 */
package com.norlato.backend;

import static com.norlato.backend.Store.obj;
import static com.norlato.backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlato.backend.BackendServer.Fail;
import com.norlato.backend.Store.User;

import java.util.Date;

final class CatalogueRoutes {
    private static final long DAY = 24L * 3600 * 1000;

    private final Store store;
    private final Workouts workouts;

    CatalogueRoutes(Store store) {
        this.store = store;
        this.workouts = new Workouts(store);
    }

    void register(BackendServer s) {
        s.api("GET", "/programs", c -> {
            store.auth(c);
            JsonArray list = new JsonArray();
            store.programs.forEach(p -> list.add(program(p.getAsJsonObject())));
            return list;
        });
        s.api("GET", "/users/*/programs", c -> {
            User u = store.self(c, c.arg(0));
            if (u.programs.isEmpty()) {
                throw Fail.notFound("Program", "not_found", "The user has no programs");
            }
            JsonArray list = new JsonArray();
            u.programs.forEach(p -> list.add(userProgram(store, p)));
            return list;
        });
        s.api("POST", "/users/*/programs", c -> enroll(store.self(c, c.arg(0)), c.form().get("program_id")));
        s.api("GET", "/users/*/rooms", c -> {
            User u = store.self(c, c.arg(0));
            JsonArray list = new JsonArray();
            for (JsonElement e : store.rooms) {
                list.add(room(e.getAsJsonObject(), u));
            }
            return list;
        });
        s.api("GET", "/rooms/*/templates", c -> {
            User u = store.auth(c);
            JsonArray list = new JsonArray();
            for (JsonElement id : room(Store.require(store.rooms, "Room", c.arg(0)), u).getAsJsonArray("template_ids")) {
                list.add(workouts.template(Store.require(store.templates, "Template", id.getAsString()), u));
            }
            return list;
        });
        s.api("GET", "/users/*/achievements", c -> Store.arr(store.self(c, c.arg(0)).achievements));
        s.api("GET", "/users/*/categories", c -> {
            store.self(c, c.arg(0));
            return store.categories;
        });
        s.api("GET", "/feed_items", c -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : store.blog) {
                JsonObject post = e.getAsJsonObject();
                list.add(Store.merge(Workouts.copy(post, "title", "description", "url"), obj("image_url", store.server.assetUrl(str(post, "image")),
                        "published_date", Store.date(daysFromNow(-post.get("days_ago").getAsInt())))));
            }
            return list;
        });
        s.api("GET", "/playlists", c -> {
            store.auth(c);
            JsonArray list = new JsonArray();
            for (JsonElement e : store.playlists) {
                JsonObject o = Store.merge(e.getAsJsonObject().deepCopy(), obj("image_url", store.server.assetUrl(str(e.getAsJsonObject(), "image"))));
                o.remove("image");
                list.add(o);
            }
            return list;
        });
        s.api("GET", "/users/*/group_challenges/current", c -> challenges(store.self(c, c.arg(0))));
        s.api("GET", "/items", c -> {
            User u = store.optionalAuth(c);
            JsonArray list = new JsonArray();
            for (JsonElement e : store.items) {
                JsonObject item = e.getAsJsonObject().deepCopy();
                item.addProperty("paid", u != null && owns(u, str(item, "purchasable_id")));
                list.add(item);
            }
            return list;
        });
        s.api("POST", "/users/*/purchases", c -> {
            purchase(store.self(c, c.arg(0)), c.json());
            return null;
        });
        s.api("GET", "/users/*/passes", c -> Store.arr(store.self(c, c.arg(0)).passes));
        s.api("POST", "/users/*/favorites/*", c -> {
            User u = store.self(c, c.arg(0));
            u.favorites.add(str(Store.require(store.templates, "Template", c.arg(1)), "id"));
            return assignment(u, c.arg(1));
        });
        s.api("GET", "/users/*/favorites/*", c -> {
            User u = store.self(c, c.arg(0));
            if (!u.favorites.contains(c.arg(1))) {
                throw Fail.notFound("TemplateAssignment", c.arg(1));
            }
            return assignment(u, c.arg(1));
        });
        s.api("DELETE", "/users/*/favorites/*", c -> {
            if (!store.self(c, c.arg(0)).favorites.remove(c.arg(1))) {
                throw Fail.notFound("TemplateAssignment", c.arg(1));
            }
            return null;
        });
        s.api("POST", "/logs", c -> {
            JsonArray logs = c.json().getAsJsonArray("logs");
            if (logs == null) {
                throw Fail.field("logs", "can't be blank");
            }
            logs.forEach(store.logs::add);
            return null;
        });
        s.api("POST", "/stats", c -> {
            // One AnalyticsEvent JSON object per line.
            int added = 0;
            for (String line : c.text().split("\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                JsonElement event;
                try {
                    event = JsonParser.parseString(line);
                } catch (RuntimeException e) {
                    throw new Fail(400, "Line " + (added + 1) + " is no JSON object");
                }
                if (!event.isJsonObject() || str(event.getAsJsonObject(), "name") == null) {
                    throw Fail.field("name", "can't be blank");
                }
                store.stats.add(event.getAsJsonObject());
                settleNotice(event.getAsJsonObject());
                added++;
            }
            return null;
        });
        s.api("POST", "/feedback", c -> {
            JsonObject body = c.json();
            String text = str(body, "text");
            if (text == null || text.trim().isEmpty()) {
                throw Fail.field("text", "can't be blank");
            }
            store.feedback.add(body);
            return null;
        });
        s.api("POST", "/users/*/posts/shorten", c -> {
            store.self(c, c.arg(0));
            String url = str(c.json(), "url");
            if (url == null || !url.matches("https?://\\S+")) {
                throw Fail.field("url", "is not a URL");
            }
            String code = store.newToken().substring(0, 8);
            store.shortUrls.put(code, url);
            return obj("short_url", store.server.getBaseUrl() + "/s/" + code);
        });
        s.root("GET", "/s/*", c -> {
            String url = store.shortUrls.get(c.arg(0));
            if (url == null) {
                throw Fail.notFound("ShortUrl", c.arg(0));
            }
            return new BackendServer.Redirect(url);
        });
    }

    /** A notice the app reports dismissed, or its link opened, is settled: later logins no longer carry it. */
    private void settleNotice(JsonObject event) {
        User u = store.users.get(str(event, "user_id"));
        JsonObject properties = event.getAsJsonObject("properties");
        if (u != null && properties != null && str(event, "name").matches("System Notice \\w+ - (Dismissing|Launching URL)")) {
            u.notices.removeIf(n -> String.valueOf(str(n, "tracking_id")).equals(str(properties, "trackingId")));
        }
    }

    private static JsonObject program(JsonObject p) {
        return Workouts.copy(p, "id", "name", "description", "headline", "min_minutes", "max_minutes",
                "sessions_per_week", "paid", "hd_enabled");
    }

    /** A stored enrolment {program_id, current, completed} as the app's UserProgram reads it. */
    static JsonObject userProgram(Store store, JsonObject enrolment) {
        return obj("program", program(Store.require(store.programs, "Program", str(enrolment, "program_id"))),
                "current", enrolment.get("current"), "completed", enrolment.get("completed"));
    }

    /** Makes the program the user's current one; a paid program needs a current pass. */
    private JsonObject enroll(User u, String programId) {
        JsonObject program = Store.require(store.programs, "Program", programId);
        if (program.get("paid").getAsBoolean() && !u.hasPass()) {
            throw Fail.with(403, "This program needs a pass", "Program", "locked");
        }
        JsonObject enrolment = null;
        for (JsonObject p : u.programs) {
            p.addProperty("current", false);
            enrolment = programId.equals(str(p, "program_id")) ? p : enrolment;
        }
        if (enrolment == null) {
            enrolment = new JsonObject();
            enrolment.addProperty("program_id", programId);
            u.programs.add(enrolment);
        }
        enrolment.addProperty("current", true);
        enrolment.addProperty("completed", false);
        JsonObject result = userProgram(store, enrolment);
        store.queueUpdate(u, "UserProgram", str(program, "name"), result);
        return result;
    }

    /** A room; the favorites room lists the user's favorite templates. */
    private JsonObject room(JsonObject r, User u) {
        boolean favorite = r.has("favorite") && r.get("favorite").getAsBoolean();
        return Store.merge(Workouts.copy(r, "id", "name", "description", "active", "paid", "position", "coaching_types"),
                obj("image_url", store.server.assetUrl(str(r, "image")), "icon_url", store.server.assetUrl(str(r, "icon")),
                        "favorite", favorite, "template_ids", favorite ? Store.arr(u.favorites) : r.get("template_ids").deepCopy()));
    }

    /** The running challenges; value counts the user's completed sessions of the challenge's template. */
    private JsonArray challenges(User u) {
        JsonArray list = new JsonArray();
        Date now = new Date();
        for (JsonElement e : store.challenges) {
            JsonObject ch = e.getAsJsonObject();
            Date start = daysFromNow(ch.get("starts_in_days").getAsInt());
            Date end = daysFromNow(ch.get("ends_in_days").getAsInt());
            if (now.before(start) || now.after(end)) {
                continue;
            }
            int value = 0;
            for (JsonObject session : store.sessions.values()) {
                Date done = Store.parseDate(session.get("completed_at"));
                if (u.id.equals(str(session, "user_id")) && str(ch, "template_id").equals(str(session, "template_id"))
                        && done != null && !done.before(start)) {
                    value++;
                }
            }
            JsonObject o = Store.merge(ch.deepCopy(), obj("active", true, "starts_at", Store.date(start), "ends_at", Store.date(end),
                    "value", value, "background_image_url", store.server.assetUrl(str(ch, "background_image"))));
            for (String key : new String[]{"starts_in_days", "ends_in_days", "background_image"}) {
                o.remove(key);
            }
            list.add(o);
        }
        if (list.size() == 0) {
            throw Fail.notFound("GroupChallenge", "current");
        }
        return list;
    }

    private static boolean owns(User u, String purchasableId) {
        for (JsonObject pass : u.passes) {
            if (pass.get("current").getAsBoolean() && purchasableId.equals(str(pass, "purchasable_id"))) {
                return true;
            }
        }
        return false;
    }

    /** Checks a store purchase and makes the pass it buys; a known transactionId is taken once. */
    private void purchase(User u, JsonObject result) {
        JsonObject item = null;
        for (JsonElement e : store.items) {
            if (str(e.getAsJsonObject(), "product_id").equals(str(result, "product_id"))) {
                item = e.getAsJsonObject();
            }
        }
        if (item == null) {
            throw Fail.field("product_id", "is not a purchasable item");
        }
        String receipt = str(result, "receipt");
        String transaction = str(result, "transactionId");
        if (receipt == null || receipt.isEmpty() || transaction == null) {
            throw Fail.field("receipt", "is missing");
        }
        if (!u.transactions.add(transaction)) {
            return;
        }
        for (JsonObject pass : u.passes) {
            pass.addProperty("current", false);
        }
        JsonObject pass = obj("id", store.newId("p"), "state", "active", "purchasable_id", str(item, "purchasable_id"),
                "program_id", "Program".equals(str(item, "purchasable_type")) ? str(item, "purchasable_id") : null,
                "remaining_in_words", str(item, "period_in_words"), "current", true, "auto_renewable", item.get("auto_renewable"));
        u.passes.add(pass);
        store.queueUpdate(u, "UserPass", str(item, "name"), pass);
    }

    private static JsonObject assignment(User u, String templateId) {
        return obj("id", u.id + "-" + templateId, "user_id", u.id, "template_id", templateId);
    }

    private static Date daysFromNow(int days) {
        return new Date(System.currentTimeMillis() + days * DAY);
    }
}
