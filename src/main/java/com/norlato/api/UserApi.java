/*
 * Fetches the signed-in user's activity feed through an ApiRequester, using the same lazy holder
 * and null-fallback constructor as the other API classes.
 */
package com.norlato.api;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.Activity2;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;

import java.util.List;

/**
 * Client for the signed-in user's activity feed.
 */
public class UserApi {
    private final ApiRequester client;

    public static UserApi getInstance() {
        return InstanceHolder.instance;
    }

    protected UserApi() {
        this(new HttpApiTransport());
    }

    protected UserApi(ApiRequester client) {
        this.client = client != null ? client : new HttpApiTransport();
    }

    /**
     * The user id in the path comes from the session, so this fetches the signed-in user's feed.
     */
    public final List<Activity2> getActivityFeed(LoginResponse authSession, String distinctId) throws NorlaToApiException, NetworkUnreachableException {
        ApiPreconditions.checkSession(authSession);
        RequestParams request = new RequestParams();
        // For user id u42 the path is users/u42/activities.
        request.path = String.format("users/%s/activities", authSession.getUserId());
        request.credentials = authSession;
        request.distinctId = distinctId;
        // getList maps the response onto a list of Activity2.
        return client.getList(request, Activity2.class);
    }

    /**
     * Loaded only when getInstance first reads it, so the UserApi and its HttpApiTransport are
     * created on first use.
     */
    private static class InstanceHolder {
        public static UserApi instance = new UserApi();
    }
}
