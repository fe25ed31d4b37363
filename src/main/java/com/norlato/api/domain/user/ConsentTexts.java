/*
 * Holds two ScreenText blocks that Gson reads from hyphenated JSON keys, each returned by its own
 * getter.
 */
package com.norlato.api.domain.user;

import com.google.gson.annotations.SerializedName;

public class ConsentTexts {
    /**
     * Hyphenated keys aren't valid Java names, so each one is mapped explicitly.
     */
    @SerializedName("reaffirm-existing-eu-user")
    private ScreenText reaffirmExistingEuUserConsent;

    @SerializedName("account-software-features")
    private ScreenText accountSoftwareFeatures;

    public ScreenText getReaffirmExistingEuUserConsent() {
        return reaffirmExistingEuUserConsent;
    }

    public ScreenText getAccountSoftwareFeatures() {
        return accountSoftwareFeatures;
    }
}
