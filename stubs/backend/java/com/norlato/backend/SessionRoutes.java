/*
 * Part of the backend stand-in (see BackendServer): templates, session shells, sessions and their
 * components, results, submission, history, shared sessions, duplicates, timelines, updates,
 * the activity feed, the time pass and the app config.
 */
package com.norlato.backend;

import static com.norlato.backend.Store.obj;
import static com.norlato.backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norlato.backend.BackendServer.Fail;
import com.norlato.backend.Store.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

final class SessionRoutes {
    private final Store store;
    private final Workouts workouts;

    SessionRoutes(Store store) {
        this.store = store;
        this.workouts = new Workouts(store);
    }

    void register(BackendServer s) {
        s.api("GET", "/templates/*", c -> workouts.template(template(c.arg(0)), store.auth(c)));
        s.api("GET", "/templates/*/components", c -> {
            store.auth(c);
            return workouts.components(str(template(c.arg(0)), "id"), c.arg(0));
        });
        s.api("GET", "/users/*/session_shells", c -> {
            User u = store.self(c, c.arg(0));
            JsonArray list = new JsonArray();
            store.shells.forEach(e -> list.add(workouts.shell(e.getAsJsonObject(), u)));
            return list;
        });
        s.api("GET", "/users/*/session_shells/*", c -> workouts.shell(shell(c.arg(1)), store.self(c, c.arg(0))));
        s.api("GET", "/users/*/session_shells/*/components", c -> {
            store.self(c, c.arg(0));
            return workouts.components(str(shell(c.arg(1)), "template_id"), c.arg(1));
        });
        s.api("POST", "/users/*/sessions", c -> {
            JsonObject shell = shell(str(c.json(), "session_shell_id"));
            return workouts.newSession(store.self(c, c.arg(0)), template(str(shell, "template_id")), str(shell, "id"), null, false);
        });
        s.api("POST", "/users/*/templates/*/sessions", c -> workouts.newSession(store.self(c, c.arg(0)), template(c.arg(1)), null, null, false));
        s.api("GET", "/users/*/sessions/current", c -> sessionsOf(store.self(c, c.arg(0))).stream()
                .filter(x -> str(x, "program_id") == null && "ready".equals(str(x, "state")) && !x.get("initial").getAsBoolean())
                .findFirst().orElseThrow(() -> Fail.notFound("Session", "current")));
        s.api("GET", "/users/*/programs/current/session", c -> programSession(store.self(c, c.arg(0))));
        s.api("GET", "/users/*/sessions", this::history);
        s.api("GET", "/users/*/sessions/*", this::own);
        s.api("GET", "/users/*/sessions/*/components", c -> own(c).get("components"));
        s.api("GET", "/users/*/sessions/*/timeline", c -> workouts.timeline(own(c)));
        s.api("GET", "/sessions/*", this::shared);
        s.api("GET", "/sessions/*/components", c -> shared(c).get("components"));
        s.api("GET", "/sessions/*/timeline", c -> workouts.timeline(shared(c)));
        s.api("POST", "/users/*/sessions/*/duplicate", c -> {
            User u = store.auth(c);
            JsonObject source = store.sessions.get(c.arg(1));
            if (source == null || !c.arg(0).equals(str(source, "user_id"))) {
                throw Fail.notFound("Session", c.arg(1));
            }
            return workouts.newSession(u, template(str(source, "template_id")), null, str(source, "program_id"), false);
        });
        s.api("PUT", "/users/*/sessions/*/components/*", c -> {
            JsonObject component = null;
            for (JsonElement e : own(c).getAsJsonArray("components")) {
                component = c.arg(2).equals(str(e.getAsJsonObject(), "id")) ? e.getAsJsonObject() : component;
            }
            if (component == null) {
                throw Fail.notFound("SessionComponent", c.arg(2));
            }
            JsonObject body = c.json();
            for (String key : new String[]{"reps", "difficulty", "duration"}) {
                if (body.has(key)) {
                    component.add(key, body.get(key));
                }
            }
            for (String key : new String[]{"completed_at", "abandoned_at"}) {
                Date d = Store.parseDate(body.get(key));
                if (d != null) {
                    component.addProperty(key, Store.date(d));
                }
            }
            return null;
        });
        s.api("PUT", "/users/*/sessions/*", c -> {
            submit(store.self(c, c.arg(0)), own(c), c.json());
            return null;
        });
        s.api("GET", "/users/*/updates", c -> {
            User u = store.self(c, c.arg(0));
            JsonArray updates = Store.arr(u.updates);
            u.updates.clear();
            return obj("updates", updates, "progress", store.config.get("poll_interval_seconds"));
        });
        s.api("GET", "/users/*/activities", c -> activities(store.self(c, c.arg(0))));
        s.api("GET", "/users/*/time_pass", c -> store.self(c, c.arg(0)).passes.stream()
                .filter(p -> p.get("current").getAsBoolean()).findFirst().orElseThrow(() -> Fail.notFound("TimePass", "current")));
        s.api("GET", "/config", c -> {
            JsonObject config = store.config.getAsJsonObject("app_config").deepCopy();
            User u = store.optionalAuth(c);
            if (u != null) {
                config.getAsJsonObject("norlato_config").add("session", fitTest(u));
            }
            return config;
        });
    }

    private JsonObject template(String id) {
        return Store.require(store.templates, "Template", id);
    }

    private JsonObject shell(String id) {
        return Store.require(store.shells, "SessionShell", id);
    }

    /** The user's sessions, newest first. */
    private List<JsonObject> sessionsOf(User u) {
        List<JsonObject> list = new ArrayList<>();
        store.sessions.values().stream().filter(x -> u.id.equals(str(x, "user_id"))).forEach(list::add);
        Collections.reverse(list);
        return list;
    }

    private JsonObject own(Call c) {
        User u = store.self(c, c.arg(0));
        JsonObject session = store.sessions.get(c.arg(1));
        if (session == null || !u.id.equals(str(session, "user_id"))) {
            throw Fail.notFound("Session", c.arg(1));
        }
        return session;
    }

    /** Any user's session, read with its share token. */
    private JsonObject shared(Call c) {
        store.auth(c);
        JsonObject session = store.sessions.get(c.arg(0));
        if (session == null || !str(session, "token").equals(c.query.get("token"))) {
            throw Fail.notFound("Session", c.arg(0));
        }
        return session;
    }

    /** ?limit=N (0: all) and ?before={session id}, the last id of the previous page. */
    private Object history(Call c) {
        User u = store.self(c, c.arg(0));
        int limit;
        try {
            limit = Integer.parseInt(c.query.getOrDefault("limit", "0"));
        } catch (NumberFormatException e) {
            throw Fail.field("limit", "is not a number");
        }
        String before = c.query.get("before");
        JsonArray page = new JsonArray();
        boolean started = before == null;
        for (JsonObject session : sessionsOf(u)) {
            if (started && (limit <= 0 || page.size() < limit)) {
                page.add(session);
            }
            started |= str(session, "id").equals(before);
        }
        return page;
    }

    /**
     * The next session of the user's current program: 404 Assessment/required before the first
     * assessment, 404 Program/not_found without a current program, else the open program session
     * or a new one of the program's next template.
     */
    private JsonObject programSession(User u) {
        if (u.assessment == null && workouts.completedCount(u) == 0) {
            throw Fail.notFound("Assessment", "required", "The fitness assessment is needed first");
        }
        JsonObject current = u.programs.stream().filter(p -> p.get("current").getAsBoolean() && !p.get("completed").getAsBoolean())
                .findFirst().orElseThrow(() -> Fail.notFound("Program", "not_found", "No current program"));
        String programId = str(current, "program_id");
        int done = 0;
        for (JsonObject session : sessionsOf(u)) {
            if (programId.equals(str(session, "program_id")) && "ready".equals(str(session, "state"))) {
                return session;
            }
            done += programId.equals(str(session, "program_id")) && str(session, "completed_at") != null ? 1 : 0;
        }
        JsonArray templateIds = Store.require(store.programs, "Program", programId).getAsJsonArray("template_ids");
        return workouts.newSession(u, template(templateIds.get(done % templateIds.size()).getAsString()), null, programId, false);
    }

    /** The fit-test session of the app config: made once per user, outside the free limit. */
    private JsonObject fitTest(User u) {
        for (JsonObject session : sessionsOf(u)) {
            if (session.get("initial").getAsBoolean()) {
                return session;
            }
        }
        JsonObject session = workouts.newSession(u, template(str(store.config, "fit_test_template")), null, null, true);
        session.addProperty("initial", true);
        return session;
    }

    /** Completion ({completed_at, rating}) or abandon ({abandoned_at}) of a session. */
    private void submit(User u, JsonObject session, JsonObject body) {
        Date completed = Store.parseDate(body.get("completed_at"));
        Date abandoned = Store.parseDate(body.get("abandoned_at"));
        if (completed == null && abandoned == null) {
            throw Fail.field("completed_at", "or abandoned_at must be given");
        }
        if (body.has("rating") && !body.get("rating").isJsonNull()) {
            session.add("rating", body.get("rating"));
        }
        if (!"ready".equals(str(session, "state"))) {
            return;
        }
        session.addProperty("state", completed != null ? "completed" : "abandoned");
        session.addProperty("completed_at", completed != null ? Store.date(completed) : null);
        session.addProperty("abandoned_at", completed == null ? Store.date(abandoned) : null);
        store.queueUpdate(u, "Session", str(session, "name"), session);
        if (completed == null) {
            return;
        }
        // the user's totals change with each completed session
        store.queueUpdate(u, "User", str(u.profile, "name"), AccountRoutes.userJson(store, u));
        int count = workouts.completedCount(u);
        for (JsonElement e : store.badges) {
            JsonObject badge = e.getAsJsonObject();
            if (badge.get("sessions_required").getAsInt() == count) {
                JsonObject b = Store.merge(Workouts.copy(badge, "id", "key", "name", "description"),
                        obj("image_url", store.server.assetUrl(str(badge, "image"))));
                JsonObject a = obj("id", store.newId("a"), "achievement_id", str(badge, "id"), "achievement", b,
                        "share_message", "I earned the " + str(badge, "name") + " badge", "earned_at", Store.date(completed),
                        "web_url", store.server.getBaseUrl() + "/badges/" + str(badge, "key"));
                u.achievements.add(a);
                store.queueUpdate(u, "UserAchievement", str(badge, "name"), a);
            }
        }
        String programId = str(session, "program_id");
        if (programId != null) {
            long done = sessionsOf(u).stream().filter(x -> programId.equals(str(x, "program_id")) && str(x, "completed_at") != null).count();
            JsonObject program = Store.require(store.programs, "Program", programId);
            for (JsonObject p : u.programs) {
                if (programId.equals(str(p, "program_id")) && done >= program.get("sessions_total").getAsInt()) {
                    p.addProperty("completed", true);
                    p.addProperty("current", false);
                    store.queueUpdate(u, "UserProgram", str(program, "name"), CatalogueRoutes.userProgram(store, p));
                }
            }
        }
    }

    /** The activity feed: completed sessions and earned badges, as the app's Activity2 reads them. */
    private JsonArray activities(User u) {
        JsonObject actor = avatar(u.id, str(u.profile, "name"), "User", str(u.profile, "profile_pic_url"));
        JsonArray list = new JsonArray();
        for (JsonObject x : sessionsOf(u)) {
            if (str(x, "completed_at") != null) {
                JsonObject object = avatar(str(x, "id"), str(x, "name"), "Session", str(x, "image_url"));
                list.add(activity("completed", actor, object, x.get("completed_at"), "Completed " + str(x, "name")));
            }
        }
        for (JsonObject a : u.achievements) {
            JsonObject badge = a.getAsJsonObject("achievement");
            JsonObject object = avatar(str(a, "id"), str(badge, "name"), "UserAchievement", str(badge, "image_url"));
            list.add(activity("earned", actor, object, a.get("earned_at"), "Earned " + str(badge, "name")));
        }
        return list;
    }

    private static JsonObject activity(String verb, JsonObject actor, JsonObject object, JsonElement published, String title) {
        return obj("id", str(object, "object_type") + "-" + str(object, "id"), "verb", verb, "title", title, "content", title,
                "published", published, "actor", actor, "object", object);
    }

    private static JsonObject avatar(String id, String name, String type, String imageUrl) {
        return obj("id", id, "name", name, "object_type", type, "image", obj("url", imageUrl));
    }
}
