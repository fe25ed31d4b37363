/*
 * Sends the user's consent for one GDPR category to the server with the current session and
 * distinct id, and returns no value. The category is part of getName, so tasks for different
 * categories get different names.
 */
package com.norlato.tasks.user;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.GdprCategory;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * Task for communicating the consent response to the API.
 */
public class AffirmConsentTask extends CacheableTask {

    /**
     * Set once in the constructor and read by both affirmConsent and getName.
     */
    private GdprCategory category;

    public AffirmConsentTask(GdprCategory category) {
        super(Void.class);
        this.category = category;
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkException {
        return affirmConsent();
    }

    protected Void affirmConsent() throws NorlaToApiException, NetworkException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        UserApi2.getInstance().updateConsent(session, distinctId, category);
        return null;
    }

    @Override
    protected String getName() {
        // For a category whose toString is X, this gives "AffirmConsentTask[X]".
        return String.format("AffirmConsentTask[%s]", this.category);
    }
}
