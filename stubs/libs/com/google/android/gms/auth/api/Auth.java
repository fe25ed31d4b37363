// Stand-in for Play services' credentials API (Smart Lock, not usable without Play services): CREDENTIALS_API for the
// real play-services-base GoogleApiClient, and CredentialsApi. Its client connects on the client's looper without
// Google Play services. The device's credential store keeps one id/password credential for the app (in preferences of
// the app's context, so a new device has none): save keeps it and answers success, request answers it (or
// SIGN_IN_REQUIRED without a credential when none is saved), delete removes it when the id matches. All three
// answer API_NOT_CONNECTED while the client is not connected.
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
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

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class Auth {

    private static final Api.ClientKey<CredentialsClient> KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> CREDENTIALS_API = new Api<>("Auth.CREDENTIALS_API",
            new Api.AbstractClientBuilder<CredentialsClient, Api.ApiOptions.NoOptions>() {
                @Override
                public CredentialsClient buildClient(Context context, Looper looper, ClientSettings settings,
                                                     Api.ApiOptions.NoOptions options,
                                                     GoogleApiClient.ConnectionCallbacks callbacks,
                                                     GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new CredentialsClient(context, looper, callbacks);
                }
            }, KEY);

    private static final String STORE = "gms.auth.api.credentials";
    private static final String ID = "id";
    private static final String PASSWORD = "password";

    public static final CredentialsApi CredentialsApi = new CredentialsApi() {
        @Override
        public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
            if (!client.isConnected()) {
                return new ImmediateResult<>(new RequestResult(new Status(CommonStatusCodes.API_NOT_CONNECTED), null));
            }
            SharedPreferences store = store(client);
            String id = store.getString(ID, null);
            if (id == null || !request.isPasswordLoginSupported()) {
                return new ImmediateResult<>(new RequestResult(new Status(CommonStatusCodes.SIGN_IN_REQUIRED), null));
            }
            Credential credential = new Credential.Builder(id).setPassword(store.getString(PASSWORD, null)).build();
            return new ImmediateResult<>(new RequestResult(Status.RESULT_SUCCESS, credential));
        }

        @Override
        public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
            if (!client.isConnected()) {
                return new ImmediateResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
            }
            store(client).edit().putString(ID, credential.getId()).putString(PASSWORD, credential.getPassword()).commit();
            return new ImmediateResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
            if (!client.isConnected()) {
                return new ImmediateResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
            }
            SharedPreferences store = store(client);
            if (!credential.getId().equals(store.getString(ID, null))) {
                return new ImmediateResult<>(new Status(CommonStatusCodes.ERROR));
            }
            store.edit().clear().commit();
            return new ImmediateResult<>(Status.RESULT_SUCCESS);
        }
    };

    private Auth() {
    }

    private static SharedPreferences store(GoogleApiClient client) {
        return client.getClient(KEY).context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static final class RequestResult implements CredentialRequestResult {
        private final Status status;
        private final Credential credential;

        RequestResult(Status status, Credential credential) {
            this.status = status;
            this.credential = credential;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public Credential getCredential() {
            return credential;
        }
    }

    /**
     * A client that needs no service: connecting reports a successful binding, and the remote service request
     * that follows completes the connection.
     */
    static final class CredentialsClient implements Api.Client {
        final Context context;
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private boolean connecting;
        private boolean connected;

        CredentialsClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.context = context;
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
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
                        progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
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
            throw new UnsupportedOperationException("Credentials clients do not sign in");
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.append(prefix).append("CredentialsClient connected=").append(String.valueOf(connected)).append('\n');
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
