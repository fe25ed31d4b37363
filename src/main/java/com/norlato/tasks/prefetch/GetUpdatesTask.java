/*
 * Fetches the update list and progress value for a given user id, using the current auth session
 * and distinct id, and wraps them in an UpdatesResult. canExecute lets it run only while a user is
 * logged in.
 */
package com.norlato.tasks.prefetch;

import com.norlato.api.UpdatesApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.update.Update;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Task for fetching user updates.
 */
public class GetUpdatesTask extends CacheableTask {

    /**
     * Holds one fetch's result: the updates and the progress reported with them.
     */
    public static final class UpdatesResult {
        /**
         * The list is created here and filled by addAll, so later changes to the response's list
         * do not reach it, though this list is itself mutable.
         */
        public final List<Update> updates = new ArrayList<>();
        /**
         * The progress value is passed through unchanged from the response.
         */
        public final float progress;

        public UpdatesResult(List<Update> updates, float progress) {
            this.updates.addAll(updates);
            this.progress = progress;
        }
    }

    private final long userId;

    public GetUpdatesTask(long userId) {
        super(UpdatesResult.class);
        this.userId = userId;
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
        return fetchUpdates();
    }

    protected UpdatesResult fetchUpdates() throws NorlaToApiException, NetworkUnreachableException {
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        // userId picks whose updates are fetched, while the session and distinctId identify the
        // caller.
        UpdatesApi.UpdatesResponse response = UpdatesApi.getInstance().getUpdates(session, distinctId, userId);
        return new UpdatesResult(response.updates, response.progress);
    }

    @Override
    protected boolean canExecute() {
        // fetchUpdates needs the auth session, so the task is gated on a logged-in state.
        return ApplicationState.getInstance().isLoggedIn();
    }

    @Override
    protected String getName() {
        return "GetUpdatesTask";
    }
}
