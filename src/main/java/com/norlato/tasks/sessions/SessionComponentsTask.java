/*
 * Loads the components of one session and returns the ones whose type is in the requested set.
 * getCachedResult serves them from the session SessionManager holds for the id, as long as that
 * session has components. Otherwise load fetches every component from the API and writes the full
 * list back into the cached session and into any Session given to the constructor, then filters
 * it. SharedSessionComponentsTask extends this class and uses sessionId and componentTypes.
 */
package com.norlato.tasks.sessions;

import com.norlato.api.SessionComponentApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.SessionManager;
import com.norlato.tasks.CacheableTask;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class SessionComponentsTask extends CacheableTask {


    protected final String sessionId;
    /**
     * Set only by the Session constructors and null otherwise; load fills its components.
     */
    private Session session;
    /**
     * Never null after construction, because a null argument becomes every type, so filterByType
     * always returns a filtered copy.
     */
    protected final EnumSet<SessionComponent.ComponentType> componentTypes;

    /**
     * Defaults to disabling force loading.
     */
    public SessionComponentsTask(String sessionId, EnumSet<SessionComponent.ComponentType> componentTypes) {
        this(sessionId, componentTypes, false);
    }

    public SessionComponentsTask(String sessionId, EnumSet<SessionComponent.ComponentType> componentTypes, boolean forceLoad) {
        super(ComponentList.class, forceLoad);

        this.sessionId = sessionId;
        this.componentTypes = componentTypes != null ? componentTypes : EnumSet.allOf(SessionComponent.ComponentType.class);
    }

    /**
     * If a session object is given, its components are populated as well.
     */
    public SessionComponentsTask(Session session, EnumSet<SessionComponent.ComponentType> componentTypes) {
        this(session, componentTypes, false);
    }

    /**
     * If a session object is given, its components are populated as well.
     */
    public SessionComponentsTask(Session session, EnumSet<SessionComponent.ComponentType> componentTypes, boolean forceLoad) {
        super(ComponentList.class, forceLoad);

        // The session must be non-null, since its id is read here.
        this.sessionId = session.getId();
        this.session = session;
        this.componentTypes = componentTypes != null ? componentTypes : EnumSet.allOf(SessionComponent.ComponentType.class);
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
    protected Object getCachedResult() {
        return readCached();
    }

    @Override
    protected String getName() {
        return String.format("GetSessionComponentsTask[sessionId=%s]", sessionId);
    }

    protected ComponentList readCached() {
        final Session session = SessionManager.getInstance().getSession(sessionId);
        // An empty component list counts as not cached, so a session that has no components is
        // fetched again on every run.
        if (session == null || session.getComponents().isEmpty()) {
            return null;
        }

        // Returns a filtered copy, so changes to the result do not touch the cached session's
        // list.
        return new ComponentList(ComponentList.filterByType(session.getComponents(), componentTypes));
    }

    protected ComponentList load() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        List<SessionComponent> components = SessionComponentApi.getInstance().getSessionComponents(session, distinctId, sessionId);

        final Session cachedSession = SessionManager.getInstance().getSession(sessionId);
        if (cachedSession != null) {
            // The cached session gets the full, unfiltered list.
            cachedSession.setComponents(components);
        }

        if(this.session != null) {
            // The given session gets its own copy of the full list rather than the object passed
            // to the cached session.
            this.session.setComponents(new ArrayList<SessionComponent>(components));
        }

        // Filtering comes after the write-back, so the sessions keep every type while the result
        // holds only the requested ones. Example: requested {X} and the API returns X and Y; the
        // sessions get X and Y, and the result gets X.
        List<SessionComponent> resultComponents = ComponentList.filterByType(components, componentTypes);

        return new ComponentList(resultComponents);
    }
}
