/*
 * Loads a user's sessions through the sessions API with a limit and keeps the completed ones that
 * are not abandoned. The Result also holds the count and last id of the unfiltered list, so those
 * values can differ from the kept sessions. The task runs only while logged in.
 */
package com.norlato.tasks.sessions;

import com.norlato.api.SessionsApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.core.logging.Logger;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.ArrayList;
import java.util.List;

public class UserSessionsTask extends CacheableTask {

    /**
     * Null when the no-argument constructor is used; passed to the API as it stands.
     */
    private String userId;

    /**
     * -1 unless set by the constructor; passed to the API unchanged.
     */
    private int limit = -1;

    public UserSessionsTask() {
        super(Result.class);
    }

    public UserSessionsTask(String userId, int limit) {
        this();
        this.userId = userId;
        this.limit = limit;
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
        return "GetUserSessionsTask";
    }

    protected Result load() throws NorlaToApiException, NetworkUnreachableException {
        Logger.log("GetUserSessionsTask", "Start loading sessions by %s", userId);
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        List<Session> allSessions = SessionsApi.getInstance().getUserSessions(session, distinctId, userId, limit);
        List<Session> sessions = new ArrayList<>();

        for(Session activity : allSessions) {
            // Drops sessions without a complete date and abandoned ones. Example: completed, open,
            // completed-but-abandoned keeps only the first.
            if(activity.getCompleteDate() == null || activity.isAbandoned()) {
                continue;
            }

            sessions.add(activity);
        }

        int fullSessionsSize = allSessions.size();
        // Id of the last session in the unfiltered list, or null when the API returned none.
        // Example: 5 sessions give index 4.
        final String lastSessionId = fullSessionsSize > 0 ?
                allSessions.get(Math.max(0, fullSessionsSize - 1)).getId() : null;

        return new Result(sessions, fullSessionsSize, lastSessionId);
    }

    public static class Result {
        public final List<Session> sessions;
        /**
         * Number of sessions the API returned, before filtering.
         */
        public final int count;
        public final String lastSessionId;

        public Result(List<Session> sessions, int count, String lastSessionId) {
            this.sessions = sessions;
            this.count = count;
            this.lastSessionId = lastSessionId;
        }
    }
}
