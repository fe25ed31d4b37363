/*
 * Enumerates the user's gender choices. Each constant is tied to a string resource for display and
 * to the JSON name in its annotation, which toString also returns.
 */
package com.norlato.api.domain.user;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;

/**
 * The {@link Gender} class represents the user's gender.
 * 
 */
public enum Gender {
	@SerializedName(value = "male", alternate = "Male") MALE(com.norlato.api.Resources2.StringResources.norlato_api_gender_male),
	@SerializedName(value = "female", alternate = "Female") FEMALE(com.norlato.api.Resources2.StringResources.norlato_api_gender_female),
	@SerializedName("NA") DECLINE_TO_STATE(com.norlato.api.Resources2.StringResources.norlato_api_gender_na);
	
	private final int visibleName;
	
	private Gender(int visibleName) {
		this.visibleName = visibleName;
	}
	
	public String getDisplayName(Context context) {
		// Without a Context this returns an empty string instead of the resource text.
		return context != null ? context.getString(visibleName) : "";
	}

    /**
     * Looks up this constant's public static field by name and returns its SerializedName value,
     * so MALE gives "male" and DECLINE_TO_STATE gives "NA". The alternate spellings are never
     * returned, and a missing field leaves the empty string.
     */
    @Override
    public String toString() {
        String value = "";
        try {
            Field genderField = this.getClass().getField(this.name());
            SerializedName serializedName = genderField.getAnnotation(SerializedName.class);
            value = serializedName.value();
        } catch (NoSuchFieldException e) { }
        return value;
    }

}
