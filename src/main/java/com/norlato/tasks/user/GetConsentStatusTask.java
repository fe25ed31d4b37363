/*
 * Fetches the user's GDPR data, stores its pending categories in application state, and returns
 * whether the given category still requires consent. The stored categories are a side effect of
 * each run, whatever the returned answer.
 */
package com.norlato.tasks.user;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.GdprCategory;
import com.norlato.api.domain.user.GdprData;
import com.norlato.api.domain.user.GdprStatus;
import com.norlato.api.domain.user.GdprStatusAttributes;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;
import com.norlato.utils.GdprUtils;

/**
 * Task for fetching the user's consent status.
 */
public class GetConsentStatusTask extends CacheableTask {

    private GdprCategory category;

    public GetConsentStatusTask(GdprCategory category) {
        super(Boolean.class);
        this.category = category;
    }

    @Override
    protected Object execute() {
        return fetchConsentStatus();
    }

    protected Boolean fetchConsentStatus() {
        // Starts as true, so a null GdprData, status or attributes reports consent as still
        // required.
        boolean requiresConsent = true;
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        GdprData gdprData = UserApi2.getInstance().getGdprData(session, distinctId);

        // This runs before the null checks, so the stored categories are replaced even when
        // gdprData is null; what getPendingCategories yields for null is decided there.
        ApplicationState.getInstance().setGdprCategories(GdprUtils.getPendingCategories(gdprData));

        GdprStatus gdprStatus;
        GdprStatusAttributes eligibility;
        // The assignments in the condition walk data, then status, then attributes, and stop at
        // the first null before any value is dereferenced.
        if (gdprData != null && ((gdprStatus = gdprData.getGdprStatus()) != null)
                && ((eligibility = gdprStatus.getAttributes()) != null)) {
            requiresConsent = eligibility.requiresConsent(category);
        }

        return requiresConsent;
    }

    @Override
    protected String getName() {
        return "GetConsentStatusTask";
    }
}
