package com.norlato.tasks.k;

import com.norlato.api.ProgramApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.program.Program;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.core.collections.ListFilters;
import com.norlato.pt.ui.programs.ProgramType;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the programs list from the API
 */
public class ProgramsTask extends CacheableTask<ProgramsTask.ProgramsResult> {
    /**
     * Default constructor
     */
    public ProgramsTask() {
        super(ProgramsResult.class);
    }

    @Override
    protected boolean canExecute() {
        // Runs only for a logged-in user, because the request sends the stored auth session.
        return ApplicationState.getInstance().isLoggedIn();
    }

    protected ProgramsResult fetchAllPrograms() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse authSession = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        ProgramApi api = ProgramApi.getInstance();

        List<Program> fetched = api.getPrograms(authSession, distinctId);
        // remove empty values from list
        List<Program> allPrograms = ListFilters.filter(fetched, new ListFilters.Predicate<Program>() {
            @Override
            public boolean test(Program program) {
                // Keeps only non-null programs whose id ProgramType.fromId recognises, so every
                // result maps to a known ProgramType. Unknown ids are dropped silently rather than
                // failing.
                return program != null
                        && ProgramType.fromId(program.getId()) != null; // do not return programs that we don't know the ID of
            }
        });

        // Copies into a new ArrayList, so the result does not depend on the list type that
        // ListFilters.filter returns.
        ArrayList<Program> programs = new ArrayList<Program>(allPrograms);
        return new ProgramsResult(programs);
    }

    @Override
    protected ProgramsResult execute() throws NorlaToApiException, NetworkUnreachableException {
        return fetchAllPrograms();
    }

    @Override
    protected String getName() {
        return "GetAllProgramsTask";
    }

    /**
     * The result of the task, as a list of programs
     */
    public static class ProgramsResult {
        /**
         * The list of programs returned from the task
         */
        public final List<Program> programs;

        /**
         * Default constructor
         *
         * @param programs The list of programs downloaded
         */
        public ProgramsResult(List<Program> programs) {
            // Stored without copying; callers share this list.
            this.programs = programs;
        }
    }
}
