/*
 * Holds an email and password that Gson writes under the fitbit_email and fitbit_password keys;
 * there are no getters, so the values leave only through serialization.
 */
package com.norlato.api.a;

import com.google.gson.annotations.SerializedName;

/**
 * fitbit user credentials
 */
public final class FitbitCredentials {

    @SerializedName("fitbit_email")
    private final String email;

    @SerializedName("fitbit_password")
    private final String password;

    public FitbitCredentials(final String email, final String password) {
        this.email = email;
        this.password = password;
    }

}
