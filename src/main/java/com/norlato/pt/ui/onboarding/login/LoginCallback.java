/*
 * Receives the post-login outcome: either open the home screen or report an error.
 */
package com.norlato.pt.ui.onboarding.login;

import android.content.Context;

public interface LoginCallback {
    void openHome(Context context);

    void onLoginError(Exception e);
}
