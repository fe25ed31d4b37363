/*
 * Gets the user's current program session, preferring the one SessionManager holds.
 * getCachedResult offers that session to the base class only while it is neither completed nor
 * abandoned. Otherwise load asks the sessions API and stores the returned session back in
 * SessionManager, where later reads find it. forceLoad is passed to the base class.
 */
package com.norlato.tasks.sessions;

import com.norlato.api.SessionsApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.api.exception.NotFoundException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.SessionManager;
import com.norlato.tasks.CacheableTask;

public class CurrentProgramSessionTask extends CacheableTask {

    public CurrentProgramSessionTask() {
        // Defaults to no forced loading.
        this(false);
    }

    public CurrentProgramSessionTask(boolean forceLoad) {
        super(SessionLoadResult.class, forceLoad);
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

    @Override
    protected Object execute() throws NotFoundException {
        return load();
    }

    @Override
    protected Object getCachedResult() {
        return readCached();
    }

    protected SessionLoadResult readCached() {
        final Session session = SessionManager.getInstance().getCurrentSession();
        // A missing, completed or abandoned session gives null, meaning there is no usable cached
        // result.
        if (session == null || session.getCompleteDate() != null || session.getAbandonDate() != null) {
            return null;
        }

        // Wraps the cached session in a new SessionLoadResult whose only field set here is
        // session.
        final SessionLoadResult result = new SessionLoadResult();
        result.session = session;
        return result;

    }

    protected SessionLoadResult load() throws NotFoundException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        SessionLoadResult result = SessionsApi.getInstance().getCurrentProgramSession(session, distinctId);
        // Replaces SessionManager's current session with whatever the API returned, so the next
        // readCached sees it.
        SessionManager.getInstance().setCurrentSession(result.session);
        return result;
    }

    @Override
    protected String getName() {
        return "GetCurrentProgramSessionTask";
    }
}
