package com.norlato.tasks.i;

import com.norlato.api.PassesApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * Downloads information about the user's current time passes
 */
public class TimePassTask extends CacheableTask<ProgramPurchase> {

    /**
     * Default constructor
     */
    public TimePassTask() {
        super(ProgramPurchase.class);
    }

    @Override
    protected boolean canExecute() {
        // Runs only for a logged-in user, because the request sends the stored auth session.
        return ApplicationState.getInstance().isLoggedIn();
    }

    /**
     * Loads the current time pass from the API
     *
     * @return the current time pass from the API
     * @throws NorlaToApiException         if the API returns an error
     * @throws NetworkUnreachableException if the network is unreachable
     */
    protected ProgramPurchase fetchTimePass() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse authSession = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        PassesApi api = PassesApi.getInstance();

        // Only the first active pass comes back; any other passes are not fetched by this task.
        return api.getFirstActivePass(authSession, distinctId);
    }

    @Override
    protected ProgramPurchase execute() throws NorlaToApiException, NetworkUnreachableException {
        return fetchTimePass();
    }

    @Override
    protected String getName() {
        // A fixed name, independent of the class name.
        return "GetCurrentTimePassTask";
    }
}
