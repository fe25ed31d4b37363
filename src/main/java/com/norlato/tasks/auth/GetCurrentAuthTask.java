/*
 * Reads the current Fitbit SSO credentials from UserApi2 and returns them as the task result,
 * declared as SsoCredentials; execute declares no checked exceptions.
 */
package com.norlato.tasks.auth;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.SsoCredentials;
import com.norlato.tasks.CacheableTask;

public class GetCurrentAuthTask extends CacheableTask {

    public GetCurrentAuthTask() {
        super(SsoCredentials.class);
    }

    protected SsoCredentials loadCurrentAuth() {
        return UserApi2.getInstance().getFitbitSsoInfo();
    }

    @Override
    protected Object execute() {
        return loadCurrentAuth();
    }

    @Override
    protected String getName() {
        return GetCurrentAuthTask.class.getSimpleName();
    }
}
