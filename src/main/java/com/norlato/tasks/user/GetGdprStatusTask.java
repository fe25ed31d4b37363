package com.norlato.tasks.user;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.GdprData;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;
import com.norlato.utils.GdprUtils;

/**
 * Task for fetching the user's GDPR information.
 */
public class GetGdprStatusTask extends CacheableTask {

    public GetGdprStatusTask() {
        super(GdprData.class);
    }

    @Override
    protected Object execute() {
        return fetchGdprStatus();
    }

    /**
     * Fetches the GDPR information for the currently logged-in user and stores its pending categories.
     *
     * @return the fetched GDPR data
     */
    protected GdprData fetchGdprStatus() {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        GdprData gdprData = UserApi2.getInstance().getGdprData(session, distinctId);

        // Side effect: the pending categories are stored before returning, even when gdprData is
        // null. GetConsentStatusTask does the same step.
        ApplicationState.getInstance().setGdprCategories(GdprUtils.getPendingCategories(gdprData));
        return gdprData;
    }

    @Override
    protected String getName() {
        return "GetGDPRStatusTask";
    }
}
