/*
 * Connects a Facebook account through the Facebook SDK's LoginManager rather than through a web
 * auth page opened in ServiceConnectionActivity. Login starts from an activity or a fragment and
 * asks for the email, public_profile and user_friends read permissions. The host must then pass
 * the activity result to handleActivityResult for sign-in or to handlePathResult for linking. Each
 * handler registers a callback on the shared LoginManager and feeds it the result. The SDK's
 * access token then goes to ServiceLoginTask or PostAuthenticationTask, whose progress and errors
 * are passed on to the caller's callback.
 */
package com.norlato.auth;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.auth.Service;
import com.norlato.api.domain.user.User;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.state.AppStatePrefs;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.auth.ServiceLoginTask;
import com.norlato.tasks.services.PostAuthenticationTask;

import java.util.Arrays;

/**
 * The constructor is package-private, so instances come from ServiceConnector.create, which picks
 * this class for the key facebook in any letter case.
 */
public final class FacebookServiceConnector extends ServiceConnector {

    /*package*/ FacebookServiceConnector(final Service service) {
        super(service);
    }

    @Override
    public void connectFromActivity(final FragmentActivity activity, final String callbackPath) {
        // Records this service's key as the last auth service before the SDK login opens.
        AppStatePrefs.setLastAuthService(service.getKey());
        // Logging out first clears the SDK's current login, so a token from a prior session is not
        // returned as this result.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(activity,
                Arrays.asList("email", "public_profile", "user_friends"));
    }

    @Override
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data,
                                     final UserCallback userCallback) {
        // Created per call and registered before onActivityResult below, so the callback is in
        // place when the result is dispatched.
        final CallbackManager callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance()
                .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        onLoginResult(loginResult);
                    }

                    public void onLoginResult(final LoginResult loginResult) {
                        // The token is trimmed of surrounding whitespace and sent to the server
                        // together with the service key.
                        final String accessToken = loginResult.getAccessToken()
                                .getToken().trim();
                        // Each listener hook calls super first and then passes the same event to
                        // userCallback, so userCallback must be non-null here.
                        NorlaToApplication.getInstance().getTaskManager().execute(
                                new ServiceLoginTask(accessToken, service.getKey()),
                                new TaskListener<User>() {
                                    @Override
                                    protected void onStart() {
                                        super.onStart();
                                        userCallback.onStart();
                                    }

                                    @Override
                                    protected void onSuccess(final User u) {
                                        super.onSuccess(u);
                                        userCallback.onSuccess(u);
                                    }

                                    @Override
                                    protected void onFailure(final Exception ex) {
                                        super.onFailure(ex);
                                        userCallback.onFailure(ex);
                                    }

                                }
                        );
                    }

                    // Cancel is ignored in this handler, so userCallback gets no call at all when
                    // the user backs out of the SDK login.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(final FacebookException e) {
                        // Logs an analytics event tagged Login Screen, with the service key and
                        // the SDK error text, before reporting the failure.
                        final AnalyticsManager.EventBuilder eventBuilder =
                                new AnalyticsManager.EventBuilder("Service Connection Error");
                        eventBuilder.put("source", "Login Screen");
                        eventBuilder.put("service", service.getKey());
                        eventBuilder.put("error", e.toString());
                        eventBuilder.send();

                        // The SDK error becomes the cause of a ServiceConnectionException, so
                        // callers see a single exception type.
                        userCallback.onFailure(new ServiceConnectionException("Facebook SDK has returned auth error", e));
                    }

                });
        // Hands the raw result to the SDK, which calls back into the callback registered above;
        // without this line no callback fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void connectFromFragment(final Fragment f, final String callbackPath) {
        // Unlike connectFromActivity, records the literal key facebook rather than
        // service.getKey() and skips the logout, so an existing SDK session is kept.
        AppStatePrefs.setLastAuthService("facebook");
        // The outcome arrives through the fragment's onActivityResult, which must pass it to one
        // of this connector's handlers.
        LoginManager.getInstance().logInWithReadPermissions(f,
                Arrays.asList("email", "public_profile", "user_friends"));
    }

    @Override
    public void handlePathResult(final int requestCode, final int resultCode, final Intent data,
                                 final PathCallback pathCallback) {
        // With no pathCallback, nothing is registered and the result is dropped; requestCode is
        // not checked here but is passed to the CallbackManager.
        if (pathCallback != null) {
            final CallbackManager callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance()
                    .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                        @Override
                        public void onSuccess(final LoginResult loginResult) {
                            onLoginResult(loginResult);
                        }

                        public void onLoginResult(final LoginResult loginResult) {
                            final String accessToken = loginResult.getAccessToken()
                                    .getToken().trim();
                            // On success the returned authToken is ignored, and the caller gets
                            // the settings services path instead.
                            NorlaToApplication.getInstance().getTaskManager().execute(
                                    new PostAuthenticationTask(service, accessToken),
                                    new TaskListener<String>() {
                                        @Override
                                        protected void onStart() {
                                            super.onStart();
                                            pathCallback.onStart();
                                        }

                                        @Override
                                        public void onSuccess(final String authToken) {
                                            pathCallback.onSuccess(AppPaths.getSettingsServices());
                                        }

                                        @Override
                                        protected void onFailure(final Exception ex) {
                                            pathCallback.onFailure(ex);
                                        }
                                    }
                            );
                        }

                        @Override
                        public void onCancel() {
                            // Unlike the sign-in handler, a cancel here is reported as a
                            // CancellationException, matching how the base class handles
                            // RESULT_CANCELED.
                            pathCallback.onFailure(new com.norlato.core.exception.CancellationException("Facebook connection is canceled"));
                        }

                        @Override
                        public void onError(final FacebookException e) {
                            // Same analytics event as sign-in, but with the source Services so the
                            // two flows can be told apart.
                            final AnalyticsManager.EventBuilder eventBuilder =
                                    new AnalyticsManager.EventBuilder("Service Connection Error");
                            eventBuilder.put("source", "Services");
                            eventBuilder.put("service", service.getKey());
                            eventBuilder.put("error", e.toString());
                            eventBuilder.send();

                            pathCallback.onFailure(new ServiceConnectionException("Facebook SDK has returned connection error", e));
                        }
                    });
            // Dispatches the result to the callback registered just above.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

}
