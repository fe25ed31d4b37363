/*
 * Collects one analytics event field by field through setters, with snake_case JSON keys for the
 * id fields. Only properties is merged rather than replaced, so repeated addProperties calls build
 * up one map.
 */
package com.norlato.api.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One analytics event as stored on the device and sent to the stats endpoint, one JSON object per
 * line.
 */
public final class AnalyticsEvent {

    private String id;

    @SerializedName("distinct_id")
    private String distinctId;

    private Date timestamp;

    @SerializedName("session_id")
    private String sessionId;

    private String name;

    @SerializedName("user_id")
    private String userId;

    /**
     * Starts empty so addProperties can merge into it without a null check; the map itself is
     * never replaced, only added to.
     */
    private Map<String, String> properties = new HashMap<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setDistinctId(String distinctId) {
        this.distinctId = distinctId;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Adds the entries to the event's properties; a later entry replaces an earlier one with the
     * same key. A null map adds nothing.
     */
    public void addProperties(Map<String, String> properties) {
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }
}
