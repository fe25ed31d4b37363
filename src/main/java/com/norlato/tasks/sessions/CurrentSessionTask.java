/*
 * Gets the user's current freestyle session, preferring the one SessionManager holds while it is
 * neither completed nor abandoned. Otherwise load fetches the session from the sessions API and
 * stores it as the current freestyle session. forceLoad is passed to the base class.
 */
package com.norlato.tasks.sessions;

import com.norlato.api.SessionsApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.SessionManager;
import com.norlato.tasks.CacheableTask;

public class CurrentSessionTask extends CacheableTask {

    public CurrentSessionTask() {
        // Defaults to no forced loading.
        this(false);
    }

    public CurrentSessionTask(boolean forceLoad) {
        super(Session.class, forceLoad);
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

    protected Session readCached() {
        final Session session = SessionManager.getInstance().getCurrentFreestyleSession();
        // Completed or abandoned sessions are not returned from the cache, so they are loaded
        // again.
        if (session == null || session.getCompleteDate() != null || session.getAbandonDate() != null) {
            return null;
        }

        return session;
    }

    protected Session load() {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        Session result = SessionsApi.getInstance().getCurrentSession(session, distinctId);
        // Stores the fetched session as the current freestyle session, so later readCached calls
        // return it.
        SessionManager.getInstance().setCurrentFreestyleSession(result);
        return result;
    }

    @Override
    protected String getName() {
        return "GetCurrentSessionTask";
    }
}
