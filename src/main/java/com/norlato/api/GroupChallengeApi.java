/*
 * Looks up the user's current group challenge and reduces the server's list to at most one
 * Promotion. getInstance returns a lazily created singleton over the default HTTP transport; the
 * protected constructor takes another requester, null meaning the default.
 */
package com.norlato.api;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.promotion.Promotion;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.api.exception.NotFoundException;

import java.util.List;

public class GroupChallengeApi {
    private final ApiRequester client;

    public static GroupChallengeApi getInstance() {
        return InstanceHolder.instance;
    }

    protected GroupChallengeApi() {
        this(new HttpApiTransport());
    }

    protected GroupChallengeApi(ApiRequester client) {
        this.client = client != null ? client : new HttpApiTransport();
    }

    /**
     * Needs a complete session and a non-empty distinctId. The first list element is returned; an
     * empty list or a NotFoundException yields null, so having no current challenge is not an
     * error, while other exceptions propagate.
     */
    public final Promotion getCurrentGroupChallenge(LoginResponse authSession, String distinctId) throws NorlaToApiException, NetworkUnreachableException {
        ApiPreconditions.checkSession(authSession);
        ApiPreconditions.checkNotEmpty("Argument 'distinctId' cannot be empty", distinctId);
        RequestParams request = new RequestParams();
        request.path = String.format("/users/%s/group_challenges/current", authSession.getUserId());
        request.credentials = authSession;
        request.distinctId = distinctId;
        try {
            List<Promotion> items = client.getList(request, Promotion.class);
            return items.size() > 0 ? items.get(0) : null;
        } catch (NotFoundException e) {
            return null;
        }
    }

    private static class InstanceHolder {
        public static GroupChallengeApi instance = new GroupChallengeApi();
    }
}
