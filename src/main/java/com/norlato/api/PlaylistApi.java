package com.norlato.api;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.playlists.StationPlaylist;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;

import java.util.List;

/**
 * Reads the list of station playlists.
 */
public class PlaylistApi
{

    private static class InstanceHolder
    {
        public static PlaylistApi INSTANCE = new PlaylistApi();
    }

    public static PlaylistApi getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private final ApiRequester transport;

    protected PlaylistApi()
    {
        this( new HttpApiTransport() );
    }

    protected PlaylistApi( ApiRequester transport )
    {
        this.transport = transport == null ? new HttpApiTransport() : transport;
    }

    /**
     * Provides the list of playlists.
     *
     * @param credentials Valid credentials for the user profile
     * @param distinctId  Distinct id sent with the request
     * @return Playlists
     * @throws NorlaToApiException        in case of API error (non-2xx HTTP response).
     * @throws NetworkUnreachableException if network is down
     */
    public final List<StationPlaylist> getPlaylists( LoginResponse credentials, String distinctId ) throws NorlaToApiException, NetworkUnreachableException
    {
        ApiPreconditions.checkSession( credentials );
        // An empty distinctId is rejected here, unlike in most other calls in these classes.
        ApiPreconditions.checkNotEmpty( "Argument 'distinctId' cannot be empty", distinctId );

        RequestParams params = new RequestParams();
        params.path = "/2/norlato/playlists";
        // buildUrl skips the "/2/<client id>" prefix for authenticated paths, so the full path,
        // including "/2/norlato", is given here.
        params.authenticated = true;
        params.credentials = credentials;
        params.distinctId = distinctId;

        return transport.getList( params, StationPlaylist.class );
    }

}
