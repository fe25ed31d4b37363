/*
 * Part of the backend stand-in (see BackendServer): the fixtures and the in-memory state (users,
 * codes and tokens, sessions, uploads and what the sinks received).
 */
package com.norlato.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlato.api.a.JsonHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class Store {

    /** A user account. profile holds the fields of the app's User as they go on the wire. */
    public static final class User {
        public final String id;
        public final JsonObject profile = new JsonObject();
        byte[] salt;
        byte[] passwordHash;
        String fitbitId;
        JsonObject assessment;
        String trainerId;
        final Set<String> consents = new LinkedHashSet<>();
        final Map<String, String> services = new HashMap<>();
        final List<JsonObject> programs = new ArrayList<>();
        final List<JsonObject> passes = new ArrayList<>();
        final Set<String> transactions = new LinkedHashSet<>();
        final Set<String> favorites = new LinkedHashSet<>();
        final List<JsonObject> achievements = new ArrayList<>();
        final List<JsonObject> updates = new ArrayList<>();

        User(String id) {
            this.id = id;
            profile.addProperty("id", id);
        }

        public String email() {
            return str(profile, "email");
        }

        boolean hasPass() {
            for (JsonObject p : passes) {
                if (p.get("current").getAsBoolean()) {
                    return true;
                }
            }
            return false;
        }
    }

    final BackendServer server;
    private final AtomicLong ids = new AtomicLong(100);
    private final SecureRandom random = new SecureRandom();

    final JsonObject config;
    final JsonArray programs, rooms, templates, shells, moves, trainers, badges, blog, categories,
            playlists, items, services, challenges;
    final JsonObject components;
    final Map<String, Long> mediaDurationsMs = new HashMap<>();

    public final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, String> rememberTokens = new HashMap<>();
    final Map<String, String> accessTokens = new HashMap<>();
    final Map<String, String> uploadTokens = new HashMap<>();
    final Set<String> ssoStates = new LinkedHashSet<>();
    /** Sessions by id, in creation order. */
    public final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, String> uploadTypes = new HashMap<>();
    /** Objects that were removed; the asset host answers 410 for them. */
    final Set<String> gone = new LinkedHashSet<>();
    final Map<String, String> shortUrls = new HashMap<>();
    /** Password reset mails: the email address and the reset token. */
    public final List<String[]> resetMails = new ArrayList<>();
    public final List<JsonElement> logs = new ArrayList<>();
    public final List<JsonObject> stats = new ArrayList<>();
    public final List<JsonObject> feedback = new ArrayList<>();

    Store(BackendServer server) {
        this.server = server;
        config = fixture("config.json").getAsJsonObject();
        programs = array("programs.json");
        rooms = array("rooms.json");
        templates = array("templates.json");
        components = fixture("components.json").getAsJsonObject();
        shells = array("shells.json");
        moves = array("moves.json");
        trainers = array("trainers.json");
        badges = array("badges.json");
        blog = array("blog.json");
        categories = array("categories.json");
        playlists = array("playlists.json");
        items = array("items.json");
        services = array("services.json");
        challenges = array("challenges.json");
        for (String key : config.getAsJsonObject("media").keySet()) {
            mediaDurationsMs.put(key, Mp4.durationMs(media(key)));
        }
        for (JsonElement e : array("users.json")) {
            JsonObject seed = e.getAsJsonObject();
            User u = newUser(str(seed, "email"), str(seed, "name"), str(seed, "password"));
            if (seed.has("assessed")) {
                u.assessment = new JsonObject();
            }
        }
    }

    // ------------------------------------------------------------------ fixtures

    static byte[] resource(String name) {
        try (InputStream in = open(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the class path under /backend/, else from stubs/backend/fixtures in the working directory. */
    private static InputStream open(String name) throws IOException {
        InputStream in = Store.class.getResourceAsStream("/backend/" + name);
        File file = new File("stubs/backend/fixtures/" + name);
        return in != null ? in : file.isFile() ? new FileInputStream(file) : null;
    }

    static JsonElement fixture(String name) {
        byte[] bytes = resource(name);
        if (bytes == null) {
            throw new IllegalStateException("Missing backend fixture " + name);
        }
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
    }

    private static JsonArray array(String name) {
        return fixture(name).getAsJsonArray();
    }

    /** The bytes of a media fixture: media/{key}.mp4. */
    static byte[] media(String key) {
        return resource("media/" + key + ".mp4");
    }

    /** The content type and bytes of an object of the asset host, or null. */
    Object[] asset(String objectId) {
        if (uploads.containsKey(objectId)) {
            return new Object[]{uploadTypes.get(objectId), uploads.get(objectId)};
        }
        if (!objectId.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        JsonElement kind = config.getAsJsonObject("media").get(objectId);
        if (kind != null) {
            return new Object[]{kind.getAsString() + "/mp4", media(objectId)};
        }
        byte[] image = resource("images/" + objectId + ".png");
        return image == null ? null : new Object[]{"image/png", image};
    }

    boolean isGone(String objectId) {
        return gone.contains(objectId);
    }

    static JsonObject byId(JsonArray array, String id) {
        for (JsonElement e : array) {
            if (id != null && id.equals(str(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject require(JsonArray array, String resource, String id) {
        JsonObject o = byId(array, id);
        if (o == null) {
            throw BackendServer.Fail.notFound(resource, id);
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ------------------------------------------------------------------ users and tokens

    String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    User newUser(String email, String name, String password) {
        User u = new User(newId("u"));
        u.profile.addProperty("email", email);
        u.profile.addProperty("name", name);
        u.profile.addProperty("distinct_id", newToken());
        u.profile.addProperty("unit_system", "metric");
        u.profile.addProperty("has_default_image_url", true);
        u.profile.addProperty("profile_pic_url", server.assetUrl("avatar"));
        for (String flag : new String[]{"show_completed_sessions", "show_weight", "send_bonus_email", "send_friend_email",
                "send_reminder_email", "send_marketing_email", "send_activity_email", "send_reminder_push", "send_activity_push"}) {
            u.profile.addProperty(flag, true);
        }
        setPassword(u, password);
        users.put(u.id, u);
        return u;
    }

    void setPassword(User u, String password) {
        u.salt = new byte[16];
        random.nextBytes(u.salt);
        u.passwordHash = password == null ? null : hash(password, u.salt);
        u.profile.addProperty("has_password", password != null);
    }

    boolean checkPassword(User u, String password) {
        return u.passwordHash != null && password != null && MessageDigest.isEqual(u.passwordHash, hash(password, u.salt));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    User byEmail(String email) {
        for (User u : users.values()) {
            if (email != null && email.equalsIgnoreCase(u.email())) {
                return u;
            }
        }
        return null;
    }

    User byFitbit(String fitbitId) {
        for (User u : users.values()) {
            if (fitbitId != null && fitbitId.equals(u.fitbitId)) {
                return u;
            }
        }
        return null;
    }

    /** A one-time code for the user, to be traded at /oauth/token. */
    String codeFor(User u) {
        String code = newToken();
        codes.put(code, u.id);
        return code;
    }

    /** The user of the request's Bearer access token; 401 without one. */
    User auth(Call call) {
        String userId = accessTokens.get(call.bearer());
        if (userId == null) {
            throw new BackendServer.Fail(401, "Invalid or missing access token");
        }
        return users.get(userId);
    }

    /** auth, and the path's user id must be the token's user or "-". */
    User self(Call call, String pathUserId) {
        User u = auth(call);
        if (!pathUserId.equals("-") && !pathUserId.equals(u.id)) {
            throw new BackendServer.Fail(403, "Not allowed for another user");
        }
        return u;
    }

    /** The token's user, or null when the request carries no valid token. */
    User optionalAuth(Call call) {
        String userId = accessTokens.get(call.bearer());
        return userId == null ? null : users.get(userId);
    }

    /** Queues an update for the user's next poll of /updates. */
    void queueUpdate(User u, String type, String title, JsonElement object) {
        JsonObject update = new JsonObject();
        update.addProperty("object_type", type);
        update.addProperty("title", title);
        update.addProperty("published", date(new Date()));
        update.add("object", object);
        u.updates.add(update);
    }

    // ------------------------------------------------------------------ helpers

    static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** Parses a date the app sent, with the app's own date formats. */
    static Date parseDate(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        try {
            return JsonHelper.createGson().fromJson(e, Date.class);
        } catch (RuntimeException ex) {
            throw BackendServer.Fail.field("date", "is not a date: " + e);
        }
    }

    /** Content-MD5 of the bytes: the Base64 of the raw MD5 digest, as the app's ChecksumUtils writes it. */
    static String md5(byte[] bytes) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        Arrays.stream(values).forEach(a::add);
        return a;
    }
}
