/*
 * Adapts a PostLoginNavigator to an error dialog's retry listener, so tapping retry calls retry()
 * on that same navigator instance.
 */
package com.norlato.pt.ui.onboarding;

import com.norlato.pt.ui.onboarding.login.ErrorDialogs;
import com.norlato.pt.ui.onboarding.login.PostLoginNavigator;

final class LoginRetryHandler implements ErrorDialogs.RetryListener
{
    /**
     * Static factory; the constructor is private.
     */
    static ErrorDialogs.RetryListener create(final PostLoginNavigator loginManager)
    {
        return new LoginRetryHandler(loginManager);
    }

    private final PostLoginNavigator loginManager;

    private LoginRetryHandler(final PostLoginNavigator loginManager)
    {
        this.loginManager = loginManager;
    }

    @Override
    public void onRetry()
    {
        loginManager.retry();
    }
}
