/*
 * Builds TaskManager instances: the default one runs on BackgroundTaskService and sends failures
 * to a handler for unauthorized errors, while the assets one runs on AssetsTaskService with no
 * failure listeners.
 */
package com.norlato.tasks;

import com.norlato.api.exception.UnauthorizedException;
import com.norlato.state.ApplicationState;
import com.norlato.storage.assets.AssetsTaskService;
import com.norlato.tasks.auth.BaseLoginTask;

import java.util.Collections;

public final class TaskManagerFactory {

    public static TaskManager createDefaultManager() {
        final TaskManager manager = new TaskManager();
        manager.setListeners(Collections.<TaskManager.TaskFailureListener>singletonList(new UnauthorizedHandler()));
        return manager;
    }

    public static TaskManager createAssetsManager() {
        return new TaskManager(AssetsTaskService.class);
    }

    private static class UnauthorizedHandler implements TaskManager.TaskFailureListener {

        @Override
        public void onTaskFailed(CacheableTask<?> task, Exception e) {
            // Only an UnauthorizedException causes action: a failed BaseLoginTask logs the user
            // out, and any other task asks for a relogin; all other exceptions are ignored.
            if (e instanceof UnauthorizedException) {
                if (task instanceof BaseLoginTask) {
                    ApplicationState.getInstance().logout();
                } else {
                    ApplicationState.getInstance().relogin();
                }
            }
        }

    }
}
