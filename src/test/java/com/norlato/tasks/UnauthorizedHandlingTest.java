/*
 * Revokes the access tokens on the test backend, then runs a TimePassTask, whose request is
 * refused with an UnauthorizedException as its result. The test expects ACTION_RELOGIN as the
 * first broadcast, the user signed out, and the remember token still stored. It then expects an
 * AutoLoginTask to sign the user in again.
 */
package com.norlato.tasks;

import android.content.Intent;

import com.norlato.api.exception.UnauthorizedException;
import com.norlato.backend.BackendUpdates;
import com.norlato.state.ApplicationState;
import com.norlato.state.JobsTestBase;
import com.norlato.storage.SecureStorage;
import com.norlato.tasks.auth.AutoLoginTask;
import com.norlato.tasks.i.TimePassTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * TaskManagerFactory's handler turns a 401 of a task into a relogin, which keeps the remember
 * token, so the app's auto login signs the user in again.
 */
@RunWith(RobolectricTestRunner.class)
public class UnauthorizedHandlingTest extends JobsTestBase {

    @Test
    public void unauthorizedTaskAsksForReloginAndTheRememberTokenSignsInAgain() {
        signInDemo();
        List<Intent> broadcasts = recordLocal("ApplicationState.ACTION_RELOGIN", "ApplicationState.ACTION_LOGOUT");

        BackendUpdates.revokeAccessTokens(host.backend);
        Object result = run(new TimePassTask());

        assertTrue(String.valueOf(result), result instanceof UnauthorizedException);
        await("no relogin", () -> !broadcasts.isEmpty());
        assertEquals("ApplicationState.ACTION_RELOGIN", broadcasts.get(0).getAction());
        assertFalse(ApplicationState.getInstance().isLoggedIn());
        // The relogin must leave this entry in SecureStorage; the AutoLoginTask below relies on it
        // to sign in without a password.
        assertNotNull(SecureStorage.getInstance().loadEntry("ApplicationState.KEY_REMEMBER_TOKEN"));

        Object user = run(new AutoLoginTask());
        assertFalse(String.valueOf(user), user instanceof Exception);
        assertTrue(ApplicationState.getInstance().isLoggedIn());
        for (Intent broadcast : broadcasts) {
            assertEquals("ApplicationState.ACTION_RELOGIN", broadcast.getAction());
        }
    }
}
