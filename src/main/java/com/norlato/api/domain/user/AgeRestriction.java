package com.norlato.api.domain.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The {@link AgeRestriction} class represents the user's Age Restriction Model object.
 * 
 */
public class AgeRestriction implements Serializable {

	/**
	 * Read from the "ageLimit" key. It stays 0 when the key is absent, since it is a primitive
	 * int.
	 */
	@SerializedName("ageLimit")
	private int ageLimit;
	
	// -----------------------------------------------
	// GETTERS
	// -----------------------------------------------
	
	public int getAgeLimit() {
		return ageLimit;
	}
}
