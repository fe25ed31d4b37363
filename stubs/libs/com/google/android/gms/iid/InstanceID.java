// Stand-in for Google InstanceID (not served here): makes tokens on the device. Each (authorized entity, scope) pair
// gets a random token that is kept in SharedPreferences and returned again until the app's data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.standin";
    private static final String KEY_ID = "instance_id";
    private static final SecureRandom random = new SecureRandom();

    private static InstanceID instance;

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            instance = new InstanceID(app);
        }
        return instance;
    }

    /**
     * Returns the token for the entity and scope, making and storing one the first time.
     *
     * @throws IOException when the entity or scope is empty, as no token can be issued for it
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        synchronized (InstanceID.class) {
            String key = "token|" + authorizedEntity + "|" + scope;
            String token = prefs.getString(key, null);
            if (token == null) {
                // The token is made on the device from random bytes and the extras argument is
                // ignored, unlike InstanceID, which requests the token from Google's servers and
                // can fail on network errors.
                token = getId() + ":" + randomString(96);
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    private String getId() {
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = randomString(8);
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    private static String randomString(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        return Base64.encodeToString(buffer, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
