/*
 * Top-level body for an email registration: name, email, password and its confirmation, plus the
 * profile nested under registration_params. Only passwordConfirmation and registrationParams get
 * snake_case keys through SerializedName; the other fields are written under their Java names.
 * Nothing here checks that the two passwords match.
 */
package com.norlato.api.a;

import com.google.gson.annotations.SerializedName;

/**
 * Definition of the json for registration request
 */
public class RegistrationRequest {

    private String name;
    private String email;
    private String password;

    @SerializedName("password_confirmation")
    private String passwordConfirmation;

    @SerializedName("registration_params")
    private RegistrationParams registrationParams;

    public RegistrationRequest(final String name,
                               final String email,
                               final String password,
                               final String passwordConfirmation,
                               final RegistrationParams params) {

        this.name = name;
        this.email = email;
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;
        this.registrationParams = params;
    }
}
