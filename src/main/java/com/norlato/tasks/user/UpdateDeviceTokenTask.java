/*
 * Gets a push token for this app instance from the Play services InstanceID API and saves it on
 * the server as the user's DEVICE_TOKEN property. canExecute limits it to a logged-in state.
 */
package com.norlato.tasks.user;

import android.content.Context;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkUnreachableException;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Task for updating the user's device token.
 */
public final class UpdateDeviceTokenTask extends CacheableTask {

    public UpdateDeviceTokenTask() {
        super(Void.class);
    }

    @Override
    protected Object execute() throws NorlaToApiException, NetworkUnreachableException, IOException {
        return updateDeviceToken();
    }

    @Override
    protected boolean canExecute() {
        return ApplicationState.getInstance().isLoggedIn();
    }

    protected Void updateDeviceToken() throws NorlaToApiException, NetworkUnreachableException, IOException {
        // The application object serves as the Context, since a task holds none of its own.
        Context context = NorlaToApplication.getInstance();
        InstanceID instanceID = InstanceID.getInstance(context);
        // getToken blocks on a network call and can throw IOException, which execute passes on.
        // The sender id comes from the gcm_sender_id string resource, and null means no extra
        // options.
        String deviceToken = instanceID.getToken(context.getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

        LoginResponse session = ApplicationState.getInstance().getAuthSession();
        String distinctId = DistinctIdStorage.getInstance().getDistinctId();
        // The token is sent as returned, under the current session and distinct id.
        UserApi2.getInstance().updateUserProperty(session, distinctId, User.Property.DEVICE_TOKEN, deviceToken);
        return null;
    }

    @Override
    protected String getName() {
        return "UpdateDeviceTokenTask";
    }
}
