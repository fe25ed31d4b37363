package com.norlato.tasks.c;

import com.norlato.api.FeedApi;
import com.norlato.api.domain.BlogPost;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.List;

/**
 * A task for obtaining blog content.
 */
public class BlogFeedTask extends CacheableTask<BlogFeedTask.Result> {
    /**
     * The result of the task, a list of the feed items.
     */
    public static class Result {
        /**
         * The items downloaded from the server.
         */
        public final List<BlogPost> items;

        /**
         * Constructs a new result with the specified items.
         *
         * @param items The items contained in this result.
         */
        public Result(List<BlogPost> items) {
            // The list is kept as given, not copied, so later changes to the caller's list show
            // through items.
            this.items = items;
        }

        /**
         * Returns the first blog post in the feed or null if none
         * @return the first blog post in the feed
         */
        public BlogPost firstItem() {
            // An empty feed yields null rather than an exception; items itself must not be null.
            return items.size() > 0 ? items.get(0) : null;
        }
    }

    /**
     * Default constructor.
     */
    public BlogFeedTask() {
        super(Result.class);
    }

    /**
     * Loads the blog content.
     *
     * @return The task result.
     */
    protected Result loadBlogFeed() throws NorlaToApiException, NetworkUnreachableException {
        // The session and distinct id are read when the task runs, not when it is built, so the
        // session current at execution is the one sent.
        LoginResponse authSession = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        List<BlogPost> blogFeed = FeedApi.getInstance().getFeedItems(authSession, distinctId);
        return new Result(blogFeed);
    }

    @Override
    protected Result execute() throws NorlaToApiException, NetworkUnreachableException {
        return loadBlogFeed();
    }

    @Override
    protected String getName() {
        // A fixed name, so renaming the class leaves it unchanged.
        return "GetBlogFeedTask";
    }
}
