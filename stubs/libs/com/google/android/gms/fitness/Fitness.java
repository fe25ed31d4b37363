// Stand-in for Google Fit (not served here): the Fit APIs for the real play-services-base GoogleApiClient. Each Api
// builds a client that connects on the client's looper without Google Play services and disconnects when asked. As
// with the real service, access is granted by the user: a client built from an activity (where the user is asked)
// connects and grants it, one built from any other context connects only once access is granted, and fails with
// SIGN_IN_REQUIRED before; ConfigApi.disableFit takes the grant back. SessionsApi.insertSession keeps each inserted session in memory (see getInsertedSessions) and
// ConfigApi.disableFit succeeds; both answer API_NOT_CONNECTED while the client is not connected.
package com.google.android.gms.fitness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class Fitness {

    public static final Api<Api.ApiOptions.NoOptions> SESSIONS_API = newApi("Fitness.SESSIONS_API");
    public static final Api<Api.ApiOptions.NoOptions> HISTORY_API = newApi("Fitness.HISTORY_API");
    public static final Api<Api.ApiOptions.NoOptions> RECORDING_API = newApi("Fitness.RECORDING_API");
    public static final Api<Api.ApiOptions.NoOptions> CONFIG_API = newApi("Fitness.CONFIG_API");

    private static final List<SessionInsertRequest> insertedSessions = new ArrayList<>();

    /** Whether the user has granted the app access to Fit. */
    private static volatile boolean granted;

    public static final SessionsApi SessionsApi = new SessionsApi() {
        @Override
        public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
            if (!client.isConnected()) {
                return new ImmediateResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
            }
            synchronized (insertedSessions) {
                insertedSessions.add(request);
            }
            return new ImmediateResult<>(Status.RESULT_SUCCESS);
        }
    };

    public static final ConfigApi ConfigApi = new ConfigApi() {
        @Override
        public PendingResult<Status> disableFit(GoogleApiClient client) {
            if (!client.isConnected()) {
                return new ImmediateResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
            }
            granted = false;
            return new ImmediateResult<>(Status.RESULT_SUCCESS);
        }
    };

    private Fitness() {
    }

    /** Every session inserted so far, oldest first (for tests). */
    public static List<SessionInsertRequest> getInsertedSessions() {
        synchronized (insertedSessions) {
            return Collections.unmodifiableList(new ArrayList<>(insertedSessions));
        }
    }

    private static Api<Api.ApiOptions.NoOptions> newApi(String name) {
        Api.ClientKey<FitClient> key = new Api.ClientKey<>();
        Api.AbstractClientBuilder<FitClient, Api.ApiOptions.NoOptions> builder =
                new Api.AbstractClientBuilder<FitClient, Api.ApiOptions.NoOptions>() {
                    @Override
                    public FitClient buildClient(Context context, Looper looper, ClientSettings settings,
                                                 Api.ApiOptions.NoOptions options,
                                                 GoogleApiClient.ConnectionCallbacks callbacks,
                                                 GoogleApiClient.OnConnectionFailedListener failedListener) {
                        return new FitClient(looper, callbacks, context instanceof Activity);
                    }
                };
        return new Api<>(name, builder, key);
    }

    /**
     * A client that needs no service: connecting reports a successful binding, and the remote service request
     * that follows completes the connection.
     */
    static final class FitClient implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private boolean connecting;
        private boolean connected;
        private final boolean asksUser;

        FitClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks, boolean asksUser) {
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
            this.asksUser = asksUser;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            if (connected || connecting) {
                return;
            }
            connecting = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connecting) {
                        boolean allowed = granted || asksUser;
                        connecting = allowed;
                        progress.onReportServiceBinding(allowed ? ConnectionResult.RESULT_SUCCESS
                                : new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            connecting = false;
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        /** The second connection step, asked for once every client has reported its binding. */
        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connecting) {
                        connecting = false;
                        connected = true;
                        granted = true;
                        callbacks.onConnected(null);
                    }
                }
            });
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOutCallbacks) {
            signOutCallbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            throw new UnsupportedOperationException("Fitness clients do not sign in");
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.append(prefix).append("FitClient connected=").append(String.valueOf(connected)).append('\n');
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }

    /** A result that is already there: await returns it and callbacks get it at once. */
    static final class ImmediateResult<R extends Result> extends PendingResult<R> {
        private final R result;
        private boolean canceled;

        ImmediateResult(R result) {
            this.result = result;
        }

        @Override
        public R await() {
            return result;
        }

        @Override
        public R await(long time, TimeUnit unit) {
            return result;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            if (!canceled) {
                callback.onResult(result);
            }
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
