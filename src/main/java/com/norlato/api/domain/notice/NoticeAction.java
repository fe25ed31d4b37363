/*
 * Holds one notice button's title and url. These are set only by Gson or by unparceling, since
 * there are no setters. It is parceled as an element of a Notice's action list.
 */
package com.norlato.api.domain.notice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A button of a notice: its title and the url it opens.
 */
public final class NoticeAction implements Parcelable {

    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Title goes first, then url. createFromParcel reads in exactly this order, so the two
        // must change together.
        dest.writeString(title);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<NoticeAction> CREATOR = new Parcelable.Creator<NoticeAction>() {
        @Override
        public NoticeAction createFromParcel(Parcel source) {
            // Uses the implicit no-argument constructor and assigns the private fields directly,
            // which the nested creator class is allowed to do.
            NoticeAction action = new NoticeAction();
            action.title = source.readString();
            action.url = source.readString();
            return action;
        }

        @Override
        public NoticeAction[] newArray(int size) {
            return new NoticeAction[size];
        }
    };
}
