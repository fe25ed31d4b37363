/*
 * Loads the moves and the session for one session id through the task manager, reports the results
 * to the presenter's callbacks, and completes the rated moves on save. Both loads do nothing when
 * the session id is null, so no callback runs. Saving goes through the session manager one
 * component at a time.
 */
package com.norlato.pt.ui.session.groupfeedback;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.state.SessionManager;
import com.norlato.tasks.BackoffRetryPolicy;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.TaskManager;
import com.norlato.tasks.sessions.ComponentList;
import com.norlato.tasks.sessions.SessionComponentsTask;
import com.norlato.tasks.sessions.SessionTask;

import java.util.Collection;
import java.util.EnumSet;

class TaskMoveGroupDataSource implements MoveGroupContract.MoveGroupDataSource {
    private TaskManager taskManager;
    private String sessionId;

    TaskMoveGroupDataSource(TaskManager taskManager, String sessionId)
    {
        this.taskManager = taskManager;
        this.sessionId = sessionId;
    }

    @Override
    public void loadMoves(MoveGroupContract.MovesLoadCallback callback)
    {
        if (sessionId != null) {
            // Requests only components of type MOVE and retries with backoff; the session request
            // sets no retry policy.
            taskManager.execute(new SessionComponentsTask(sessionId, EnumSet.of(SessionComponent.ComponentType.MOVE)).retryPolicy(new BackoffRetryPolicy()), new TaskListener<ComponentList>() {
                @Override
                public void onSuccess(ComponentList components) {
                    super.onSuccess(components);

                    // A null result calls neither callback.
                    if(components != null && callback != null) {
                        // The whole list is passed on unfiltered; the presenter does the
                        // filtering.
                        callback.onMovesLoaded(components.components);
                    }
                }

                @Override
                protected void onFailure(Exception e) {
                    super.onFailure(e);

                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            });
        }
    }

    @Override
    public void loadSession(MoveGroupContract.SessionLoadCallback callback) {
        if (sessionId != null) {
            taskManager.execute(new SessionTask(sessionId), new TaskListener<Session>() {
                @Override
                protected void onSuccess(Session session) {
                    super.onSuccess(session);

                    if (callback != null) {
                        callback.onSessionLoaded(session);
                    }
                }

                @Override
                protected void onFailure(Exception e) {
                    super.onFailure(e);

                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            });
        }
    }

    @Override
    public void saveMoves(Collection<SessionComponent> components, Session session) {
        for (SessionComponent component : components) {
            // A row the user never touched has no difficulty; 5 is the value a NORMAL pick
            // produces, which matches how such rows were displayed.
            if (component.getDifficulty() == null) {
                component.setDifficulty(5);
            }

            // The default is set first so that the completed component always carries a
            // difficulty.
            SessionManager.getInstance().completeComponent(component, session);
        }
    }
}
