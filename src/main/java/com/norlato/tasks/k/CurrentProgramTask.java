package com.norlato.tasks.k;

import com.norlato.api.ProgramApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.ProgramManager;
import com.norlato.tasks.CacheableTask;

/**
 * Downloads the user's current program
 */
public class CurrentProgramTask extends CacheableTask<UserProgram> {
    /**
     * Default constructor
     */
    public CurrentProgramTask() {
        super(UserProgram.class);
    }

    @Override
    protected boolean canExecute() {
        // Runs only for a logged-in user, because the request sends the stored auth session.
        return ApplicationState.getInstance().isLoggedIn();
    }

    @Override
    protected UserProgram getCachedResult() {
        // The cached value comes from ProgramManager, passed through getCachedProgram's completion
        // check.
        return getCachedProgram();
    }

    /**
     * Gets the user program if it is not yet completed, otherwise null.
     *
     * @return The cached user program
     */
    protected UserProgram getCachedProgram() {
        UserProgram program = ProgramManager.getInstance().getProgram();
        // A completed program is treated like having none, so it is never served from the cache.
        if(program != null && program.isCompleted()) {
            // the user has cached a completed course, don't return it
            program = null;
        }
        return program;
    }

    /**
     * Loads the current program from the API
     *
     * @return the current program from the API
     * @throws NorlaToApiException           if NorlaToApi throws an API Exception
     * @throws NetworkUnreachableException   if the network is unreachable
     */
    protected UserProgram fetchCurrentProgram() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse authSession = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        ProgramApi api = ProgramApi.getInstance();

        // Only the cached path drops completed programs; whatever the API returns here is passed
        // on unchanged.
        return api.getActiveProgram(authSession, distinctId);
    }

    @Override
    protected UserProgram execute() throws NorlaToApiException, NetworkUnreachableException {
        return fetchCurrentProgram();
    }

    @Override
    protected String getName() {
        return "GetCurrentUserProgramTask";
    }
}
