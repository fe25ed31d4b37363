/*
 * Fetches the blog-post feed from /feed_items as a list, through a lazily created singleton over
 * the default HTTP transport or through a requester passed to the protected constructor, null
 * meaning the default.
 */
package com.norlato.api;

import com.norlato.api.domain.BlogPost;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;

import java.util.List;

public class FeedApi {
    private final ApiRequester client;

    public static FeedApi getInstance() {
        return InstanceHolder.instance;
    }

    protected FeedApi() {
        this(new HttpApiTransport());
    }

    protected FeedApi(ApiRequester client) {
        this.client = client != null ? client : new HttpApiTransport();
    }

    /**
     * There is no session check and no user id in the path; authSession and distinctId are
     * attached as given.
     */
    public final List<BlogPost> getFeedItems(LoginResponse authSession, String distinctId) throws NorlaToApiException, NetworkUnreachableException {
        RequestParams request = new RequestParams();
        request.credentials = authSession;
        request.distinctId = distinctId;
        request.path = "/feed_items";
        return client.getList(request, BlogPost.class);
    }

    private static class InstanceHolder {
        public static FeedApi instance = new FeedApi();
    }
}
