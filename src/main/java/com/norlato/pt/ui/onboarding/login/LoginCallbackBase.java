/*
 * Supplies the default home step, which opens the home path in a new task and clears the back
 * stack. Implementations only have to handle errors.
 */
package com.norlato.pt.ui.onboarding.login;

import android.content.Context;
import android.content.Intent;

import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;

public abstract class LoginCallbackBase implements LoginCallback {
    @Override
    public void openHome(Context context) {
        AppPathNavigator.openPathWithFlags(context, AppPaths.getHome(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
