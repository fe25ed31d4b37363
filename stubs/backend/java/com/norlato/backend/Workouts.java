/*
 * Part of the backend stand-in (see BackendServer): builds templates, shells, sessions and their
 * components from the fixtures, applies the free-session limit, and builds a session's timeline
 * from its components and the media clips, so cut, rep and section times follow the clips'
 * durations.
 */
package com.norlato.backend;

import static com.norlato.backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norlato.backend.BackendServer.Fail;
import com.norlato.backend.Store.User;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

final class Workouts {
    private final Store store;

    Workouts(Store store) {
        this.store = store;
    }

    // ------------------------------------------------------------------ catalogue

    /** A template as the app's SessionDescriptor reads it. */
    JsonObject template(JsonObject t, User u) {
        JsonObject o = copy(t, "id", "name", "description", "paid", "coaching_type", "background_color", "transition_type");
        JsonArray comps = components(str(t, "id"), str(t, "id"));
        o.addProperty("duration", (float) durationMs(comps) / 1000);
        o.addProperty("calories_burned", calories(comps));
        o.addProperty("unlocked", !t.get("paid").getAsBoolean() || (u != null && u.hasPass()));
        o.addProperty("hide_lock_state", false);
        o.addProperty("image_url", store.server.assetUrl(str(t, "image")));
        o.addProperty("plain_image_url", store.server.assetUrl(str(t, "image")));
        o.add("supported_languages", Store.strings("en"));
        o.addProperty("application_id", "");
        return o;
    }

    /** A session shell: a template offered to the user, with the template's duration and calories. */
    JsonObject shell(JsonObject s, User u) {
        JsonObject t = Store.require(store.templates, "Template", str(s, "template_id"));
        JsonObject o = copy(s, "id", "name", "description", "template_id", "category_names", "reason");
        JsonObject described = template(t, u);
        for (String key : new String[]{"duration", "paid", "unlocked", "hide_lock_state", "image_url", "coaching_type",
                "calories_burned", "supported_languages", "application_id"}) {
            o.add(key, described.get(key));
        }
        o.addProperty("user_id", u.id);
        return o;
    }

    /** The components of a template; ids are prefix-c1, prefix-c2, ... */
    JsonArray components(String templateId, String prefix) {
        JsonArray specs = store.components.getAsJsonArray(templateId);
        if (specs == null) {
            throw Fail.notFound("Template", templateId);
        }
        JsonArray list = new JsonArray();
        int i = 0;
        for (JsonElement e : specs) {
            list.add(component(e.getAsJsonObject(), prefix + "-c" + (++i)));
        }
        return list;
    }

    private JsonObject component(JsonObject spec, String id) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        boolean rest = spec.has("rest");
        JsonObject move = rest ? null : Store.require(store.moves, "Move", str(spec, "move"));
        String video = rest ? "rest" : str(move, "video");
        long clipMs = store.mediaDurationsMs.get(video);
        long ms;
        c.addProperty("type", rest ? "rest" : "move");
        c.addProperty("rest", rest);
        c.addProperty("name", rest ? "Rest" : str(move, "name"));
        if (rest) {
            ms = spec.get("rest").getAsLong() * 1000;
            c.addProperty("feedback_type", "duration");
            c.addProperty("feedback_default", spec.get("rest").getAsInt());
        } else if (spec.has("reps")) {
            int reps = spec.get("reps").getAsInt();
            ms = reps * clipMs;
            c.addProperty("feedback_type", "reps");
            c.addProperty("feedback_default", reps);
            c.addProperty("prescribed_reps", reps);
            JsonArray points = new JsonArray();
            for (int k = 1; k <= reps; k++) {
                points.add(k * clipMs / 1000.0);
            }
            c.add("rep_points", points);
        } else {
            ms = spec.get("seconds").getAsLong() * 1000;
            c.addProperty("feedback_type", "duration");
            c.addProperty("feedback_default", spec.get("seconds").getAsInt());
        }
        c.addProperty("prescribed_duration", ms / 1000.0);
        c.addProperty("reverse_feedback", false);
        c.addProperty("request_feedback", !rest);
        c.addProperty("force_subtitles", false);
        JsonArray countdown = new JsonArray();
        for (long s = Math.max(0, ms / 1000 - 3); s < ms / 1000; s++) {
            countdown.add(s);
        }
        c.add("countdown_timing", countdown);
        JsonArray videoTimings = new JsonArray();
        for (long at = 0; at < ms; at += clipMs) {
            JsonArray range = new JsonArray();
            range.add(at / 1000.0);
            range.add(Math.min(ms, at + clipMs) / 1000.0);
            videoTimings.add(range);
        }
        c.add("video_timings", videoTimings);
        JsonArray audioTimings = new JsonArray();
        if (!rest && str(move, "audio") != null) {
            JsonObject a = new JsonObject();
            a.addProperty("audio_id", str(move, "audio"));
            a.addProperty("start_time", 0);
            a.addProperty("end_time", Math.min(ms, store.mediaDurationsMs.get(str(move, "audio"))) / 1000.0);
            a.addProperty("insert", 0);
            a.addProperty("track", 1);
            audioTimings.add(a);
        }
        c.add("audio_timing_info", audioTimings);
        int perMinute = rest ? 1 : move.get("calories_per_minute").getAsInt();
        c.addProperty("calories_burned", (int) Math.round(perMinute * ms / 60000.0));
        if (!rest) {
            JsonObject m = copy(move, "id", "name", "category", "sided", "bullets");
            m.addProperty("preview_url", store.server.assetUrl(str(move, "video")));
            m.addProperty("icon_url", store.server.assetUrl(str(move, "image")));
            m.add("videos", new JsonArray());
            m.add("audios", new JsonArray());
            c.add("move", m);
            c.addProperty("preview_url", store.server.assetUrl(str(move, "video")));
        }
        return c;
    }

    static long componentMs(JsonObject c) {
        return Math.round(c.get("prescribed_duration").getAsDouble() * 1000);
    }

    static long durationMs(JsonArray comps) {
        long ms = 0;
        for (JsonElement e : comps) {
            ms += componentMs(e.getAsJsonObject());
        }
        return ms;
    }

    private static int calories(JsonArray comps) {
        int sum = 0;
        for (JsonElement e : comps) {
            sum += e.getAsJsonObject().get("calories_burned").getAsInt();
        }
        return sum;
    }

    // ------------------------------------------------------------------ sessions

    int completedCount(User u) {
        int n = 0;
        for (JsonObject s : store.sessions.values()) {
            if (u.id.equals(str(s, "user_id")) && str(s, "completed_at") != null) {
                n++;
            }
        }
        return n;
    }

    /**
     * Makes a session of a template for the user. Paid templates need a current pass; a user
     * without a pass may complete config.free_session_limit sessions, after which this answers 404
     * with details resource=Session, code=limit_reached. A free session (the fit test) skips both.
     */
    JsonObject newSession(User u, JsonObject t, String shellId, String programId, boolean free) {
        if (!free && !u.hasPass()) {
            if (t.get("paid").getAsBoolean()) {
                Fail f = new Fail(403, "This session needs a pass");
                f.body.add("details", details("Session", "locked"));
                throw f;
            }
            if (completedCount(u) >= store.config.get("free_session_limit").getAsInt()) {
                throw Fail.notFound("Session", "limit_reached", "The free session limit is reached");
            }
        }
        String id = store.newId("s");
        JsonObject s = template(t, u);
        s.remove("unlocked");
        s.remove("hide_lock_state");
        s.addProperty("id", id);
        s.addProperty("user_id", u.id);
        s.addProperty("template_id", str(t, "id"));
        s.addProperty("session_shell_id", shellId);
        s.addProperty("program_id", programId);
        s.addProperty("default_playlist", str(t, "playlist"));
        s.addProperty("token", store.newToken());
        s.addProperty("state", "ready");
        s.addProperty("start_date", Store.date(new Date()));
        s.addProperty("created_at", Store.date(new Date()));
        JsonObject description = new JsonObject();
        description.addProperty("text", str(t, "description"));
        s.add("description", description);
        s.addProperty("locked", false);
        s.addProperty("personalized", shellId != null || programId != null);
        s.addProperty("initial", false);
        s.add("components", components(str(t, "id"), id));
        s.addProperty("web_url", store.server.getBaseUrl() + "/shared/" + id + "?token=" + str(s, "token"));
        s.addProperty("share_message", "I am training with \"" + str(t, "name") + "\"");
        store.sessions.put(id, s);
        return s;
    }

    static JsonObject details(String resource, String code) {
        JsonObject d = new JsonObject();
        d.addProperty("resource", resource);
        d.addProperty("code", code);
        return d;
    }

    // ------------------------------------------------------------------ timeline

    /**
     * The timeline of a session (times in seconds). Each component's video clip is looped over
     * the component, cut at the component's end; the coaching clip plays from the component's
     * start; sections mark the component, its title, reps or remaining time, rest, next-up and
     * completion, and a fast-forward mark at each component's start.
     */
    JsonObject timeline(JsonObject session) {
        JsonArray video = new JsonArray();
        JsonArray coaching = new JsonArray();
        JsonArray sections = new JsonArray();
        Map<String, JsonObject> media = new LinkedHashMap<>();
        JsonArray comps = session.getAsJsonArray("components");
        long t = 0;
        for (int i = 0; i < comps.size(); i++) {
            JsonObject c = comps.get(i).getAsJsonObject();
            String cid = str(c, "id");
            long ms = componentMs(c);
            boolean rest = c.get("rest").getAsBoolean();
            JsonObject move = rest ? null : Store.byId(store.moves, str(c.getAsJsonObject("move"), "id"));
            String clip = rest ? "rest" : str(move, "video");
            long clipMs = store.mediaDurationsMs.get(clip);
            media.computeIfAbsent(clip, k -> media(k, "video_id", move, cid));
            for (long at = 0; at < ms; at += clipMs) {
                video.add(cut(clip, 0, Math.min(clipMs, ms - at), t + at, false, null));
            }
            if (!rest && str(move, "audio") != null) {
                String audio = str(move, "audio");
                media.computeIfAbsent(audio, k -> media(k, "audio_id", move, cid));
                long len = Math.min(ms, store.mediaDurationsMs.get(audio));
                coaching.add(cut(audio, 0, len, t, true, str(c, "name")));
            }
            sections.add(section("comp", cid, t, t + ms, str(c, "name")));
            sections.add(section("ffwd_mark", cid, t, t, null));
            sections.add(section("title", cid, t, t + Math.min(3000, ms), str(c, "name")));
            if (rest) {
                sections.add(section("show_rest_overlay", cid, t, t + ms, null));
            } else if (c.has("rep_points")) {
                sections.add(section("show_rep", cid, t, t + ms, null));
                int rep = 0;
                for (JsonElement p : c.getAsJsonArray("rep_points")) {
                    JsonObject s = section("rep", cid, t + Math.round(p.getAsDouble() * 1000), -1, null);
                    s.addProperty("rep", ++rep);
                    sections.add(s);
                }
            } else {
                sections.add(section("flash_go", cid, t, t, null));
                sections.add(section("show_remaining_timer", cid, t, t + ms, null));
            }
            if (i + 1 < comps.size() && ms >= 4000) {
                String next = str(comps.get(i + 1).getAsJsonObject(), "name");
                sections.add(section("next_up", cid, t + ms - 3000, t + ms, next));
            }
            if (!rest) {
                sections.add(section("optional_feedback", cid, t + ms, -1, null));
            }
            sections.add(section("complete_component", cid, t + ms, -1, null));
            t += ms;
        }
        JsonObject o = new JsonObject();
        o.addProperty("session_id", str(session, "id"));
        o.addProperty("duration", t / 1000.0);
        JsonArray audio = new JsonArray();
        audio.add(track("coaching", coaching));
        audio.add(track("default", new JsonArray()));
        o.add("audio_timeline", audio);
        o.add("video_timeline", video);
        o.add("sections", sections);
        JsonArray mediaList = new JsonArray();
        media.values().forEach(mediaList::add);
        o.add("media", mediaList);
        return o;
    }

    private JsonObject media(String key, String idField, JsonObject move, String componentId) {
        JsonObject m = new JsonObject();
        m.addProperty("id", key);
        m.addProperty("name", key);
        m.addProperty(idField, key);
        if (idField.equals("video_id")) {
            m.addProperty("video_size", "480p");
        } else {
            m.addProperty("audio_format", "aac");
        }
        m.addProperty("move_id", move == null ? null : str(move, "id"));
        m.addProperty("component_id", componentId);
        m.addProperty("url", store.server.assetUrl(key));
        return m;
    }

    private static JsonObject cut(String mediaId, long startMs, long endMs, long insertMs, boolean duck, String subtitle) {
        JsonObject c = new JsonObject();
        c.addProperty("start_time", startMs / 1000.0);
        c.addProperty("end_time", endMs / 1000.0);
        c.addProperty("insert", insertMs / 1000.0);
        c.addProperty("media_id", mediaId);
        c.addProperty("duck", duck);
        if (subtitle != null) {
            JsonObject subtitles = new JsonObject();
            subtitles.addProperty("en", subtitle);
            c.add("subtitles", subtitles);
        }
        return c;
    }

    private static JsonObject track(String key, JsonArray timings) {
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.add("timings", timings);
        return o;
    }

    /** A section from startMs to endMs; endMs -1 makes a point. */
    private static JsonObject section(String type, String componentId, long startMs, long endMs, String text) {
        JsonObject s = new JsonObject();
        s.addProperty("type", type);
        s.addProperty("component_id", componentId);
        s.addProperty("start_time", startMs / 1000.0);
        s.addProperty("end_time", (endMs < 0 ? startMs : endMs) / 1000.0);
        s.addProperty("duration", (int) ((endMs < 0 ? 0 : endMs - startMs) / 1000));
        if (text != null) {
            s.addProperty("text", text);
        }
        return s;
    }

    static JsonObject copy(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) {
                o.add(key, from.get(key).deepCopy());
            }
        }
        return o;
    }
}
