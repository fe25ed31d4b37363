/*
 * Submits the given fitness preferences as the user's assessment, using the current auth session
 * and distinct id, and returns no value. It does not override canExecute, so it adds no login
 * check of its own.
 */
package com.norlato.tasks.user;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.FitnessPreferences;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * Task for submitting the user's assessment.
 */
public class AddAssessmentTask extends CacheableTask {

    private final FitnessPreferences assessment;

    public AddAssessmentTask(FitnessPreferences assessment) {
        super(Void.class);
        this.assessment = assessment;
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkException {
        return addAssessment();
    }

    /**
     * Returns null as the Void result; API and network failures leave through the declared
     * exceptions.
     */
    protected Void addAssessment() throws NorlaToApiException, NetworkException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        UserApi2.getInstance().submitAssessment(session, distinctId, assessment);
        return null;
    }

    @Override
    protected String getName() {
        return "AddAssessmentTask";
    }
}
