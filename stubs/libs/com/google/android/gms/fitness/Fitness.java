// Stand-in for Google Fit (not served here): the Fit APIs for the real play-services-base GoogleApiClient. Each Api
// builds a client that connects on the client's looper without Google Play services and disconnects when asked. As
// with the real service, access is granted by the user: a client built from an activity (where the user is asked)
// connects and grants it, one built from any other context connects only once access is granted, and fails with
// SIGN_IN_REQUIRED before; ConfigApi.disableFit takes the grant back. SessionsApi.insertSession keeps each inserted session in memory (see getInsertedSessions) and
// ConfigApi.disableFit succeeds; both answer API_NOT_CONNECTED while the client is not connected.
package com.google.android.gms.fitness;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.StandInClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fitness {

    public static final Api<Api.ApiOptions.NoOptions> SESSIONS_API = newApi("Fitness.SESSIONS_API");
    public static final Api<Api.ApiOptions.NoOptions> HISTORY_API = newApi("Fitness.HISTORY_API");
    public static final Api<Api.ApiOptions.NoOptions> RECORDING_API = newApi("Fitness.RECORDING_API");
    public static final Api<Api.ApiOptions.NoOptions> CONFIG_API = newApi("Fitness.CONFIG_API");

    /**
     * Inserted sessions stay only in this process's memory and are lost when it ends, unlike
     * Google Fit, which stores them in the user's Fit history.
     */
    private static final List<SessionInsertRequest> insertedSessions = new ArrayList<>();

    /** Whether the user has granted the app access to Fit. */
    private static volatile boolean granted;

    public static final SessionsApi SessionsApi = new SessionsApi() {
        @Override
        public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
            if (!client.isConnected()) {
                return new StandInClient.ImmediateResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
            }
            synchronized (insertedSessions) {
                insertedSessions.add(request);
            }
            return new StandInClient.ImmediateResult<>(Status.RESULT_SUCCESS);
        }
    };

    public static final ConfigApi ConfigApi = new ConfigApi() {
        @Override
        public PendingResult<Status> disableFit(GoogleApiClient client) {
            if (!client.isConnected()) {
                return new StandInClient.ImmediateResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
            }
            granted = false;
            return new StandInClient.ImmediateResult<>(Status.RESULT_SUCCESS);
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

    /** A Fit client: one built from an activity asks the user, and connecting grants access. */
    static final class FitClient extends StandInClient {
        private final boolean asksUser;

        FitClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks, boolean asksUser) {
            super("FitClient", looper, callbacks);
            this.asksUser = asksUser;
        }

        @Override
        protected boolean allowed() {
            // Access here is one static flag shared by every client in the process, not a grant
            // tied to the user's Google account.
            return granted || asksUser;
        }

        @Override
        protected void onConnected() {
            granted = true;
        }
    }
}
