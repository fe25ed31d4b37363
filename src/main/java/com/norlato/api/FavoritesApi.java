/*
 * Adds, removes and reads one favorite template of the signed-in user through an ApiRequester. All
 * three methods check the session, build the same users/<user id>/favorites/<template id> path and
 * differ only in HTTP method and result type. Each sends its request through transport.get, so a
 * non-2xx status surfaces as a NorlaToApiException from the transport rather than here.
 */
package com.norlato.api;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.template.TemplateAssignment;
import com.norlato.network.Request;

public class FavoritesApi
{

    private static class InstanceHolder
    {
        public static FavoritesApi INSTANCE = new FavoritesApi();
    }

    public static FavoritesApi getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private final ApiRequester transport;

    public FavoritesApi()
    {
        this(new HttpApiTransport());
    }


    /**
     * A null transport falls back to a new HttpApiTransport, so the field is never null.
     */
    public FavoritesApi(ApiRequester transport)
    {
        this.transport = transport == null ? new HttpApiTransport() : transport;
    }

    public TemplateAssignment addFavorite(
                                                  LoginResponse credentials,
                                                  String distinctId,
                                                  String templateId
    ) {
        ApiPreconditions.checkSession(credentials);
        RequestParams params = new RequestParams();
        // Unless params.authenticated is true, buildUrl puts this relative path under /2/<client
        // id>, so user u1 and template t9 give /2/<client id>/users/u1/favorites/t9.
        String path = String.format("users/%s/favorites/%s", credentials.getUserId(), templateId);
        params.path = path;
        params.method = Request.Method.POST;
        params.credentials = credentials;
        params.distinctId= distinctId;

        return transport.get(params, TemplateAssignment.class);
    }


    public void removeFavorite(
                                  LoginResponse credentials,
                                  String distinctId,
                                  String templateId
    ) {
        ApiPreconditions.checkSession(credentials);
        RequestParams params = new RequestParams();
        String path = String.format("users/%s/favorites/%s", credentials.getUserId(), templateId);
        params.path = path;
        params.method = Request.Method.DELETE;
        params.credentials = credentials;
        params.distinctId= distinctId;

        // Object.class still makes the transport parse the response body as JSON; the parsed value
        // is discarded.
        transport.get(params, Object.class);
    }

    public TemplateAssignment getFavorite(
            LoginResponse credentials,
            String distinctId,
            String templateId
    ) {
        ApiPreconditions.checkSession(credentials);
        RequestParams params = new RequestParams();
        String path = String.format("users/%s/favorites/%s", credentials.getUserId(), templateId);
        params.path = path;
        params.method = Request.Method.GET;
        params.credentials = credentials;
        params.distinctId= distinctId;

        return transport.get(params, TemplateAssignment.class);
    }


}
