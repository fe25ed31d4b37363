/*
 * Each test signs in the demo user against the backend replacement, drives one failing call and
 * checks which exception type, status or field error the client turns the answer into. The failure
 * helper runs a call that must throw and returns what it threw, failing the test if nothing was
 * thrown, so the assertions can inspect the exception's exact class and status.
 */
package com.norlato.api;

import com.norlato.api.domain.ApiError;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.api.domain.session.SessionResult;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.exception.NotFoundException;
import com.norlato.api.exception.UnauthorizedException;
import com.norlato.api.a.JsonHelper;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The error answers the app branches on. */
public class ApiErrorPathsTest extends BackendTestBase {

    @Test
    public void unknownAccessTokenIsUnauthorized() throws Exception {
        LoginResponse login = signInDemo();
        // Keeps the real user id but puts in an access token the server never issued, so only the
        // token is wrong.
        LoginResponse forged = JsonHelper.fromJson("{\"user_id\":\"" + login.getUserId()
                + "\",\"access_token\":\"forged\",\"remember_token\":\"x\"}", LoginResponse.class);

        // Compares exact classes, so a subclass of UnauthorizedException would not pass.
        assertEquals(UnauthorizedException.class, failure(() -> UserApi2.getInstance().getUser(forged, DISTINCT_ID)).getClass());
    }

    @Test
    public void freeUserReachesTheSessionLimit() throws Exception {
        LoginResponse login = signInDemo();
        // Three completed submissions use up the free limit; the fourth creation is then refused.
        for (int i = 0; i < 3; i++) {
            Session session = SessionShellsApi.getInstance().createSession(login, DISTINCT_ID, "sh-quick-strength").session;
            session.setCompleteDate(new Date());
            SessionsApi.getInstance().submitSession(login, DISTINCT_ID, new SessionResult(session));
        }

        SessionLoadResult result = SessionShellsApi.getInstance().createSession(login, DISTINCT_ID, "sh-cardio");
        // The limit comes back inside the load result, with the session left null, rather than as
        // a thrown exception.
        assertNull(result.session);
        assertTrue(result.exception instanceof SessionsApi.SessionLimitReachedException);
        // The limit uses status 404, which is why the next test checks that a plain missing
        // session is not read as the limit.
        assertEquals(404, result.exception.getStatusCode());
    }

    @Test
    public void missingSessionIsNotFound() throws Exception {
        LoginResponse login = signInDemo();

        // A session id the server does not know must give NotFoundException but not the limit
        // subtype, even though both share 404.
        Exception e = failure(() -> SessionsApi.getInstance().getSession(login, DISTINCT_ID, "s-none"));
        assertTrue(e instanceof NotFoundException);
        assertFalse(e instanceof SessionsApi.SessionLimitReachedException);
    }

    @Test
    public void badGatewayIsAPlainApiErrorWithItsStatus() throws Exception {
        LoginResponse login = signInDemo();
        // Only the next request gets 502; the last assertion shows the call after it succeeds
        // again with the three seeded categories.
        server.failNext(502);

        Exception e = failure(() -> CategoryApi.getInstance().getCategories(login, DISTINCT_ID));
        // A 502 has no dedicated exception type, so the base NorlaToApiException is expected
        // exactly.
        assertEquals(NorlaToApiException.class, e.getClass());
        assertEquals(502, ((NorlaToApiException) e).getStatusCode());
        assertEquals(3, CategoryApi.getInstance().getCategories(login, DISTINCT_ID).size());
    }

    @Test
    public void stoppedServerIsUnreachable() throws Exception {
        LoginResponse login = signInDemo();
        // With the server stopped no connection can be made, which the client reports as
        // NetworkUnreachableException and not as a status error.
        server.stop();

        assertTrue(failure(() -> CategoryApi.getInstance().getCategories(login, DISTINCT_ID)) instanceof NetworkUnreachableException);
    }

    @Test
    public void takenEmailComesBackAsFieldError() throws Exception {
        LoginResponse login = signInDemo();

        // The new address is the one the second test account signs in with in SessionsApiTest, so
        // the server refuses it as taken.
        Exception e = failure(() -> UserApi2.getInstance().updateUserProperty(login, DISTINCT_ID, User.Property.EMAIL, "new@workout-app.example"));
        // The 422 body is parsed into ApiError, whose field errors map each field name to its
        // message.
        ApiError error = ((NorlaToApiException) e).getErrorInfo();
        assertEquals(422, ((NorlaToApiException) e).getStatusCode());
        assertEquals("has already been taken", error.getFieldErrors().get("email"));
    }

    private interface Call {
        void run() throws Exception;
    }

    private static Exception failure(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return e;
        }
        // fail throws AssertionError, so the null return is never reached; Java still needs a
        // return statement here.
        fail("no exception");
        return null;
    }
}
