/*
 * Part of the backend stand-in (see BackendServer): Facebook's Graph API, which the Facebook SDK
 * in the app asks for the user's profile after a login (GET /{version}/me; the host's phone sends
 * the SDK's calls to Facebook's Graph host here). It knows the stand-in Facebook accounts of
 * facebook.json: for one's access token it answers the fields asked for, and else Graph's error.
 */
package com.norlato.backend;

import static com.norlato.backend.Store.obj;
import static com.norlato.backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norlato.backend.BackendServer.Fail;

final class FacebookRoutes {
    private final JsonArray accounts = Store.fixture("facebook.json").getAsJsonArray();

    void register(BackendServer s) {
        s.root("GET", "/*/me", c -> {
            JsonObject account = accountOf(c.query.get("access_token"));
            JsonObject me = obj("id", str(account, "id"));
            // With no fields parameter only the id is answered, unlike Facebook's Graph API, which
            // gives the id and name by default.
            for (String field : String.valueOf(c.query.get("fields")).split(",")) {
                if (account.has(field) && !field.equals("access_token")) {
                    me.add(field, account.get(field));
                }
            }
            return me;
        });
    }

    /** The first stand-in Facebook account. */
    JsonObject account() {
        return accounts.get(0).getAsJsonObject();
    }

    private JsonObject accountOf(String token) {
        for (JsonElement e : accounts) {
            if (str(e.getAsJsonObject(), "access_token").equals(token)) {
                return e.getAsJsonObject();
            }
        }
        Fail f = new Fail(400, "Invalid OAuth access token.");
        f.body.add("error", obj("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190));
        throw f;
    }
}
