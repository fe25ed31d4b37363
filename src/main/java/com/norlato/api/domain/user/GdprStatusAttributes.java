/*
 * Holds the set of GDPR categories for which consent is still required, plus a base address for
 * consent content. requiresConsent lets callers test one category without handling a missing set
 * themselves.
 */
package com.norlato.api.domain.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Set;

public class GdprStatusAttributes implements Serializable {

    @SerializedName("required-consents")
    private Set<GdprCategory> requiredConsents; // can be null

    @SerializedName("content-base-url")
    private String contentBaseUrl;

    // -----------------------------------------------
    // Getters
    // -----------------------------------------------

    public Set<GdprCategory> getRequiredConsents() {
        return requiredConsents != null ? requiredConsents : null;
    }

    public String getContentBaseUrl() {
        return contentBaseUrl;
    }

    // -----------------------------------------------
    // Functions
    // -----------------------------------------------

    public boolean requiresConsent(GdprCategory category) {
        // A null set means nothing is required, so this returns false instead of throwing. For
        // example, a set of {SETTINGS_CHECKUP} gives true only for SETTINGS_CHECKUP.
        return requiredConsents != null && requiredConsents.contains(category);
    }
}
