/*
 * Part of the backend stand-in (see BackendServer): the fixtures and the in-memory state (users,
 * codes and tokens, sessions, uploads and what the sinks received).
 */
package com.norlato.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.norlato.api.a.JsonHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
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
        Secret password;
        String fitbitId;
        /** The linked Fitbit account's password; null when not linked. */
        Secret fitbitPassword;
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
        /** Notices the login answers carry until the app reports one dismissed or its link opened. */
        final List<JsonObject> notices = new ArrayList<>();

        User(String id) {
            this.id = id;
            profile.addProperty("id", id);
        }

        public String email() {
            return str(profile, "email");
        }

        boolean hasPass() {
            return passes.stream().anyMatch(p -> p.get("current").getAsBoolean());
        }
    }

    final BackendServer server;
    private final AtomicLong ids = new AtomicLong(100);
    private final SecureRandom random = new SecureRandom();

    final JsonObject config = fixture("config.json").getAsJsonObject();
    final JsonObject components = fixture("components.json").getAsJsonObject();
    final JsonArray programs = array("programs"), rooms = array("rooms"), templates = array("templates"),
            shells = array("shells"), moves = array("moves"), trainers = array("trainers"), badges = array("badges"),
            blog = array("blog"), categories = array("categories"), playlists = array("playlists"),
            items = array("items"), services = array("services"), challenges = array("challenges");
    final Map<String, Long> mediaDurationsMs = new HashMap<>();

    public final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, String> rememberTokens = new HashMap<>();
    final Map<String, String> accessTokens = new HashMap<>();
    final Map<String, String> uploadTokens = new HashMap<>();
    final Set<String> ssoStates = new LinkedHashSet<>();
    /** Sessions by id, in creation order. */
    public final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    final Map<String, Object[]> uploads = new HashMap<>();
    /** Objects that were removed; the asset host answers 410 for them. */
    final Set<String> gone = new LinkedHashSet<>();
    final Map<String, String> shortUrls = new HashMap<>();
    /** Password reset mails: the address, the reset token and which password it resets ("email" or "fitbit"). */
    public final List<String[]> resetMails = new ArrayList<>();
    public final List<JsonElement> logs = new ArrayList<>();
    public final List<JsonObject> stats = new ArrayList<>();
    public final List<JsonObject> feedback = new ArrayList<>();
    /** Push messages by the device token they were sent to, until that device collects them. */
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();

    /** Has the consent status report the category as required of every user who has not agreed to it. */
    public synchronized void requireConsent(String category) {
        config.getAsJsonArray("required_consents").add(category);
    }

    /** Has the consent status of a signed-out caller (sign-up) report the category as required of a new account. */
    public synchronized void requireSignUpConsent(String category) {
        config.getAsJsonArray("signup_consents").add(category);
    }

    /** Sets a flag of the app config the /config call serves (norlato_config). */
    public synchronized void setAppConfig(String name, boolean value) {
        config.getAsJsonObject("app_config").getAsJsonObject("norlato_config").addProperty(name, value);
    }

    /** Links the user to a service's access token (e.g. Facebook), as a sign-in through that service does. */
    public synchronized void linkService(User u, String key, String token) {
        u.services.put(key, token);
    }

    /**
     * Sends a push message to the device the user registered (the device_token the app put on
     * the user), as the server's operators do through the push service; false when the user has
     * registered none.
     */
    public synchronized boolean sendPush(User u, Map<String, String> data) {
        String token = str(u.profile, "device_token");
        if (token == null) {
            return false;
        }
        pushes.computeIfAbsent(token, t -> new ArrayList<>()).add(new LinkedHashMap<>(data));
        return true;
    }

    /** The push messages sent to the device token, handed over once to the device that holds it. */
    public synchronized List<Map<String, String>> collectPushes(String token) {
        List<Map<String, String>> sent = pushes.remove(token);
        return sent == null ? List.of() : sent;
    }

    /** Whether the user has agreed to the consent category. */
    public synchronized boolean hasConsent(User u, String category) {
        return u.consents.contains(category);
    }

    /** The user linked to the Fitbit account, or null. */
    public synchronized User fitbitUser(String fitbitId) {
        return byFitbit(fitbitId);
    }

    /**
     * Makes the timelines of the template's sessions ask for each move's feedback in the session
     * (a feedback section at the move's end) instead of marking it optional.
     */
    public synchronized void setInSessionFeedback(String templateId, boolean value) {
        require(templates, "Template", templateId).addProperty("in_session_feedback", value);
    }

    /** Gives the room a new name, as the catalogue's editors do. */
    public synchronized void renameRoom(String roomId, String name) {
        require(rooms, "Room", roomId).addProperty("name", name);
    }

    /** Takes the template out of the catalogue. */
    public synchronized void removeTemplate(String templateId) {
        templates.remove(require(templates, "Template", templateId));
    }

    Store(BackendServer server) {
        this.server = server;
        for (String key : config.getAsJsonObject("media").keySet()) {
            mediaDurationsMs.put(key, durationMs(resource("media/" + key + ".mp4")));
        }
        for (JsonElement e : array("users")) {
            JsonObject seed = e.getAsJsonObject();
            User u = newUser(str(seed, "email"), str(seed, "name"), str(seed, "password"));
            u.assessment = seed.has("assessed") ? new JsonObject() : null;
            if (seed.has("fitbit_email")) {
                linkFitbit(u, str(seed, "fitbit_email"), str(seed, "fitbit_password"));
            }
            if (seed.has("notices")) {
                seed.getAsJsonArray("notices").forEach(n -> u.notices.add(n.getAsJsonObject()));
            }
        }
    }

    // ------------------------------------------------------------------ fixtures and assets

    /** A fixture from the class path under /backend/, else from stubs/backend/fixtures; null if absent. */
    static byte[] resource(String name) {
        File file = new File("stubs/backend/fixtures/" + name);
        try (InputStream in = Store.class.getResourceAsStream("/backend/" + name)) {
            if (in != null) {
                return in.readAllBytes();
            }
            if (file.isFile()) {
                try (InputStream f = new FileInputStream(file)) {
                    return f.readAllBytes();
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonElement fixture(String name) {
        byte[] bytes = resource(name);
        if (bytes == null) {
            throw new IllegalStateException("Missing backend fixture " + name);
        }
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
    }

    private static JsonArray array(String name) {
        return fixture(name + ".json").getAsJsonArray();
    }

    /** The mvhd duration of an MP4 in milliseconds, so timelines follow the clips. */
    static long durationMs(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        int moov = box(b, 0, bytes.length, "moov");
        int mvhd = moov < 0 ? -1 : box(b, moov + 8, moov + b.getInt(moov), "mvhd");
        if (mvhd < 0) {
            throw new IllegalArgumentException("No moov/mvhd box");
        }
        boolean v1 = b.get(mvhd + 8) == 1;
        long timescale = b.getInt(mvhd + (v1 ? 28 : 20)) & 0xFFFFFFFFL;
        long duration = v1 ? b.getLong(mvhd + 32) : b.getInt(mvhd + 24) & 0xFFFFFFFFL;
        return duration * 1000 / timescale;
    }

    private static int box(ByteBuffer b, int at, int end, String type) {
        for (int size; at + 8 <= end; at += size) {
            size = b.getInt(at);
            byte[] name = new byte[4];
            b.get(at + 4, name);
            if (new String(name, StandardCharsets.ISO_8859_1).equals(type)) {
                return at;
            }
            if (size < 8) {
                break;
            }
        }
        return -1;
    }

    /** The content type and bytes of an object of the asset host, or null. */
    Object[] asset(String objectId) {
        if (uploads.containsKey(objectId)) {
            return uploads.get(objectId);
        }
        JsonElement kind = config.getAsJsonObject("media").get(objectId);
        if (!objectId.matches("[A-Za-z0-9_-]+")) {
            return null;
        } else if (kind != null) {
            return new Object[]{kind.getAsString() + "/mp4", resource("media/" + objectId + ".mp4")};
        }
        byte[] image = resource("images/" + objectId + ".png");
        return image == null ? null : new Object[]{"image/png", image};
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

    // ------------------------------------------------------------------ users and tokens

    String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    User newUser(String email, String name, String password) {
        User u = new User(newId("u"));
        for (Object[] kv : new Object[][]{{"email", email}, {"name", name}, {"distinct_id", newToken()},
                {"unit_system", "metric"}, {"has_default_image_url", true}, {"profile_pic_url", server.assetUrl("avatar")}}) {
            u.profile.add((String) kv[0], json(kv[1]));
        }
        for (String flag : new String[]{"show_completed_sessions", "show_weight", "send_bonus_email", "send_friend_email",
                "send_reminder_email", "send_marketing_email", "send_activity_email", "send_reminder_push", "send_activity_push"}) {
            u.profile.addProperty(flag, true);
        }
        setPassword(u, password);
        users.put(u.id, u);
        return u;
    }

    void setPassword(User u, String password) {
        u.password = new Secret(password, random);
        u.profile.addProperty("has_password", password != null);
    }

    boolean checkPassword(User u, String password) {
        return u.password.matches(password);
    }

    /** Links the user to the Fitbit account and keeps its password (none for null). */
    void linkFitbit(User u, String fitbitId, String password) {
        u.fitbitId = fitbitId;
        u.fitbitPassword = new Secret(password, random);
    }

    boolean checkFitbitPassword(User u, String password) {
        return u.fitbitPassword != null && u.fitbitPassword.matches(password);
    }

    /** A password kept as a hash with a salt of its own; one kept from null matches none. */
    static final class Secret {
        private final byte[] salt = new byte[16];
        private final byte[] hash;

        Secret(String password, SecureRandom random) {
            random.nextBytes(salt);
            hash = password == null ? null : hash(password);
        }

        boolean matches(String password) {
            return hash != null && password != null && MessageDigest.isEqual(hash, hash(password));
        }

        private byte[] hash(String password) {
            try {
                PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    User byEmail(String email) {
        return users.values().stream().filter(u -> email != null && email.equalsIgnoreCase(u.email())).findFirst().orElse(null);
    }

    User byFitbit(String fitbitId) {
        return users.values().stream().filter(u -> fitbitId != null && fitbitId.equals(u.fitbitId)).findFirst().orElse(null);
    }

    /** {code}: a one-time code for the user, to be traded at /oauth/token. */
    JsonObject codeFor(User u) {
        String code = newToken();
        codes.put(code, u.id);
        return obj("code", code);
    }

    /** The user of the request's Bearer access token; 401 without one. */
    User auth(Call call) {
        User u = optionalAuth(call);
        if (u == null) {
            throw new BackendServer.Fail(401, "Invalid or missing access token");
        }
        return u;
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
        u.updates.add(obj("object_type", type, "title", title, "published", date(new Date()), "object", object));
    }

    // ------------------------------------------------------------------ helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A JSON object from key, value pairs; values are JSON elements, strings, numbers, booleans or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], json(kv[i + 1]));
        }
        return o;
    }

    /** Adds the members of from to into. */
    static JsonObject merge(JsonObject into, JsonObject from) {
        from.entrySet().forEach(e -> into.add(e.getKey(), e.getValue()));
        return into;
    }

    static JsonElement json(Object v) {
        if (v == null || v instanceof JsonElement) {
            return v == null ? JsonNull.INSTANCE : (JsonElement) v;
        }
        return v instanceof Number ? new JsonPrimitive((Number) v)
                : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString());
    }

    static JsonArray arr(Iterable<?> values) {
        JsonArray a = new JsonArray();
        values.forEach(v -> a.add(json(v)));
        return a;
    }

    static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** Parses a date the app sent, with the app's own date formats. */
    static Date parseDate(JsonElement e) {
        try {
            return e == null || e.isJsonNull() ? null : JsonHelper.createGson().fromJson(e, Date.class);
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
}
