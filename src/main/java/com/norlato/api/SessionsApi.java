/*
 * Wraps the session endpoints behind one lazily built shared instance. Each public method checks
 * its arguments, then fills a RequestParams with three things: a path built from the signed-in
 * user's id, the credentials and the installation id. It hands that RequestParams to the
 * ApiRequester held in client. Reads go through client.get or client.getList, which map the
 * response onto Session types; submitSession instead sends a JSON body through client.execute.
 * Only the program-session call turns a 404 into a result: toLoadException reads the error details
 * and picks one of the three nested NotFoundException subclasses, which the caller finds in
 * SessionLoadResult.exception.
 */
package com.norlato.api;

import static com.norlato.api.ApiPreconditions.checkNotEmpty;
import static com.norlato.api.ApiPreconditions.checkNotNull;
import static com.norlato.api.ApiPreconditions.checkSession;

import android.text.TextUtils;

import com.norlato.api.a.JsonHelper;
import com.norlato.api.domain.ApiEntity;
import com.norlato.api.domain.ApiError;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.api.domain.session.SessionResult;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.exception.NotFoundException;
import com.norlato.network.Request;
import com.norlato.network.RequestBody;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Map;

/**
 * Implements all NorlaTo API communication for sessions: the current and program session, single
 * and shared sessions, the user's history, duplicates and the submission of a finished session.
 */
public class SessionsApi {

    /**
     * Holder class for the instance field. Used to implement the lazy
     * Singleton pattern.
     */
    private static class SessionsApiHolder {
        /**
         * Created the first time getInstance touches the holder, through the no-argument
         * constructor, so the shared instance always talks through a new HttpApiTransport; class
         * initialization makes this happen once even across threads.
         */
        public static SessionsApi instance = new SessionsApi();
    }

    /**
     * The one transport every call of this instance uses; a subclass can supply another
     * ApiRequester through the protected constructor.
     */
    private final ApiRequester client;

    public static SessionsApi getInstance() {
        return SessionsApiHolder.instance;
    }

    /**
     * Delegates to the other constructor so both paths share its null fallback.
     */
    protected SessionsApi() {
        this(new HttpApiTransport());
    }

    protected SessionsApi(ApiRequester requester) {
        // A null requester falls back to a new HttpApiTransport, so client is never null.
        client = requester != null ? requester : new HttpApiTransport();
    }

    /**
     * Loads the session to start with after sign-in: the user's current program session.
     *
     * @param login the session returned by the sign-in
     * @param distinctId identifier of current app installation
     * @return the session, or the reason why there is none
     */
    public final SessionLoadResult loadSession(
            final LoginResponse login,
            final String distinctId)
            throws NotFoundException {
        // Same request and same 404 handling as getCurrentProgramSession; only the parameter name
        // differs.
        return getCurrentProgramSession(login, distinctId);
    }

    /**
     * Retrieve the next session of the user's current program. The three known 404 answers
     * (assessment needed, no program, free session limit) are returned in the result's exception;
     * any other NotFoundException is thrown.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @return a result holding the {@link Session} or the reason why there is none
     */
    public final SessionLoadResult getCurrentProgramSession(
            final LoginResponse session,
            final String distinctId)
            throws NotFoundException {
        // Runs before getUserId, so the path is only built from a session that checkSession
        // accepts.
        checkSession(session);

        RequestParams params = new RequestParams();
        // For user id u42 the path is /users/u42/programs/current/session.
        params.path = String.format("/users/%s/programs/current/session", session.getUserId());
        params.credentials = session;
        params.distinctId = distinctId;

        // Created before the call so both outcomes share one object: on success session is set and
        // exception stays null, on a matched 404 exception is set and session stays null.
        SessionLoadResult result = new SessionLoadResult();
        try {
            // Only NotFoundException is caught; any other exception from client.get passes
            // straight to the caller.
            result.session = client.get(params, Session.class);
        } catch (NotFoundException e) {
            // A 404 whose details hold resource=Program and code=not_found gives a
            // ProgramNotFoundException here, which the caller reads from the result instead of
            // catching.
            result.exception = toLoadException(e);
            if (result.exception == null) {
                // A 404 that carries no ApiError, or whose details match none of the three cases,
                // is rethrown as it came.
                throw e;
            }
        }
        return result;
    }

    /**
     * Retrieve the user's current freestyle session, the last one started and not yet finished.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @return the session
     */
    public final Session getCurrentSession(
            final LoginResponse session,
            final String distinctId) {
        checkSession(session);

        RequestParams params = new RequestParams();
        // For user id u42 the path is /users/u42/sessions/current.
        params.path = String.format("/users/%s/sessions/current", session.getUserId());
        params.credentials = session;
        params.distinctId = distinctId;

        // Unlike getCurrentProgramSession, a 404 here is not caught and reaches the caller as
        // thrown by client.get.
        return client.get(params, Session.class);
    }

    /**
     * Retrieve one of the user's sessions by its id.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param sessionId the unique id of the session
     * @return the session
     */
    public final Session getSession(
            final LoginResponse session,
            final String distinctId,
            final String sessionId) {
        checkSession(session);
        // The id is the last path segment, so it must be present before the path is built.
        checkNotEmpty("Argument 'sessionId' cannot be empty", sessionId);

        RequestParams params = new RequestParams();
        params.path = String.format("/users/%s/sessions/%s", session.getUserId(), sessionId);
        params.credentials = session;
        params.distinctId = distinctId;

        return client.get(params, Session.class);
    }

    /**
     * Retrieve a page of the user's sessions, newest first.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param cursor id of the last session of the previous page, or null for the first page
     * @param limit the page size; zero or less means no limit
     * @return the sessions of the page
     */
    public final List<Session> getUserSessions(
            final LoginResponse session,
            final String distinctId,
            final String cursor,
            final int limit)
            throws NorlaToApiException, NetworkUnreachableException {
        checkSession(session);

        // As in the shared components path, the query string is part of the path. limit=0 asks
        // for all sessions.
        String path = String.format("/users/%s/sessions?limit=%d", session.getUserId(), Math.max(limit, 0));
        // The before parameter is only added for a non-empty cursor, so null and "" both ask for
        // the first page. For cursor s9 and limit 20 the path ends in ?limit=20&before=s9, and a
        // limit of -5 has already become limit=0 above.
        if (!TextUtils.isEmpty(cursor)) {
            path += "&before=" + cursor;
        }

        RequestParams params = new RequestParams();
        params.path = path;
        params.credentials = session;
        params.distinctId = distinctId;

        // getList maps the response array onto a list of Session.
        return client.getList(params, Session.class);
    }

    /**
     * Retrieve a session that another user shared, by its id and share token.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param sessionId the unique id of the shared session
     * @param token the share token
     * @return the shared session
     */
    public final Session getSharedSession(
            final LoginResponse session,
            final String distinctId,
            final String sessionId,
            final String token) {
        checkSession(session);
        // Both the id and the token go into the path, the token as a query parameter, so neither
        // may be empty.
        checkNotEmpty("Argument 'sessionId' cannot be empty", sessionId);
        checkNotEmpty("Argument 'token' cannot be empty", token);

        RequestParams params = new RequestParams();
        // No user id here: the shared session is addressed by its own id and the token alone,
        // while the signed-in user's credentials still go along.
        params.path = String.format("/sessions/%s?token=%s", sessionId, token);
        params.credentials = session;
        params.distinctId = distinctId;

        return client.get(params, Session.class);
    }

    /**
     * Create a new session for the signed-in user as a copy of another user's session.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param sessionId the unique id of the session to copy
     * @param userId the id of the user that owns that session
     * @return the new session
     */
    public final Session duplicateSession(
            final LoginResponse session,
            final String distinctId,
            final String sessionId,
            final String userId) {
        checkSession(session);
        // userId is the owner of the source session, not the signed-in user, and the path uses it
        // instead of session.getUserId().
        checkNotEmpty("Argument 'sessionId' cannot be empty", sessionId);
        checkNotEmpty("Argument 'userId' cannot be empty", userId);

        RequestParams params = new RequestParams();
        params.path = String.format("/users/%s/sessions/%s/duplicate", userId, sessionId);
        // POST creates the copy, and the response is read as the new Session through the same
        // client.get used for plain reads.
        params.method = Request.Method.POST;
        params.credentials = session;
        params.distinctId = distinctId;

        return client.get(params, Session.class);
    }

    /**
     * Submits the end state of a session: completion or abandon date and rating.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param submissionEntry the result; it must be a {@link SessionResult}
     */
    public final void submitSession(
            final LoginResponse session,
            final String distinctId,
            final ApiEntity submissionEntry)
            throws NorlaToApiException, NetworkException {
        checkSession(session);
        checkNotNull("Argument 'submissionEntry' cannot be null", submissionEntry);
        // The parameter is typed ApiEntity, but only a SessionResult carries the session id and
        // the exposed fields, so any other subclass is rejected with its class name in the
        // message.
        if (!(submissionEntry instanceof SessionResult)) {
            throw new IllegalArgumentException(String.format("Illegal class of submissionEntry: %s. Should be SessionResult", submissionEntry.getClass().getName()));
        }

        SessionResult result = (SessionResult) submissionEntry;
        // The session id addresses the PUT, so it is checked after the cast rather than with the
        // other arguments.
        checkNotEmpty("sessionId in SubmissionEntry cannot be empty", result.getSessionId());

        RequestParams params = new RequestParams();
        params.path = String.format("/users/%s/sessions/%s", session.getUserId(), result.getSessionId());
        // PUT goes to the same path getSession reads from, updating that session.
        params.method = Request.Method.PUT;
        params.credentials = session;
        params.distinctId = distinctId;
        // Only the exposed fields are sent: completed_at, abandoned_at and rating.
        GsonBuilder gsonBuilder = new GsonBuilder();
        // With this setting a field is serialized only if it carries the Expose annotation, so a
        // field added to SessionResult stays out of the body unless it is annotated.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        params.body = RequestBody.create("application/json", JsonHelper.toJson(result, gsonBuilder));

        // The response body is not read, only closed.
        client.execute(params).getBody().close();
    }

    /**
     * Maps the details of a 404 to the matching load exception, or null when they match none.
     */
    private static NorlaToApiException toLoadException(NotFoundException e) {
        // A NotFoundException without error info cannot be matched, so it maps to null and the
        // caller rethrows it.
        ApiError error = e.getErrorInfo();
        if (error == null) {
            return null;
        }
        // details is always a map in the shown ApiError, so a 404 without details just gives null
        // resource and code and falls through to null.
        Map<String, String> details = error.getDetails();
        String resource = details.get("resource");
        String code = details.get("code");
        // TextUtils.equals accepts null, so a missing key simply fails the match; both values must
        // match, so resource=Session with code=not_found matches nothing.
        if (TextUtils.equals(resource, "Session") && TextUtils.equals(code, "limit_reached")) {
            return new SessionLimitReachedException(e);
        }
        if (TextUtils.equals(resource, "Assessment") && TextUtils.equals(code, "required")) {
            return new NeedsAssessmentException(e);
        }
        if (TextUtils.equals(resource, "Program") && TextUtils.equals(code, "not_found")) {
            return new ProgramNotFoundException(e);
        }
        return null;
    }

    /**
     * The user has to take the fitness assessment before a program session can be made.
     */
    public static class NeedsAssessmentException extends NotFoundException {
        /**
         * The original NotFoundException is passed on as the cause; the same holds for the two
         * classes below.
         */
        public NeedsAssessmentException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The user is enrolled in no current program.
     */
    public static class ProgramNotFoundException extends NotFoundException {
        public ProgramNotFoundException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * A free user has used up the free sessions.
     */
    public static class SessionLimitReachedException extends NotFoundException {
        public SessionLimitReachedException(Throwable cause) {
            super(cause);
        }
    }
}
