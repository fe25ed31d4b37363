/*
 * Gets one session by id, taken from SessionManager when it holds that id and otherwise fetched
 * from the sessions API and cached there. forceLoad goes to the base class and is also kept for
 * the task name. The task runs only while logged in.
 */
package com.norlato.tasks.sessions;

import com.norlato.api.SessionsApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.SessionManager;
import com.norlato.tasks.CacheableTask;

public class SessionTask extends CacheableTask {

    private final String sessionId;

    /**
     * Used only to build the name.
     */
    private final boolean forceLoad;

    public SessionTask(String sessionId) {
        this(sessionId, false);
    }

    public SessionTask(String sessionId, boolean forceLoad) {
        super(Session.class, forceLoad);
        this.sessionId = sessionId;
        this.forceLoad = forceLoad;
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
    protected Object getCachedResult() {
        return readCached();
    }

    @Override
    protected String getName() {
        // Forced and unforced tasks for the same id get different names.
        return String.format("GetSessionTask[sessionId=%s,forcLoad=%s]", sessionId, forceLoad);
    }

    protected Session readCached() {
        // Returns any cached session without checking its state, completed ones included, unlike
        // the current-session tasks.
        return SessionManager.getInstance().getSession(sessionId);
    }

    protected Session load() {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        final Session result = SessionsApi.getInstance().getSession(session, distinctId, sessionId);
        // Caching the result lets later SessionTask and SessionComponentsTask reads for this id
        // find it.
        SessionManager.getInstance().cacheSession(result);

        return result;
    }

}
