/*
 * Asynchronous login contract whose result arrives through LoginServiceCallback.
 */
package com.norlato.pt.ui.utils.login;

public interface LoginService {
    interface LoginServiceCallback {
        void onSuccess(LoginResult2 data);

        void onFailure(Exception error);
    }

    void login(String emailAddress, String password, LoginServiceCallback callback);
}
