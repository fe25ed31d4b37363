/*
 * Fetches the age-restriction data from the user API and returns it as the task's result. The
 * request passes no session or distinct id, and the task has no login check.
 */
package com.norlato.tasks.user;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.user.AgeRestriction;
import com.norlato.tasks.CacheableTask;

/**
 * Task for retrieving age restricted data.
 */
public class GetAgeRestrictionTask extends CacheableTask {

    public GetAgeRestrictionTask() {
        super(AgeRestriction.class);
    }

    @Override
    protected Object execute() {
        return fetchAgeRestriction();
    }

    protected AgeRestriction fetchAgeRestriction() {
        return UserApi2.getInstance().getAgeRestriction();
    }

    @Override
    protected String getName() {
        return "GetAgeRestrictionTask";
    }
}
