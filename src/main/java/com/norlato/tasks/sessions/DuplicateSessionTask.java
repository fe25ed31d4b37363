/*
 * Asks the sessions API to duplicate a session for a user and makes the returned copy
 * SessionManager's current session. After it runs, readers of the current session get the
 * duplicate. The task runs only while logged in.
 */
package com.norlato.tasks.sessions;

import com.norlato.api.SessionsApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.SessionManager;
import com.norlato.tasks.CacheableTask;

public class DuplicateSessionTask extends CacheableTask {

    private final String sessionId;
    private final String userId;

    public DuplicateSessionTask(String sessionId, String userId) {
        super(Session.class);

        this.sessionId = sessionId;
        this.userId = userId;
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

    @Override
    protected Object execute() {
        return load();
    }

    @Override
    protected String getName() {
        // The name includes both ids, so each session and user pair gets its own name.
        return String.format("GetDuplicateSessionTask[sessionId=%s, userId=%s]", sessionId, userId);
    }

    protected Session load() {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        Session result = SessionsApi.getInstance().duplicateSession(session, distinctId, sessionId, userId);
        // Side effect: replaces the current session with the duplicate.
        SessionManager.getInstance().setCurrentSession(result);
        return result;
    }

}
