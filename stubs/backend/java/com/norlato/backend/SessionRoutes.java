/*
 * Part of the backend stand-in (see BackendServer): templates, session shells, sessions and their
 * components, results, submission, history, shared sessions, duplicates, timelines and updates.
 */
package com.norlato.backend;

import static com.norlato.backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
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
        s.api("GET", "/templates/*", c -> workouts.template(Store.require(store.templates, "Template", c.arg(0)), store.auth(c)));
        s.api("GET", "/templates/*/components", c -> {
            store.auth(c);
            return workouts.components(str(Store.require(store.templates, "Template", c.arg(0)), "id"), c.arg(0));
        });
        s.api("GET", "/users/*/session_shells", c -> {
            User u = store.self(c, c.arg(0));
            JsonArray list = new JsonArray();
            for (JsonElement e : store.shells) {
                list.add(workouts.shell(e.getAsJsonObject(), u));
            }
            return list;
        });
        s.api("GET", "/users/*/session_shells/*", c -> workouts.shell(Store.require(store.shells, "SessionShell", c.arg(1)), store.self(c, c.arg(0))));
        s.api("GET", "/users/*/session_shells/*/components", c -> {
            store.self(c, c.arg(0));
            JsonObject shell = Store.require(store.shells, "SessionShell", c.arg(1));
            return workouts.components(str(shell, "template_id"), c.arg(1));
        });
        s.api("POST", "/users/*/sessions", c -> {
            User u = store.self(c, c.arg(0));
            JsonObject shell = Store.require(store.shells, "SessionShell", str(c.json(), "session_shell_id"));
            return workouts.newSession(u, Store.require(store.templates, "Template", str(shell, "template_id")), str(shell, "id"), null, false);
        });
        s.api("POST", "/users/*/templates/*/sessions", c ->
                workouts.newSession(store.self(c, c.arg(0)), Store.require(store.templates, "Template", c.arg(1)), null, null, false));
        s.api("GET", "/users/*/sessions/current", c -> {
            User u = store.self(c, c.arg(0));
            List<JsonObject> own = sessionsOf(u);
            for (JsonObject session : own) {
                if (str(session, "program_id") == null && "ready".equals(str(session, "state")) && !session.get("initial").getAsBoolean()) {
                    return session;
                }
            }
            throw Fail.notFound("Session", "current");
        });
        s.api("GET", "/users/*/programs/current/session", c -> programSession(store.self(c, c.arg(0))));
        s.api("GET", "/users/*/sessions", this::history);
        s.api("GET", "/users/*/sessions/*", c -> own(c));
        s.api("GET", "/users/*/sessions/*/components", c -> own(c).get("components"));
        s.api("GET", "/users/*/sessions/*/timeline", c -> workouts.timeline(own(c)));
        s.api("GET", "/sessions/*", c -> shared(c));
        s.api("GET", "/sessions/*/components", c -> shared(c).get("components"));
        s.api("GET", "/sessions/*/timeline", c -> workouts.timeline(shared(c)));
        s.api("POST", "/users/*/sessions/*/duplicate", c -> {
            User u = store.auth(c);
            JsonObject source = store.sessions.get(c.arg(1));
            if (source == null || !c.arg(0).equals(str(source, "user_id"))) {
                throw Fail.notFound("Session", c.arg(1));
            }
            JsonObject t = Store.require(store.templates, "Template", str(source, "template_id"));
            return workouts.newSession(u, t, null, str(source, "program_id"), false);
        });
        s.api("PUT", "/users/*/sessions/*/components/*", c -> {
            JsonObject session = own(c);
            JsonObject component = null;
            for (JsonElement e : session.getAsJsonArray("components")) {
                if (c.arg(2).equals(str(e.getAsJsonObject(), "id"))) {
                    component = e.getAsJsonObject();
                }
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
            JsonArray updates = new JsonArray();
            u.updates.forEach(updates::add);
            u.updates.clear();
            JsonObject o = new JsonObject();
            o.add("updates", updates);
            o.add("progress", store.config.get("poll_interval_seconds"));
            return o;
        });
        s.api("GET", "/config", c -> {
            JsonObject config = store.config.getAsJsonObject("app_config").deepCopy();
            User u = store.optionalAuth(c);
            if (u != null) {
                config.getAsJsonObject("norlato_config").add("session", fitTest(u));
            }
            return config;
        });
    }

    /** The user's sessions, newest first. */
    private List<JsonObject> sessionsOf(User u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject session : store.sessions.values()) {
            if (u.id.equals(str(session, "user_id"))) {
                list.add(session);
            }
        }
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
        if (session == null || c.query.get("token") == null || !c.query.get("token").equals(str(session, "token"))) {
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
        JsonObject current = null;
        for (JsonObject p : u.programs) {
            if (p.get("current").getAsBoolean() && !p.get("completed").getAsBoolean()) {
                current = p;
            }
        }
        if (current == null) {
            throw Fail.notFound("Program", "not_found", "No current program");
        }
        String programId = str(current, "program_id");
        int done = 0;
        for (JsonObject session : sessionsOf(u)) {
            if (programId.equals(str(session, "program_id"))) {
                if ("ready".equals(str(session, "state"))) {
                    return session;
                }
                done += str(session, "completed_at") != null ? 1 : 0;
            }
        }
        JsonArray templateIds = Store.require(store.programs, "Program", programId).getAsJsonArray("template_ids");
        String templateId = templateIds.get(done % templateIds.size()).getAsString();
        return workouts.newSession(u, Store.require(store.templates, "Template", templateId), null, programId, false);
    }

    /** The fit-test session of the app config: made once per user, outside the free limit. */
    private JsonObject fitTest(User u) {
        for (JsonObject session : sessionsOf(u)) {
            if (session.get("initial").getAsBoolean()) {
                return session;
            }
        }
        JsonObject t = Store.require(store.templates, "Template", str(store.config, "fit_test_template"));
        JsonObject session = workouts.newSession(u, t, null, null, true);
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
        boolean wasOpen = "ready".equals(str(session, "state"));
        if (body.has("rating") && !body.get("rating").isJsonNull()) {
            session.add("rating", body.get("rating"));
        }
        if (!wasOpen) {
            return;
        }
        session.addProperty("state", completed != null ? "completed" : "abandoned");
        session.add("completed_at", completed != null ? new JsonPrimitive(Store.date(completed)) : JsonNull.INSTANCE);
        session.add("abandoned_at", abandoned != null && completed == null ? new JsonPrimitive(Store.date(abandoned)) : JsonNull.INSTANCE);
        store.queueUpdate(u, "Session", str(session, "name"), session);
        if (completed == null) {
            return;
        }
        int count = workouts.completedCount(u);
        for (JsonElement e : store.badges) {
            JsonObject badge = e.getAsJsonObject();
            if (badge.get("sessions_required").getAsInt() == count) {
                JsonObject a = new JsonObject();
                a.addProperty("id", store.newId("a"));
                a.addProperty("achievement_id", str(badge, "id"));
                a.addProperty("share_message", "I earned the " + str(badge, "name") + " badge");
                JsonObject b = Workouts.copy(badge, "id", "key", "name", "description");
                b.addProperty("image_url", store.server.assetUrl(str(badge, "image")));
                a.add("achievement", b);
                a.addProperty("web_url", store.server.getBaseUrl() + "/badges/" + str(badge, "key"));
                u.achievements.add(a);
                store.queueUpdate(u, "UserAchievement", str(badge, "name"), a);
            }
        }
        String programId = str(session, "program_id");
        if (programId != null) {
            int done = 0;
            for (JsonObject other : sessionsOf(u)) {
                done += programId.equals(str(other, "program_id")) && str(other, "completed_at") != null ? 1 : 0;
            }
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
}
