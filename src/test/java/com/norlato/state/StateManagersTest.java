/*
 * Exercises the state managers against the backend replacement after a demo sign-in: data loaded
 * at login, a user refetch after a backend change, enrolment making a program current and caching
 * its session, and purchase state together with the service list. Each test polls the managers
 * with await instead of waiting on callbacks.
 */
package com.norlato.state;

import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.session.Session;
import com.norlato.backend.BackendUpdates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The state managers' background jobs against the backend replacement: config and categories,
 * user refresh, session cache, program and purchase state, services, push token.
 */
@RunWith(RobolectricTestRunner.class)
public class StateManagersTest extends JobsTestBase {

    @Test
    public void loginLoadsTheUsersConfigCategoriesAndPushToken() {
        signInDemo();
        // The config for the signed-in user carries the user's fit test session.
        await("no config", () -> AppConfigManager.getInstance().getConfig() != null
                && AppConfigManager.getInstance().getConfig().getSession() != null);
        await("no categories", () -> ConfigCache.getInstance().getCachedValue("cat-strength") != null);
        // The device's push token is stored on the user.
        await("no device token", () -> BackendUpdates.profile(host.backend, "u101").has("device_token"));
    }

    @Test
    public void userUpdateMakesTheAppRefetchTheUser() {
        signInDemo();
        // The change is made on the backend only; the app doesn't see it until fetchUpdates runs.
        BackendUpdates.changeUser(host.backend, "u101", "name", "Renamed Demo");

        UpdatesManager.getInstance().fetchUpdates();

        await("user not refetched",
                () -> "Renamed Demo".equals(ApplicationState.getInstance().getUser().getName()));
    }

    @Test
    public void enrollingMakesTheProgramCurrentAndCachesItsSession() {
        signInDemo();
        // No program is current before the enrolment.
        assertNull(ProgramManager.getInstance().getProgram());

        Session session = enrolAndLoadSession();

        assertEquals("5090a503169cb8e9a2000002", ProgramManager.getInstance().getProgram().getProgram().getId());
        // The session held in SessionManager's cache must equal the one enrolAndLoadSession
        // returned.
        assertEquals(session, SessionManager.getInstance().getSession(session.getId()));
        // The backend's own copy of the session must be in the "ready" state.
        assertEquals("ready", backendSession(session.getId()).get("state").getAsString());
    }

    @Test
    public void purchaseStateAndServicesComeFromTheBackend() {
        signInDemo();
        AtomicReference<Object> purchase = new AtomicReference<>();
        PurchaseManager.getInstance().fetchPurchase(new PurchaseManager.PurchaseListener() {
            @Override
            public void onPurchaseLoaded(ProgramPurchase loaded) {
                // A null purchase is stored as "none", so a non-null reference always means the
                // fetch has finished, whatever its outcome.
                purchase.set(loaded == null ? "none" : loaded);
            }

            @Override
            public void onPurchaseError(Exception e) {
                purchase.set(e);
            }
        });
        // The login makes the catalogue load the services.
        await("no purchase state", () -> purchase.get() != null && ServiceCatalog.getInstance().findService("fitbit") != null);
        // The demo user has bought no pass.
        assertEquals("none", purchase.get());
        assertNull(PurchaseManager.getInstance().getCurrentPurchase());
        // After the fetch, no purchase is held and the manager reports itself idle.
        assertTrue(PurchaseManager.getInstance().isIdle());
    }
}
