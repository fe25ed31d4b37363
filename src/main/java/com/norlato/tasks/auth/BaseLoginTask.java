package com.norlato.tasks.auth;

import android.content.Intent;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.norlato.BuildType;
import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.SessionsApi;
import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.BadTokenException;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.pt.AppConstants;
import com.norlato.state.ApplicationState;
import com.norlato.state.AppStatePrefs;
import com.norlato.state.DistinctIdStorage;
import com.norlato.state.SessionManager;
import com.norlato.state.UserSavedState;
import com.norlato.storage.assets.AssetsManager;
import com.norlato.tasks.CacheableTask;

/**
 * Abstract Task for performing logins.
 * This class takes care of loading the User for the acquired auth token and
 * storing the resulting application state (auth session, user, current session).
 *
 * Subclasses need to override fetchAuthToken.
 */
public abstract class BaseLoginTask extends CacheableTask {

    public BaseLoginTask() {
        super(User.class);
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkException {
        return performLogin();
    }

    /**
     * Gets a token from the subclass, then loads the user and saves the application state. Every
     * following step needs the token, so a failed fetchAuthToken stops the login before anything
     * is saved.
     */
    protected User performLogin() throws NorlaToApiException, NetworkException {
        try {
            // fetch auth token
            LoginResponse login = fetchAuthToken();
            AnalyticsManager.getInstance().setSuperProperty("Authentication", AppStatePrefs.getLastAuthService());
            AnalyticsManager.getInstance().track("User login");

            // fetch user
            String distinctId = DistinctIdStorage.getInstance().getDistinctId();
            // From here on, the user's own distinct id replaces the stored one for the session
            // load. The id is not written back to DistinctIdStorage.
            User user = UserApi2.getInstance().getUser(login, distinctId);
            if (user != null) {
                distinctId = user.getDistinctId();
            }

            // save session
            ApplicationState.getInstance().setAuthSession(login);

            // save user
            ApplicationState.getInstance().setUser(user);

            // user has no completed sessions yet
            if (user != null && user.hasNoCompletedSessions()) {
                UserSavedState.setAssessmentRequired(true);
                UserSavedState.setAssessmentCompleted(false);
            }

            // The user's id, email and name go to crash reports only in DEBUG and QA builds. Empty
            // email or name values are not sent.
            if (user != null && (AppConstants.BUILD_TYPE == BuildType.DEBUG || AppConstants.BUILD_TYPE == BuildType.QA)) {
                Crashlytics.setUserIdentifier(user.getId());
                if (!TextUtils.isEmpty(user.getEmail())) {
                    Crashlytics.setUserEmail(user.getEmail());
                }
                if (!TextUtils.isEmpty(user.getName())) {
                    Crashlytics.setUserName(user.getName());
                }
            }

            // load and save current session
            if (UserSavedState.isAssessmentRequired() == false) {
                try {
                    SessionLoadResult sessionResult = SessionsApi.getInstance().loadSession(login, distinctId);
                    // The null check adds nothing, since instanceof is false for null. The session
                    // counts as available unless the load reported NeedsAssessmentException.
                    if ((sessionResult.exception == null) || !(sessionResult.exception instanceof SessionsApi.NeedsAssessmentException)) {
                        UserSavedState.setSessionAvailable(true);
                    }

                    // Runs even when the result carries an exception. Any exception thrown in this
                    // block is swallowed, so a failed session load does not fail the login.
                    SessionManager.getInstance().setCurrentSession(sessionResult.session);
                } catch (Exception e) {}
            }

            // send login broadcast
            BroadcastHelper.sendLocalBroadcast(new Intent("ApplicationState.ACTION_LOGIN"));

            // hook for other tasks to determine what to do on successful login
            onLoginSuccess();

            // handle stored assets after a successful login
            preloadAssets();

            return user;

        } catch (BadTokenException e) {
            AnalyticsManager.getInstance().track("Bad Remember Token - 403");
            throw e;
        }
    }

    /**
     * Extension point that can be overridden by tasks that need to perform an action after login success.
     */
    protected void onLoginSuccess() {
        //left intentionally blank, for override.
    }

    /**
     * Helper method that handles stored assets on login.
     */
    protected void preloadAssets() {
        AssetsManager.deleteLegacyAssets();
    }

    /**
     * @return true if the request should be sent as a Beta build
     */
    protected static boolean isBetaBuild() {
        // Only BETA builds count as beta. Every other build type returns false.
        switch (AppConstants.BUILD_TYPE) {
            case BETA:
                return true;

            default:
                return false;
        }
    }

    /**
     * Implemented by subclasses to acquire authorization token (used later to load user)
     *
     * @return {@link LoginResponse}
     */
    protected abstract LoginResponse fetchAuthToken() throws NorlaToApiException, NetworkException;
}
