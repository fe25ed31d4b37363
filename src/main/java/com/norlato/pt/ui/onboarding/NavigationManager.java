/*
 * Decides whether onboarding can go on. It checks the connected-services state, fetches the user's
 * GDPR data and stores it in AppState, and reads the app config. It then calls the navigation
 * listener, or hands a typed exception to the error listener. The constructor installs an
 * OnboardingNavigator, plus an OnboardingErrorHandler that is given checkGdprAndNavigate as its
 * callback so the check can run again. Each call to checkGdprAndNavigate replaces the held
 * subscription, which cancel disposes.
 */
package com.norlato.pt.ui.onboarding;

import android.content.Context;

import androidx.fragment.app.g_2;

import com.norlato.api.ApiSchedulers;
import com.norlato.api.UserApi;
import com.norlato.api.domain.user.GdprCategory;
import com.norlato.mappers.GdprStatusMapper;
import com.norlato.state.AppState;
import com.norlato.state.ConfigState;
import com.norlato.state.ConnectedServices;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.l;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.w;

import java.util.Set;

public class NavigationManager {
    public interface NavigationListener {
        void navigate();
    }

    public interface ErrorListener {
        void onError(Exception exception);
    }

    /**
     * Signals that there is no connected-services state and no fitbit connection.
     */
    class FitbitConnectException extends Exception { }
    /**
     * Carries the GDPR content base URL so the error side can use it when consent must be
     * reaffirmed.
     */
    class DataPrivacyUpdateException extends Exception {
        private String contentBaseUrl;

        DataPrivacyUpdateException(String url) {
            contentBaseUrl = url;
        }

        String getContentBaseUrl() {
            return contentBaseUrl;
        }
    }
    /**
     * Signals that the config requires a settings checkup.
     */
    class SettingsCheckupVerificationException extends Exception { }

    private NavigationListener navigator;
    private ErrorListener errorListener;
    private Disposable subscription = Disposables.b();

    public NavigationManager(Context context, g_2 fragmentManager) {
        navigator = new OnboardingNavigator(context);
        // Passing checkGdprAndNavigate lets the error handler restart the whole check.
        errorListener = new OnboardingErrorHandler(context, fragmentManager, NavigationManager.this::checkGdprAndNavigate);
    }

    public void checkGdprAndNavigate () {
        subscription = ConnectedServices
                .getInstance()
                .observeState()
                .N()
                .r(state -> {
                    // An absent state fails only when fitbit is also not connected; otherwise the
                    // state continues, even when it is absent.
                    if (state.orNull() == null && !ConnectedServices.getInstance().isConnected("fitbit")) {
                        return w.o(new FitbitConnectException());
                    } else {
                        return w.x(state);
                    }
                })
                .s(state -> UserApi.getInstance()
                        .getGdprData(AppState.getInstance().getUserId())
                        .K(Schedulers.b())
                        .n(data -> AppState.getInstance().setGdprStatus(GdprStatusMapper.map(data)))
                        .y(data -> {
                            // A response without a status or attributes fails with a bare
                            // Exception that has no message.
                            if (data.getStatus() == null || data.getStatus().getAttributes() == null) {
                                throw new Exception();
                            }
                            return data.getStatus().getAttributes();
                        })
                        .q(attributes -> attributes.getCategories() != null)
                        .y(attributes -> {
                            Set<GdprCategory> categories = attributes.getCategories();
                            // Consent reaffirmation is tested before the settings checkup and
                            // takes precedence over it.
                            if (categories.contains(GdprCategory.CONSENT_REAFFIRMATION)) {
                                throw new DataPrivacyUpdateException(attributes.getContentBaseUrl());
                            } else {
                                return categories;
                            }
                        })
                        .o(set -> set.contains(GdprCategory.SETTINGS_CHECKUP))
                        .p(set -> ConfigState.getInstance().getConfig())
                        .p(settings -> {
                            // A missing config, or one that does not require the checkup, takes
                            // the l.m() branch; a required checkup yields
                            // SettingsCheckupVerificationException.
                            if (settings.get() == null || !settings.get().isSettingsCheckupRequired()) {
                                return l.m();
                            } else {
                                return l.n(new SettingsCheckupVerificationException());
                            }
                        })
                        .w())
                .l(ApiSchedulers.applyCompletable())
                .F(
                        () -> navigator.navigate(),
                        error -> errorListener.onError((Exception)error)
                );
    }

    /**
     * Disposes only the subscription from the latest checkGdprAndNavigate call.
     */
    public void cancel() {
        subscription.dispose();
    }

    /**
     * The callbacks read the listener fields when they run, so a listener set after a check starts
     * still gets that check's outcome.
     */
    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigator = navigationListener;
    }
}
