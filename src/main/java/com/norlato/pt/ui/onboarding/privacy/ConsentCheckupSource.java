/*
 * Asks the task layer whether the user has granted the SETTINGS_CHECKUP GDPR category and passes
 * the answer to one ConsentCheckListener. A failed task is reported as consent given, so the
 * caller only receives false from a successful response.
 */
package com.norlato.pt.ui.onboarding.privacy;

import com.norlato.api.domain.user.GdprCategory;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.TaskManager;
import com.norlato.tasks.user.GetConsentStatusTask;

/**
 * Checks for settings checkup consent of the user
 */

public class ConsentCheckupSource implements ConsentVerificationContract.ConsentChecker {

    /**
     * May be null; in that case checkConsent does nothing and the listener is never called.
     */
    private TaskManager taskManager;

    ConsentCheckupSource(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    public void checkConsent(final ConsentCheckListener listener) {
        if (taskManager != null) {
            // Results arrive through the anonymous TaskListener. Each override calls super first
            // so that the base listener's own handling still runs.
            taskManager.execute(
                    new GetConsentStatusTask(GdprCategory.SETTINGS_CHECKUP),
                    new TaskListener<Boolean>() {
                        @Override
                        protected void onSuccess(Boolean userHasConsent) {
                            super.onSuccess(userHasConsent);
                            if (listener != null) {
                                listener.onConsentChecked(userHasConsent);
                            }
                        }

                        @Override
                        protected void onFailure(Exception e) {
                            super.onFailure(e);
                            // treat errors as consent given
                            if (listener != null) {
                                listener.onConsentChecked(true);
                            }
                        }
                    }
            );
        }
    }
}
