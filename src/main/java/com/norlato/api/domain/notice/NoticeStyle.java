/*
 * Gson maps the lowercase JSON strings to these constants through SerializedName. The constant
 * order also matters, because Notice parcels the ordinal.
 */
package com.norlato.api.domain.notice;

import com.google.gson.annotations.SerializedName;

/**
 * How a notice is shown: a dialog with a message (ALERT, TEXT), a dialog with an image (IMAGE),
 * or a toast with the title (TOAST).
 */
public enum NoticeStyle {
    @SerializedName("alert") ALERT,
    @SerializedName("text") TEXT,
    @SerializedName("image") IMAGE,
    @SerializedName("toast") TOAST
}
