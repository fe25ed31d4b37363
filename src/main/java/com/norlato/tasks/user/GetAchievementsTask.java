/*
 * Loads the logged-in user's achievements and returns them wrapped in an AchievementsResult.
 * canExecute requires a login because the request uses the auth session. getName returns the fully
 * qualified class name, "com.norlato.tasks.user.GetAchievementsTask", not a short literal.
 */
package com.norlato.tasks.user;

import com.norlato.api.AchievementApi;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.Achievement;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

import java.util.List;

/**
 * Task for fetching the achievements of the currently logged in user.
 */
public class GetAchievementsTask extends CacheableTask {

    /**
     * Keeps the list reference exactly as the API returned it; no copy is made.
     */
    public static class AchievementsResult {
        public final List<Achievement> achievements;

        public AchievementsResult(List<Achievement> achievements) {
            this.achievements = achievements;
        }
    }

    public GetAchievementsTask() {
        super(AchievementsResult.class);
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
        return fetchAchievements();
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

    protected AchievementsResult fetchAchievements() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        // Whatever the API returns, null included, is wrapped unchanged.
        List<Achievement> achievements = AchievementApi.getInstance().getAchievements(session, distinctId);
        return new AchievementsResult(achievements);
    }

    @Override
    protected String getName() {
        return GetAchievementsTask.class.getName();
    }
}
