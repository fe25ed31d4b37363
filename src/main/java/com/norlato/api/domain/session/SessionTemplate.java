/*
 * Holds one session template and lets it pass between Android components as a Parcelable. The
 * SerializedName annotations map snake_case JSON keys for Gson to the camelCase fields.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order,
 * and nullable dates travel as a -1 sentinel. equals compares a subset of the fields, while
 * hashCode uses id alone.
 */
package com.norlato.api.domain.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlato.api.domain.Color;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Objects;

/**
 * The {@link SessionTemplate} object represents session template.
 */
public final class SessionTemplate implements Parcelable {
    private String id;
    private String name;
    private float duration;
    private boolean paid;
    private String attributeColorString;
    private String description;
    private boolean unlocked;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("background_image_url")
    private String backgroundImageUrl;
    @SerializedName("hide_lock_state")
    private boolean hideLockState;
    @SerializedName("transition_type")
    private String transitionType;
    @SerializedName("create_date")
    private Date createDate;
    @SerializedName("updated_at")
    private Date updatedAt;
    @SerializedName("calories_burned")
    private int caloriesBurned;
    @SerializedName("promote_until")
    private Date promoteUntil;

    @SerializedName("plain_image_url")
    private String plainImageUrl;

    @SerializedName("background_color")
    private Color backgroundColor;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Truncates the stored float toward zero, so a duration of 12.9 is returned as 12.
     */
    public int getDuration() {
        return (int) duration;
    }

    public int getCaloriesBurned() {
        return caloriesBurned;
    }

    public boolean isPaid() {
        return paid;
    }

    public String getDescription() {
        return description;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public boolean isHideLockState() {
        return hideLockState;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public String getPlainImageUrl() {
        return plainImageUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SessionTemplate that = (SessionTemplate) o;

        // Templates are equal when their ids match (two null ids count as a match), their
        // promoteUntil dates match and the paid, unlocked and hideLockState flags match; name,
        // duration, colors and the other dates are ignored.
        return (id != null ? id.equals(that.id) : that.id == null) &&
                Objects.equals(this.promoteUntil, that.promoteUntil) &&
                this.paid == that.paid &&
                this.unlocked == that.unlocked &&
                this.hideLockState == that.hideLockState;

    }

    @Override
    public int hashCode() {
        // Uses only id, which keeps it consistent with equals: equal objects always have equal
        // ids, and templates that differ only in their flags share a hash and are separated by
        // equals.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format, and the Parcel constructor reads it back in
        // exactly this order, so adding or moving a field means changing both places together.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeFloat(this.duration);
        // Each boolean is written as a single byte, 1 for true and 0 for false.
        dest.writeByte(paid ? (byte) 1 : (byte) 0);
        dest.writeString(this.attributeColorString);
        dest.writeString(this.description);
        dest.writeByte(unlocked ? (byte) 1 : (byte) 0);
        dest.writeString(this.imageUrl);
        dest.writeString(this.backgroundImageUrl);
        dest.writeByte(hideLockState ? (byte) 1 : (byte) 0);
        dest.writeString(this.transitionType);
        // A null date is written as -1, and the Parcel constructor turns -1 back into null.
        dest.writeLong(createDate != null ? createDate.getTime() : -1);
        dest.writeLong(updatedAt != null ? updatedAt.getTime() : -1);
        dest.writeInt(this.caloriesBurned);
        dest.writeLong(promoteUntil != null ? promoteUntil.getTime() : -1);
        dest.writeString(this.plainImageUrl);
        // Color is nested as its own Parcelable with flags 0, and the reader passes Color's class
        // loader so it can be rebuilt.
        dest.writeParcelable(this.backgroundColor, 0);
    }

    /**
     * Leaves every field at its Java default: null references, 0 numbers and false flags.
     */
    public SessionTemplate() {
    }

    private SessionTemplate(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.duration = in.readFloat();
        // Any nonzero byte reads as true, which mirrors the 1 or 0 written by writeToParcel.
        this.paid = in.readByte() != 0;
        this.attributeColorString = in.readString();
        this.description = in.readString();
        this.unlocked = in.readByte() != 0;
        this.imageUrl = in.readString();
        this.backgroundImageUrl = in.readString();
        this.hideLockState = in.readByte() != 0;
        this.transitionType = in.readString();
        long tmpCreateDate = in.readLong();
        this.createDate = tmpCreateDate == -1 ? null : new Date(tmpCreateDate);
        long tmpUpdatedAt = in.readLong();
        this.updatedAt = tmpUpdatedAt == -1 ? null : new Date(tmpUpdatedAt);
        this.caloriesBurned = in.readInt();
        long tmpPromoteUntil = in.readLong();
        this.promoteUntil = tmpPromoteUntil == -1 ? null : new Date(tmpPromoteUntil);
        this.plainImageUrl = in.readString();
        this.backgroundColor = in.readParcelable(Color.class.getClassLoader());
    }

    /**
     * Android's Parcelable contract requires this public static CREATOR; it rebuilds each instance
     * through the private Parcel constructor.
     */
    public static final Parcelable.Creator<SessionTemplate> CREATOR = new Parcelable.Creator<SessionTemplate>() {
        @Override
        public SessionTemplate createFromParcel(Parcel source) {
            return new SessionTemplate(source);
        }

        @Override
        public SessionTemplate[] newArray(int size) {
            // The returned array holds only nulls until the caller fills it.
            return new SessionTemplate[size];
        }
    };
}
