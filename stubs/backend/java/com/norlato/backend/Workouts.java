/*
 * Part of the backend stand-in (see BackendServer): builds templates, shells, sessions and their
 * components from the fixtures, applies the free-session limit, and builds a session's timeline
 * from its components and the media clips, so cut, rep and section times follow the clips'
 * durations.
 */
package com.norlato.backend;

import static com.norlato.backend.Store.obj;
import static com.norlato.backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norlato.backend.BackendServer.Fail;
import com.norlato.backend.Store.User;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

final class Workouts {
    /** The countdown before a session's first move, and how long each of a move's tips shows. */
    private static final long PREVIEW_MS = 5000;
    private static final long TIP_MS = 3000;

    private final Store store;

    Workouts(Store store) {
        this.store = store;
    }

    /** A template as the app's SessionDescriptor reads it; duration and calories come from its components. */
    JsonObject template(JsonObject t, User u) {
        JsonObject o = copy(t, "id", "name", "description", "paid", "coaching_type", "background_color", "transition_type");
        JsonArray comps = components(str(t, "id"), str(t, "id"));
        long ms = 0;
        int calories = 0;
        for (JsonElement c : comps) {
            ms += componentMs(c.getAsJsonObject());
            calories += c.getAsJsonObject().get("calories_burned").getAsInt();
        }
        String image = store.server.assetUrl(str(t, "image"));
        boolean unlocked = !t.get("paid").getAsBoolean() || (u != null && u.hasPass());
        return Store.merge(o, obj("duration", ms / 1000f, "calories_burned", calories, "unlocked", unlocked, "hide_lock_state", false,
                "image_url", image, "plain_image_url", image, "supported_languages", Store.arr(Collections.singleton("en")),
                "application_id", ""));
    }

    /** A session shell: a template offered to the user, with the template's duration and calories. */
    JsonObject shell(JsonObject s, User u) {
        JsonObject o = copy(template(Store.require(store.templates, "Template", str(s, "template_id")), u), "duration", "paid",
                "unlocked", "hide_lock_state", "image_url", "coaching_type", "calories_burned", "supported_languages", "application_id");
        o.addProperty("user_id", u.id);
        return Store.merge(o, copy(s, "id", "name", "description", "template_id", "category_names", "reason"));
    }

    /** The components of a template; ids are prefix-c1, prefix-c2, ... */
    JsonArray components(String templateId, String prefix) {
        JsonArray specs = store.components.getAsJsonArray(templateId);
        if (specs == null) {
            throw Fail.notFound("Template", templateId);
        }
        JsonArray list = new JsonArray();
        for (int i = 0; i < specs.size(); i++) {
            list.add(component(specs.get(i).getAsJsonObject(), prefix + "-c" + (i + 1)));
        }
        return list;
    }

    /**
     * A component of {move, reps}, {move, seconds} or {rest: seconds}. A rep lasts one loop of the
     * move's clip, so reps * clip is the component's duration and rep points fall on clip ends.
     */
    private JsonObject component(JsonObject spec, String id) {
        boolean rest = spec.has("rest");
        JsonObject move = rest ? null : Store.require(store.moves, "Move", str(spec, "move"));
        long clipMs = store.mediaDurationsMs.get(rest ? "rest" : str(move, "video"));
        int reps = spec.has("reps") ? spec.get("reps").getAsInt() : 0;
        long ms = reps > 0 ? reps * clipMs : (rest ? spec.get("rest") : spec.get("seconds")).getAsLong() * 1000;
        JsonObject c = obj("id", id, "type", rest ? "rest" : "move", "rest", rest, "name", rest ? "Rest" : str(move, "name"),
                "feedback_type", reps > 0 ? "reps" : "duration", "feedback_default", reps > 0 ? reps : ms / 1000,
                "prescribed_duration", ms / 1000.0, "reverse_feedback", false, "request_feedback", !rest, "force_subtitles", false);
        JsonArray points = new JsonArray();
        for (int k = 1; k <= reps; k++) {
            points.add(k * clipMs / 1000.0);
        }
        if (reps > 0) {
            c.addProperty("prescribed_reps", reps);
            c.add("rep_points", points);
        }
        JsonArray countdown = new JsonArray();
        for (long s = Math.max(0, ms / 1000 - 3); s < ms / 1000; s++) {
            countdown.add(s);
        }
        c.add("countdown_timing", countdown);
        JsonArray videoTimings = new JsonArray();
        for (long at = 0; at < ms; at += clipMs) {
            videoTimings.add(Store.arr(Arrays.asList(at / 1000.0, Math.min(ms, at + clipMs) / 1000.0)));
        }
        c.add("video_timings", videoTimings);
        JsonArray audioTimings = new JsonArray();
        if (!rest) {
            long audioMs = Math.min(ms, store.mediaDurationsMs.get(str(move, "audio")));
            audioTimings.add(obj("audio_id", str(move, "audio"), "start_time", 0, "end_time", audioMs / 1000.0, "insert", 0, "track", 1));
            JsonObject m = copy(move, "id", "name", "category", "sided", "bullets");
            Store.merge(m, obj("preview_url", store.server.assetUrl(str(move, "video")), "icon_url", store.server.assetUrl(str(move, "image")),
                    "videos", new JsonArray(), "audios", new JsonArray()));
            c.add("move", m);
            c.addProperty("preview_url", store.server.assetUrl(str(move, "video")));
        }
        c.add("audio_timing_info", audioTimings);
        int perMinute = rest ? 1 : move.get("calories_per_minute").getAsInt();
        c.addProperty("calories_burned", (int) Math.round(perMinute * ms / 60000.0));
        return c;
    }

    static long componentMs(JsonObject c) {
        return Math.round(c.get("prescribed_duration").getAsDouble() * 1000);
    }

    int completedCount(User u) {
        return (int) store.sessions.values().stream()
                .filter(s -> u.id.equals(str(s, "user_id")) && str(s, "completed_at") != null).count();
    }

    /**
     * Makes a session of a template for the user. Paid templates need a current pass; a user
     * without a pass may complete config.free_session_limit sessions, after which this answers 404
     * with details resource=Session, code=limit_reached. A free session (the fit test) skips both.
     */
    JsonObject newSession(User u, JsonObject t, String shellId, String programId, boolean free) {
        if (!free && !u.hasPass() && t.get("paid").getAsBoolean()) {
            throw Fail.with(403, "This session needs a pass", "Session", "locked");
        } else if (!free && !u.hasPass() && completedCount(u) >= store.config.get("free_session_limit").getAsInt()) {
            throw Fail.notFound("Session", "limit_reached", "The free session limit is reached");
        }
        String id = store.newId("s");
        String token = store.newToken();
        String now = Store.date(new Date());
        JsonObject s = template(t, u);
        s.remove("unlocked");
        s.remove("hide_lock_state");
        Store.merge(s, obj("id", id, "user_id", u.id, "template_id", str(t, "id"), "session_shell_id", shellId,
                "program_id", programId, "default_playlist", str(t, "playlist"), "token", token, "state", "ready",
                "start_date", now, "created_at", now, "description", obj("text", str(t, "description")), "locked", false,
                "personalized", shellId != null || programId != null, "initial", false, "components", components(str(t, "id"), id),
                "web_url", str(store.config, "web_url") + "/sessions/" + id + "?token=" + token,
                "share_message", "I am training with \"" + str(t, "name") + "\""));
        store.sessions.put(id, s);
        return s;
    }

    /**
     * The timeline of a session (times in seconds). Each component's video clip is looped over
     * the component, cut at the component's end; the coaching clip plays from the component's
     * start; sections mark the component, its title, reps or remaining time, the move's bullets as
     * tips, rest with a skip button, next-up and completion, and a fast-forward mark at each
     * component's start. The session opens on a preview of its first move: the move's clip and its
     * still image under a countdown to its start.
     */
    JsonObject timeline(JsonObject session) {
        JsonArray video = new JsonArray();
        JsonArray coaching = new JsonArray();
        JsonArray sections = new JsonArray();
        Map<String, JsonObject> media = new LinkedHashMap<>();
        JsonArray comps = session.getAsJsonArray("components");
        JsonObject template = Store.byId(store.templates, str(session, "template_id"));
        boolean feedbackInSession = template != null && template.has("in_session_feedback") && template.get("in_session_feedback").getAsBoolean();
        long t = 0;
        for (int i = 0; i < comps.size(); i++) {
            JsonObject c = comps.get(i).getAsJsonObject();
            String cid = str(c, "id");
            String name = str(c, "name");
            long ms = componentMs(c);
            boolean rest = c.get("rest").getAsBoolean();
            JsonObject move = rest ? null : Store.byId(store.moves, str(c.getAsJsonObject("move"), "id"));
            String clip = rest ? "rest" : str(move, "video");
            long clipMs = store.mediaDurationsMs.get(clip);
            media.computeIfAbsent(clip, k -> media(k, "video_id", move, cid));
            long preview = i == 0 ? PREVIEW_MS : 0;
            sections.add(section("comp", cid, t, t + preview + ms, name));
            sections.add(section("ffwd_mark", cid, t, t, null));
            sections.add(section("title", cid, t, t + preview + Math.min(3000, ms), name));
            if (preview > 0) {
                sections.add(section("show_preview_time", cid, t, t + preview, null));
                sections.add(section("preview_time", cid, t, t + preview, null));
                if (move != null) {
                    // the coming move's still, under its countdown
                    JsonObject still = section("show_static_image", cid, t, t + preview, null);
                    still.addProperty("url", store.server.assetUrl(str(move, "image")));
                    sections.add(still);
                }
            }
            for (long at = 0; at < preview; at += clipMs) {
                video.add(cut(clip, Math.min(clipMs, preview - at), t + at, false, null));
            }
            t += preview;
            for (long at = 0; at < ms; at += clipMs) {
                video.add(cut(clip, Math.min(clipMs, ms - at), t + at, false, null));
            }
            if (!rest) {
                String audio = str(move, "audio");
                media.computeIfAbsent(audio, k -> media(k, "audio_id", move, cid));
                coaching.add(cut(audio, Math.min(ms, store.mediaDurationsMs.get(audio)), t, true, name));
            }
            if (rest) {
                sections.add(section("show_rest_overlay", cid, t, t + ms, null));
                sections.add(section("show_ffwd", cid, t, t + ms, null));
            } else if (c.has("rep_points")) {
                JsonObject showRep = section("show_rep", cid, t, t + ms, null);
                showRep.addProperty("rep", 0);
                sections.add(showRep);
                int rep = 0;
                for (JsonElement p : c.getAsJsonArray("rep_points")) {
                    long at = t + Math.round(p.getAsDouble() * 1000);
                    JsonObject point = section("rep", cid, at, at, null);
                    point.addProperty("rep", ++rep);
                    sections.add(point);
                }
            } else {
                sections.add(section("flash_go", cid, t, t + Math.min(1000, ms), null));
                sections.add(section("remaining_timer", cid, t, t + ms, null));
            }
            if (!rest) {
                // after the title, one bullet at a time while they fit in the move
                JsonArray bullets = move.getAsJsonArray("bullets");
                for (int b = 0; b < bullets.size() && 3000 + (b + 1) * TIP_MS <= ms; b++) {
                    long at = t + 3000 + b * TIP_MS;
                    sections.add(section("text_tip", cid, at, at + TIP_MS, bullets.get(b).getAsString()));
                }
            }
            if (i + 1 < comps.size() && ms >= 4000) {
                sections.add(section("next_up", cid, t + ms - 3000, t + ms, str(comps.get(i + 1).getAsJsonObject(), "name")));
            }
            if (!rest) {
                sections.add(section(feedbackInSession ? "feedback" : "optional_feedback", cid, t + ms, t + ms, null));
            }
            sections.add(section("complete_component", cid, t + ms, t + ms, null));
            t += ms;
        }
        JsonArray audio = new JsonArray();
        audio.add(obj("key", "coaching", "timings", coaching));
        audio.add(obj("key", "default", "timings", new JsonArray()));
        return obj("session_id", str(session, "id"), "duration", t / 1000.0, "audio_timeline", audio,
                "video_timeline", video, "sections", sections, "media", Store.arr(media.values()));
    }

    private JsonObject media(String key, String idField, JsonObject move, String componentId) {
        boolean isVideo = idField.equals("video_id");
        return obj("id", key, "name", key, idField, key, isVideo ? "video_size" : "audio_format", isVideo ? "480p" : "aac",
                "move_id", str(move, "id"), "component_id", componentId, "url", store.server.assetUrl(key));
    }

    /** A cut of the clip from its start, lengthMs long, placed at insertMs on the timeline. */
    private static JsonObject cut(String mediaId, long lengthMs, long insertMs, boolean duck, String subtitle) {
        return obj("start_time", 0, "end_time", lengthMs / 1000.0, "insert", insertMs / 1000.0, "media_id", mediaId,
                "duck", duck, "subtitles", subtitle == null ? null : obj("en", subtitle));
    }

    /** A section from startMs to endMs; equal times make a point. */
    private static JsonObject section(String type, String componentId, long startMs, long endMs, String text) {
        return obj("type", type, "component_id", componentId, "start_time", startMs / 1000.0, "end_time", endMs / 1000.0,
                "duration", (int) ((endMs - startMs) / 1000), "text", text);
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
