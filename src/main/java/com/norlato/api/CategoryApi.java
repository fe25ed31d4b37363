/*
 * Fetches the signed-in user's categories as a list, rejecting a null or incomplete session before
 * the request is built. getInstance returns a lazily created singleton over the default HTTP
 * transport; the protected constructor takes another requester, null meaning the default.
 */
package com.norlato.api;

import com.norlato.api.domain.Category;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;

import java.util.List;

public class CategoryApi {
    private final ApiRequester client;

    public static CategoryApi getInstance() {
        return InstanceHolder.instance;
    }

    protected CategoryApi() {
        this(new HttpApiTransport());
    }

    protected CategoryApi(ApiRequester client) {
        this.client = client != null ? client : new HttpApiTransport();
    }

    public final List<Category> getCategories(LoginResponse authSession, String distinctId) throws NorlaToApiException, NetworkUnreachableException {
        ApiPreconditions.checkSession(authSession);
        RequestParams request = new RequestParams();
        // E.g. user id 42 gives /users/42/categories.
        request.path = String.format("/users/%s/categories", authSession.getUserId());
        request.credentials = authSession;
        request.distinctId = distinctId;
        return client.getList(request, Category.class);
    }

    private static class InstanceHolder {
        public static CategoryApi instance = new CategoryApi();
    }
}
