/*
 * Builds GoogleApiClient instances for given APIs and scopes and adapts Play services connection
 * callbacks to this package's ConnectionCallbacks and ConnectionFailedListener. Both connect
 * overloads use newBuilder to add APIs and scopes and registerCallbacks to forward connect and
 * suspend events. They differ only in failure handling: the activity overload first tries to start
 * a resolution. Neither overload starts connecting, so callers call connect() on the returned
 * client, as GoogleFitManager does. A resolution's outcome returns through that activity's
 * onActivityResult.
 */
package com.norlato.credentials;

import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.norlato.core.logging.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.List;

final class GoogleClientController
{
    /**
     * Like {@link #connect(Context, List, List, ConnectionCallbacks, ConnectionFailedListener)}, but starts the
     * resolution of a failed connection with the given request code when one is available.
     */
    public static GoogleApiClient connect(final FragmentActivity activity,
                                                     final List<Api> apis,
                                                     final List<Scope> scopes,
                                                     final int resolutionRequestCode,
                                                     final ConnectionCallbacks callbacks,
                                                     final ConnectionFailedListener failedListener)
    {
        GoogleApiClient.Builder builder = newBuilder(activity, apis, scopes);
        registerCallbacks(builder, callbacks);

        // When the failure has a resolution, the resolution UI is started and failedListener is
        // not called. The caller learns the outcome from the activity's onActivityResult with
        // resolutionRequestCode.
        builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
        {
            @Override public void onConnectionFailed(final ConnectionResult result)
            {
                Logger.log("GoogleClientController", "OnConnectionFailed, connectionResult = %s", result);
                if (result.hasResolution())
                {
                    try
                    {
                        // If the pending intent can no longer be sent, the failure is only logged
                        // and no listener hears of it.
                        result.startResolutionForResult(activity, resolutionRequestCode);
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        Logger.logError("GoogleClientController", "OnConnectionFailed", e);
                    }
                }
                else if (failedListener != null)
                {
                    failedListener.onConnectionFailed(result);
                }
            }
        });

        // The client is returned unconnected; no callback fires until the caller calls connect().
        return builder.build();
    }

    /**
     * Builds a Google API client for the Google Play Services
     *
     * @param context The context to build the client with
     * @param apis The APIs to use for the connection
     * @param scopes The scopes to request
     * @param callbacks The connection callback methods
     * @param failedListener The failure listener for when a connection fails
     * @return The newly built GoogleApiClient
     */
    public static GoogleApiClient connect(final Context context,
                                                     final List<Api> apis,
                                                     final List<Scope> scopes,
                                                     final ConnectionCallbacks callbacks,
                                                     final ConnectionFailedListener failedListener)
    {
        // With the application context, as GoogleFitManager passes, no resolution UI is attempted,
        // so every failure goes straight to failedListener.
        GoogleApiClient.Builder builder = newBuilder(context, apis, scopes);
        registerCallbacks(builder, callbacks);

        builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
        {
            @Override public void onConnectionFailed(final ConnectionResult result)
            {
                // A null failedListener means connection failures are dropped after Play services
                // reports them.
                if (failedListener != null)
                {
                    failedListener.onConnectionFailed(result);
                }
            }
        });

        return builder.build();
    }

    /** @return a new {@link GoogleApiClient.Builder} with the given APIs and scopes */
    private static GoogleApiClient.Builder newBuilder(final Context context,
                                                                 final List<Api> apis,
                                                                 final List<Scope> scopes)
    {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);

        // Each API and scope is added in list order.
        for (Api api : apis)
        {
            builder.addApi(api);
        }
        for (Scope scope : scopes)
        {
            builder.addScope(scope);
        }

        return builder;
    }

    /** Registers the {@link GoogleApiClient.ConnectionCallbacks} listener */
    private static void registerCallbacks(final GoogleApiClient.Builder builder,
                                          final ConnectionCallbacks callbacks)
    {
        // Only this adapter is registered. With null callbacks it still logs connection events but
        // forwards nothing, and neither the Bundle nor the suspension cause is passed on.
        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
        {

            @Override public void onConnected(final Bundle bundle)
            {
                Logger.log("GoogleClientController", "Connected");
                if (callbacks != null)
                {
                    callbacks.onConnected();
                }
            }

            @Override public void onConnectionSuspended(final int cause)
            {
                // The cause is told apart only for the log text, which calls 2 a lost network and
                // 1 a disconnected service. Every cause ends in the same onConnectionSuspended
                // call.
                if (cause == 2)
                {
                    Logger.log("GoogleClientController", "Connection lost. Cause: Network Lost.");
                }
                else if (cause == 1)
                {
                    Logger.log("GoogleClientController",
                               "Connection lost. Reason: Service Disconnected");
                }
                else
                {
                    Logger.log("GoogleClientController", "Connection lost. Reason: Unknown = " + cause);
                }

                if (callbacks != null)
                {
                    callbacks.onConnectionSuspended();
                }
            }
        });
    }
}
