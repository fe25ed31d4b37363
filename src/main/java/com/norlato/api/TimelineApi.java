/*
 * Fetches a session's timeline through an ApiRequester, following the pattern of the other API
 * classes: a lazily created shared instance, a session check, then a GET. The GET's path carries
 * the user id and session id, and its response is mapped onto SessionTimeline.
 */
package com.norlato.api;

import static com.norlato.api.ApiPreconditions.checkNotEmpty;
import static com.norlato.api.ApiPreconditions.checkSession;

import android.text.TextUtils;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.timeline.SessionTimeline;

/**
 * Reads the timeline of a session: the audio and video cuts, the sections and the media they
 * play.
 */
public class TimelineApi {

    /**
     * Holder class for the instance field. Used to implement the lazy
     * Singleton pattern.
     */
    private static class TimelineApiHolder {
        public static TimelineApi instance = new TimelineApi();
    }

    private final ApiRequester client;

    public static TimelineApi getInstance() {
        return TimelineApiHolder.instance;
    }

    protected TimelineApi() {
        this(new HttpApiTransport());
    }

    protected TimelineApi(ApiRequester requester) {
        // client never ends up null: without a requester a fresh HttpApiTransport is used.
        client = requester != null ? requester : new HttpApiTransport();
    }

    /**
     * Retrieve the timeline of one of the user's sessions. The token (the video quality the
     * timeline is for) goes along as a query parameter when given.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param sessionId the unique id of the session
     * @param token the video quality token, or null
     * @return the timeline, not yet initialized
     */
    public final SessionTimeline getTimeline(
            final LoginResponse session,
            final String distinctId,
            final String sessionId,
            final String token) {
        checkSession(session);
        checkNotEmpty("Argument 'sessionId' cannot be empty", sessionId);

        RequestParams params = new RequestParams();
        // For user u42, session s1 and token hd the path is
        // /users/u42/sessions/s1/timeline?token=hd; a null or empty token leaves the query part
        // off.
        params.path = String.format("/users/%s/sessions/%s/timeline", session.getUserId(), sessionId)
                + (TextUtils.isEmpty(token) ? "" : "?token=" + token);
        params.credentials = session;
        params.distinctId = distinctId;

        // The timeline comes back as parsed; per the method's contract it still has to be
        // initialized by the caller.
        return client.get(params, SessionTimeline.class);
    }
}
