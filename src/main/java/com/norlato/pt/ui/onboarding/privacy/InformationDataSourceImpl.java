/*
 * Runs GetConsentStatusTask for the settings checkup category on the given TaskManager and turns
 * its Boolean into the callback's pending flag. A null result and any failure both count as
 * pending, so only an explicit false reports the checkup as done. Without a TaskManager nothing
 * runs and the callback is never called.
 */
package com.norlato.pt.ui.onboarding.privacy;

import com.norlato.api.domain.user.GdprCategory;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.TaskManager;
import com.norlato.tasks.user.GetConsentStatusTask;

/**
 * Default impl for InformationDataSource
 */

public class InformationDataSourceImpl implements InformationContract.InformationDataSource {

    private TaskManager taskManager;

    InformationDataSourceImpl(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    public void loadInformation(final InformationLoadCallback callback) {
        if (taskManager != null) {
            taskManager.execute(
                    new GetConsentStatusTask(GdprCategory.SETTINGS_CHECKUP),
                    new TaskListener<Boolean>() {
                        @Override
                        protected void onSuccess(Boolean requiresConsent) {
                            super.onSuccess(requiresConsent);
                            if (callback != null) {
                                // requiresConsent doubles as the pending flag: null and true give
                                // true, false gives false.
                                callback.onLoaded(requiresConsent == null || requiresConsent);
                            }
                        }

                        @Override
                        protected void onFailure(Exception e) {
                            super.onFailure(e);
                            // treat errors as checkup still pending
                            if (callback != null) {
                                callback.onLoaded(true);
                            }
                        }
                    }
            );
        }
    }
}
