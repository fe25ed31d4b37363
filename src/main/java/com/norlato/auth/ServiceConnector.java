/*
 * Links an external service through a web authorization flow and is the base for service-specific
 * connectors. create picks the connector. connectFromActivity or connectFromFragment opens
 * ServiceConnectionActivity with an auth URL under request code 999. The host must pass the
 * returned result to handleActivityResult, which exchanges an auth code for a User, or to
 * handlePathResult, which reads back a path. disconnect removes the link through
 * DeleteServiceTask, and each call reports progress to the callback it is given.
 */
package com.norlato.auth;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.auth.Service;
import com.norlato.api.domain.user.User;
import com.norlato.core.exception.CancellationException;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.auth.ServiceConnectionActivity;
import com.norlato.state.ApplicationState;
import com.norlato.state.AppStatePrefs;
import com.norlato.state.ServiceCatalog;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.auth.LoginWithCodeTask;
import com.norlato.tasks.services.DeleteServiceTask;

public class ServiceConnector {

    protected final Service service;

    /**
     * service must be non-null. For example, the key Facebook yields FacebookServiceConnector,
     * while a null key fails equalsIgnoreCase and yields ServiceConnector, like any other key.
     */
    public static ServiceConnector create(final Service service) {
        if ("facebook".equalsIgnoreCase(service.getKey())) {
            return new FacebookServiceConnector(service);
        } else {
            return new ServiceConnector(service);
        }
    }

    protected ServiceConnector(final Service service) {
        this.service = service;
    }

    public void connectFromActivity(final FragmentActivity activity, final String callbackPath) {
        AppStatePrefs.setLastAuthService(service.getKey());
        // The callback URL combines callbackPath with the service key; if buildAuthUrl returns
        // null, nothing starts and nothing is reported.
        final String authUrl = service.buildAuthUrl(AppPaths.buildAuthCallback(callbackPath, service.getKey()));
        if (authUrl != null) {
            // 999 is the request code that both result handlers match against.
            ServiceConnectionActivity.startMeForResult(activity, service, authUrl, 999);
        }
    }

    public void handleResult(final int resultCode, final Intent data, final UserCallback userCallback) {
        // Supplies the 999 request code for callers that have only resultCode and data; an
        // override in a subclass still runs.
        handleActivityResult(999, resultCode, data, userCallback);
    }

    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data,
                                     final UserCallback userCallback) {
        // A result with another request code, a result that isn't OK, or a missing callback is
        // ignored without notifying anyone.
        if (userCallback != null &&
                resultCode == Activity.RESULT_OK && requestCode == 999) {
            // data must be non-null on an OK result; the code is read from the extra
            // ServiceConnector.AUTH_CODE.
            final String authCode = data.getStringExtra("ServiceConnector.AUTH_CODE");
            if (authCode != null) {
                NorlaToApplication.getInstance().getTaskManager().execute(
                        new LoginWithCodeTask(authCode),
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
            } else {
                // An OK result without an auth code is reported as a connection failure instead of
                // being ignored.
                userCallback.onFailure(new ServiceConnectionException("ServiceConnectionActivity didn't return auth code"));
            }
        }
    }

    public void connectFromFragment(final Fragment f, final String callbackPath) {
        // Needs an existing auth session; without one nothing starts, and unlike
        // connectFromActivity, this path does not record the last auth service.
        final LoginResponse lr = ApplicationState.getInstance().getAuthSession();
        if (lr != null) {
            // The auth URL also carries the current session's access token.
            final String authUrl = service.buildAuthUrlWithAccessCode(AppPaths.buildAuthCallback(callbackPath, service.getKey()), lr.getAccessToken());
            if (authUrl != null) {
                ServiceConnectionActivity.startMeForResult(f, service, authUrl, 999);
            }
        }
    }

    public void handlePathResult(final int requestCode, final int resultCode, final Intent data,
                                 final PathCallback pathCallback) {
        if (pathCallback != null && requestCode == 999) {
            // Cancel maps to CancellationException and any other code that isn't OK maps to
            // ServiceConnectionException; an OK result passes the ServiceConnector.PATH extra,
            // which is null when absent.
            if (resultCode == Activity.RESULT_CANCELED) {
                pathCallback.onFailure(new CancellationException("Service connection is canceled"));
            } else if (resultCode != Activity.RESULT_OK) {
                pathCallback.onFailure(new ServiceConnectionException("Result code from ServiceConnectionActivity is not Activity.RESULT_OK"));
            } else {
                pathCallback.onSuccess(data.getStringExtra("ServiceConnector.PATH"));
            }
        }
    }

    public void disconnect(final PathCallback pathCallback) {
        // Without a pathCallback, the delete task is not run at all.
        if (pathCallback != null) {
            NorlaToApplication.getInstance().getTaskManager().execute(
                    new DeleteServiceTask(service),
                    new TaskListener<Void>() {
                        @Override
                        protected void onStart() {
                            super.onStart();
                            pathCallback.onStart();
                        }

                        @Override
                        protected void onSuccess(final Void v) {
                            super.onSuccess(v);
                            // Clears the connected flag on this connector's own service object,
                            // and does so only when the catalog holds a service with the same key.
                            for (final Service currentService : ServiceCatalog.getInstance().getServices()) {
                                if (service.getKey().equals(currentService.getKey())) {
                                    service.setConnected(false);
                                    break;
                                }
                            }
                            // Success carries no path, so the callback receives null.
                            pathCallback.onSuccess(null);
                        }

                        @Override
                        protected void onFailure(final Exception ex) {
                            super.onFailure(ex);
                            pathCallback.onFailure(ex);
                        }
                    }
            );
        }
    }

    /**
     * onSuccess receives a path or null, depending on which flow completes.
     */
    public interface PathCallback {
        void onStart();

        void onSuccess(final String authToken);

        void onFailure(final Exception ex);
    }

    /**
     * Receives the User produced by a completed login, or the failure.
     */
    public interface UserCallback {
        void onStart();

        void onSuccess(final User u);

        void onFailure(final Exception ex);
    }

}
