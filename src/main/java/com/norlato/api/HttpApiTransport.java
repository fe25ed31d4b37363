/*
 * Sends API requests through NetworkManager and turns the responses into model objects or
 * exceptions. Every public method funnels into executeRequest, which builds the URL from ApiConfig
 * and the RequestParams, adds the standard headers and executes the request. In every method
 * except executeUnchecked, checkResponse then throws a status-specific NorlaToApiException for an
 * unsuccessful response before any body is parsed with JsonHelper. IOExceptions on these paths are
 * rethrown as NetworkUnreachableException, and RequestParams is mutated along the way: put and
 * post set its body, and its headers are replaced by the response headers.
 */
package com.norlato.api;

import android.net.Uri;
import android.text.TextUtils;

import com.norlato.api.a.JsonHelper;
import com.norlato.api.domain.ApiError;
import com.norlato.api.exception.AssetGoneException;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.exception.NotFoundException;
import com.norlato.api.exception.UnauthorizedException;
import com.norlato.core.AppLocale;
import com.norlato.core.logging.Logger;
import com.norlato.network.NetworkManager;
import com.norlato.network.NetworkResponse;
import com.norlato.network.Request;
import com.norlato.network.RequestBody;
import com.norlato.api.domain.auth.LoginResponse;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import lombok.SneakyThrows;

class HttpApiTransport implements ApiRequester
{
    /**
     * Caller headers and body are applied first, then the URL, and the generated headers are added
     * last.
     */
    private NetworkResponse executeRequest( RequestParams params ) throws IOException
    {
        Request request = new Request();

        request.setMethod( params.method );
        if ( params.headers != null )
            request.addHeaders( params.headers );
        if ( params.body != null )
            request.setBody( params.body );

        request.setUrl( appendQueryParams( buildUrl( params ), params.queryParams ) );
        request.addHeaders( buildHeaders( request, params ) );

        NetworkResponse response = NetworkManager.getInstance().execute( request );

        // The caller's request headers are replaced by the response headers, so callers read the
        // response headers from params after the call.
        params.headers = response.getHeaders();
        return response;
    }

    //region Public transport API

    public NetworkResponse executeUnchecked( RequestParams params ) throws NetworkUnreachableException
    {
        // Returns the response whatever its status; only an IOException is translated.
        try
        {
            return executeRequest( params );
        }
        catch ( IOException e )
        {
            throw new NetworkUnreachableException( e );
        }
    }

    /**
     * Same as executeUnchecked, except that a non-2xx status throws NorlaToApiException or one of
     * its subclasses.
     */
    @Override
    public NetworkResponse execute( RequestParams params ) throws NorlaToApiException, NetworkUnreachableException
    {
        try
        {
            NetworkResponse response = executeRequest( params );
            checkResponse( params, response );
            return response;
        }
        catch ( IOException e )
        {
            throw new NetworkUnreachableException( e );
        }
    }

    @Override
    public void put( RequestParams params, Object body ) throws NorlaToApiException, NetworkException
    {
        // The serialized body is stored on params, so the caller's RequestParams keeps it after
        // the call.
        params.body = serializeBody( body );

        execute( params );
    }

    @Override
    @SneakyThrows
    public <T> T get( RequestParams params, Class<T> clazz )
    {
        try
        {
            NetworkResponse response = executeRequest( params );
            checkResponse( params, response );

            // Reached only on a successful status; the whole body is read as a string and mapped
            // to clazz.
            return JsonHelper.fromJson( response.getBody().readString(), clazz );
        }
        catch ( IOException e )
        {
            throw new NetworkUnreachableException( e );
        }
    }

    @Override
    public <T> List<T> getList( RequestParams params, Class<T> clazz ) throws NorlaToApiException, NetworkUnreachableException
    {
        try
        {
            NetworkResponse response = executeRequest( params );
            checkResponse( params, response );

            // Same flow as get, except that JsonHelper.listFromJson builds a List<T> from the
            // body.
            return JsonHelper.listFromJson( response.getBody().readString(), clazz );
        }
        catch ( IOException e )
        {
            throw new NetworkUnreachableException( e );
        }
    }

    @Override
    public <T> T post( RequestParams params, Class<T> clazz, Object body ) throws NorlaToApiException, NetworkException
    {
        try
        {
            params.body = serializeBody( body );

            // executeUnchecked wraps its own IOException; the catch below still handles an
            // IOException from checkResponse or readString.
            NetworkResponse response = executeUnchecked( params );
            checkResponse( params, response );

            return JsonHelper.fromJson( response.getBody().readString(), clazz );
        }
        catch ( IOException e )
        {
            throw new NetworkUnreachableException( e );
        }
    }

    private RequestBody serializeBody( Object body ) throws NetworkException
    {
        // JsonElement values are sent as their toString() text. Anything else goes through
        // JsonHelper.toJson with a default GsonBuilder.
        String serializeBody = body instanceof JsonElement ? body.toString() : JsonHelper.toJson( body, new GsonBuilder() );
        return RequestBody.create( "application/json", serializeBody );
    }

    //endregion

    //region Helper methods

    protected String buildUrl( RequestParams params )
    {
        // A null path becomes "" and a missing leading slash is added, so "programs" and
        // "/programs" give the same URL.
        String path = params.path == null ? "" : params.path;
        if ( !path.startsWith( "/" ) )
            path = "/" + path;

        String format = params.authenticated ? "%s://%s%s" : "%s://%s/2/%s%s";
        return String.format( format, ApiConfig.getInstance().getScheme(), ApiConfig.getInstance().getHost(), params.authenticated ? path : ApiConfig.getInstance().getClientId(), path);
    }

    private static String appendQueryParams( String url, Map<String, String> queryParams )
    {
        // A null or empty map leaves the URL untouched; otherwise Uri.Builder appends each pair,
        // encoded, in the map's iteration order.
        if ( queryParams == null || queryParams.isEmpty() )
            return url;
        Uri.Builder builder = Uri.parse( url ).buildUpon();
        for ( Map.Entry<String, String> entry : queryParams.entrySet() )
            builder.appendQueryParameter( entry.getKey(), entry.getValue() );
        return builder.build().toString();
    }

    protected Map<String, String> buildHeaders( Request request, RequestParams params )
    {
        Map<String, String> headers = new HashMap<String, String>();

        LoginResponse credentials = params.credentials;
        // Authorization is sent only when credentials exist, while the client and application ids
        // from ApiConfig are sent on every request.
        if ( credentials != null )
            headers.put( "Authorization", String.format( "Bearer %s", credentials.getAccessToken() ) );

        headers.put( "X-FitCloud-Client-Id", ApiConfig.getInstance().getClientId() );
        headers.put( "Accept", "application/json" );
        headers.put( "X-FitCloud-Application-Id", ApiConfig.getInstance().getApplicationId() );

        Locale locale = AppLocale.getAppLocale();
        // Locale en_US gives "en-US, en;q=0.99"; a locale with no country, such as de, gives
        // "de;q=0.99".
        if (TextUtils.isEmpty( locale.getCountry())){
            headers.put( "Accept-Language", String.format( "%s;q=0.99", locale.getLanguage() ) );
        } else {
            headers.put( "Accept-Language", String.format( "%s-%s, %s;q=0.99", locale.getLanguage(), locale.getCountry(), locale.getLanguage() ) );
        }

        headers.put( "User-Agent", UserAgent.getUserAgent() );
        // Omitted when distinctId is null.
        if ( params.distinctId != null )
            headers.put( "X-FitCloud-Distinct-Id", params.distinctId );
        // The ZZZ pattern writes the numeric zone offset, such as +0100, after the local time, and
        // X-Client-Timezone adds the zone's ID.
        headers.put( "X-Client-Date", new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US ).format( new Date() ) );
        headers.put( "X-Client-Timezone", TimeZone.getDefault().getID() );

        return headers;
    }

    //endregion

    //region Errors processing

    private static void checkResponse( RequestParams params, NetworkResponse response ) throws NorlaToApiException, IOException
    {
        // A successful response returns at once, and its body is left unread for the caller.
        if ( response.isSuccessful() )
            return;

        NorlaToApiException.Builder builder = new NorlaToApiException.Builder();

        String messageFormat = "Request failed: code = %s, message = %s";
        String errorMessage = String.format( Locale.US, messageFormat, response.getStatusCode(), response.getStatusMessage() );
        builder.withMessage( errorMessage );
        builder.withRequestParameters( params );
        builder.withResponse( response );
        // HEAD responses carry no body, so only other methods try to read error details from it.
        if ( params.method != Request.Method.HEAD )
        {
            String responceBody = response.getBody().readString();
            if ( !TextUtils.isEmpty( responceBody ) )
            {
                try
                {
                    // ApiError is parsed with its own deserializer; if the body is not valid JSON,
                    // the error is logged and the raw body becomes the error message.
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(ApiError.class, new ApiError.ApiErrorDeserializer());

                    ApiError error = gsonBuilder.create().fromJson( responceBody, ApiError.class );
                    builder.withErrorInfo( error );
                }
                catch ( JsonSyntaxException e )
                {
                    Logger.error( "NorlaToApi", "Unable to parse error response", e );
                    builder.setErrorMessage( responceBody );
                }
            }
        }

        // 404, 401 and 410 have their own subclasses. Every other status throws the base
        // NorlaToApiException.
        switch ( response.getStatusCode() )
        {
        case 404:
            throw new NotFoundException( builder.build() );
        case 401:
            throw new UnauthorizedException( builder.build() );
        case 410:
            throw new AssetGoneException( builder.build() );
        default:
            throw builder.build();
        }
    }

    //endregion
}
