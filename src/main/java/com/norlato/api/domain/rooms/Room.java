/*
 * Holds a room received from JSON and lets Android pass it between components as a Parcelable.
 * Gson fills the fields through SerializedName. The CREATOR rebuilds an instance through the
 * protected Parcel constructor, which must read values in exactly the order writeToParcel writes
 * them, since a Parcel is a flat sequence with no keys.
 */
package com.norlato.api.domain.rooms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Room entity
 */
public class Room
		implements Parcelable {
	/*****************************************
	 * Fields
	 *****************************************/

	@SerializedName("id")
	private String id;

	@SerializedName("description")
	private String description;

	@SerializedName("name")
	private String name;

	@SerializedName("active")
	private boolean active;

	@SerializedName("paid")
	private boolean paid;

	@SerializedName("position")
	private String position;

	@SerializedName("image_url")
	private String imageUrl;

	@SerializedName("icon_url")
	private String iconUrl;

	@SerializedName("template_ids")
	private String[] templateIds;

	@SerializedName("favorite")
	private boolean isFavorites;

	@SerializedName("coaching_types")
	private List<String> coachingTypes;

	public Room() {
	}

	/*****************************************
	 * Getters
	 *****************************************/

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String[] getTemplateIds() {
		return templateIds;
	}

	public boolean isFavorites() {
		return isFavorites;
	}

	public boolean hasAudioCoaching() {
		// Null-safe: a payload without coaching_types yields false; only the exact lowercase
		// string audio matches.
		return coachingTypes != null && coachingTypes.contains("audio");
	}

	/*****************************************
	 * Parcelable methods
	 *****************************************/

	public static final Parcelable.Creator<Room> CREATOR = new Parcelable.Creator<Room>() {
		public Room createFromParcel(final Parcel source) {
			return new Room(source);
		}

		public Room[] newArray(final int size) {
			return new Room[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// This order is a contract with Room(Parcel): adding a field means writing and reading it
		// at the same position, or every later value shifts.
		dest.writeString(this.id);
		dest.writeString(this.description);
		dest.writeString(this.name);
		// Booleans travel as one byte, 1 or 0, and are read back as true when the byte is nonzero.
		dest.writeByte(this.active ? (byte) 1 : (byte) 0);
		dest.writeByte(this.paid ? (byte) 1 : (byte) 0);
		dest.writeString(this.imageUrl);
		dest.writeString(this.iconUrl);
		dest.writeString(this.position);
		// writeStringArray and createStringArray carry a null array through, so templateIds may be
		// null on both sides.
		dest.writeStringArray(this.templateIds);
		dest.writeByte(this.isFavorites ? (byte) 1 : (byte) 0);
		dest.writeStringList(this.coachingTypes);
	}

	protected Room(final Parcel in) {
		this.id = in.readString();
		this.description = in.readString();
		this.name = in.readString();
		this.active = in.readByte() != 0;
		this.paid = in.readByte() != 0;
		this.imageUrl = in.readString();
		this.iconUrl = in.readString();
		this.position = in.readString();
		this.templateIds = in.createStringArray();
		this.isFavorites = in.readByte() != 0;
		this.coachingTypes = in.createStringArrayList();
	}
}
