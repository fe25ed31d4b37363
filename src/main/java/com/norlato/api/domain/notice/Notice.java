/*
 * Model of a server notice, filled by Gson from JSON or through the setters, and copied across a
 * Parcel when handed to UI. writeToParcel and the private Parcel constructor must use the same
 * field order: three strings, the style as an int, the tracking id, then the action list. Adding a
 * field means changing both in step, or every later field is read from the wrong position.
 */
package com.norlato.api.domain.notice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A message from the server shown to the user in a dialog or toast, chosen by its style. It is
 * passed to the dialog fragment as a Parcelable argument.
 */
public final class Notice implements Parcelable {

    private String title;

    private String content;

    @SerializedName("content_url")
    private String contentUrl;

    private NoticeStyle style;

    @SerializedName("tracking_id")
    private String trackingId;

    /**
     * The JSON key is "urls" even though each element is a NoticeAction holding both a title and a
     * url.
     */
    @SerializedName("urls")
    private List<NoticeAction> actions;

    /**
     * Lets code build an empty notice and fill it through the setters. Any field left unset stays
     * null and parcels as null.
     */
    public Notice() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public NoticeStyle getStyle() {
        return style;
    }

    public void setStyle(NoticeStyle style) {
        this.style = style;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public List<NoticeAction> getActions() {
        return actions;
    }

    public void setActions(List<NoticeAction> actions) {
        this.actions = actions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(contentUrl);
        // -1 stands for a missing style.
        dest.writeInt(style == null ? -1 : style.ordinal());
        dest.writeString(trackingId);
        // writeTypedList writes each NoticeAction through its own writeToParcel, and it also
        // records a null list so that null can be read back.
        dest.writeTypedList(actions);
    }

    private Notice(Parcel in) {
        title = in.readString();
        content = in.readString();
        contentUrl = in.readString();
        int styleOrdinal = in.readInt();
        // Styles travel as ordinals, so reordering NoticeStyle constants changes the style a
        // parceled notice comes back with. The value -1 restores null.
        style = styleOrdinal == -1 ? null : NoticeStyle.values()[styleOrdinal];
        trackingId = in.readString();
        // Rebuilds the list through NoticeAction.CREATOR, and a null written list comes back as
        // null.
        actions = in.createTypedArrayList(NoticeAction.CREATOR);
    }

    public static final Parcelable.Creator<Notice> CREATOR = new Parcelable.Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel source) {
            return new Notice(source);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };
}
