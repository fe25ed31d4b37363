package com.norlato.api;

import com.norlato.api.domain.ApiEntity;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.purchase.PurchasableItem;
import com.norlato.api.domain.purchase.PurchaseResult;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.network.Request;

import java.util.List;

/**
 * Lists purchasable items and reports purchase results to the server.
 */
public class PurchaseApi
{
    private static class InstanceHolder
    {
        public static PurchaseApi INSTANCE = new PurchaseApi();
    }

    public static PurchaseApi getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private final ApiRequester transport;

    protected PurchaseApi()
    {
        this(new HttpApiTransport());
    }

    protected PurchaseApi( ApiRequester transport )
    {
        this.transport = transport == null ? new HttpApiTransport() : transport;
    }

    /**
     * Returns the list of available purchases for the current user profile.
     *
     * @param credentials Valid credentials for the user profile
     * @param distinctId  Distinct id sent with the request
     * @return List of purchasable items
     * @throws NorlaToApiException in case of API error (non-2xx HTTP response).
     * @throws NetworkUnreachableException if network is down
     */
    public final List<PurchasableItem> getPurchasableItems( LoginResponse credentials, String distinctId ) throws NorlaToApiException, NetworkUnreachableException
    {
        ApiPreconditions.checkSession( credentials );

        RequestParams params = new RequestParams();
        // The path holds no user id; the credentials travel only in the Authorization header.
        params.path = "/items";
        params.credentials = credentials;
        params.distinctId = distinctId;

        return transport.getList( params, PurchasableItem.class );
    }

    /**
     * Submits purchase result to the server.
     *
     * @param credentials Valid credentials for the user profile
     * @param distinctId  Distinct id sent with the request
     * @param submissionEntry Submission entry represents single purchase result. It should be instance of {@link PurchaseResult}.
     * @throws NorlaToApiException  in case of API error (non-2xx HTTP response).
     * @throws NetworkException if network is down
     */
    public final void submitPurchase( LoginResponse credentials, String distinctId, ApiEntity submissionEntry ) throws NorlaToApiException, NetworkException
    {
        ApiPreconditions.checkSession( credentials );
        ApiPreconditions.checkNotNull( "Argument 'submissionEntry' cannot be null", submissionEntry );
        // submissionEntry is typed ApiEntity, so anything other than a PurchaseResult fails with
        // IllegalArgumentException before a request is built.
        if ( !( submissionEntry instanceof PurchaseResult ) )
            throw new IllegalArgumentException( String.format( "Illegal class of submissionEntry: %s. Should be PurchaseResult", submissionEntry.getClass().getName() ) );

        PurchaseResult result = (PurchaseResult) submissionEntry;

        RequestParams params = new RequestParams();
        params.path = String.format( "/users/%s/purchases", credentials.getUserId() );
        params.method = Request.Method.POST;
        params.credentials = credentials;
        params.distinctId = distinctId;

        // transport.put keeps params.method, so this request is sent as POST, with the result
        // serialized as the JSON body. The status is checked, but the response body is not read.
        transport.put( params, result );
    }
}
