/*
 * Fetches a session by id and share token through the sessions API. It overrides neither
 * canExecute nor getCachedResult, and it stores nothing in SessionManager.
 */
package com.norlato.tasks.sessions;

import com.norlato.api.SessionsApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

public class SharedSessionTask extends CacheableTask {

    private final String sessionId;
    private final String token;

    public SharedSessionTask(String sessionId, String token) {
        super(Session.class);

        this.sessionId = sessionId;
        this.token = token;
    }

    @Override
    protected Object execute() {
        return load();
    }

    @Override
    protected String getName() {
        // The token appears in the task name, as it does for SharedSessionComponentsTask.
        return String.format("GetSharedSessionTask[sessionId=%s, token=%s]", sessionId, token);
    }

    protected Session load() {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

       return SessionsApi.getInstance().getSharedSession(session, distinctId, sessionId, token);
    }

}
