/*
 * Fetches the logged-in user's activity feed from UserApi and wraps it in an ActivityFeedResult.
 * canExecute allows the call only when ApplicationState's login flag is set. loadActivityFeed then
 * reads that same state's auth session together with the stored distinct id.
 */
package com.norlato.tasks.activityfeed;

import com.norlato.api.UserApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.Activity2;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.List;

public class GetCurrentUserActivityFeedTask extends CacheableTask {

    public GetCurrentUserActivityFeedTask() {
        // The result type handed to CacheableTask matches the ActivityFeedResult object that
        // execute returns.
        super(ActivityFeedResult.class);
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

    protected ActivityFeedResult loadActivityFeed() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse auth = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        List<Activity2> users = UserApi.getInstance().getActivityFeed(auth, distinctId);
        return new ActivityFeedResult(users);
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
        return loadActivityFeed();
    }

    @Override
    protected String getName() {
        return "GetCurrentUserActivityFeedTask";
    }

    /**
     * Holds the Activity2 list exactly as UserApi returned it; the field is final, but the list is
     * assigned directly, not copied.
     */
    public static class ActivityFeedResult {
        public final List<Activity2> users;
        public ActivityFeedResult(List<Activity2> users) {
            this.users = users;
        }
    }
}
