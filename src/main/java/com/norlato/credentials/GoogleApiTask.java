package com.norlato.credentials;

import com.norlato.core.CoreApplication;
import com.norlato.tasks.CacheableTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A CacheableTask that runs one Google API request synchronously on a client it builds for that
 * run.
 */
abstract class GoogleApiTask<T extends Result> extends CacheableTask
{
    // Lists of Scopes and APIs to use during the connection to the Google APIs.
    private final List<Api<? extends Api.ApiOptions.NotRequiredOptions>> apis = new ArrayList<>();
    private final List<Scope> scopes = new ArrayList<>();

    @Override
    protected Object execute() throws Exception
    {
        return this.executeBlocking();
    }

    /**
     * @param apis  the Google APIs that this task will make requests to
     * @param scopes  this scopes to request
     */
    GoogleApiTask(final Class<T> resultClass,
                  final List<Api<? extends Api.ApiOptions.NotRequiredOptions>> apis,
                  final List<Scope> scopes)
    {
        super(resultClass);

        // The lists are copied into this task's own lists, so later changes to the caller's lists
        // do not affect it.
        this.apis.addAll(apis);
        this.scopes.addAll(scopes);
    }

    /** Connects a client, waits for the request's result and disconnects the client again */
    protected final T executeBlocking() throws Exception
    {
        // A new client is built from the application context on every run, so runs share no
        // connection state.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(CoreApplication.getInstance());
        for (Api<? extends Api.ApiOptions.NotRequiredOptions> api : apis)
        {
            builder.addApi(api);
        }
        for (Scope scope : scopes)
        {
            builder.addScope(scope);
        }
        GoogleApiClient client = builder.build();

        ConnectionResult connectionResult = client.blockingConnect();
        // If this check fails, the run ends with an exception that carries the connection code and
        // message, and no request is built.
        if (!connectionResult.isSuccess())
        {
            throw new Exception(String.format(Locale.US,
                                "Can't connect to Google Play Services: code - %s, message - %s", connectionResult.getErrorCode(), connectionResult.getErrorMessage()));
        }

        PendingResult<T> results = buildRequest(client);
        // Waits at most 30 seconds for the request's result.
        T response = results.await(30L, TimeUnit.SECONDS);

        client.disconnect();
        return response;
    }

    /** @return a PendingResult for the subclass to wait on */
    protected abstract PendingResult<T> buildRequest(final GoogleApiClient client);
}
