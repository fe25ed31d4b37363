/*
 * Request body that carries the same fitbit_email and fitbit_password keys as FitbitCredentials,
 * plus the profile built by RegistrationParams nested under registration_params; Gson produces the
 * JSON from the fields, since there are no getters.
 */
package com.norlato.api.a;

import com.google.gson.annotations.SerializedName;

/**
 * Definition of the json for fitbit registration request
 */
public class FitbitRegistrationRequest {

    @SerializedName("fitbit_email")
    private String email;

    @SerializedName("fitbit_password")
    private String password;

    @SerializedName("registration_params")
    private RegistrationParams registrationParams;

    public FitbitRegistrationRequest(final String email,
                                     final String password,
                                     final RegistrationParams params) {
        this.email = email;
        this.password = password;
        this.registrationParams = params;
    }
}
