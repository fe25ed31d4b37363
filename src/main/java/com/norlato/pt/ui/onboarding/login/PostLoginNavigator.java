/*
 * Decides where a user goes after logging in. start fetches the service catalog and opens the
 * Fitbit account screen if the fitbit service is absent or not connected; otherwise, or if the
 * fetch fails, it requests the GDPR status. A required consent reaffirmation opens the privacy
 * update. A settings checkup opens its verification screen when the app config requires it.
 * Without either, the callback opens home. Errors go to the callback, and retry resumes from the
 * GDPR step.
 */
package com.norlato.pt.ui.onboarding.login;

import android.content.Context;

import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.auth.Service;
import com.norlato.api.domain.user.GdprCategory;
import com.norlato.api.domain.user.GdprData;
import com.norlato.api.domain.user.GdprStatusAttributes;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.ui.onboarding.connection.FitbitAccountActivity;
import com.norlato.pt.ui.onboarding.privacy.DataPrivacyUpdateActivity;
import com.norlato.pt.ui.onboarding.privacy.SettingsCheckupVerificationActivity;
import com.norlato.state.AppConfigManager;
import com.norlato.state.ServiceCatalog;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.user.GetGdprStatusTask;

import java.util.Set;

public class PostLoginNavigator {
    /**
     * Context used to start each next screen. The GDPR handlers stop early when it is null.
     */
    private Context context;

    public PostLoginNavigator(Context context) {
        this.context = context;
    }

    /**
     * The callback is optional; while it is unset, errors and the home step are dropped silently.
     */
    private LoginCallback callback;

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * Call setCallback first, so that errors and home navigation reach the caller.
     */
    public void start() {
        ServiceCatalog.getInstance().fetchServices(new ServiceCatalog.Callback() {
            @Override
            public void onSuccess() {
                Service fitbit = ServiceCatalog.getInstance().findService("fitbit");

                // A missing fitbit entry counts as not connected, so it also leads to the account
                // screen.
                boolean isConnected = fitbit != null && fitbit.isConnected();

                if (!isConnected) {
                    FitbitAccountActivity.startMe(context);
                } else {
                    checkPostLoginScreens();
                }
            }

            @Override
            public void onError(Exception e) {
                // A failed catalog fetch does not stop the flow; it goes straight to the GDPR
                // check.
                checkPostLoginScreens();
            }
        });
    }

    private void checkPostLoginScreens() {
        NorlaToApplication.getInstance().getTaskManager().execute(new GetGdprStatusTask(), new TaskListener<GdprData>() {
            @Override
            protected void onSuccess(GdprData data) {
                if (context == null) {
                    return;
                }

                if (data != null && data.getGdprStatus() != null && data.getGdprStatus().getAttributes() != null) {
                    GdprStatusAttributes gdprAttributes = data.getGdprStatus().getAttributes();
                    Set<GdprCategory> categories = gdprAttributes.getRequiredConsents();
                    if (categories != null) {
                        // Reaffirmation is checked first, so when both categories are required,
                        // only the privacy update opens.
                        if (categories.contains(GdprCategory.CONSENT_REAFFIRMATION)) {
                            DataPrivacyUpdateActivity.startMe(context, gdprAttributes.getContentBaseUrl());

                            return;
                        } else if (categories.contains(GdprCategory.SETTINGS_CHECKUP)) {
                            // Settings checkup
                            // Show it only if the app config requires it
                            AppConfigManager.getInstance().addListener(new AppConfigManager.ConfigListener() {
                                @Override
                                public void onConfigLoaded(AppConfig config) {
                                    // The checkup screen opens only when a loaded config is
                                    // present and flags the checkup as required. A null config or
                                    // a failed load leads home instead.
                                    AppConfig.NorlaToConfig norlatoConfig = null;
                                    if (config != null) {
                                        norlatoConfig = config.getNorlaToConfig();
                                    }

                                    if (norlatoConfig != null && norlatoConfig.isSettingsCheckupRequired()) {
                                        SettingsCheckupVerificationActivity.startMe(context);
                                    } else {
                                        navigateNext(context);
                                    }
                                }

                                @Override
                                public void onConfigFailed(AppConfig config, Exception e) {
                                    navigateNext(context);
                                }
                            });

                            // Returning here keeps home from opening before the config listener
                            // decides.
                            return;
                        }
                    }
                } else {
                    notifyError(new Exception());
                }

                navigateNext(context);
            }

            @Override
            protected void onFailure(Exception e) {
                if (context != null) {
                    notifyError(e);
                }
            }
        });
    }

    private void notifyError(Exception e) {
        if (this.callback != null) {
            this.callback.onLoginError(e);
        }
    }

    private void navigateNext(Context context) {
        if (this.callback != null) {
            this.callback.openHome(context);
        }
    }

    /**
     * Repeats only the GDPR step, not the catalog fetch or the Fitbit connection check.
     */
    public void retry() {
        checkPostLoginScreens();
    }

}
