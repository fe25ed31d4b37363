package com.norlato.network;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.norlato.core.CoreApplication;
import com.norlato.core.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.internal.http.HttpMethod;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * An {@link NetworkManager} implementation that uses OkHttp.
 */
final class OkHttpNetworkManager extends NetworkManager {

    private final OkHttpClient client;

    /**
     * Instantiate with default properties: 30 and 60 second timeouts, a simple cache for responses, and logging of
     * requests and responses.
     */
    protected OkHttpNetworkManager() {
        // The cache is capped at 20 * 1024 * 1024 = 20,971,520 bytes.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Add simple caching
        builder.cache(new Cache(getCacheDirectory(), 20 * 1024 * 1024)); // 20 MiB

        // Request and response logging
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Logger.log("NetworkManager", message);
            }
        });
        // At this level only the request and response lines go to Logger, without headers or bodies.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(httpLoggingInterceptor);

        // Stetho interceptor
        builder.addNetworkInterceptor(new StethoInterceptor());

        // Timeouts
        builder.connectTimeout(30L, TimeUnit.SECONDS);
        builder.readTimeout(60L, TimeUnit.SECONDS);

        // Specs
        builder.connectionSpecs(Arrays.asList(
                new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).allEnabledCipherSuites().build(),
                ConnectionSpec.CLEARTEXT
        ));

        // One client is built here and reused for every call this manager makes.
        client = builder.build();
    }

    /**
     * The body is cast to RequestBodyImpl, so any other RequestBody subclass fails here with
     * ClassCastException.
     */
    @Override
    public NetworkResponse execute(Request request) throws IOException {
        // Bad input throws IllegalArgumentException, not IOException, so callers catching only
        // IOException will not see it.
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }
        if (request.getUrl() == null) {
            throw new IllegalArgumentException("Request URL cannot be null");
        }

        // Build the request
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        // Set the HTTP method & request body
        RequestBodyImpl body = (RequestBodyImpl) request.getBody();
        // Never null, because setMethod maps null to GET.
        String method = request.getMethod().name();
        if (HttpMethod.requiresRequestBody(method) && (body == null || body.getBody() == null)) {
            // Methods that need a body get an empty one when none is set
            builder.method(method, okhttp3.RequestBody.create(null, "")); // Workaround
        } else {
            // A null body is passed on as is.
            builder.method(method, body != null ? body.getBody() : null);
        }

        // Set the URL
        builder.url(request.getUrl());

        // Add headers
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        builder.cacheControl(new CacheControl.Builder()
                .build());

        okhttp3.Request okHttpRequest = builder.build();
        // The response is returned directly, so this call blocks the calling thread until it is
        // available.
        okhttp3.Response okHttpResponse = client.newCall(okHttpRequest).execute();

        // Create and populate the response object
        NetworkResponse response = new NetworkResponse();
        // The body is handed over unread. The caller of execute owns it and must close it.
        response.setBody(new OkHttpResponseBody(okHttpResponse.body()));
        response.setStatusCode(okHttpResponse.code());
        response.setStatusMessage(okHttpResponse.message());

        // Copying into a HashMap keeps only the last value of a header name that appears more than
        // once in the response.
        Map<String, String> headers = new HashMap<>();
        Headers okHttpHeaders = okHttpResponse.headers();
        for (int i = 0; i < okHttpHeaders.size(); i++) {
            headers.put(okHttpHeaders.name(i), okHttpHeaders.value(i));
        }
        response.setHeaders(headers);

        return response;
    }

    /**
     * Try to create a cache directory for network calls or return the directory if it already exists.
     *
     * @return The cache directory for network calls.
     */
    private static File getCacheDirectory() {
        File file = new File(CoreApplication.getInstance().getCacheDir(), "network-cache");
        // A plain file with this name fails the check and then fails mkdir, and it is still
        // returned.
        if (file.exists() && file.isDirectory()) {
            return file;
        }
        // mkdir creates only the last level under the app cache directory. Failure is logged, not
        // thrown, so the manager is still built.
        if (!file.mkdir()) {
            Logger.log("NetworkManager", "Unable to create network cache directory");
        }
        return file;
    }
}
