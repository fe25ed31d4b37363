/*
 * Polls the user's queued updates through an ApiRequester and always hands the caller a non-null
 * UpdatesResponse. The caller owns the sequence counter and passes it on each call; this class
 * keeps no state between polls beyond its shared client.
 */
package com.norlato.api;

import static com.norlato.api.ApiPreconditions.checkSession;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.update.Update;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;

import java.util.ArrayList;
import java.util.List;

/**
 * Polls the updates the server queued for the user (changed config, sessions, passes, programs,
 * notices, achievements).
 */
public class UpdatesApi {

    /**
     * Holder class for the instance field. Used to implement the lazy
     * Singleton pattern.
     */
    private static class UpdatesApiHolder {
        public static UpdatesApi instance = new UpdatesApi();
    }

    private final ApiRequester client;

    public static UpdatesApi getInstance() {
        return UpdatesApiHolder.instance;
    }

    protected UpdatesApi() {
        this(new HttpApiTransport());
    }

    protected UpdatesApi(ApiRequester requester) {
        client = requester != null ? requester : new HttpApiTransport();
    }

    /**
     * Fetches the updates queued since the last poll.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param sequence the caller's poll counter, sent along so the server can tell polls apart
     * @return the updates and the poll interval the server asks for
     */
    public final UpdatesResponse getUpdates(
            final LoginResponse session,
            final String distinctId,
            final long sequence)
            throws NorlaToApiException, NetworkUnreachableException {
        checkSession(session);

        RequestParams params = new RequestParams();
        // For user u42 and sequence 7 the path is /users/u42/updates?sequence=7; %d writes the
        // long as it is, negative values included.
        params.path = String.format("/users/%s/updates?sequence=%d", session.getUserId(), sequence);
        params.credentials = session;
        params.distinctId = distinctId;

        UpdatesResponse response = client.get(params, UpdatesResponse.class);
        // A null result from client.get becomes an empty response, with no updates and progress 0,
        // so callers need no null check.
        return response != null ? response : new UpdatesResponse();
    }

    /**
     * Body of the updates call. progress is the poll interval in seconds that the server asks for;
     * zero leaves the client's own interval.
     */
    public static final class UpdatesResponse {
        /**
         * Starts empty, so the fallback response made in getUpdates holds an empty list rather
         * than null.
         */
        public List<Update> updates = new ArrayList<>();
        public float progress;
    }
}
