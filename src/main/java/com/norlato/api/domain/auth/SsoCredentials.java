/*
 * Carries single sign-on data read by Gson; getters expose the token, Fitbit client id and state.
 */
package com.norlato.api.domain.auth;

import com.google.gson.annotations.SerializedName;

public final class SsoCredentials {

    @SerializedName("sso_token")
    private String ssoToken;
    @SerializedName("fitbit_client_id")
    private String fitbitClientId;
    @SerializedName("state")
    private String state;
    @SerializedName("token_type")
    private String tokenType;
    /**
     * A primitive long, so an absent iat key leaves 0.
     */
    @SerializedName("iat")
    private long iat;

    //region getters
    public String getSsoToken() {
        return ssoToken;
    }

    public String getFitbitClientId() {
        return fitbitClientId;
    }

    public String getState() {
        return state;
    }
    //endregion
}
