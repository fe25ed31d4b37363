package com.norlato.api;

import static com.norlato.api.ApiPreconditions.checkSession;

import android.text.TextUtils;

import com.norlato.api.domain.ApiError;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.api.domain.session.shell.SessionShell;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.exception.NotFoundException;
import com.norlato.network.Request;
import com.norlato.network.RequestBody;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Implements all NorlaTo API communication for session shells.
 */
public class SessionShellsApi {

    /**
     * Holder class for the instance field. Used to implement the lazy
     * Singleton pattern.
     */
    private static class SessionShellsApiHolder {
        public static SessionShellsApi instance = new SessionShellsApi();
    }

    private final ApiRequester client;

    public static SessionShellsApi getInstance() {
        return SessionShellsApiHolder.instance;
    }

    protected SessionShellsApi() {
        this(new HttpApiTransport());
    }

    protected SessionShellsApi(ApiRequester requester) {
        // A null requester falls back to a new HttpApiTransport, so client is never null.
        client = requester != null ? requester : new HttpApiTransport();
    }

    /**
     * Get a list of session shells for the user.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @return a list of session shells
     */
    public final List<SessionShell> getSessionShells(
            final LoginResponse session,
            final String distinctId)
            throws NorlaToApiException, NetworkUnreachableException {
        // The distinctId is not checked and may be null.
        checkSession(session);

        RequestParams params = new RequestParams();
        params.path = String.format("/users/%s/session_shells", session.getUserId());
        params.credentials = session;
        params.distinctId = distinctId;

        return client.getList(params, SessionShell.class);
    }

    /**
     * Start a session with the given session shell.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param sessionShellId the unique id of a session shell
     * @return a result holding the resulting {@link Session} or the session limit exception
     */
    public final SessionLoadResult createSession(
            final LoginResponse session,
            final String distinctId,
            final String sessionShellId)
            throws NotFoundException {
        checkSession(session);

        JsonObject jObj = new JsonObject();
        // The sessionShellId is not checked. A null value becomes a JSON null in the body, because
        // Gson's addProperty stores null as JsonNull.
        jObj.addProperty("session_shell_id", sessionShellId);

        RequestParams params = new RequestParams();
        params.path = String.format("/users/%s/sessions", session.getUserId());
        params.method = Request.Method.POST;
        params.credentials = session;
        params.distinctId = distinctId;
        params.body = RequestBody.create("application/json", jObj.toString());

        // Exactly one outcome applies: a normal response fills session, the limit case fills
        // exception, and any other NotFoundException is thrown.
        SessionLoadResult result = new SessionLoadResult();
        try {
            result.session = client.get(params, Session.class);
        } catch (NotFoundException e) {
            // When getErrorInfo returns null, nothing is matched and the exception is rethrown
            // unchanged.
            ApiError error = e.getErrorInfo();
            if (error != null) {
                Map<String, String> errorInfo = error.getDetails();
                // TextUtils.equals accepts nulls, so a missing "resource" or "code" key simply
                // fails the match. Both must match exactly: resource "Session" and code
                // "limit_reached".
                if (TextUtils.equals(errorInfo.get("resource"), "Session")
                        && TextUtils.equals(errorInfo.get("code"), "limit_reached")) {
                    // The NotFoundException is kept as the cause, and the method then returns
                    // normally with session left null.
                    result.exception = new SessionsApi.SessionLimitReachedException(e);
                }
            }
            // If for some reason we don't get that error, just rethrow e
            if (result.exception == null) {
                throw e;
            }
        }
        return result;
    }

    /**
     * Retrieve a session shell by it's id.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param sessionShellId the unique id of the session shell
     * @return the session shell
     */
    public final SessionShell getSessionShell(
            final LoginResponse session,
            final String distinctId,
            final String sessionShellId) {
        checkSession(session);

        RequestParams params = new RequestParams();
        // The sessionShellId is not checked and goes into the path unchanged.
        params.path = String.format("/users/%s/session_shells/%s",
                session.getUserId(),
                sessionShellId);
        params.credentials = session;
        params.distinctId = distinctId;

        return client.get(params, SessionShell.class);
    }
}
