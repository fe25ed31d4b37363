package com.norlato.tasks.d;

import com.norlato.api.GroupChallengeApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.promotion.Promotion;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * Downloads the user's current group challenge
 */
public class CurrentChallengeTask extends CacheableTask<Promotion> {

    /**
     * Default constructor
     */
    public CurrentChallengeTask() {
        super(Promotion.class);
    }

    @Override
    protected boolean canExecute() {
        // Runs only for a logged-in user, because the request below sends the stored auth session.
        return ApplicationState.getInstance().isLoggedIn();
    }

    /**
     * Loads the current group challenge from the API
     *
     * @return the current group challenge from the API
     * @throws NorlaToApiException           if NorlaToApi throws an API Exception
     * @throws NetworkUnreachableException   if the network is unreachable
     */
    protected Promotion fetchCurrentChallenge() throws NorlaToApiException, NetworkUnreachableException {
        // Read at run time, so a task created before login still picks up the later session.
        LoginResponse authSession = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        GroupChallengeApi api = GroupChallengeApi.getInstance();

        // The promotion is returned exactly as the API gives it, with no filtering here.
        return api.getCurrentGroupChallenge(authSession, distinctId);
    }

    @Override
    protected Promotion execute() throws NorlaToApiException, NetworkUnreachableException {
        return fetchCurrentChallenge();
    }

    @Override
    protected String getName() {
        return "GetCurrentChallengeTask";
    }
}
