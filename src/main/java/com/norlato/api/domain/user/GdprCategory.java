/*
 * Lists the GDPR consent categories, each serialized under the hyphenated name in its annotation.
 */
package com.norlato.api.domain.user;

import com.google.gson.annotations.SerializedName;

public enum GdprCategory {
    @SerializedName("reaffirm-existing-eu-user") CONSENT_REAFFIRMATION,
    @SerializedName("settings-checkup") SETTINGS_CHECKUP,
    @SerializedName("account-software-features") ACCOUNT_SOFTWARE_FEATURES;
}
