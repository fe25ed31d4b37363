/*
 * Holds the login result Gson reads: user id, access and remember tokens, and notices.
 */
package com.norlato.api.domain.auth;

import com.norlato.api.domain.notice.Notice;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public final class LoginResponse {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("remember_token")
    private String rememberToken;
    private List<Notice> notices;

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRememberToken() {
        return rememberToken;
    }

    public List<Notice> getNotices() {
        // Returns a read-only view, or an empty list when the JSON had no notices, so callers
        // never get null.
        return notices != null ? Collections.unmodifiableList(notices) : Collections.<Notice>emptyList();
    }

    public boolean isComplete() {
        // Notices are not checked; only the three tokens must be present.
        return userId != null && accessToken != null && rememberToken != null;
    }
}
