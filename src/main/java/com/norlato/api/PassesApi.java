package com.norlato.api;

import static com.norlato.api.ApiPreconditions.checkSession;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;

import java.util.List;

/**
 * Implements communication with the NorlaTo API for Passes.
 */
public class PassesApi {

    /**
     * Holder class for the instance field. Used to implement the lazy
     * Singleton pattern.
     */
    private static class PassesApiHolder {
        public static PassesApi instance = new PassesApi();
    }

    private final ApiRequester client;

    public static PassesApi getInstance() {
        return PassesApiHolder.instance;
    }

    protected PassesApi() {
        this(new HttpApiTransport());
    }

    protected PassesApi(ApiRequester client) {
        // A null client falls back to a new HttpApiTransport, so client is never null.
        this.client = client != null ? client : new HttpApiTransport();
    }

    /**
     * Get all passes associated with the user. To determine which pass is the users current pass invoke
     * {@link #getFirstActivePass(LoginResponse, String)}
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @return a list of passes
     */
    public final List<ProgramPurchase> getPasses(
            final LoginResponse session,
            final String distinctId)
            throws NorlaToApiException, NetworkUnreachableException {
        // The distinctId is not checked and may be null.
        checkSession(session);

        RequestParams params = new RequestParams();
        params.path = String.format("/users/%s/passes", session.getUserId());
        params.credentials = session;
        params.distinctId = distinctId;

        return client.getList(params, ProgramPurchase.class);
    }

    /**
     * Helper method to determine the current {@link ProgramPurchase}.
     *
     * @param session the current session
     * @param distinctId identifier of current app installation
     * @return current {@link ProgramPurchase} or null if no current pass
     */
    public final ProgramPurchase getFirstActivePass(
            final LoginResponse session,
            final String distinctId)
            throws NorlaToApiException, NetworkUnreachableException {
        // Return the first pass marked as current
        for (ProgramPurchase pass : getPasses(session, distinctId)) {
            // Each call fetches the full list again, with no caching. The list order is the order
            // getList returns, so when several passes are current, only the first one counts.
            if (pass.isCurrent()) {
                return pass;
            }
        }
        // Reached when the list is empty or when no pass is current.
        return null;
    }
}
