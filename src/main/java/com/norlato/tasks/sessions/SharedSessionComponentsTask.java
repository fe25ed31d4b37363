/*
 * Loads a session's components through its share token and filters them by type, as the parent
 * does. readCached always returns null, so the SessionManager cache is never used, and load writes
 * the components into no session. The inherited canExecute still requires a login.
 */
package com.norlato.tasks.sessions;

import com.norlato.api.SessionComponentApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;

import java.util.EnumSet;
import java.util.List;

public class SharedSessionComponentsTask extends SessionComponentsTask {

    /**
     * Sent with the request and shown in the task name.
     */
    protected final String token;

    public SharedSessionComponentsTask(String sessionId, String token,
                                       EnumSet<SessionComponent.ComponentType> componentTypes) {

        // Uses the two-argument parent constructor, so forceLoad is false and no Session is kept.
        super(sessionId, componentTypes);
        this.token = token;
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
        return load();
    }

    @Override
    protected Object getCachedResult() {
        return readCached();
    }

    @Override
    protected ComponentList readCached() {
        // Always null, so there is never a cached result.
        return null;
    }

    @Override
    protected ComponentList load() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        List<SessionComponent> components =
                SessionComponentApi.getInstance().getSessionComponentsByToken(session, distinctId, sessionId, token);

        // componentTypes is non-null after the parent constructor, so this is always a filtered
        // copy.
        return new ComponentList(ComponentList.filterByType(components, componentTypes));
    }

    @Override
    protected String getName() {
        return String.format("GetSharedSessionComponentsTask[sessionId=%s, token=%s]", sessionId, token);
    }
}
