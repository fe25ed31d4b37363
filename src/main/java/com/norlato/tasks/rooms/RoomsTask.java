/*
 * Loads the rooms of the logged-in user through the rooms API and returns them in a Result whose
 * list cannot be changed by its readers. The task runs only while a user is logged in.
 */
package com.norlato.tasks.rooms;

import com.norlato.api.RoomsApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.rooms.Room;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.Collections;
import java.util.List;

public class RoomsTask extends CacheableTask {

    public RoomsTask() {
        super(Result.class);
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
        return load();
    }

    @Override
    protected String getName() {
        return "GetRoomsTask";
    }

    protected Result load() throws NorlaToApiException, NetworkUnreachableException {

        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        return new Result(RoomsApi.getInstance().getRooms(session, distinctId));
    }

    public static class Result {
        public final List<Room> rooms;

        /**
         * Package-private, so only code in this package can build a Result.
         */
        Result(final List<Room> rooms) {
            // unmodifiableList wraps the list without copying it: add or remove through rooms
            // throws UnsupportedOperationException, but changes made through the original list
            // still show.
            this.rooms = Collections.unmodifiableList(rooms);
        }
    }
}
