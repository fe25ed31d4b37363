// Stand-in for Play services' credentials API (Smart Lock, not usable without Play services): CREDENTIALS_API for the
// real play-services-base GoogleApiClient, and CredentialsApi. Its client connects on the client's looper without
// Google Play services. The device's credential store keeps one id/password credential for the app (in preferences of
// the app's context, so a new device has none): save keeps it and answers success, request answers it (or
// SIGN_IN_REQUIRED without a credential when none is saved), delete removes it when the id matches. All three
// answer API_NOT_CONNECTED while the client is not connected.
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.StandInClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;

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
                return new StandInClient.ImmediateResult<>(new RequestResult(new Status(CommonStatusCodes.API_NOT_CONNECTED), null));
            }
            SharedPreferences store = store(client);
            String id = store.getString(ID, null);
            // A request that does not ask for password login gets SIGN_IN_REQUIRED even when a
            // credential is saved, since the store only ever holds one id/password pair and no
            // identity-provider accounts.
            if (id == null || !request.isPasswordLoginSupported()) {
                return new StandInClient.ImmediateResult<>(new RequestResult(new Status(CommonStatusCodes.SIGN_IN_REQUIRED), null));
            }
            Credential credential = new Credential.Builder(id).setPassword(store.getString(PASSWORD, null)).build();
            return new StandInClient.ImmediateResult<>(new RequestResult(Status.RESULT_SUCCESS, credential));
        }

        @Override
        public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
            if (!client.isConnected()) {
                return new StandInClient.ImmediateResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
            }
            // Saving overwrites whatever credential was kept before, whatever its id, and never
            // asks the user; the real API answers RESOLUTION_REQUIRED for a new credential so the
            // app can show the save prompt.
            store(client).edit().putString(ID, credential.getId()).putString(PASSWORD, credential.getPassword()).commit();
            return new StandInClient.ImmediateResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
            if (!client.isConnected()) {
                return new StandInClient.ImmediateResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
            }
            SharedPreferences store = store(client);
            if (!credential.getId().equals(store.getString(ID, null))) {
                return new StandInClient.ImmediateResult<>(new Status(CommonStatusCodes.ERROR));
            }
            store.edit().clear().commit();
            return new StandInClient.ImmediateResult<>(Status.RESULT_SUCCESS);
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

    /** A credentials client: the device's store is kept in its context's preferences. */
    static final class CredentialsClient extends StandInClient {
        final Context context;

        CredentialsClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            super("CredentialsClient", looper, callbacks);
            this.context = context;
        }
    }
}
