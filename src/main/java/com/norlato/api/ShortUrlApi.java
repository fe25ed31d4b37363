package com.norlato.api;

import com.norlato.api.a.ShortUrlResponse;
import com.norlato.api.a.UrlRequest;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.network.Request;

/**
 * Turns a long URL into a short one through the user's posts endpoint.
 */
public class ShortUrlApi
{
    private static class InstanceHolder
    {
        public static ShortUrlApi INSTANCE = new ShortUrlApi();
    }

    public static ShortUrlApi getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private final ApiRequester transport;

    protected ShortUrlApi()
    {
        this(new HttpApiTransport());
    }

    protected ShortUrlApi( ApiRequester transport )
    {
        this.transport = transport == null ? new HttpApiTransport() : transport;
    }

    /**
     * Shorten the url.
     *
     * @param credentials Valid credentials for the user profile
     * @param distinctId  Distinct id sent with the request
     * @param longUrl longUrl to shorten
     * @return shortUrl result url
     * @throws NorlaToApiException        in case of API error (non-2xx HTTP response).
     * @throws NetworkException if network is down
     */
    public final String shortenUrl( LoginResponse credentials, String distinctId, String longUrl ) throws NorlaToApiException, NetworkException
    {
        ApiPreconditions.checkSession( credentials );
        ApiPreconditions.checkNotEmpty( "Argument 'longUrl' cannot be empty", longUrl );

        RequestParams params = new RequestParams();
        // The path has no leading slash; buildUrl adds one. distinctId is not checked, and when it
        // is null no distinct id header is sent.
        params.path = String.format( "users/%s/posts/shorten", credentials.getUserId() );
        params.method = Request.Method.POST;
        params.credentials = credentials;
        params.distinctId = distinctId;

        // post serializes the UrlRequest as the JSON body, checks the status and parses the reply.
        // The short URL is read from that parsed reply.
        ShortUrlResponse response = transport.post( params, ShortUrlResponse.class, new UrlRequest(longUrl) );

        return response.getShortUrl();
    }
}
