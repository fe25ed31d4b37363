/*
 * Fetches a session's timeline from the timeline API, passing the optional share token. When
 * session components were supplied, the timeline is initialized with them before it is returned.
 * The task runs only while a user is logged in.
 */
package com.norlato.tasks.sessions;

import com.norlato.api.TimelineApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.SessionTimeline;
import com.norlato.api.exception.NotFoundException;
import com.norlato.core.logging.Logger;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.List;

public class TimelineTask extends CacheableTask {

    protected final String sessionId;
    protected final String token;
    /**
     * May be null or empty, in which case the timeline is returned uninitialized.
     */
    protected final List<SessionComponent> sessionComponents;

    public TimelineTask(String sessionId, List<SessionComponent> sessionComponents, String token) {
        super(SessionTimeline.class);
        this.sessionId = sessionId;
        this.sessionComponents = sessionComponents;
        this.token = token;
    }

    @Override
    protected Object execute() {
        return load();
    }

    @Override
    protected String getName() {
        return String.format("GetTimelineTask[sessionId=%s]", sessionId);
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

    protected SessionTimeline load() {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();

        try {
            final SessionTimeline timeline = TimelineApi.getInstance().getTimeline(session, distinctId, sessionId, token);
            // Skips initialize for a null or empty list and logs a debug line instead.
            if (sessionComponents != null && !sessionComponents.isEmpty()) {
                timeline.initialize(sessionComponents);
            } else {
                Logger.d("GetTimelineTask", "Session components is empty!");
            }

            return timeline;
        } catch (NotFoundException e) {
            // NotFoundException leaves load unchanged.
            throw e;
        }
    }

}
