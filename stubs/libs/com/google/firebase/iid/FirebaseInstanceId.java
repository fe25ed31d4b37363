// Stand-in for Firebase Instance ID (not served here): makes tokens on the device. Each (sender id, scope) pair gets
// a random token that is kept in the application's SharedPreferences and returned again until the app's data is
// cleared.
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.standin";
    private static final SecureRandom random = new SecureRandom();

    private static FirebaseInstanceId instance;

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The instance for the running application. */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            // The application is found by reflection through the platform's ActivityThread, not
            // through FirebaseApp, so no FirebaseApp needs to be initialized.
            Application app = currentApplication();
            if (app == null) {
                throw new IllegalStateException("No application is running to store the instance id");
            }
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    /**
     * Returns the token for the sender and scope, making and storing one the first time.
     *
     * @throws IOException when the sender or scope is empty, as no token can be issued for it
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        synchronized (FirebaseInstanceId.class) {
            String key = "token|" + authorizedEntity + "|" + scope;
            String token = prefs.getString(key, null);
            if (token == null) {
                String id = prefs.getString("instance_id", null);
                if (id == null) {
                    id = randomString(8);
                    prefs.edit().putString("instance_id", id).commit();
                }
                // The token is built on the device from random bytes, unlike Firebase Instance ID,
                // which obtains it from Google's servers and can fail on network errors.
                token = id + ":" + randomString(96);
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    private static String randomString(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        return Base64.encodeToString(buffer, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static Application currentApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Application) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
