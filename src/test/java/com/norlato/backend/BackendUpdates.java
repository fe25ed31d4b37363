/*
 * Changes or reads a user's data in the backend server's Store, and drops all access tokens, from
 * a test. Each helper holds the Store's monitor while it works. changeUser edits the profile and
 * queues the matching update in one locked step.
 */
package com.norlato.backend;

import com.google.gson.JsonObject;

/** Test access to the backend replacement's update queue and user profiles. */
public final class BackendUpdates {

    private BackendUpdates() {
    }

    /** Changes a field of the user's profile and queues a "User" update, as a change made elsewhere would. */
    public static void changeUser(BackendServer backend, String userId, String field, String value) {
        Store store = backend.store();
        synchronized (store) {
            // An unknown userId gives null here, and the next line throws NullPointerException.
            Store.User user = store.users.get(userId);
            user.profile.addProperty(field, value);
            // The update is queued with a deep copy made after the edit, so it carries the new
            // value. Later edits to the live profile leave what was queued unchanged.
            store.queueUpdate(user, "User", Store.str(user.profile, "name"), user.profile.deepCopy());
        }
    }

    /** A copy of the user's profile as the backend holds it. */
    public static JsonObject profile(BackendServer backend, String userId) {
        synchronized (backend.store()) {
            // A deep copy is returned, so a test can change it without touching the backend's
            // profile.
            return backend.store().users.get(userId).profile.deepCopy();
        }
    }
    /** Revokes every access token, as an expired session would be; remember tokens stay valid. */
    public static void revokeAccessTokens(BackendServer backend) {
        synchronized (backend.store()) {
            backend.store().accessTokens.clear();
        }
    }
}
