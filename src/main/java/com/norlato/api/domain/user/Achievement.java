/*
 * Carries an earned badge with its two identifiers, share text and web address, and lets Android
 * pass it between components in a Parcel. writeToParcel and the protected Parcel constructor must
 * handle the five fields in the same order. The nested Badge is written and read through its own
 * Parcelable code. Equality and hashing use only the two identifier strings, so the share text,
 * badge and address never affect them.
 */
package com.norlato.api.domain.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Wrapper object for badges
 */
public final class Achievement implements Parcelable {

    private String id;

    @SerializedName("achievement_id")
    private String achievementId;

    @SerializedName("share_message")
    private String shareMessage;

    /**
     * Nested badge details, parcelled as a Parcelable rather than as a string.
     */
    private Badge achievement;

    @SerializedName("web_url")
    private String webUrl;

    /**
     * Leaves every field null; the Parcel constructor is the other way in.
     */
    public Achievement() {}

    public String getShareMessage() {
        return shareMessage;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public Badge getAchievement() {
        return achievement;
    }

    public void setAchievement(Badge achievement) {
        this.achievement = achievement;
    }

    /**
     * 0 means the parcelled content holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order id, achievementId, shareMessage, achievement, webUrl must match the Parcel
     * constructor, or every later field is read into the wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(achievementId);
        dest.writeString(shareMessage);
        // Passes the caller's flags on to the nested Badge's own writeToParcel.
        dest.writeParcelable(achievement, flags);
        dest.writeString(webUrl);
    }

    public static final Parcelable.Creator<Achievement> CREATOR = new Parcelable.Creator<Achievement>() {
        @Override
        public Achievement createFromParcel(Parcel in) {
            return new Achievement(in);
        }

        @Override
        public Achievement[] newArray(int size) {
            return new Achievement[size];
        }
    };

    protected Achievement(Parcel in) {
        id = in.readString();
        achievementId = in.readString();
        shareMessage = in.readString();
        // Badge's class loader lets the Parcel find the Badge class when rebuilding the nested
        // object.
        achievement = in.readParcelable(Badge.class.getClassLoader());
        webUrl = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        // The same instance is equal at once; otherwise the classes must match exactly and both
        // ids must be equal, with two nulls counting as equal.
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Achievement that = (Achievement) o;

            return (id != null ? id.equals(that.id) : that.id == null)
                    && (achievementId != null ? achievementId.equals(that.achievementId) : that.achievementId == null);
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Null ids count as 0, so with both ids null the hash is 31 * 0 + 0 = 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (achievementId != null ? achievementId.hashCode() : 0);

        return result;
    }
}
