package com.norlato.tasks;

import android.content.Intent;

import com.norlato.api.exception.UnauthorizedException;
import com.norlato.state.ApplicationState;
import com.norlato.state.JobsTestBase;
import com.norlato.storage.SecureStorage;
import com.norlato.tasks.auth.PasswordLoginTask;
import com.norlato.tasks.i.TimePassTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** B15: TaskManagerFactory's handler turns a 401 into a relogin, or a logout for a login task. */
@RunWith(RobolectricTestRunner.class)
public class UnauthorizedHandlingTest extends JobsTestBase {

    @Test
    public void unauthorizedTaskAsksForReloginAndKeepsTheRememberToken() {
        signInDemo();
        host.waitFor(1500, () -> false);
        List<Intent> broadcasts = recordLocal("ApplicationState.ACTION_RELOGIN", "ApplicationState.ACTION_LOGOUT");

        host.backend.failNext(401);
        Object result = run(new TimePassTask());

        assertTrue(String.valueOf(result), result instanceof UnauthorizedException);
        await("no relogin", () -> !broadcasts.isEmpty());
        assertEquals("ApplicationState.ACTION_RELOGIN", broadcasts.get(0).getAction());
        assertFalse(ApplicationState.getInstance().isLoggedIn());
        assertNotNull(SecureStorage.getInstance().loadEntry("ApplicationState.KEY_REMEMBER_TOKEN"));
        signInDemo();
    }

    @Test
    public void unauthorizedLoginLogsOut() {
        signInDemo();
        List<Intent> broadcasts = recordLocal("ApplicationState.ACTION_RELOGIN", "ApplicationState.ACTION_LOGOUT");

        Object result = run(new PasswordLoginTask(DEMO, "wrong password"));

        assertTrue(String.valueOf(result), result instanceof UnauthorizedException);
        await("no logout", () -> !broadcasts.isEmpty());
        assertEquals("ApplicationState.ACTION_LOGOUT", broadcasts.get(0).getAction());
        assertEquals("u101", broadcasts.get(0).getStringExtra("ApplicationState.USER_ID"));
        assertFalse(ApplicationState.getInstance().isLoggedIn());
    }
}
