/*
 * Abstract Robolectric base for API tests: before every test it starts a new BackendServer and
 * rewires the ApiConfig singleton to talk plain http to it, and after the test it stops the
 * server. Subclasses sign in through signIn or signInDemo, which call UserApi2 with the shared
 * installation id, so every test starts from the seeded accounts with no data left by other tests.
 */
package com.norlato.api;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.backend.BackendServer;
import com.norlato.core.CoreApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * Starts a fresh backend replacement per test and points ApiConfig at it. The client id and
 * legacy key are set as plain test values; the server accepts any client id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public abstract class BackendTestBase {
    protected static final String DISTINCT_ID = "test-installation";
    protected static final String DEMO_EMAIL = "demo@workout-app.example";
    protected static final String DEMO_PASSWORD = "workout1";

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
        ApiConfig config = ApiConfig.getInstance();
        config.setScheme("http");
        config.setHost(server.getHost());
        config.setApplicationId("");
        // These two are written by reflection into private fields of the ApiConfig singleton;
        // renaming either field makes every test's setup fail with NoSuchFieldException.
        setField(config, "clientId", "test-client");
        setField(config, "legacyKey", "test-secret");
    }

    @After
    public void stopBackend() {
        // @After runs even when the test failed, so no server is left running into the next test.
        server.stop();
    }

    protected LoginResponse signIn(String email, String password) throws Exception {
        return UserApi2.getInstance().signIn(DISTINCT_ID, email, password, false);
    }

    protected LoginResponse signInDemo() throws Exception {
        return signIn(DEMO_EMAIL, DEMO_PASSWORD);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // field must be declared directly on that class.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
