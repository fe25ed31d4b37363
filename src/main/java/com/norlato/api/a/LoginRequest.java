/*
 * Login body; Gson writes the email and password fields under those same names as keys.
 */
package com.norlato.api.a;

/**
 * Login credentials
 */
public final class LoginRequest {

    private final String email;
    private final String password;

    public LoginRequest(final String email, final String password) {
        this.email = email;
        this.password = password;
    }

}
