/*
 * Sets one user property to a new value on the server using the current session and distinct id,
 * and returns no value. canExecute limits it to a logged-in state.
 */
package com.norlato.tasks.user;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

/**
 * Task for updating a specific user field.
 */
public final class UpdateUserInfoTask extends CacheableTask {

    /**
     * Untyped, because its expected type depends on the property; property.format turns it into
     * text for getName.
     */
    private final Object value;
    private final User.Property property;

    public UpdateUserInfoTask(User.Property property, Object value) {
        super(Void.class);

        this.property = property;
        this.value = value;
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkUnreachableException {
        return updateUserInfo();
    }

    protected Void updateUserInfo() throws NorlaToApiException, NetworkUnreachableException {
        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        UserApi2.getInstance().updateUserProperty(session, distinctId, property, value);
        return null;
    }

    @Override
    protected String getName() {
        // Uses the property's key and formatted value, so tasks that change different fields or
        // values get different names.
        return String.format("UpdateUserInfoTask[property=%s,value=%s]", property.getKey(), property.format(value));
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

}
