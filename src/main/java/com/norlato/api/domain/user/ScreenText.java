/*
 * Title, body and button caption of one screen, parsed from JSON; the caption comes from the key
 * navigation-button-title.
 */
package com.norlato.api.domain.user;

import com.google.gson.annotations.SerializedName;

public class ScreenText {
    private String body;
    private String title;
    @SerializedName("navigation-button-title")
    private String buttonTitle;

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }
}
