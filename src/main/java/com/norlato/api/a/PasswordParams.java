/*
 * Carries a new password and its confirmation. The JSON key names are public constants that the
 * SerializedName annotations also use, so editing a constant renames the key that Gson writes.
 */
package com.norlato.api.a;

import com.google.gson.annotations.SerializedName;

public final class PasswordParams {

    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_PASSWORD_CONFIRMATION = "password_confirmation";

    @SerializedName(FIELD_PASSWORD)
    private final String password;

    @SerializedName(FIELD_PASSWORD_CONFIRMATION)
    private final String passwordConfirmation;

    public PasswordParams(final String password, final String passwordConfirmation) {
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;
    }

}
