/*
 * Describes a partner service that Gson reads from JSON and that Android components pass to each
 * other as a Parcelable. Plain getters expose the fields, and subclasses may override getName or
 * getKey to return fixed values. The two URL builders append query parameters to the connect URL.
 * The Parcel constructor must read the fields in the same order that writeToParcel writes them.
 */
package com.norlato.api.domain.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlato.api.ApiConfig;
import com.google.gson.annotations.SerializedName;

/**
 * Represents a partner
 */
public class Service implements Parcelable {

    private String name;
    private String key;
    @SerializedName("connect_url")
    protected String connectUrl;
    @SerializedName("icon_url")
    private String iconUrl;
    @SerializedName("connected")
    private boolean isConnected;
    @SerializedName("unlinkable")
    private boolean isUnlinkable;

    /**
     * Needed by subclasses, whose implicit constructors call it.
     */
    protected Service() { }

    public Service(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getConnectUrl() {
        return connectUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public boolean isUnlinkable() {
        return isUnlinkable;
    }

    /**
     * Goes through getConnectUrl, so overrides apply. With connect URL C, client id K and redirect
     * R it yields C?client_id=K&redirect_uri=R, inserting the values as given. It returns null
     * when there is no connect URL.
     */
    public String buildAuthUrl(String redirectUri) {
        return getConnectUrl() == null ? null : String.format("%s?client_id=%s&redirect_uri=%s", getConnectUrl(), ApiConfig.getInstance().getClientId(), redirectUri);
    }

    public String buildAuthUrlWithAccessCode(String redirectUri, String accessCode) {
        return getConnectUrl() == null ? null : String.format("%s?access_code=%s&redirect_uri=%s", getConnectUrl(), accessCode, redirectUri);
    }

    //region Parcelable
    protected Service(Parcel in) {
        // Reads in exactly the order writeToParcel writes; changing either side alone shifts every
        // later field.
        name = in.readString();
        key = in.readString();
        connectUrl = in.readString();
        iconUrl = in.readString();
        isConnected = in.readByte() != 0;
        isUnlinkable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(key);
        dest.writeString(connectUrl);
        dest.writeString(iconUrl);
        dest.writeByte((byte) (isConnected ? 1 : 0));
        dest.writeByte((byte) (isUnlinkable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Service> CREATOR = new Creator<Service>() {

        @Override
        public Service createFromParcel(Parcel in) {
            // Always rebuilds a plain Service, so a parcelled subclass comes back as Service and
            // its overridden getters no longer apply.
            return new Service(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };
    //endregion
}
