/*
 * Part of the backend stand-in (see BackendServer): sign-in, tokens, registration, users and
 * their properties, passwords, consents, uploads, connected services and trainers.
 */
package com.norlato.backend;

import static com.norlato.backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norlato.backend.BackendServer.Fail;
import com.norlato.backend.Store.User;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class AccountRoutes {
    private static final List<String> BOOLEAN_KEYS = Arrays.asList("show_completed_sessions", "show_weight",
            "send_bonus_email", "send_friend_email", "send_reminder_email", "send_marketing_email",
            "send_activity_email", "send_reminder_push", "send_activity_push");
    private static final List<String> TEXT_KEYS = Arrays.asList("name", "email", "birth_date", "gender",
            "profile_pic_url", "unit_system", "device_token");

    private final Store store;

    AccountRoutes(Store store) {
        this.store = store;
    }

    void register(BackendServer s) {
        s.root("POST", "/oauth/token", this::token);
        s.api("POST", "/users/sign_in", c -> {
            JsonObject body = c.json();
            User u = store.byEmail(str(body, "email"));
            if (u == null || !store.checkPassword(u, str(body, "password"))) {
                throw new Fail(401, "Invalid email or password");
            }
            return code(u);
        });
        s.api("POST", "/users/sign_in/fitbit", c -> {
            JsonObject body = c.json();
            User u = store.byFitbit(str(body, "email"));
            if (u == null || isEmpty(str(body, "password"))) {
                throw new Fail(401, "No account is linked to this Fitbit account");
            }
            return code(u);
        });
        s.api("POST", "/users/fitbit", this::registerFitbit);
        s.api("POST", "/users/fitbit/validate", c -> {
            JsonObject body = c.json();
            JsonArray errors = new JsonArray();
            if (isEmpty(str(body, "email")) || isEmpty(str(body, "password"))) {
                errors.add("Fitbit account and token are required");
            } else if (store.byFitbit(str(body, "email")) != null) {
                errors.add("This Fitbit account is already registered");
            }
            JsonObject result = new JsonObject();
            result.add("errors", errors);
            return result;
        });
        s.api("GET", "/users/fitbit/age_restriction", c -> {
            JsonObject o = new JsonObject();
            o.add("ageLimit", store.config.get("age_limit"));
            return o;
        });
        s.api("POST", "/users/*/register_link_fitbit", c -> {
            User u = store.self(c, c.arg(0));
            JsonObject body = c.json();
            link(u, str(body, "fitbit_email"), str(body, "fitbit_password"));
            applyRegistration(u, body.getAsJsonObject("registration_params"));
            return null;
        });
        s.api("POST", "/users/*/link_fitbit", c -> {
            JsonObject body = c.json();
            link(store.self(c, c.arg(0)), str(body, "fitbit_email"), str(body, "fitbit_password"));
            return null;
        });
        s.root("GET", "/oauth/sso/fitbit", c -> {
            JsonObject o = new JsonObject();
            String state = store.newToken();
            store.ssoStates.add(state);
            o.addProperty("sso_token", store.newToken());
            o.addProperty("fitbit_client_id", str(store.config, "fitbit_client_id"));
            o.addProperty("state", state);
            o.addProperty("token_type", "bearer");
            o.addProperty("iat", System.currentTimeMillis() / 1000);
            return o;
        });
        s.root("POST", "/users/auth/*/callback", this::serviceCallback);
        s.api("POST", "/users/password", c -> resetMail(store.byEmail(str(c.json(), "email"))));
        s.api("POST", "/users/password/reset_fitbit", c -> resetMail(store.byFitbit(str(c.json(), "email"))));
        s.root("POST", "/password_resets/*", c -> {
            User u = null;
            for (String[] mail : store.resetMails) {
                if (mail[1].equals(c.arg(0))) {
                    u = store.byEmail(mail[0]);
                }
            }
            String password = c.form().get("password");
            if (u == null) {
                throw Fail.notFound("PasswordReset", c.arg(0));
            }
            checkPassword(password, password);
            store.setPassword(u, password);
            store.resetMails.removeIf(m -> m[1].equals(c.arg(0)));
            return null;
        });
        s.api("GET", "/users/*", c -> {
            store.auth(c);
            User u = store.users.get(c.arg(0));
            if (u == null) {
                throw Fail.notFound("User", c.arg(0));
            }
            return userJson(u);
        });
        s.api("PUT", "/users/*", c -> {
            update(store.self(c, c.arg(0)), c.json());
            return null;
        });
        s.api("POST", "/users/*/assessments", c -> {
            User u = store.self(c, c.arg(0));
            JsonObject body = c.json();
            if (!body.has("fitness_level") || body.get("fitness_level").isJsonNull()) {
                throw Fail.field("fitness_level", "can't be blank");
            }
            u.assessment = body;
            return null;
        });
        s.api("POST", "/users/*/upload_token", c -> {
            User u = store.self(c, c.arg(0));
            String token = store.newToken();
            store.uploadTokens.put(token, u.id);
            JsonObject o = new JsonObject();
            o.addProperty("access_token", token);
            // The token is also part of the URL, since the app's transport sends no headers to it.
            o.addProperty("upload_url", store.server.getBaseUrl() + "/uploads/" + token);
            return o;
        });
        s.root("POST", "/uploads/*", this::upload);
        s.api("GET", "/users/-/consent/status", c -> {
            User u = store.auth(c);
            JsonArray required = new JsonArray();
            for (JsonElement e : store.config.getAsJsonArray("required_consents")) {
                if (!u.consents.contains(e.getAsString())) {
                    required.add(e);
                }
            }
            JsonObject attributes = new JsonObject();
            attributes.add("required-consents", required);
            attributes.addProperty("content-base-url", store.server.getBaseUrl() + "/content/");
            JsonObject data = new JsonObject();
            data.addProperty("id", u.id);
            data.addProperty("type", "consent-status");
            data.add("attributes", attributes);
            JsonObject o = new JsonObject();
            o.add("data", data);
            return o;
        });
        s.api("POST", "/users/-/consent", c -> {
            User u = store.auth(c);
            JsonArray data = c.json().getAsJsonArray("data");
            if (data == null) {
                throw Fail.field("data", "can't be blank");
            }
            for (JsonElement e : data) {
                JsonObject consent = e.getAsJsonObject();
                String category = str(consent, "id");
                JsonObject attributes = consent.getAsJsonObject("attributes");
                if (category == null || !Store.contains(store.config.getAsJsonArray("consent_categories"), category)) {
                    throw Fail.field("id", "is not a consent category");
                }
                if (attributes != null && attributes.has("agree") && attributes.get("agree").getAsBoolean()) {
                    u.consents.add(category);
                } else {
                    u.consents.remove(category);
                }
            }
            return null;
        });
        s.root("GET", "/content/*", c -> {
            // consents_{lang}.json falls back to English for languages without a text.
            String name = c.arg(0);
            if (Store.resource("content/" + name) == null && name.matches("consents_\\w+\\.json")) {
                name = "consents_en.json";
            }
            if (Store.resource("content/" + name) == null) {
                throw Fail.notFound("Content", c.arg(0));
            }
            return Store.fixture("content/" + name);
        });
        s.api("GET", "/users/*/services", c -> {
            User u = store.self(c, c.arg(0));
            JsonArray list = new JsonArray();
            for (JsonElement e : store.services) {
                JsonObject service = e.getAsJsonObject().deepCopy();
                service.addProperty("connected", u.services.containsKey(str(service, "key")));
                list.add(service);
            }
            return list;
        });
        s.api("DELETE", "/users/*/services/*", c -> {
            User u = store.self(c, c.arg(0));
            if (u.services.remove(c.arg(1)) == null) {
                throw Fail.notFound("Service", c.arg(1));
            }
            return null;
        });
        s.api("GET", "/trainers", c -> store.trainers);
        s.api("GET", "/users/*/trainers", c -> {
            User u = store.self(c, c.arg(0));
            JsonArray list = new JsonArray();
            if (u.trainerId != null) {
                JsonObject holder = new JsonObject();
                holder.add("trainer", Store.byId(store.trainers, u.trainerId));
                list.add(holder);
            }
            return list;
        });
        s.api("POST", "/users/*/trainers", c -> {
            User u = store.self(c, c.arg(0));
            u.trainerId = str(Store.require(store.trainers, "Trainer", str(c.json(), "trainer_id")), "id");
            return null;
        });
    }

    // ------------------------------------------------------------------ sign-in

    private JsonObject code(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("code", store.codeFor(u));
        return o;
    }

    /** Trades a one-time code or a remember token for an access token; 403 for any other code. */
    private Object token(Call c) {
        String code = c.form().get("code");
        String userId = store.codes.remove(code);
        String remember = null;
        if (userId == null) {
            userId = store.rememberTokens.get(code);
            remember = userId == null ? null : code;
        }
        if (userId == null) {
            throw new Fail(403, "Invalid or expired code");
        }
        if (remember == null) {
            remember = store.newToken();
            store.rememberTokens.put(remember, userId);
        }
        String access = store.newToken();
        store.accessTokens.put(access, userId);
        JsonObject o = new JsonObject();
        o.addProperty("user_id", userId);
        o.addProperty("access_token", access);
        o.addProperty("remember_token", remember);
        o.add("notices", new JsonArray());
        return o;
    }

    private Object registerFitbit(Call c) {
        JsonObject body = c.json();
        String fitbitId = str(body, "email");
        String token = str(body, "password");
        JsonObject params = body.getAsJsonObject("registration_params");
        if (isEmpty(fitbitId) || isEmpty(token)) {
            throw Fail.field("email", "can't be blank");
        }
        if (store.byFitbit(fitbitId) != null) {
            throw Fail.field("email", "is already registered");
        }
        if (params == null || !params.has("legalTermsAccepted") || !params.get("legalTermsAccepted").getAsBoolean()) {
            throw Fail.field("legal_terms", "must be accepted");
        }
        User u = store.newUser(null, null, null);
        u.fitbitId = fitbitId;
        applyRegistration(u, params);
        return code(u);
    }

    private void applyRegistration(User u, JsonObject params) {
        if (params == null) {
            return;
        }
        String name = (nonNull(str(params, "firstName")) + " " + nonNull(str(params, "lastName"))).trim();
        if (!name.isEmpty()) {
            u.profile.addProperty("name", name);
        }
        if (str(params, "birthday") != null) {
            u.profile.addProperty("birth_date", str(params, "birthday"));
        }
        if (str(params, "gender") != null) {
            u.profile.addProperty("gender", str(params, "gender"));
        }
        u.profile.addProperty("send_marketing_email", params.has("emailSubscribe") && params.get("emailSubscribe").getAsBoolean());
    }

    private void link(User u, String fitbitId, String token) {
        if (isEmpty(fitbitId) || isEmpty(token)) {
            throw Fail.field("fitbit_email", "can't be blank");
        }
        User other = store.byFitbit(fitbitId);
        if (other != null && other != u) {
            throw Fail.field("fitbit_email", "is linked to another account");
        }
        u.fitbitId = fitbitId;
    }

    /**
     * Fitbit (after /oauth/sso/fitbit) and the other services call back here. Fitbit checks the
     * state and takes the code as the Fitbit account; other services link their access token to
     * the signed-in user, or sign in the user it is linked to, or register a new one.
     */
    private Object serviceCallback(Call c) {
        Map<String, String> form = c.form();
        String key = c.arg(0);
        User u;
        if (key.equals("fitbit")) {
            if (!store.ssoStates.remove(nonNull(form.get("state")))) {
                throw new Fail(403, "Unknown state");
            }
            String account = form.get("code");
            if (isEmpty(account)) {
                throw Fail.field("code", "can't be blank");
            }
            u = store.byFitbit(account);
            if (u == null) {
                u = store.newUser(null, null, null);
                u.fitbitId = account;
            }
            return code(u);
        }
        Store.require(keyed(store.services), "Service", key);
        String token = form.get("access_token");
        if (isEmpty(token)) {
            throw Fail.field("access_token", "can't be blank");
        }
        u = store.optionalAuth(c);
        if (u == null) {
            for (User other : store.users.values()) {
                if (token.equals(other.services.get(key))) {
                    u = other;
                }
            }
        }
        if (u == null) {
            u = store.newUser(null, null, null);
        }
        u.services.put(key, token);
        return code(u);
    }

    /** The services with their key as id, for Store.require. */
    private static JsonArray keyed(JsonArray services) {
        JsonArray a = new JsonArray();
        for (JsonElement e : services) {
            JsonObject o = new JsonObject();
            o.addProperty("id", str(e.getAsJsonObject(), "key"));
            a.add(o);
        }
        return a;
    }

    private Object resetMail(User u) {
        if (u == null) {
            throw Fail.notFound("User", "email");
        }
        store.resetMails.add(new String[]{u.email(), store.newToken()});
        return null;
    }

    // ------------------------------------------------------------------ users

    /** The user as the app's User reads it, with the totals of the completed sessions. */
    JsonObject userJson(User u) {
        JsonObject o = u.profile.deepCopy();
        int count = 0;
        int calories = 0;
        double duration = 0;
        int recentCount = 0;
        double recentDuration = 0;
        int recentCalories = 0;
        long weekAgo = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
        for (JsonObject session : store.sessions.values()) {
            if (u.id.equals(str(session, "user_id")) && str(session, "completed_at") != null) {
                count++;
                calories += session.get("calories_burned").getAsInt();
                duration += session.get("duration").getAsDouble();
                if (Store.parseDate(session.get("completed_at")).getTime() > weekAgo) {
                    recentCount++;
                    recentDuration += session.get("duration").getAsDouble();
                    recentCalories += session.get("calories_burned").getAsInt();
                }
            }
        }
        o.addProperty("completed_sessions_count", count);
        o.addProperty("completed_sessions_duration", duration);
        o.addProperty("completed_sessions_calories_burned", calories);
        o.addProperty("recent_sessions_count", recentCount);
        o.addProperty("recent_sessions_duration", recentDuration);
        o.addProperty("recent_sessions_calories_burned", recentCalories);
        return o;
    }

    /** PUT /users/{id}: a password change ({password, password_confirmation}) or profile properties. */
    private void update(User u, JsonObject body) {
        if (body.has("password")) {
            String password = str(body, "password");
            checkPassword(password, str(body, "password_confirmation"));
            store.setPassword(u, password);
            return;
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            String key = e.getKey();
            String value = e.getValue().isJsonNull() ? null : e.getValue().getAsString();
            if (BOOLEAN_KEYS.contains(key)) {
                u.profile.addProperty(key, Boolean.parseBoolean(value));
            } else if (key.equals("height") || key.equals("weight")) {
                try {
                    u.profile.addProperty(key, Float.parseFloat(value));
                } catch (RuntimeException ex) {
                    throw Fail.field(key, "is not a number");
                }
            } else if (TEXT_KEYS.contains(key)) {
                setText(u, key, value);
            } else {
                throw Fail.field(key, "is not a user property");
            }
        }
    }

    private void setText(User u, String key, String value) {
        if (key.equals("email")) {
            if (value == null || !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw Fail.field("email", "is invalid");
            }
            User other = store.byEmail(value);
            if (other != null && other != u) {
                throw Fail.field("email", "has already been taken");
            }
        } else if (key.equals("name") && isEmpty(value)) {
            throw Fail.field("name", "can't be blank");
        } else if (key.equals("birth_date") && value != null) {
            value = value.substring(0, Math.min(10, value.length()));
        } else if (key.equals("gender") && "decline_to_state".equals(value)) {
            value = "NA";
        } else if (key.equals("profile_pic_url")) {
            String old = str(u.profile, "profile_pic_url");
            String prefix = store.server.assetUrl("");
            if (value == null || !value.startsWith(prefix) || store.asset(value.substring(prefix.length())) == null) {
                throw Fail.field("profile_pic_url", "is not an uploaded image");
            }
            if (old != null && old.startsWith(prefix) && store.uploads.remove(old.substring(prefix.length())) != null) {
                store.gone.add(old.substring(prefix.length()));
            }
            u.profile.addProperty("has_default_image_url", false);
        }
        u.profile.addProperty(key, value);
    }

    private static void checkPassword(String password, String confirmation) {
        if (password == null || password.length() < 6) {
            throw Fail.field("password", "is too short (minimum is 6 characters)");
        }
        if (!password.equals(confirmation)) {
            throw Fail.field("password_confirmation", "doesn't match Password");
        }
    }

    /**
     * The upload URL /uploads/{upload token}. A Content-MD5 header, when sent, must match the
     * body; so must a Bearer token, when sent.
     */
    private Object upload(Call c) {
        String token = c.arg(0);
        String userId = store.uploadTokens.remove(token);
        if (userId == null || (c.bearer() != null && !c.bearer().equals(token))) {
            throw new Fail(401, "Invalid upload token");
        }
        String md5 = c.header("Content-MD5");
        if (c.body.length == 0 || (md5 != null && !Store.md5(c.body).equals(md5))) {
            throw Fail.field("Content-MD5", "doesn't match the uploaded bytes");
        }
        String id = store.newId("up");
        store.uploads.put(id, c.body);
        store.uploadTypes.put(id, c.header("Content-Type") == null ? "application/octet-stream" : c.header("Content-Type"));
        JsonObject asset = new JsonObject();
        asset.addProperty("id", id);
        asset.addProperty("url", store.server.assetUrl(id));
        JsonArray objects = new JsonArray();
        objects.add(asset);
        JsonObject o = new JsonObject();
        o.add("asset", asset);
        o.add("objects", objects);
        return o;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
