/*
 * Fetches the signed-in user's achievements as a list through an ApiRequester. getInstance returns
 * a lazily created singleton over the default HTTP transport; the protected constructor lets
 * subclasses or same-package code pass another requester, with null falling back to the default.
 */
package com.norlato.api;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.Achievement;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;

import java.util.List;

public class AchievementApi {
    private final ApiRequester client;

    public static AchievementApi getInstance() {
        return InstanceHolder.instance;
    }

    protected AchievementApi() {
        this(new HttpApiTransport());
    }

    protected AchievementApi(ApiRequester client) {
        this.client = client != null ? client : new HttpApiTransport();
    }

    public final List<Achievement> getAchievements(LoginResponse authSession, String distinctId) throws NorlaToApiException, NetworkUnreachableException {
        ApiPreconditions.checkSession(authSession);
        RequestParams request = new RequestParams();
        // The path is built from the session's user id after checkSession has rejected a null or
        // incomplete session, e.g. user id 42 gives users/42/achievements.
        request.path = String.format("users/%s/achievements", authSession.getUserId());
        request.credentials = authSession;
        request.distinctId = distinctId;
        return client.getList(request, Achievement.class);
    }

    private static class InstanceHolder {
        public static AchievementApi instance = new AchievementApi();
    }
}
