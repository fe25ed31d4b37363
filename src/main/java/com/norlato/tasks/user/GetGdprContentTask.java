/*
 * Fetches the consent content for a given content id and returns it as UserConsents. The request
 * takes no session or distinct id, and the task has no login check. getName leaves the id out, so
 * every instance gets the same name.
 */
package com.norlato.tasks.user;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.user.UserConsents;
import com.norlato.tasks.CacheableTask;

/**
 * Task for fetching GDPR content with the given id.
 */
public class GetGdprContentTask extends CacheableTask {

    private String contentId;

    public GetGdprContentTask(String contentId) {
        super(UserConsents.class);
        this.contentId = contentId;
    }

    @Override
    protected Object execute() {
        return fetchGdprContent();
    }

    protected UserConsents fetchGdprContent() {
        return UserApi2.getInstance().getConsents(contentId);
    }

    @Override
    protected String getName() {
        return "GetGDPRContentTask";
    }
}
