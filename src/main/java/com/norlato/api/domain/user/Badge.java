/*
 * Describes one badge by id, image address, name and description, and lets Android pass it in a
 * Parcel, as Achievement does for its nested badge. writeToParcel and the private Parcel
 * constructor handle the strings in the same order.
 */
package com.norlato.api.domain.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public final class Badge implements Parcelable {
    private String id;

    private String key;

    @SerializedName("image_url")
    private String imageUrl;

    private String name;

    private String description;

    public Badge() {}

    public String getId() { return id; }

    public String getDescription() { return description; }

    public String getName() { return name; }

    public String getImageUrl() { return imageUrl; }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order id, imageUrl, name, description must match the private constructor; changing only
     * one side shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(imageUrl);
        dest.writeString(name);
        dest.writeString(description);
    }

    /**
     * Android's Parcel code calls CREATOR to rebuild a Badge, including the one nested inside an
     * Achievement.
     */
    public static final Parcelable.Creator<Badge> CREATOR = new Parcelable.Creator<Badge>() {
        @Override
        public Badge createFromParcel(Parcel in) {
            return new Badge(in);
        }

        @Override
        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };

    private Badge(Parcel in) {
        id = in.readString();
        imageUrl = in.readString();
        name = in.readString();
        description = in.readString();
    }
}
