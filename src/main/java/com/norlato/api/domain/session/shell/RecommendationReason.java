/*
 * Reason data attached to a SessionShell, filled from JSON by Gson; the JSON key icon fills the
 * iconUrl field.
 */
package com.norlato.api.domain.session.shell;

import com.google.gson.annotations.SerializedName;

public class RecommendationReason {

    private String id;
    private String key;
    private String name;

    @SerializedName("icon")
    private String iconUrl;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
