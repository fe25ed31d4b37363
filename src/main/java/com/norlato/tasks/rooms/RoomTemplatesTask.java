/*
 * Fetches the session templates of one room from the rooms API for the logged-in user and returns
 * them in a Result that holds its own copy of the list. The task runs only while logged in, and
 * its name carries the room id, so tasks for different rooms get different names.
 */
package com.norlato.tasks.rooms;

import com.norlato.api.RoomsApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.ArrayList;
import java.util.List;

public final class RoomTemplatesTask extends CacheableTask {

    /**
     * Sent to the rooms API and shown in the task name.
     */
    private final String roomId;

    public RoomTemplatesTask(String roomId) {
        super(Result.class);
        this.roomId = roomId;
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
        // Example: roomId "r1" gives "GetRoomTemplatesTask[roomId=r1]".
        return String.format("GetRoomTemplatesTask[roomId=%s]", roomId);
    }

    protected Result load() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        return new Result(RoomsApi.getInstance().getRoomTemplates(session, distinctId, roomId));
    }

    public static class Result {
        public final List<SessionDescriptor> templates = new ArrayList<>();

        public Result(List<SessionDescriptor> templates) {
            // Copies into this Result's own list, so later changes to the caller's list do not
            // show here; a null argument makes addAll throw NullPointerException.
            this.templates.addAll(templates);
        }
    }

}
