/*
 * Fetches the remote app configuration as a cacheable task: execute delegates to fetchAppConfig,
 * which reads the current auth session and distinct ID from their singletons and passes both to
 * the config API, returning its result unchanged.
 */
package com.norlato.tasks.e;

import com.norlato.api.ConfigApi;
import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * A task for obtaining remote configuration data.
 */
public class AppConfigTask extends CacheableTask<AppConfig> {

    /**
     * Default constructor.
     */
    public AppConfigTask() {
        super(AppConfig.class);
    }

    /**
     * Loads the app's configuration.
     *
     * @return The task result.
     */
    protected AppConfig fetchAppConfig() {
        // Session and distinct ID are read when the task runs, not when it is built, so a task
        // created before login uses the session current at execution time.
        LoginResponse authSession = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        ConfigApi api = ConfigApi.getInstance();

        return api.getConfig(authSession, distinctId);
    }

    @Override
    protected AppConfig execute() {
        return fetchAppConfig();
    }

    @Override
    protected String getName() {
        return "GetAppConfigTask";
    }
}
