package com.norlato.tasks.k;

import com.norlato.api.ProgramApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.program.UserProgram;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * For setting the user's current program
 */
public final class SetProgramTask extends CacheableTask<UserProgram> {

    /**
     * The ID of the program to set as the active program
     */
    private final String programId;

    /**
     * Creates the task.
     *
     * @param programId The ID of the program to set as the active program
     */
    public SetProgramTask(final String programId) {
        super(UserProgram.class);
        this.programId = programId;
    }

    @Override protected boolean canExecute() {
        // Runs only for a logged-in user, because the request sends the stored auth session.
        return ApplicationState.getInstance().isLoggedIn();
    }

    /**
     * Enrolls the user in the program with the stored ID.
     *
     * @return The user program
     */
    protected UserProgram setProgram() {
        LoginResponse authSession = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        ProgramApi api = ProgramApi.getInstance();

        // Each run sends the enrollment again with the stored programId, null included, and
        // returns the API's user program.
        return api.enrollProgram(authSession, distinctId, programId);
    }

    @Override protected UserProgram execute() {
        return setProgram();
    }

    @Override protected String getName() {
        // The name carries the programId, so tasks for different programs get different names.
        return String.format("SetCurrentProgramTask[programId=%s]", programId);
    }
}
