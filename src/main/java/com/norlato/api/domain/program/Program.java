/*
 * Describes a training program, filled by Gson from JSON and passed between screens as a
 * Parcelable. Identity is the id alone, so two objects with the same id are equal and hash alike
 * even when their other fields differ. writeToParcel and the private Parcel constructor must keep
 * the same field order and types.
 */
package com.norlato.api.domain.program;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A training program a user can enroll in. Programs are equal when their ids are equal.
 */
public final class Program implements Parcelable {

    private String id;

    private String name;

    private String description;

    private String headline;

    /**
     * Gson leaves absent int keys at 0, so a program without these keys reports 0 minutes.
     */
    @SerializedName("min_minutes")
    private int minMinutes;

    @SerializedName("max_minutes")
    private int maxMinutes;

    @SerializedName("sessions_per_week")
    private int sessionsPerWeek;

    private boolean paid;

    @SerializedName("hd_enabled")
    private boolean hdEnabled;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getHeadline() {
        return headline;
    }

    public int getMinMinutes() {
        return minMinutes;
    }

    public int getMaxMinutes() {
        return maxMinutes;
    }

    public int getSessionsPerWeek() {
        return sessionsPerWeek;
    }

    public boolean isPaid() {
        return paid;
    }

    /**
     * Whether the program's sessions come in HD video.
     */
    public boolean isHdEnabled() {
        return hdEnabled;
    }

    /**
     * Same value as isHdEnabled.
     */
    public boolean hasHdVideo() {
        return hdEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test matches instanceof here because Program is final.
        if (o == null || getClass() != o.getClass()) return false;
        Program program = (Program) o;
        // Two programs that both lack an id count as equal.
        return id != null ? id.equals(program.id) : program.id == null;
    }

    @Override
    public int hashCode() {
        // Uses 0 for a null id, in line with equals treating null ids as equal.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(headline);
        dest.writeInt(minMinutes);
        dest.writeInt(maxMinutes);
        dest.writeInt(sessionsPerWeek);
        // Parcel has no boolean write here, so each flag travels as one byte, 1 or 0. The
        // constructor reads any non-zero byte as true.
        dest.writeByte((byte) (paid ? 1 : 0));
        dest.writeByte((byte) (hdEnabled ? 1 : 0));
    }

    /**
     * Reads in exactly the order writeToParcel writes: four strings, three ints, then two bytes.
     */
    private Program(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        headline = in.readString();
        minMinutes = in.readInt();
        maxMinutes = in.readInt();
        sessionsPerWeek = in.readInt();
        paid = in.readByte() != 0;
        hdEnabled = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {
        @Override
        public Program createFromParcel(Parcel source) {
            return new Program(source);
        }

        @Override
        public Program[] newArray(int size) {
            return new Program[size];
        }
    };
}
