/*
 * Loads the privacy policy text through GetGdprContentTask for the configured base URL and takes
 * the account software features section from the response. Submitting agreement makes no request
 * and completes at once.
 */
package com.norlato.pt.ui.onboarding.privacy;

import com.norlato.api.domain.user.ScreenText;
import com.norlato.api.domain.user.UserConsents;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.TaskManager;
import com.norlato.tasks.user.GetGdprContentTask;

/**
 * Default impl for PrivacyPolicyDataSource
 */

public class PrivacyPolicyDataSourceImpl implements PrivacyPolicyContract.PrivacyPolicyDataSource {

    private TaskManager tasks;
    private String baseUrl;

    PrivacyPolicyDataSourceImpl(TaskManager tasks, String baseUrl) {
        this.tasks = tasks;
        this.baseUrl = baseUrl;
    }

    @Override
    public void submitAgreement(final AgreeCallback agreeCallback) {
        // Calls back synchronously, so the presenter's showProgress and hideProgress run back to
        // back within one click.
        agreeCallback.onSubmitted();
    }

    @Override
    public void loadPolicy(final PolicyLoadCallback loadCallback) {
        tasks.execute(new GetGdprContentTask(baseUrl), new TaskListener<UserConsents>() {
            @Override
            protected void onSuccess(UserConsents consents) {
                super.onSuccess(consents);
                // A null response or missing consents produces null content rather than an error.
                ScreenText content = consents != null && consents.getConsents() != null
                        ? consents.getConsents().getAccountSoftwareFeatures() : null;
                loadCallback.onLoaded(content);
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);
                loadCallback.onError(e);
            }
        });
    }


}
