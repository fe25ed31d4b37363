/*
 * Part of the backend stand-in (see BackendServer): sign-in, tokens, registration, users and
 * their properties, passwords, consents, uploads, connected services and trainers.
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
            User u = store.byEmail(str(c.json(), "email"));
            if (u == null || !store.checkPassword(u, str(c.json(), "password"))) {
                throw new Fail(401, "Invalid email or password");
            }
            return store.codeFor(u);
        });
        s.api("POST", "/users/sign_in/fitbit", c -> {
            User u = store.byFitbit(str(c.json(), "email"));
            if (u == null) {
                throw new Fail(401, "No account is linked to this Fitbit account");
            } else if (!store.checkFitbitPassword(u, str(c.json(), "password"))) {
                throw new Fail(401, "Invalid Fitbit email or password");
            }
            return store.codeFor(u);
        });
        s.api("POST", "/users/fitbit", this::registerFitbit);
        s.api("POST", "/users/fitbit/validate", c -> {
            checkNewFitbit(str(c.json(), "email"), str(c.json(), "password"));
            return obj("errors", new JsonArray());
        });
        s.api("GET", "/users/fitbit/age_restriction", c -> obj("ageLimit", store.config.get("age_limit")));
        s.api("POST", "/users/*/register_link_fitbit", c -> {
            User u = store.self(c, c.arg(0));
            link(u, str(c.json(), "fitbit_email"), str(c.json(), "fitbit_password"));
            applyRegistration(u, c.json().getAsJsonObject("registration_params"));
            return null;
        });
        s.api("POST", "/users/*/link_fitbit", c -> {
            link(store.self(c, c.arg(0)), str(c.json(), "fitbit_email"), str(c.json(), "fitbit_password"));
            return null;
        });
        s.root("GET", "/oauth/sso/fitbit", c -> {
            String state = store.newToken();
            store.ssoStates.add(state);
            return obj("sso_token", store.newToken(), "fitbit_client_id", str(store.config, "fitbit_client_id"),
                    "state", state, "token_type", "bearer", "iat", System.currentTimeMillis() / 1000);
        });
        s.root("POST", "/users/auth/*/callback", this::serviceCallback);
        s.root("GET", "/users/auth/*", this::connectPage);
        s.api("POST", "/users/password", c -> {
            String email = str(c.json(), "email");
            return resetMail(store.byEmail(email), email, "email");
        });
        s.api("POST", "/users/password/reset_fitbit", c -> {
            // The mail goes to the Fitbit address the app names, and resets the Fitbit password kept here.
            String fitbitId = str(c.json(), "email");
            return resetMail(store.byFitbit(fitbitId), fitbitId, "fitbit");
        });
        s.root("POST", "/password_resets/*", c -> {
            String[] mail = store.resetMails.stream().filter(m -> m[1].equals(c.arg(0))).findFirst()
                    .orElseThrow(() -> Fail.notFound("PasswordReset", c.arg(0)));
            String password = c.form().get("password");
            checkPassword(password, password);
            if (mail[2].equals("fitbit")) {
                User u = store.byFitbit(mail[0]);
                store.linkFitbit(u, u.fitbitId, password);
            } else {
                store.setPassword(store.byEmail(mail[0]), password);
            }
            store.resetMails.remove(mail);
            return null;
        });
        s.api("GET", "/users/*", c -> {
            store.auth(c);
            User u = store.users.get(c.arg(0));
            if (u == null) {
                throw Fail.notFound("User", c.arg(0));
            }
            return userJson(store, u);
        });
        s.api("PUT", "/users/*", c -> {
            update(store.self(c, c.arg(0)), c.json());
            return null;
        });
        s.api("POST", "/users/*/assessments", c -> {
            User u = store.self(c, c.arg(0));
            if (str(c.json(), "fitness_level") == null) {
                throw Fail.field("fitness_level", "can't be blank");
            }
            u.assessment = c.json();
            return null;
        });
        s.api("POST", "/users/*/upload_token", c -> {
            String token = store.newToken();
            store.uploadTokens.put(token, store.self(c, c.arg(0)).id);
            // The token is also part of the URL, since the app's transport sends no headers to it.
            return obj("access_token", token, "upload_url", store.server.getBaseUrl() + "/uploads/" + token);
        });
        s.root("POST", "/uploads/*", this::upload);
        s.api("GET", "/users/-/consent/status", c -> {
            // A caller without a session (sign-up, through the client id) is told the consents a
            // new account must give; a signed-in one those of its account it has not given.
            User u = c.bearer() == null ? null : store.auth(c);
            JsonArray required = new JsonArray();
            for (JsonElement e : store.config.getAsJsonArray(u == null ? "signup_consents" : "required_consents")) {
                if (u == null || !u.consents.contains(e.getAsString())) {
                    required.add(e);
                }
            }
            JsonObject attributes = obj("required-consents", required, "content-base-url", store.server.getBaseUrl() + "/content/");
            return obj("data", obj("id", u == null ? "-" : u.id, "type", "consent-status", "attributes", attributes));
        });
        s.api("POST", "/users/-/consent", c -> {
            User u = store.auth(c);
            JsonArray data = c.json().getAsJsonArray("data");
            for (JsonElement e : data == null ? new JsonArray() : data) {
                String category = str(e.getAsJsonObject(), "id");
                JsonObject attributes = e.getAsJsonObject().getAsJsonObject("attributes");
                if (category == null || !store.config.getAsJsonArray("consent_categories").contains(Store.json(category))) {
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
                service.addProperty("connected", u.services.containsKey(str(service, "key"))
                        || "fitbit".equals(str(service, "key")) && u.fitbitId != null);
                // A service without its own connect page is connected through this host's page.
                if (str(service, "connect_url") == null) {
                    service.addProperty("connect_url", store.server.getBaseUrl() + "/users/auth/" + str(service, "key"));
                }
                list.add(service);
            }
            return list;
        });
        s.api("DELETE", "/users/*/services/*", c -> {
            if (store.self(c, c.arg(0)).services.remove(c.arg(1)) == null) {
                throw Fail.notFound("Service", c.arg(1));
            }
            return null;
        });
        s.api("GET", "/trainers", c -> store.trainers);
        s.api("GET", "/users/*/trainers", c -> {
            User u = store.self(c, c.arg(0));
            JsonArray list = new JsonArray();
            if (u.trainerId != null) {
                list.add(obj("trainer", Store.byId(store.trainers, u.trainerId)));
            }
            return list;
        });
        s.api("POST", "/users/*/trainers", c -> {
            User u = store.self(c, c.arg(0));
            u.trainerId = str(Store.require(store.trainers, "Trainer", str(c.json(), "trainer_id")), "id");
            return null;
        });
    }

    /** Trades a one-time code or a remember token for an access token; 403 for any other code. */
    private Object token(Call c) {
        String code = c.form().get("code");
        String userId = store.codes.remove(code);
        String remember = userId == null && store.rememberTokens.containsKey(code) ? code : null;
        userId = remember != null ? store.rememberTokens.get(code) : userId;
        if (userId == null) {
            throw new Fail(403, "Invalid or expired code");
        }
        if (remember == null) {
            remember = store.newToken();
            store.rememberTokens.put(remember, userId);
        }
        String access = store.newToken();
        store.accessTokens.put(access, userId);
        return obj("user_id", userId, "access_token", access, "remember_token", remember,
                "notices", Store.arr(store.users.get(userId).notices));
    }

    /** Registration with a Fitbit account: the request carries its email and password, which are kept. */
    private Object registerFitbit(Call c) {
        String fitbitId = str(c.json(), "email");
        JsonObject params = c.json().getAsJsonObject("registration_params");
        checkNewFitbit(fitbitId, str(c.json(), "password"));
        if (params == null || !params.has("legalTermsAccepted") || !params.get("legalTermsAccepted").getAsBoolean()) {
            throw Fail.field("legal_terms", "must be accepted");
        }
        User u = store.newUser(null, null, null);
        store.linkFitbit(u, fitbitId, str(c.json(), "password"));
        applyRegistration(u, params);
        return store.codeFor(u);
    }

    /** A Fitbit account to register: its email and password are given and no account is linked to it yet. */
    private void checkNewFitbit(String fitbitId, String password) {
        if (isEmpty(fitbitId) || isEmpty(password)) {
            throw Fail.field("email", "can't be blank", "Enter your Fitbit email and password");
        } else if (store.byFitbit(fitbitId) != null) {
            throw Fail.field("email", "is already registered", "This Fitbit account is already registered");
        }
    }

    private void applyRegistration(User u, JsonObject params) {
        if (params == null) {
            return;
        }
        String name = (nonNull(str(params, "firstName")) + " " + nonNull(str(params, "lastName"))).trim();
        u.profile.addProperty("name", name.isEmpty() ? str(u.profile, "name") : name);
        u.profile.addProperty("birth_date", str(params, "birthday"));
        u.profile.addProperty("gender", str(params, "gender"));
        u.profile.addProperty("send_marketing_email", params.has("emailSubscribe") && params.get("emailSubscribe").getAsBoolean());
    }

    private void link(User u, String fitbitId, String password) {
        if (isEmpty(fitbitId) || isEmpty(password)) {
            throw Fail.field("fitbit_email", "can't be blank");
        }
        User other = store.byFitbit(fitbitId);
        if (other != null && other != u) {
            throw Fail.field("fitbit_email", "is linked to another account");
        }
        store.linkFitbit(u, fitbitId, password);
    }

    /**
     * Fitbit (after /oauth/sso/fitbit) and the other services call back here. Fitbit checks the
     * state and takes the code as the Fitbit account; other services link their access token to
     * the signed-in user, or sign in the user it is linked to, or register a new one.
     */
    private Object serviceCallback(Call c) {
        Map<String, String> form = c.form();
        String key = c.arg(0);
        if (key.equals("fitbit")) {
            if (!store.ssoStates.remove(nonNull(form.get("state")))) {
                throw new Fail(403, "Unknown state");
            }
            String account = form.get("code");
            if (isEmpty(account)) {
                throw Fail.field("code", "can't be blank");
            }
            User u = store.byFitbit(account);
            if (u == null) {
                u = store.newUser(null, null, null);
                u.fitbitId = account;
            }
            return store.codeFor(u);
        }
        boolean known = false;
        for (JsonElement e : store.services) {
            known |= key.equals(str(e.getAsJsonObject(), "key"));
        }
        String token = form.get("access_token");
        if (!known) {
            throw Fail.notFound("Service", key);
        } else if (isEmpty(token)) {
            throw Fail.field("access_token", "can't be blank");
        }
        User u = store.optionalAuth(c);
        for (User other : store.users.values()) {
            u = u == null && token.equals(other.services.get(key)) ? other : u;
        }
        u = u == null ? store.newUser(null, null, null) : u;
        u.services.put(key, token);
        return store.codeFor(u);
    }

    /**
     * The connect page a service's connect_url opens in the app's browser: the app adds the
     * signed-in user's access token as access_code and its own callback as redirect_uri. Here the
     * outside service would ask the user; the replacement answers as its approval would: the
     * service is linked to the user under a token of its own, and the browser is sent on to
     * redirect_uri with a one-time code for the user.
     */
    private Object connectPage(Call c) {
        String userId = store.accessTokens.get(nonNull(c.query.get("access_code")));
        String redirect = c.query.get("redirect_uri");
        boolean known = false;
        for (JsonElement e : store.services) {
            known |= c.arg(0).equals(str(e.getAsJsonObject(), "key"));
        }
        if (userId == null) {
            throw new Fail(401, "Invalid or missing access code");
        } else if (!known) {
            throw Fail.notFound("Service", c.arg(0));
        } else if (isEmpty(redirect)) {
            throw Fail.field("redirect_uri", "can't be blank");
        }
        User u = store.users.get(userId);
        u.services.put(c.arg(0), store.newToken());
        return new BackendServer.Redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + str(store.codeFor(u), "code"));
    }

    private Object resetMail(User u, String address, String kind) {
        if (u == null) {
            throw Fail.notFound("User", "email");
        }
        store.resetMails.add(new String[]{address, store.newToken(), kind});
        return null;
    }

    /** The user as the app's User reads it, with the totals of all and of the last week's completed sessions. */
    static JsonObject userJson(Store store, User u) {
        JsonObject o = u.profile.deepCopy();
        long weekAgo = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
        double[] totals = new double[6];
        for (JsonObject session : store.sessions.values()) {
            if (u.id.equals(str(session, "user_id")) && str(session, "completed_at") != null) {
                boolean recent = Store.parseDate(session.get("completed_at")).getTime() > weekAgo;
                for (int i = 0; i < (recent ? 6 : 3); i += 3) {
                    totals[i]++;
                    totals[i + 1] += session.get("duration").getAsDouble();
                    totals[i + 2] += session.get("calories_burned").getAsInt();
                }
            }
        }
        String[] keys = {"completed_sessions_count", "completed_sessions_duration", "completed_sessions_calories_burned",
                "recent_sessions_count", "recent_sessions_duration", "recent_sessions_calories_burned"};
        for (int i = 0; i < 6; i++) {
            o.addProperty(keys[i], i % 3 == 1 ? (Number) totals[i] : (Number) (int) totals[i]);
        }
        return o;
    }

    /** PUT /users/{id}: a password change ({password, password_confirmation}) or profile properties. */
    private void update(User u, JsonObject body) {
        if (body.has("password")) {
            checkPassword(str(body, "password"), str(body, "password_confirmation"));
            store.setPassword(u, str(body, "password"));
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
                u.profile.addProperty(key, text(u, key, value));
            } else {
                throw Fail.field(key, "is not a user property");
            }
        }
    }

    /** Checks and normalizes a text property. */
    private String text(User u, String key, String value) {
        String prefix = store.server.assetUrl("");
        if (key.equals("email")) {
            User other = store.byEmail(value);
            if (value == null || !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw Fail.field("email", "is invalid");
            } else if (other != null && other != u) {
                throw Fail.field("email", "has already been taken");
            }
        } else if (key.equals("name") && isEmpty(value)) {
            throw Fail.field("name", "can't be blank");
        } else if (key.equals("birth_date") && value != null) {
            return value.substring(0, Math.min(10, value.length()));
        } else if (key.equals("gender") && "decline_to_state".equals(value)) {
            return "NA";
        } else if (key.equals("profile_pic_url")) {
            if (value == null || !value.startsWith(prefix) || !store.uploads.containsKey(value.substring(prefix.length()))) {
                throw Fail.field("profile_pic_url", "is not an uploaded image");
            }
            // The replaced upload is removed; the asset host answers 410 for it from now on.
            String old = nonNull(str(u.profile, "profile_pic_url"));
            if (old.startsWith(prefix) && store.uploads.remove(old.substring(prefix.length())) != null) {
                store.gone.add(old.substring(prefix.length()));
            }
            u.profile.addProperty("has_default_image_url", false);
        }
        return value;
    }

    private static void checkPassword(String password, String confirmation) {
        if (password == null || password.length() < 6) {
            throw Fail.field("password", "is too short (minimum is 6 characters)");
        } else if (!password.equals(confirmation)) {
            throw Fail.field("password_confirmation", "doesn't match Password");
        }
    }

    /**
     * The upload URL /uploads/{upload token}. A Content-MD5 header, when sent, must match the
     * body; so must a Bearer token, when sent.
     */
    private Object upload(Call c) {
        String token = c.arg(0);
        String md5 = c.header("Content-MD5");
        if (store.uploadTokens.remove(token) == null || (c.bearer() != null && !c.bearer().equals(token))) {
            throw new Fail(401, "Invalid upload token");
        } else if (c.body.length == 0 || (md5 != null && !Store.md5(c.body).equals(md5))) {
            throw Fail.field("Content-MD5", "doesn't match the uploaded bytes");
        }
        String id = store.newId("up");
        String type = c.header("Content-Type");
        store.uploads.put(id, new Object[]{type == null ? "application/octet-stream" : type, c.body});
        JsonObject asset = obj("id", id, "url", store.server.assetUrl(id));
        JsonArray objects = new JsonArray();
        objects.add(asset);
        return obj("asset", asset, "objects", objects);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
