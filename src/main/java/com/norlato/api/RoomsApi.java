package com.norlato.api;

import static com.norlato.api.ApiPreconditions.checkNotEmpty;
import static com.norlato.api.ApiPreconditions.checkSession;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.rooms.Room;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;

import java.util.List;

/**
 * Implements all NorlaTo API communication for rooms.
 */
public class RoomsApi {

    /**
     * Holder class for the instance field. Used to implement the lazy
     * Singleton pattern.
     */
    private static class RoomsApiHolder {
        /**
         * Built once, on the first getInstance() call, through holder class initialization.
         */
        public static RoomsApi instance = new RoomsApi();
    }

    private final ApiRequester client;

    public static RoomsApi getInstance() {
        return RoomsApiHolder.instance;
    }

    protected RoomsApi() {
        this(new HttpApiTransport());
    }

    /**
     * A null requester falls back to a new HttpApiTransport, so client is never null.
     */
    protected RoomsApi(ApiRequester requester) {
        client = requester != null ? requester : new HttpApiTransport();
    }

    /**
     * Retrieve a list of sessions available for a Room.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @param roomId the unique identifier of the room
     * @return a list of available sessions
     */
    public final List<SessionDescriptor> getRoomTemplates(
            final LoginResponse session,
            final String distinctId,
            final String roomId)
            throws NorlaToApiException, NetworkUnreachableException {
        checkSession(session);
        checkNotEmpty("Argument 'distinctId' cannot be empty", distinctId);
        checkNotEmpty("Argument 'roomId' cannot be empty", roomId);

        RequestParams params = new RequestParams();
        // The roomId goes into the path unchanged; for example, "abc" gives /rooms/abc/templates.
        params.path = String.format("/rooms/%s/templates", roomId);
        params.credentials = session;
        params.distinctId = distinctId;

        // Each element of the response list is parsed as a SessionDescriptor.
        return client.getList(params, SessionDescriptor.class);
    }

    /**
     * Retrieve a list of rooms for a specific user.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @return a list of rooms
     */
    public final List<Room> getRooms(
            final LoginResponse session,
            final String distinctId)
            throws NorlaToApiException, NetworkUnreachableException {
        // This must run before the path is built below, because the path calls
        // session.getUserId().
        checkSession(session);
        checkNotEmpty("Argument 'distinctId' cannot be empty", distinctId);

        RequestParams params = new RequestParams();
        // For example, user id 42 gives /users/42/rooms.
        params.path = String.format("/users/%s/rooms", session.getUserId());
        params.credentials = session;
        params.distinctId = distinctId;

        return client.getList(params, Room.class);
    }
}
